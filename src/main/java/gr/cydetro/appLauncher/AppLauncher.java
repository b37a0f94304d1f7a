/*
 * Reads launch settings from command-line switches and an optional properties file, resolves the
 * lib, bin, classes and splash paths, builds a class loader over them and starts the configured
 * main class. The constructor runs initializeLauncer once and records the result in
 * launcerInitialized, and createAppClassLoader builds nothing while that flag is false. Before
 * building a loader it checks the running VM version against optional bounds and applies pending
 * updates from each folder's .update subfolder. main runs the constructor, then setup, then
 * launch, and setup ends the process when no loader can be built.
 */
package gr.cydetro.appLauncher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JOptionPane;

public class AppLauncher {

	/**
	 * Prefix in a configured path that turnToAbsolutePath replaces with the working folder; the
	 * match ignores case.
	 */
	public static final String WORKING_DIR_SYMBOL = "$working_dir";
	public static final String PROPERTIES_FILE_NAME = "launcher.properties";
	public static final String LOGGER_PROPERTIES_FILE_NAME = "logger.properties";
	public static final String LIB_DIR_NAME = "lib";
	public static final String BIN_DIR_NAME = "bin";
	public static final String CLASSES_DIR_NAME = "classes";

	/**
	 * Folder used to find launcher.properties, logger.properties and the default lib, bin and
	 * classes folders; it is user.dir when no folder is given.
	 */
	String workingFolder = null;
	/**
	 * Only lib folders that existed during initialization; each is scanned recursively for .jar
	 * and .zip files, and its subfolders also become classpath entries.
	 */
	File[] libDirs = null;
	/**
	 * Either null or a single bin folder.
	 */
	File[] nativeLibDirs = null;
	File splashIconFile = null;
	File[] classDirs = null;
	/**
	 * Set once by the constructor; createAppClassLoader and getClasspathEntries return null while
	 * it is false.
	 */
	boolean launcerInitialized = false;
	/**
	 * Created only when a main class name comes from the command line or the mainclass property;
	 * main launches it when it is non-null.
	 */
	Application startupApp = null;
	
	/**
	 * Bounds compared against java.version; a null bound is not checked.
	 */
	MultiPartVersion minVMVersion = null;
	MultiPartVersion maxVMVersion = null;
	/**
	 * When these are null, createAppClassLoader shows its built-in messages.
	 */
	String minVersionErrorMsg = null;
	String maxVersionErrorMsg = null;
	
	boolean useConsole = false;
	boolean consoleToolBarVisible = false;
	
	/**
	 * Created at most once, by setupConsole; launch registers each launched application as a
	 * console listener while it is non-null.
	 */
	IConsole console = null;

	/**
	 * Built by setup and used by launch for applications that run on the calling thread.
	 */
	ClassLoader mainClassLoader = null;

	/**
	 * Null arguments fall back to properties-file values or to defaults, as resolved in
	 * initializeLauncer.
	 */
	public AppLauncher(String workingFolder, String launchPropertyFileName, String mainClass,
			String[] arguments, String minVM, String maxVM) {
		launcerInitialized = initializeLauncer(workingFolder, launchPropertyFileName, mainClass,
				arguments, minVM, maxVM);
	}

	/**
	 * Must run before launch, because launch uses mainClassLoader for same-thread starts. Exits
	 * with -1 when no loader can be built, for example after a failed initialization or a VM
	 * outside the version bounds. The console and logger are loaded through the new loader, so
	 * they resolve against the application classpath.
	 */
	protected void setup() {
		mainClassLoader = createAppClassLoader();
		if (mainClassLoader == null) {
			System.exit(-1);
		}

		Thread.currentThread().setContextClassLoader(mainClassLoader);
		setupConsole(mainClassLoader);
		setupAppLogger(mainClassLoader);
	}
	
