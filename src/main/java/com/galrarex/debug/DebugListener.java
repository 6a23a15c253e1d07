package com.galrarex.debug;

import java.io.IOException;

/**
 * The listener interface for receiving debug events.
 */
public interface DebugListener {
    //
    // -- constants --
    //

    /**
     * output mode, print debug message to default system output stream, which is System.out.
     */
    public static final int STANDALONE_MODE	= 1;
    /**
     * output mode, print debug message to an specified stream, which is provided as a PrintStream object.
     */
    public static final int WEB_MODE		= 2;
    /**
     * output mode, show debug message in a dialog box.
     */
    public static final int DESKTOP_MODE	= 3;

    /**
     * Callback method for debug module to pass debug message to component.
     * @param message The debug messages to be printed.
     * @throws java.io.IOException
     */
    public void debug(String message) throws IOException;
}
