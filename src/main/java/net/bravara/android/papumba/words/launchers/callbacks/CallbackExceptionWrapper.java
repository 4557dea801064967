package net.bravara.android.papumba.words.launchers.callbacks;

/**
 * Holds an exception thrown on a loader's background thread until the main thread reads it.
 */
public class CallbackExceptionWrapper {
    private Exception exception;

    /**
     * Synchronized, so that the main thread sees what the background thread set.
     */
    public synchronized void setException(Exception exception) {
        this.exception = exception;
    }

    public synchronized boolean hasExceptionBeenThrown() {
        return exception != null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    /**
     * Clear the exception once it is handled, or the next check reports the old exception again.
     */
    public synchronized void clean() {
        exception = null;
    }
}
