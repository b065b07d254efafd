/*
 * Runs CopyAssets end to end on collections of generated JPEGs with small hand-written skins. The
 * tests check the output folders, the page text, the scaled image sizes and the run's messages.
 * store() makes a fresh output folder and points a settings store at the skin. run() creates a
 * non-modal wizard dialog as parent, starts the run, waits until it is done and copies the
 * messages. out and messages are replaced by each run, so read, count and assertSize always refer
 * to the latest run. The default locale is set to US for each test and restored after it.
 */
package com.norridex.cumulus.ejp.webalbum.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norridex.common.utils.ui.swing.wizards.WizardDialog;
import com.norridex.common.utils.ui.swing.wizards.WizardManager;
import com.norridex.cumulus.CumulusSession;
import com.norridex.cumulus.FieldDefinition;
import com.norridex.cumulus.GUID;
import com.norridex.cumulus.Record;
import com.norridex.cumulus.ejp.webalbum.TestSupport;
import com.norridex.cumulus.ejp.webalbum.store.ProjectSettings;
import com.norridex.cumulus.ejp.webalbum.store.SettingsStore;
import com.norridex.cumulus.ejp.webalbum.store.WebAlbumSettings;
import com.norridex.cumulus.ui.RecordCollection;
import com.norridex.cumulus.utils.JPack;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The album run through CopyAssets, started and awaited as DoWorkPanel does, on records of the host stand-in. */
public class AlbumRunTest {

    /**
     * Field ids passed to setFieldValue, to the sorting setting and to the record field list
     * below.
     */
    private static final GUID ORIGINAL_DATE = new GUID("{e174b821-623c-476b-a2bc-173725585e0a}");
    private static final GUID FLASH_MODE = new GUID("{c8be2dca-f341-11d3-901c-0080ad80c556}");
    /**
     * For each cell the index template prints the closeup and thumbnail paths in brackets, then a
     * back link and a more link only where those pages exist.
     */
    private static final String LINKS = "<wa:rowiterator><wa:coliterator>[$closeupPath $thumbPath]</wa:coliterator></wa:rowiterator>"
            + "<wa:if exists=\"previousIndexPage\">back=$previousIndexPage</wa:if><wa:if exists=\"nextIndexPage\">more=$nextIndexPage</wa:if>";
    /**
     * The slide template prints previous and next links where present, the image path and, only if
     * present, the original's path.
     */
    private static final String SLIDE = "<wa:if exists=\"previousPage\">prev=$previousPage </wa:if><wa:if exists=\"nextPage\">next=$nextPage </wa:if>"
            + "img=$imagePath<wa:if exists=\"originalPath\"> orig=$originalPath</wa:if>";
    /**
     * Prints each cell's label followed by a semicolon; the labels here are the image file names.
     */
    private static final String LABELS = "<wa:rowiterator><wa:coliterator>$label;</wa:coliterator></wa:rowiterator>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File out;
    private List messages;
    private Locale locale;

    /** Data sizes and dates are formatted in the default locale. */
    @Before
    public void usLocale() {
        // The previous default is kept so restoreLocale can put it back.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void linkMode0ToOriginals() throws Exception {
        checkLinkMode(0);
    }

    @Test
    public void linkMode1ToOriginalsViaSlides() throws Exception {
        checkLinkMode(1);
    }

    @Test
    public void linkMode2ToScaledImagesOnly() throws Exception {
        checkLinkMode(2);
    }

