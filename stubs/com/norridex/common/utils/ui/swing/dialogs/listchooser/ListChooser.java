/*
 * Replacement for the maker's utility library: a dialog to pick one name from a list.
 */
package com.norridex.common.utils.ui.swing.dialogs.listchooser;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.norridex.common.utils.ui.swing.dialogs.AbstractDialog;
import com.norridex.common.utils.ui.swing.helper.ComponentHelper;

public class ListChooser extends AbstractDialog {
  private final JList<Object> list;
  private final JButton okButton;

  /**
   * @param title       the window title
   * @param borderTitle the title of the border around the list
   * @param okLabel     the OK button's text
   * @param cancelLabel the Cancel button's text
   * @param names       the names to choose from; the first one starts selected
   */
  public ListChooser(Dialog owner, String title, String borderTitle, String okLabel, String cancelLabel, List names) {
    super(owner, true);
    setTitle(title);

    list = new JList<Object>(names.toArray());
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setVisibleRowCount(Math.min(Math.max(names.size(), 5), 12));
    JScrollPane scroll = new JScrollPane(list);
    JPanel body = new JPanel(new BorderLayout());
    body.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(borderTitle),
        BorderFactory.createEmptyBorder(2, 5, 5, 5)));
    body.add(scroll, BorderLayout.CENTER);

    okButton = new JButton(okLabel);
    okButton.setActionCommand("cmd.ok");
    JButton cancelButton = new JButton(cancelLabel);
    cancelButton.setActionCommand("cmd.cancel");
    ActionListener done = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialogDone(e);
      }
    };
    okButton.addActionListener(done);
    cancelButton.addActionListener(done);
    list.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        okButton.setEnabled(list.getSelectedIndex() >= 0);
      }
    });
    list.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && list.getSelectedIndex() >= 0) {
          okButton.doClick();
        }
      }
    });
    if (!names.isEmpty()) {
      list.setSelectedIndex(0);
    }
    okButton.setEnabled(list.getSelectedIndex() >= 0);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ComponentHelper.createButtonGroup(new JButton[] {okButton, cancelButton}));
    JPanel content = new JPanel(new BorderLayout());
    content.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
    content.add(body, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    getRootPane().setDefaultButton(okButton);
    installKeyListener(content);
  }

  /** The chosen name, or null when the dialog was cancelled or nothing was selected. */
  public String getSelection() {
    Object value = isDoneWithOk() ? list.getSelectedValue() : null;
    return value == null ? null : value.toString();
  }
}
