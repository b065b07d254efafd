/*
 * Opens the web album wizard through a host application menu item and checks that the General
 * tab's controls and a skin's hints.jap reach the project settings. location() builds a plugin
 * folder whose skins sit beside a classes folder: plain copied from the shipped skin, and zest
 * with two styles and its own hints. Choosing zest applies its hints at once. The test then sets
 * every control, presses Start, declines saving, and waits for Close to become enabled. Finally it
 * reads the PROJECT and SETTINGS entries of the wizard manager's data map by reflection.
 */
package com.norridex.cumulus.ejp.webalbum.tabs;

import static com.norridex.cumulus.ejp.webalbum.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norridex.common.utils.ui.swing.widgets.FileSelectionField;
import com.norridex.cumulus.FieldDefinition;
import com.norridex.cumulus.GUID;
import com.norridex.cumulus.ejp.EJPContext;
import com.norridex.cumulus.ejp.webalbum.TestSupport;
import com.norridex.cumulus.ejp.webalbum.WebAlbumEJP;
import com.norridex.cumulus.ejp.webalbum.panels.WebAlbumGeneral;
import com.norridex.cumulus.ejp.webalbum.store.ProjectSettings;
import com.norridex.cumulus.ejp.webalbum.store.SettingsStore;
import com.norridex.cumulus.ui.Application;
import com.norridex.cumulus.ui.RecordCollection;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

