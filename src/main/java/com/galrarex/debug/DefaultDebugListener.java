package com.galrarex.debug;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JOptionPane;

/**
 * The class is design to be the default debug listener to receive the debug messages sent by Street
 * component.
 * Generally, this class is responsible to collect all debug information sent by other Street
 * components.
 * Currently, the output mode can be determined from the following options:
 * <p>
 *   DebugListener.STANDALONE_MODE -- debug messages are sent to default system output stream, which
 *   is System.out.
 * <p>
 *   DebugListener.WEB_MODE -- debug messages are sent to user specified stream. Normally, it can be
 *   a response stream in HTTPServletResponse.
 * <p>
 *   DebugListener.DESKTOP_MODE -- debug messages are displayed in a dialog window for tracking.
 * <p>
 */
public class DefaultDebugListener implements DebugListener {
    /** Default debugging listener. */
    private static DefaultDebugListener		debug = null;
    /** Mode of the listener. */
    private int						mode = DebugListener.STANDALONE_MODE;
    /** PrintStream to be used to output debug information for WEB_MODE. */
    private PrintStream				out = null;
    /** Line separator to be used to print debug messages. */
    private String					lineSeparator = "\n";
    /** Flag to turn on/off debug messages, turned on by the constructor. */
    private boolean					isDebug = false;
    /** Flag to turn on/off time stamp in debug messages, by default, it is turned on. */
    private boolean					showTimestamp = true;

    public static DefaultDebugListener getInstance() {
        if(debug == null) {
            debug = new DefaultDebugListener();
        }
        return debug;
    }

    public DefaultDebugListener() {
        setDebug(true);
    }

    public void setMode(int m) {
        mode = m;
    }

    public int getMode() {
        return mode;
    }

    public void setDebug(boolean debugOn) {
        isDebug = debugOn;
    }

    public boolean getDebug() {
        return isDebug;
    }

    public void setShowTimestamp(boolean showTimestamp) {
        this.showTimestamp = showTimestamp;
    }

    public boolean getShowTimestamp() {
        return showTimestamp;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public String getLineSeparator() {
        return lineSeparator;
    }

    public void setOutputStream(PrintStream stream) {
        out = stream;
    }

    public PrintStream getOutputStream() {
        return out;
    }

    public void debug(String message) throws IOException {
        switch(mode) {
            case DebugListener.STANDALONE_MODE :
                // in standalone mode, message is printed out to system output stream.
                debug(System.out, message);
                break;
            case DebugListener.WEB_MODE :
                // trace debug message to the specified print stream.
                if(out == null) {
                    throw new IOException("No output stream is set for DebugListener, call setOutputStream(PrintStream out) first!");
                }
                debug(out, message);
                break;
            case DebugListener.DESKTOP_MODE :
                // -- show debug information with dialog box. --
                showMessage(message);
                break;
            default :
                debug(System.out, message);
                break;
        }
    }

    protected void debug(PrintStream out, String message) {
        debug(new PrintWriter(out), message);
    }

    protected void debug(PrintWriter out, String message) {
        // print debug message only when debug is turned on.
        if(isDebug == true) {
            out.print(format(message));
            out.flush();
        }
    }

    protected void showMessage(String message) {
        if(isDebug == true) {
            int choice = JOptionPane.showConfirmDialog(null, format(message) + "\nContinue to show debug message?", "Debug", JOptionPane.YES_NO_OPTION);
            if(choice == JOptionPane.NO_OPTION) {
                setDebug(false);
            }
        }
    }

    private String format(String message) {
        StringBuffer formattedMessage = new StringBuffer();
        formattedMessage.append("[debug@");
        if(showTimestamp == true) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String time = sdf.format(cal.getTime());
            formattedMessage.append(time);
        }
        formattedMessage.append("] ");
        formattedMessage.append(message);
        formattedMessage.append(lineSeparator);
        return formattedMessage.toString();
    }
}
