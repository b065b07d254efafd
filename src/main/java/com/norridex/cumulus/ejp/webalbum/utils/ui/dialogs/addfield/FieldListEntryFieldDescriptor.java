/*
 * Adapts a FieldListEntry to FieldDescriptor by passing each call to the wrapped entry and turning
 * the field and module class UIDs into strings.
 */
package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield;

import com.norridex.cumulus.FieldListEntry;

public class FieldListEntryFieldDescriptor implements FieldDescriptor {
    private FieldListEntry fieldListEntry;

    public FieldListEntryFieldDescriptor(FieldListEntry field){
        this.fieldListEntry = field;
    }

    public String getFieldName() {
        return fieldListEntry.getName();
    }

    public String getFieldName(int language) {
        return fieldListEntry.getName(language);
    }

    public String getFieldUID() {
        return fieldListEntry.getFieldUID().toString();
    }

    public String getModuleName() {
        return fieldListEntry.getModuleName();
    }

    public String getModuleName(int language) {
        return fieldListEntry.getModuleName(language);
    }

    /**
     * Uses the entry's own module class UID, unlike FieldDefinitionFieldDescriptor, which reports
     * one shared pseudo GUID.
     */
    public String getModuleUID() {
        return fieldListEntry.getModuleClassUID().toString();
    }

    public int getFieldType() {
        return fieldListEntry.getFieldType();
    }

    public int getValueInterpretation() {
        return fieldListEntry.getValueInterpretation();
    }

    /**
     * Returns the wrapped entry itself.
     */
    public FieldListEntry getFieldListEntry() {
        return fieldListEntry;
    }

}
