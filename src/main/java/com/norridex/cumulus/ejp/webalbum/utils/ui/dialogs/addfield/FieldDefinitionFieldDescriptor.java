/*
 * Adapts a FieldDefinition to the FieldDescriptor interface for a field that has no module of its
 * own. Name, UID, type and value interpretation are read straight from the wrapped definition. The
 * module side gets fixed values: a localized unknown-module label from the bundle and the text of
 * one GUID shared by the class.
 */
package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield;

import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.cumulus.FieldDefinition;
import com.norridex.cumulus.GUID;

public class FieldDefinitionFieldDescriptor implements FieldDescriptor{
    // pseudo module for field
    private static final GUID pseudoGUID = new GUID();
    private BundleHelper bundleHelper;
    private FieldDefinition fieldDefinition;

    public FieldDefinitionFieldDescriptor(FieldDefinition fieldDefinition){
        this.fieldDefinition = fieldDefinition;
        this.bundleHelper = BundleHelper.getInstance(getClass().getClassLoader());
    }

    public String getFieldName() {
        return fieldDefinition.getName();
    }

    public String getFieldName(int language) {
        return fieldDefinition.getName(language);
    }

    public String getFieldUID() {
        return fieldDefinition.getFieldUID().toString();
    }

    public String getModuleName() {
        return bundleHelper.getStringFromBundle("prefs.dialog.utils.addfielddialog.fielddescriptor.unknownmodule.label", false);
    }

    public String getModuleName(int language) {
        // Ignores language and returns the same bundle label as getModuleName().
        return bundleHelper.getStringFromBundle("prefs.dialog.utils.addfielddialog.fielddescriptor.unknownmodule.label", false);
    }

    public String getModuleUID() {
        // Every instance returns the same string, because pseudoGUID is static and created once
        // per class load.
        return pseudoGUID.toString();
    }

    public int getFieldType() {
        return fieldDefinition.getFieldType();
    }

    public int getValueInterpretation() {
        return fieldDefinition.getValueInterpretation();
    }
}
