package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield;

/**
 * Callback to get a textual information about a particular field.
 */
public interface FieldRendererProvider {
    /**
     * Takes the shared descriptor, so fields from either source can be described.
     */
    public String getFieldInfo(FieldDescriptor field);
}
