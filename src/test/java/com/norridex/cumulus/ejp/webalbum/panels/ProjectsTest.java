/*
 * Exercises the project toolbar of the wizard's first page through real dialogs: saving under a
 * new or the current name, loading, starting blank and deleting. It also covers the prompt that
 * guards unsaved changes and what a later wizard finds in the stored preferences. Each test opens
 * a fresh wizard on two records, with preferences in a temporary folder. Toolbar actions and
 * dialog buttons run later on the event thread; the test waits for each dialog by its text,
 * answers it and lets the event thread settle before it checks fields, the wizard title and the
 * settings read back from the registry.
 */
package com.norridex.cumulus.ejp.webalbum.panels;

import static com.norridex.cumulus.ejp.webalbum.TestSupport.*;
import static org.junit.Assert.*;

import com.norridex.common.utils.ui.swing.widgets.FileSelectionField;
import com.norridex.cumulus.ejp.webalbum.OpenedWizard;
import com.norridex.cumulus.ejp.webalbum.WebAlbumEJP;
import com.norridex.cumulus.ejp.webalbum.store.ProjectSettings;
import com.norridex.cumulus.ejp.webalbum.store.WebAlbumSettings;
import com.norridex.cumulus.ejp.webalbum.tabs.FTP;
import com.norridex.cumulus.ejp.webalbum.tabs.Fields;
import com.norridex.cumulus.ejp.webalbum.tabs.General;
import com.norridex.cumulus.modules.ejpregistries.general.GeneralEJPRegistryImpl;
import com.norridex.cumulus.utils.JPack;

import java.awt.Dialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The project toolbar of page 1, the unsaved-changes prompt and what the preferences keep. */
public class ProjectsTest {
    /**
     * waitForDialog searches for this exact text, so it has to match the wizard's message word for
     * word.
     */
    private static final String PROMPT = "The project has unsaved changes. Save them?";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OpenedWizard wizard;

    @Before
    public void openWizard() throws Exception {
        // OpenedWizard.open leaves the preferences folder to the caller, so the folder is set
        // before the host is reset and the plug-in is loaded.
        usePrefsDir(tmp.getRoot());
        wizard = OpenedWizard.open(tmp.getRoot());
    }

    @After
    public void close() throws Exception {
        disposeWindows();
    }

    @Test
    public void saveAsAsksForAFreeNameAndSaveOverwrites() throws Exception {
        type(titleField(), "First");
        wizard.tool("Save Project As...");
        Dialog ask = waitForDialog("Save project as");
        JButton ok = find(ask, JButton.class, "OK");
        // OK stays disabled while the name is empty and turns on once a name is typed.
        assertFalse(ok.isEnabled());
        type(find(ask, JTextField.class, null), "Alpha");
        assertTrue(ok.isEnabled());
        OpenedWizard.answer("Save project as", "OK");
        // After saving, the wizard title carries the project name, and the stored project holds
        // the title typed before.
        assertEquals("Web Album - Alpha", wizard.dialog.getTitle());
        assertEquals("First", stored("Alpha").getTitle());

        wizard.tool("Save Project As...");
        ask = waitForDialog("Save project as");
        ok = find(ask, JButton.class, "OK");
        // Typing a name that is already stored keeps OK disabled, while a free name such as Beta
        // enables it; Cancel leaves the stored list as it was.
        type(find(ask, JTextField.class, null), "Alpha");
        assertFalse(ok.isEnabled());
        type(find(ask, JTextField.class, null), "Beta");
        assertTrue(ok.isEnabled());
        OpenedWizard.answer("Save project as", "Cancel");

        type(titleField(), "Second");
        type((JTextField) field(find(wizard.dialog, FTP.class, null), "serverNameField"), "ftp.example");
        // Save writes over the current project in place: the list still has only Alpha, now with
        // the new title and FTP server.
        wizard.tool("Save Project");
        // The test calls settle because Save opens no dialog to wait for.
        OpenedWizard.settle();
        assertEquals(Arrays.asList("Alpha"), stored().getProjectList().getProjectNames());
        assertEquals("Second", stored("Alpha").getTitle());
        assertEquals("ftp.example", stored("Alpha").getFTPServer());
    }

