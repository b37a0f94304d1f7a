/*
 * Launches the reporting App with console=true and console.toolbar=true, then finds the visible
 * "Console" frame. It clicks the toolbar's button on the event thread and checks two things: that
 * the app's println reached the text area, and that the last property change heard on the app's
 * notifier is "gc_to_commense". The console is disposed in finally so that System.out and
 * System.err are restored for other tests.
 */
package gr.cydetro.appLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConsoleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void consoleShowsTheAppOutputAndItsButtonTellsTheAppBeforeGC() throws Exception {
        File dir = tmp.getRoot();
        TestSupport.compile(new File(dir, "classes"), "App", TestSupport.reportingApp("App"));
        TestSupport.write(new File(dir, "launcher.properties"), "mainclass=App\nconsole=true\nconsole.toolbar=true\n");
        AppLauncher launcher = new AppLauncher(dir.getPath(), null, null, null, null, null);
        final ArrayList heard = new ArrayList();
        // The listener is added before setup so that it can hear every change fired through the
        // notifier.
        launcher.startupApp.getAppNotifier().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                heard.add(evt.getPropertyName());
            }
        });
        try {
            launcher.setup();
            launcher.launch(launcher.startupApp, false);
            Frame frame = null;
            Frame[] frames = Frame.getFrames();
            for (int i = 0; i < frames.length; i++) {
                // Only a visible frame counts, so consoles disposed by other tests are skipped.
                if ("Console".equals(frames[i].getTitle()) && frames[i].isShowing()) frame = frames[i];
            }
            assertNotNull(frame);
            final JToolBar toolBar = (JToolBar) TestSupport.find(frame, JToolBar.class);
            assertTrue(toolBar.isShowing());
            // The text appends were queued to the event thread earlier, and they run before this
            // queued click, so once invokeAndWait returns the text area already holds the app's
            // output.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    ((AbstractButton) TestSupport.find(toolBar, AbstractButton.class)).doClick();
                }
            });
            assertTrue(((JTextArea) TestSupport.find(frame, JTextArea.class)).getText().contains("app App ran"));
            assertEquals("gc_to_commense", heard.get(heard.size() - 1));
        } finally {
            // Dispose restores the original output streams even when an assertion fails.
            if (launcher.console != null) launcher.console.dispose();
        }
    }
}
