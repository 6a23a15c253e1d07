package com.galrarex.debug;

import java.io.IOException;

/**
 * The Debuggable interface handles the event sent by all other components. Specific street
 * comonents who need to support debugging should implement this interface.<br>
 * Note, the implementation of this class should either be the debugging provider or consumer.
 * You can extend the default implementation DebugObject.
 */
public interface Debuggable {
    /**
     * Adds the listener to the listener list which is interested to receive the debug messages.
     *
     * @param listener the debug receiver.
     */
    public void addDebugListener(DebugListener listener);

    /**
     * Removes specified debug listener from the listener list.
     *
     * @param listener listener to be removed from the list.
     */
    public void removeDebugListener(DebugListener listener);

    /**
     * Passes the debug information to every registered listener.
     *
     * @param message debug message in String.
     */
    public void debug(String message) throws IOException;

    /**
     * Convert the exception to a string and then sent them to debug listeners.
     *
     * @param e exception.
     */
    public void debug(Exception e) throws IOException;
}
