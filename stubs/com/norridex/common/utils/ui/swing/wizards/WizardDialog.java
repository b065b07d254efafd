/*
 * Replacement for the maker's utility library: the modal dialog that shows a wizard's pages with
 * their header and Previous / Next / Cancel buttons.
 */
package com.norridex.common.utils.ui.swing.wizards;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class WizardDialog extends JDialog {
  public static final int YES_OPTION = JOptionPane.YES_OPTION;

  private final WizardManager manager;
  private int current = -1;

  private final JLabel header = new JLabel();
  private final JLabel description = new JLabel();
  private final JPanel pageHolder = new JPanel(new BorderLayout());
  private final JButton previousButton = new JButton();
  private final JButton nextButton = new JButton();
  private final JButton cancelButton = new JButton();

  /** Registers itself with the manager and shows the first page. */
  public WizardDialog(Frame owner, boolean modal, String title, WizardManager manager) {
    super(owner, title, modal);
    this.manager = manager;
    manager.setWizardDialog(this);
    buildUI();
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        WizardPanel page = currentPage();
        if (page != null) {
          page.handleWindowClosing();
        } else {
          close();
        }
      }
    });
    if (!manager.pages.isEmpty()) {
      showPage(0);
    }
  }

  /** The settings handed to showYesNoDialog: the wizard's shared data map. */
  public Object getSettings() {
    return manager.data;
  }

  /** Asks a yes/no question; returns a JOptionPane code (YES_OPTION, NO_OPTION or CLOSED_OPTION). */
  public static int showYesNoDialog(Object settings, Component parent, String title, String message) {
    return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE);
  }

  private void buildUI() {
    header.setFont(header.getFont().deriveFont(Font.BOLD));
    JPanel top = new JPanel(new GridLayout(2, 1, 0, 4));
    top.setBackground(Color.WHITE);
    top.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
    top.add(header);
    top.add(description);
    JPanel north = new JPanel(new BorderLayout());
    north.add(top, BorderLayout.CENTER);
    north.add(new JSeparator(), BorderLayout.SOUTH);

    previousButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        previous();
      }
    });
    nextButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        next(e);
      }
    });
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancel(e);
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(previousButton);
    buttons.add(nextButton);
    buttons.add(cancelButton);
    JPanel south = new JPanel(new BorderLayout());
    south.add(new JSeparator(), BorderLayout.NORTH);
    south.add(buttons, BorderLayout.CENTER);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(north, BorderLayout.NORTH);
    getContentPane().add(pageHolder, BorderLayout.CENTER);
    getContentPane().add(south, BorderLayout.SOUTH);
  }

  private WizardPanel currentPage() {
    return current >= 0 && current < manager.pages.size() ? manager.pages.get(current) : null;
  }

  private void showPage(int index) {
    current = index;
    WizardPanel page = currentPage();
    page.wizardManager = manager;
    page.initData(manager, manager.data);
    pageHolder.removeAll();
    pageHolder.add(page, BorderLayout.CENTER);
    updateFromPage();
    pageHolder.revalidate();
    pageHolder.repaint();
  }

  /** Re-reads header, description, button labels and their enabled states from the current page. */
  void updateFromPage() {
    WizardPanel page = currentPage();
    if (page == null) {
      return;
    }
    header.setText(page.getTitleHeader());
    description.setText(page.getTitleDescription());
    previousButton.setText(page.getPreviousButtonLabel());
    nextButton.setText(page.getNextButtonLabel());
    cancelButton.setText(page.getCancelButtonLabel());
    previousButton.setEnabled(current > 0 && page.allowPrevious());
    nextButton.setEnabled(page.allowNext());
    cancelButton.setEnabled(page.allowCancel());
  }

  private void next(ActionEvent e) {
    WizardPanel page = currentPage();
    if (page == null || !page.allowNext()) {
      return;
    }
    Action action = page.getNextAction();
    if (action != null) {
      action.actionPerformed(e);
      return;
    }
    page.store(manager.data);
    if (current + 1 < manager.pages.size()) {
      showPage(current + 1);
    } else {
      close();
    }
  }

  private void previous() {
    WizardPanel page = currentPage();
    if (page == null || current == 0 || !page.allowPrevious()) {
      return;
    }
    page.store(manager.data);
    showPage(current - 1);
  }

  private void cancel(ActionEvent e) {
    WizardPanel page = currentPage();
    Action action = page == null ? null : page.getCancelAction();
    if (action != null) {
      action.actionPerformed(e);
    } else {
      close();
    }
  }

  void close() {
    setVisible(false);
    dispose();
  }
}
