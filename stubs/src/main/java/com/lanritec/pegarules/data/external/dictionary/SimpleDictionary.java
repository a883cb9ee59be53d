// Stand-in for the engine's dictionary: no class rules are loaded here, so every property takes the
// default definition of its mode.
package com.lanritec.pegarules.data.external.dictionary;

import com.lanritec.pegarules.pub.dictionary.ClassInfo;
import com.lanritec.pegarules.pub.dictionary.ImmutablePropertyInfo;

public class SimpleDictionary implements EngineDictionary.I {
    @Override
    public ClassInfo getClassInfo(String aClassName) {
        return null;
    }

    @Override
    public PropertyInfoAPI.I getInfoUsingEntryCode(String aEntryCode) {
        if (aEntryCode == null || aEntryCode.length() < 2) {
            return new ModeInfo('?', '?', "");
        }
        return new ModeInfo(aEntryCode.charAt(0), aEntryCode.charAt(1), "");
    }

    /** Pages and page lists take aTypeOrClass as their class ("-" for none), scalars as their type. */
    @Override
    public PropertyInfoAPI.I getDefaultInfoForMode(char aMode, String aTypeOrClass) {
        boolean isPage = aMode == 'S' || aMode == 'L' || aMode == 'G';
        String text = aTypeOrClass == null ? "" : aTypeOrClass;
        if (isPage) {
            return new ModeInfo(aMode, '?', "-".equals(text) ? "" : text);
        }
        return new ModeInfo(aMode, text.isEmpty() ? '?' : text.charAt(0), "");
    }

    /** No property rules: no definition. */
    @Override
    public ImmutablePropertyInfo getImmutablePropertyInfo(String aClassName, String aPropertyName) {
        return null;
    }

    @Override
    public String fromDefinition(String aClassName, String aPropertyName, String aField) {
        return "";
    }

    /** No class rules: no definition. */
    @Override
    public String fromDefinition(String aClassName, String aField) {
        return "";
    }

    @Override
    public String getPropertyLabel(String aClassName, String aPropertyName) {
        return aPropertyName;
    }

    /** Nothing is cached here: there is nothing to forget. */
    @Override
    public void reset() {
    }
}
