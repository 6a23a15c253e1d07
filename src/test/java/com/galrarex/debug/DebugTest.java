/*
 * Checks the debug listener's web, standalone and desktop modes and the hand-off of an exception
 * from a debuggable object to its listeners, and supplies clickThrough for driving modal Swing
 * dialogs from tests. clickThrough runs the blocking call on a worker thread while the test thread
 * polls the open windows for the dialog and clicks its button on the event thread.
 */
package com.galrarex.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

public class DebugTest {
    @Test
    public void webModePrintsFormattedLinesToItsStreamOnlyWhileDebugIsOn() throws Exception {
        DefaultDebugListener listener = new DefaultDebugListener();
        listener.setMode(DebugListener.WEB_MODE);
        // Web mode with no output stream set is expected to throw IOException instead of printing
        // anywhere.
        assertThrows(IOException.class, () -> listener.debug("lost"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        listener.setOutputStream(new PrintStream(bytes));
        listener.setShowTimestamp(false);
        listener.setLineSeparator("<br>\r\n");
        listener.debug("hello");
        // With the timestamp off, the tag keeps its at sign with nothing after it, and the custom
        // separator ends the line.
        assertEquals("[debug@] hello<br>\r\n", bytes.toString());
        listener.setDebug(false);
        listener.debug("silent");
        // After setDebug(false) the message is dropped, so the buffer still holds only the first
        // line.
        assertEquals("[debug@] hello<br>\r\n", bytes.toString());
    }

    @Test
    public void standaloneModePrintsToSystemOut() throws Exception {
        PrintStream systemOut = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try {
            new DefaultDebugListener().debug("to console");
        } finally {
            // Restored in finally so a failing debug call can't leave later tests printing into
            // the buffer.
            System.setOut(systemOut);
        }
        // Standalone lines carry a timestamp shaped yyyy/mm/dd hh:mm:ss inside the tag and end
        // with a bare newline.
        assertTrue(bytes.toString().matches("\\[debug@\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\] to console\n"));
    }

    @Test
    public void desktopModeAnsweredNoTurnsDebuggingOff() throws Exception {
        DefaultDebugListener listener = new DefaultDebugListener();
        listener.setMode(DebugListener.DESKTOP_MODE);
        // The dialog blocks its caller, so debug runs inside clickThrough, which presses the look
        // and feel's localized No button.
        clickThrough("Debug", UIManager.getString("OptionPane.noButtonText"), () -> {
            listener.debug("shown in a dialog");
            return null;
        });
        assertFalse(listener.getDebug());
    }

    @Test
    public void debuggableObjectHandsStackTraceToItsListeners() throws Exception {
        StringBuilder received = new StringBuilder();
        DebuggableObject object = new DebuggableObject();
        object.addDebugListener(received::append);
        object.debug(new IllegalStateException("boom"));
        // The listener gets the whole stack trace as text: first the exception class and message,
        // then frames that include this test class.
        assertTrue(received.toString().startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(received.toString().contains("at com.galrarex.debug.DebugTest"));
    }

    /**
     * Runs the action on another thread, waits for the dialog whose title holds the given text to show,
     * clicks its button as a user does and returns what the action returned.
     */
    public static <T> T clickThrough(String title, String button, Callable<T> action) throws Exception {
        // A worker thread runs the action because a modal dialog blocks the thread that opens it
        // until a button is clicked.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = executor.submit(action);
            JButton target = null;
            // Polls every 50 ms for up to 200 tries, about ten seconds, and stops once a matching
            // button is found.
            for(int tries = 0; target == null && tries < 200; tries++) {
                Thread.sleep(50);
                for(Window window : Window.getWindows()) {
                    if(window instanceof JDialog && window.isShowing() && ((JDialog) window).getTitle().contains(title)) {
                        target = findButton(window, button);
                    }
                }
            }
            assertNotNull("no dialog titled '" + title + "' with a button '" + button + "' was shown", target);
            // The click runs on the event dispatch thread; invokeAndWait returns only after it has
            // been handled.
            SwingUtilities.invokeAndWait(target::doClick);
            return result.get(10, TimeUnit.SECONDS);
        } finally {
            // Interrupts the worker if it is still blocked, for instance when no dialog was found.
            executor.shutdownNow();
        }
    }

    /**
     * Depth-first search of nested containers for the first JButton whose text equals the given
     * text; null if there is none.
     */
    private static JButton findButton(Container container, String text) {
        for(Component component : container.getComponents()) {
            if(component instanceof JButton && text.equals(((JButton) component).getText())) return (JButton) component;
            if(component instanceof Container) {
                JButton found = findButton((Container) component, text);
                if(found != null) return found;
            }
        }
        return null;
    }
}
