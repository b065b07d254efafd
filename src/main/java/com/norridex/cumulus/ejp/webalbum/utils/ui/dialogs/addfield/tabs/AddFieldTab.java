package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tabs;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A tab of the add-field dialog. It tells listeners when its state changes, and whether its
 * current state allows OK.
 */
public abstract class AddFieldTab extends JPanel {

    public abstract boolean isValidForOk();

    public void addChangeListener(ChangeListener listener) {
        listenerList.add(ChangeListener.class, listener);
    }

    protected void fireStateChanged() {
        ChangeListener[] listeners = listenerList.getListeners(ChangeListener.class);
        ChangeEvent event = new ChangeEvent(this);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].stateChanged(event);
        }
    }
}
