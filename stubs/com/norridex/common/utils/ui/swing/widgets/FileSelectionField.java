/*
 * Replacement for the maker's utility library: a text field holding a file path with a button to
 * browse for it.
 */
package com.norridex.common.utils.ui.swing.widgets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.norridex.common.utils.ui.swing.helper.BundleHelper;

public class FileSelectionField extends JPanel {
  private final Dialog owner;
  private final boolean directoriesOnly;
  private final JTextField textField = new JTextField(20);

  /**
   * @param owner           parent of the file chooser; may be null (the panel's window is used)
   * @param file            the initial file, or null
   * @param directoriesOnly whether only directories can be chosen
   * @param bundle          gives the browse button's label (key "button.browse")
   */
  public FileSelectionField(Dialog owner, File file, boolean directoriesOnly, BundleHelper bundle) {
    super(new BorderLayout(5, 0));
    this.owner = owner;
    this.directoriesOnly = directoriesOnly;
    JButton browse = new JButton(bundle.getStringFromBundle("button.browse"));
    browse.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        browse();
      }
    });
    add(textField, BorderLayout.CENTER);
    add(browse, BorderLayout.EAST);
    setFile(file);
  }

  /** The file typed or chosen, or null when the field is empty. */
  public File getFile() {
    String text = textField.getText().trim();
    return text.length() == 0 ? null : new File(text);
  }

  /** Shows the file's path; null empties the field. */
  public void setFile(File file) {
    textField.setText(file == null ? "" : file.getPath());
  }

  private void browse() {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(directoriesOnly ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
    File current = getFile();
    if (current != null) {
      if (current.isDirectory() && !directoriesOnly) {
        chooser.setCurrentDirectory(current);
      } else {
        chooser.setSelectedFile(current);
      }
    }
    Component parent = owner != null ? owner : this;
    if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
      setFile(chooser.getSelectedFile());
    }
  }
}
