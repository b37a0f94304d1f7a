/*
 * Runs one Application's launch on its own thread, named after the main class, with the given
 * loader installed as the thread's context loader.
 */
package gr.cydetro.appLauncher;

import java.io.File;

public class AppThread extends Thread
{
    Application application = null;
    File splashIconFile = null;

    public AppThread(ClassLoader loader, Application application, File splashIconFile)
    {
    	super("Application thread: " + application.mainClassName);
        this.application = application;
        this.splashIconFile = splashIconFile;
        setContextClassLoader(loader);
    }

    /**
     * Launches with this thread's context loader, the loader passed to the constructor.
     */
    public void run()
    {
        application.launch(this.getContextClassLoader(), splashIconFile);
    }
}
