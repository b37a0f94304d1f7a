package gr.cydetro.console;

/**
 * Told by the console before it runs the garbage collector.
 */
public interface ConsoleListener {
    /**
     * Called on the Swing event thread when Run GC is clicked, just before System.gc().
     */
    public void beforeCallingGC();
}
