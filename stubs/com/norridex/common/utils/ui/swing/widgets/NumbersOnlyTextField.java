/*
 * Replacement for the maker's utility library: a text field that accepts digits only.
 */
package com.norridex.common.utils.ui.swing.widgets;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class NumbersOnlyTextField extends JTextField {
  public NumbersOnlyTextField(int value, int columns) {
    super(columns);
    ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
      public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
          throws BadLocationException {
        super.insertString(fb, offset, digits(text), attr);
      }

      public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
          throws BadLocationException {
        super.replace(fb, offset, length, digits(text), attrs);
      }
    });
    setValue(value);
  }

  /** True when the field holds a number (not empty, not too large for an int). */
  public boolean hasValue() {
    try {
      Integer.parseInt(getText());
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /** The number in the field, 0 when it holds none. */
  public int getValue() {
    return hasValue() ? Integer.parseInt(getText()) : 0;
  }

  /** Shows the value; a negative value leaves the field empty. */
  public void setValue(int value) {
    setText(value < 0 ? "" : Integer.toString(value));
  }

  private static String digits(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch >= '0' && ch <= '9') {
        sb.append(ch);
      }
    }
    return sb.toString();
  }
}
