// Stand-in for the engine's common view of clipboard pages and properties.
package com.lanritec.pegarules.data.external.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

import java.util.Date;

public interface ClipboardObject {
    ClipboardObject getParent();

    ClipboardPage getParentPage();

    ClipboardPage getTopLevelPage();

    /** Target types of native value reads: the type letter and the value a missing value reads as. */
    enum DefaultValueForType {
        STRING('S', ""),
        INTEGER('I', 0),
        BOOLEAN('B', Boolean.FALSE),
        DOUBLE('D', 0.0d),
        DATE('T', null),
        BIGDECIMAL('N', BigDecimal.ZERO),
        TYPE_JAVAOBJECT('J', null);

        private final char type;
        private final Object defaultValue;

        DefaultValueForType(char aType, Object aDefault) {
            type = aType;
            defaultValue = aDefault;
        }

        public char getType() {
            return type;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }
    }
}
