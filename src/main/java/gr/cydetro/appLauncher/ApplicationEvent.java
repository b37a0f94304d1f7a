/*
 * Event whose source is the Application that fires it; getApplication casts the source back.
 */
package gr.cydetro.appLauncher;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {
    public ApplicationEvent(Application source) {
        super(source);
    }

    public Application getApplication() {
        return (Application) getSource();
    }
}
