// Stand-in for the engine's field value rules: localized texts of a field's values per class, as
// their supplier registers them. A class without its own text takes @baseclass's; a value without
// any text is its own text.
package com.lanritec.stubs.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FieldValues {
    private static final Map<String, String> TEXTS = new ConcurrentHashMap<>();

    private FieldValues() {
    }

    private static String key(String aClassName, String aFieldName, String aValue) {
        return aClassName.toUpperCase() + " " + aFieldName + " " + aValue;
    }

    public static void register(String aClassName, String aFieldName, String aValue, String aText) {
        TEXTS.put(key(aClassName, aFieldName, aValue), aText);
    }

    public static String localize(String aClassName, String aFieldName, String aValue) {
        String text = aClassName == null ? null : TEXTS.get(key(aClassName, aFieldName, aValue));
        if (text == null) {
            text = TEXTS.get(key("@baseclass", aFieldName, aValue));
        }
        return text == null ? aValue : text;
    }
}
