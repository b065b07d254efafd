/*
 * Replacement for the maker's utility library: base of the plug-in's OK / Cancel dialogs.
 */
package com.norridex.common.utils.ui.swing.dialogs;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import com.norridex.common.utils.ui.swing.helper.ComponentHelper;

public class AbstractDialog extends JDialog {
  private static final String CMD_OK = "cmd.ok";
  private static final String ESCAPE_KEY = "AbstractDialog.escape";

  private boolean doneWithOk;

  /** Builds no content: subclasses build theirs after this constructor. */
  public AbstractDialog(Dialog owner, boolean modal) {
    super(owner, modal);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        finish(false);
      }
    });
  }

  /** Ends the dialog: with OK when the event's action command is "cmd.ok", else cancelled. */
  protected void dialogDone(ActionEvent e) {
    finish(e != null && CMD_OK.equals(e.getActionCommand()));
  }

  /** Hook run when the dialog ends, before it is disposed. */
  protected void cleanupDialog() {
  }

  /** Lets the Escape key cancel the dialog while c or a component inside it has the focus. */
  protected void installKeyListener(Component c) {
    if (c instanceof JComponent) {
      JComponent jc = (JComponent) c;
      jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
          .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESCAPE_KEY);
      jc.getActionMap().put(ESCAPE_KEY, new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          finish(false);
        }
      });
    } else {
      c.addKeyListener(new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            e.consume();
            finish(false);
          }
        }
      });
    }
  }

  /** Packs, centres and shows the dialog modally; returns when it is closed. */
  public void showDialog() {
    pack();
    ComponentHelper.centerWindow(this);
    setModal(true);
    setVisible(true);
  }

  /** Like showDialog, and the dialog cannot be made smaller than its packed size. */
  public void showDialogAndKeepMinimumSize() {
    pack();
    Dimension size = getSize();
    setMinimumSize(size);
    Dimension min = getMinimumSize();
    setSize(Math.max(size.width, min.width), Math.max(size.height, min.height));
    ComponentHelper.centerWindow(this);
    setModal(true);
    setVisible(true);
  }

  public boolean isDoneWithOk() {
    return doneWithOk;
  }

  private void finish(boolean ok) {
    doneWithOk = ok;
    cleanupDialog();
    setVisible(false);
    dispose();
  }
}
