/*
 * Replacement for the maker's utility library: moves the selected rows of an ActionTable and keeps
 * them selected.
 *
 * Each selected element moves on its own, one after the other, like the list operations a subclass
 * runs alongside (moveUp top-most first, moveDown bottom-most first, moveUpToBeginning bottom-most
 * first, moveDownToEnd top-most first), so both orders stay the same.
 */
package com.norridex.common.utils.ui.swing.widgets.actiontable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import com.norridex.common.utils.ui.swing.tables.DefaultTableModel;

public class DefaultMover<T> {
  public DefaultMover() {
  }

  /** Moves each selected row one up (a row already at the top stays). */
  public void moveUp(ActionTable<T> table, DefaultTableModel<T> model) {
    List<T> rows = elements(model);
    List<T> selected = table.getSelectedEntries();
    for (T element : selected) {
      int pos = indexOf(rows, element);
      if (pos > 0) {
        rows.add(pos - 1, rows.remove(pos));
      }
    }
    apply(table, model, rows, selected);
  }

  /** Moves each selected row one down (a row already at the bottom stays). */
  public void moveDown(ActionTable<T> table, DefaultTableModel<T> model) {
    List<T> rows = elements(model);
    List<T> selected = table.getSelectedEntries();
    for (int i = selected.size() - 1; i >= 0; i--) {
      int pos = indexOf(rows, selected.get(i));
      if (pos >= 0 && pos < rows.size() - 1) {
        rows.add(pos + 1, rows.remove(pos));
      }
    }
    apply(table, model, rows, selected);
  }

  /** Moves the selected rows to the top, keeping their order. */
  public void moveUpToBeginning(ActionTable<T> table, DefaultTableModel<T> model) {
    List<T> rows = elements(model);
    List<T> selected = table.getSelectedEntries();
    for (int i = selected.size() - 1; i >= 0; i--) {
      int pos = indexOf(rows, selected.get(i));
      if (pos >= 0) {
        rows.add(0, rows.remove(pos));
      }
    }
    apply(table, model, rows, selected);
  }

  /** Moves the selected rows to the bottom, keeping their order. */
  public void moveDownToEnd(ActionTable<T> table, DefaultTableModel<T> model) {
    List<T> rows = elements(model);
    List<T> selected = table.getSelectedEntries();
    for (T element : selected) {
      int pos = indexOf(rows, element);
      if (pos >= 0) {
        rows.add(rows.remove(pos));
      }
    }
    apply(table, model, rows, selected);
  }

  private List<T> elements(DefaultTableModel<T> model) {
    List<T> rows = new ArrayList<T>(model.getRowCount());
    for (int i = 0; i < model.getRowCount(); i++) {
      rows.add(model.getElement(i));
    }
    return rows;
  }

  private int indexOf(List<T> rows, T element) {
    for (int i = 0; i < rows.size(); i++) {
      if (rows.get(i) == element) {
        return i;
      }
    }
    return -1;
  }

  /** Puts the new order into the model and selects the moved elements again. */
  private void apply(ActionTable<T> table, DefaultTableModel<T> model, List<T> rows, List<T> selected) {
    model.setElements(rows);
    JTable jTable = table.getTable();
    ListSelectionModel selection = jTable.getSelectionModel();
    selection.clearSelection();
    int first = -1;
    for (T element : selected) {
      int row = jTable.convertRowIndexToView(indexOf(rows, element));
      if (row >= 0) {
        selection.addSelectionInterval(row, row);
        first = first < 0 ? row : Math.min(first, row);
      }
    }
    if (first >= 0) {
      jTable.scrollRectToVisible(jTable.getCellRect(first, 0, true));
    }
  }
}