	public boolean launch(Application app, boolean inSeparateThread) {
		app.addApplicationListener(new ApplicationListener() {

			public void applicationStarting(ApplicationEvent e) {
			}

			public void applicationFinished(ApplicationEvent e) {
			}

		});
		if (console != null) console.addConsoleListener(app);
		
		boolean success = true;
		// A separate thread gets its own fresh loader, so the version checks and pending updates
		// run again; this branch returns true without waiting for the application.
		if (inSeparateThread) {
			AppClassLoader classLoader = createAppClassLoader();
			AppThread appThread = new AppThread(classLoader, app, splashIconFile);
			appThread.start();
		} else {
			// On the calling thread the result is whatever Application.launch reports, and main
			// exits with 1 when it is false.
			success = app.launch(mainClassLoader, splashIconFile);
		}
		
		return success;
	}

	/**
	 * Runs in this order: initialization check, logging of folders and VM, version bounds, pending
	 * updates, classpath collection, the java.class.path property, then the loader itself. Each
	 * failure before the classpath step shows a dialog and returns null.
	 */
	AppClassLoader createAppClassLoader() {
		if (!launcerInitialized) {
			JOptionPane.showMessageDialog(null,
					"The launcher has not been initialized properly. Application launcing is aborted...",
					"Launcher error", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		if (libDirs != null) {
			for (int i = 0; i < libDirs.length; i++) {
				System.out.println("lib dir " + i + ": " + libDirs[i]);
			}
		}
		if (nativeLibDirs != null) {
			for (int i = 0; i < nativeLibDirs.length; i++) {
				System.out.println("bin dir " + i + ": " + nativeLibDirs[i]);
			}
		}

		System.out
				.println("Java version: " + System.getProperty("java.vm.version") + " from " + System.getProperty("java.vm.vendor") + " -- Java home: " + System.getProperty("java.home"));

		// java.version is parsed into a MultiPartVersion. A version below the minimum or above the
		// maximum aborts with a dialog, which uses the minVMErrMsg or maxVMErrMsg property text
		// when one is set.
		if (minVMVersion != null || maxVMVersion != null) {
			MultiPartVersion VMVersion = new MultiPartVersion(System
					.getProperty("java.version"));

			if (minVMVersion != null && VMVersion.compareTo(minVMVersion) < 0) {
				String msg = minVersionErrorMsg;
				if (msg == null)
					msg = "The application can not be executed with a java version previous to " + minVMVersion.version + ".\n" +
							" The version of the VM currently used is " + VMVersion.version + ". Application launcing is aborted...";

				JOptionPane.showMessageDialog(null, msg,
						"Launcher error", JOptionPane.ERROR_MESSAGE);
				return null;
			}
			if (maxVMVersion != null && VMVersion.compareTo(maxVMVersion) > 0) {
			        String msg = maxVersionErrorMsg;
			        if (msg == null)
					msg = "H εφαρμογή δεν μπορεί να εκτελεστεί με έκδοση της Java μεταγενέστερη της " + maxVMVersion.version + ".\n" +
							" H έκδοση της Java που βρέθηκε εγκατεστημένη είναι η " + VMVersion.version + ".\n" +
							" Παρακαλώ απεγκαταστήστε την τρέχουσα έκδοση της Java και εγκαταστήστε αυτή που υπάρχει στο DVD της εφαρμογής.";

				JOptionPane.showMessageDialog(null, msg,
						"Launcher error", JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}

		// Iterate tru dir entries and check files for updates --
		// Files in secondary dir entries are first checked for updates
		for (int i = 0; i < libDirs.length; i++) {
			File[] subLibDirs = libDirs[i].listFiles();
			for (int j = 0; j < subLibDirs.length; j++) {
				// Only the direct subfolders of each lib folder are updated here; deeper folders
				// are not visited.
				if (subLibDirs[j].isDirectory()) {
					updateApplicationFiles(subLibDirs[j]);
				}
			}

			// Then do the same for the first dir
			updateApplicationFiles(libDirs[i]);
		}

		if (nativeLibDirs != null) {
			for (int i = 0; i < nativeLibDirs.length; i++) {
				File[] subNativeLibDirs = nativeLibDirs[i].listFiles();
				for (int j = 0; j < subNativeLibDirs.length; j++) {
					if (subNativeLibDirs[j].isDirectory()) {
						updateApplicationFiles(subNativeLibDirs[j]);
					}
				}

				// Do the same for the first dir
				updateApplicationFiles(nativeLibDirs[i]);
			}
		}

		// Entries from the lib folders come first, followed by the classes folders; a path that
		// cannot become a URL only raises a warning dialog.
		File[] classpathFiles = getClasspathEntries();
		URL[] classpath = new URL[classpathFiles.length];

		for (int i = 0; i < classpath.length; i++) {
			try {
				classpath[i] = classpathFiles[i].toURL();
			} catch (MalformedURLException exc) {
				JOptionPane.showMessageDialog(null,
						"Can't add the following path to the classpath: "
								+ classpathFiles[i].getPath() + " Exception: "
								+ exc.getMessage(), "Launcher warning",
						JOptionPane.WARNING_MESSAGE);
			}
		}

		// Entries are joined with the platform's path separator, and each entry is followed by
		// one, e.g. "a.jar:classes:" on Linux.
		setSystemClassPathVariable(classpathFiles);

		// The bin folder array, which may be null, is handed over as the native library folders.
		return new AppClassLoader(classpath, getNativeLibraryFolders());
	}

	/**
	 * Overwrites java.class.path so that code reading this property sees the launched classpath
	 * instead of the launcher's own.
	 */
	private void setSystemClassPathVariable(File[] classPathFiles) {
		StringBuffer classpath = new StringBuffer();
		for (int i = 0; i < classPathFiles.length; i++) {
			File classPathFile = classPathFiles[i];
			classpath.append(classPathFile.getPath()).append(File.pathSeparatorChar);
		}

		System.setProperty("java.class.path", classpath.toString());
	}

	/**
	 * Each lib folder contributes its jars, zips and subfolders through addDirectoryJarsToList,
	 * and the classes folders follow in their configured order.
	 */
	protected File[] getClasspathEntries() {
		if (!launcerInitialized)
			return null;

		ArrayList cpEntryList = new ArrayList();

		for (int i = 0; i < libDirs.length; i++) {
			addDirectoryJarsToList(cpEntryList, libDirs[i]);
		}

		for (int i = 0; i < classDirs.length; i++) {
			cpEntryList.add(classDirs[i]);
		}

		File[] cpEntries = new File[cpEntryList.size()];
		for (int i = 0; i < cpEntries.length; i++) {
			cpEntries[i] = (File) cpEntryList.get(i);
		}

		return cpEntries;
	}

	/**
	 * Applies a pending update stored in dir/.update. Paths listed in .update/obsoleteFiles, one
	 * per line and relative to dir, are deleted first. Every other file under .update is then
	 * copied to the same relative path under dir, replacing any existing file. For example,
	 * lib/.update/x/a.jar becomes lib/x/a.jar.
	 */
	protected void updateApplicationFiles(File dir) {
		if (dir == null)
			return;

		File updateFolder = new File(dir, ".update");
		if (!updateFolder.exists())
			return;

		// Check if we have obsolete files
		File obsoleteFile = new File(updateFolder, "obsoleteFiles");
		if (obsoleteFile.exists()) {
			ArrayList obsoleteFilePaths = new ArrayList();

			FileReader fr = null;
			try {
				// Read errors are ignored, and any lines read before the error are still
				// processed.
				fr = new FileReader(obsoleteFile);
				BufferedReader reader = new BufferedReader(fr, 3000);
				String filePath = null;
				while ((filePath = reader.readLine()) != null) {
					obsoleteFilePaths.add(filePath);
				}
				reader.close();
			} catch (FileNotFoundException exc) {
			} catch (IOException exc) {
			}

			for (int j = 0; j < obsoleteFilePaths.size(); j++) {
				String path = (String) obsoleteFilePaths.get(j);
				// Listed paths resolve against dir, not against the .update folder.
				File f = new File(dir, path);
				if (f.exists()) {
					System.out.println("Deleting obsolete file "
							+ f.getPath());
					f.delete();
				}
			}
		}

		// Add or update new files
		ArrayList updates = new ArrayList();
		getFolderFiles(updateFolder, updates);

		String updateFolderPath = updateFolder.getPath();
		boolean allCopied = true;
		for (int j = 0; j < updates.size(); j++) {
			File inFile = (File) updates.get(j);

			// Skip the metadata file
			if (inFile.getName().equals("obsoleteFiles"))
				continue;

			// Example: with updateFolderPath "lib/.update" and the file "lib/.update/x/a.jar", the
			// substring starts after the length plus one, which drops the separator and leaves
			// "x/a.jar".
			String inFileRelPath = inFile.getPath().substring(
					updateFolderPath.length() + 1);
			File outFile = new File(dir, inFileRelPath);
			try {
				// Recreates any subfolders that exist only inside the update.
				outFile.getParentFile().mkdirs();
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(outFile));
				BufferedInputStream bis = new BufferedInputStream(
						new FileInputStream(inFile));

				boolean copied = writeFileContents(bos, bis);

				bos.close();
				bis.close();
				if (copied)
					System.out.println("Added new application file "
							+ outFile.getPath());
				else
					allCopied = false;
			} catch (Throwable thr) {
				thr.printStackTrace();
				allCopied = false;
			}

		}

		// The whole .update folder is deleted only when every copy worked, so a failed update is
		// retried on the next launch.
		if (allCopied)
			removeFile(updateFolder);
	}

	/**
	 * Depth-first walk that collects only regular files; folders are descended but not added, and
	 * a non-folder argument adds nothing.
	 */
	public void getFolderFiles(File folder, ArrayList fileList) {
		if (!folder.isDirectory())
			return;

		File[] files = folder.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				getFolderFiles(files[i], fileList);
			} else {
				fileList.add(files[i]);
			}
		}
	}

	/**
	 * Copies in 32-byte chunks until the end of the stream and leaves both streams open for the
	 * caller. Any error prints a stack trace and returns false, and the output may then be partly
	 * written.
	 */
	public static boolean writeFileContents(OutputStream os, InputStream is) {
		int read = 0;
		try {
			int totalBytes = 0;
			byte[] b = new byte[32];

			while ((read = is.read(b)) != -1) {
				totalBytes += read;
				os.write(b, 0, read);
			}
			return true;
		} catch (Throwable thr) {
			thr.printStackTrace();
			return false;
		}

	}

	/**
	 * Deletes a file, or a folder tree from the bottom up, because File.delete fails on a
	 * non-empty folder. The result is that of the last delete only. It returns false when f is
	 * neither a file nor a listable folder.
	 */
	public static boolean removeFile(File f) {
		if (f.isFile()) {
			return f.delete();
		}

		File[] files = f.listFiles();
		if (files == null) {
			return false;
		}

		for (int i = 0; i < files.length; i++) {
			removeFile(files[i]);
		}

		return f.delete();
	}

	protected File[] getNativeLibraryFolders() {
		return nativeLibDirs;
	}

	/**
	 * Adds files ending in .jar or .zip (the suffix check is case-sensitive) and every subfolder,
	 * then recurses into each subfolder; dir itself is not added. For example, lib/a.jar and
	 * lib/ext/b.jar give a.jar, ext and ext/b.jar, in listFiles order.
	 */
	public void addDirectoryJarsToList(ArrayList list, File dir) {
		if (!dir.isDirectory())
			return;

		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (!file.isDirectory()) {
				String fileName = file.getName();
				if (fileName.endsWith(".jar") || fileName.endsWith(".zip")) {
					list.add(file);
				}
			} else {
				list.add(file);
				addDirectoryJarsToList(list, file);
			}
		}
	}

