/*
 * Polls the open frames every 100 ms, for at most 600 rounds (about a minute). The first window
 * that is showing and whose text area holds the listener line is printed and then closed. If no
 * such window appears, the JVM exits with status 1, so a caller waiting for it sees a failure
 * instead of a hang.
 */
package com.sybase.odata.producer.server;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.swing.JTextArea;

/**
 * Test main: runs the server with its console window (SAPSybaseOData.main without -hService) in a
 * thread, waits until the window shows the HTTP listener's log line, prints the window's title and text,
 * and closes the window as a user would. The JVM must then end by itself.
 */
public final class ConsoleRun {

    private ConsoleRun() {
    }

    public static void main(String[] args) throws Exception {
        // The server runs on its own non-daemon thread so that main can poll. A checked exception
        // from it is rethrown unchecked and ends only that thread.
        new Thread(() -> {
            try {
                SAPSybaseOData.main(args);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "server").start();
        for (int i = 0; i < 600; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                JTextArea text = textArea(f);
                if (f.isShowing() && text != null && text.getText().contains("HTTP listener on port")) {
                    System.out.println(f.getTitle() + "\n" + text.getText());
                    // Posted to the event dispatch thread, as Swing requires. main returns at
                    // once, so the JVM then ends only if the server's close handling stops it.
                    EventQueue.invokeLater(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
                    return;
                }
            }
        }
        System.exit(1);
    }

    /**
     * Depth-first search that returns the first JTextArea in the component tree, or null if it
     * holds none.
     */
    private static JTextArea textArea(Component c) {
        if (c instanceof JTextArea) {
            return (JTextArea) c;
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            JTextArea t = textArea(child);
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
