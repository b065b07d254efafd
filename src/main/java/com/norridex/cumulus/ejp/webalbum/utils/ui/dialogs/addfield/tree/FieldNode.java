package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tree;

import com.norridex.common.utils.generic.FieldTypesHelper;
import com.norridex.common.utils.log.Logging;
import com.norridex.common.utils.ui.swing.tree.NodeContentImpl;
import com.norridex.cumulus.ejp.webalbum.WebAlbumApplication;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.FieldDescriptor;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.FieldRendererProvider;

import org.apache.log4j.Logger;

/**
 * Tree node representing a field for the add fields dialog
 */
public class FieldNode extends NodeContentImpl {
    /**
     * Field descriptor
     */
    private FieldDescriptor fieldDescriptor;

    /**
     * Field descriptor renderer provider
     */
    private FieldRendererProvider fieldRendererProvider;

    /**
     * Additional information provided for this field
     */
    private FieldRendererProvider additionalInformationProvider;

    private static FieldTypesHelper fieldTypesHelper =
        FieldTypesHelper.getInstance(FieldNode.class.getClassLoader());

    private static final Logger log = Logging.getLogger(FieldNode.class);

    /**
     * Constructor for this node, named after the field in the Cumulus language
     *
     * @param fieldDescriptor the field descriptor
     * @param fieldRendererProvider renderer helper to display the field descriptor as a String
     */
    public FieldNode(FieldDescriptor fieldDescriptor,
                     FieldRendererProvider fieldRendererProvider) {
        // The node label is the field name in the Cumulus language, fixed at construction. A null
        // descriptor throws here before any field is set.
        super(fieldDescriptor.getFieldName(WebAlbumApplication.CUMULUS_LANGUAGE_ID));

        this.fieldDescriptor = fieldDescriptor;
        this.fieldRendererProvider = fieldRendererProvider;
    }

    /**
     * Returns the field descriptor
     *
     * @return The descriptor
     */
    public FieldDescriptor getFieldDescriptor() {
        return fieldDescriptor;
    }

    /**
     * Gets the String name for this field descriptor from the Renderer
     *
     * @return The displayable name
     */
    public String getName() {
        // Unlike the label, the display name comes from the renderer on every call, so both can
        // differ.
        return fieldRendererProvider.getFieldInfo(fieldDescriptor);
    }

}
