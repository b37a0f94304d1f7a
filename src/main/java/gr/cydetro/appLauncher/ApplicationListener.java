/*
 * Callbacks that Application invokes on each registered listener when an application starts and
 * finishes.
 */
package gr.cydetro.appLauncher;

public interface ApplicationListener {
    public void applicationStarting(ApplicationEvent ev);
    public void applicationFinished(ApplicationEvent ev);
}
