/*
 * Builds the add-field dialog tab that lists existing fields, each row showing a name and a
 * display type. An info panel names the modules of the lead-selected field. Rows come from the
 * dialog's getFields sorted by getSortedFields. The info text comes from getModulesOfField sorted
 * by getSortedModules. The list keeps JList's default selection mode, so several fields can be
 * chosen. getSelectedFields returns all of them, while the info panel follows only the lead
 * selection. Each selection change calls fireStateChanged.
 */
package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tabs;

import com.norridex.common.utils.generic.FieldTypesHelper;
import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.common.utils.ui.swing.helper.LayoutHelper;
import com.norridex.cumulus.ejp.webalbum.WebAlbumApplication;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.AddFieldDialog;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.FieldDescriptor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FieldsList extends AddFieldTab {
    /**
     * Package-private so FieldsListScrollAdapter can keep the lead selection visible.
     */
    JList list;
    private JLabel infoLabel;
    private AddFieldDialog addFieldDialog;
    private BundleHelper bundleHelper;
    /**
     * Static so the static nested renderer can use it for display type names.
     */
    private static FieldTypesHelper fieldTypesHelper = FieldTypesHelper.getInstance(FieldsList.class.getClassLoader());

    public FieldsList(AddFieldDialog addFieldDialog) {
        this.addFieldDialog = addFieldDialog;
        this.bundleHelper = BundleHelper.getInstance(getClass().getClassLoader());
        // Must run after addFieldDialog is set, because createFieldsList reads the fields from it.
        initComponents();
    }

    /**
     * Valid as soon as at least one row is selected; getSelectedIndex is -1 only for an empty
     * selection.
     */
    public boolean isValidForOk() {
        return list.getSelectedIndex() > -1;
    }

    protected void initComponents() {
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbl);
        // list of fields
        LayoutHelper.setGridBagConstraintsAndAdd(this, createFieldsList(gbc, gbl), gbl, gbc, new Insets(10, 5, 7, 5), 0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 2.0);

        JPanel infoPanel = new JPanel(new BorderLayout());
        infoLabel = new JLabel();
        infoLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
        // add a helper for the scrolling
        infoPanel.addComponentListener(new FieldsListScrollAdapter(this));
        infoPanel.add(infoLabel, BorderLayout.NORTH);
        infoPanel.setBorder(BorderFactory.createTitledBorder(bundleHelper.getStringFromBundle("prefs.dialog.utils.addfielddialog.info.border.label", false)));
        LayoutHelper.setGridBagConstraintsAndAdd(this, infoPanel, gbl, gbc, new Insets(3, 5, 5, 5), 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
    }

    protected Component createFieldsList(GridBagConstraints gbc, GridBagLayout gbl) {
        Collection fields = addFieldDialog.getSortedFields(addFieldDialog.getFields());
        // The array copy fixes the row order to the sorted order at build time; later changes in
        // the dialog's fields are not reflected.
        list = new JList(fields.toArray());
        list.setCellRenderer(new MyCellRenderer());
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // The info follows only the lead selection index; -1 leaves the info text empty.
                int ls = list.getLeadSelectionIndex();
                String info = "";
                if (ls > -1) {
                    FieldDescriptor fn = (FieldDescriptor) list.getModel().getElementAt(ls);
                    if (fn != null) {

                        StringBuffer sb = new StringBuffer();
                        sb.append("<html>");
                        // Builds HTML such as <html><b>Caption</b>: Module A, Module B</html>,
                        // with the field name in bold and then every module listed for the field's
                        // UID.
                        sb.append("<b>").append(fn.getFieldName(WebAlbumApplication.CUMULUS_LANGUAGE_ID)).append("</b>").append(": ");

                        Collection modulesOfField = addFieldDialog.getSortedModules(addFieldDialog.getModulesOfField(fn.getFieldUID()));
                        for (Iterator iterator = modulesOfField.iterator(); iterator.hasNext();) {
                            FieldDescriptor fieldDescriptor = (FieldDescriptor) iterator.next();
                            sb.append(fieldDescriptor.getModuleName(WebAlbumApplication.CUMULUS_LANGUAGE_ID));
                            // The separator goes only between names, so a field in one module gets
                            // no trailing comma.
                            if (iterator.hasNext()) {
                                sb.append(", ");
                            }
                        }
                        sb.append("</html>");
                        info = sb.toString();
                    }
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
     * Copies the selected values, in increasing index order, into a new list; the list is empty
     * when nothing is selected.
     */
    public Collection getSelectedFields() {
        Object[] fields = list.getSelectedValues();
        List result = new ArrayList(fields.length);
        result.addAll(Arrays.asList(fields));
        return result;
    }

    /**
     * Shows each field as its name in the Cumulus language followed by the display type from
     * fieldTypesHelper in square brackets.
     */
    static class MyCellRenderer extends JLabel implements ListCellRenderer {
        // This is the only method defined by ListCellRenderer.  We just reconfigure the Jlabel each time we're called.

        public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {

            if (value instanceof FieldDescriptor) {
                FieldDescriptor listEntry = (FieldDescriptor) value;
                StringBuffer label = new StringBuffer();
                label.append(listEntry.getFieldName(WebAlbumApplication.CUMULUS_LANGUAGE_ID));
                label.append(" [");
                label.append(fieldTypesHelper.getDisplayFieldType(listEntry.getFieldType(), listEntry
                        .getValueInterpretation()));
                label.append("]");

                setText(label.toString());
                if (isSelected) {
                    setBackground(list.getSelectionBackground());
                    setForeground(list.getSelectionForeground());
                } else {
                    setBackground(list.getBackground());
                    setForeground(list.getForeground());
                }
                setEnabled(list.isEnabled());
                // Needed for the background colours to show, since a JLabel is transparent by
                // default.
                setOpaque(true);
            } else {
                setText(value.toString());
                setIcon(null);
            }
            return this;
        }
    }
}
