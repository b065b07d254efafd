/*
 * Read-only view of a field and its module, so dialog code can treat field-list entries and bare
 * field definitions alike.
 */
package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield;

public interface FieldDescriptor {
    public String getFieldName();
    public String getFieldName(int language);
    public String getFieldUID();
    public String getModuleName();
    public String getModuleName(int language);
    // pseudo GUID for non existing modules
    public String getModuleUID();
    public int getFieldType();
    public int getValueInterpretation();
}
