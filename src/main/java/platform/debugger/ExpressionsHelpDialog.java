/*
 * Shows the expressions help text in one shared window, a JFrame or a JDialog depending on the
 * program setting. open creates the window, reading the text file once, or shows the existing one
 * again. close writes the window's visibility, position and size to the program properties and
 * discards the window, so the next open reads the file again and restores that geometry. Property
 * keys are "Window" plus the class's simple name plus a suffix, e.g.
 * WindowExpressionsHelpDialogWidth.
 */
package platform.debugger;

import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import platform.Emulicious;

public class ExpressionsHelpDialog {

  private static final char NEW_LINE = '\n';

  /**
   * The one live instance; null before the first open and after close.
   */
  private static ExpressionsHelpDialog expressionsHelpDialog;

  final Window window;

  /**
   * frame selects a JFrame over a JDialog; parent supplies the icons and is the anchor for
   * centring.
   */
  public ExpressionsHelpDialog(Window parent, boolean frame) {
    if (frame) {
      window = new JFrame();
    } else {
      window = new JDialog();
    }
    setTitle(Emulicious.TITLE + " - Expressions Help");

    // Set the icons
    window.setIconImages(parent.getIconImages());

    File docFile = new File(Emulicious.getHomeDirectory(), "Expressions.txt");
    // Capacity comes from the file size in bytes; a missing file reports 0, and opening it below
    // then fails with an IOException.
    StringBuilder sb = new StringBuilder((int)docFile.length());
    try {
      BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(docFile)));
      for (String s = input.readLine(); s != null; s = input.readLine()) {
        // The separator goes only between lines, so the text has no trailing newline.
        if (sb.length() > 0) {
          sb.append(NEW_LINE);
        }
        sb.append(s);
      }
      input.close();
    } catch (IOException e) {
      // On a read failure the exception text is shown in the area, after any lines already read.
      sb.append(e);
    }
    JTextArea area = new JTextArea(sb.toString());

    window.add(new JScrollPane(area), BorderLayout.CENTER);
    // Restore the stored size and location unless the dialog is already shown
    if ((expressionsHelpDialog == null) || (!expressionsHelpDialog.isVisible())) {
      // A NumberFormatException from getInt on either key falls back to 800 by 600.
      try {
        window.setSize(
            Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
            Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
      } catch (NumberFormatException nfEx) {
        window.setSize(800, 600);
      }
      // Set the location
      try {
        window.setLocation(
            Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
            Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
      } catch (NumberFormatException nfEx) {
        window.setLocationRelativeTo(parent);
      }
    }
    // Recentres on the parent when the window's top-left corner lies on no screen, e.g. a saved
    // position that no current screen covers.
    if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
      window.setLocationRelativeTo(parent);
    }
  }

  /**
   * Window has no setTitle, so the call goes to the concrete type.
   */
  private void setTitle(String title) {
    if (window instanceof JFrame) {
      ((JFrame) window).setTitle(title);
    } else if (window instanceof JDialog) {
      ((JDialog) window).setTitle(title);
    }
  }

  void dispose() {
    window.dispose();
  }

  int getX() {
    return window.getX();
  }

  int getY() {
    return window.getY();
  }

  int getWidth() {
    return window.getWidth();
  }

  int getHeight() {
    return window.getHeight();
  }

  boolean isShowing() {
    return window.isShowing();
  }

  boolean isVisible() {
    return window.isVisible();
  }

  void setVisible(boolean visible) {
    window.setVisible(visible);
  }

  /**
   * With ignoreOpenFlag true, only a window that does not exist yet is created and shown; an
   * existing hidden window stays hidden.
   */
  public static void open(Window w, boolean ignoreOpenFlag) {
    if (expressionsHelpDialog == null) {
      expressionsHelpDialog = new ExpressionsHelpDialog(w, Emulicious.isUseFrames());
      expressionsHelpDialog.setVisible(true);
    } else {
      if (!ignoreOpenFlag) {
        expressionsHelpDialog.setVisible(true);
      }
    }
  }

  public static void close() {
    if (expressionsHelpDialog != null) {
      // Values are stored as strings and read back with getInt by the constructor.
      Emulicious.getProperties().setProperty("Window" + expressionsHelpDialog.getClass().getSimpleName() + "Open", "" + expressionsHelpDialog.isVisible());
      Emulicious.getProperties().setProperty("Window" + expressionsHelpDialog.getClass().getSimpleName() + "X", "" + expressionsHelpDialog.getX());
      Emulicious.getProperties().setProperty("Window" + expressionsHelpDialog.getClass().getSimpleName() + "Y", "" + expressionsHelpDialog.getY());
      Emulicious.getProperties().setProperty("Window" + expressionsHelpDialog.getClass().getSimpleName() + "Width", "" + expressionsHelpDialog.getWidth());
      Emulicious.getProperties().setProperty("Window" + expressionsHelpDialog.getClass().getSimpleName() + "Height", "" + expressionsHelpDialog.getHeight());
      expressionsHelpDialog.dispose();
      // Clearing the field makes the next open build a new window.
      expressionsHelpDialog = null;
    }
  }
}
