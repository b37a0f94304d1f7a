/*
 * Tests drive AppLauncher end to end in a temporary working folder. Each test writes
 * launcher.properties, relies on the reporting App compiled into classes, and builds a launcher.
 * Results are checked through the map the app leaves in the system property "report" and through
 * the dialog texts that DialogCloser records. setUp clears "report" so awaitReport sees only this
 * test's run, and tearDown stops the closer thread.
 */
package gr.cydetro.appLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppLauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File dir;
    TestSupport.DialogCloser dialogs;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        dialogs = new TestSupport.DialogCloser();
        System.getProperties().remove("report");
        // App goes into the classes folder that several tests name with $working_dir/classes.
        TestSupport.compile(new File(dir, "classes"), "App", TestSupport.reportingApp("App"));
    }

    @After
    public void tearDown() {
        dialogs.running = false;
    }

    AppLauncher launcher(String properties, String min, String max) throws Exception {
        TestSupport.write(new File(dir, "launcher.properties"), properties);
        // Passes one argument, "a", plus optional minimum and maximum Java versions;
        // plainMainIsCalledWithoutTheSettingsForm shows this argument coming before the arg1
        // setting.
        return new AppLauncher(dir.getPath(), null, null, new String[] { "a" }, min, max);
    }

    Map launchApp(String properties) throws Exception {
        AppLauncher launcher = launcher(properties, null, null);
        launcher.setup();
        // With false the app is not given its own thread; the report is still awaited because the
        // app publishes it as its last step.
        assertTrue(launcher.launch(launcher.startupApp, false));
        return TestSupport.awaitReport();
    }

    @Test
    public void mainStartsTheAppFromTheWorkingFolder() throws Exception {
        File classes = new File(dir, "classes");
        TestSupport.jar(classes, new File(dir, "lib/app.jar"));
        // With the class file removed, App can only be loaded from lib/app.jar, which proves that
        // jars in lib reach the class path.
        new File(classes, "App.class").delete();
        // Even an empty subfolder of lib is expected on java.class.path.
        new File(dir, "lib/sub").mkdirs();
        TestSupport.write(new File(dir, "launcher.properties"), "mainclass=App\narg1=fromProperties\n");

        // -d: names the working folder; "one" and "two" are the arguments passed to the app.
        AppLauncher.main(new String[] { "-d:" + dir.getPath(), "one", "two" });

        Map report = TestSupport.awaitReport();
        // Command-line arguments come first, followed by arg1 from the properties.
        assertEquals(Arrays.asList(new String[] { "one", "two", "fromProperties" }), report.get("args"));
        assertEquals(dir.getPath(), report.get("working_dir"));
        // No port is set, so the app is told that no app server was started.
        assertEquals(Boolean.FALSE, report.get("app_server_started"));
        assertTrue(report.get("loader") instanceof AppClassLoader);
        String classPath = System.getProperty("java.class.path");
        // Each path is followed by the separator, so this checks a whole class-path entry and not
        // just a prefix of a longer one.
        assertTrue(classPath, classPath.contains(new File(dir, "lib/app.jar").getPath() + File.pathSeparator));
        assertTrue(classPath, classPath.contains(new File(dir, "lib/sub").getPath() + File.pathSeparator));
        assertTrue(classPath, classPath.contains(new File(dir, "classes").getPath() + File.pathSeparator));
        assertEquals("", dialogs.texts());
    }

    @Test
    public void settingsNameFoldersAndMissingOnesAreDropped() throws Exception {
        new File(dir, "mylib").mkdirs();
        // Both $WORKING_DIR and $working_dir are replaced. Missing folders are dropped with a
        // dialog, yet the launcher still counts as initialized.
        AppLauncher launcher = launcher("mainclass=App\nlib1=$WORKING_DIR/mylib\nlib2=$working_dir/nolib\n"
                + "classes1=$working_dir/classes\nclasses2=$working_dir/noclasses\n", null, null);

        assertTrue(launcher.launcerInitialized);
        assertEquals(Arrays.asList(new File[] { new File(dir, "mylib") }), Arrays.asList(launcher.libDirs));
        assertEquals(Arrays.asList(new File[] { new File(dir, "classes") }), Arrays.asList(launcher.classDirs));
        assertTrue(dialogs.texts(), dialogs.texts().contains("nolib does not exist. It is removed from classpath."));
        assertTrue(dialogs.texts(), dialogs.texts().contains("noclasses does not exist. It is removed from classpath."));
    }

    @Test
    public void badSettingsStopTheLauncher() throws Exception {
        // A properties file that does not exist makes createAppClassLoader return null.
        AppLauncher noFile = new AppLauncher(dir.getPath(), "missing.properties", "App", null, null, null);
        assertNull(noFile.createAppClassLoader());

        // Unlike a missing lib or classes folder, a missing bin folder leaves the launcher
        // uninitialized.
        AppLauncher noBin = launcher("mainclass=App\nbin=$working_dir/nobin\n", null, null);
        assertFalse(noBin.launcerInitialized);

        String texts = dialogs.texts();
        assertTrue(texts, texts.contains("missing.properties does not exist"));
        assertTrue(texts, texts.contains("The launcher has not been initialized properly"));
        assertTrue(texts, texts.contains("The binary directory " + dir.getPath() + "/nobin does not exist"));
    }

    @Test
    public void appsThatCannotStartAreReported() throws Exception {
        File classes = new File(dir, "classes");
        TestSupport.compile(classes, "NoMain", "public class NoMain { }");
        TestSupport.compile(classes, "Thrower", "public class Thrower { public static void main(String[] a) {"
                + " throw new IllegalStateException(); } }");
        // Empty properties, so no mainclass is set; each launch below names its class directly.
        AppLauncher launcher = launcher("", null, null);
        launcher.setup();

        // Three kinds of failure — a missing class, no main method, and a main that throws — each
        // make launch return false and show a dialog.
        assertFalse(launcher.launch(new Application("Missing", null, -1, dir.getPath()), false));
        assertFalse(launcher.launch(new Application("NoMain", null, -1, dir.getPath()), false));
        assertFalse(launcher.launch(new Application("Thrower", null, -1, dir.getPath()), false));

        String texts = dialogs.texts();
        assertTrue(texts, texts.contains("Class not found exception: Missing"));
        assertTrue(texts, texts.contains("No such method exception: NoMain.main([Ljava.lang.String;)"));
        assertTrue(texts, texts.contains("Thrower.main"));
    }

    @Test
    public void plainMainIsCalledWithoutTheSettingsForm() throws Exception {
        // Plain has only main(String[]), unlike the reporting App's main(String[], HashMap), so
        // the launcher has to fall back to it; it records its joined arguments.
        TestSupport.compile(new File(dir, "classes"), "Plain", "public class Plain { public static void main(String[] a) {"
                + " System.setProperty(\"plain.args\", String.join(\",\", a)); } }");
        AppLauncher launcher = launcher("mainclass=Plain\narg1=b\n", null, null);
        launcher.setup();
        assertTrue(launcher.launch(launcher.startupApp, false));
        assertEquals("a,b", System.getProperty("plain.args"));
    }

    @Test
    public void javaVersionMustLieWithinTheBounds() throws Exception {
        // A minimum of "99" is above any running version, so no loader is made.
        assertNull(launcher("mainclass=App\n", "99", null).createAppClassLoader());
        // A maximum of "1.4" is below the running version, and the maxVMErrMsg text is what the
        // dialog shows.
        assertNull(launcher("mainclass=App\nmaxVMErrMsg=Too new\n", null, "1.4").createAppClassLoader());
        assertNotNull(launcher("mainclass=App\n", "1.5.0_06", "99").createAppClassLoader());
        String javaVersion = System.getProperty("java.version");
        String vmVersion = System.getProperty("java.vm.version");
        try {
            // Fakes a 1.8.0_292 runtime. Against the bound "1.8" only the common parts 1 and 8 are
            // compared, they are equal, and so the upper bound is inclusive.
            System.setProperty("java.version", "1.8.0_292");
            System.setProperty("java.vm.version", "25.292-b10");
            assertNotNull(launcher("mainclass=App\n", "1.5", "1.8").createAppClassLoader());
        } finally {
            // Restores the real values so later tests see the true runtime.
            System.setProperty("java.version", javaVersion);
            System.setProperty("java.vm.version", vmVersion);
        }

        String texts = dialogs.texts();
        assertTrue(texts, texts.contains("can not be executed with a java version previous to 99."));
        assertTrue(texts, texts.contains("Too new"));
    }

    @Test
    public void pendingUpdatesAreAppliedBeforeLoading() throws Exception {
        TestSupport.write(new File(dir, "lib/old.jar"), "old");
        // obsoleteFiles lists, one per line, the files in lib to delete before the contents of
        // .update are moved in.
        TestSupport.write(new File(dir, "lib/.update/obsoleteFiles"), "old.jar\n");
        TestSupport.write(new File(dir, "lib/.update/new.jar"), "new");
        TestSupport.write(new File(dir, "lib/.update/sub/deep.txt"), "deep");
        TestSupport.write(new File(dir, "lib/.update/newsub/x.txt"), "x");
        TestSupport.write(new File(dir, "lib/sub/.update/inner.txt"), "inner");
        TestSupport.write(new File(dir, "bin/.update/libn.so"), "native");

        // Pending updates are applied while the class loader is being created.
        assertNotNull(launcher("mainclass=App\n", null, null).createAppClassLoader());

        assertFalse(new File(dir, "lib/old.jar").exists());
        assertEquals("new", read(new File(dir, "lib/new.jar")));
        // Files in lib/.update/sub are merged into the existing lib/sub, and newsub is created.
        assertEquals("deep", read(new File(dir, "lib/sub/deep.txt")));
        assertEquals("x", read(new File(dir, "lib/newsub/x.txt")));
        assertEquals("inner", read(new File(dir, "lib/sub/inner.txt")));
        assertEquals("native", read(new File(dir, "bin/libn.so")));
        // Each .update folder — in lib, in lib/sub and in bin — is removed once it has been
        // applied.
        assertFalse(new File(dir, "lib/.update").exists());
        assertFalse(new File(dir, "lib/sub/.update").exists());
        assertFalse(new File(dir, "bin/.update").exists());
    }

    static String read(File f) throws Exception {
        // Reads as UTF-8, matching how TestSupport.write stores text.
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void nativeLibrariesAreFoundInBinThenItsSubfolders() throws Exception {
        // mapLibraryName gives the platform's file name for a library. "both" exists in bin and in
        // bin/x, and the file in bin must win.
        File both = new File(dir, "bin/" + System.mapLibraryName("both"));
        File sub = new File(dir, "bin/x/" + System.mapLibraryName("sub"));
        TestSupport.write(both, "");
        TestSupport.write(new File(dir, "bin/x/" + System.mapLibraryName("both")), "");
        TestSupport.write(sub, "");

        AppClassLoader loader = launcher("mainclass=App\n", null, null).createAppClassLoader();

        assertEquals(both.getAbsolutePath(), loader.findLibrary("both"));
        assertEquals(sub.getAbsolutePath(), loader.findLibrary("sub"));
        // A library found in neither place gives null.
        assertNull(loader.findLibrary("none"));
    }

    File splashImage() throws Exception {
        File image = new File(dir, "splash.png");
        // A plain 60×30 PNG, only so that the splash setting names a readable image.
        ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        return image;
    }

    @Test
    public void splashIsShownUntilTheAppDisposesIt() throws Exception {
        splashImage();
        Map report = launchApp("mainclass=App\nsplash=$working_dir/splash.png\n");
        assertEquals(Boolean.TRUE, report.get("splashShown"));
        // The app disposed the splash it was handed, and the launcher must not show it again
        // afterwards.
        assertFalse(((java.awt.Window) report.get("splash_screen")).isShowing());
    }

    @Test
    public void runningInstanceIsProbedOnThePort() throws Exception {
        splashImage();
        // Port 0 picks a free port, and the socket listens on loopback only. The reader thread
        // keeps the first line the launcher sends.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final String[] line = new String[1];
        Thread reader = new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    line[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.close();
                } catch (Exception e) {
                }
            }
        };
        reader.start();

        // With a port set, the test expects the launcher to send "test" there, to tell the app a
        // server started, and to hand over no splash.
        Map report = launchApp("mainclass=App\nsplash=$working_dir/splash.png\nport=" + server.getLocalPort() + "\n");

        // The wait is bounded at 5 seconds so that a launcher that never connects fails the test
        // instead of hanging it.
        reader.join(5000);
        server.close();
        assertEquals("test", line[0]);
        assertEquals(Boolean.TRUE, report.get("app_server_started"));
        assertNull(report.get("splash_screen"));
    }

    @Test
    public void loggerPropertiesConfigureLogging() throws Exception {
        Logger.getLogger("gr.cydetro.test");
        Level rootLevel = Logger.getLogger("").getLevel();
        try {
            launcher("mainclass=App\n", null, null).setup();
            // setup leaves an empty logger.properties, and AppLogger ignores an empty file, so the
            // root level is unchanged.
            assertEquals(0, new File(dir, "logger.properties").length());
            assertEquals(rootLevel, Logger.getLogger("").getLevel());

            // Once the file is non-empty it is read into the LogManager, which sets the test
            // logger to FINE.
            TestSupport.write(new File(dir, "logger.properties"), "gr.cydetro.test.level=FINE\n");
            launcher("mainclass=App\n", null, null).setup();
            assertEquals(Level.FINE, Logger.getLogger("gr.cydetro.test").getLevel());
        } finally {
            // Reloads the default logging configuration so that later tests are not affected.
            LogManager.getLogManager().readConfiguration();
        }
    }

    @Test
    public void launchInItsOwnThreadUsesAFreshLoader() throws Exception {
        AppLauncher launcher = launcher("mainclass=App\n", null, null);
        launcher.setup();
        assertTrue(launcher.launch(launcher.startupApp, true));

        Map report = TestSupport.awaitReport();
        assertEquals("Application thread: App", report.get("thread"));
        assertTrue(report.get("loader") instanceof AppClassLoader);
        // A launch on its own thread gets a new loader, not the launcher's main loader, and that
        // loader is also the thread's context loader.
        assertNotSame(launcher.mainClassLoader, report.get("loader"));
        assertSame(report.get("loader"), report.get("context"));
    }

    @Test
    public void listenersHearTheStartBeforeMainRuns() throws Exception {
        final ArrayList heard = new ArrayList();
        Application app = new Application("App", new String[0], -1, dir.getPath());
        app.addApplicationListener(new ApplicationListener() {
            public void applicationStarting(ApplicationEvent e) {
                heard.add("starting " + e.getApplication().mainClassName);
            }

            public void applicationFinished(ApplicationEvent e) {
            }
        });
        app.getAppNotifier().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                heard.add(evt.getPropertyName());
            }
        });
        AppLauncher launcher = launcher("", null, null);
        launcher.setup();

        assertTrue(launcher.launch(app, false));
        // The listener hears applicationStarting before main runs and fires its "main" property
        // change.
        assertEquals(Arrays.asList(new String[] { "starting App", "main" }), heard);
        assertSame(app.getAppNotifier(), TestSupport.awaitReport().get("app_notifier"));
    }
}
