/*
 * Drives the Fields tab of an opened web album wizard through Swing and checks that the tab's
 * table and the project settings' record field list hold the same fields in the same order.
 * Private components are reached by reflection with field(...) and located with find(...). Each
 * test opens a fresh wizard whose preferences live under a temporary folder, and disposes all
 * windows afterwards. Adding goes through the "Add fields" dialog: press Add..., wait for the
 * dialog, select entries on its tree or list tab on the event dispatch thread, then answer OK or
 * Cancel. assertOrder settles pending work before reading both the table and the settings.
 */
package com.norridex.cumulus.ejp.webalbum.tabs;

import static com.norridex.cumulus.ejp.webalbum.TestSupport.*;
import static org.junit.Assert.*;

import com.norridex.cumulus.FieldList;
import com.norridex.cumulus.ejp.webalbum.OpenedWizard;
import com.norridex.cumulus.ejp.webalbum.store.RecordField;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.FieldDescriptor;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tabs.FieldsList;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tabs.ModulesTree;
import com.norridex.cumulus.modules.ModuleRegistry;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Fields tab: adding through the add-field dialog, removing and moving rows. */
public class FieldsTabTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OpenedWizard wizard;
    /**
     * The Fields tab component, found in the wizard dialog by its class.
     */
    private Fields tab;
    /**
     * The JTable inside the tab's actionTable field, read by reflection; each row's field name
     * sits in column 0.
     */
    private JTable table;

    @Before
    public void openWizard() throws Exception {
        // Preferences are pointed at this test's temporary folder before the wizard is opened.
        usePrefsDir(tmp.getRoot());
        wizard = OpenedWizard.open(tmp.getRoot());
        tab = find(wizard.dialog, Fields.class, null);
        table = (JTable) field(field(tab, "actionTable"), "table");
    }

    @After
    public void close() throws Exception {
        disposeWindows();
    }

    @Test
    public void addOffersTheSessionsFieldsAndInsertsThePickedOnesAfterTheSelectedRow() throws Exception {
        press(tab, "Add...");
        Dialog dialog = waitForDialog("Add fields");
        // The tree's root holds one node per group, and the groups are listed in this order.
        assertEquals(Arrays.asList("Asset", "EXIF", "Image", "Record"), children((TreeNode) tree(dialog).getModel().getRoot()));
        // every record field of the session but the binary thumbnail
        FieldList available = ModuleRegistry.getInstance().getAvailableRecordFields(wizard.records.getCumulusSession());
        // Comparing the dialog's list with this sorted list also checks that the list is
        // alphabetical.
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < available.countFieldListEntries(); i++) {
            if (available.getFieldListEntry(i).getFieldType() != 5) {
                expected.add(available.getFieldListEntry(i).getName());
            }
        }
        Collections.sort(expected);
        assertEquals(expected, listed(dialog));
        // The table is still empty and no row is selected, so the two picks become rows 0 and 1 in
        // list order.
        pick(dialog, "Asset Name", "Notes");
        OpenedWizard.answer("Add fields", "OK");
        assertOrder("Asset Name", "Notes");

        // a field the table holds is not offered again; the pick goes in below the selected row
        selectRows(0);
        press(tab, "Add...");
        dialog = waitForDialog("Add fields");
        assertFalse(listed(dialog).contains("Asset Name"));
        final JTree tree = tree(dialog);
        // Child 0 of the root is Asset, per the root check above; its nodes are labelled "name
        // [type]", so a field already in the table has no node.
        final DefaultMutableTreeNode asset = (DefaultMutableTreeNode) ((TreeNode) tree.getModel().getRoot()).getChildAt(0);
        assertFalse(children(asset).contains("Asset Name [String]"));
        final JTabbedPane tabs = find(dialog, JTabbedPane.class, null);
        // Tab 0 shows the tree; the loop selects the node labelled "Format [String]", and if no
        // node matches, nothing is selected.
        onEdt(new Callable<Object>() {
            public Object call() {
                tabs.setSelectedIndex(0);
                for (int i = 0; i < asset.getChildCount(); i++) {
                    if (asset.getChildAt(i).toString().equals("Format [String]")) {
                        tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) asset.getChildAt(i)).getPath()));
                    }
                }
                return null;
            }
        });
        OpenedWizard.answer("Add fields", "OK");
        // Row 0 (Asset Name) was selected, so Format goes in at index 1 and Notes moves down to
        // index 2.
        assertOrder("Asset Name", "Format", "Notes");

        // Cancel must leave both the table and the record field list unchanged.
        press(tab, "Add...");
        OpenedWizard.answer("Add fields", "Cancel");
        assertOrder("Asset Name", "Format", "Notes");
    }

    @Test
    public void removeAndMoversChangeTheRecordFieldListInTableOrder() throws Exception {
        press(tab, "Add...");
        Dialog dialog = waitForDialog("Add fields");
        // The list is alphabetical, so these five fields become the table rows in this same order.
        pick(dialog, "Asset Name", "Format", "Height", "Notes", "Width");
        OpenedWizard.answer("Add fields", "OK");
        assertOrder("Asset Name", "Format", "Height", "Notes", "Width");

        // Row 1 is Format, so Remove takes out only that field.
        selectRows(1);
        press(tab, "Remove");
        assertOrder("Asset Name", "Height", "Notes", "Width");
        // Rows 1 and 2 (Height, Notes) move up together past Asset Name and keep their relative
        // order.
        selectRows(1, 2);
        press(tab, "Up");
        assertOrder("Height", "Notes", "Asset Name", "Width");
        // No new selection is made, so Down only restores the order if the selection followed the
        // moved rows to 0 and 1.
        press(tab, "Down");
        assertOrder("Asset Name", "Height", "Notes", "Width");
        selectRows(2, 3);
        // Notes and Width go to the top as a block; Bottom then moves the same two back to the
        // end, which again relies on the selection following them.
        press(tab, "Top");
        assertOrder("Notes", "Width", "Asset Name", "Height");
        press(tab, "Bottom");
        assertOrder("Asset Name", "Height", "Notes", "Width");
    }

    /**
     * Returns the toString labels of the node's direct children, in child order.
     */
    private static List<String> children(TreeNode node) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < node.getChildCount(); i++) {
            names.add(node.getChildAt(i).toString());
        }
        return names;
    }

    /**
     * Returns the private tree field of the dialog's ModulesTree.
     */
    private static JTree tree(Dialog dialog) throws Exception {
        return (JTree) field(find(dialog, ModulesTree.class, null), "tree");
    }

    /**
     * Returns the private list field of the dialog's FieldsList.
     */
    private static JList list(Dialog dialog) throws Exception {
        return (JList) field(find(dialog, FieldsList.class, null), "list");
    }

    /**
     * Returns the field name of each FieldDescriptor in the list model, in model order.
     */
    private static List<String> listed(Dialog dialog) throws Exception {
        JList list = list(dialog);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            names.add(((FieldDescriptor) list.getModel().getElementAt(i)).getFieldName());
        }
        return names;
    }

    /** Selects the named fields on the field list tab of the add-field dialog. */
    private static void pick(Dialog dialog, String... names) throws Exception {
        final JList list = list(dialog);
        final JTabbedPane tabs = find(dialog, JTabbedPane.class, null);
        final List<String> listed = listed(dialog);
        // indexOf gives -1 for a name that is not listed, and JList.setSelectedIndices ignores
        // indices outside the model.
        final int[] indices = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            indices[i] = listed.indexOf(names[i]);
        }
        onEdt(new Callable<Object>() {
            public Object call() {
                // Tab 1 holds the list, while the tree is on tab 0.
                tabs.setSelectedIndex(1);
                list.setSelectedIndices(indices);
                return null;
            }
        });
    }

    /**
     * The first row replaces any earlier selection; each further row is added to it.
     */
    private void selectRows(final int first, final int... more) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                table.setRowSelectionInterval(first, first);
                for (int i = 0; i < more.length; i++) {
                    table.addRowSelectionInterval(more[i], more[i]);
                }
                return null;
            }
        });
    }

    /** The table and the project's record field list both hold the fields in this order. */
    private void assertOrder(String... names) throws Exception {
        // Pending work is allowed to finish before the table and the settings are read.
        OpenedWizard.settle();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < table.getRowCount(); i++) {
            rows.add((String) table.getValueAt(i, 0));
        }
        assertEquals(Arrays.asList(names), rows);
        List<String> fields = new ArrayList<String>();
        // The record field list is iterated raw, so each entry is cast to RecordField for its
        // name.
        for (Iterator it = wizard.page.getProjectSettings().getRecordFieldList().getRecordFields().iterator(); it.hasNext();) {
            fields.add(((RecordField) it.next()).getFieldName());
        }
        assertEquals(Arrays.asList(names), fields);
    }
}
