/*
 * Keeps the lead-selected row of a FieldsList visible when the listened component is resized, by
 * scrolling that row's cell bounds into view. With no lead selection it does nothing.
 */
package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tabs;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class FieldsListScrollAdapter extends ComponentAdapter {
    private final FieldsList fieldsList;

    FieldsListScrollAdapter(FieldsList fieldsList) {
        this.fieldsList = fieldsList;
    }

    public void componentResized(ComponentEvent e) {
        int sel = fieldsList.list.getLeadSelectionIndex();
        if (sel > -1) {
            fieldsList.list.scrollRectToVisible(fieldsList.list.getCellBounds(sel, sel));
        }
    }
}