    @Test
    public void loadListsTheSavedProjectsNewStartsBlankDeleteRemoves() throws Exception {
        // With nothing stored, Load only shows a message.
        wizard.tool("Load Project...");
        OpenedWizard.answer("No saved project was found.", "OK");

        type(titleField(), "A");
        saveAs("Alpha");
        // New Project blanks the fields and drops the project name from the wizard title.
        wizard.tool("New Project");
        OpenedWizard.settle();
        assertEquals("", titleField().getText());
        assertEquals("Web Album", wizard.dialog.getTitle());
        type(titleField(), "B");
        saveAs("Beta");

        wizard.tool("Load Project...");
        JList list = find(waitForDialog("Load project"), JList.class, null);
        // The chooser lists the projects in the order they were saved.
        assertEquals(Arrays.asList("Alpha", "Beta"), items(list));
        load("Alpha");
        assertEquals("A", titleField().getText());
        assertEquals("Web Album - Alpha", wizard.dialog.getTitle());

        wizard.tool("Delete Project...");
        // Delete names the current project in its question. After Yes, the project is gone from
        // the stored list and the wizard falls back to a blank, unnamed project.
        OpenedWizard.answer("Delete the project \"Alpha\"?", "Yes");
        assertEquals(Arrays.asList("Beta"), stored().getProjectList().getProjectNames());
        assertEquals("", titleField().getText());
        assertEquals("Web Album", wizard.dialog.getTitle());
    }

