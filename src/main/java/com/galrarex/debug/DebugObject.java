package com.galrarex.debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * Default implementation of the Debuggable interface.<br>
 * This class is used to handle the listener list and pass debug message from the parent instance to listeners. <br>
 * Do not create a DebugObject directly, extend it as the parant class instead. <br>
 * An example:
 * <code>
 * <pre>
 *   class sub extends DebugObject {
 *     // some code here.
 *   }
 * </pre>
 * </code>
 */
public class DebugObject implements Debuggable {
    /**
     * A data structure to hold all listener objects which are interested to the debug messages.
     */
    private Vector	listeners = new Vector();

    /**
     * Adds the listener to the listener list which is interested to receive the debug messages.
     *
     * @param listener the debug receiver.
     */
    public void addDebugListener(DebugListener listener) {
        if(listeners.contains(listener) == false) listeners.add(listener);
    }

    /**
     * Removes listener from the receiver list.
     *
     * @param listener listener to be removed from the list.
     */
    public void removeDebugListener(DebugListener listener) {
        if(listeners.contains(listener)) listeners.remove(listener);
    }

    /**
     * Passes the debug information to every registered listener.
     *
     * @param message debug message in String.
     */
    public void debug(String message) throws IOException {
        for(int i = 0; i < listeners.size(); i++) {
            ((DebugListener) listeners.elementAt(i)).debug(message);
        }
    }

    /**
     * Converts the exception to a string and then sent them to debug listeners.
     *
     * @param e exception.
     */
    public void debug(Exception e) throws IOException {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        e.printStackTrace(out);
        debug(sw.toString());
    }
}