    /** 3 images at 1 x 2, with and without "make slides": folders, both index pages, links, slide pages. */
    private void checkLinkMode(int mode) throws Exception {
        File skin = skin(LINKS, SLIDE);
        // Each mode runs twice, first without slides and then with them, on 3 images of 60x40 in a
        // 1 row by 2 column layout, which gives two index pages.
        for (int s = 0; s < 2; s++) {
            boolean slides = s == 1;
            String run = "mode " + mode + (slides ? " with" : " without") + " slides: ";
            run(TestSupport.collection(tmp.newFolder(), 3, 60, 40), skin, settings(mode, slides, 1, 2));
            // Slide pages are written when slides are on or in mode 1, even if slides are off.
            boolean pages = slides || mode == 1;
            String[] closeup = new String[4];
            for (int i = 1; i <= 3; i++) {
                // The closeup link targets the slide page when there are pages, otherwise the
                // original in mode 0 or the scaled image otherwise; for example, mode 2 without
                // slides gives slides/img1.jpg.
                closeup[i] = pages ? "slides/img" + i + ".jpg.html" : (mode == 0 ? "origs/img" : "slides/img") + i + ".jpg";
                assertTrue(run + closeup[i], new File(out, closeup[i]).isFile());
                assertTrue(run + i, new File(out, "thumbs/img" + i + ".jpg").isFile());
            }
            // Page one holds img1 and img2 and links on to index-1.html; page two holds img3 and
            // links back; there is no third page.
            assertEquals(run, "[" + closeup[1] + " thumbs/img1.jpg][" + closeup[2] + " thumbs/img2.jpg]more=index-1.html", read("index.html"));
            assertEquals(run, "[" + closeup[3] + " thumbs/img3.jpg]back=index.html", read("index-1.html"));
            assertFalse(run, new File(out, "index-2.html").exists());
            // Originals are copied in every mode but 2, and scaled slide images are written in
            // every mode but 0.
            assertEquals(run + "origs", mode == 2 ? 0 : 3, count("origs", ".jpg"));
            assertEquals(run + "slide images", mode == 0 ? 0 : 3, count("slides", ".jpg"));
            assertEquals(run + "slide pages", pages ? 3 : 0, count("slides", ".html"));
            for (int i = 1; pages && i <= 3; i++) {
                // From the slides folder the image path starts with ../. For example, mode 1 and
                // image 2 gives "prev=img1.jpg.html next=img3.jpg.html img=../slides/img2.jpg
                // orig=../origs/img2.jpg".
                String image = (mode == 0 ? "origs/img" : "slides/img") + i + ".jpg";
                assertTrue(run + image, new File(out, image).isFile());
                assertEquals(run, (i > 1 ? "prev=img" + (i - 1) + ".jpg.html " : "") + (i < 3 ? "next=img" + (i + 1) + ".jpg.html " : "")
                        + "img=../" + image + (mode == 1 ? " orig=../origs/img" + i + ".jpg" : ""), read("slides/img" + i + ".jpg.html"));
            }
        }
    }

    @Test
    public void rotationCodes1And3SwapSlideAndThumbnailSides() throws Exception {
        // Three 80x40 images; the first two get rotation codes 1 and 3, and the third keeps none.
        RecordCollection records = TestSupport.collection(tmp.newFolder(), 3, 80, 40);
        records.getRecord(0).setFieldValue(GUID.UID_REC_THUMBNAIL_ROTATION, 1);
        records.getRecord(1).setFieldValue(GUID.UID_REC_THUMBNAIL_ROTATION, 3);
        ProjectSettings settings = settings(1, true, 1, 3);
        settings.setSlidesSize("60x30");
        settings.setThumbnailSize("20x10");
        run(records, skin(LABELS, ""), settings);
        for (int i = 1; i <= 2; i++) {
            // With the sides swapped a rotated image counts as 40x80; fitting 60x30 gives 15x30
            // (height bound), and fitting 20x10 gives 5x10.
            assertSize(15, 30, "slides/img" + i + ".jpg");
            assertSize(5, 10, "thumbs/img" + i + ".jpg");
        }
        // The unrotated 80x40 image fits the boxes exactly at 60x30 and 20x10.
        assertSize(60, 30, "slides/img3.jpg");
        assertSize(20, 10, "thumbs/img3.jpg");
    }

    /** Ascending: values first (img2 < img4 < img1), the record without one (img3) last; reversed the other way round. */
    @Test
    public void sortsByStringIntegerAndDateReversedAndWithMissingValues() throws Exception {
        GUID[] fields = {GUID.UID_REC_NOTES, GUID.UID_REC_ASSET_DATA_SIZE, ORIGINAL_DATE};
        // One row per field, giving the values for img1, img2 and img4; img3 gets null. The order
        // a < B < c shows strings compare regardless of case.
        Object[][] values = {{"c", "a", "B"}, {30, 5, 20}, {new Date(3000000), new Date(1000), new Date(20000)}};
        File skin = skin(LABELS, "");
        for (int f = 0; f < fields.length; f++) {
            RecordCollection records = TestSupport.collection(tmp.newFolder(), 4, 8, 8);
            records.getRecord(0).setFieldValue(fields[f], values[f][0]);
            records.getRecord(1).setFieldValue(fields[f], values[f][1]);
            records.getRecord(2).setFieldValue(fields[f], null);
            records.getRecord(3).setFieldValue(fields[f], values[f][2]);
            for (int r = 0; r < 2; r++) {
                ProjectSettings settings = settings(0, false, 1, 4);
                settings.setSortingField(fields[f]);
                settings.setSortingReversed(r == 1);
                run(records, skin, settings);
                // Ascending is img2, img4, img1, then img3 without a value; reversed is the exact
                // opposite, with img3 first.
                assertEquals(fields[f] + " reversed " + (r == 1), r == 1 ? "img3.jpg;img1.jpg;img4.jpg;img2.jpg;" : "img2.jpg;img4.jpg;img1.jpg;img3.jpg;",
                        read("index.html"));
            }
        }
    }

