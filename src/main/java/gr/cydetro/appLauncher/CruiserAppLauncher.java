/*
 * Launcher that finds a data folder in a system preferences node, or else CRUISER_DATA under
 * java.io.tmpdir, and treats every entry under system/libraries/java and system/libraries/native
 * as a jar folder or a native library folder. setup first moves the pending files in each folder's
 * update subfolder into that folder and deletes the copied files, then runs the superclass setup.
 * getClasspathEntries joins the jars of the jar folders with the superclass's classDirs. main
 * splits the -f:, -c:, -min: and -max: options from the plain arguments, runs setup, and launches
 * startupApp when it is set.
 */
package gr.cydetro.appLauncher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.prefs.Preferences;

/** A generic Talent app launcher */
class CruiserAppLauncher extends AppLauncher {
    private static Preferences systemPref;
    private File cruiserDataFolder = null;
    File[] cruiserJarFolders = null;
    File[] cruiserDllFolders = null;

    public CruiserAppLauncher(String launchPropertyFileName, String mainClass, String[] arguments, String minVM, String maxVM) {
        // When no class is given, the fixed default class name shown is used.
        super(null /* workingFolder */, launchPropertyFileName, mainClass != null ? mainClass : "gr.cydetro.cruiser.system.Cruiser", arguments, minVM, maxVM);
        File systemFolder = new File(getCruiserDataFolder(), "system");
        System.out.println("systemFolder: " + systemFolder.getAbsolutePath());
        File librariesFolder = new File(systemFolder, "libraries");
        File jarLibrariesFolder = new File(librariesFolder, "java");
        File nativeLibrariesFolder = new File(librariesFolder, "native");
        // listFiles returns null if the folder is missing; that counts as no folders.
        cruiserJarFolders = jarLibrariesFolder.listFiles();
        cruiserDllFolders = nativeLibrariesFolder.listFiles();
        if (cruiserJarFolders == null)
            cruiserJarFolders = new File[0];
        if (cruiserDllFolders == null)
            cruiserDllFolders = new File[0];
    }

