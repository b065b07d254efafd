/*
 * Shows a web album project's record fields as a two-column table of name and display type, and
 * keeps the project's RecordFieldList in step with edits made in that table. The constructor
 * builds the rows from the project settings held by WebAlbumGeneral and subscribes to its change
 * events. Each event rebuilds the rows and installs a new mover bound to the field list the
 * settings then return. Move actions first reorder the RecordFieldList and then let the base mover
 * reorder the rows. Add and remove actions change both the RecordFieldList and the table model, so
 * both keep the same order.
 */
package com.norridex.cumulus.ejp.webalbum.tabs;

import com.norridex.common.utils.generic.FieldTypesHelper;
import com.norridex.common.utils.log.Logging;
import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.common.utils.ui.swing.tables.DefaultTableModel;
import com.norridex.common.utils.ui.swing.widgets.actiontable.ActionDescriptor;
import com.norridex.common.utils.ui.swing.widgets.actiontable.ActionTable;
import com.norridex.common.utils.ui.swing.widgets.actiontable.DefaultMover;
import com.norridex.common.utils.ui.swing.wizards.WizardManager;
import com.norridex.cumulus.FieldDefinition;
import com.norridex.cumulus.FieldList;
import com.norridex.cumulus.FieldListEntry;
import com.norridex.cumulus.GUID;
import com.norridex.cumulus.ejp.webalbum.panels.WebAlbumGeneral;
import com.norridex.cumulus.ejp.webalbum.store.ProjectSettings;
import com.norridex.cumulus.ejp.webalbum.store.RecordField;
import com.norridex.cumulus.ejp.webalbum.store.RecordFieldList;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.AddFieldDialog;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.FieldDefinitionFieldDescriptor;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.FieldDescriptor;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.FieldListEntryFieldDescriptor;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.FieldProvider;
import com.norridex.cumulus.modules.ModuleRegistry;
import com.norridex.cumulus.utils.JPack;
import com.norridex.common.utils.obj.Str;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class Fields extends JPanel implements ChangeListener {

    private static final Logger log = Logging.getLogger(Fields.class);
    private static final FieldTypesHelper fieldTypesHelper = FieldTypesHelper.getInstance(Fields.class.getClassLoader());

    /**
     * Source of the project settings, field definitions and record collection; every rebuild and
     * every add reads it afresh.
     */
    private WebAlbumGeneral webAlbumGeneral;

    private BundleHelper bundleHelper;
    /**
     * Its core model is a FieldViewConfigTableModel; readFieldList and the actions cast to that
     * model and edit its rows.
     */
    private ActionTable<FieldViewConfigEntry> actionTable;
    /**
     * Supplies the wizard dialog that owns the add-field dialog and is brought back to the front
     * after that dialog closes.
     */
    private WizardManager wizardManager;

    /**
     * Creates a new instance of Fields
     */
    public Fields(WizardManager wizardManager, WebAlbumGeneral webAlbumGeneral) {
        this.wizardManager = wizardManager;
        this.webAlbumGeneral = webAlbumGeneral;

        // Resources must come first, because initComponents reads the column, border and action
        // labels from bundleHelper.
        initResources();
        initComponents();

        // Registered last, since stateChanged uses actionTable, which exists only after
        // initComponents has run.
        webAlbumGeneral.addChangeListener(this);
    }

    public void stateChanged(ChangeEvent e) {
        // Rebuilds every row from the current project settings; revalidate and repaint then
        // refresh the layout and the drawing.
        readFieldList();
        revalidate();
        repaint();
    }

    private void initResources() {
        bundleHelper = BundleHelper.getInstance(getClass().getClassLoader());
    }

    private void initComponents() {
        setLayout(new GridBagLayout());

        JPanel body = new JPanel(new GridBagLayout());
        int row = 0;

        Map guid2fieldDefinition = webAlbumGeneral.getGuid2FieldDefinition();
        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
        List fields = projectSettings.getRecordFieldList().getRecordFields();
        // The array keeps the original RecordField objects, so the loop can overwrite the list's
        // slots by index with wrapping entries; that same list then becomes the table's rows.
        RecordField[] recordFields = new RecordField[fields.size()];
        recordFields = (RecordField[]) fields.toArray(recordFields);
        RecordField recordField;
        for (int i = 0; i < recordFields.length; i++) {
            recordField = recordFields[i];
            fields.set(i, new FieldViewConfigEntry(recordField, guid2fieldDefinition));
        }

        FieldViewConfigTableModel tableModel = new FieldViewConfigTableModel(fields);

        List actions = new ArrayList(2);
        actions.add(new ActionDescriptor(new AddAction(), false));
        actions.add(new ActionDescriptor(new RemoveAction(), true, true));

        actionTable = new ActionTable<FieldViewConfigEntry>(tableModel, 2, actions, 2, bundleHelper);
        actionTable.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(bundleHelper.getStringFromBundle("fieldlist.border.label", false)),
                BorderFactory.createEmptyBorder(0, 5, 5, 0)));
        // The mover mirrors row moves into this RecordFieldList; readFieldList later replaces it
        // with one bound to the list the settings then return.
        actionTable.setMover(new MyTableMover(projectSettings.getRecordFieldList()));

        body.add(actionTable, new GridBagConstraints(0, row++, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));

        add(body, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private void readFieldList() {
        // Selection is cleared before the rows are replaced, so no selected index points at a row
        // that is about to vanish.
        actionTable.getTable().clearSelection();
        Map guid2fieldDefinition = webAlbumGeneral.getGuid2FieldDefinition();
        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
        List fields = projectSettings.getRecordFieldList().getRecordFields();

        RecordField[] recordFields = new RecordField[fields.size()];
        recordFields = (RecordField[]) fields.toArray(recordFields);
        RecordField recordField;
        // Same wrapping as in initComponents: afterwards the list holds FieldViewConfigEntry
        // objects in field order.
        for (int i = 0; i < recordFields.length; i++) {
            recordField = recordFields[i];
            fields.set(i, new FieldViewConfigEntry(recordField, guid2fieldDefinition));
        }

        FieldViewConfigTableModel fieldViewConfigTableModel = (FieldViewConfigTableModel) actionTable.getCoreTableModel();
        // Rows are replaced, not merged: the model is emptied and then refilled in list order.
        fieldViewConfigTableModel.clear();
        Iterator iterator = fields.iterator();
        FieldViewConfigEntry fieldViewConfigEntry;
        while (iterator.hasNext()) {
            fieldViewConfigEntry = (FieldViewConfigEntry) iterator.next();
            fieldViewConfigTableModel.addElement(fieldViewConfigEntry);
        }
        // Binds a fresh mover to the RecordFieldList the current settings return, so moves change
        // the list that the rows now show.
        actionTable.setMover(new MyTableMover(projectSettings.getRecordFieldList()));
    }

    public Dimension getPreferredSize() {
        // The minimum size is reported as the preferred size, so the panel asks its layout for no
        // more room than it needs.
        return super.getMinimumSize();
    }

    /**
     * Each move is first applied to the RecordFieldList one entry at a time, then the base mover
     * shifts the table rows, keeping both orders alike. A NoSuchElementException for one entry is
     * logged, the remaining entries still move, and the rows still move.
     */
    class MyTableMover extends DefaultMover<FieldViewConfigEntry> {

        private RecordFieldList recordFieldList;

        public MyTableMover(RecordFieldList recordFieldList) {
            this.recordFieldList = recordFieldList;
        }

        public void moveUp(ActionTable<FieldViewConfigEntry> table, DefaultTableModel<FieldViewConfigEntry> defaultTableModel) {
            List<FieldViewConfigEntry> selectedEntries = table.getSelectedEntries();
            // Working from the top of the selection keeps adjacent selected entries in order: with
            // rows 2 and 3 selected in row order, 2 goes to 1 and then 3 goes to 2.
            for (FieldViewConfigEntry entry : selectedEntries) {
                try {
                    recordFieldList.moveUp(entry.getRecordField());
                } catch (JPack.NoSuchElementException e) {
                    log.error(e.getMessage(), e);
                }
            }
            super.moveUp(table, defaultTableModel);
        }

        public void moveDown(ActionTable<FieldViewConfigEntry> table, DefaultTableModel<FieldViewConfigEntry> defaultTableModel) {
            List<FieldViewConfigEntry> selectedEntries = table.getSelectedEntries();
            // Reversed so the lowest entry moves first: with rows 2 and 3 selected in row order, 3
            // goes to 4 and then 2 goes to 3, instead of 2 swapping places with 3.
            Collections.reverse(selectedEntries);
            for (FieldViewConfigEntry entry : selectedEntries) {
                try {
                    recordFieldList.moveDown(entry.getRecordField());
                } catch (JPack.NoSuchElementException e) {
                    log.error(e.getMessage(), e);
                }
            }
            super.moveDown(table, defaultTableModel);
        }

        public void moveUpToBeginning(ActionTable<FieldViewConfigEntry> table, DefaultTableModel<FieldViewConfigEntry> defaultTableModel) {
            List<FieldViewConfigEntry> selectedEntries = table.getSelectedEntries();
            // Reversed so the last entry reaches the top first: with B above C selected, C moves
            // to the top and then B moves above it, leaving B, C in their old order.
            Collections.reverse(selectedEntries);
            for (FieldViewConfigEntry entry : selectedEntries) {
                try {
                    recordFieldList.moveUpToTop(entry.getRecordField());
                } catch (JPack.NoSuchElementException e) {
                    log.error(e.getMessage(), e);
                }
            }
            super.moveUpToBeginning(table, defaultTableModel);
        }

        public void moveDownToEnd(ActionTable<FieldViewConfigEntry> table, DefaultTableModel<FieldViewConfigEntry> defaultTableModel) {
            List<FieldViewConfigEntry> selectedEntries = table.getSelectedEntries();
            // Kept in selection order for the same reason: with B above C selected, B goes to the
            // end first and C then follows it, giving ..., B, C.
            for (FieldViewConfigEntry entry : selectedEntries) {
                try {
                    recordFieldList.moveDownToEnd(entry.getRecordField());
                } catch (JPack.NoSuchElementException e) {
                    log.error(e.getMessage(), e);
                }
            }
            super.moveDownToEnd(table, defaultTableModel);
        }
    }

    /**
     * Display wrapper around one RecordField; the name and type come from the matching
     * FieldDefinition when the map has one, otherwise from values stored in the RecordField
     * itself.
     */
    class FieldViewConfigEntry {
        private RecordField recordField;
        private FieldDefinition fieldDefinition;
        private int type;
        private int valueInt;
        private String fieldName;

        public FieldViewConfigEntry(RecordField recordField, Map guid2fieldDefinition) {
            this.recordField      = recordField;
            // The map is keyed by the record field's UID string.
            this.fieldDefinition  = (FieldDefinition) guid2fieldDefinition.get(recordField.getUID());
            if (fieldDefinition != null) {
                type       = fieldDefinition.getFieldType();
                fieldName  = fieldDefinition.getName();
                valueInt   = fieldDefinition.getValueInterpretation();
            } else {
                // No definition is known, so the values saved with the record field are used
                // instead.
                type       = recordField.getType(); 
                fieldName  = recordField.getFieldName();
                valueInt   = recordField.getValueInterpretation(); 
                // An empty stored name falls back to the UID, so such a row still shows an
                // identifier in the name column.
                if (Str.isEmpty(fieldName)) {
                    fieldName = recordField.getUID();
                }
            }
        }

        public int getType() {
            return type;
        }

        public int getValueInterpretation() {
            return valueInt;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getFieldType() {
            // Turns the pair of type and value interpretation into the text shown in the second
            // column.
            return fieldTypesHelper.getDisplayFieldType(type, valueInt);
        }

        public RecordField getRecordField() {
            return recordField;
        }

        public String toString() { return "FieldViewConfigEntry[fieldName='" + fieldName + "']"; }
    }

    /**
     * Two columns, field name and display type; any other column index yields an empty string and
     * the class Object.
     */
    class FieldViewConfigTableModel extends DefaultTableModel<FieldViewConfigEntry> {

        public FieldViewConfigTableModel(List entries) {
            super(new String[]{
                        bundleHelper.getStringFromBundle("fieldname.label", false),
                        bundleHelper.getStringFromBundle("fieldtype.label", false)
                    }, entries);
        }

        public Object getValueAtInternal(FieldViewConfigEntry handlingEntry, int col) {
            switch (col) {
                case 0: return handlingEntry.getFieldName();
                case 1: return handlingEntry.getFieldType();
                default: return "";
            }
        }

        public Class getColumnClassInternal(int columnIndex) {
            switch (columnIndex) {
                case 0:
                case 1:
                    return String.class;
                default:
                    return Object.class;
            }
        }

    }

    abstract class AddFieldAction extends AbstractAction {

        public AddFieldAction(String name) {
            super(name);
        }

        /**
         * Opens the add-field dialog and inserts each chosen field at row and the positions after
         * it, in both the RecordFieldList and the table.
         */
        protected void insertFields(int row) {
            DefaultTableModel model = actionTable.getCoreTableModel();
            int rowCount = model.getRowCount();

            Map guid2fieldDefinition = webAlbumGeneral.getGuid2FieldDefinition();
            List newFields = new ArrayList();
            FieldDefinition fieldDefinition;
            // Candidates are the GUIDs of every known definition whose type is in the accepted set
            // below.
            Iterator iterator = guid2fieldDefinition.values().iterator();
            while (iterator.hasNext()) {
                fieldDefinition = (FieldDefinition) iterator.next();
                // only fields of these types can be offered
                switch (fieldDefinition.getFieldType()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 7:
                    case 9:
                        newFields.add(fieldDefinition.getFieldUID());
                }
            }
            // UIDs of the rows already in the table, lower-cased, used to leave those fields out
            // of the offer.
            List oldFields = new ArrayList(rowCount);
            FieldViewConfigEntry viewEntry;
            for (int i=0; i<rowCount; i++) {
                viewEntry = (FieldViewConfigEntry) model.getElement(i);
                String uid = viewEntry.getRecordField().getUID().toLowerCase();
                oldFields.add(uid);
            }
            FieldProvider fieldProvider = new FieldProvider() {

                // Builds the offer in two passes. First, the session's registry entries that are
                // candidates and not yet in the table become FieldListEntryFieldDescriptor items.
                // A candidate taken this way moves from newFields to alreadyAdded, so later
                // registry entries with the same UID are still offered. Second, candidates the
                // registry did not list become FieldDefinitionFieldDescriptor items.
                public List getAvailableFields() {
                    FieldList availableFields = ModuleRegistry.getInstance().getAvailableRecordFields(webAlbumGeneral.getRecordCollection().getCumulusSession());
                    int fieldListLength = availableFields.countFieldListEntries();
                    List alreadyAdded = new ArrayList();
                    List fieldList = new ArrayList(fieldListLength);
                    for (int i = 0; i < fieldListLength; i++) {
                        FieldListEntry f = availableFields.getFieldListEntry(i);
                        GUID fieldUID = f.getFieldUID();
                        if (!oldFields.contains(fieldUID.toString()) && (newFields.contains(fieldUID) || alreadyAdded.contains(fieldUID))) {
                            fieldList.add(new FieldListEntryFieldDescriptor(f));
                            if (newFields.remove(fieldUID)) {
                                alreadyAdded.add(fieldUID);
                            }
                            oldFields.remove(fieldUID.toString());
                        }
                        // A candidate already in the table is dropped from newFields, so the
                        // second pass cannot offer it.
                        if (oldFields.contains(fieldUID.toString())) {
                            newFields.remove(fieldUID);
                        }
                    }

                    // The provider edits newFields and oldFields, which it shares with
                    // insertFields, so any later call starts from what the earlier call left.
                    Iterator iterator = newFields.iterator();
                    GUID guid;
                    while (iterator.hasNext()) {
                        guid = (GUID) iterator.next();
                        if (!oldFields.contains(guid.toString())) {
                            // Looked up by the GUID's string form, matching how the map is keyed.
                            FieldDefinition f = ((FieldDefinition) guid2fieldDefinition.get(guid.toString()));
                            fieldList.add(new FieldDefinitionFieldDescriptor(f));
                        }
                    }
                    return fieldList;
                }
            };

            AddFieldDialog addFieldDialog = new AddFieldDialog(wizardManager.getWizardDialog(), true, bundleHelper.getStringFromBundle("fields.actions.addfields.window.label", false), AddFieldDialog.TABS_WITHOUT_CUSTOM, fieldProvider);
            addFieldDialog.showDialogAndKeepMinimumSize();
            // Only a dialog closed with OK changes anything; on any other outcome the wizard
            // dialog is just brought to the front.
            if (addFieldDialog.isDoneWithOk()) {
                Collection fieldsToAdd = addFieldDialog.getResultingFields();

                Iterator fieldsToAddIterator = fieldsToAdd.iterator();
                while (fieldsToAddIterator.hasNext()) {
                    FieldDescriptor fieldDescriptor = (FieldDescriptor) fieldsToAddIterator.next();
                    // Chosen fields with no definition in the map are skipped.
                    FieldDefinition fieldDefinition1 = (FieldDefinition) guid2fieldDefinition.get(fieldDescriptor.getFieldUID().toString());
                    if (fieldDefinition1 != null) {
                        // When insert returns null no table row is added, so the table and the
                        // RecordFieldList stay aligned.
                        RecordField newRecordField = webAlbumGeneral.getProjectSettings().getRecordFieldList().insert(fieldDefinition1, row);
                        if (newRecordField != null) {
                            // row advances after each insert, so the chosen fields keep their
                            // order: starting at row 3, two fields land at rows 3 and 4.
                            model.insertElement(new FieldViewConfigEntry(newRecordField, guid2fieldDefinition), row++);
                        }
                    }
                }
            }
            // Brings the wizard window back in front once the add-field dialog has closed,
            // whatever its outcome.
            wizardManager.getWizardDialog().toFront();
        }
    }

    class AddAction extends AddFieldAction {

        public AddAction() {
            super(bundleHelper.getStringFromBundle("fields.actions.add.label", false));
        }

        public void actionPerformed(ActionEvent e) {
            // With a selection, new fields go right after the selected row, so selected row 2
            // inserts at 3; with none, they are appended after the last row.
            FieldViewConfigEntry entry = actionTable.getSelectedEntry();
            int row = actionTable.getTable().getSelectedRow();
            if (entry != null) {
                insertFields(row+1);
            } else {
                insertFields(actionTable.getTable().getRowCount());
            }
        }
    }

    class RemoveAction extends AbstractAction {

        public RemoveAction() {
            super(bundleHelper.getStringFromBundle("fields.actions.remove.label", false));
        }

        public void actionPerformed(ActionEvent e) {
            //remove the selected item from the fieldlist
            List<FieldViewConfigEntry> entries = actionTable.getSelectedEntries();
            for (FieldViewConfigEntry entry : entries) {
                webAlbumGeneral.getProjectSettings().getRecordFieldList().remove(entry.getRecordField());
                DefaultTableModel model = actionTable.getCoreTableModel();
                model.removeElement(entry);
            }
        }
    }
}
