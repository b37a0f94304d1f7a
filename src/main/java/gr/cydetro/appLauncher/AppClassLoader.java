package gr.cydetro.appLauncher;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

public class AppClassLoader extends URLClassLoader {

	File[] nativeLibFolders			= null;
	/**
	 * Starts empty so the subfolder loop can run before any scan.
	 */
	File[] nativeLibSubFolders		= new File[0];

	// NOTE: Has to remain false until we try to populate the nativeLibSubFolders array prior to
	// the first findLibrary() invocation
	boolean subFoldersRegistered 	= false;

	/**
	 * Creates a new AppClassLoader for the specified URLs using the default delegation parent.
	 * 
	 * @param classpath			URLs to load classes and resources from
	 * @param nativeLibFolders	Folders searched (together with their subfolders) for native libraries
	 */
	AppClassLoader (URL[] classpath, File[] nativeLibFolders) {
		super(classpath);
		this.nativeLibFolders = nativeLibFolders;
	}

	@Override
	protected String findLibrary(String libname) {
		// Returning null makes the JVM fall back to its default library path.
		if (nativeLibFolders == null)
			return null;

		if (!subFoldersRegistered)
			findNativeLibFoldersSubFolders();

		// Top-level folders are searched before any subfolder, and the first readable match wins.
		for (int i = 0; i < nativeLibFolders.length; i++) {
			// For example, "foo" maps to "libfoo.so" on Linux and "foo.dll" on Windows.
			File f = new File(nativeLibFolders[i], System.mapLibraryName(libname));
			
			if (f.canRead())
				return f.getAbsolutePath();
		}

		for (int i = 0; i < nativeLibSubFolders.length; i++) {
			File f = new File(nativeLibSubFolders[i], System.mapLibraryName(libname));

			if (f.canRead())
				return f.getAbsolutePath();
		}

		return null;
	}
	
	/**
	 * Examines the folders in nativeLibFolders and collects their direct subfolders
	 * into nativeLibSubFolders.
	 */
	private void findNativeLibFoldersSubFolders() {
		ArrayList subNativeFolderList;

		try {
			if (nativeLibFolders == null)
				return;

			subNativeFolderList = new ArrayList();
			for (int i = 0; i < nativeLibFolders.length; i++) {
				File[] files = nativeLibFolders[i].listFiles();

				// Missing or unreadable folder
				if (files == null)
					continue;

				// Only direct subfolders are collected, one level deep.
				for (int j = 0; j < files.length; j++) {
					if (files[j].isDirectory())
						subNativeFolderList.add(files[j]);
				}
			}

			nativeLibSubFolders = new File[subNativeFolderList.size()];
			for (int i = 0; i < nativeLibSubFolders.length; i++)
				nativeLibSubFolders[i] = (File) subNativeFolderList.get(i);

		} finally {
			// Set even if the scan throws, so the subfolder scan runs at most once and a failed
			// scan leaves the array empty.
			subFoldersRegistered = true;
		}
	}
}
