// Replacement for the maker's utility library: English display names for field type codes.
package com.norridex.common.utils.generic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Knows the field type codes the host stand-in uses (0 String, 1 Boolean, 2 Integer, 3 Double,
 * 4 Date, 5 Binary, 6 Picture, 7 String list, 9 Categories) together with a value interpretation (0 plain).
 */
public class FieldTypesHelper {

    /** Type code, value interpretation, English label. Labels are unique. */
    private static final Object[][] TYPES = {
        { 0, 0, "String" },
        { 1, 0, "Boolean" },
        { 2, 0, "Integer" },
        { 3, 0, "Real" },
        { 4, 0, "Date" },
        { 5, 0, "Binary" },
        { 6, 0, "Picture" },
        { 7, 0, "String list" },
        { 9, 0, "Categories" },
    };

    // after TYPES, which the constructor reads
    private static final FieldTypesHelper INSTANCE = new FieldTypesHelper();

    private final List types;

    private FieldTypesHelper() {
        List list = new ArrayList();
        for (int i = 0; i < TYPES.length; i++) {
            list.add(new FieldtypeWrapper((String) TYPES[i][2], ((Integer) TYPES[i][0]).intValue(),
                    ((Integer) TYPES[i][1]).intValue()));
        }
        types = Collections.unmodifiableList(list);
    }

    /** The loader is not needed: the names are built in. */
    public static FieldTypesHelper getInstance(ClassLoader loader) {
        return INSTANCE;
    }

    /**
     * The display name for a type and value interpretation. An interpretation without a name of
     * its own shows the plain type's name; an unknown type shows "Unknown (code)".
     */
    public String getDisplayFieldType(int type, int valueInterpretation) {
        String plain = null;
        for (int i = 0; i < TYPES.length; i++) {
            if (((Integer) TYPES[i][0]).intValue() == type) {
                if (((Integer) TYPES[i][1]).intValue() == valueInterpretation) {
                    return (String) TYPES[i][2];
                }
                if (plain == null) {
                    plain = (String) TYPES[i][2];
                }
            }
        }
        return plain != null ? plain : "Unknown (" + type + ")";
    }

    /** Every known type as a FieldtypeWrapper. */
    public Collection getFieldTypes() {
        return types;
    }

    /** One field type: its label, core type code and value interpretation. */
    public static class FieldtypeWrapper {
        private final String label;
        private final int coreType;
        private final int valueInterpretation;

        FieldtypeWrapper(String label, int coreType, int valueInterpretation) {
            this.label = label;
            this.coreType = coreType;
            this.valueInterpretation = valueInterpretation;
        }

        public String getLabel() {
            return label;
        }

        public int getCoreType() {
            return coreType;
        }

        public int getValueInterpretation() {
            return valueInterpretation;
        }

        public String toString() {
            return label;
        }
    }
}
