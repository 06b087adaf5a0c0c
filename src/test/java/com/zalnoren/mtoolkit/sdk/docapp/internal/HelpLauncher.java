package com.zalnoren.mtoolkit.sdk.docapp.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import com.zalnoren.tools.builder.BuilderCore;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Runs the plug-in in the Eclipse help runtime: an Equinox framework started in process with
 * every bundle of the class path, asked through the help system's public API only.
 * <p>
 * Usage: HelpLauncher RUNTIME [HREF [NEXT_RUNTIME]]
 */
public final class HelpLauncher {
  private final Framework framework;

  private Bundle plugin;

  /**
   * Points the builder at the runtime (null for none) and starts the host, its configuration and
   * instance areas in the given folder.
   */
  public HelpLauncher(String runtime, File area) throws Exception {
    if (runtime == null) {
      System.clearProperty(BuilderCore.RUNTIME_PROPERTY);
    } else {
      System.setProperty(BuilderCore.RUNTIME_PROPERTY, runtime);
    }
    String[] path = System.getProperty("java.class.path").split(File.pathSeparator); //$NON-NLS-1$
    Map config = new HashMap();
    config.put("osgi.configuration.area", new File(area, "configuration").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
    config.put("osgi.instance.area", new File(area, "workspace").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
    config.put("eclipse.consoleLog", "true"); //$NON-NLS-1$ //$NON-NLS-2$
    config.put("org.osgi.framework.system.packages.extra", lucenePackages(path)); //$NON-NLS-1$
    framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
    framework.start();
    List bundles = new ArrayList();
    for (int i = 0; i < path.length; i++) {
      Manifest manifest = manifest(new File(path[i]));
      String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName"); //$NON-NLS-1$
      if (name != null && !name.split(";")[0].trim().equals("org.eclipse.osgi")) { //$NON-NLS-1$ //$NON-NLS-2$
        Bundle bundle = framework.getBundleContext().installBundle("reference:" + new File(path[i]).toURI()); //$NON-NLS-1$
        bundles.add(bundle);
        if (DocPlugin.PLUGIN_ID.equals(bundle.getSymbolicName())) {
          plugin = bundle;
        }
      }
    }
    framework.adapt(FrameworkWiring.class).resolveBundles(bundles);
    for (Iterator it = bundles.iterator(); it.hasNext();) {
      Bundle bundle = (Bundle) it.next();
      // As the help system's user interface would, activate help.base: it hands the help
      // system the provider that serves pages.
      if ("org.eclipse.help.base".equals(bundle.getSymbolicName())) { //$NON-NLS-1$
        bundle.start();
      } else if (bundle.getHeaders().get("Fragment-Host") == null) { //$NON-NLS-1$
        bundle.start(Bundle.START_ACTIVATION_POLICY);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    HelpLauncher host = new HelpLauncher(new File(args[0]).getAbsolutePath(), Files.createTempDirectory("docapp").toFile()); //$NON-NLS-1$
    try {
      String href = args.length > 1 ? args[1] : null;
      host.print(href);
      if (args.length > 2) {
        host.setRuntime(new File(args[2]).getAbsolutePath());
        host.print(href);
      }
    } finally {
      host.stop();
    }
  }

  private void print(String href) throws Exception {
    System.out.print(toc());
    if (href != null) {
      String page = page(href);
      System.out.println(page != null ? page : "No document at " + href); //$NON-NLS-1$
    }
  }

  /**
   * @return the help system's tables of contents as a tree, a line "label -> href" an item
   */
  public String toc() throws Exception {
    StringBuffer out = new StringBuffer();
    tree((Object[]) call("org.eclipse.help.HelpSystem", "getTocs", new Object[0]), "getTopics", "", out); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    return out.toString();
  }

  private static void tree(Object[] items, String children, String indent, StringBuffer out) throws Exception {
    for (int i = 0; i < items.length; i++) {
      out.append(indent).append(invoke(items[i], "getLabel")).append(" -> ").append(invoke(items[i], "getHref")).append('\n'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      tree((Object[]) invoke(items[i], children), "getSubtopics", indent + "  ", out); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * @return the document that the help system gives for the href in the current locale, or null
   */
  public String page(String href) throws Exception {
    InputStream in = (InputStream) call("org.eclipse.help.HelpSystem", "getHelpContent", new Object[] {href, locale()}); //$NON-NLS-1$ //$NON-NLS-2$
    if (in == null) {
      return null;
    }
    try {
      return new String(in.readAllBytes(), "UTF-8"); //$NON-NLS-1$
    } finally {
      in.close();
    }
  }

  /**
   * @return the host's current locale, Platform.getNL()
   */
  public String locale() throws Exception {
    return (String) call("org.eclipse.core.runtime.Platform", "getNL", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Plays the image builder choosing a new runtime image.
   */
  public void setRuntime(String runtime) throws Exception {
    call("com.zalnoren.tools.builder.BuilderCore", "setCurrentRuntimeLocation", new Object[] {runtime}); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Calls a public static method of a class that the plug-in's bundle sees.
   */
  public Object call(String type, String name, Object[] args) throws Exception {
    Method[] methods = plugin.loadClass(type).getMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals(name) && methods[i].getParameterCount() == args.length) {
        return methods[i].invoke(null, args);
      }
    }
    throw new NoSuchMethodException(type + '.' + name);
  }

  private static Object invoke(Object target, String name) throws Exception {
    Method method = target.getClass().getMethod(name);
    method.setAccessible(true);
    return method.invoke(target);
  }

  /**
   * Stops the plug-in's bundle alone, as the host does when it is uninstalled or updated.
   */
  public void stopPlugin() throws Exception {
    plugin.stop();
  }

  public void stop() throws Exception {
    framework.stop();
    framework.waitForStop(10000);
  }

  private static Manifest manifest(File entry) throws Exception {
    if (entry.isDirectory()) {
      File file = new File(entry, "META-INF/MANIFEST.MF"); //$NON-NLS-1$
      if (!file.isFile()) {
        return null;
      }
      InputStream in = new FileInputStream(file);
      try {
        return new Manifest(in);
      } finally {
        in.close();
      }
    }
    JarFile jar = new JarFile(entry);
    try {
      return jar.getManifest();
    } finally {
      jar.close();
    }
  }

  /**
   * The Lucene jars carry no OSGi headers: the system bundle exports their packages.
   */
  private static String lucenePackages(String[] path) throws Exception {
    TreeSet packages = new TreeSet();
    for (int i = 0; i < path.length; i++) {
      if (!new File(path[i]).getName().startsWith("lucene-")) { //$NON-NLS-1$
        continue;
      }
      JarFile jar = new JarFile(path[i]);
      String version = jar.getManifest().getMainAttributes().getValue("Specification-Version"); //$NON-NLS-1$
      for (Enumeration e = jar.entries(); e.hasMoreElements();) {
        String name = ((JarEntry) e.nextElement()).getName();
        if (name.endsWith(".class") && name.indexOf('/') > 0 && !name.startsWith("META-INF")) { //$NON-NLS-1$ //$NON-NLS-2$
          packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.') + ";version=" + version); //$NON-NLS-1$
        }
      }
      jar.close();
    }
    return String.join(",", packages); //$NON-NLS-1$
  }
}
