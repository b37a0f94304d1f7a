/*
 * Runs a named class's main method through a given class loader using reflection, preferring
 * main(String[], HashMap) and falling back to main(String[]). Before the call, launch probes a
 * local socket server on appSocketServerPort, and it shows a splash window only when a splash file
 * is given and no server answered. Registered ApplicationListeners get applicationStarting just
 * before main is invoked. A lazily created PropertyChangeSupport is passed to the two-argument
 * main inside the settings map, and beforeCallingGC fires through it. Lookup and invocation errors
 * end in an error dialog, and launch returns false.
 */
package gr.cydetro.appLauncher;

import gr.cydetro.console.ConsoleListener;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

/** A generic Talent app launcher */
public class Application implements ConsoleListener {
    /**
     * Fully qualified name, resolved only inside launch through the class loader passed to it.
     */
    String mainClassName = null;
    String[] arguments = null;
    /**
     * Kept free of duplicates by addApplicationListener; the fire methods iterate over a clone of
     * it.
     */
    ArrayList applicationListeners = new ArrayList();
    /**
     * -1 means there is no socket server: sendMessageToAppSocketServer returns at once and launch
     * skips the probe.
     */
    int appSocketServerPort = -1;
    /**
     * Null until getAppNotifier creates it, so beforeCallingGC does nothing until then.
     */
    PropertyChangeSupport appNotifier = null;
    String workingDir = null;

    /**
     * Only stores the values; no class is loaded until launch.
     */
    public Application(String mainClassName, String[] arguments, int appSocketServerPort, String workingDir) {
        this.mainClassName = mainClassName;
        this.arguments = arguments;
        this.appSocketServerPort = appSocketServerPort;
        this.workingDir = workingDir;
    }

    /**
     * Opens a new loopback connection for each message, writes msg followed by a line separator,
     * and closes the connection. A null msg connects and closes without writing. If nothing is
     * listening, the IOException from the Socket constructor tells launch that the server is down.
     */
    void sendMessageToAppSocketServer(String msg) throws java.io.IOException {
        if (appSocketServerPort == -1) {
            return;
        }
        Socket socket = new Socket("127.0.0.1", appSocketServerPort);
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        if (msg != null) {
            out.println(msg);
        }
        out.close();
        socket.close();
    }

