/*
 * Operations on a console window: showing it relative to a component, disposing it, redirecting
 * output into it, controlling toolbar visibility and registering ConsoleListeners.
 */
package gr.cydetro.appLauncher;

import gr.cydetro.console.ConsoleListener;

import java.awt.Component;

public interface IConsole {

    public void show(Component initiator);

    public void dispose();

    public void redirectOutputToConsole();

    public void setToolBarVisible(boolean visible);

    public boolean isToolBarVisible();

    public void addConsoleListener(ConsoleListener listener);

    public void removeConsoleListener(ConsoleListener listener);

}