    @Test
    public void skinResourcesStyleSheetAndTextsReachTheAlbum() throws Exception {
        // The index template uses a text from texts.properties and the style path; the slide
        // template uses only the style path.
        File skin = skin("$text.greeting <link href=\"$stylePath\">", "<link href=\"$stylePath\">");
        write(skin, "texts.properties", "greeting=Hello album");
        write(skin, "res/js/menu.js", "var m;");
        write(skin, "styles/dark.css", "body{}");
        // One image per page, so two images give index.html, index-1.html and a slide page for
        // each.
        ProjectSettings settings = settings(0, true, 1, 1);
        settings.setSkinStyle("dark");
        run(TestSupport.collection(tmp.newFolder(), 2, 8, 8), skin, settings);
        // The skin's res tree is copied as is, and the chosen style sheet lands in res; slide
        // pages reach it through ../.
        assertEquals("var m;", read("res/js/menu.js"));
        assertEquals("body{}", read("res/dark.css"));
        assertEquals("Hello album <link href=\"res/dark.css\">", read("index.html"));
        assertEquals("<link href=\"../res/dark.css\">", read("slides/img1.jpg.html"));
        // written after the slide pages of the first index page
        assertEquals("Hello album <link href=\"res/dark.css\">", read("index-1.html"));
    }

    @Test
    public void plainSkinFieldIteratorShowsSizeWidthDateAndStringListValues() throws Exception {
        // Two 8x8 images, with the plain skin read from src/main/skins/plain relative to the
        // working folder.
        RecordCollection records = TestSupport.collection(tmp.newFolder(), 2, 8, 8);
        Record first = records.getRecord(0);
        first.setFieldValue(GUID.UID_REC_ASSET_DATA_SIZE, 20000);
        first.setFieldValue(GUID.UID_REC_WIDTH, 8.5);
        first.setFieldValue(GUID.UID_REC_HORIZONTAL_RESOLUTION, 300.0);
        first.setFieldValue(ORIGINAL_DATE, new GregorianCalendar(2021, Calendar.MARCH, 4, 5, 6, 7).getTime());
        first.setFieldValue(FLASH_MODE, 1);
        records.getRecord(1).setFieldValue(GUID.UID_REC_ASSET_DATA_SIZE, 20000000);
        SettingsStore store = store(records, new File("src/main/skins/plain"));
        ProjectSettings settings = settings(2, true, 1, 2);
        GUID[] fields = {GUID.UID_REC_ASSET_DATA_SIZE, GUID.UID_REC_WIDTH, ORIGINAL_DATE, FLASH_MODE};
        for (int i = 0; i < fields.length; i++) {
            // The four fields are taken from the store's map by their GUID strings and inserted at
            // positions 0 to 3 of the record field list.
            settings.getRecordFieldList().insert((FieldDefinition) store.getGuid2FieldDefinition().get(fields[i].toString()), i);
        }
        run(store, settings);
        String slide = read("slides/img1.jpg.html");
        // 20000 bytes / 1024 = 19.53 kB; width 8.5 at resolution 300 shows as 2550; the date uses
        // the US short format; flash value 1 shows as Flash fired.
        assertTrue(slide, slide.contains("<th>Data Size</th><td>19.53 kB</td>"));
        assertTrue(slide, slide.contains("<th>Width</th><td>2550</td>"));
        assertTrue(slide, slide.contains("<th>Date Time Original</th><td>3/4/21 5:06:07"));
        assertTrue(slide, slide.contains("<th>Flash Mode</th><td>Flash fired</td>"));
        slide = read("slides/img2.jpg.html");
        // 20000000 / 1048576 = 19.07 MB; img2 has no flash value, so its row is left out.
        assertTrue(slide, slide.contains("<th>Data Size</th><td>19.07 MB</td>"));
        assertFalse(slide, slide.contains("Flash Mode"));
    }