    /* returns false in case it fails to launch the main class of the application */
    public boolean launch(ClassLoader classLoader, File splashIconFile) {
        // Code in the launched application that asks for the context class loader then resolves
        // classes from the same loader as its main class.
        Thread.currentThread().setContextClassLoader(classLoader);
        boolean appSocketServerUp = false;
        if (appSocketServerPort != -1) { // message the app socket server
            try {
                // A successful connect is the only evidence the server is up; any IOException
                // leaves the flag false.
                sendMessageToAppSocketServer("test"); // just test that the server is up
                appSocketServerUp = true;
            }
            catch (IOException e) {
            }
            System.out.println("appSocketServerUp: " + appSocketServerUp);
        }
        Window splashWindow = null;
        // With port -1 or no listener, a given splash file is shown; if the server answered, no
        // splash is shown. SplashWindow throws RuntimeException for a missing file, and none of
        // the catches below handle it.
        if (splashIconFile != null && !appSocketServerUp) {
            splashWindow = new SplashWindow(splashIconFile, null);
        }
        Method mainMethod = null;
        // getMainMethodWithSettingsArg returns null instead of throwing when the two-argument form
        // is absent, so the fallback is reached. A ClassNotFoundException from loading the class
        // goes straight to the first catch.
        try { // first we look for a main() method with arguments: main(String[] arg, HashMap settings)
            mainMethod = getMainMethodWithSettingsArg(mainClassName, classLoader);
            if (mainMethod != null) {
                // Listeners are notified before main runs, so they see the start even if main then
                // throws.
                fireApplicationStarted();
                // The splash entry may be null. Calling getAppNotifier here creates the notifier,
                // which allows beforeCallingGC to fire from then on.
                HashMap appSettings = new ApplicationLaunchSettings();
                appSettings.put(ApplicationLaunchSettings.WORKING_DIR, this.workingDir);
                appSettings.put(ApplicationLaunchSettings.SPLASH_SCREEN, splashWindow);
                appSettings.put(ApplicationLaunchSettings.APP_SOCKET_SERVER_STARTED, new Boolean(appSocketServerUp));
                appSettings.put(ApplicationLaunchSettings.APP_NOTIFIER, getAppNotifier());
                // The call is synchronous, so launch returns only after main returns. For a static
                // main, Method.invoke ignores the target object.
                mainMethod.invoke(this, new Object[] { arguments, appSettings });
            } else { // lets try a main(String[]) method after all
                // If main(String[]) is not declared either, getMainMethod throws
                // NoSuchMethodException, which is reported by the second catch.
                mainMethod = getMainMethod(mainClassName, classLoader);
                if (mainMethod != null) {
                    fireApplicationStarted();
                    mainMethod.invoke(this, new Object[] { arguments });
                } else {
                    System.out.println("Class " + mainClassName + " does not have a main() method");
                }
            }
            // Reached only after the invoked main has returned normally.
            return true;
        }
        catch (ClassNotFoundException exc) {
            exc.printStackTrace();
            JOptionPane.showMessageDialog(
                    null, 
                    "Class not found exception: " + exc.getMessage(), 
                    "Launcher error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(
                    null, 
                    "No such method exception: " + e.getMessage(), 
                    "Launcher error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        catch (IllegalAccessException exc) {
            exc.printStackTrace();
            JOptionPane.showMessageDialog(
                    null, 
                    "IllegalAccessException while calling the main method of class: " + mainClassName, 
                    "Launcher error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        catch (IllegalArgumentException exc) {
            exc.printStackTrace();
            JOptionPane.showMessageDialog(
                    null, 
                    "IllegalArgumentException while calling the main method of class: " + mainClassName, 
                    "Launcher error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        catch (InvocationTargetException exc) { // the application threw an exception during startup, lets see
                                                // what this exception is
            exc.printStackTrace();
            // The dialog is given the stack trace array of the exception that main itself threw,
            // unwrapped from the reflection wrapper.
            JOptionPane.showMessageDialog(
                    null, 
                    exc.getTargetException().getStackTrace(), 
                    "Launcher error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Iterating a snapshot lets a listener add or remove listeners during notification without
     * disturbing the loop; every listener receives the same event object.
     */
    protected void fireApplicationFinished() {
        if (applicationListeners.size() == 0) {
            return;
        }
        ArrayList listeners = (ArrayList)applicationListeners.clone();
        ApplicationEvent ev = new ApplicationEvent(this);
        for (int i = 0; i < listeners.size(); i++) {
            ((ApplicationListener)listeners.get(i)).applicationFinished(ev);
        }
    }

    /**
     * Same snapshot pattern as fireApplicationFinished, but calls applicationStarting.
     */
    protected void fireApplicationStarted() {
        if (applicationListeners.size() == 0) {
            return;
        }
        ArrayList listeners = (ArrayList)applicationListeners.clone();
        ApplicationEvent ev = new ApplicationEvent(this);
        for (int i = 0; i < listeners.size(); i++) {
            ((ApplicationListener)listeners.get(i)).applicationStarting(ev);
        }
    }

    /**
     * Duplicates are detected with equals through indexOf, so a listener that is already
     * registered is not added twice.
     */
    public void addApplicationListener(ApplicationListener listener) {
        if (applicationListeners.indexOf(listener) == -1) {
            applicationListeners.add(listener);
        }
    }

    /**
     * Removes the equal entry if there is one; an unknown listener is ignored.
     */
    public void removeApplicationListener(ApplicationListener listener) {
        int index = applicationListeners.indexOf(listener);
        if (index != -1) {
            applicationListeners.remove(index);
        }
    }

    /**
     * Fires GC_TO_COMMENSE with old value true and new value false; because the values differ,
     * PropertyChangeSupport delivers the event to its listeners.
     */
    public void beforeCallingGC() {
        if (appNotifier == null) {
            return;
        }
        appNotifier.firePropertyChange(ApplicationLaunchSettings.GC_TO_COMMENSE, true, false);
    }

    /** used to call the main() method of the class with the specified name */
    private Method getMainMethod(String mainClassName, ClassLoader classLoader) throws ClassNotFoundException,
            NoSuchMethodException {
        Class mainClass = classLoader.loadClass(mainClassName);
        Class[] argTypes = new Class[] { String[].class };
        // getDeclaredMethod finds only methods declared by this class itself, public or not, and
        // never inherited ones; it throws when there is no match.
        return mainClass.getDeclaredMethod("main", argTypes);
    }

    /**
     * used to call the main() method with two arguments <b>String[] arguments, HashMap </b> of the class with the
     * specified name
     */
    private Method getMainMethodWithSettingsArg(String mainClassName, ClassLoader classLoader)
            throws ClassNotFoundException {
        Class mainClass = classLoader.loadClass(mainClassName);
        // Parameter types must match exactly, so a main declared with Map instead of HashMap is
        // not found.
        Class[] argTypes = new Class[] { String[].class, HashMap.class };
        try {
            return mainClass.getDeclaredMethod("main", argTypes);
        }
        catch (NoSuchMethodException exc) {
        }
        return null;
    }

    /**
     * used to call the main() method with three argument <b>String[] arguments, Window, boolean </b> of the class with the
     * specified name
     */
    private Method getMainMethodWithWindowAndAppSocketServerStartedBooleanArg(String mainClassName,
            ClassLoader classLoader) throws ClassNotFoundException {
        Class mainClass = classLoader.loadClass(mainClassName);
        // The third parameter must be the primitive boolean; a main declared with Boolean would
        // not match.
        Class[] argTypes = new Class[] { String[].class, Window.class, boolean.class };
        try {
            return mainClass.getDeclaredMethod("main", argTypes);
        }
        catch (NoSuchMethodException exc) {
        }
        return null;
    }

    /**
     * used to call the main() method with four arguments <b>String[] arguments, Window, boolean, ActionListener
     * </b> of the class with the specified name
     */
    private Method getMainMethodWithWindowAndAppSocketServerStartedBooleanGCListenerArg(String mainClassName,
            ClassLoader classLoader) throws ClassNotFoundException {
        Class mainClass = classLoader.loadClass(mainClassName);
        // Exact four-parameter match; any mismatch yields null.
        Class[] argTypes = new Class[] { String[].class, Window.class, boolean.class, ActionListener.class };
        try {
            return mainClass.getDeclaredMethod("main", argTypes);
        }
        catch (NoSuchMethodException exc) {
        }
        return null;
    }

    /**
     * Created on first use with this Application as the event source, then the same instance is
     * returned every time.
     */
    public PropertyChangeSupport getAppNotifier() {
        if (appNotifier == null) {
            appNotifier = new PropertyChangeSupport(this);
        }
        return appNotifier;
    }
}
