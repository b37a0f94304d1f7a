/*
 * Helpers for the launcher tests. They compile source with the system Java compiler, jar a
 * folder's files, write UTF-8 files, search a component tree, and poll for the map the reporting
 * app publishes. DialogCloser runs as a daemon thread that closes JOptionPane dialogs and records
 * their messages so that tests can assert on them.
 */
package gr.cydetro.appLauncher;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

/** Builds the apps that tests launch from their own folders, and closes the launcher's dialogs. */
class TestSupport {

    /** An app whose main(String[], HashMap) reports what it was handed in the system property "report". */
    static String reportingApp(String className) {
        // The app copies its settings and adds its arguments, class loader, context loader and
        // thread name. It disposes the splash, recording whether it was showing, fires "main" on
        // app_notifier, and prints a line. It stores "report" last, so awaitReport never sees a
        // partial map.
        return "public class " + className + " { public static void main(String[] args, java.util.HashMap settings) {"
                + " java.util.HashMap r = new java.util.HashMap(settings);"
                + " r.put(\"args\", java.util.Arrays.asList(args));"
                + " r.put(\"loader\", " + className + ".class.getClassLoader());"
                + " r.put(\"context\", Thread.currentThread().getContextClassLoader());"
                + " r.put(\"thread\", Thread.currentThread().getName());"
                + " java.awt.Window w = (java.awt.Window) settings.get(\"splash_screen\");"
                + " if (w != null) { r.put(\"splashShown\", Boolean.valueOf(w.isShowing())); w.dispose(); }"
                + " ((java.beans.PropertyChangeSupport) settings.get(\"app_notifier\")).firePropertyChange(\"main\", null, \"ran\");"
                + " System.out.println(\"app " + className + " ran\");"
                + " System.getProperties().put(\"report\", r); } }";
    }

    static void compile(File classesDir, String className, String source) throws IOException {
        classesDir.mkdirs();
        File src = new File(classesDir, className + ".java");
        write(src, source);
        // Needs a JDK, since a plain runtime has no system compiler. A return value of 0 means
        // success, and -cp lets a source file use classes already compiled into the same folder.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                new String[] { "-cp", classesDir.getPath(), "-d", classesDir.getPath(), src.getPath() }));
    }

    static void jar(File classesDir, File jarFile) throws IOException {
        jarFile.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile));
        // Each top-level file becomes an entry at the jar root under its own name, which suits the
        // default-package classes these tests compile.
        File[] files = classesDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            out.putNextEntry(new ZipEntry(files[i].getName()));
            out.write(java.nio.file.Files.readAllBytes(files[i].toPath()));
        }
        out.close();
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** The first component of the given type in c's tree, c itself included. */
    static Component find(Component c, Class type) {
        if (type.isInstance(c)) return c;
        if (!(c instanceof Container)) return null;
        for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
            Component found = find(((Container) c).getComponent(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for the reporting app (run on another thread) to report. */
    static java.util.Map awaitReport() throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, and returns null if nothing is
        // reported by then.
        for (int i = 0; i < 200 && System.getProperties().get("report") == null; i++) {
            Thread.sleep(50);
        }
        return (java.util.Map) System.getProperties().get("report");
    }

    /** Closes each JOptionPane dialog that shows up, keeping its text. */
    static class DialogCloser extends Thread {
        /**
         * texts is read by the test thread, so both sides lock on it. seen is used only by this
         * thread, and running is volatile so tearDown's write is seen here.
         */
        final ArrayList texts = new ArrayList();
        final ArrayList seen = new ArrayList();
        volatile boolean running = true;

        DialogCloser() {
            // A daemon thread, so a closer that is never stopped does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        public void run() {
            while (running) {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    // Skips anything that is not a JDialog, and any hidden dialog not recorded
                    // before; a dialog already recorded is still handled after it hides.
                    if (!(windows[i] instanceof JDialog) || !windows[i].isShowing() && !seen.contains(windows[i])) continue;
                    final JDialog dialog = (JDialog) windows[i];
                    // Dialogs without a JOptionPane are left alone.
                    JOptionPane pane = (JOptionPane) find(dialog.getContentPane(), JOptionPane.class);
                    if (pane == null) continue;
                    if (!seen.contains(dialog)) {
                        seen.add(dialog);
                        Object message = pane.getMessage();
                        synchronized (texts) {
                            // A message array is recorded as a list such as "[a, b]"; any other
                            // message is recorded through String.valueOf.
                            texts.add(message instanceof Object[] ? Arrays.asList((Object[]) message).toString()
                                    : String.valueOf(message));
                        }
                    }
                    // Closed again on every pass, even once hidden, as a close before its modal loop starts is lost.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dialog.dispose();
                        }
                    });
                }
                try {
                    // Polls every 30 ms, and an interrupt ends the thread.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** The texts of the dialogs closed so far, one a line. */
        String texts() {
            // Takes the same lock as the closer thread, so the texts are not changed while they
            // are joined.
            synchronized (texts) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < texts.size(); i++) sb.append(texts.get(i)).append('\n');
                return sb.toString();
            }
        }
    }
}
