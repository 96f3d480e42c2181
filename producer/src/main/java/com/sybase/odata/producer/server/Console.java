/*
 * Shows log records in a Swing text window. The handler formats each record on the logging thread
 * and passes the text to the event thread, which appends it, trims old text and reveals a hidden
 * window when an error arrives. Closing the window only starts a server shutdown; the window goes
 * away when close() is called.
 */
package com.sybase.odata.producer.server;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A window that shows the server's log. Closing it stops the server. A quiet console stays
 * hidden until an error is logged.
 */
class Console {

  /** The most text kept; older lines are dropped beyond it. */
  private static final int MAX_TEXT = 1000000;

  private final JFrame frame;

  private final JTextArea text = new JTextArea(25, 100);

  /** Appends each record to the window. */
  private final Handler handler = new Handler() {
    @Override
    public void publish(LogRecord r) {
      // The handler's formatter must already be set, as ServerLogger.addHandler does, because
      // format is called without a null check.
      if (!isLoggable(r)) {
        return;
      }
      String line = getFormatter().format(r);
      boolean error = r.getLevel().intValue() >= Level.SEVERE.intValue();
      // Swing components may be touched only on the event thread, so every text change is queued
      // there.
      SwingUtilities.invokeLater(() -> {
        text.append(line);
        if (text.getDocument().getLength() > MAX_TEXT) {
          // Past 1,000,000 characters the oldest text is cut so that the last 500,000 remain; at
          // 1,000,010 characters, the first 500,010 are removed.
          text.replaceRange("", 0, text.getDocument().getLength() - MAX_TEXT / 2);
        }
        // Keeps the view scrolled to the newest line.
        text.setCaretPosition(text.getDocument().getLength());
        if (error && !frame.isVisible()) {
          frame.setVisible(true);
        }
      });
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
  };

  /**
   * @param title    the window title
   * @param quiet    whether the window starts hidden
   * @param launcher the server to shut down when the window is closed
   */
  public Console(String title, boolean quiet, ServerLauncher launcher) {
    frame = new JFrame(title);
    URL icon = ClassLoader.getSystemResource("images/odata32.png");
    if (icon != null) {
      frame.setIconImage(new ImageIcon(icon).getImage());
    }
    text.setEditable(false);
    text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    frame.getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
    // The frame stays open on close so that the shutdown can finish. The shutdown runs on its own
    // thread, so the event thread is never blocked.
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        new Thread(launcher::shutdown, "Console shutdown").start();
      }
    });
    frame.pack();
    frame.setLocationByPlatform(true);
    frame.setVisible(!quiet);
  }

  /** @return the handler that writes to the window */
  public Handler getLogHandler() {
    return handler;
  }

  /** Closes the window. */
  public void close() {
    SwingUtilities.invokeLater(frame::dispose);
  }
}
