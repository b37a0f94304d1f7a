/*
 * STAND-IN: not the real Cruiser application, which is another program. This plain stand-in lets
 * CruiserAppLauncher and AppLauncher be started and checked: it prints its arguments and the settings
 * it is handed, disposes of the splash screen and prints each property change heard on app_notifier.
 */
package gr.cydetro.cruiser.system;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Cruiser {

    public static void main(String[] args, HashMap settings) {
        StringBuffer sb = new StringBuffer("Cruiser stand-in arguments:");
        for (int i = 0; args != null && i < args.length; i++) {
            sb.append(' ').append(args[i]);
        }
        System.out.println(sb.toString());
        Iterator it = settings.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            System.out.println("Cruiser stand-in setting " + entry.getKey() + " = " + entry.getValue());
        }
        Window splash = (Window) settings.get("splash_screen");
        if (splash != null) {
            splash.dispose();
        }
        PropertyChangeSupport notifier = (PropertyChangeSupport) settings.get("app_notifier");
        notifier.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                System.out.println("Cruiser stand-in heard " + evt.getPropertyName());
            }
        });
    }
}
