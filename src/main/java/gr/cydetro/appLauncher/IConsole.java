package gr.cydetro.appLauncher;

import gr.cydetro.console.ConsoleListener;

import java.awt.Component;

public interface IConsole {

    /**
     * Shows the console relative to the given component.
     */
    public abstract void show(Component initiator);

    public abstract void dispose();

    public abstract void redirectOutputToConsole();

    public abstract void setToolBarVisible(boolean visible);

    public abstract boolean isToolBarVisible();

    /**
     * Registers a listener for console events.
     */
    public abstract void addConsoleListener(ConsoleListener listener);

    public abstract void removeConsoleListener(ConsoleListener listener);

}
