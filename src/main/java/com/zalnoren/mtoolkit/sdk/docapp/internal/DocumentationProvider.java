/*
 * Serves help content files from the documentation folder that DocPlugin tracks. The constructor
 * needs a started plugin: it copies the current location and registers itself so that later
 * changes arrive through documentationLocationChanged. getInputStream removes a leading slash and
 * any query from the href, resolves the result against the folder, rejects any path that falls
 * outside the folder after canonicalisation, and returns a buffered stream or null.
 */
package com.zalnoren.mtoolkit.sdk.docapp.internal;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.eclipse.help.IHelpContentProducer;

public final class DocumentationProvider implements IHelpContentProducer {

	/**
	 * Volatile so that a location set by documentationLocationChanged is visible to threads that
	 * call getInputStream.
	 */
	private volatile String documentationLocation;
	
	/**
	 * Create a new DocumentationProvider.
	 */
	public DocumentationProvider() {
		DocPlugin plugin = DocPlugin.getDefault();
		if (plugin == null) {
			throw new IllegalStateException("Documentation plugin failed to initialize properly");
		}
		init(plugin.getDocumentationLocation());
		plugin.registerDocumentProvider(this);
	}

	public InputStream getInputStream(String pluginID, String href, Locale locale) {
		href = stripQueries(href);
		// Read once into a local, so the same value is used to resolve the file and to check
		// containment.
		String location = documentationLocation;
		File file = new File(location, href);
		try {
			// With a null location the base becomes "", which canonicalises to the working
			// directory.
			if (!isInside(new File(location != null ? location : ""), file)) { //$NON-NLS-1$
				return null;
			}
		} catch (IOException e) {
			DocPlugin.error("Failed to read " + href, e); //$NON-NLS-1$
			return null;
		}
		if (file.exists() && file.canRead()) {
			try {
				return new BufferedInputStream(new FileInputStream(file));
			} catch (IOException e) {
        DocPlugin.error("Failed to read " + href, e); //$NON-NLS-1$
			}
		}
		return null;
	}

	public void documentationLocationChanged(String newLocation) {
		init(newLocation);
	}

	/**
	 * For example, "/guide/index.html?lang=en" becomes "guide/index.html".
	 */
	private static String stripQueries(String href) {
		// Strip preceding '/'
		if (href.startsWith("/")) {
			href = href.substring(1);
		}
		int idx = href.indexOf('?');
		if (idx != -1) {
			href = href.substring(0, idx);
		}
		return href;
	}
	
	private void init(String location) {
		documentationLocation = location;
	}

	/**
	 * Canonical paths resolve ".." and links before the prefix test. The appended separator stops
	 * "/docs2/a" from matching base "/docs", and it also rejects the base folder itself.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getAbsoluteFile().getCanonicalPath();
		String filePath = file.getAbsoluteFile().getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return filePath.startsWith(basePath);
	}

}
