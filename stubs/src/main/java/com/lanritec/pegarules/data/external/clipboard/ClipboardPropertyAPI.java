// Stand-in for the engine's internal clipboard property interface; the program's implementation is LegacyPropertyAdapter.
package com.lanritec.pegarules.data.external.clipboard;

import com.lanritec.pegarules.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PageDirectory;

import java.util.Iterator;
import java.util.List;

@SuppressWarnings("rawtypes")
public interface ClipboardPropertyAPI extends ClipboardProperty {
    Object getNativeValue(boolean aAvoidAutoChain, ClipboardObject.DefaultValueForType aTargetType);
    void addMessageWithKey(String aSourceId, String aMsgDescr, String aFieldName, String aPzInsKey);
    char checkMode();
    ClipboardProperty copy();
    PageDirectory getDirectory();
    ReferencePropertyLink.I getForwardReference();
    List getMessageList();
    List<String[]> getMessageListInternal();
    PropertyInfoAPI.I getPropertyInfo();
    String getReference(ClipboardPage aRelativeTo);
    boolean hasAccessReserved();
    boolean hasMessages();
    boolean isDefinedAsTransient();
    boolean isEmpty(boolean aAvoidAutoChain, boolean aAvoidAssociationCheck);
    boolean isEncrypted();
    Iterator iterator(int aIndex);
    void reorder(int aSourceIndex, int aTargetIndex);
    boolean setValue(ClipboardProperty aValue);
}
