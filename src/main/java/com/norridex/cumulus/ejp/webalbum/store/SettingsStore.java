/*
 * Collects the field definitions of every catalog in a record collection into a map keyed by field
 * UID string and into a set of the sortable ones ordered by display name. It also keeps the web
 * album settings and the output and skin folders the caller picks. Both collections are built
 * once, in the constructor, so catalogs or fields added to the collection afterwards do not appear
 * until a new store is made. The folders start as null and stay so until their setters run;
 * nothing here reads them.
 */
package com.norridex.cumulus.ejp.webalbum.store;

import com.norridex.cumulus.Catalog;
import com.norridex.cumulus.FieldDefinition;
import com.norridex.cumulus.FieldDefinitions;
import com.norridex.cumulus.Layout;
import com.norridex.cumulus.ejp.webalbum.WebAlbumApplication;
import com.norridex.cumulus.ui.RecordCollection;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SettingsStore {

    /**
     * Read by createGUID2Definition during construction, so the constructor dereferences it at
     * once and it must not be null.
     */
    private RecordCollection recordCollection = null;

    private WebAlbumSettings webAlbumSettings = null;

    /**
     * The sortable FieldDefinitions, sorted by lower-cased display name.
     */
    private Set sortableFields = null;

    /** A <code>Map</code> for accessing <code>FieldDefinition</code>s directly. */
    private Map guid2fieldDefinition = null;

    private File outputFolder = null;

    private File skinFolder = null;

    /**
     * Constructor.
     *
     * @param recordCollection
     * @param webAlbumSettings
     */
    public SettingsStore(RecordCollection recordCollection,
            WebAlbumSettings webAlbumSettings) {
        this.recordCollection = recordCollection;
        this.webAlbumSettings = webAlbumSettings;
        this.createGUID2Definition();
    }

    public File getOutputFolder() {
        return outputFolder;
    }

    public void setOutputFolder(File outputFolder) {
        this.outputFolder = outputFolder;
    }

    public File getSkinFolder() {
        return skinFolder;
    }

    public void setSkinFolder(File skinFolder) {
        this.skinFolder = skinFolder;
    }

    /**
     * Get the <code>Set</code> of the <code>FieldDefinition</code>s.
     *
     * @return the field
     */
    public Set getSortedListOfSortableFields() {
        // Returns the set itself, not a copy, so changes a caller makes to it show in this store.
        return sortableFields;
    }

    /**
     * Get the current <code>RecordCollection</code>.
     *
     * @return the recordCollection
     */
    public RecordCollection getRecordCollection() {
        return recordCollection;
    }

    /**
     * @return the webAlbumSettings
     */
    public WebAlbumSettings getWebAlbumSettings() {
        return webAlbumSettings;
    }

    /**
     * Set the webAlbumSettings.
     *
     * @param webAlbumSettings
     *            the webAlbumSettings to set
     */
    public void setWebAlbumSettings(WebAlbumSettings webAlbumSettings) {
        this.webAlbumSettings = webAlbumSettings;
    }

    private void createGUID2Definition() {
        // Catalogs are then fetched by index, from 0 up to one less than the number of catalog
        // IDs.
        int counter = recordCollection.getCatalogIDs().length;
        // create sorted set of fields
        sortableFields = new TreeSet(new Comparator() {
            public int compare(Object o1, Object o2) {
                FieldDefinition fieldDefinition1 = (FieldDefinition) o1;
                FieldDefinition fieldDefinition2 = (FieldDefinition) o2;
                return fieldDefinition1
                        .getName(WebAlbumApplication.CUMULUS_LANGUAGE_ID)
                        .toLowerCase().compareTo(
                                fieldDefinition2.getName(
                                        WebAlbumApplication.CUMULUS_LANGUAGE_ID)
                                        .toLowerCase());
            }
        });
        guid2fieldDefinition = new HashMap();
        for (int i = 0; i < counter; i++) {
            Catalog catalog = recordCollection.getCatalog(i);
            Layout recLayout = catalog.getRecordLayout();
            FieldDefinitions fieldDefinitions = recLayout
                    .getFieldDefinitions();
            int fieldCounter = fieldDefinitions.countFieldDefinitions();
            for (int j = 0; j < fieldCounter; j++) {
                FieldDefinition fieldDefinition = fieldDefinitions
                        .getFieldDefinition(j);
                // A UID found in more than one catalog is overwritten here, so the map ends up
                // holding the definition from the last catalog that has it, while a same-named
                // definition already in the sortable set is the one kept there.
                guid2fieldDefinition.put(fieldDefinition.getFieldUID()
                        .toString(), fieldDefinition);
                // only field types 0 to 4 are sortable
                switch (fieldDefinition.getFieldType()) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                    sortableFields.add(fieldDefinition);
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    /**
     * @return the guid2FieldDefinition
     */
    public Map getGuid2FieldDefinition() {
        // Returns the live map built at construction, keyed by getFieldUID().toString().
        return guid2fieldDefinition;
    }
}
