/*
 * Supplies Eclipse help table-of-contents contributions from the documentation folder. The folder
 * is held as both a File and a URL. It is set at construction from DocPlugin and replaced on a
 * location change, which also calls contentChanged so the help system asks again.
 * getTocContributions parses toc.xml in the root as the primary TOC, then the toc.xml of each
 * immediate subdirectory as a secondary TOC, logging and skipping any file that fails. URLTocFile
 * lets TocFileParser read each file from its URL under an href taken relative to the root.
 */
package com.zalnoren.mtoolkit.sdk.docapp.internal;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.help.AbstractTocProvider;
import org.eclipse.help.ITocContribution;
import org.eclipse.help.internal.toc.TocFile;
import org.eclipse.help.internal.toc.TocFileParser;

public final class TocProvider extends AbstractTocProvider {
  private static final class DirectoryFilter implements FileFilter {
    public boolean accept(File pathname) {
      return pathname.isDirectory();
    }
  }

  /**
   * A non-static inner class because its constructor needs the enclosing provider's root URL. For
   * root file:/d/docs/ and file file:/d/docs/pkg/toc.xml, the href is "pkg/toc.xml".
   */
  private class URLTocFile extends TocFile {
    private final URL file;

    public URLTocFile(URL file, boolean isPrimary, String locale, String extradir, String category) {
      // Requires docUrl to be non-null at the time of construction.
      super(DocPlugin.PLUGIN_ID, getTrailingSegments(findDocumentationRootURL(), file), isPrimary, locale, extradir, category);
      this.file = file;
    }

    public URLTocFile(URL file, boolean isPrimary, String locale) {
      this(file, isPrimary, locale, null, null);
			}

		public InputStream getInputStream() throws IOException {
			return file.openStream();
		}
	}

  /**
   * All four constants are "toc.xml", so both layouts read the same file name even though the
   * architecture flag chooses between them.
   */
  private static final String OLD_PRIMARY_TOC_PATH = "toc.xml"; //$NON-NLS-1$
  
	private static final String OLD_PACKAGE_TOC_PATH = "toc.xml"; //$NON-NLS-1$

  private static final String PRIMARY_TOC_PATH = "toc.xml"; //$NON-NLS-1$

  private static final String PACKAGE_TOC_PATH = "toc.xml"; //$NON-NLS-1$

	/**
	 * Both fields are null together when the location is null, and both are written only inside
	 * the synchronized init.
	 */
	private File docLocation;
	private URL docUrl;
	
	/**
	 * Instantiates table of content provider.
	 */
	public TocProvider() throws IOException {
		if (DocPlugin.getDefault() == null) {
			throw new IllegalStateException("Documentation plugin failed to initialize properly");
		}
		init(DocPlugin.getDefault().getDocumentationLocation());
		DocPlugin.getDefault().registerTocProvider(this);
	}

	/**
	 * @see org.eclipse.help.AbstractTocProvider#getTocContributions(java.lang.String)
	 */
	public synchronized ITocContribution[] getTocContributions(String locale) {
		List contributions = new ArrayList();

		// With no known folder, an empty array is returned.
		if (findDocumentationRootURL() == null) {
			return new ITocContribution[0];
		}

		try {
			TocFileParser parser = new TocFileParser();
			// The primary TocFile is created whether or not the file exists. A parse failure is
			// logged, and the subdirectories are still scanned.
			TocFile primaryToc = findPrimaryToc(findDocumentationRootURL(), locale);

			try {
				contributions.add(parser.parse(primaryToc));
      } catch (Throwable t) {
        DocPlugin.error("Failed to parse primary toc", t); //$NON-NLS-1$
      }

			List tocFiles = getTocFiles(findDocumentationRoot(), locale);
      for (Iterator it = tocFiles.iterator(); it.hasNext();) {
        TocFile tocFile = (TocFile) it.next();
        try {
          contributions.add(parser.parse(tocFile));
        } catch (Throwable t) {
          String msg = "Error reading help table of contents file /\"" + tocFile.getPluginId() + '/' + tocFile.getFile() //$NON-NLS-1$
              + "\" (skipping file)"; //$NON-NLS-1$
          DocPlugin.error(msg, t);
        }
      }
		} catch (IOException e) {
      DocPlugin.error("Error processing help contributions", e); //$NON-NLS-1$
		}
		return (ITocContribution[]) contributions.toArray(new ITocContribution[contributions.size()]);
	}

  void documentationLocationChanged(String newLocation) throws IOException {
		init(newLocation);
		// contentChanged makes the help system fetch the contributions again from the new folder.
		contentChanged();
	}

	private synchronized void init(String location) throws IOException {
		if (location != null) {
			docLocation = new File(location);
			// File.toURI ends a URI with a slash only for an existing directory, and only then
			// does new URL(root, "toc.xml") resolve inside the folder.
			docUrl = docLocation.toURI().toURL();
		} else {
			docLocation = null;
			docUrl = null;
		}
	}

	/**
   * Collects the toc files of all documentation packages (subdirectories)
	 * under the given documentation root.
	 * 
	 * @param locale - selected locale
	 * 
	 * @return {@link List} of {@link TocFile} found in the documentation packages.
	 * 
	 * @exception IOException
	 */
  private List getTocFiles(File documentRoot, String locale) throws IOException {
		List tocFiles = new ArrayList();
		// Only immediate subdirectories are scanned. listFiles returns null for a missing or
		// unreadable root, which gives an empty list.
		File[] docPackages = documentRoot.listFiles(new DirectoryFilter());
		if (docPackages != null) {
			for (int i = 0; i < docPackages.length; i++) {
        scanDocumentationPackage(docPackages[i], tocFiles, locale);
			}
		}
		return tocFiles;
	}

  private void scanDocumentationPackage(File file, List collection, String locale) throws IOException {
    String toc = DocPlugin.getDefault().isOldArchitectureUsed() ? OLD_PACKAGE_TOC_PATH : PACKAGE_TOC_PATH;
    File tocFile = new File(file, toc);
    // A package without a readable toc.xml is skipped, and every package TOC found is added as
    // non-primary.
    if (tocFile.exists() && tocFile.canRead()) {
      collection.add(new URLTocFile(tocFile.toURI().toURL(), false, locale));
    }
	}

	private File findDocumentationRoot() {
		return docLocation;
	}

	private URL findDocumentationRootURL() {
		return docUrl;
	}

	/**
   * Finds primary table of contents definition file under the given root
	 * 
   * @return primary table of contents definition file
	 * 
   * @exception IOException
	 */
  private TocFile findPrimaryToc(URL root, String locale) throws IOException {
    String toc = DocPlugin.getDefault().isOldArchitectureUsed() ? OLD_PRIMARY_TOC_PATH : PRIMARY_TOC_PATH;
    URL primaryToc = new URL(root, toc);
    return new URLTocFile(primaryToc, true, locale);
	}

  private static String getTrailingSegments(String base, String path) {
    // setDevice(null) drops any drive letter so that the two paths are compared by segments alone.
    IPath basePath = new Path(base).setDevice(null);
    IPath amendedPath = new Path(path).setDevice(null);
    // Only the common leading segments are removed; for example, "/d/docs/" against
    // "/d/docs/toc.xml" leaves "toc.xml".
    int matchingSegments = amendedPath.matchingFirstSegments(basePath);
    return amendedPath.removeFirstSegments(matchingSegments).toString();
  }
  
  private static String getTrailingSegments(URL base, URL path) {
    return getTrailingSegments(base.getFile(), path.getFile());
  }
}
