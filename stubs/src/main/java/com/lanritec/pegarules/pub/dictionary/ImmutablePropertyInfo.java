// Stand-in for the engine's read-only property definition.
package com.lanritec.pegarules.pub.dictionary;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;

public interface ImmutablePropertyInfo {
    char getMode();
    char getType();
    int getMaxLength();
    String getEmbeddedPageClass();
    boolean isModeString();
    boolean isModeJavaObject();
    boolean isModeJavaObjectGroup();
    boolean isModeStringList();
    boolean isModeStringGroup();
    boolean isModePage();
    boolean isModeGroup();
    boolean isModeList();
    boolean isModeUnknown();
    boolean isModePageList();
    boolean isModePageGroup();
    boolean hasAccessSpecial();
    String getEntryCode();
    String getLocalizedText(ClipboardProperty aProp, String aString);
    String getStandardText(ClipboardProperty aProp, String aKey);
    int getDecimalPrecision(String aClassName, String aPropertyName, ClipboardPage aParentPage);
}
