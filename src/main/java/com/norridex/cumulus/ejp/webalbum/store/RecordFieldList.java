package com.norridex.cumulus.ejp.webalbum.store;

import com.norridex.common.utils.log.Logging;
import com.norridex.common.utils.obj.Str;
import com.norridex.cumulus.FieldDefinition;
import com.norridex.cumulus.prefs.ListPackManager;
import com.norridex.cumulus.utils.JPack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * Abstraction of a List of RecordField
 *
 */
public class RecordFieldList extends ListPackManager {
    private static final Logger log = Logging.getLogger(RecordFieldList.class);

    /**
     * UIDs of the record fields in pack order. The constructor fills this list, and a move clears it
     * to be built again from the pack.
     */
    List namesCache = null;

    /**
     * Constructor
     * 
     * @param coreData
     */
    public RecordFieldList(JPack coreData) {
        super(coreData, null);
        // Fills namesCache now, because insert and remove use it without checking for null.
        getRecordFieldNames();
    }

    /**
     * Built from the pack, and again after a move. Insert and remove in this class keep it in step,
     * so pack edits made elsewhere do not show up here.
     */
    public List getRecordFieldNames() {
        if (namesCache == null) {
            namesCache = new ArrayList();
            int maxSize = super.coreData.countItems();
            for (int i = 0; i < maxSize; i++) {
                JPack core = null;
                try {
                    core = super.coreData.getPackageAt(i);
                } catch (JPack.NoSuchElementException e) {
                    log.error("shouldnt happen: " + e.getMessage(), e);
                }
                String foundName = RecordField.getUID(core);
                namesCache.add(foundName);
            }
        }
        return namesCache;
    }

    public List getRecordFields() {
        List names = this.getRecordFieldNames();
        List result = new ArrayList(names.size());
        Iterator iterator = names.iterator();
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            result.add(getRecordField(name));
        }
        return result;
    }


    /**
     *
     * @param guid
     * @return the field with the guid
     */
    public RecordField getRecordField(String guid) {
        // On a miss, one pass registers every field that is not yet registered, so later lookups
        // are served by getBaseManager. The match ignores case, an empty UID never matches, and
        // null is returned when nothing matches.
        RecordField recordField = (RecordField) super.getBaseManager(guid);
        if (recordField == null) {
            int maxSize = super.coreData.countItems();
            for (int i = 0; i < maxSize; i++) {
                JPack core = null;
                try {
                    core = super.coreData.getPackageAt(i);
                } catch (JPack.NoSuchElementException e) {
                    log.error("shouldnt happen: " + e.getMessage(), e);
                }
                String tempUID = RecordField.getUID(core);
                // Fields that are already registered are skipped, so they are neither wrapped
                // again nor matched in this loop.
                if (!super.isRegistered(tempUID)) {
                    RecordField tempRecordField = new RecordField(core, super.saver);
                    super.register(tempUID, i, tempRecordField);

                    if (!Str.isEmpty(tempUID) && tempUID.equalsIgnoreCase(guid)) {
                        recordField = tempRecordField;
                    }
                }
            }
            return recordField;
        }
        else return recordField;
    }

    public RecordField insert(FieldDefinition fieldDefinition, int pos) {
        String uid = fieldDefinition.getFieldUID().toString();
        List list = getRecordFieldNames();
        //if the field is already inserted
        if (list.contains(uid)) {
            //just return it
            return getRecordField(uid);
        }
        else {
            JPack newPack = JPack.newRecordPack();
            RecordField rf = new RecordField(newPack, super.saver);
            rf.setUID(uid);
            rf.setType(fieldDefinition.getFieldType());
            rf.setValueInterpretation(fieldDefinition .getValueInterpretation());
            rf.setFieldName(fieldDefinition.getName());
            super.insert(rf.getPack(), pos);
            super.register(uid, pos, rf);
            namesCache.add(pos, uid);
            return rf;
        }
    }

    public void remove(RecordField recordField) {
        // The UID as stored, because the cache and the registry hold it unchanged.
        String uid = RecordField.getUID(recordField.getPack());
        super.remove(uid);
        getRecordFieldNames().remove(uid);
    }

    public void moveUp(RecordField entry) throws JPack.NoSuchElementException {
        // getPos is looked up by the stored UID's hashCode, not by the UID string itself.
        super.moveUp(super.getPos(RecordField.getUID(entry.getPack()).hashCode()));
        namesCache = null;
    }

    public void moveUpToTop(RecordField entry) throws JPack.NoSuchElementException {
        super.moveUpToTop(super.getPos(RecordField.getUID(entry.getPack()).hashCode()));
        namesCache = null;
    }

    public void moveDown(RecordField entry) throws JPack.NoSuchElementException {
        super.moveDown(super.getPos(RecordField.getUID(entry.getPack()).hashCode()));
        namesCache = null;
    }

    public void moveDownToEnd(RecordField entry) throws JPack.NoSuchElementException {
        super.moveDownToEnd(super.getPos(RecordField.getUID(entry.getPack()).hashCode()));
        namesCache = null;
    }
}
