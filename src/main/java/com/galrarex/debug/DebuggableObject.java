/*
 * Keeps its own listener vector, separate from the private one in DebugObject, and routes add,
 * remove and string messages through it.
 */
package com.galrarex.debug;

import java.io.IOException;
import java.util.Vector;

public class DebuggableObject extends DebugObject implements Debuggable {
    /**
     * The inherited debug(Exception) calls the overridden debug(String), so stack traces also
     * reach this vector.
     */
    private Vector listeners = new Vector();

    public void debug(String message) throws IOException {
        for(int i = 0; i < listeners.size(); i++) {
            ((DebugListener) listeners.elementAt(i)).debug(message);
        }
    }

    public void addDebugListener(DebugListener listener) {
        if(listeners.contains(listener) == false) listeners.add(listener);
    }

    public void removeDebugListener(DebugListener listener) {
        if(listeners.contains(listener)) listeners.remove(listener);
    }
}
