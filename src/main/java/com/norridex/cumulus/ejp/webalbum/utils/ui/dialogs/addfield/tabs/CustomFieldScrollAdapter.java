/*
 * Keeps the lead-selected row of a CustomField type list visible when the listened component is
 * resized, by scrolling that row's cell bounds into view.
 */
package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tabs;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class CustomFieldScrollAdapter extends ComponentAdapter {

    private final CustomField customField;

    CustomFieldScrollAdapter(CustomField customField) {
        this.customField = customField;
    }

    public void componentResized(ComponentEvent e) {
        int sel = customField.list.getLeadSelectionIndex();
        // -1 means no lead selection, so nothing is scrolled.
        if (sel > -1) {
            customField.list.scrollRectToVisible(customField.list.getCellBounds(sel, sel));
        }
    }
}
