/*
 * Replacement for the maker's utility library: a table model over a list of elements, one row per
 * element; subclasses say what each column shows.
 */
package com.norridex.common.utils.ui.swing.tables;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class DefaultTableModel<T> extends AbstractTableModel {
  private final String[] columnNames;
  private final List<T> elements = new ArrayList<T>();

  /** The model keeps its own copy of data (null for none). */
  public DefaultTableModel(String[] columnNames, List<T> data) {
    this.columnNames = columnNames == null ? new String[0] : columnNames.clone();
    if (data != null) {
      elements.addAll(data);
    }
  }

  /** The value column col shows for element. */
  public abstract Object getValueAtInternal(T element, int col);

  /** The class of the values in column col. */
  public abstract Class getColumnClassInternal(int col);

  public int getRowCount() {
    return elements.size();
  }

  public int getColumnCount() {
    return columnNames.length;
  }

  public String getColumnName(int col) {
    return columnNames[col];
  }

  public Class getColumnClass(int col) {
    return getColumnClassInternal(col);
  }

  public Object getValueAt(int row, int col) {
    return getValueAtInternal(elements.get(row), col);
  }

  public T getElement(int row) {
    return elements.get(row);
  }

  public void addElement(T element) {
    elements.add(element);
    fireTableRowsInserted(elements.size() - 1, elements.size() - 1);
  }

  /** Inserts element at row; a row outside the table appends it at the end. */
  public void insertElement(T element, int row) {
    if (row < 0 || row > elements.size()) {
      row = elements.size();
    }
    elements.add(row, element);
    fireTableRowsInserted(row, row);
  }

  /** Removes the element (compared with equals); nothing happens when it is not in the table. */
  public void removeElement(T element) {
    int row = elements.indexOf(element);
    if (row >= 0) {
      elements.remove(row);
      fireTableRowsDeleted(row, row);
    }
  }

  public void clear() {
    elements.clear();
    fireTableDataChanged();
  }

  /** Replaces all elements (in the given order); used by the mover to reorder rows. */
  public void setElements(List<T> newElements) {
    elements.clear();
    elements.addAll(newElements);
    fireTableDataChanged();
  }
}
