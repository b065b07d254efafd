package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tree;

import com.norridex.common.utils.ui.swing.tree.NodeContentImpl;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.FieldDescriptor;

/**
 * Tree node representing a module for the add fields dialog
 */
public class ModuleNode extends NodeContentImpl {

    /**
     * Unique ID for this module
     */
    private String moduleClassUID;

    /**
     * The module descriptor
     */
    private FieldDescriptor fieldDescriptor;

    /**
     * Constructor
     *
     * @param name the module name
     * @param fieldDescriptor the module descriptor
     */
    public ModuleNode(String name, FieldDescriptor fieldDescriptor) {
        super(name);
        this.fieldDescriptor = fieldDescriptor;
        // The module UID is copied once here, so getModuleClassUID keeps this value even if
        // another descriptor is used later.
        this.moduleClassUID = fieldDescriptor.getModuleUID();
    }

    /**
     * Gets the module ID of this node
     *
     * @return The unique ID for this module node
     */
    public String getModuleClassUID() {
        return moduleClassUID;
    }

    /**
     * Gets the module descriptor
     *
     * @return The descriptor
     */
    public FieldDescriptor getFieldDescriptor() {
        // Returns the same descriptor given to the constructor, from which the UID was read.
        return fieldDescriptor;
    }

}
