package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tree;

import com.norridex.common.utils.ui.swing.tree.NodeContentImpl;

/**
 * Constant root node in the tree for the fields
 */
public class FieldsRootNode extends NodeContentImpl {

    /**
     * Constructor for this, as a localized String
     *
     * @param label the localized label
     */
    public FieldsRootNode(String label) {
        super(label);
    }

    /**
     * This is a plain node
     *
     * @return false
     */
    public boolean supportsJPanel() {
        // Fixed root that only groups field nodes, so it offers neither a panel nor a popup menu.
        return false;
    }

    /**
     * This node has no popup menu
     *
     * @return false
     */
    public boolean supportsJPopupMenu() {
        return false;
    }

}
