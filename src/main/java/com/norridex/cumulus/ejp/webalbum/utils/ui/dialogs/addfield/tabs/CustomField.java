/*
 * Builds the add-field dialog tab for defining a new custom field: a name text field, a list of
 * data types from FieldTypesHelper, and an info panel describing the selected type. The
 * constructor runs initComponents once, so list, fieldName and infoLabel exist before any other
 * method is used. Editing the name or changing the type selection both call fireStateChanged.
 * isValidForOk then reports whether a name and a type are present. getField packs the current
 * name, core type and value interpretation into the nested FieldDescriptor value class.
 */
package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tabs;

import com.norridex.common.utils.generic.FieldTypesHelper;
import com.norridex.common.utils.generic.FieldTypesHelper.FieldtypeWrapper;
import com.norridex.common.utils.obj.Str;
import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.common.utils.ui.swing.helper.LayoutHelper;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.AddFieldDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.Collator;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CustomField extends AddFieldTab {

    /**
     * Package-private so CustomFieldScrollAdapter can read the lead selection and scroll it into
     * view.
     */
    JList list;
    private JLabel infoLabel;
    private AddFieldDialog addFieldDialog;
    private BundleHelper bundleHelper;
    /**
     * Static, so every instance of this tab shares one helper obtained through this class's
     * loader.
     */
    private static FieldTypesHelper fieldTypesHelper = FieldTypesHelper.getInstance(CustomField.class.getClassLoader());
    private JTextField fieldName;

    public CustomField(AddFieldDialog addFieldDialog) {
        this.addFieldDialog = addFieldDialog;
        this.bundleHelper = BundleHelper.getInstance(getClass().getClassLoader());
        initComponents();
    }

    /**
     * OK is allowed only when a type row is selected (index -1 means none) and Str.isEmpty rejects
     * the name. Clearing the default name makes the tab invalid.
     */
    public boolean isValidForOk() {
        return list.getSelectedIndex() > -1 && !Str.isEmpty(fieldName.getText());
    }

    protected void initComponents() {

        // gbld stacks the titled input container above the info panel on the tab itself, while gbl
        // arranges the labels, name field and type list inside the container.
        GridBagLayout gbld = new GridBagLayout();
        GridBagConstraints gbcd = new GridBagConstraints();
        setLayout(gbld);

        JPanel container = new JPanel(); // contains the labels, the field name and the fields list
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        container.setLayout(gbl);
        // label
        LayoutHelper.setGridBagConstraintsAndAdd(container, new JLabel(bundleHelper.getStringFromBundle("prefs.dialog.utils.addfielddialog.tabs.custom.field.name.label", false)), gbl, gbc, new Insets(0, 5, 3, 5), 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0);
        // fieldTypes label
        LayoutHelper.setGridBagConstraintsAndAdd(container, new JLabel(bundleHelper.getStringFromBundle("prefs.dialog.utils.addfielddialog.tabs.custom.field.type.label", false)), gbl, gbc, new Insets(0, 5, 0, 5), 0, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0.0, 0.0);
        // field name
        fieldName = new JTextField(bundleHelper.getStringFromBundle("prefs.dialog.utils.addfielddialog.tabs.custom.field.name.defaultname.label", false));
        // All three document events call fireStateChanged. Typing, deleting or attribute changes
        // in the name therefore report a possible change in isValidForOk, just as a type selection
        // does.
        fieldName.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fireStateChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                fireStateChanged();
            }

            public void changedUpdate(DocumentEvent e) {
                fireStateChanged();
            }
        });
        LayoutHelper.setGridBagConstraintsAndAdd(container, fieldName, gbl, gbc, new Insets(0, 5, 3, 5), 1, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        // list with data types
        LayoutHelper.setGridBagConstraintsAndAdd(container, createFieldsList(gbc, gbl), gbl, gbc, new Insets(0, 5, 5, 5), 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 2.0);

        container.setBorder(BorderFactory.createTitledBorder(bundleHelper.getStringFromBundle("prefs.dialog.utils.addfielddialog.tabs.custom.field.border.label", false)));
        // The container fills BOTH ways so it takes spare space, while the info panel below fills
        // only horizontally.
        LayoutHelper.setGridBagConstraintsAndAdd(this, container, gbld, gbcd, new Insets(5, 5, 0, 5), 0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);

        JPanel infoPanel = new JPanel(new BorderLayout());
        infoLabel = new JLabel();
        infoLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
        // add a helper for the scrolling
        infoPanel.addComponentListener(new CustomFieldScrollAdapter(this));
        infoPanel.add(infoLabel, BorderLayout.NORTH);
        infoPanel.setBorder(BorderFactory.createTitledBorder(bundleHelper.getStringFromBundle("prefs.dialog.utils.addfielddialog.info.border.label", false)));
        LayoutHelper.setGridBagConstraintsAndAdd(this, infoPanel, gbld, gbcd, new Insets(0, 5, 5, 5), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);

    }

    /**
     * Sorts the available types by label and puts them in a single-selection JList inside a scroll
     * pane. The JList is also stored in the list field, which isValidForOk, getField and the
     * scroll adapter read.
     */
    protected Component createFieldsList(GridBagConstraints gbc, GridBagLayout gbl) {
        Collection types = fieldTypesHelper.getFieldTypes();
        // Null wrappers sort after all others, and two nulls compare equal. Otherwise labels are
        // compared with the default-locale Collator, so the order follows locale rules rather than
        // raw character codes.
        TreeSet datatypes = new TreeSet<FieldTypesHelper.FieldtypeWrapper>(new Comparator() {
            Collator collator = Collator.getInstance();

            public int compare(Object o1, Object o2) {
                FieldtypeWrapper f1 = (FieldtypeWrapper) o1;
                FieldtypeWrapper f2 = (FieldtypeWrapper) o2;
                if (f1 == null && f2 != null) {
                    return 1;
                } else if (f1 != null && f2 == null) {
                    return -1;
                } else if (f1 == null && f2 == null) {
                    return 0;
                }

                return collator.compare(f1.getLabel(), f2.getLabel());
            }
        });
        // TreeSet treats a compare result of 0 as a duplicate, so a type whose label collates
        // equal to one already added is dropped. Each label appears at most once.
        for (Iterator iterator = types.iterator(); iterator.hasNext();) {
            FieldTypesHelper.FieldtypeWrapper fieldtypeWrapper = (FieldtypeWrapper) iterator.next();
            datatypes.add(fieldtypeWrapper);
        }
        list = new JList(datatypes.toArray());
        // Single selection matches getField, which reads exactly one selected value.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new MyCellRenderer());
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // On each selection change, the info label is rebuilt for the selected type, or
                // cleared to an empty string when nothing is selected. Then fireStateChanged is
                // called.
                FieldTypesHelper.FieldtypeWrapper fn = (FieldTypesHelper.FieldtypeWrapper) list.getSelectedValue();
                String info = "";
                if (fn != null) {
                    // The key is assembled from core type and value interpretation. For core type
                    // 2 and interpretation 0 it becomes
                    // prefs.dialog.utils.addfielddialog.tabs.custom.types.2.0.label.
                    info = bundleHelper.getStringFromBundle("prefs.dialog.utils.addfielddialog.tabs.custom.types." + fn.getCoreType() + "." + fn.getValueInterpretation() + ".label", false);
                }
                infoLabel.setText(info);
                infoLabel.repaint();
                fireStateChanged();
            }
        });
        JScrollPane fieldsListScrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        return fieldsListScrollPane;
    }

    /**
     * Requires a selected type, since getSelectedValue returns null on an empty selection; callers
     * check isValidForOk first. The name is taken exactly as typed, with no trimming.
     */
    public FieldDescriptor getField() {
        FieldTypesHelper.FieldtypeWrapper fieldtypeWrapper = (FieldtypeWrapper) list.getSelectedValue();
        return new FieldDescriptor(fieldName.getText(), fieldtypeWrapper.getCoreType(), fieldtypeWrapper.getValueInterpretation());
    }

    /** wrapper for the selected values in the custom tab. Inside CustomField this nested class,
     * not the addfield FieldDescriptor interface, is what the name FieldDescriptor refers to.
     */
    public static class FieldDescriptor {

        private String name;
        private int type;
        private int valueIntMode;

        public FieldDescriptor(String name, int type, int valueIntMode) {
            this.name = name;
            this.type = type;
            this.valueIntMode = valueIntMode;

        }

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        public int getValueIntMode() {
            return valueIntMode;
        }
    }

    /**
     * Renders each type row as its label and copies the list's selection or normal colours. One
     * label instance is reconfigured and reused for every row.
     */
    static class MyCellRenderer extends JLabel implements ListCellRenderer {
        // This is the only method defined by ListCellRenderer.  We just reconfigure the Jlabel each time we're called.

        public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {

            if (value instanceof FieldTypesHelper.FieldtypeWrapper) {
                FieldtypeWrapper listEntry = (FieldTypesHelper.FieldtypeWrapper) value;
                setText(listEntry.getLabel());
                if (isSelected) {
                    setBackground(list.getSelectionBackground());
                    setForeground(list.getSelectionForeground());
                } else {
                    setBackground(list.getBackground());
                    setForeground(list.getForeground());
                }
                setEnabled(list.isEnabled());
                // A JLabel is transparent by default; without this the background colour set above
                // would not be painted.
                setOpaque(true);
            } else {
                // Values that are not type wrappers fall back to their toString text with no icon.
                setText(value.toString());
                setIcon(null);
            }
            return this;
        }
    }
}