    @Test
    public void anAssetThatCannotBeConvertedIsListedWhileTheOthersAreWritten() throws Exception {
        File dir = tmp.newFolder();
        // bad.jpg holds plain text, so it cannot be converted as an image.
        File bad = new File(dir, "bad.jpg");
        Files.write(bad.toPath(), "no image".getBytes(StandardCharsets.UTF_8));
        RecordCollection records = CumulusSession.catalogFiles(TestSupport.writeJpeg(dir, "img1.jpg", 8, 8, Color.RED), bad,
                TestSupport.writeJpeg(dir, "img3.jpg", 8, 8, Color.BLUE));
        final CopyAssets copyAssets = run(records, skin(LABELS, ""), settings(0, false, 1, 3));
        final String header = CopyAssets.bundleHelper.getStringFromBundle("message.error.assets");
        // the list may follow right after done is set
        TestSupport.waitFor(() -> {
            // The current messages keep being appended until the header and at least one line
            // after it are present.
            messages.addAll(copyAssets.getMessages());
            return messages.indexOf(header) >= 0 && messages.indexOf(header) + 1 < messages.size();
        });
        // The line after the header names the asset that failed.
        assertTrue(messages.toString(), ((String) messages.get(messages.indexOf(header) + 1)).contains("bad.jpg"));
        assertEquals("img1.jpg;img3.jpg;", read("index.html"));
        String[] written = {"img1.jpg", "img3.jpg"};
        // Only the two good images reach origs and thumbs; the names are sorted because File.list
        // order is unspecified.
        assertArrayEquals(written, sorted(new File(out, "origs").list()));
        assertArrayEquals(written, sorted(new File(out, "thumbs").list()));
    }

    @Test
    public void noRowCountPutsAllImagesOnOnePage() throws Exception {
        // Zero rows puts all 3 images on one page even with 2 columns.
        run(TestSupport.collection(tmp.newFolder(), 3, 8, 8), skin(LABELS, ""), settings(0, false, 0, 2));
        assertEquals("img1.jpg;img2.jpg;img3.jpg;", read("index.html"));
        assertFalse(new File(out, "index-1.html").exists());
    }

    @Test
    public void anImageSizeWithoutXEndsTheRunWithTheError() throws Exception {
        ProjectSettings settings = settings(0, false, 1, 3);
        // A slide size without an x ends the run with exactly one message, which starts with the
        // work error text.
        settings.setSlidesSize("800");
        run(TestSupport.collection(tmp.newFolder(), 1, 8, 8), skin(LABELS, ""), settings);
        assertEquals(messages.toString(), 1, messages.size());
        assertTrue(messages.toString(), ((String) messages.get(0)).startsWith(AlbumRun.text("message.work.error", "")));
    }

    /**
     * Builds a ProjectSettings on a new record pack with the given link mode, slides flag and
     * layout.
     */
    private ProjectSettings settings(int linkMode, boolean slides, int rows, int cols) {
        ProjectSettings settings = new ProjectSettings(JPack.newRecordPack());
        settings.setLinkMode(linkMode);
        settings.setMakeSlides(slides);
        settings.setLayoutRows(rows);
        settings.setLayoutCols(cols);
        return settings;
    }

    private SettingsStore store(RecordCollection records, File skin) throws Exception {
        SettingsStore store = new SettingsStore(records, new WebAlbumSettings(JPack.newRecordPack()));
        // Each store gets a fresh output folder, and out is replaced by it.
        out = tmp.newFolder();
        store.setOutputFolder(out);
        store.setSkinFolder(skin);
        return store;
    }

    private CopyAssets run(RecordCollection records, File skin, ProjectSettings settings) throws Exception {
        return run(store(records, skin), settings);
    }

    private CopyAssets run(SettingsStore store, ProjectSettings settings) throws Exception {
        // The parent dialog is created on the event dispatch thread, with the modal flag false.
        WizardDialog dialog = TestSupport.onEdt(() -> new WizardDialog(null, false, "Web Album", new WizardManager()));
        CopyAssets copyAssets = new CopyAssets(dialog, store, settings);
        copyAssets.go();
        TestSupport.waitFor(copyAssets::isDone);
        // The messages are copied so later polling can append to this list.
        messages = new ArrayList(copyAssets.getMessages());
        return copyAssets;
    }

    private File skin(String index, String slide) throws Exception {
        File skin = tmp.newFolder();
        write(skin, "index.htt", index);
        write(skin, "slide.htt", slide);
        return skin;
    }

    private static void write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(out, path).toPath()), StandardCharsets.UTF_8);
    }

    private int count(String dir, String suffix) {
        // Counts the entries of the output subfolder whose names end with the suffix.
        return new File(out, dir).list((d, name) -> name.endsWith(suffix)).length;
    }

    private void assertSize(int width, int height, String path) throws Exception {
        BufferedImage image = ImageIO.read(new File(out, path));
        // Width and height are compared as one "WxH" string, so a failure shows both.
        assertEquals(path, width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    private static String[] sorted(String[] names) {
        // Sorts in place and returns the same array.
        Arrays.sort(names);
        return names;
    }
}