    @Test
    public void changesAreAskedForOnNewLoadCancelAndStart() throws Exception {
        // The output folder is set on the event thread to a temporary folder, so the Start at the
        // end has somewhere to write index.html.
        final FileSelectionField output = (FileSelectionField) field(find(wizard.dialog, General.class, null), "fileSelectionField");
        final File album = tmp.newFolder("album");
        onEdt(new Callable<Object>() {
            public Object call() {
                output.setFile(album);
                return null;
            }
        });
        type(titleField(), "A");
        saveAs("Alpha");
        // Changing the title after saving is what makes the project count as changed.
        type(titleField(), "B");

        // Cancel in the prompt keeps the project on New and Load and the wizard open on Cancel
        wizard.tool("New Project");
        OpenedWizard.answer(PROMPT, "Cancel");
        wizard.tool("Load Project...");
        OpenedWizard.answer(PROMPT, "Cancel");
        press(wizard.dialog, "Cancel");
        OpenedWizard.answer(PROMPT, "Cancel");
        // After three Cancels, the wizard is still open with the unsaved title B and the name
        // Alpha.
        assertTrue(wizard.dialog.isShowing());
        assertEquals("B", titleField().getText());
        assertEquals("Web Album - Alpha", wizard.dialog.getTitle());

        // Yes saves first, No drops the changes
        wizard.tool("New Project");
        // Yes stores B in Alpha before New blanks the page.
        OpenedWizard.answer(PROMPT, "Yes");
        assertEquals("B", stored("Alpha").getTitle());
        assertEquals("", titleField().getText());
        type(titleField(), "C");
        wizard.tool("Load Project...");
        // No drops the change to C and goes on to the chooser; loading Alpha shows B again.
        OpenedWizard.answer(PROMPT, "No");
        waitForDialog("Load project");
        load("Alpha");
        assertEquals("B", titleField().getText());

        // on Start the run goes on after Cancel, and the project is recorded as the last used one
        type(titleField(), "D");
        press(wizard.dialog, "Start");
        // On Start, Cancel in the prompt does not stop the run. The progress dialog appears and
        // Alpha is recorded as the last used project. The unsaved D is not written, so the stored
        // title stays B.
        OpenedWizard.answer(PROMPT, "Cancel");
        waitForDialog("Creating the web album");
        assertEquals("Alpha", stored().getLastUsedProject());
        assertEquals("B", stored("Alpha").getTitle());
        final JButton close = find(wizard.dialog, JButton.class, "Close");
        // The run is done once Close is enabled, and only then is index.html checked in the output
        // folder.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return close.isEnabled();
            }
        });
        assertTrue(new File(album, "index.html").isFile());
    }

    @Test
    public void projectsAndTheLastUsedOneAreThereInANewWizard() throws Exception {
        type(titleField(), "A");
        saveAs("Alpha");
        wizard.tool("New Project");
        type(titleField(), "B");
        type((JTextField) field(find(wizard.dialog, FTP.class, null), "serverNameField"), "ftp.b");
        // Adds one field: on the event thread the second tab of the Add fields dialog is chosen
        // and the first entry of its list selected, and then OK is pressed.
        press(find(wizard.dialog, Fields.class, null), "Add...");
        final Dialog add = waitForDialog("Add fields");
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                find(add, JTabbedPane.class, null).setSelectedIndex(1);
                JList fields = find(add, JList.class, null);
                fields.setSelectedIndex(0);
                return null;
            }
        });
        OpenedWizard.answer("Add fields", "OK");
        saveAs("Beta");
        wizard.tool("Load Project...");
        waitForDialog("Load project");
        load("Alpha");
        // Cancel right after a load closes the wizard without a prompt, and the loaded Alpha is
        // still recorded as the last used project.
        press(wizard.dialog, "Cancel");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !wizard.dialog.isShowing();
            }
        });
        assertEquals("Alpha", stored().getLastUsedProject());

        // A second wizard on the same preferences folder sees both projects; loading Beta restores
        // its title, FTP server and the single added field.
        disposeWindows();
        wizard = OpenedWizard.open(tmp.getRoot());
        wizard.tool("Load Project...");
        JList list = find(waitForDialog("Load project"), JList.class, null);
        assertEquals(Arrays.asList("Alpha", "Beta"), items(list));
        load("Beta");
        assertEquals("B", titleField().getText());
        assertEquals("ftp.b", ((JTextField) field(find(wizard.dialog, FTP.class, null), "serverNameField")).getText());
        JTable table = find(find(wizard.dialog, Fields.class, null), JTable.class, null);
        assertEquals(1, table.getRowCount());
        assertEquals("Aperture", table.getValueAt(0, 0));
    }

    /**
     * Copies the list model's entries in order, so they can be compared with a plain list.
     */
    private static List<Object> items(JList list) {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            items.add(list.getModel().getElementAt(i));
        }
        return items;
    }

    /**
     * Reads the General tab's private title field by reflection.
     */
    private JTextField titleField() throws Exception {
        return (JTextField) field(find(wizard.dialog, General.class, null), "titleField");
    }

    /**
     * The text is set on the event thread and the call waits for it, so the next step sees the new
     * value.
     */
    private static void type(final JTextField f, final String text) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                f.setText(text);
                return null;
            }
        });
    }

    private void saveAs(String name) throws Exception {
        wizard.tool("Save Project As...");
        type(find(waitForDialog("Save project as"), JTextField.class, null), name);
        OpenedWizard.answer("Save project as", "OK");
    }

    /** Picks name in the showing project chooser and loads it. */
    private static void load(final String name) throws Exception {
        final JList list = find(waitForDialog("Load project"), JList.class, null);
        onEdt(new Callable<Object>() {
            public Object call() {
                list.setSelectedValue(name, false);
                return null;
            }
        });
        OpenedWizard.answer("Load project", "Load");
    }

    /** The plug-in's settings as stored in the preferences pack. */
    private static WebAlbumSettings stored() {
        // The settings are built anew from the registry on each call, so each assertion sees what
        // was stored last; the plug-in's preferences are keyed by its class name.
        return new WebAlbumSettings(new JPack(GeneralEJPRegistryImpl.getInstance().getPreferences(null, WebAlbumEJP.class.getName()).getData()));
    }

    private static ProjectSettings stored(String name) {
        return stored().getProjectList().getProjectSettings(name);
    }
}
