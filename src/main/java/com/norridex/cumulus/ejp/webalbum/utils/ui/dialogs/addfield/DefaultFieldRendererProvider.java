/*
 * Builds a one-line description of a field: its name in the application's language followed by its
 * display type in brackets, for example "Caption [String]". AddFieldDialog uses it when the caller
 * passes no renderer provider.
 */
package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield;

import com.norridex.common.utils.generic.FieldTypesHelper;
import com.norridex.cumulus.ejp.webalbum.WebAlbumApplication;

public class DefaultFieldRendererProvider implements FieldRendererProvider
{
    FieldTypesHelper fieldTypesHelper = FieldTypesHelper.getInstance(DefaultFieldRendererProvider.class.getClassLoader());

    public String getFieldInfo(FieldDescriptor fieldDescriptor)
    {
        return new StringBuffer().append(fieldDescriptor.getFieldName(WebAlbumApplication.CUMULUS_LANGUAGE_ID))
                .append(" [").append(fieldTypesHelper.getDisplayFieldType(fieldDescriptor.getFieldType(),
                                                                          fieldDescriptor.getValueInterpretation())).append("]").toString();
    }
}
