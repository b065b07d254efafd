package com.norridex.cumulus.ejp.webalbum;

import static com.norridex.cumulus.ejp.webalbum.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.cumulus.Pack;
import com.norridex.cumulus.ejp.EJPContext;
import com.norridex.cumulus.ejp.webalbum.panels.WebAlbumGeneral;
import com.norridex.cumulus.ejp.webalbum.store.ProjectSettings;
import com.norridex.cumulus.ejp.webalbum.store.WebAlbumSettings;
import com.norridex.cumulus.modules.ejpregistries.EJPPreferencePanel;
import com.norridex.cumulus.modules.ejpregistries.general.GeneralEJPRegistryImpl;
import com.norridex.cumulus.ui.Application;
import com.norridex.cumulus.ui.MenuItem;
import com.norridex.cumulus.ui.RecordCollection;
import com.norridex.cumulus.utils.JPack;

import java.awt.Dialog;
import java.io.File;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebAlbumEJPTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The registry comes from getInstance and setUp does not reset it, so entries from earlier
     * tests may still be there; the first test therefore checks only the last entry.
     */
    private final GeneralEJPRegistryImpl registry = GeneralEJPRegistryImpl.getInstance();
    private WebAlbumEJP ejp;

    @Before
    public void setUp() {
        Application.reset();
        TestSupport.usePrefsDir(tmp.getRoot());
    }

    @After
    public void closeWindows() throws Exception {
        TestSupport.disposeWindows();
    }

    /** The host's part: opens rc (if any), adds menu item 2001 and loads the plug-in. */
    private MenuItem start(RecordCollection rc) {
        Application app = Application.getInstance();
        if (rc != null) {
            app.openRecordCollection(rc);
        }
        MenuItem item = app.getMenuBar().addMenuItem(2001);
        ejp = new WebAlbumEJP();
        // The plug-in is given the location it was loaded from, as the host would pass it;
        // initialize is the step that registers it and hooks up the menu item, which the first
        // test checks.
        ejp.initialize(new EJPContext(WebAlbumEJP.class.getProtectionDomain().getCodeSource().getLocation()));
        return item;
    }

    private RecordCollection records(int n) throws Exception {
        return TestSupport.collection(new File(tmp.getRoot(), "img"), n, 40, 30);
    }

    /** Chooses the menu item and answers the message it shows with OK. */
    private void chooseExpectingMessage(MenuItem item, String key) throws Exception {
        // The choice runs later on the event thread because the message it shows is modal and
        // would block this thread; the text is read from the plug-in's bundle, so the search
        // matches whatever the key holds.
        TestSupport.later(item::choose);
        Dialog message = TestSupport.waitForDialog(BundleHelper.getInstance(WebAlbumEJP.class.getClassLoader()).getStringFromBundle(key));
        TestSupport.press(message, "OK");
        TestSupport.waitFor(() -> !message.isShowing());
    }

    /** Chooses the menu item and returns the wizard's first page once the wizard shows. */
    private WebAlbumGeneral openWizard(MenuItem item) throws Exception {
        TestSupport.later(item::choose);
        return find(TestSupport.waitForDialog("Web album settings"), WebAlbumGeneral.class, null);
    }

    private void cancelWizard(WebAlbumGeneral page) throws Exception {
        Dialog wizard = (Dialog) page.getTopLevelAncestor();
        TestSupport.press(wizard, "Cancel");
        TestSupport.waitFor(() -> !wizard.isShowing());
    }

    @Test
    public void initializeRegistersSetsHandlerAndSelectionEnablesTheItem() throws Exception {
        RecordCollection rc = records(2);
        MenuItem item = start(rc);
        List registered = registry.getRegisteredEJPs();
        assertSame(ejp, registered.get(registered.size() - 1));
        assertNotNull(TestSupport.field(item, "actionHandler"));
        // Calling select() with no indices leaves nothing selected, and the item follows the
        // selection: it is disabled with none, enabled with record 1 and disabled again.
        rc.select();
        assertFalse(item.isEnabled());
        rc.select(1);
        assertTrue(item.isEnabled());
        rc.select();
        assertFalse(item.isEnabled());
    }

    @Test
    public void menuChoiceNeedsCollectionAndSelectionAndOpensWizardOnSelectedRecords() throws Exception {
        // With no collection open, the choice only shows the no-collection message.
        chooseExpectingMessage(start(null), "error.nocollection");

        // A second reset drops the first host, so the next start opens a collection of three
        // records with none selected yet.
        Application.reset();
        RecordCollection rc = records(3);
        MenuItem item = start(rc);
        chooseExpectingMessage(item, "error.noselection");

        // Selecting records 0 and 2 gives the wizard a collection of two that holds the same
        // record objects, in selection order.
        rc.select(0, 2);
        WebAlbumGeneral page = openWizard(item);
        RecordCollection got = page.getRecordCollection();
        assertEquals(2, got.countRecords());
        assertSame(rc.getRecord(0), got.getRecord(0));
        assertSame(rc.getRecord(2), got.getRecord(1));
        cancelWizard(page);
    }

    @Test
    public void preferencesPageShowsAndSavesLluPAndNextWizardOpensLastUsedProject() throws Exception {
        RecordCollection rc = records(1);
        MenuItem item = start(rc);
        // The stored settings pack has one project, Trip, recorded as the last used one; the
        // registry gets a pack built from its data.
        WebAlbumSettings stored = new WebAlbumSettings(JPack.newRecordPack());
        ProjectSettings trip = new ProjectSettings(JPack.newRecordPack());
        trip.setName("Trip");
        trip.setTitle("Trip album");
        stored.getProjectList().add(trip);
        stored.setLastUsedProject("Trip");
        registry.setPreferences(null, ejp.getID(), new Pack(stored.getPack().getData()));
        int key = Pack.buildKey("LluP");

        Pack prefs = registry.getPreferences(null, ejp.getID());
        EJPPreferencePanel page = ejp.getPreferencePanel();
        // The first check box of the panel shows the value stored under LluP. It starts cleared,
        // and once it is checked, savePreferences writes 1 into the same pack.
        JCheckBox box = find(page.getPanel(prefs), JCheckBox.class, null);
        assertFalse(box.isSelected());
        box.setSelected(true);
        page.savePreferences();
        assertEquals(1, prefs.getInt(key));
        // Storing the pack back lets a second panel read the saved value, and the wizard opened
        // next loads Trip, the last used project, with its title.
        registry.setPreferences(null, ejp.getID(), prefs);

        Pack prefs2 = registry.getPreferences(null, ejp.getID());
        EJPPreferencePanel page2 = ejp.getPreferencePanel();
        JCheckBox box2 = find(page2.getPanel(prefs2), JCheckBox.class, null);
        assertTrue(box2.isSelected());

        rc.selectAll();
        WebAlbumGeneral wizardPage = openWizard(item);
        assertEquals("Trip", wizardPage.getProjectSettings().getName());
        assertEquals("Trip album", wizardPage.getProjectSettings().getTitle());
        cancelWizard(wizardPage);

        // Clearing the box again writes 0, so the value is stored both ways.
        box2.setSelected(false);
        page2.savePreferences();
        assertEquals(0, prefs2.getInt(key));
    }
}
