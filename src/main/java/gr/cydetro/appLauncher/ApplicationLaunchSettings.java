/*
 * HashMap subclass that names the keys launch uses for the settings map, plus the property name
 * fired before garbage collection.
 */
package gr.cydetro.appLauncher;

import java.util.HashMap;

public class ApplicationLaunchSettings extends HashMap {
    public static final String WORKING_DIR = "working_dir";
    public static final String APP_SOCKET_SERVER_STARTED = "app_server_started";
    public static final String SPLASH_SCREEN = "splash_screen";
    public static final String APP_NOTIFIER = "app_notifier";
    public static final String GC_TO_COMMENSE = "gc_to_commense";
}