    /** returns null if the superclass hasn't been initialized yet */
    protected File[] getClasspathEntries() {
        // Null is returned until the superclass has finished initializing.
        if (!launcerInitialized) {
            return null;
        }
        ArrayList cpEntryList = new ArrayList();
        for (int i = 0; i < cruiserJarFolders.length; i++) {
            // Jars from the jar folders come first in the list, followed by the class directories,
            // and that order is kept in the returned array.
            addDirectoryJarsToList(cpEntryList, cruiserJarFolders[i]);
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

    protected File[] getNativeLibraryFolders() {
        return cruiserDllFolders;
    }

    /**
     * Synchronized so that concurrent first calls create a single Preferences node.
     */
    private static synchronized Preferences getSystemPrefs() {
        if (systemPref == null) {
            systemPref = Preferences.systemRoot().node("Talent Cruiser");
        }
        return systemPref;
    }

    private File getCruiserDataFolder() {
        File f = null;
        if (cruiserDataFolder == null) {
            // Only the configured folder is created with mkdirs; the tmpdir fallback is returned
            // without being created.
            String dir = getSystemPrefs().get("cruiser.dir", null);
            if (dir == null) {
                f = new File(System.getProperty("java.io.tmpdir"), "CRUISER_DATA");
            } else {
                f = new File(dir);
                f.mkdirs();
            }
        }
        return f;
    }

    protected void setup() {
        for (int i = 0; i < cruiserJarFolders.length; i++) { // apply the updates and delete them from the cache so that they are not applied the next time
            // Example: <jarFolder>/update/a.jar is copied to <jarFolder>/a.jar. An update folder
            // that exists but is empty is skipped.
            File updateFolder = new File(cruiserJarFolders[i], "update");
            if (updateFolder.exists()) {
                File[] files = updateFolder.listFiles();
                if (files.length != 0) {
                    copyUpdates(updateFolder, updateFolder);
                }
            }
        }
        for (int i = 0; i < cruiserDllFolders.length; i++) { // apply the updates and delete them from the cache so that they are not applied the next time
            File updateFolder = new File(cruiserDllFolders[i], "update");
            if (updateFolder.exists()) {
                File[] files = updateFolder.listFiles();
                if (files.length != 0) {
                    copyUpdates(updateFolder, updateFolder);
                }
            }
        }
        // Runs after the updates are copied, so the superclass setup sees the updated files.
        super.setup();
    }

    /** copies the whole content of update folder tree to the parent folder */
    void copyUpdates(File folder, File sourceFolder) {
        if (!folder.isDirectory()) {
            return;
        }
        File[] files = folder.listFiles();
        String srcFolderPath = sourceFolder.getAbsolutePath();
        // The parent of the update root is the destination, and sourceFolder stays the same
        // through recursion so that relative paths are kept.
        String parentFolderPath = sourceFolder.getParent();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                copyUpdates(file, sourceFolder);
                // File.delete fails on a non-empty directory, so a subfolder that still holds an
                // uncopied file survives until a later run.
                file.delete();
            } else {
                String absFilePath = file.getAbsolutePath();
                // The +1 skips the separator. Example: root /d/core/update and file
                // /d/core/update/sub/x.jar give sub/x.jar, which is written to /d/core/sub/x.jar.
                String relFilePath = absFilePath.substring(srcFolderPath.length() + 1);
                try {
                    // Missing target subfolders are created first.
                    File outFile = new File(parentFolderPath, relFilePath);
                    outFile.getParentFile().mkdirs();
                    // An existing file at the target path is overwritten.
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile));
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    boolean copied = writeFileContents(bos, bis);
                    bos.flush();
                    bos.close();
                    bis.close();
                    // The update file is deleted only after a successful copy, so a failed file
                    // stays in the update folder and is tried again on the next setup.
                    if (copied)
                        file.delete();
                }
                catch (Throwable thr) {
                    System.out.println("Error while copying a file from the update are of the cache to the cache");
                    thr.printStackTrace();
                }
            }
        }
    }

    /** writes the stuff got from a stream */
    public static boolean writeFileContents(OutputStream os, InputStream is) {
        try {
            byte[] b = new byte[32];
            int totalBytes = 0, read;
            while ((read = is.read(b)) != -1) {
                totalBytes += read;
                os.write(b, 0, read);
            }
            return true;
        }
        catch (Throwable thr) {
            thr.printStackTrace();
            return false;
        }
    }

    /**
     * -f: specifies the properties file -c: specifies the class to run -min: the minimum java version required -max: the
     * maximum java version
     */
    public static void main(String[] args) {
        String launchPropsFile = null;
        String mainClass = null;
        String minVersion = null;
        String maxVersion = null;
        ArrayList argList = new ArrayList();
        String[] arguments = null;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                // Example: -c:a.B x -min:1.4 y gives mainClass a.B, minVersion 1.4 and arguments
                // [x, y]; a repeated option keeps its last value.
                if (args[i].startsWith("-f:")) {
                    launchPropsFile = args[i].substring("-f:".length());
                } else if (args[i].startsWith("-c:")) {
                    mainClass = args[i].substring("-c:".length());
                } else if (args[i].startsWith("-min:")) {
                    minVersion = args[i].substring("-min:".length());
                } else if (args[i].startsWith("-max:")) {
                    maxVersion = args[i].substring("-max:".length());
                } else {
                    argList.add(args[i]);
                }
            }
            // arguments stays null when only options were given.
            if (argList.size() != 0) {
                arguments = new String[argList.size()];
                for (int i = 0; i < arguments.length; i++) {
                    arguments[i] = (String) argList.get(i);
                }
            }
        }
        CruiserAppLauncher launcher = new CruiserAppLauncher(launchPropsFile, mainClass, arguments, minVersion, maxVersion);
        launcher.setup();
        // Nothing is launched if setup did not set startupApp.
        if (launcher.startupApp != null) {
            launcher.launch(launcher.startupApp, false);
        }
    }
}
