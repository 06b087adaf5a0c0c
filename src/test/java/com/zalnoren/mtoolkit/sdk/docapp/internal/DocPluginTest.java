package com.zalnoren.mtoolkit.sdk.docapp.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the plug-in does, each case run in the Eclipse help runtime through HelpLauncher on a small
 * documentation tree.
 */
public class DocPluginTest {
  private static final String DOCS = "/com.zalnoren.tools.docapp/"; //$NON-NLS-1$

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private HelpLauncher host;

  @After
  public void stopHost() throws Exception {
    if (host != null) {
      host.stop();
    }
  }

  @Test
  public void newLayoutGivesPrimaryAndLinkedTocsAndLogsABrokenOne() throws Exception {
    write("a/docs/eclipse_help/toc.xml", "<toc label=\"Guide\"><topic label=\"Intro\" href=\"intro.html\"/><anchor id=\"more\"/></toc>"); //$NON-NLS-1$ //$NON-NLS-2$
    write("a/docs/eclipse_help/pkg/toc.xml", "<toc label=\"Package\" link_to=\"toc.xml#more\"><topic label=\"Page\" href=\"pkg/page.html\"/></toc>"); //$NON-NLS-1$ //$NON-NLS-2$
    write("a/docs/eclipse_help/broken/toc.xml", "<toc label=\"Broken\""); //$NON-NLS-1$ //$NON-NLS-2$
    start("a/rt"); //$NON-NLS-1$
    assertEquals("Guide -> " + DOCS + "toc.xml\n  Intro -> " + DOCS + "intro.html\n  Page -> " + DOCS + "pkg/page.html\n", host.toc()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    String log = log();
    assertTrue(log, log.contains("!ENTRY com.zalnoren.tools.docapp 4 0") && log.contains("broken/toc.xml\" (skipping file)")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Test
  public void pagesComeFromTheFolderOnly() throws Exception {
    write("a/docs/eclipse_help/intro.html", "<html>intro</html>"); //$NON-NLS-1$ //$NON-NLS-2$
    write("a/docs/secret.txt", "secret"); //$NON-NLS-1$ //$NON-NLS-2$
    start("a/rt"); //$NON-NLS-1$
    assertEquals("<html>intro</html>", host.page(DOCS + "intro.html?x=1")); //$NON-NLS-1$ //$NON-NLS-2$
    assertNull(host.page(DOCS + "../secret.txt")); //$NON-NLS-1$
    assertNull(host.page(DOCS + "missing.html")); //$NON-NLS-1$
  }

  @Test
  public void oldLayoutWinsWhenItsFolderExists() throws Exception {
    write("a/rt/machine/docs/toc.xml", guide("Old")); //$NON-NLS-1$ //$NON-NLS-2$
    write("a/docs/eclipse_help/toc.xml", guide("New")); //$NON-NLS-1$ //$NON-NLS-2$
    start("a/rt"); //$NON-NLS-1$
    assertEquals(tree("Old"), host.toc()); //$NON-NLS-1$
  }

  @Test
  public void runtimeChangeMovesTocAndPagesAndDropsTheIndex() throws Exception {
    write("a/docs/eclipse_help/toc.xml", guide("First")); //$NON-NLS-1$ //$NON-NLS-2$
    write("a/docs/eclipse_help/intro.html", "first"); //$NON-NLS-1$ //$NON-NLS-2$
    write("b/docs/eclipse_help/toc.xml", guide("Second")); //$NON-NLS-1$ //$NON-NLS-2$
    write("b/docs/eclipse_help/intro.html", "second"); //$NON-NLS-1$ //$NON-NLS-2$
    start("a/rt"); //$NON-NLS-1$
    assertEquals(tree("First"), host.toc()); //$NON-NLS-1$
    assertEquals("first", host.page(DOCS + "intro.html")); //$NON-NLS-1$ //$NON-NLS-2$
    File index = index();
    host.setRuntime(runtime("b/rt")); //$NON-NLS-1$
    assertEquals(tree("Second"), host.toc()); //$NON-NLS-1$
    assertEquals("second", host.page(DOCS + "intro.html")); //$NON-NLS-1$ //$NON-NLS-2$
    assertFalse(index.exists());
  }

  @Test
  public void stoppedPluginNoLongerFollowsTheBuilder() throws Exception {
    write("a/docs/eclipse_help/toc.xml", guide("First")); //$NON-NLS-1$ //$NON-NLS-2$
    start("a/rt"); //$NON-NLS-1$
    assertEquals(tree("First"), host.toc()); //$NON-NLS-1$
    host.stopPlugin();
    File index = index();
    host.setRuntime(runtime("b/rt")); //$NON-NLS-1$
    assertTrue(index.exists());
  }

  @Test
  public void noRuntimeGivesNoTocUntilTheBuilderHasOne() throws Exception {
    write("a/docs/eclipse_help/toc.xml", guide("First")); //$NON-NLS-1$ //$NON-NLS-2$
    start(null);
    assertEquals("", host.toc()); //$NON-NLS-1$
    assertFalse(log(), log().contains("!ENTRY com.zalnoren.tools.docapp")); //$NON-NLS-1$
    host.setRuntime(runtime("a/rt")); //$NON-NLS-1$
    assertEquals(tree("First"), host.toc()); //$NON-NLS-1$
  }

  private void start(String runtime) throws Exception {
    host = new HelpLauncher(runtime != null ? runtime(runtime) : null, new File(temp.getRoot(), "host")); //$NON-NLS-1$
  }

  /**
   * @return the absolute path of an existing runtime folder under the temporary folder
   */
  private String runtime(String path) {
    File folder = new File(temp.getRoot(), path);
    folder.mkdirs();
    return folder.getPath();
  }

  /**
   * @return the search index folder of the host's locale, made with a file in it
   */
  private File index() throws Exception {
    File config = (File) host.call("org.eclipse.help.internal.base.HelpBasePlugin", "getConfigurationDirectory", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
    File index = new File(config, "index/" + host.locale()); //$NON-NLS-1$
    index.mkdirs();
    Files.write(new File(index, "segments").toPath(), new byte[1]); //$NON-NLS-1$
    return index;
  }

  /**
   * @return the host's platform log, empty when nothing was logged
   */
  private String log() throws Exception {
    File log = new File(temp.getRoot(), "host/workspace/.metadata/.log"); //$NON-NLS-1$
    return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : ""; //$NON-NLS-1$ //$NON-NLS-2$
  }

  private void write(String path, String text) throws Exception {
    File file = new File(temp.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8")); //$NON-NLS-1$
  }

  private static String guide(String label) {
    return "<toc label=\"" + label + "\"><topic label=\"Intro\" href=\"intro.html\"/></toc>"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  private static String tree(String label) {
    return label + " -> " + DOCS + "toc.xml\n  Intro -> " + DOCS + "intro.html\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