public class GeneralTabTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        TestSupport.disposeWindows();
    }

    /** A code location whose parent holds skins/plain (the shipped one) and skins/zest (hints, two styles). */
    private File location() throws Exception {
        // The returned classes folder is never created; only its parent matters, since the skins
        // are looked up beside it.
        File root = tmp.newFolder("plugin");
        // The shipped skins lie in the parent of the folder or jar that WebAlbumEJP was loaded
        // from.
        Path shipped = new File(WebAlbumEJP.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile()
                .toPath().resolve("skins/plain");
        Path plain = root.toPath().resolve("skins/plain"), zest = root.toPath().resolve("skins/zest");
        Files.createDirectories(plain.resolve("styles"));
        Files.createDirectories(zest.resolve("styles"));
        for (String f : new String[] {"hints.jap", "index.htt", "slide.htt", "texts.properties", "styles/plain.css"}) {
            Files.copy(shipped.resolve(f), plain.resolve(f));
        }
        // zest gets no copy of plain.css or of the shipped hints; it has its own hints and two
        // style sheets instead.
        for (String f : new String[] {"index.htt", "slide.htt", "texts.properties"}) {
            Files.copy(shipped.resolve(f), zest.resolve(f));
        }
        Files.write(zest.resolve("styles/light.css"), "body{}".getBytes());
        Files.write(zest.resolve("styles/dark.css"), "body{}".getBytes());
        // Hint values: 2 rows, 5 columns, 80x80 thumbnails, 400x400 images, no slides and the dark
        // style, as asserted after the skin switch.
        Files.write(zest.resolve("hints.jap"), "rows=2\ncols=5\nthumbsize=80x80\nimagesize=400x400\nslides=false\nstyle=dark.css\n".getBytes());
        return new File(root, "classes");
    }

    @Test
    public void controlsAndSkinHintsReachTheProjectSettingsOfPageTwo() throws Exception {
        Application.reset();
        TestSupport.usePrefsDir(tmp.getRoot());
        // A collection of 2 generated 40x30 images, opened in the application before the plugin is
        // initialized.
        RecordCollection rc = TestSupport.collection(tmp.newFolder("img"), 2, 40, 30);
        File out = tmp.newFolder("out");
        Application app = Application.getInstance();
        app.openRecordCollection(rc);
        // The same menu id is looked up and chosen below to open the wizard.
        app.getMenuBar().addMenuItem(2001);
        File location = location();
        // The plugin is given the classes folder URL, and it finds the skins beside that folder.
        new WebAlbumEJP().initialize(new EJPContext(location.toURI().toURL()));
        rc.selectAll();
        // later() makes the choice away from this thread, so the test can go on to wait for the
        // wizard dialog.
        TestSupport.later(app.getMenuBar().findMenuItem(2001)::choose);
        Dialog wizard = TestSupport.waitForDialog("Web album settings");
        WebAlbumGeneral page = TestSupport.find(wizard, WebAlbumGeneral.class, null);
        General general = TestSupport.find(wizard, General.class, null);

        // The style is first set to light; the zest hint carries style=dark.css, so the switch
        // must replace it with dark, without the extension.
        TestSupport.onEdt(() -> {
            page.getProjectSettings().setSkinStyle("light"); // kept on the skin change unless the hint applies
            ((JComboBox) field(general, "jComboBoxSkin")).setSelectedItem("zest");
            return null;
        });
        // The hints are already in the settings once the event dispatch thread call returns.
        ProjectSettings hinted = page.getProjectSettings();
        assertEquals("zest", hinted.getSkinName());
        assertEquals("dark", hinted.getSkinStyle());
        assertEquals(2, hinted.getLayoutRows());
        assertEquals(5, hinted.getLayoutCols());
        assertEquals("80x80", hinted.getThumbnailSize());
        assertEquals("400x400", hinted.getSlidesSize());
        assertFalse(hinted.makeSlides());

        // Each doClick toggles a box; makeSlides goes from the hinted false to true. The quality
        // combos are set by index, and the stored qualities equal those indices.
        TestSupport.onEdt(() -> {
            ((JTextField) field(general, "titleField")).setText("Summer");
            ((FileSelectionField) field(general, "fileSelectionField")).setFile(out);
            ((AbstractButton) field(general, "makeSlides")).doClick();
            ((AbstractButton) field(general, "encodeURL")).doClick();
            ((AbstractButton) field(general, "linkOriginals")).doClick();
            ((JComboBox) field(general, "jComboBoxThumbs")).setSelectedItem("120x120");
            ((JComboBox) field(general, "thumbQualCombo")).setSelectedIndex(3);
            ((JComboBox) field(general, "jComboBoxSlides")).setSelectedItem("800x800");
            ((JComboBox) field(general, "slidesQualCombo")).setSelectedIndex(9);
            ((JTextField) field(general, "cols")).setText("7");
            ((JTextField) field(general, "rows")).setText("6");
            // The chooser's items are FieldDefinitions; the one named Data Size is later stored as
            // UID_REC_ASSET_DATA_SIZE.
            JComboBox sort = (JComboBox) field(general, "sortingFieldChooser");
            for (int i = 0; i < sort.getItemCount(); i++) {
                if (((FieldDefinition) sort.getItemAt(i)).getName().equals("Data Size")) {
                    sort.setSelectedIndex(i);
                }
            }
            ((AbstractButton) field(general, "reverse")).doClick();
            ((JComboBox) field(general, "jComboBoxStyle")).setSelectedItem("light");
            return null;
        });
        // Start asks about unsaved changes; after No the run goes on, and an enabled Close button
        // marks its end.
        TestSupport.press(wizard, "Start");
        TestSupport.press(TestSupport.waitForDialog("unsaved changes"), "No");
        TestSupport.waitFor(() -> {
            JButton close = TestSupport.find(wizard, JButton.class, "Close");
            return close != null && close.isEnabled();
        });

        // The wizard manager's data map is read by reflection; it holds the project settings under
        // PROJECT and the settings store under SETTINGS.
        Map data = (Map) field(field(page, "wizardManager"), "data");
        ProjectSettings p = (ProjectSettings) data.get("PROJECT");
        assertEquals("Summer", p.getTitle());
        // The project keeps the output as an absolute path string, while the store keeps it as a
        // File.
        assertEquals(out.getAbsolutePath(), p.getOutputFile());
        assertTrue(p.makeSlides());
        assertTrue(p.encodeURL());
        assertEquals(ProjectSettings.LINKMODE_TO_ORIGINALS, p.getLinkMode());
        assertEquals("120x120", p.getThumbnailSize());
        assertEquals(3, p.getThumbnailQuality());
        assertEquals("800x800", p.getSlidesSize());
        assertEquals(9, p.getSlidesQuality());
        assertEquals(7, p.getLayoutCols());
        assertEquals(6, p.getLayoutRows());
        assertEquals(GUID.UID_REC_ASSET_DATA_SIZE, p.getSortingField());
        assertTrue(p.isSortingReversed());
        assertEquals("zest", p.getSkinName());
        // The style picked by the user stays light, while the hint only applied at the skin
        // switch.
        assertEquals("light", p.getSkinStyle());
        SettingsStore store = (SettingsStore) data.get("SETTINGS");
        assertEquals(new File(location.getParentFile(), "skins/zest"), store.getSkinFolder());
        assertEquals(out, store.getOutputFolder());
        // The test waits until the dialog is hidden before the windows are disposed.
        TestSupport.press(wizard, "Close");
        TestSupport.waitFor(() -> !wizard.isShowing());
    }
}
