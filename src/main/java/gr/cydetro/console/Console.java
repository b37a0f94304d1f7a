/*
 * Shows what the application prints in a read-only text window. redirectOutputToConsole swaps
 * System.out and System.err for one PrintStream whose bytes are appended to the text area on the
 * Swing event thread, and dispose closes the window and puts the saved streams back. The toolbar's
 * "Run GC" button first tells every registered ConsoleListener and then calls System.gc.
 */
package gr.cydetro.console;

import gr.cydetro.appLauncher.IConsole;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/** A window that shows what the application writes to System.out and System.err */
public class Console implements IConsole {
    JFrame frame = new JFrame("Console");
    JTextArea textArea = new JTextArea(25, 80);
    JToolBar toolBar = new JToolBar();
    ArrayList consoleListeners = new ArrayList();
    /**
     * Hold the streams from before the first redirection; oldOut stays null until then, and
     * dispose uses that as its sign that there is something to restore.
     */
    PrintStream oldOut = null;
    PrintStream oldErr = null;

    public Console() {
        textArea.setEditable(false);
        JButton gcButton = new JButton("Run GC");
        gcButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireBeforeCallingGC();
                System.gc();
            }
        });
        toolBar.add(gcButton);
        frame.getContentPane().add(toolBar, BorderLayout.NORTH);
        frame.getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
        frame.pack();
    }

    public void show(Component initiator) {
        frame.setLocationRelativeTo(initiator);
        frame.setVisible(true);
    }

    public void dispose() {
        frame.dispose();
        if (oldOut != null) {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }

    public void redirectOutputToConsole() {
        // Saved only on the first call, since a second call would otherwise save the console's own
        // stream and dispose could no longer restore the real ones.
        if (oldOut == null) {
            oldOut = System.out;
            oldErr = System.err;
        }
        PrintStream consoleStream = new PrintStream(new OutputStream() {
            public void write(int b) {
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                // The text is copied out now because the caller may reuse its buffer once write
                // returns, before the queued append runs.
                final String text = new String(b, off, len);
                // Writes from any thread are queued to the event thread in order, so the text area
                // is only touched there.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        textArea.append(text);
                    }
                });
            }
        }, true);
        System.setOut(consoleStream);
        // Both streams share one PrintStream, so output and errors appear interleaved in the order
        // they were written.
        System.setErr(consoleStream);
    }

    public void setToolBarVisible(boolean visible) {
        toolBar.setVisible(visible);
    }

    public boolean isToolBarVisible() {
        return toolBar.isVisible();
    }

    public void addConsoleListener(ConsoleListener listener) {
        // indexOf compares with equals, so adding a listener twice has no effect and it is told
        // only once per click.
        if (consoleListeners.indexOf(listener) == -1) {
            consoleListeners.add(listener);
        }
    }

    public void removeConsoleListener(ConsoleListener listener) {
        consoleListeners.remove(listener);
    }

    protected void fireBeforeCallingGC() {
        // Iterates over a copy, so a listener that removes itself or another listener during the
        // call does not disturb the loop.
        ArrayList listeners = (ArrayList) consoleListeners.clone();
        for (int i = 0; i < listeners.size(); i++) {
            ((ConsoleListener) listeners.get(i)).beforeCallingGC();
        }
    }
}
