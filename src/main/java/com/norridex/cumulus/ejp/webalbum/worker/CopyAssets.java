/*
 * Builds a browsable HTML album from the records of a record collection. For each record it copies
 * the original and/or converts a scaled slide and a thumbnail JPEG into the origs, slides and
 * thumbs folders under the output root. It then fills the skin's index.htt and slide.htt templates
 * into index and slide pages, and it can upload the result over FTP. go() runs the work on a
 * background SwingWorker while callers on another thread poll getCurrent, getLengthOfTask, isDone,
 * getMessages, getRecordName and getThumbnail, or call stop. For that reason current, done and
 * canceled are volatile and messages is locked. Templates go through Parser, which relies on
 * Elements and AttributeTokenizer to find wa: tags and <% %> scriptlets and evaluates the
 * scriptlets with a BeanShell interpreter.
 */
package com.norridex.cumulus.ejp.webalbum.worker;

import bsh.EvalError;
import bsh.Interpreter;

import com.norridex.common.utils.caching.MemorySensitiveCache;
import com.norridex.common.utils.concurrency.SwingWorker;
import com.norridex.common.utils.io.FileCopier;
import com.norridex.common.utils.io.ftp.FtpBean;
import com.norridex.common.utils.io.ftp.FtpException;
import com.norridex.common.utils.log.Logging;
import com.norridex.common.utils.obj.Str;
import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.common.utils.ui.swing.wizards.WizardDialog;
import com.norridex.cumulus.Asset;
import com.norridex.cumulus.Catalog;
import com.norridex.cumulus.CatalogCollection;
import com.norridex.cumulus.Categories;
import com.norridex.cumulus.CumulusException;
import com.norridex.cumulus.Field;
import com.norridex.cumulus.FieldDefinition;
import com.norridex.cumulus.FieldDefinitions;
import com.norridex.cumulus.Fields;
import com.norridex.cumulus.GUID;
import com.norridex.cumulus.InputDataStream;
import com.norridex.cumulus.Layout;
import com.norridex.cumulus.OutputDataStream;
import com.norridex.cumulus.Pixmap;
import com.norridex.cumulus.Record;
import com.norridex.cumulus.ejp.webalbum.store.ProjectSettings;
import com.norridex.cumulus.ejp.webalbum.store.RecordField;
import com.norridex.cumulus.ejp.webalbum.store.RecordFieldList;
import com.norridex.cumulus.ejp.webalbum.store.SettingsStore;
import com.norridex.cumulus.ui.RecordCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class CopyAssets {

    private static final Logger log = Logging.getLogger(CopyAssets.class);
    /**
     * Sentinel that WorkingEntry.getValue returns, and the caches store, for a field without a
     * value. A cached miss can then be told apart from an absent cache entry (null), and the
     * string getters turn it into "".
     */
    private static Object NOTHING = new Object();
    /**
     * Shared default-pattern formatter that getDateValue uses to turn Date field values into
     * strings; being static, every entry uses the same instance.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat();

    /**
     * Field IDs for the record metadata read by WorkingEntry's getters. getValue first checks them
     * against the record catalog's field definitions, so a catalog without one of these fields
     * yields no value.
     */
    private static final GUID GUID_REC_ORIGINAL_DATE = new GUID("{e174b821-623c-476b-a2bc-173725585e0a}");
    private static final GUID GUID_REC_FLASH_MODE = new GUID("{c8be2dca-f341-11d3-901c-0080ad80c556}");
    private static final GUID GUID_REC_FOCAL_LENGTH = new GUID("{af4b2e56-5f6a-11d2-8f20-0000c0e166dc}");
    private static final GUID GUID_REC_EXPOSURE_TIME = new GUID("{b78bb348-3cd2-464f-a420-49bfd694fffa}");
    private static final GUID GUID_REC_APERTURE = new GUID("{c8be2dc5-f341-11d3-901c-0080ad80c556}");
    private static final GUID GUID_REC_METERING_MODE = new GUID("{c8be2dd0-f341-11d3-901c-0080ad80c556}");
    private static final GUID GUID_REC_CAMERA_MAKER = new GUID("{af4b2e4d-5f6a-11d2-8f20-0000c0e166dc}");
    private static final GUID GUID_REC_CAMERA_MODEL = new GUID("{af4b2e4e-5f6a-11d2-8f20-0000c0e166dc}");
    private static final GUID GUID_REC_SUBJECT_DISTANCE = new GUID("{af4b2e55-5f6a-11d2-8f20-0000c0e166dc}");

    /**
     * Selects how buildSingleFileMap fills variables. Thumbnail mode is for a cell of an index
     * page. Slide mode is for a slide page one folder down, which needs a "../" prefix and
     * previous/next links.
     */
    private static final int SINGLE_FILE_MODE_THUMBNAIL = 0;
    private static final int SINGLE_FILE_MODE_SLIDE = 1;

    /**
     * Estimated number of progress units. The worker advances current toward it, and checkForDone
     * caps current at it.
     */
    private int lengthOfTask;
    /**
     * Written by the worker thread and read by the polling thread through the getters; volatile
     * makes each write visible to the other thread.
     */
    volatile int current = 0;
    volatile boolean done = false;
    volatile boolean canceled = false;

    /**
     * Set when a job-wide step fails, which skips the remaining steps. Failures of single records
     * go to errorAssetsList instead and do not set it.
     */
    private boolean errorOccured = false;

    /**
     * Queue of progress lines: appendMessage adds to it under its lock from the worker, and
     * getMessages drains it from the poller.
     */
    private List messages = new ArrayList();
    /**
     * Name and catalog thumbnail bytes of the record being processed, reset at the start of each
     * record so a poller can show them.
     */
    private String recordName;
    private byte[] thumbnail;
    private RecordCollection recordCollection;
    /**
     * Maps a catalog ID (as Integer) to a map from field UID to FieldDefinition. It is built once
     * in the constructor, and getValue uses it to tell whether a field exists in a record's
     * catalog.
     */
    private Map fielddefCache = new HashMap(1);
    /**
     * Resource strings for every message. It is static so that static nested classes such as
     * Elements and AttributeTokenizer can use it.
     */
    static BundleHelper bundleHelper = BundleHelper.getInstance(CopyAssets.class.getClassLoader());
    /**
     * Entries for records processed without error, kept in collection order until they are sorted;
     * the index and slide pages are built from this list.
     */
    private List workingList;
    private List errorAssetsList;
    /**
     * Parent window for the yes/no dialog shown before a non-empty output folder is used.
     */
    WizardDialog wizardDialog;
    private SettingsStore settingsStore;
    private ProjectSettings projectSettings;
    /**
     * Number of index pages. The constructor first estimates it from all records, and ActualTask
     * recomputes it from workingList after processing.
     */
    private int totalIndexes;
    private int rows;
    private int cols;
    /**
     * rows * cols when rows is positive, otherwise 999; it sets how many entries each index page
     * and its slide pages cover.
     */
    private int imagesPerIndex;
    /**
     * Index into workingList of the entry being rendered. Field elements on index pages read it
     * because they have no single entry; it is -1 between renders.
     */
    private int currentImagePointer = -1;

    /**
     * When set, WorkingEntry.encode runs file names through Str.encode before they go into page
     * paths and slide page names.
     */
    private boolean encodeURL = false;
    private boolean makeSlides;
    private int thumbnailQuality;
    private int slidesQuality;

    /**
     * Caches field definitions per catalog, copies the settings and estimates the task length in
     * progress units. Example: 10 records, link mode to originals via scaled images, makeSlides
     * off, 2 rows of 3, and 4 files in the skin's res folder. That gives imagesPerIndex 6 and
     * totalIndexes 2, and a length of 10+10+10+10+2+4 = 46, which becomes 92 when FTP is used.
     */
    public CopyAssets(WizardDialog wizardDialog, SettingsStore settingsStore, ProjectSettings projectSettings) {
        this.wizardDialog = wizardDialog;
        this.settingsStore = settingsStore;
        this.projectSettings = projectSettings;
        this.recordCollection = this.settingsStore.getRecordCollection();

        // One definition map per catalog, keyed by field UID, so getValue can check a field
        // against the catalog of the entry's own collection.
        int catCounter = this.recordCollection.countCatalogs();
        for (int i = 0; i < catCounter; ++i) {
            Catalog cat = this.recordCollection.getCatalog(i);
            Layout recLayout = cat.getRecordLayout();
            FieldDefinitions definitions = recLayout.getFieldDefinitions();
            int fc = definitions.countFieldDefinitions();
            Map cache = new HashMap(fc);
            for (int j = 0; j < fc; ++j) {
                FieldDefinition definition = definitions.getFieldDefinition(j);
                cache.put(definition.getFieldUID(), definition);
            }
            this.fielddefCache.put(new Integer(cat.getID()), cache);
        }

        this.encodeURL = projectSettings.encodeURL();
        this.makeSlides = projectSettings.makeSlides();
        this.thumbnailQuality = projectSettings.getThumbnailQuality();
        this.slidesQuality = projectSettings.getSlidesQuality();

        this.rows = projectSettings.getLayoutRows();
        this.cols = projectSettings.getLayoutCols();
        // A row count of zero or less leaves imagesPerIndex at 999 and the column count alone
        // shapes the grid.
        this.imagesPerIndex = 999;
        if (this.rows > 0) {
            this.imagesPerIndex = this.rows * this.cols;
        }

        // Rounds up, e.g. 7 records at 6 per page give 2 pages, and 0 records give 0 pages.
        this.totalIndexes = (int) Math.ceil((double) this.recordCollection.countRecords() / imagesPerIndex);

        int thumbnailCount = this.recordCollection.countRecords();
        int linkMode = projectSettings.getLinkMode();
        // Each count matches a step that advances current. Slides are made in the two scaled-image
        // link modes. Slide pages are written when makeSlides is set or in via-scaled mode.
        // Originals are copied in the two modes that link to originals.
        int slideImagesCount =  (linkMode == ProjectSettings.LINKMODE_TO_ORIGINALS_VIA_SCALED_IMAGES || linkMode == ProjectSettings.LINKMODE_TO_SCALED_IMAGES_ONLY) ? this.recordCollection .countRecords() : 0;
        int slideIndexFiles = (this.makeSlides || linkMode == ProjectSettings.LINKMODE_TO_ORIGINALS_VIA_SCALED_IMAGES) ? this.recordCollection .countRecords() : 0;
        int originalFilesCount =  (linkMode == ProjectSettings.LINKMODE_TO_ORIGINALS_VIA_SCALED_IMAGES || linkMode == ProjectSettings.LINKMODE_TO_ORIGINALS) ? this.recordCollection .countRecords() : 0;
        // Counted recursively; countFiles gives 1 for a path that is not a directory, so a skin
        // without res still adds one unit.
        int resourceFiles = countFiles(new File(settingsStore.getSkinFolder(), "res"));

        this.lengthOfTask = thumbnailCount;
        this.lengthOfTask += slideImagesCount;
        this.lengthOfTask += slideIndexFiles;
        this.lengthOfTask += originalFilesCount;
        this.lengthOfTask += this.totalIndexes;
        this.lengthOfTask += resourceFiles;
        // With FTP the whole total is doubled, so upload progress has as many units as generation.
        if (projectSettings.useFTP()) {
            this.lengthOfTask += this.lengthOfTask;
        }

        // Replaces the static helper made at class load with one from this instance's class
        // loader; every nested class reads the new one.
        bundleHelper = BundleHelper.getInstance(getClass().getClassLoader());
    }

    /**
     * Counts regular files below dir recursively. A null dir counts 0, a path that is not a
     * directory counts 1, and a directory whose listing returns null counts 0. Example: res
     * holding a.css and img/b.png, img/c.png gives 3.
     */
    private int countFiles(File dir) {
        int result = 0;
        if (dir != null) {
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        if (file.isFile()) {
                            ++result;
                        }
                        else {
                            if (file.isDirectory()) {
                                result += countFiles(file);
                            }
                        }
                    }
                    return result;
                }
            }
            else {
                ++result;
            }
        }
        return result;
    }

    /**
     * Resets the progress flags and starts ActualTask on a daemon SwingWorker, then returns at
     * once. ActualTask's constructor does all the work. An exception escaping it is queued as a
     * message and sets done so that pollers stop waiting.
     */
    public void go() {
        current = 0;
        done = false;
        canceled = false;
        final SwingWorker worker = new SwingWorker() {
            public Object construct() {
                try {
                    new ActualTask();
                }
                catch (Exception e) {
                    appendMessage(bundleHelper.getStringFromBundle("message.work.error", false, new Object[]{e.getMessage()}));
                    done = true;
                }
                return null;
            }
        };
        worker.setDaemon(true);
        worker.start();
    }

    public int getLengthOfTask() {
        return this.lengthOfTask;
    }

    public int getCurrent() {
        return this.current;
    }

    public void stop() {
        this.canceled = true;
    }

    public boolean isDone() {
        return this.done;
    }

    /**
     * Drains the queue: under the lock it copies and clears the messages, so each message is
     * handed out once. When nothing is queued it returns the shared immutable empty list, which
     * callers must not modify.
     */
    public List getMessages() {
        List result = Collections.EMPTY_LIST;

        synchronized (this.messages) {
            if (!this.messages.isEmpty()) {
                result = new ArrayList(this.messages.size());
                result.addAll(this.messages);
                this.messages.clear();
            }
        }
        return result;
    }

    /**
     * Called from the worker, from the event dispatch thread during the prune dialog, and from
     * Parser; the lock keeps these adds and the drain from interleaving.
     */
    final void appendMessage(String msg) {
        synchronized (this.messages) {
            this.messages.add(msg);
        }
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public String getRecordName() {
        return recordName;
    }

    /**
     * Copies the map with "$" before each key, e.g. title becomes $title. The prefixed copy goes
     * to Str.replaceAll over template text, while the unprefixed map is what scriptlets see as
     * variables.
     */
    private static Map prefixKeys(Map toPrefix) {
        Map result = new HashMap(toPrefix.size());
        for (Iterator iterator = toPrefix.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            result.put("$" + entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Builds the variables for the entry at position idx in workingList: a copy of globalVars plus
     * paths, sizes, label and metadata. In thumbnail mode closeupPath is where an index cell
     * links. In slide mode paths get "../" because slide pages live in slides/, and nextPage and
     * previousPage name the neighbouring slide pages. Empty metadata is left out, so templates can
     * test keys with wa:if exists.
     */
    private Map buildSingleFileMap(SettingsStore settingsStore, WorkingEntry entry, List workingList, int idx, Map globalVars, int mode) {

        int linkMode = projectSettings.getLinkMode();
        String prefix = "";

        // A copy, so per-image keys never end up in the globalVars map shared by all pages and
        // cells.
        Map singleFileVars = new HashMap(globalVars);
        if (mode == SINGLE_FILE_MODE_THUMBNAIL) {
            // Via-scaled mode always links cells to the slide page. In the other modes the slide
            // page is used only when makeSlides is set; otherwise a cell links to the original
            // (originals mode) or to the scaled image itself.
            if (linkMode == ProjectSettings.LINKMODE_TO_ORIGINALS_VIA_SCALED_IMAGES) {
                singleFileVars.put("closeupPath", "slides/" + entry.getSlideFileName());
            }
            else {
                if (projectSettings.getLinkMode() == ProjectSettings.LINKMODE_TO_ORIGINALS) {
                    if (this.makeSlides) {
                        singleFileVars.put("closeupPath", "slides/" + entry.getSlideFileName());
                    }
                    else {
                        singleFileVars.put("closeupPath", entry.getPathForImage());
                    }
                }
                else {
                    if (this.makeSlides) {
                        singleFileVars.put("closeupPath", "slides/" + entry.getSlideFileName());
                    }
                    else {
                        singleFileVars.put("closeupPath", entry.getPathForSlideImage());
                    }
                }
            }
        }
        else {
            prefix = "../";
            // The first entry gets no previousPage and the last no nextPage, so slide templates
            // can test for them with exists.
            if (idx + 1 < workingList.size()) {
                WorkingEntry nextEntry = (WorkingEntry) workingList.get(idx + 1);
                singleFileVars.put("nextPage", nextEntry.getSlideFileName());
            }
            if (idx > 0) {
                WorkingEntry prvEntry = (WorkingEntry) workingList.get(idx - 1);
                singleFileVars.put("previousPage", prvEntry.getSlideFileName());
            }

            // Only via-scaled mode gives slide pages an originalPath; the other modes remove the
            // key so it cannot be inherited from globalVars.
            if (linkMode == ProjectSettings.LINKMODE_TO_ORIGINALS_VIA_SCALED_IMAGES || linkMode == ProjectSettings.LINKMODE_TO_SCALED_IMAGES_ONLY) {
                if (linkMode == ProjectSettings.LINKMODE_TO_ORIGINALS_VIA_SCALED_IMAGES) {
                    singleFileVars.put("originalPath", "../" + entry.getPathForImage());
                }
                else {
                    singleFileVars.remove("originalPath");
                }
                singleFileVars.put("imagePath", "../" + entry.getPathForSlideImage());
                // Sizes come from the JPEG header read in SingleImageDescriptor and are -1 when
                // that read failed.
                singleFileVars.put("imageWidth", String.valueOf(entry.getSlideFile().getWidth()));
                singleFileVars.put("imageHeight", String.valueOf(entry.getSlideFile().getHeight()));
            }
            else if (linkMode == ProjectSettings.LINKMODE_TO_ORIGINALS) {
                singleFileVars.remove("originalPath");
                singleFileVars.put("imagePath", "../" + entry.getPathForImage());
                singleFileVars.put("imageWidth", String.valueOf(entry.getOriginalFile().getWidth()));
                singleFileVars.put("imageHeight", String.valueOf(entry.getOriginalFile().getHeight()));
            }

        }
        // thumbWidth and thumbHeight are Integers, so scriptlets get them as ints, whereas
        // imageWidth and imageHeight are Strings.
        singleFileVars.put("thumbPath", prefix + entry.getPathForThumbImage());
        singleFileVars.put("thumbWidth", new Integer(entry.getThumbnailFile().getWidth()));
        singleFileVars.put("thumbHeight", new Integer(entry.getThumbnailFile().getHeight()));

        // Prepare data replacement //////////////////////////
        singleFileVars.put("imageNum", new Integer(idx + 1));
        // imageNum is 1-based. The label is the record name, or the asset name when that is empty;
        // it is escaped and, unlike putIfNotEmpty values, stored even when empty.
        String label = entry.getName();
        singleFileVars.put("label", label != null ? escapeMarkup(label) : null);

        putIfNotEmpty(singleFileVars, "originalDate", entry.getOriginalDate());
        putIfNotEmpty(singleFileVars, "fileDate", entry.getFileDate());
        putIfNotEmpty(singleFileVars, "fileSize", entry.getAssetSize());
        putIfNotEmpty(singleFileVars, "comment", entry.getComment());
        putIfNotEmpty(singleFileVars, "fileName", entry.getFilename());
        putIfNotEmpty(singleFileVars, "formatName", entry.getFileFormat());

        putIfNotEmpty(singleFileVars, "originalWidth", entry.getOriginalWidth());
        putIfNotEmpty(singleFileVars, "originalHeight", entry.getOriginalHeight());

        putIfNotEmpty(singleFileVars, "flash", entry.getFlashMode());
        putIfNotEmpty(singleFileVars, "focalLength", entry.getFocalLength());
        putIfNotEmpty(singleFileVars, "exposureTime", entry.getExposureTime());
        putIfNotEmpty(singleFileVars, "focusDistance", entry.getSubjectDistance());
        putIfNotEmpty(singleFileVars, "meteringMode", entry.getMeteringMode());
        putIfNotEmpty(singleFileVars, "cameraMake", entry.getCameraMaker());
        putIfNotEmpty(singleFileVars, "cameraModel", entry.getCameraModel());
        putIfNotEmpty(singleFileVars, "aperture", entry.getAperture());
        return singleFileVars;
    }

    /**
     * Adds a String only if Str.isEmpty says it is not empty, and escapes < and > in it. Any other
     * non-null object goes in unchanged, and null adds nothing. The WorkingEntry getters return ""
     * for missing fields, so those keys stay absent.
     */
    private void putIfNotEmpty(Map map, String key, Object value) {
        if (value instanceof String) {
            if (!Str.isEmpty(value)) {
                map.put(key, escapeMarkup((String) value));
            }
        }
        else if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Replaces only "<" and ">", e.g. "a<b" gives "a&lt;b"; ampersands and quotes pass through.
     */
    private static String escapeMarkup(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                sb.append("&lt;");
            }
            else if (c == '>') {
                sb.append("&gt;");
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public boolean isCanceled() {
        return this.canceled;
    }

    /**
     * One produced image file. Width and height come from the asset's JPEG header and stay -1 when
     * that read throws CumulusException, so an unreadable image still gets a descriptor.
     */
    public class SingleImageDescriptor {
        File imageFile;
        int width = -1;
        int height = -1;

        public SingleImageDescriptor(Asset imageAsset) {
            this.imageFile = imageAsset.getAsFile();
            try {
                Pixmap.JPEGInfo jpegInfo = Pixmap.readJPEGInfoFromAsset(imageAsset);
                this.width = jpegInfo.getWidth();
                this.height = jpegInfo.getHeight();
            }
            catch (CumulusException e) {
            }
        }

        public File getImageFile() {
            return this.imageFile;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }
    }

    /**
     * One processed record and its output images. It keeps the record ID and a soft reference, so
     * the record can be dropped under memory pressure and fetched again by ID. Display values are
     * read on demand and cached, as strings or NOTHING, in a memory-sensitive map that may discard
     * entries.
     */
    public class WorkingEntry {
        private Map dataCache = new MemorySensitiveCache();
        private SoftReference softReferenceRecord = null;
        private int recordID;
        private CatalogCollection catalogCollection;

        // resulting assets
        private SingleImageDescriptor originalFile;
        private SingleImageDescriptor slideFile;
        private SingleImageDescriptor thumbnailFile;

        public WorkingEntry(Record record, CatalogCollection catalogCollection, SingleImageDescriptor originalFile, SingleImageDescriptor slideFile, SingleImageDescriptor thumbnailFile) {
            this.recordID = record.getID();
            this.softReferenceRecord = new SoftReference(record);
            this.catalogCollection = catalogCollection;
            this.originalFile = originalFile;
            this.slideFile = slideFile;
            this.thumbnailFile = thumbnailFile;
        }

        /**
         * On a miss it caches getValue's result and recurses once to read it back, so the answer
         * is the cached string, or "" for NOTHING. The cast assumes the field's value is a String
         * or a type-7 enum that getValue has already turned into one.
         */
        private String getStringValue(GUID guid) {
            Object c = dataCache.get(guid);
            if (c != null) {
                if (c != NOTHING) {
                    return (String) c;
                }
                return "";
            }
            dataCache.put(guid, getValue(guid));
            return getStringValue(guid);
        }

        /**
         * Like getStringValue, but a Date value is formatted with the shared formatter before it
         * is cached, so later reads return the same text.
         */
        private String getDateValue(GUID guid) {
            Object c = dataCache.get(guid);
            if (c != null) {
                if (c != NOTHING) {
                    return (String) c;
                }
                return "";
            }
            Object value = getValue(guid);
            if (value != NOTHING) {
                dataCache.put(guid, simpleDateFormat.format((Date) value));
            }
            else {
                dataCache.put(guid, value);
            }
            return getDateValue(guid);
        }

        /**
         * Caches toString() of any value type; used for numeric fields such as data size, focal
         * length and subject distance.
         */
        private String getPlainValue(GUID guid) {
            Object c = dataCache.get(guid);
            if (c != null) {
                if (c != NOTHING) {
                    return (String) c;
                }
                return "";
            }
            Object value = getValue(guid);
            if (value != NOTHING) {
                dataCache.put(guid, value.toString());
            }
            else {
                dataCache.put(guid, value);
            }
            return getPlainValue(guid);
        }

        /**
         * Joins the record's category names with ", ", e.g. two categories A and B give "A, B"; no
         * categories give "".
         */
        protected String createCategories(Record record) {
            StringBuffer buf = new StringBuffer();
            Categories cats = record.getCategories();
            for (int i = 0; i < cats.countCategories(); i++) {
                com.norridex.cumulus.Category cat = cats.getCategory(i);
                if (i > 0) {
                    buf.append(", ");
                }
                buf.append(cat.getName());
            }
            return buf.toString();
        }

        /**
         * Returns the raw value of a field of this entry's record. It returns NOTHING when the
         * field is not defined in the record's catalog, when it has no value, or when a
         * CumulusException occurs, which is logged. Type-7 values are Integers that are looked up
         * in the definition's string enum list for the default locale's language. The categories
         * field yields the joined names string.
         */
        private Object getValue(GUID guid) {
            try {
                // The definition is looked up under the ID of the catalog of this entry's
                // collection. A field missing from that catalog's record layout yields NOTHING
                // without the record being read.
                FieldDefinition fieldDefinition = ((FieldDefinition) ((Map) fielddefCache.get(new Integer(catalogCollection.getCatalog().getID()))).get(guid));
                if (fieldDefinition != null) {
                    Record record = getRecord();
                    Field field = record.getFields().getFieldByID(guid);
                    if (field.getHasValue()) {
                        if (!guid.equals(GUID.UID_REC_CATEGORIES)) {
                            Object value = field.getValue();
                            if (fieldDefinition.getFieldType() == 7) {
                                Integer iValue = (Integer) value;
                                value = fieldDefinition.getStringEnumList().getStringByID(iValue, BundleHelper.getCumulusLanguageId(Locale.getDefault())).getString();
                            }
                            return value;
                        }

                        return createCategories(record);
                    }
                }
            }
            catch (CumulusException e) {
                log.error(e.getMessage(), e);
            }
            return NOTHING;
        }

        /**
         * Not cached: each call reads the record again through getValue.
         */
        public boolean hasValue(GUID guid) {
            return getValue(guid) != NOTHING;
        }

        public String getName() {
            String result = getStringValue(GUID.UID_REC_RECORD_NAME);
            if (Str.isEmpty(result)) {
                result = getStringValue(GUID.UID_REC_ASSET_NAME);
            }
            return result;
        }

        public SingleImageDescriptor getOriginalFile() {
            return this.originalFile;
        }

        public SingleImageDescriptor getSlideFile() {
            return this.slideFile;
        }

        public SingleImageDescriptor getThumbnailFile() {
            return this.thumbnailFile;
        }

        /**
         * Name of the slide page: the slide image's file name plus ".html", else the original's,
         * else "". For example photo.jpg gives photo.jpg.html, encoded when encodeURL is set.
         * buildSingleFileMap and makeIndexPages both use it, so links and written files agree.
         */
        public String getSlideFileName() {
            if (this.slideFile != null && this.slideFile.getImageFile() != null) {
                return encode(this.slideFile.getImageFile().getName() + ".html");
            }
            else if (this.originalFile != null && this.originalFile.getImageFile() != null) {
                return encode(this.originalFile.getImageFile().getName() + ".html");
            }
            return "";
        }

        /**
         * Callers use this only in link modes that copy originals, where originalFile is set; a
         * descriptor without a file gives "origs/".
         */
        public String getPathForImage() {
            File imageFile = getOriginalFile().getImageFile();
            return "origs/" + encode(imageFile != null ? imageFile.getName() : "");
        }

        public String getPathForThumbImage() {
            File imageFile = getThumbnailFile().getImageFile();
            return "thumbs/" + encode(imageFile != null ? imageFile.getName() : "");
        }

        public String getPathForSlideImage() {
            File imageFile = getSlideFile().getImageFile();
            return "slides/" + encode(imageFile != null ? imageFile.getName() : "");
        }

        /**
         * Returns the held record, or fetches it again by ID after the soft reference was cleared.
         * If that lookup throws, it returns null.
         */
        public Record getRecord() {
            Record r = (Record) this.softReferenceRecord.get();
            if (r == null) {
                try {
                    r = this.catalogCollection.getRecords().getRecordByID(recordID);
                    this.softReferenceRecord = new SoftReference(r);
                }
                catch (CumulusException e) {
                }
            }
            return r;
        }

        private String encode(String s) {
            if (encodeURL) {
                return Str.encode(s);
            }
            return s;
        }

        // MetaInfo Values
        public String getComment() {
            return getStringValue(GUID.UID_REC_NOTES);
        }

        /**
         * Asset name first with the record name as fallback, the reverse of getName.
         */
        public String getFilename() {
            String assetName = getStringValue(GUID.UID_REC_ASSET_NAME);
            if (Str.isEmpty(assetName)) {
                assetName = getStringValue(GUID.UID_REC_RECORD_NAME);
            }
            return assetName;
        }

        public String getOriginalDate() {
            return getDateValue(GUID_REC_ORIGINAL_DATE);
        }

        public String getFileDate() {
            return getDateValue(GUID.UID_REC_ASSET_CREATION_DATE);
        }

        public String getAssetSize() {
            return getPlainValue(GUID.UID_REC_ASSET_DATA_SIZE);
        }

        // Image Meta-Info
        public String getFileFormat() {
            return getStringValue(GUID.UID_REC_FORMAT);
        }

        /**
         * Pixel count as size times resolution, truncated; e.g. 4.0 and 300.0 give "1200". A field
         * without a value counts as 0, so a missing resolution gives "0". Only a CumulusException
         * gives "".
         */
        private String getPixelSize(GUID sizeField, GUID resolutionField) {
            try {
                double size = 0d;
                double resolution = 0d;

                Record record = getRecord();

                Field field = record.getFields().getFieldByID(sizeField);
                if (field.getHasValue()) {
                    size = ((Double) field.getValue()).doubleValue();
                }
                field = record.getFields().getFieldByID(resolutionField);
                if (field.getHasValue()) {
                    resolution = ((Double) field.getValue()).doubleValue();
                }
                return String.valueOf((long) (size * resolution));
            }
            catch (CumulusException e) {
                return "";
            }
        }

        /**
         * Caches the computed width under the width field's ID. An empty result is cached as
         * NOTHING and read back as "", so a failed lookup is not retried while the cache keeps it.
         */
        public String getOriginalWidth() {
            Object c = dataCache.get(GUID.UID_REC_WIDTH);
            if (c != null) {
                if (c != NOTHING) {
                    return (String) c;
                }
                return "";
            }
            String result = getPixelSize(GUID.UID_REC_WIDTH, GUID.UID_REC_HORIZONTAL_RESOLUTION);
            dataCache.put(GUID.UID_REC_WIDTH, Str.isEmpty(result) ? NOTHING : result);
            return getOriginalWidth();
        }

        public String getOriginalHeight() {
            Object c = dataCache.get(GUID.UID_REC_HEIGHT);
            if (c != null) {
                if (c != NOTHING) {
                    return (String) c;
                }
                return "";
            }
            String result = getPixelSize(GUID.UID_REC_HEIGHT, GUID.UID_REC_VERTICAL_RESOLUTION);
            dataCache.put(GUID.UID_REC_HEIGHT, Str.isEmpty(result) ? NOTHING : result);
            return getOriginalHeight();
        }

        public String getFlashMode() {
            return getStringValue(GUID_REC_FLASH_MODE);
        }

        public String getFocalLength() {
            return getPlainValue(GUID_REC_FOCAL_LENGTH);
        }

        public String getExposureTime() {
            return getStringValue(GUID_REC_EXPOSURE_TIME);
        }

        public String getAperture() {
            return getStringValue(GUID_REC_APERTURE);
        }

        public String getMeteringMode() {
            return getStringValue(GUID_REC_METERING_MODE);
        }

        public String getCameraMaker() {
            return getStringValue(GUID_REC_CAMERA_MAKER);
        }

        public String getCameraModel() {
            return getStringValue(GUID_REC_CAMERA_MODEL);
        }

        public String getSubjectDistance() {
            return getPlainValue(GUID_REC_SUBJECT_DISTANCE);
        }
    }

    /**
     * Runs the whole job inside its constructor on the worker thread. It prepares the output
     * folder, processes each record, sorts the entries, copies skin resources and the style sheet,
     * writes the pages, optionally uploads over FTP and reports failed assets. Each stage runs
     * only while canceled, done and errorOccured are clear, except creating the image folders,
     * which ignores done.
     */
    class ActualTask {
        final CopyAssets copyAssets = CopyAssets.this;

        ActualTask() {
            // The definition is looked up by the GUID's string form; when there is none, the
            // comparator treats all entries as equal.
            final GUID sortingField = projectSettings.getSortingField();
            FieldDefinition fieldDefinition = (FieldDefinition) settingsStore.getGuid2FieldDefinition().get(sortingField.toString());
            Comparator comparator = new WorkingEntryComparator(sortingField, fieldDefinition, projectSettings.isSortingReversed());
            workingList = new ArrayList();
            errorAssetsList = new ArrayList();

            int linkMode = projectSettings.getLinkMode();
            boolean copyOriginal = linkMode == ProjectSettings.LINKMODE_TO_ORIGINALS || linkMode == ProjectSettings.LINKMODE_TO_ORIGINALS_VIA_SCALED_IMAGES;
            boolean createSlides = linkMode == ProjectSettings.LINKMODE_TO_ORIGINALS_VIA_SCALED_IMAGES  || linkMode == ProjectSettings.LINKMODE_TO_SCALED_IMAGES_ONLY;

            // Sizes are WIDTHxHEIGHT strings, e.g. "800x600" gives "800" and "600". A value
            // without 'x' makes substring throw.
            String slideSize = projectSettings.getSlidesSize();
            String slideX = slideSize.substring(0, slideSize.indexOf('x'));
            String slideY = slideSize.substring(slideSize.indexOf('x') + 1);

            String thumbSize = projectSettings.getThumbnailSize();
            String thumbX = thumbSize.substring(0, thumbSize.indexOf('x'));
            String thumbY = thumbSize.substring(thumbSize.indexOf('x') + 1);

            File outputRootFolder;

            appendMessage(bundleHelper.getStringFromBundle("dowork.prepareoutputfolders"));
            outputRootFolder = settingsStore.getOutputFolder();

            // A missing output folder cancels the run; every later stage tests canceled and is
            // skipped.
            if (!outputRootFolder.isDirectory()) {
                appendMessage(bundleHelper.getStringFromBundle("dowork.nooutputdirectory.canceling"));
                canceled = true;
            }
            else {
                // Only a non-empty folder prompts the user; an empty one is used as it is.
                File[] rootFiles = outputRootFolder.listFiles();
                if (rootFiles.length > 0) {
                    // The dialog must be shown on the event dispatch thread; invokeAndWait blocks
                    // the worker until the user answers. Declining sets done, which skips every
                    // later step but creating the origs, slides and thumbs folders.
                    Runnable runnable = new Runnable() {
                        public void run() {
                            String message = bundleHelper.getStringFromBundle(
                                    "dowork.processandpruneOutputFolder.message",
                                    false,
                                    new Object[]{outputRootFolder.getName()});
                            int answer = WizardDialog.showYesNoDialog(wizardDialog.getSettings(),
                                    wizardDialog,
                                    bundleHelper.getStringFromBundle("dowork.processandpruneOutputFolder.title"),
                                    message);
                            if (answer != WizardDialog.YES_OPTION) {
                                appendMessage(bundleHelper.getStringFromBundle("dowork.notpruning"));
                                done = true;
                            }
                            else {
                                // Runs on the event dispatch thread inside invokeAndWait, so the
                                // worker resumes only after ClearOutputRunnable returns.
                                new ClearOutputRunnable(ActualTask.this, outputRootFolder).run();
                            }
                        }
                    };

                    try {
                        // An exception from the dialog or from the clearing step lands in the
                        // catches below and aborts the run through errorOccured.
                        SwingUtilities.invokeAndWait(runnable);
                    }
                    catch (InterruptedException e) {
                        appendMessage(bundleHelper.getStringFromBundle("message.work.error", false, new Object[]{e.getMessage()}));
                        log.error(e.getMessage(), e);
                        errorOccured = true;
                    }
                    catch (Throwable e) {
                        appendMessage(bundleHelper.getStringFromBundle("message.work.error", false, new Object[]{e.getMessage()}));
                        log.error(e.getMessage(), e);
                        errorOccured = true;
                    }
                }
            }

            File originalAssetsFolder = null;
            File slidesFolder = null;
            File thumbsFolder = null;

            if (!canceled && !errorOccured) {
                originalAssetsFolder = new File(outputRootFolder, "origs");
                originalAssetsFolder.mkdirs();

                slidesFolder = new File(outputRootFolder, "slides");
                slidesFolder.mkdirs();

                thumbsFolder = new File(outputRootFolder, "thumbs");
                thumbsFolder.mkdirs();
            }

            if (!done && !canceled && !errorOccured) {
                appendMessage(bundleHelper.getStringFromBundle("dowork.processingassets"));
            }

            // One record per pass; the loop also ends when checkForDone finds current has reached
            // lengthOfTask.
            int recordsInCollection = recordCollection.countRecords();
            for (int i = 0; i < recordsInCollection && !done && !canceled && !errorOccured; i++) {
                copyOriginalAndCreateSlideAndThumbnails(i, originalAssetsFolder, slidesFolder, thumbsFolder, copyOriginal, createSlides, slideX, slideY, thumbX, thumbY);
                this.checkForDone();
            }

            Map globalVars = new HashMap();
            File resSkinDir = null;
            File outputResDir = null;

            if (!canceled && !done && !errorOccured) {
                // Sorting runs after every record is processed, so page order follows the sorting
                // field rather than collection order.
                Collections.sort(workingList, comparator);
                // Records that failed are not in workingList, so the pages are counted from it.
                totalIndexes = (int) Math.ceil((double) workingList.size() / imagesPerIndex);

                // Variables for every template, applied both as $-prefixed text substitutions and
                // as interpreter variables.
                globalVars.put("generator", bundleHelper.getStringFromBundle("dowork.key.generator"));
                globalVars.put("title", projectSettings.getTitle());
                globalVars.put("textEncoding", "UTF-8");

                // Copy Resources Folder
                resSkinDir = new File(settingsStore.getSkinFolder(), "res");
                // Created even when the skin has no res folder, because the style sheet is copied
                // into it as well.
                outputResDir = new File(outputRootFolder, "res");
                outputResDir.mkdirs();
                if (resSkinDir.exists() && resSkinDir.isDirectory()) {
                    try {
                        appendMessage(bundleHelper.getStringFromBundle("dowork.copyingresources"));
                        FileCopier.copyDirectory(resSkinDir, outputResDir, true);
                    }
                    catch (IOException e) {
                        errorOccured = true;
                        appendMessage(bundleHelper.getStringFromBundle("message.work.error", false, new Object[]{e.getMessage()}));
                        log.error(e.getMessage(), e);
                    }
                }
            }

            if (!canceled && !done && !errorOccured) {
                // Copy Style Sheet
                String skinStyle = projectSettings.getSkinStyle();
                if (!Str.isEmpty(skinStyle)) {
                    File skinStyleFile = new File(settingsStore.getSkinFolder(), "styles/" + skinStyle + ".css");
                    File resSkinStyleFile = new File(outputResDir, skinStyle + ".css");
                    if (skinStyleFile != null && skinStyleFile.exists() && skinStyleFile.isFile()) {
                        try {
                            appendMessage(bundleHelper.getStringFromBundle("dowork.copyingstylesheet"));
                            FileCopier.copyFile(skinStyleFile, resSkinStyleFile);
                        }
                        catch (IOException e) {
                            errorOccured = true;
                            appendMessage(bundleHelper.getStringFromBundle("message.work.error", false, new Object[]{e.getMessage()}));
                            log.error(e.getMessage(), e);
                        }
                    }
                }
            }

            // Write Index File(s)
            if (!canceled && !done && !errorOccured) {
                try {
                    makeIndexPages(workingList, settingsStore.getSkinFolder(), settingsStore.getOutputFolder(), globalVars);
                }
                catch (IOException e) {
                    log.error(e.getMessage(), e);
                    appendMessage(bundleHelper.getStringFromBundle("message.work.error", false, new Object[]{e.getMessage()}));
                    errorOccured = true;
                }
                catch (ElementException e) {
                    log.error(e.getMessage(), e);
                    appendMessage(bundleHelper.getStringFromBundle("message.work.error", false, new Object[]{e.getMessage()}));
                    errorOccured = true;
                }
            }

            // Upload Files
            if (!canceled && !done && !errorOccured && projectSettings.useFTP()) {
                // Setting the encoding goes through reflection so the code still runs when FtpBean
                // has no setFtpEncoding method; the warning is logged and the upload goes on.
                FtpBean ftpBean = new FtpBean();
                try {
                    try {
                        Class ftpClazz = ftpBean.getClass();
                        Method setEncodingMethod = ftpClazz.getMethod("setFtpEncoding", new Class[] { String.class });
                        setEncodingMethod.invoke(ftpBean, new Object[] { "UTF-8" });
                    } catch (Throwable e) {
                        // we have the old canto utils. setFTPEncoding not found!
                        log.warn("old canto utils. setFTPEncoding not found!");

                    }

                    // Settings are applied before ftpConnect. The remote directory then becomes
                    // the configured path, and uploadDirectory returns to it after each folder.
                    ftpBean.setPassiveModeTransfer(projectSettings.useFTPPassiveMode());
                    ftpBean.setPort(projectSettings.getFTPPort());
                    ftpBean.ftpConnect(projectSettings.getFTPServer(), projectSettings.getFTPUser(), projectSettings.getFTPPass());
                    ftpBean.setDirectory(projectSettings.getFTPPath());

                    // upload origs, slides, thumbs and res
                    uploadDirectory(new File(outputRootFolder, "origs"), ftpBean);
                    uploadDirectory(new File(outputRootFolder, "slides"), ftpBean);
                    uploadDirectory(new File(outputRootFolder, "thumbs"), ftpBean);
                    uploadDirectory(new File(outputRootFolder, "res"), ftpBean);

                    // upload the index html files
                    File[] files = outputRootFolder.listFiles(new IndexFileFilter());

                    // After the folders, only the top-level files that IndexFileFilter accepts are
                    // uploaded, into the configured remote path.
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        uploadFile(file, ftpBean);
                    }
                }
                catch (Exception e) {
                    // Any exception from connecting, changing directory or uploading ends the
                    // remaining uploads and counts as a job error.
                    appendMessage(bundleHelper.getStringFromBundle("message.work.ftperror", false, new Object[]{e.getMessage()}));
                    log.error("Aborting FTP Upload due to: " + e.getMessage(), e);
                    errorOccured = true;
                }
                finally {
                    // Closed after every upload, whether it succeeded or failed.
                    try {
                        ftpBean.close();
                    }
                    catch (Exception e) {
                    }
                }
            }

            // The failed records are listed last, and only when the run was neither canceled nor
            // stopped by a job error.
            if (!canceled && !errorOccured && !errorAssetsList.isEmpty()) {
                appendMessage(bundleHelper.getStringFromBundle("message.error.assets"));
                for (Iterator iterator = errorAssetsList.iterator(); iterator.hasNext(); ) {
                    appendMessage((String) iterator.next());
                }
            }
            // Reached whenever no exception escapes the stages. Progress is forced to complete so
            // pollers see the end even when stages were skipped.
            done = true;
            current = lengthOfTask;
        }

        /**
         * Mirrors localDir as a remote subdirectory of the same name in the current remote
         * directory. It creates that directory, or, if creating it throws, enters the existing
         * one. It then uploads files and recurses into subfolders, adding one progress unit per
         * entry, and finally returns to the parent directory. Cancelling stops after the current
         * entry.
         */
        private void uploadDirectory(File localDir, FtpBean ftpBean) throws IOException, FtpException {
            boolean successfulSwitched = false;
            try {
                ftpBean.makeDirectory(localDir.getName());
                ftpBean.setDirectory(localDir.getName());
                successfulSwitched = true;
            }
            catch (Exception e) {
                // directory already exists, switch into it
                ftpBean.setDirectory(localDir.getName());
                successfulSwitched = true;
            }
            if (!successfulSwitched)
                throw new FtpException("cannot change to server directory " + localDir.getName());

            File[] files = localDir.listFiles();
            for (int i = 0; i < files.length && !canceled; i++) {
                ++current;
                File file = files[i];
                if (file.isFile()) {
                    uploadFile(file, ftpBean);
                }
                else if (file.isDirectory()) {
                    uploadDirectory(file, ftpBean);
                }
            }
            ftpBean.toParentDirectory();
        }

        /**
         * Uploads the file under its local name into the current remote directory. If the first
         * put throws and overwriting is enabled, the remote file is deleted and the put retried,
         * and an exception there propagates and ends the upload. Without overwriting, the failed
         * file is skipped and the run goes on.
         */
        private void uploadFile(File file, FtpBean ftpBean) throws IOException, FtpException {
            appendMessage(bundleHelper.getStringFromBundle("dowork.ftp.uploading", false, new Object[]{file.getAbsolutePath()}));
            try {
                ftpBean.putBinaryFile(file.getAbsolutePath(), file.getName());
            }
            catch (Exception e) {
                // a failed upload is taken to mean the file already exists on the server
                if (projectSettings.overwriteExistingFiles()) {
                    ftpBean.fileDelete(file.getName());
                    appendMessage(bundleHelper.getStringFromBundle("dowork.ftp.uploading.overwriting", false, new Object[]{file.getAbsolutePath()}));
                    ftpBean.putBinaryFile(file.getAbsolutePath(), file.getName());
                }
            }
        }

        /**
         * Writes each index page and, when slides are wanted, that page's slide pages. globalVars
         * is one map changed per page: resPath and stylePath switch to ../ paths for slide pages
         * and back, nextIndexPage is removed on the last page, and previousIndexPage is set after
         * a page for the next one. Example: 14 entries at 6 per page give index.html, index-1.html
         * and index-2.html with 6, 6 and 2 images.
         */
        private void makeIndexPages(List workingList, File skinSrc, File outputDir, Map globalVars) throws IOException, ElementException {

            int linkMode = projectSettings.getLinkMode();

            // totalIndexes is set only for albums with more than one page, so templates can test
            // for it with exists.
            if (totalIndexes > 1) {
                globalVars.put("totalIndexes", String.valueOf(totalIndexes));
            }

            // Read Texts from ResourceBundle (if found)
            try {
                // Optional texts bundles in the skin folder, looked up for the default locale,
                // become text.KEY variables; a missing bundle or a bad folder URL is ignored.
                ResourceBundle resourceBundle = ResourceBundle.getBundle("texts", Locale.getDefault(), new URLClassLoader(new URL[]{skinSrc.toURL()}));
                Enumeration keys = resourceBundle.getKeys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    String textKey = "text." + key;
                    globalVars.put(textKey, resourceBundle.getString(key));
                }
            }
            catch (MissingResourceException e) {
            }
            catch (MalformedURLException e) {
            }

            // Parsed as Integers, so a non-numeric part throws NumberFormatException and stops
            // page writing.
            String thumbSize = projectSettings.getThumbnailSize();
            String thumbWidth = thumbSize.substring(0, thumbSize.indexOf("x"));
            String thumbHeight = thumbSize.substring(thumbSize.indexOf("x") + 1);
            globalVars.put("maxThumbWidth", new Integer(thumbWidth));
            globalVars.put("maxThumbHeight", new Integer(thumbHeight));
            globalVars.put("totalImages", new Integer(workingList.size()));
            globalVars.put("imagesPerIndex", new Integer(imagesPerIndex));
            globalVars.put("rows", new Integer(rows));
            globalVars.put("cols", new Integer(cols));

            // Read index template
            String indexFileAsString = readFileIntoString(new File(skinSrc, "index.htt"));
            // Both templates are read once before the loop. slide.htt is read even when no slide
            // pages are made, so the skin needs both files; a missing one throws IOException.
            String slideFileAsString = readFileIntoString(new File(skinSrc, "slide.htt"));
            String result;
            File indexFile;

            for (int idxPage = 0; idxPage < totalIndexes && !canceled && !errorOccured; idxPage++) {

                // One progress unit per index page, matching the totalIndexes units counted in the
                // constructor.
                ++current;

                globalVars.put("resPath", "res");
                globalVars.put("stylePath", "res/" + projectSettings.getSkinStyle() + ".css");

                String indexFilename = getIndexFilename(idxPage);
                appendMessage(bundleHelper.getStringFromBundle("dowork.creatingindexfile", false, new Object[]{indexFilename}));

                // compute pager values
                if (idxPage + 1 < totalIndexes) {
                    globalVars.put("nextIndexPage", getIndexFilename(idxPage + 1));
                }
                else {
                    globalVars.remove("nextIndexPage");
                }
                globalVars.put("indexNum", new Integer(idxPage + 1));
                // First entry of this page, e.g. page 2 at 6 per page starts at 12; the last page
                // holds the remainder.
                int imagePointer = idxPage * imagesPerIndex;
                int indexImageCount = Math.min(imagesPerIndex, workingList.size() - (idxPage * imagesPerIndex));
                globalVars.put("indexImageCount", new Integer(indexImageCount));

                // $ substitution happens before element parsing, so substituted values become part
                // of the text that the parser scans.
                result = makeIndexPage(Str.replaceAll(indexFileAsString, prefixKeys(globalVars)), workingList, idxPage, globalVars);
                indexFile = new File(outputDir, indexFilename);
                writeStringToFile(indexFile, result);

                // handle SlideFiles for Links
                if (makeSlides || linkMode == ProjectSettings.LINKMODE_TO_ORIGINALS_VIA_SCALED_IMAGES) {
                    // do this to enable correct slidefile-url
                    globalVars.put("indexPage", indexFile.getName());
                    // Slide pages sit in slides/, so resource paths gain ../; the next index page
                    // sets the root paths again.
                    globalVars.put("resPath", "../res");
                    globalVars.put("stylePath", "../res/" + projectSettings.getSkinStyle() + ".css");

                    // Slide pages cover the same entries as this index page, at most
                    // imagesPerIndex of them.
                    for (int i1 = imagePointer; i1 < workingList.size() && i1 < imagePointer + imagesPerIndex && !canceled; i1++) {
                        ++current;

                        currentImagePointer = i1;
                        WorkingEntry entry = (WorkingEntry) workingList.get(i1);
                        Map singleFileVars = buildSingleFileMap(settingsStore, entry, workingList, i1, globalVars, SINGLE_FILE_MODE_SLIDE);
                        appendMessage(bundleHelper.getStringFromBundle("dowork.creatingslidefile", false, new Object[]{entry.getSlideFileName()}));
                        result = makeSlidePage(Str.replaceAll(slideFileAsString, prefixKeys(singleFileVars)), entry, singleFileVars);
                        // Written as slides/NAME.html, the same name that buildSingleFileMap uses
                        // for closeupPath, nextPage and previousPage.
                        File slideFile = new File(outputDir, "slides/" + entry.getSlideFileName());
                        writeStringToFile(slideFile, result);
                    }
                    currentImagePointer = -1;

                    // remove indexPage from globalVars
                    globalVars.remove("indexPage");
                }

                // Read by the next index page and its slide pages; the first page has no
                // previousIndexPage.
                globalVars.put("previousIndexPage", indexFilename);

                // Caps current at lengthOfTask once the estimate is reached.
                checkForDone();
            }
        }

        /**
         * Writes the page as UTF-8, matching the textEncoding variable, and replaces any existing
         * file; the writer is closed even if the write fails.
         */
        private void writeStringToFile(File file, String result) throws IOException {
            Writer fileWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                fileWriter.write(result);
            }
            finally {
                fileWriter.close();
            }
        }

        /**
         * A fresh Parser bound to this single entry renders the slide, so field elements read from
         * this entry and not from currentImagePointer.
         */
        private String makeSlidePage(String slideTemplate, WorkingEntry entry, Map globalVars) throws ElementException {
            Parser parser = new Parser(settingsStore, entry);
            return parser.parse(slideTemplate, globalVars);
        }

        /**
         * The buffer is sized from the file length and filled by a single read call; Str.decode
         * turns the bytes into text.
         */
        private String readFileIntoString(File f) throws IOException {
            byte[] buf = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            try {
                in.read(buf);
            }
            finally {
                in.close();
            }
            return Str.decode(buf);
        }

        /**
         * Page 0 is index.html and page n is index-n.html, e.g. 2 gives index-2.html.
         */
        private String getIndexFilename(int idx) {
            if (idx == 0) {
                return "index.html";
            }
            else {
                return "index-" + idx + ".html";
            }
        }

        /**
         * A Parser per page, so its image pointer starts at this page's first entry and the
         * interpreter starts without variables from earlier pages.
         */
        private String makeIndexPage(String indexFileAsString, List workingList, int idxPage, Map globalVars) throws ElementException {
            Parser parser = new Parser(settingsStore, workingList, idxPage);
            return parser.parse(indexFileAsString, globalVars);
        }

        /**
         * Caps current at lengthOfTask and marks the job done once the estimate is reached.
         */
        private void checkForDone() {
            if (current >= lengthOfTask) {
                done = true;
                current = lengthOfTask;
            }
        }

        /**
         * Processes record i. It publishes the record's name and thumbnail for pollers, optionally
         * copies the original into originalDir, converts a slide and a thumbnail with the pixel
         * converter, applies the record's thumbnail rotation and appends a WorkingEntry. Any
         * Throwable drops the record: a copied original is deleted, the error is queued and added
         * to errorAssetsList, and the loop moves on to the next record.
         */
        private void copyOriginalAndCreateSlideAndThumbnails(int i, File originalDir, File slidesDir, File thumbsDir, boolean copyOriginal, boolean createSlides, String slideSizeX, String slideSizeY, String thumbSizeX, String thumbSizeY) {
            Record record = recordCollection.getRecord(i);
            // Cleared first so that pollers, while this record's fields are being read, do not see
            // the previous record's name or thumbnail.
            recordName = null;
            thumbnail = null;
            Fields fields = record.getFields();
            try {
                Field fRecordName = fields.getFieldByID(GUID.UID_REC_RECORD_NAME);
                if (fRecordName.getHasValue()) {
                    recordName = (String) fRecordName.getValue();
                }
                else {
                    recordName = "";
                }
            }
            catch (CumulusException e) {
                recordName = "";
            }
            try {
                Field fThumbnail = fields.getFieldByID(GUID.UID_REC_THUMBNAIL);
                if (fThumbnail.getHasValue()) {
                    thumbnail = (byte[]) fThumbnail.getValue();
                }
                else {
                    thumbnail = null;
                }
            }
            catch (CumulusException e) {
                thumbnail = null;
            }

            appendMessage(bundleHelper.getStringFromBundle("dowork.processing", false, new Object[]{recordName}));

            String oldfilename = null;

            File copiedOriginal = null;

            try {
                // Read before any work so an error message can name the asset; if this throws, the
                // record name is used instead.
                oldfilename = record.getAssetReference().getAsset(true).getNameInContainer();

                if (copyOriginal) {
                    // One progress unit per copied original, as counted by originalFilesCount in
                    // the constructor.
                    ++current;
                    appendMessage(bundleHelper.getStringFromBundle("dowork.copyingoriginal"));
                    copiedOriginal = record.copyAssetTo(originalDir);
                }

                String sConvertParamSlide;
                String sConvertParamThumbs;
                int rotation = 0;

                // check thumbnail rotation value
                try {
                    Field f = record.getFields().getFieldByID(GUID.UID_REC_THUMBNAIL_ROTATION);
                    if (f.getHasValue()) {
                        rotation = ((Integer) f.getValue()).intValue();
                    }
                }
                catch (Exception e) {
                    // nothing to do.
                }

                // Rotation values 1 and 3 swap the width and height limits before conversion,
                // because rotateAsset turns the converted image afterwards; e.g. 800x600 becomes
                // MaxWidth=600 MaxHeight=800. Only this call's parameter copies change.
                if (rotation == 1 || rotation == 3) {
                    String tmp = slideSizeX;
                    slideSizeX = slideSizeY;
                    slideSizeY = tmp;
                    tmp = thumbSizeX;
                    thumbSizeX = thumbSizeY;
                    thumbSizeY = tmp;
                }

                // E.g. quality 80 and 800x600 give "Format=JPEG Colorspace=RGB JPEGQuality=80
                // MaxWidth=800 MaxHeight=600".
                sConvertParamSlide = "Format=JPEG Colorspace=RGB JPEGQuality=" + slidesQuality + " MaxWidth=" + slideSizeX + " MaxHeight=" + slideSizeY;
                sConvertParamThumbs = "Format=JPEG Colorspace=RGB JPEGQuality=" + thumbnailQuality + " MaxWidth=" + thumbSizeX + " MaxHeight=" + thumbSizeY;

                Asset dirAsset = null;
                Asset resultSlide = null;
                if (createSlides) {
                    ++current;
                    // The target folder is passed as a directory Asset, and convertAsset returns
                    // the produced asset, whose file name later forms the slides/ path.
                    dirAsset = new Asset(recordCollection.getCumulusSession(), slidesDir);
                    appendMessage(bundleHelper.getStringFromBundle("dowork.creatingscaled"));
                    resultSlide = record.convertAsset(dirAsset, sConvertParamSlide, GUID.UID_AS_PIXEL_CONVERTER);
                }

                // A thumbnail is made in every link mode and counts one progress unit.
                ++current;
                dirAsset = new Asset(recordCollection.getCumulusSession(), thumbsDir);
                appendMessage(bundleHelper.getStringFromBundle("dowork.creatingthumb"));
                Asset resultThumb = record.convertAsset(dirAsset, sConvertParamThumbs, GUID.UID_AS_PIXEL_CONVERTER);

                // rotateAsset does nothing for a null slide or a rotation of 0.
                rotateAsset(resultSlide, rotation);
                rotateAsset(resultThumb, rotation);

                // The descriptors read the JPEG sizes here. The original is wrapped from the
                // copied file, and the slide descriptor is null when slides are off.
                WorkingEntry workingEntry = new WorkingEntry(record, record.getCatalogCollection(),
                        copiedOriginal != null ? new SingleImageDescriptor(new Asset(recordCollection.getCumulusSession(), copiedOriginal)) : null,
                        resultSlide != null ? new SingleImageDescriptor(resultSlide) : null,
                        new SingleImageDescriptor(resultThumb));

                workingList.add(workingEntry);
            }
            catch (Throwable e) {
                // Falls back to the record name when the asset name could not be read, so the
                // error message still names something.
                if (oldfilename == null) {
                    try {
                        Field field = record.getFields().getFieldByID(GUID.UID_REC_RECORD_NAME);
                        if (field.getHasValue()) {
                            oldfilename = (String) field.getValue();
                        }
                    }
                    catch (CumulusException e1) {
                    }
                }

                // Removed so that origs holds only files of entries that appear on the pages.
                if (copiedOriginal != null && copiedOriginal.exists()) {
                    try {
                        copiedOriginal.delete();
                    }
                    catch (Exception e1) {
                        // ignore
                    }
                }
                String errorMsg = bundleHelper.getStringFromBundle("copyassets.error", false, new Object[]{oldfilename, e.getLocalizedMessage()});
                appendMessage(errorMsg);
                // Kept for the summary of failed assets queued at the end of the run.
                errorAssetsList.add(errorMsg);
                log.error("Error: " + oldfilename + ": " + e.getMessage(), e);
            }
        }

        /**
         * Rotates the JPEG in place: Pixmap.rotateJpeg reads the asset's input stream and writes
         * the rotated image to its output stream. Both streams are closed even if rotation fails,
         * and a CumulusException propagates, which drops the record.
         */
        private void rotateAsset(Asset asset, int rotation) throws CumulusException {
            // no slide asset exists when slides are not created
            if (rotation != 0 && asset != null) {
                InputDataStream in = asset.openInputDataStream();
                try {
                    OutputDataStream out = asset.openOutputDataStream();
                    try {
                        Pixmap.rotateJpeg(in, out, rotation, 8);
                    }
                    finally {
                        out.close();
                    }
                }
                finally {
                    in.close();
                }
            }
        }
    } // ActualTask

    /**
     * Orders entries by the value of sortingField, read according to the field definition's type
     * code; sortSign is -1 for reversed order. In ascending order, entries with a value come
     * before those without, and true comes before false. Strings compare ignoring case. Without a
     * definition, or for other type codes, all entries tie and keep collection order.
     */
    private static class WorkingEntryComparator implements Comparator {

        GUID sortingField;
        FieldDefinition fieldDefinition;
        int sortSign = 1;

        public WorkingEntryComparator(GUID sortingField, FieldDefinition fieldDefinition, boolean invertSearch) {
            this.sortingField = sortingField;
            this.fieldDefinition = fieldDefinition;
            this.sortSign = invertSearch ? -1 : 1;
        }

        /**
         * Reads each entry's record through getRecord. A field whose lookup throws counts as
         * missing, so in ascending order an entry with a readable field sorts before one without.
         * Example with reversed order: "apple" against "Banana" gives a negative
         * compareToIgnoreCase result, which is multiplied by -1, so Banana comes first.
         */
        public int compare(Object o1, Object o2) {
            WorkingEntry w1 = (WorkingEntry) o1;
            WorkingEntry w2 = (WorkingEntry) o2;

            Fields fs1 = w1.getRecord().getFields();
            Fields fs2 = w2.getRecord().getFields();

            Field f1 = null;
            Field f2 = null;

            try {
                f1 = fs1.getFieldByID(sortingField);
            }
            catch (CumulusException e) {
                log.error(e.getMessage(), e);
            }
            try {
                f2 = fs2.getFieldByID(sortingField);
            }
            catch (CumulusException e) {
                log.error(e.getMessage(), e);
            }

            if (f1 != null && f2 != null) {
                Object value1 = null;
                Object value2 = null;
                try {
                    if (f1.getHasValue()) {
                        value1 = f1.getValue();
                    }
                    if (f2.getHasValue()) {
                        value2 = f2.getValue();
                    }
                }
                catch (CumulusException e) {
                    // A failed read leaves that value null, so the entry is ordered as if it had
                    // no value.
                    log.error(e, e);
                }
                if (value1 != null && value2 != null) {
                    if (fieldDefinition != null) {
                        switch (fieldDefinition.getFieldType()) {
                            case 0:

                                return sortSign * ((String) value1).compareToIgnoreCase((String) value2);

                            case 2:

                                return sortSign * ((Integer) value1).compareTo((Integer) value2);

                            case 1:

                                boolean bool1 = ((Boolean) value1).booleanValue();
                                boolean bool2 = ((Boolean) value2).booleanValue();

                                // Unequal booleans give -1 when the first is true, so true sorts
                                // before false in ascending order.
                                return sortSign * ((bool1 != bool2) ? (bool1 ? -1 : 1) : 0);

                            case 4:

                                return sortSign * ((Date) value1).compareTo((Date) value2);

                            case 3:

                                return sortSign * ((Double) value1).compareTo((Double) value2);
                        }
                    }
                    return 0;
                }
                else {
                    if (value1 != null) {
                        return sortSign * -1;
                    }
                    else if (value2 != null) {
                        return sortSign * 1;
                    }
                    else {
                        return 0;
                    }
                }
            }

            if (f1 != null) {
                return sortSign * -1;
            }
            else if (f2 != null) {
                return sortSign * 1;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Renders a template by finding the first recognised element, copying the text before it and
     * dispatching to a handler, which in turn parses the text after the element. Rendering thus
     * walks the document recursively. An instance renders either an index page (list and page
     * number) or a slide page (one entry). The row, column and field iterators keep cursors in
     * fields that nested handlers read. The one interpreter per Parser keeps variables between
     * scriptlets.
     */
    private class Parser {

        /**
         * Matched as prefixes right after '<', so a tag such as wa:iffy is taken as an element and
         * then rejected as unknown. wa:else is not listed; only handleIfElse finds it, and a stray
         * one passes through as text.
         */
        private final String[] names = new String[]{"%", "wa:ignore", "wa:if", "wa:eval", "wa:include", "wa:rowiterator",
                "wa:coliterator", "wa:fieldIterator", "wa:fieldName", "wa:fieldValue", "wa:fieldHasValue"
        };

        private SettingsStore settingsStore;

        private WorkingEntry workingEntry;
        private List workingList;

        private int idxPage;
        /**
         * First entry of the current row; it is set per page and moved forward by cols in
         * handleRowIterator.
         */
        private int imagePointer = 0;
        /**
         * Index into fieldList while handleFieldIterator loops. Outside the loop the list is
         * empty, so wa:fieldValue and wa:fieldHasValue raise ElementException.
         */
        private int fieldListPointer = -1;
        private int imagesPerIndex;
        private int cols;
        private int rows;

        Interpreter interpreter = new Interpreter();
        private List fieldList = Collections.EMPTY_LIST;

        /**
         * Reads the layout from the settings. imagePointer starts at the page's first entry, e.g.
         * page 1 at 6 per page starts at 6.
         */
        public Parser(SettingsStore settingsStore, List workingList, int idxPage) {
            this.settingsStore = settingsStore;

            this.workingList = workingList;
            this.idxPage = idxPage;

            this.cols = projectSettings.getLayoutCols();
            this.rows = projectSettings.getLayoutRows();
            this.imagesPerIndex = CopyAssets.this.imagesPerIndex;
            // Without a positive row count the page takes as many rows as its images fill.
            if (this.rows <= 0) {
                // E.g. 7 entries and 3 columns give (7 + 2) / 3 = 3 rows.
                this.rows = (Math.min(imagesPerIndex, workingList.size()) + cols - 1) / cols;
            }
            this.imagePointer = idxPage * this.imagesPerIndex;
        }

        /**
         * A slide page has no list; rows stays 0, so a row iterator emits nothing, and field
         * elements read workingEntry.
         */
        public Parser(SettingsStore settingsStore, WorkingEntry workingEntry) {
            this.settingsStore = settingsStore;

            this.workingEntry = workingEntry;
        }

        /**
         * Handles wa:if. exists="name" is true when the name is a key of the current variable map.
         * test is true when its value, after evaluating a scriptlet, is the text "true", e.g.
         * test="<%= n > 1 %>" with n 2. A wa:else counts only if it is the next wa: element after
         * the if. The taken branch is parsed, then the text after the if, or after the else.
         */
        private void handleIfElse(Element ifElem, StringBuffer buf, Map globalVars) throws ElementException {

            String existTest = (String) ifElem.getAttributes().get("exists");
            String testExpression = (String) ifElem.getAttributes().get("test");

            if (existTest == null && testExpression == null) {
                throw new ElementException(bundleHelper.getStringFromBundle("dowork.parser.missingAttributesForWaIf"));
            }

            Element elseElem = null;

            Element nextElem = Elements.getElementByName("wa:", ifElem.getPostElement());
            if (nextElem != null && nextElem.getName().equals("wa:else")) {

                elseElem = nextElem;
                // Only whitespace may separate the if from its else; other text there makes the
                // else an error rather than plain text.
                String whiteCheck = elseElem.getPreElement();
                StringTokenizer testTokenizer = new StringTokenizer(whiteCheck);
                if (testTokenizer.hasMoreTokens()) {
                    throw new ElementException(bundleHelper.getStringFromBundle("dowork.parser.elseWithoutIf"));
                }
            }

            try {
                if ((existTest != null && globalVars.containsKey(existTest)) ||
                        (testExpression != null && parseAttributeValue(testExpression, globalVars).equals("true"))) {
                    parseElements(ifElem.getContent(), buf, globalVars);
                    if (elseElem == null) {
                        parseElements(ifElem.getPostElement(), buf, globalVars);
                    }
                    else {
                        parseElements(elseElem.getPostElement(), buf, globalVars);
                    }
                }
                else if (elseElem == null) {
                    parseElements(ifElem.getPostElement(), buf, globalVars);
                }
                else {
                    parseElements(elseElem.getContent(), buf, globalVars);
                    parseElements(elseElem.getPostElement(), buf, globalVars);
                }
            }
            catch (ElementException ex) {
                throw ex;
            }
            catch (Exception ex) {
                ex.printStackTrace(System.out);
                throw new ElementException(bundleHelper.getStringFromBundle("dowork.parser.expressionsMustResultIntoBooleanValue", false, new Object[]{testExpression}));
            }
        }

        /**
         * Copies the element's content verbatim without parsing, so scriptlets and wa: tags inside
         * it appear as written.
         */
        private void handleIgnore(Element elem, StringBuffer buf, Map globalVars) throws ElementException {
            buf.append(elem.getContent());
            parseElements(elem.getPostElement(), buf, globalVars);
        }

        /**
         * Runs expr in this Parser's interpreter after binding out to a PrintWriter over writer
         * and binding each variable in globalVars. Boxed numbers and booleans are bound as
         * primitives so scripts can compute, e.g. imageNum + 1. It returns the result's toString,
         * or "" for null. An EvalError is logged, queued and rethrown as ElementException, which
         * ends page writing.
         */
        private String eval(String expr, Writer writer, Map globalVars) throws ElementException {
            PrintWriter out = new PrintWriter(writer);
            Object ret = null;
            try {
                interpreter.set("out", out);

                for (Iterator iterator = globalVars.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String name = (String) entry.getKey();
                    Object val = entry.getValue();
                    if (val instanceof Integer) {
                        interpreter.set(name, ((Integer) val).intValue());
                    }
                    else if (val instanceof Long) {
                        interpreter.set(name, ((Long) val).longValue());
                    }
                    else if (val instanceof Float) {
                        interpreter.set(name, ((Float) val).floatValue());
                    }
                    else if (val instanceof Double) {
                        interpreter.set(name, ((Double) val).doubleValue());
                    }
                    else if (val instanceof Boolean) {
                        interpreter.set(name, ((Boolean) val).booleanValue());
                    }
                    else {
                        interpreter.set(name, val);
                    }
                }

                ret = interpreter.eval(expr);
                // Flushed so the text printed to out is in writer before the caller reads it.
                out.flush();
            }
            catch (EvalError evalError) {
                log.error(evalError.getMessage(), evalError);
                appendMessage(bundleHelper.getStringFromBundle("message.work.error", false, new Object[]{evalError.getMessage()}));
                throw new ElementException(evalError.getMessage());
            }
            return ret == null ? "" : ret.toString();
        }

        /**
         * Evaluates only the first scriptlet in an attribute value. The result is the text before
         * it, anything it printed, the expression result for the <%= form, then the remaining text
         * unparsed. A value without a scriptlet comes back unchanged.
         */
        private String parseAttributeValue(String s, Map globalVars) throws ElementException {
            StringWriter sw = new StringWriter();
            StringBuffer buf = new StringBuffer();
            Element scriptlet = Elements.getScriptlet(s);
            if (scriptlet == null) {
                return s;
            }
            buf.append(scriptlet.getPreElement());
            String result = eval(scriptlet.getContent(), sw, globalVars);
            buf.append(sw.toString());
            if (scriptlet.isEvalScriptlet()) {
                buf.append(result);
            }
            buf.append(scriptlet.getPostElement());
            return buf.toString();
        }

        private void handleInclude(Element elem, StringBuffer buf, Map globalVars) throws ElementException {
            String page = (String) elem.getAttributes().get("page");
            if (page == null) {
                throw new ElementException(bundleHelper.getStringFromBundle("dowork.parser.missingPageAttributeForInclude"));
            }
            page = parseAttributeValue(page, globalVars);
            File f = new File(page);
            if (!f.isAbsolute()) {
                // Todo: relative includes
            }
            if (!f.exists()) {
                parseElements(elem.getContent(), buf, globalVars);
            }
            parseElements(elem.getPostElement(), buf, globalVars);
        }

        /**
         * wa:eval always appends the result after the printed output, whereas a <% %> scriptlet
         * appends the result only in its <%= form.
         */
        private void handleEval(Element evalElem, StringBuffer buf, Map globalVars) throws ElementException {
            StringWriter sw = new StringWriter();
            String result = eval(evalElem.getContent(), sw, globalVars);
            buf.append(sw.toString());
            buf.append(result);
            parseElements(evalElem.getPostElement(), buf, globalVars);
        }

        private void handleScriptlet(Element scriptlet, StringBuffer buf, Map globalVars) throws ElementException {
            StringWriter sw = new StringWriter();
            String result = eval(scriptlet.getContent(), sw, globalVars);
            buf.append(sw.toString());
            if (scriptlet.isEvalScriptlet()) {
                buf.append(result);
            }
            parseElements(scriptlet.getPostElement(), buf, globalVars);
        }

        /**
         * Repeats its content once per row and moves imagePointer on by cols, so a nested
         * wa:coliterator sees each row's first entry. Example: page 1 with 2 rows of 3 has rows
         * starting at 6 and 9. The pointer is reset first, so a second row iterator on the same
         * page starts over.
         */
        private void handleRowIterator(Element rowIterator, StringBuffer buf, Map globalVars) throws ElementException {
            imagePointer = idxPage * imagesPerIndex;
            for (int row = 0; row < rows; row++) {
                parseElements(rowIterator.getContent(), buf, globalVars);
                imagePointer += cols;
            }
            parseElements(rowIterator.getPostElement(), buf, globalVars);
        }

        /**
         * Repeats its content for each field of the project's record field list, with
         * fieldListPointer on the current field. The list is emptied afterwards, so field elements
         * after the loop find no field.
         */
        private void handleFieldIterator(Element elem, StringBuffer buf, Map globalVars) throws ElementException {
            RecordFieldList recordFieldList = projectSettings.getRecordFieldList();
            fieldList = recordFieldList.getRecordFields();
            for (fieldListPointer = 0; fieldListPointer < fieldList.size(); fieldListPointer++) {
                parseElements(elem.getContent(), buf, globalVars);
            }
            fieldList = Collections.EMPTY_LIST;
            parseElements(elem.getPostElement(), buf, globalVars);
        }

        /**
         * Uses the slide's entry, or on index pages the entry at currentImagePointer set by the
         * column iterator. The content is emitted only if the current field has a value, and a bad
         * index becomes an ElementException.
         */
        private void handleFieldHasValue(Element elem, StringBuffer buf, Map globalVars) throws ElementException {
            try {
                WorkingEntry entry = workingEntry;
                if (entry == null) {
                    entry = (WorkingEntry) workingList.get(currentImagePointer);
                }
                RecordField field = (RecordField) fieldList.get(fieldListPointer);
                if (entry.hasValue(new GUID(field.getUID()))) {
                    parseElements(elem.getContent(), buf, globalVars);
                }
                parseElements(elem.getPostElement(), buf, globalVars);
            }
            catch (IndexOutOfBoundsException e) {
                throw new ElementException(e.getMessage());
            }
        }

        private void handleFieldName(Element elem, StringBuffer buf, Map globalVars) throws ElementException {
            RecordField field = (RecordField) fieldList.get(fieldListPointer);
            buf.append(field.getFieldName());
            parseElements(elem.getPostElement(), buf, globalVars);
        }

        /**
         * Formats a byte count with at most four significant digits in B, kB, MB or GB. A negative
         * int has 4294967295 added first. The fraction digits shrink as the value grows; each
         * limit is 9999 units times a power of ten. Example: 123456 is above 9999 and at most
         * 1023897.6, so it gets 1 digit and 123456 / 1024 = 120.5625 prints as 120.6 kB in an
         * English locale.
         */
        protected void printDataSizeValue(Integer value, StringBuffer buf) {
            final double KILO_BYTE = 1024D;
            final double MEGA_BYTE = 1048576D;
            final double GIGA_BYTE = 1073741824D;
            final String dataSizeUnits = "B,kB,MB,GB";

            StringBuffer s = new StringBuffer();

            int unitIndex = 0;
            int maxFracDigits = 0;
            double fNumber;

            if (value.intValue() < 0) {
                fNumber = 4294967295L + value.intValue();
            }
            else {
                fNumber = value.intValue();
            }
            if (fNumber <= 9999) {
                unitIndex = 0;
            }
            else if (fNumber <= 10238976D) {
                unitIndex = 1;
                if (fNumber <= 10238.976D) {
                    maxFracDigits = 3;
                }
                else if (fNumber <= 102389.76D) {
                    maxFracDigits = 2;
                }
                else if (fNumber <= 1023897.6D) {
                    maxFracDigits = 1;
                }
                else {
                    maxFracDigits = 0;
                }
                fNumber /= KILO_BYTE;
            }
            else if (fNumber <= 10484711424D) {
                unitIndex = 2;
                if (fNumber <= 10484711.424D) {
                    maxFracDigits = 3;
                }
                else if (fNumber <= 104847114.24D) {
                    maxFracDigits = 2;
                }
                else if (fNumber <= 1048471142.4D) {
                    maxFracDigits = 1;
                }
                else {
                    maxFracDigits = 0;
                }
                fNumber /= MEGA_BYTE;
            }
            else {
                unitIndex = 3;
                if (fNumber <= 10736344498.176D) {
                    maxFracDigits = 3;
                }
                else if (fNumber <= 107363444981.76D) {
                    maxFracDigits = 2;
                }
                else if (fNumber <= 1073634449817.6D) {
                    maxFracDigits = 1;
                }
                else {
                    maxFracDigits = 0;
                }
                fNumber /= GIGA_BYTE;
            }

            int startIndex = 0;
            // Skips unitIndex commas in the unit list to find the unit's start, e.g. index 2 lands
            // on "MB".
            for (; unitIndex > 0; unitIndex--) {
                startIndex = (dataSizeUnits.indexOf(",", Math.max(0, startIndex)) + 1);
            }
            int endIndex = dataSizeUnits.indexOf(",", Math.max(0, startIndex));
            if (endIndex == -1) {
                endIndex = dataSizeUnits.length();
            }

            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(maxFracDigits);

            s.append(nf.format(fNumber));
            s.append(" ");
            s.append(dataSizeUnits.substring(startIndex, endIndex));

            buf.append(s);
        }

        /**
         * Converts a width or height value to pixels by multiplying with the matching resolution
         * field and truncating. It prints "-" if reading the resolution throws CumulusException.
         * Any field other than width uses the vertical resolution.
         */
        protected void printMeasurementValue(Double value, Record record, GUID fieldUID, StringBuffer buf) {
            double d = value.doubleValue();

            StringBuffer s = new StringBuffer();
            try {
                GUID resolutionFieldUID;
                if (fieldUID.equals(GUID.UID_REC_WIDTH)) {
                    resolutionFieldUID = GUID.UID_REC_HORIZONTAL_RESOLUTION;
                }
                else {
                    resolutionFieldUID = GUID.UID_REC_VERTICAL_RESOLUTION;
                }
                Double res = (Double) record.getFields().getFieldByID(resolutionFieldUID).getValue();
                s.append((long) (d * res.doubleValue()));
            }
            catch (CumulusException e) {
                s.append("-");
            }

            buf.append(s);
        }

        protected void printIntegerValue(Integer value, StringBuffer buf) {
            buf.append(String.valueOf(value));
        }

        /**
         * Short date plus medium time in the default locale.
         */
        protected void printDateValue(Date value, StringBuffer buf) {
            DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
            StringBuffer s = new StringBuffer(dateFormatter.format(value));

            DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            s.append(" ").append(timeFormatter.format(value));

            buf.append(s);
        }

        /**
         * At most two fraction digits in the default locale, e.g. 3.14159 prints as 3.14.
         */
        protected void printDoubleValue(Double value, StringBuffer buf) {
            NumberFormat numberFormatter = NumberFormat.getNumberInstance();
            numberFormatter.setMaximumFractionDigits(2);
            buf.append(numberFormatter.format(value));
        }

        protected void printBooleanValue(Boolean value, StringBuffer buf) {
            buf.append(String.valueOf(value));
        }

        /**
         * Walks backwards so that replacing one char with a longer entity does not shift the
         * positions still to be checked.
         */
        private void escapeHTML(StringBuffer sb) {
            for (int i = sb.length() - 1; i >= 0; i--) {
                if (sb.charAt(i) == '<') {
                    sb.replace(i, i + 1, "&lt;");
                }
                else if(sb.charAt(i) == '>') {
                    sb.replace(i, i + 1, "&gt;");
                }
            }
        }

        protected void printStringValue(String value, StringBuffer buf) {
            StringBuffer sb = new StringBuffer(value);
            this.escapeHTML(sb);
            buf.append(sb);
        }

        /**
         * Prints the current field's value with a printer chosen first by field ID and then by
         * value class. A missing value, or a value of another class, prints nothing. Only strings
         * are escaped. Enum fields and categories arrive as strings from getValue. Data size must
         * be an Integer, and width and height Doubles.
         */
        private void handleFieldValue(Element elem, StringBuffer buf, Map globalVars) throws ElementException {
            try {
                WorkingEntry entry = workingEntry;
                if (entry == null) {
                    entry = (WorkingEntry) workingList.get(currentImagePointer);
                }
                RecordField field = (RecordField) fieldList.get(fieldListPointer);
                GUID fieldUID = new GUID(field.getUID());

                Record record = entry.getRecord();
                // Read through getValue, not the caches, so the printers get typed values rather
                // than cached strings.
                Object value = entry.getValue(fieldUID);

                if (value != NOTHING) {
                    if (fieldUID.equals(GUID.UID_REC_ASSET_DATA_SIZE)) {
                        printDataSizeValue((Integer) value, buf);
                    }
                    else if (fieldUID.equals(GUID.UID_REC_WIDTH)) {
                        printMeasurementValue((Double) value, record, fieldUID, buf);
                    }
                    else if (fieldUID.equals(GUID.UID_REC_HEIGHT)) {
                        printMeasurementValue((Double) value, record, fieldUID, buf);
                    }
                    else if (value instanceof String) {
                        printStringValue((String) value, buf);
                    }
                    else if (value instanceof Double) {
                        printDoubleValue((Double) value, buf);
                    }
                    else if (value instanceof Date) {
                        printDateValue((Date) value, buf);
                    }
                    else if (value instanceof Boolean) {
                        printBooleanValue((Boolean) value, buf);
                    }
                    else if (value instanceof Integer) {
                        printIntegerValue((Integer) value, buf);
                    }
                }

                parseElements(elem.getPostElement(), buf, globalVars);
            }
            catch (IndexOutOfBoundsException e) {
                throw new ElementException(e.getMessage());
            }
        }

        /**
         * Renders its content once per entry in the row starting at imagePointer, up to cols
         * entries and the end of the list, so the last row may be short. Each cell gets its own
         * map from buildSingleFileMap, used for $ substitution and as the map nested elements see.
         * currentImagePointer is saved and restored, so field elements in a cell read that cell's
         * entry.
         */
        private void handleColIterator(Element colsElement, StringBuffer buf, Map globalVars) throws ElementException {
            int temp = currentImagePointer;
            for (int i = imagePointer; i < workingList.size() && i < imagePointer + cols; i++) {
                currentImagePointer = i;
                WorkingEntry entry = (WorkingEntry) workingList.get(i);
                Map singleFileVars = buildSingleFileMap(settingsStore, entry, workingList, i, globalVars, SINGLE_FILE_MODE_THUMBNAIL);
                parseElements(Str.replaceAll(colsElement.getContent(), prefixKeys(singleFileVars)), buf, singleFileVars);
            }
            currentImagePointer = temp;
            parseElements(colsElement.getPostElement(), buf, globalVars);
        }

        /**
         * Handles the first element found in doc and leaves the rest to its handler, which parses
         * the element's trailing text recursively. With no element left, doc is appended as it is.
         * A matched name with no handler is an error.
         */
        public void parseElements(String doc, StringBuffer buf, Map globalVars) throws ElementException {
            Element elem = Elements.getNextElement(names, doc);
            if (elem == null) {
                buf.append(doc);
                return;
            }
            buf.append(elem.getPreElement());
            if (elem.getName().equals("wa:if")) {
                handleIfElse(elem, buf, globalVars);
                return;
            }
            if (elem.getName().equals("wa:ignore")) {
                handleIgnore(elem, buf, globalVars);
                return;
            }
            if (elem.getName().equals("wa:include")) {
                handleInclude(elem, buf, globalVars);
                return;
            }
            if (elem.getName().equals("wa:eval")) {
                handleEval(elem, buf, globalVars);
                return;
            }
            if (elem.getName().equals("%")) {
                handleScriptlet(elem, buf, globalVars);
                return;
            }

            if (elem.getName().equals("wa:rowiterator")) {
                handleRowIterator(elem, buf, globalVars);
                return;
            }

            if (elem.getName().equals("wa:coliterator")) {
                handleColIterator(elem, buf, globalVars);
                return;
            }

            if (elem.getName().equals("wa:fieldIterator")) {
                handleFieldIterator(elem, buf, globalVars);
                return;
            }

            if (elem.getName().equals("wa:fieldName")) {
                handleFieldName(elem, buf, globalVars);
                return;
            }

            if (elem.getName().equals("wa:fieldValue")) {
                handleFieldValue(elem, buf, globalVars);
                return;
            }

            if (elem.getName().equals("wa:fieldHasValue")) {
                handleFieldHasValue(elem, buf, globalVars);
                return;
            }

            throw new ElementException(bundleHelper.getStringFromBundle("dowork.parser.unknownElement", false, new Object[]{elem.getName()}));
        }

        public String parse(String doc, Map globalVars) throws ElementException {
            StringBuffer buf = new StringBuffer();
            parseElements(doc, buf, globalVars);
            return buf.toString();
        }
    }

    static class Elements {

        /**
         * Searches for a single name prefix, e.g. "wa:" finds the next tag of any wa: name, which
         * is how handleIfElse looks for its wa:else.
         */
        public static Element getElementByName(String name, String doc) throws ElementException {
            return getNextElement(new String[]{name}, doc);
        }

        /**
         * Finds the first '<' at or after start that is followed by one of names. It reads the tag
         * name and attributes and returns an Element holding the text before the tag, the content
         * up to the matching close tag, and the text after. A "%" match is handed to getScriptlet.
         * Returns null when nothing matches.
         */
        public static Element getNextElement(String[] names, String doc, int start) throws ElementException {
            int offset = start;
            while ((offset = doc.indexOf('<', offset)) != -1) {
                int i;
                // Empty body: the loop stops at the first name that the text after '<' starts
                // with, leaving i at names.length when none match.
                for (i = 0; i < names.length && !doc.startsWith(names[i], offset + 1); i++) {
                    ;
                }
                if (i != names.length) {
                    if (names[i].equals("%")) {
                        return getScriptlet(doc);
                    }
                    Element e = new Element();
                    e.preElement = doc.substring(0, offset);
                    AttributeTokenizer at = new AttributeTokenizer(doc, offset + 1);
                    String name = e.name = at.nextName();
                    while (at.hasMoreTokens()) {
                        e.attributes.put(at.nextName(), at.nextValue());
                    }
                    offset = at.getPosition();
                    char c = doc.charAt(offset);
                    // Self-closing tag such as <wa:fieldName/>: empty content, and the text after
                    // "/>" is the remainder.
                    if (c == '/') {
                        e.content = "";
                        e.postElement = doc.substring(offset + 2);
                        e.postIndex = offset + 2;
                        return e;
                    }
                    if (c != '>') {
                        throw new ElementException(bundleHelper.getStringFromBundle("dowork.parser.beginTagNotClosed"));
                    }
                    int contentStart = offset + 1;
                    // Scans for the close tag. A nested open tag with the same name is parsed
                    // recursively and skipped whole, so in <wa:if><wa:if></wa:if></wa:if> the
                    // outer element ends at the last close tag.
                    while ((offset = doc.indexOf('<', offset)) != -1) {
                        if (doc.startsWith(name, offset + 1)) {
                            Element subElem = getNextElement(new String[]{name}, doc, offset);
                            offset = subElem.getPostIndex() - 1;
                            continue;
                        }

                        // The close tag starts with "</name"; everything up to its '>' is dropped.
                        if (doc.startsWith("/" + name, offset + 1)) {
                            e.content = doc.substring(contentStart, offset);
                            offset = doc.indexOf('>', offset);
                            if (offset == -1) {
                                throw new ElementException(bundleHelper.getStringFromBundle("dowork.parser.malformedEndTag", false, new Object[]{e.getName()}));
                            }

                            e.postElement = doc.substring(offset + 1);
                            e.postIndex = offset + 1;

                            return e;
                        }
                        offset++;
                    }
                    throw new ElementException(bundleHelper.getStringFromBundle("dowork.parser.missingEndTag", false, new Object[]{e.getName()}));
                }
                offset++;
            }
            return null;
        }

        public static Element getNextElement(String[] names, String doc) throws ElementException {
            return getNextElement(names, doc, 0);
        }

        /**
         * Finds the first "<%" in doc and takes its content up to the next "%>". A "<%=" start
         * marks an expression whose result is printed. Returns null when there is no "<%", and
         * throws when "%>" is missing.
         */
        public static Element getScriptlet(String doc) throws ElementException {
            int offset = 0;

            while ((offset = doc.indexOf('<', offset)) != -1) {
                if (doc.charAt(offset + 1) == '%') {
                    break;
                }
                ++offset;
            }
            if (offset == -1) {
                return null;
            }

            Element e = new Element();

            e.name = "%";
            e.preElement = doc.substring(0, offset);

            int contentStart = offset + 2;
            if (doc.charAt(contentStart) == '=') {
                e.evalScriptlet = true;
                ++contentStart;
            }
            offset = contentStart;

            while ((offset = doc.indexOf('%', offset)) != -1) {
                if (doc.charAt(offset + 1) == '>') {
                    e.content = doc.substring(contentStart, offset);
                    e.postElement = doc.substring(offset + 2);
                    return e;
                }
                ++offset;
            }

            throw new ElementException(bundleHelper.getStringFromBundle("dowork.parser.scriptletWithoutEnd"));
        }
    }

    /**
     * Template error; ActualTask catches it while writing pages, queues its message and sets
     * errorOccured.
     */
    static class ElementException extends Exception {
        public ElementException(String msg) {
            super(msg);
        }
    }

    /**
     * Result of a scan. preElement is the text before the tag, content the text between the tags
     * (empty when self-closing), and postElement the text after. postIndex is where postElement
     * starts in the scanned string; getScriptlet leaves it at 0.
     */
    public static class Element {
        private String content;
        private String name;
        private String postElement;
        private String preElement;
        private Map attributes;
        private boolean evalScriptlet = false;
        private int postIndex;

        public Element() {
            this.attributes = new HashMap();
        }

        public Map getAttributes() {
            return attributes;
        }

        public String getContent() {
            return content;
        }

        public String getName() {
            return name;
        }

        public String getPostElement() {
            return postElement;
        }

        public int getPostIndex() {
            return postIndex;
        }

        public String getPreElement() {
            return preElement;
        }

        public boolean isEvalScriptlet() {
            return evalScriptlet;
        }
    }

    /**
     * Reads a tag's name and its name=value pairs from a char array, starting just after '<'.
     * offset is the read position shared by all methods; after the last token, callers read
     * getPosition to find the '/' or '>' that ends the tag.
     */
    static class AttributeTokenizer {
        private char[] buf;
        int offset = 0;

        public AttributeTokenizer(String text, int startPosition) {
            buf = text.toCharArray();
            offset = startPosition;
        }

        public AttributeTokenizer(String text) {
            buf = text.toCharArray();
        }

        public int getPosition() {
            return offset;
        }

        private String getUnescapedString(char[] chars, int start, int count) {
            int i;
            StringBuffer sb = new StringBuffer();

            for (i = start; i < start + count; i++) {
                if (chars[i] == '\\') {
                    i++;
                }
                sb.append(chars[i]);
            }

            return sb.toString();
        }

        /**
         * Moves offset past whitespace; true while text remains and the next char is neither '/'
         * nor '>'.
         */
        public boolean hasMoreTokens() {
            offset = skipWhiteSpace();

            return offset != -1 && buf[offset] != '/' && buf[offset] != '>';
        }

        /**
         * Space, carriage return, line feed, tab and form feed.
         */
        private boolean isWhiteSpace(char c) {
            return (c == 32 || c == 13 || c == 10 || c == 9 || c == 12);
        }

        /**
         * Reads up to whitespace, '=', '/' or '>', e.g. in <wa:if test="x"> it returns wa:if and
         * then test.
         */
        public String nextName() throws NoSuchElementException {
            offset = skipWhiteSpace();

            if (offset == -1) {
                throw new NoSuchElementException();
            }

            int endOffset = skipPastName();
            String s = new String(buf, offset, endOffset - offset);
            offset = endOffset;

            return s;
        }

        /**
         * Returns the value after '=', without quotes, or null for an attribute without '='.
         * Quoted values may hold scriptlets with quotes inside, e.g. test="<%= s == "a" %>" stays
         * whole. An unquoted value ends at whitespace or '>'.
         */
        public String nextValue() throws NoSuchElementException, ElementException {
            int nextOffset = skipWhiteSpace();
            if (nextOffset == -1) {
                return null;
            }

            offset = nextOffset;

            if (buf[offset] == '/' || buf[offset] == '>') {
                return null;
            }
            if (offset != buf.length && buf[offset] == '=') {
                ++offset;
                offset = skipWhiteSpace();

                if (buf[offset] == '"') {
                    offset++;
                    int endOffset = skipPastQuotation();
                    if (endOffset == -1) {
                        throw new ElementException(bundleHelper.getStringFromBundle("dowork.parser.attributeValueMissesMatchingClosingQuote"));
                    }
                    // endOffset is just past the closing quote, hence the -1.
                    String value = new String(buf, offset, endOffset - offset - 1);
                    offset = endOffset;
                    return value;
                }
                else {
                    int endOffset = skipPastValue();
                    String value = new String(buf, offset, endOffset - offset);
                    offset = endOffset;
                    return value;
                }
            }
            return null;
        }

        public int skipPastName() {
            int i;
            for (i = offset; i < buf.length; i++) {
                if (isWhiteSpace(buf[i]) ||
                        buf[i] == '=' || buf[i] == '/' || buf[i] == '>') {
                    return i;
                }
            }
            return i;
        }

        /**
         * Returns the index after the closing quote. A quote preceded by a backslash is skipped
         * and the backslash stays in the value. Quotes inside <% %> are skipped as well. Returns
         * -1 when no closing quote exists.
         */
        public int skipPastQuotation() {
            for (int i = offset; i < buf.length; i++) {
                if (buf[i] == '"' && buf[i - 1] != '\\') {
                    return i + 1;
                }
                if (buf[i] == '<' && (i < buf.length - 1 && buf[i + 1] == '%')) {
                    i = skipPastScriptlet(i + 2) - 1;

                }
            }
            return -1;
        }

        /**
         * Returns the index after the next "%>", or -1 when none follows.
         */
        public int skipPastScriptlet(int i) {
            for (; i < buf.length - 1; i++) {
                if (buf[i] == '%' && buf[i + 1] == '>') {
                    return i + 2;
                }
            }
            return -1;
        }

        /**
         * End of an unquoted value: the first whitespace or '>', skipping over embedded
         * scriptlets. '/' does not end it.
         */
        public int skipPastValue() {
            int i;
            for (i = offset; i < buf.length; i++) {
                if (isWhiteSpace(buf[i]) || buf[i] == '>') {
                    return i;
                }
                if (buf[i] == '<' && (i < buf.length - 1 && buf[i + 1] == '%')) {
                    i = skipPastScriptlet(i + 2) - 1;
                }

            }
            return i;
        }

        /**
         * Index of the next non-whitespace char from offset, or -1 at the end; it does not move
         * offset itself.
         */
        public int skipWhiteSpace() {
            for (int i = offset; i < buf.length; i++) {
                if (!isWhiteSpace(buf[i])) {
                    return i;
                }
            }
            return -1;
        }
    }
}
