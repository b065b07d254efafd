/*
 * Declares a source that returns the list of available fields.
 */
package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield;

import java.util.List;

public interface FieldProvider {
    public List getAvailableFields();
}
