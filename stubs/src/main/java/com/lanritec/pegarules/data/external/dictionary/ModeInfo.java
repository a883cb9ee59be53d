// Stand-in for the engine's default property definition of a mode, type and page class.
package com.lanritec.pegarules.data.external.dictionary;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;

public class ModeInfo implements PropertyInfoAPI.I {
    private final char mode;
    private final char type;
    private final String pageClass;

    public ModeInfo(char aMode, char aType, String aPageClass) {
        mode = aMode;
        type = aType;
        pageClass = aPageClass == null ? "" : aPageClass;
    }

    @Override public char getMode() { return mode; }
    @Override public char getType() { return type; }
    @Override public int getMaxLength() { return 0; }
    @Override public String getEmbeddedPageClass() { return pageClass; }
    @Override public boolean isModeString() { return mode == 's'; }
    @Override public boolean isModeJavaObject() { return mode == 'J'; }
    @Override public boolean isModeJavaObjectGroup() { return mode == 'O'; }
    @Override public boolean isModeStringList() { return mode == 'l'; }
    @Override public boolean isModeStringGroup() { return mode == 'g'; }
    @Override public boolean isModePage() { return mode == 'S'; }
    @Override public boolean isModeGroup() { return mode == 'G' || mode == 'g' || mode == 'O'; }
    @Override public boolean isModeList() { return mode == 'L' || mode == 'l'; }
    @Override public boolean isModeUnknown() { return mode == '?'; }
    @Override public boolean isModePageList() { return mode == 'L'; }
    @Override public boolean isModePageGroup() { return mode == 'G'; }
    @Override public boolean hasAccessSpecial() { return false; }
    @Override public String getEntryCode() { return "" + mode + type + 'N'; }
    @Override public String getLocalizedText(ClipboardProperty aProp, String aString) { return aString; }
    @Override public String getStandardText(ClipboardProperty aProp, String aKey) { return aKey; }
    @Override public int getDecimalPrecision(String aClassName, String aPropertyName, ClipboardPage aParentPage) { return 0; }

    @Override
    public PropertyInfoAPI.I changeMode(char aNewMode) {
        return aNewMode == mode ? this : new ModeInfo(aNewMode, '?', "");
    }
}