	/**
	 * Explicit arguments take precedence over properties, and properties take precedence over
	 * defaults. It returns false only when a named properties file is missing or a configured bin
	 * folder does not exist; lib and classes folders that are missing are dropped with a warning.
	 */
	private boolean initializeLauncer(String workingFolder,
			String launchPropertyFileName, String mainClass,
			String[] arguments, String minVM, String maxVM) {
		// If a working folder is not specified
		// set it to be the current dir
		if (workingFolder == null) {
			workingFolder = System.getProperty("user.dir");
		}

		this.workingFolder = workingFolder;

		File propsFile = null;

		// With no file name given, launcher.properties is used only if it exists; otherwise no
		// properties are read at all.
		if (launchPropertyFileName == null) {
			File defaultPropsFile = new File(workingFolder, PROPERTIES_FILE_NAME);
			if (defaultPropsFile.exists()) {
				launchPropertyFileName = defaultPropsFile.getName();
			}
		}
		Properties props = null;

		// If properties file is present read the properties
		if (launchPropertyFileName != null) {
			propsFile = new File(workingFolder, launchPropertyFileName);
			if (!propsFile.exists()) {
				JOptionPane.showMessageDialog(null,
						"The launcher properties file " + propsFile
								+ " does not exist", "Launcher error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}

			props = new Properties();
			try {
				InputStream in = new BufferedInputStream(new FileInputStream(
						propsFile));
				props.load(in);
				in.close();
			} catch (Throwable thr) {
			}
		}

		ArrayList libDirNames = new ArrayList();
		String binDirName = null;
		String splashIconFileName = null;

		ArrayList classDirNames = new ArrayList();
		String mainClassName = mainClass;
		int appServerSocketPort = -1;
		
		ArrayList args = new ArrayList();
		if (arguments != null) {
			for (int i=0; i<arguments.length; i++) {
				args.add(arguments[i]);
			}
		}

		if (props != null) {
			binDirName = props.getProperty("bin");
			splashIconFileName = props.getProperty("splash");
			if (mainClassName == null)
				mainClassName = props.getProperty("mainclass");
			// appServerSocketPort is still -1 at this point, so only the key is checked; a value
			// that cannot be parsed leaves the port at -1.
			if (props.containsKey("port") && appServerSocketPort == -1) {
				try {
					appServerSocketPort = Integer.valueOf(props.getProperty("port"));
				} catch(NumberFormatException exc) {
					exc.printStackTrace();
				}
			}
			
			System.out.println("maxVM: " + maxVM);

			if (minVM == null)
				minVM = props.getProperty("minVM");
			if (maxVM == null)
				maxVM = props.getProperty("maxVM");
			
			// Read some optional properties
			minVersionErrorMsg = props.getProperty("minVMErrMsg");
			maxVersionErrorMsg = props.getProperty("maxVMErrMsg");
			// Boolean.valueOf gives true only for "true" in any case; a missing key gives false.
			useConsole = Boolean.valueOf(props.getProperty("console"));
			consoleToolBarVisible = Boolean.valueOf(props.getProperty("console.toolbar"));

			// Search for the classes, lib & arg properties
			Enumeration propNames = props.keys();
			while (propNames.hasMoreElements()) {
				String propName = (String) propNames.nextElement();
				if (propName.toLowerCase().startsWith("classes")) {
					classDirNames.add(props.getProperty(propName));
				} else if (propName.toLowerCase().startsWith("lib")) {
					libDirNames.add(props.getProperty(propName));
				} else if (propName.toLowerCase().startsWith("arg")) {
					args.add(props.getProperty(propName));
				}
			}
		}

		// If the jar files are not specified
		// try to find them in the /lib folder of the working dir
		if (libDirNames.size() == 0) {
			if (new File(workingFolder, LIB_DIR_NAME).exists()) {
				libDirNames.add(workingFolder + File.separator + LIB_DIR_NAME);
			}
		} else {
			for (int i = 0; i < libDirNames.size(); i++) {
				String dirName = (String) libDirNames.get(i);
				// Only values starting with $working_dir are rewritten; any other relative path
				// stays relative to the process's current folder.
				dirName = turnToAbsolutePath(dirName, workingFolder);
				libDirNames.set(i, dirName);
			}
		}

		// If the bin folder is not specified
		// try to find it in the /bin folder of the working dir
		if (binDirName == null) {
			if (new File(workingFolder, BIN_DIR_NAME).exists()) {
				binDirName = workingFolder + File.separator + BIN_DIR_NAME;
			}
		} else {
			binDirName = turnToAbsolutePath(binDirName, workingFolder);
		}

		// Turn the icon filename to absolute path
		if (splashIconFileName != null) {
			splashIconFileName = turnToAbsolutePath(splashIconFileName,
					workingFolder);
		}

		// If the classes folders are not specified
		// try to find them in the /classes folder of the working dir
		if (classDirNames.size() == 0) {
			if (new File(workingFolder, CLASSES_DIR_NAME).exists()) {
				classDirNames.add(workingFolder + File.separator + CLASSES_DIR_NAME);
			}
		} else {
			for (int i = 0; i < classDirNames.size(); i++) {
				String dirName = (String) classDirNames.get(i);
				dirName = turnToAbsolutePath(dirName, workingFolder);
				classDirNames.set(i, dirName);
			}
		}

		// Check the jar dirs to ensure that they exists
		for (int i = libDirNames.size() - 1; i >= 0; i--) {
			File libDir = new File((String) libDirNames.get(i));
			if (libDir.exists()) {
				libDirNames.set(i, libDir);
			} else {
				JOptionPane.showMessageDialog(
								null,
								"The lib(jar) directory "
										+ libDirNames.get(i)
										+ " does not exist. It is removed from classpath.",
								"Launcher warning",
								JOptionPane.WARNING_MESSAGE);
				libDirNames.remove(i);
			}
		}

		this.libDirs = new File[libDirNames.size()];
		for (int i = 0; i < libDirs.length; i++) {
			libDirs[i] = (File) libDirNames.get(i);
		}

		// Check to bin dir
		if (binDirName != null) {
			this.nativeLibDirs = new File[1];
			this.nativeLibDirs[0] = new File(binDirName);
			if (!nativeLibDirs[0].exists()) {
				JOptionPane.showMessageDialog(null,
						"The binary directory " + nativeLibDirs[0]
								+ " does not exist", "Launcher error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// Check the icon file
		if (splashIconFileName != null) {
			splashIconFile = new File(splashIconFileName);
			if (!splashIconFile.exists())
				splashIconFile = null;
		}

		// Check the classes dirs to ensure that they exist
		for (int i = classDirNames.size() - 1; i >= 0; i--) {
			File classesDir = new File((String) classDirNames.get(i));
			if (classesDir.exists()) {
				classDirNames.set(i, classesDir);
			} else {
				JOptionPane.showMessageDialog(
								null,
								"The classes directory "
										+ classDirNames.get(i)
										+ " does not exist. It is removed from classpath.",
								"Launcher warning",
								JOptionPane.WARNING_MESSAGE);
				classDirNames.remove(i);
			}
		}

		this.classDirs = new File[classDirNames.size()];
		for (int i = 0; i < classDirs.length; i++) {
			classDirs[i] = (File) classDirNames.get(i);
		}

		// Without a main class startupApp stays null, and main then only runs setup.
		if (mainClassName != null) {
			startupApp = new Application(mainClassName, null, appServerSocketPort, workingFolder);

			arguments = new String[args.size()];
			for (int j = 0; j < args.size(); j++) {
				arguments[j] = (String) args.get(j);
			}

			startupApp.arguments = arguments;
		}

		// Parse the minimum VM version
		if (minVM != null)
			minVMVersion = new MultiPartVersion(minVM);
		// Parse the maximum VM version
		System.out.println("maxVM 2: " + maxVM);
		if (maxVM != null)
			maxVMVersion = new MultiPartVersion(maxVM);

		return true;
	}

	/**
	 * Does nothing when the console is off or already exists. The console class is loaded by name
	 * through the given loader and used through IConsole. Failures are printed and startup
	 * continues.
	 */
	private void setupConsole(ClassLoader loader) {
		if (!useConsole) return;
		if (console != null) return;

		Class consoleClass = null;
		try {
			consoleClass = loader.loadClass("gr.cydetro.console.Console");
			console = (IConsole) consoleClass.newInstance();
			console.setToolBarVisible(consoleToolBarVisible);
			console.redirectOutputToConsole();
			console.show(null);
		} catch(Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Calls the static AppLogger.setPropertiesFile through reflection, on the class as resolved by
	 * the given loader. It creates an empty logger.properties in the working folder first if none
	 * exists. Any failure is printed and skips the call.
	 */
	private void setupAppLogger(ClassLoader loader) {
		// Look up AppLogger.setPropertiesFile through the given loader
		Method setPropertiesFileMethod = null;
		try {
			Class loggerClass = loader.loadClass("gr.cydetro.appLauncher.AppLogger");
			setPropertiesFileMethod = loggerClass.getMethod("setPropertiesFile", new Class[] {File.class});
		} catch (ClassNotFoundException exc) {
			exc.printStackTrace();
			return;
		} catch (NoSuchMethodException exc) {
			exc.printStackTrace();
			return;
		} catch (Throwable thr) {
			thr.printStackTrace();
			return;
		}

		if (setPropertiesFileMethod == null) {
			return;
		}
		
		File loggerPropsFile = new File(workingFolder, LOGGER_PROPERTIES_FILE_NAME);
		if (!loggerPropsFile.exists()) {
			try {
				loggerPropsFile.createNewFile();
			} catch (IOException exc) {
				exc.printStackTrace();
			}
		}
		
		try {
			setPropertiesFileMethod.invoke(null, new Object[] {loggerPropsFile} );
		} catch (Throwable thr) {
			thr.printStackTrace();
		}
	}
	
	/**
	 * Example: "$working_dir/lib" with workingDir "/opt/app" gives "/opt/app/lib". The remainder
	 * is appended unchanged, so it needs its own leading separator. Paths without the prefix come
	 * back unchanged.
	 */
	private String turnToAbsolutePath(String path, String workingDir) {
		if (path.toLowerCase().startsWith(WORKING_DIR_SYMBOL)) {
			path = path.substring(WORKING_DIR_SYMBOL.length());
			path = workingDir + path;
		}

		return path;
	}

	/**
	 * Switches carry their value after the colon; for example "-d:/opt/app" sets the app folder to
	 * "/opt/app". Every other argument goes to the application in its original order, and
	 * arguments stays null when there are none.
	 */
	public static void main(String[] args) {
		String appFolder = null;
		String launchPropsFile = null;
		String mainClass = null;
		String minVersion = null;
		String maxVersion = null;

		ArrayList argList = new ArrayList();
		String[] arguments = null;

		if (args != null) {
			System.out.println("");
			for (int i = 0; i < args.length; i++) {
				if (args[i].startsWith("-f:")) {
					launchPropsFile = args[i].substring(3);
				} else if (args[i].startsWith("-d:")) {
					appFolder = args[i].substring(3);
				} else if (args[i].startsWith("-c:")) {
					mainClass = args[i].substring(3) ;
				} else if (args[i].startsWith("-min:")) {
					minVersion = args[i].substring(5) ;
				} else if (args[i].startsWith("-max:")) {
					maxVersion = args[i].substring(5) ;
				} else {
					argList.add(args[i]);
				}
			}

			if (argList.size() != 0) {
				arguments = new String[argList.size()];
				for (int i = 0; i < arguments.length; i++) {
					arguments[i] = (String) argList.get(i);
				}
			}
		}

		// If the app folder is not set try to get the exe's folder
		if (appFolder == null) {
			// The exe-folder system property is used only when that folder holds
			// launcher.properties; otherwise the folder stays null and initializeLauncer falls
			// back to user.dir.
			String exeFolder = System.getProperty("launch4j.exedir");

			System.out.println("exeFolder: " + exeFolder);

			if (exeFolder != null
					&& (new File(exeFolder, PROPERTIES_FILE_NAME)).exists()) {
				appFolder = exeFolder;
			}
		}

		AppLauncher launcher = new AppLauncher(appFolder, launchPropsFile, mainClass, arguments, minVersion, maxVersion);
		
		// Set up the class loader and console
		launcher.setup();
		if (launcher.startupApp != null) {
			if (!launcher.launch(launcher.startupApp, false)) {
				System.exit(1);
			}
		}
	}
}
