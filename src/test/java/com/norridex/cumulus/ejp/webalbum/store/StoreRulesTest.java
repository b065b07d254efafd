/*
 * Checks the store classes on their own, without any window. It covers a project list that looks
 * names up ignoring case, a record field list whose order is kept in its list pack, and the
 * defaults that project settings write into a pack. Each test works on packs made in memory and
 * reads them back through their bytes. This shows that the rules hold both for the live objects
 * and for what is read back.
 */
package com.norridex.cumulus.ejp.webalbum.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.norridex.cumulus.FieldDefinitions;
import com.norridex.cumulus.GUID;
import com.norridex.cumulus.ejp.webalbum.TestSupport;
import com.norridex.cumulus.utils.JPack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoreRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a project in a fresh record pack with only a name and a title.
     */
    private static ProjectSettings project(String name, String title) {
        ProjectSettings p = new ProjectSettings(JPack.newRecordPack());
        p.setName(name);
        p.setTitle(title);
        return p;
    }

    @Test
    public void projectListFindsByNameIgnoringCaseIgnoresListedNamesAndRemoves() throws Exception {
        ProjectList list = new ProjectList(JPack.newListPack());
        // Adding a second Trip is ignored: the names stay Trip and Home, the pack holds two items,
        // and the first Trip's title, "first", is kept.
        list.add(project("Trip", "first"));
        list.add(project("Home", "home"));
        list.add(project("Trip", "second"));
        assertEquals(Arrays.asList("Trip", "Home"), list.getProjectNames());
        assertEquals(2, list.getPack().countItems());

        // Read back from the bytes, a name in any letter case finds the project.
        ProjectList back = new ProjectList(new JPack(list.getPack().getData()));
        assertEquals("first", back.getProjectSettings("TRIP").getTitle());
        assertEquals("home", back.getProjectSettings("hOME").getTitle());
        assertEquals("first", back.getProjectSettings("trip").getTitle());

        // Removing a project changes the pack too, so a list built again from its bytes has only
        // Home and no longer finds Trip.
        back.remove(back.getProjectSettings("Trip"));
        assertEquals(Arrays.asList("Home"), back.getProjectNames());
        ProjectList again = new ProjectList(new JPack(back.getPack().getData()));
        assertEquals(Arrays.asList("Home"), again.getProjectNames());
        assertNull(again.getProjectSettings("Trip"));
        assertEquals("home", again.getProjectSettings("Home").getTitle());
    }

    /** UIDs in pack order; checks that getRecordFields() and the lookups agree with it. */
    private static List<String> order(RecordFieldList list) throws Exception {
        // Reads each item's GUID string straight from the pack, which is the order the list keeps.
        // It then checks that the field list and the lookup by UID return the same objects in that
        // order.
        List<String> uids = new ArrayList<String>();
        for (int i = 0; i < list.getPack().countItems(); i++) {
            uids.add(list.getPack().getPackageAt(i).getString(JPack.buildKey("GUID")));
        }
        List fields = list.getRecordFields();
        assertEquals(uids.size(), fields.size());
        for (int i = 0; i < uids.size(); i++) {
            assertEquals(uids.get(i), ((RecordField) fields.get(i)).getUID());
            assertSame(fields.get(i), list.getRecordField(uids.get(i)));
        }
        return uids;
    }

    @Test
    public void recordFieldListInsertsRemovesAndMovesInPackOrder() throws Exception {
        // The field definitions come from a one-record catalog, so the list gets real definitions
        // to insert.
        FieldDefinitions defs = TestSupport.collection(new File(tmp.getRoot(), "img"), 1, 8, 8)
                .getCatalog(0).getRecordLayout().getFieldDefinitions();
        String a = GUID.UID_REC_RECORD_NAME.toString(), b = GUID.UID_REC_NOTES.toString(), c = GUID.UID_REC_ASSET_NAME.toString(),
                d = GUID.UID_REC_ASSET_DATA_SIZE.toString();
        ProjectSettings settings = new ProjectSettings(JPack.newRecordPack());
        RecordFieldList list = settings.getRecordFieldList();
        // With a, b, c and d standing for definitions 0, 1, 3 and 4, the inserts give [a], then
        // [a, b], then [a, c, b], and d at 0 gives [d, a, c, b]. Inserting definition 0 again at 2
        // returns the existing field and leaves the order as it is.
        RecordField fa = list.insert(defs.getFieldDefinition(0), 0);
        RecordField fb = list.insert(defs.getFieldDefinition(1), 1);
        RecordField fc = list.insert(defs.getFieldDefinition(3), 1);
        RecordField fd = list.insert(defs.getFieldDefinition(4), 0);
        assertSame(fa, list.insert(defs.getFieldDefinition(0), 2));
        assertEquals("Asset Name", fc.getFieldName());
        assertEquals(Arrays.asList(d, a, c, b), order(list));

        // Each move is either one step or to an end. Moving b up gives [d, a, b, c], moving d down
        // gives [a, d, b, c], c to the top gives [c, a, d, b] and a to the end gives [c, d, b, a];
        // removing d then leaves [c, b, a].
        list.moveUp(fb);
        assertEquals(Arrays.asList(d, a, b, c), order(list));
        list.moveDown(fd);
        assertEquals(Arrays.asList(a, d, b, c), order(list));
        list.moveUpToTop(fc);
        assertEquals(Arrays.asList(c, a, d, b), order(list));
        list.moveDownToEnd(fa);
        assertEquals(Arrays.asList(c, d, b, a), order(list));
        list.remove(fd);
        assertEquals(Arrays.asList(c, b, a), order(list));

        // The order survives a round trip through the settings' bytes, and a list read back can
        // still be changed: a to the top gives [a, c, b], c down gives [a, b, c] and removing b
        // gives [a, c], which a second round trip keeps.
        RecordFieldList back = new ProjectSettings(new JPack(settings.getPack().getData())).getRecordFieldList();
        assertEquals(Arrays.asList(c, b, a), order(back));
        back.moveUpToTop(back.getRecordField(a));
        back.moveDown(back.getRecordField(c));
        back.remove(back.getRecordField(b));
        assertEquals(Arrays.asList(a, c), order(back));
        assertEquals(Arrays.asList(a, c), order(new RecordFieldList(new JPack(back.getPack().getData()))));
    }

    /** UIDs stored in upper case, as a host may write them: moves and removal still find the fields. */
    @Test
    public void recordFieldListMovesAndRemovesFieldsStoredWithUpperCaseUids() throws Exception {
        // The UIDs are written in upper case straight into the pack with no definitions, so moving
        // b up and then removing it shows that the list finds its fields by these stored strings.
        String a = GUID.UID_REC_RECORD_NAME.toString().toUpperCase(), b = GUID.UID_REC_NOTES.toString().toUpperCase();
        JPack pack = JPack.newListPack();
        for (String uid : new String[]{a, b}) {
            JPack field = JPack.newRecordPack();
            field.putString(JPack.buildKey("GUID"), uid);
            pack.insertPackageAt(pack.countItems(), field);
        }
        RecordFieldList list = new RecordFieldList(pack);
        list.moveUp(list.getRecordField(b));
        assertEquals(Arrays.asList(b, a), list.getRecordFieldNames());
        list.remove(list.getRecordField(b));
        assertEquals(Arrays.asList(a), list.getRecordFieldNames());
        // Removal also takes the item out of the pack passed in and leaves a's entry alone.
        assertEquals(1, pack.countItems());
        assertEquals(a, pack.getPackageAt(0).getString(JPack.buildKey("GUID")));
    }

    @Test
    public void projectSettingsWriteDefaultsBackAndKeepStoredValues() throws Exception {
        // Two keys are filled in before the settings are made. The constructor keeps both values
        // and writes a default for each other key checked, for example 6 under PLCl and 400x400
        // under SzSl.
        JPack pack = JPack.newRecordPack();
        pack.putInt(JPack.buildKey("PLRs"), 9);
        pack.putString(JPack.buildKey("SkNa"), "zest");
        new ProjectSettings(pack);
        assertEquals(9, pack.getInt(JPack.buildKey("PLRs")));
        assertEquals("zest", pack.getString(JPack.buildKey("SkNa")));
        assertEquals(6, pack.getInt(JPack.buildKey("PLCl")));
        assertEquals(1, pack.getInt(JPack.buildKey("MkSl")));
        assertEquals(0, pack.getInt(JPack.buildKey("EncU")));
        assertEquals(ProjectSettings.LINKMODE_TO_ORIGINALS_VIA_SCALED_IMAGES, pack.getInt(JPack.buildKey("LnkO")));
        assertEquals(7, pack.getInt(JPack.buildKey("QuaT")));
        assertEquals(21, pack.getInt(JPack.buildKey("FTPo")));
        assertEquals("400x400", pack.getString(JPack.buildKey("SzSl")));
        assertEquals("64x64", pack.getString(JPack.buildKey("SzTh")));
        // The output folder defaults to the absolute path of the working directory, and the list
        // stored under FiLt starts empty.
        assertEquals(new File("").getAbsolutePath(), pack.getString(JPack.buildKey("OutF")));
        assertEquals(GUID.UID_REC_RECORD_NAME, pack.getGUID(JPack.buildKey("ImOr")));
        assertEquals(0, pack.getPackage(JPack.buildKey("FiLt")).countItems());
    }
}
