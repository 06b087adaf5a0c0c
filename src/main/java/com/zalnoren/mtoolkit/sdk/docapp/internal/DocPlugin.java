/*
 * Tracks the runtime location reported by BuilderCore, derives a documentation folder from it and
 * passes changes on to the registered TOC and content providers. start registers the plugin as a
 * listener, computes the folder if a runtime location is already known, and only then publishes
 * the singleton. On an event of type 1 it recomputes the folder, tells the help search that TOCs
 * changed, deletes the search index for the current locale, and notifies the providers. Providers
 * read getDocumentationLocation when they are constructed and register through the package-private
 * methods to receive later changes.
 */
package com.zalnoren.mtoolkit.sdk.docapp.internal;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.event.ImageBuilderEvent;
import com.zalnoren.tools.builder.event.ImageBuilderListener;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.help.internal.base.HelpBasePlugin;
import org.eclipse.help.internal.base.HelpBaseResources;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in tooling as a singleton.
 * 
 */
public final class DocPlugin extends Plugin implements ImageBuilderListener {
  public static final String PLUGIN_ID = "com.zalnoren.tools.docapp"; //$NON-NLS-1$
	
	/**
	 * A different document folder architecture is needed if 
	 * there exists a folder named machine/docs in the runtime location,
	 * otherwise the new architecture is used.
	 */
	private static final String DOCUMENTATION_FOLDER_OLD = "machine/docs"; //$NON-NLS-1$
	/**
	 * Resolved against the runtime location without normalising, so runtime "/rt" gives
	 * "/rt/../docs/eclipse_help".
	 */
	private static final String DOCUMENTATION_FOLDER = "../docs/eclipse_help"; //$NON-NLS-1$

	/**
	 * Set at the end of start and cleared in stop, so getDefault returns null whenever the plugin
	 * is not started.
	 */
	private static DocPlugin plugin;
	
	private TocProvider tocProvider;
	private DocumentationProvider documentProvider;

	/**
	 * Stays null until a runtime location is known, either at start or from the first type 1
	 * event.
	 */
	private String documentationLocation;

  private boolean oldArchitecture = false;

	// Track image location
	public void start(BundleContext context) throws Exception {
		super.start(context);

		BuilderCore.addImageBuilderListener(this);
		String runtimeLocation = BuilderCore.getCurrentRuntimeLocation();
    if (runtimeLocation != null) {
      init(runtimeLocation);
    }

		// Assigned after init, so a provider that sees a non-null getDefault also sees the
		// documentation location computed at start.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		BuilderCore.removeImageBuilderListener(this);
		super.stop(context);
	}

	public void handle(ImageBuilderEvent event) {
		// event carries the new runtime location
		if (event.type == 1) {
			init((String) event.newValue);
			BaseHelpSystem.getLocalSearchManager().tocsChanged();
			// Each step has its own catch, so the providers are still notified when deleting the
			// index fails.
			try {
				preindex();
			} catch (Exception e) {
        error("Preindexing failed.", e); //$NON-NLS-1$
			}
			try {
				notifyProviders(documentationLocation);
			} catch (IOException e) {
        error("Failed to notify interested parties", e); //$NON-NLS-1$
			}
		}
	}

	public static DocPlugin getDefault() {
		return plugin;
	}

	public static void error(String message, Throwable t) {
		log(newStatus(IStatus.ERROR, message, t));
	}

	public static void warning(String message, Throwable t) {
		log(newStatus(IStatus.WARNING, message, t));
	}

  /**
   * Logs through the singleton, so error, warning and log can only be used while the plugin is
   * started.
   */
  public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}

	public static IStatus newStatus(int severity, String message, Throwable t) {
		return new Status(severity, PLUGIN_ID, message, t);
	}

	/**
	 * The old layout wins whenever runtimeLocation/machine/docs exists. For example, "/rt" with
	 * that folder gives "/rt/machine/docs" and otherwise gives "/rt/../docs/eclipse_help". The
	 * flag is set together with the location so that isOldArchitectureUsed always matches it.
	 */
	private void init(String runtimeLocation) {
	  File oldDocLocation = new File(runtimeLocation, DOCUMENTATION_FOLDER_OLD);

		//  If folder runtimeLocation/machine/docs exists, 
		// use old way, else use new documentation architecture
		if (oldDocLocation.exists()) {
		  oldArchitecture = true;
			documentationLocation = oldDocLocation.toString();
		} else {
		  oldArchitecture = false;
      File docLocation = new File(runtimeLocation, DOCUMENTATION_FOLDER);
      documentationLocation = docLocation.toString();
		}
	}

	private void notifyProviders(String newValue) throws IOException {
		if (tocProvider != null) {
			tocProvider.documentationLocationChanged(newValue);
		}
		if (documentProvider != null) {
			documentProvider.documentationLocationChanged(newValue);
		}
	}

	/**
	 * Discards the existing search index for the current locale.
	 * 
	 * @throws Exception
	 */
	private static synchronized void preindex() throws Exception {
		
		// The locale string, for example "en_US", selects the index folder index/en_US under the
		// help configuration directory.
		String locale = Platform.getNL();
		
		// if index exists, delete it
		File indexPath = new File(HelpBasePlugin.getConfigurationDirectory(), "index/" + locale); //$NON-NLS-1$
		if (indexPath.exists()) {
			delete(indexPath);
		}
	}

	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. The first failed
	 * delete throws and leaves the remaining entries in place.
	 */
	private static void delete(File file) throws IOException {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				delete(files[i]);
			}
		}
		if (!file.delete()) {
			throw new IOException(NLS.bind(HelpBaseResources.IndexToolApplication_cannotDelete, file.getAbsolutePath()));
		}
	}

	/**
	 * Only one provider of each kind is kept, and a later registration replaces the earlier one.
	 */
	void registerTocProvider(TocProvider provider) {
		tocProvider = provider;
	}

	void registerDocumentProvider(DocumentationProvider provider) {
		documentProvider = provider;
	}
	
	String getDocumentationLocation() {
		return documentationLocation;
	}
	
	boolean isOldArchitectureUsed() {
	  return oldArchitecture;
	}
}
