/*
 * Undecorated dialog that shows the image in a file at its natural size. The constructor centers
 * it on screen and makes it visible, so launch hands an already shown window to the application. A
 * missing file raises RuntimeException.
 */
package gr.cydetro.appLauncher;

import java.awt.Frame;
import java.io.File;
import java.net.MalformedURLException;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;

class SplashWindow extends JDialog {

    SplashWindow(File splashIconFile, Frame frame) {
        setUndecorated(true);
        // Checked before loading, because otherwise a missing file would only produce an empty
        // icon.
        if (!splashIconFile.exists()) {
            throw new RuntimeException("File " + splashIconFile + " does not exist");
        }
        ImageIcon icon = null;
        try {
            icon = new ImageIcon(splashIconFile.toURL());
        }
        catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        JLabel l = new JLabel(icon);
        setContentPane(l);
        setFocusableWindowState(true);
        pack();
        // A null component centers the dialog on the screen; pack must come first so the size is
        // known.
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
