/*
 * Replacement for the maker's utility library: a table over a DefaultTableModel with a button per
 * action and buttons to move the selected rows up, down, to the top and to the bottom.
 */
package com.norridex.common.utils.ui.swing.widgets.actiontable;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.common.utils.ui.swing.tables.DefaultTableModel;

public class ActionTable<T> extends JPanel {
  private final DefaultTableModel<T> model;
  private final JTable table;
  private final List<ActionDescriptor> actions = new ArrayList<ActionDescriptor>();
  private final JButton upButton;
  private final JButton downButton;
  private final JButton topButton;
  private final JButton bottomButton;
  private DefaultMover<T> mover = new DefaultMover<T>();

  /**
   * @param model          the rows
   * @param selectionMode  a ListSelectionModel selection mode (2 = several rows and ranges)
   * @param actionDescriptors the ActionDescriptors, one button each, in this order
   * @param autoResizeMode a JTable auto-resize mode (2 = JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS)
   * @param bundle         gives the move buttons' labels (keys button.up, button.down, button.top,
   *                       button.bottom)
   */
  public ActionTable(DefaultTableModel<T> model, int selectionMode, List actionDescriptors, int autoResizeMode,
      BundleHelper bundle) {
    super(new BorderLayout(5, 0));
    this.model = model;
    table = new JTable(model);
    table.setSelectionMode(selectionMode);
    table.setAutoResizeMode(autoResizeMode);
    table.getTableHeader().setReorderingAllowed(false);

    JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 5));
    if (actionDescriptors != null) {
      for (Object o : actionDescriptors) {
        ActionDescriptor descriptor = (ActionDescriptor) o;
        actions.add(descriptor);
        buttons.add(new JButton(descriptor.getAction()));
      }
    }
    upButton = moveButton(bundle.getStringFromBundle("button.up"), 0);
    downButton = moveButton(bundle.getStringFromBundle("button.down"), 1);
    topButton = moveButton(bundle.getStringFromBundle("button.top"), 2);
    bottomButton = moveButton(bundle.getStringFromBundle("button.bottom"), 3);
    JPanel moveButtons = new JPanel(new GridLayout(0, 1, 0, 5));
    moveButtons.setBorder(BorderFactory.createEmptyBorder(actions.isEmpty() ? 0 : 15, 0, 0, 0));
    moveButtons.add(upButton);
    moveButtons.add(downButton);
    moveButtons.add(topButton);
    moveButtons.add(bottomButton);
    JPanel east = new JPanel(new BorderLayout());
    JPanel column = new JPanel(new BorderLayout());
    column.add(buttons, BorderLayout.NORTH);
    column.add(moveButtons, BorderLayout.CENTER);
    east.add(column, BorderLayout.NORTH);

    add(new JScrollPane(table), BorderLayout.CENTER);
    add(east, BorderLayout.EAST);

    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        updateButtons();
      }
    });
    model.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        updateButtons();
      }
    });
    updateButtons();
  }

  public JTable getTable() {
    return table;
  }

  public DefaultTableModel<T> getCoreTableModel() {
    return model;
  }

  /** The mover the move buttons call; null disables them. */
  public void setMover(DefaultMover<T> mover) {
    this.mover = mover;
    updateButtons();
  }

  /** The selected elements, top to bottom, in a new list the caller may change. */
  public List<T> getSelectedEntries() {
    int[] rows = table.getSelectedRows();
    List<T> result = new ArrayList<T>(rows.length);
    for (int i = 0; i < rows.length; i++) {
      result.add(model.getElement(table.convertRowIndexToModel(rows[i])));
    }
    return result;
  }

  /** The first selected element, or null when no row is selected. */
  public T getSelectedEntry() {
    int row = table.getSelectedRow();
    return row < 0 ? null : model.getElement(table.convertRowIndexToModel(row));
  }

  private JButton moveButton(String label, final int kind) {
    JButton button = new JButton(label);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (mover == null || table.getSelectedRowCount() == 0) {
          return;
        }
        switch (kind) {
          case 0:
            mover.moveUp(ActionTable.this, model);
            break;
          case 1:
            mover.moveDown(ActionTable.this, model);
            break;
          case 2:
            mover.moveUpToBeginning(ActionTable.this, model);
            break;
          default:
            mover.moveDownToEnd(ActionTable.this, model);
        }
      }
    });
    return button;
  }

  /**
   * Actions follow their descriptors; the move buttons need a selection and a mover, and up / down
   * are off while the first / last row is part of the selection.
   */
  private void updateButtons() {
    int count = table.getSelectedRowCount();
    for (ActionDescriptor descriptor : actions) {
      descriptor.getAction().setEnabled(descriptor.isEnabledFor(count));
    }
    boolean canMove = mover != null && count > 0;
    int last = table.getRowCount() - 1;
    upButton.setEnabled(canMove && !table.isRowSelected(0));
    downButton.setEnabled(canMove && !table.isRowSelected(last));
    topButton.setEnabled(canMove);
    bottomButton.setEnabled(canMove);
  }
}
