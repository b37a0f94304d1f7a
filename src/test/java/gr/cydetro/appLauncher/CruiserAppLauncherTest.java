/*
 * Checks that CruiserAppLauncher finds CRUISER_DATA under java.io.tmpdir and starts the class
 * named by -c:. The first run points java.io.tmpdir at a folder without that data and expects a
 * class-not-found dialog. The second points it at the temp root and expects two things: that the
 * contents of java/ship/update move up into java/ship, and that a native library in a subfolder of
 * native is found by the app's loader.
 */
package gr.cydetro.appLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CruiserAppLauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsTheClassGivenFromTheDataFolder() throws Exception {
        File dir = tmp.getRoot();
        File libraries = new File(dir, "CRUISER_DATA/system/libraries");
        TestSupport.compile(new File(dir, "build"), "Ship", TestSupport.reportingApp("Ship"));
        TestSupport.jar(new File(dir, "build"), new File(libraries, "java/ship/update/ship.jar"));
        TestSupport.write(new File(libraries, "java/ship/update/sub/s.txt"), "s");
        File nativeLib = new File(libraries, "native/n1/" + System.mapLibraryName("engine"));
        TestSupport.write(nativeLib, "");
        new File(dir, "work").mkdirs();
        String tmpDir = System.getProperty("java.io.tmpdir");
        String userDir = System.getProperty("user.dir");
        System.getProperties().remove("report");
        System.setProperty("java.io.tmpdir", dir.getPath());
        System.setProperty("user.dir", new File(dir, "work").getPath());
        TestSupport.DialogCloser dialogs = new TestSupport.DialogCloser();
        try {
            // Overrides the line above so the first run looks in work, which holds no
            // CRUISER_DATA.
            System.setProperty("java.io.tmpdir", new File(dir, "work").getPath());
            CruiserAppLauncher.main(new String[] { "-c:Ship" });
            assertTrue(dialogs.texts(), dialogs.texts().contains("Class not found exception: Ship"));
            // Clears the texts so that the empty check below covers only the second run.
            dialogs.texts.clear();
            System.setProperty("java.io.tmpdir", dir.getPath());
            CruiserAppLauncher.main(new String[] { "-c:Ship", "one", "two" });
        } finally {
            System.setProperty("java.io.tmpdir", tmpDir);
            System.setProperty("user.dir", userDir);
            dialogs.running = false;
        }
        assertEquals("", dialogs.texts());

        Map report = TestSupport.awaitReport();
        // Only "one" and "two" reach the app; the -c: option is consumed by the launcher.
        assertEquals(Arrays.asList(new String[] { "one", "two" }), report.get("args"));
        assertTrue(new File(libraries, "java/ship/ship.jar").exists());
        assertTrue(new File(libraries, "java/ship/sub/s.txt").exists());
        assertFalse(new File(libraries, "java/ship/update/ship.jar").exists());
        // The library sits in native/n1, so it has to be found by searching subfolders.
        assertEquals(nativeLib.getAbsolutePath(), ((AppClassLoader) report.get("loader")).findLibrary("engine"));
    }
}
