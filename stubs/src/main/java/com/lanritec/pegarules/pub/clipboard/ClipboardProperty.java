// Stand-in for the engine's clipboard property interface; the program's implementation is LegacyPropertyAdapter.
package com.lanritec.pegarules.pub.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.pegarules.data.external.clipboard.ClipboardObject;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringMap;

import java.util.Date;
import java.util.Iterator;

/**
 * Declares one clipboard property (scalar, page, list or group) that is iterable over its element
 * properties. It has typed value getters and setters, indexed and subscripted access, message
 * handling, and settings that make it a reference to another page or property. The interface holds
 * no code, so all behaviour comes from its implementation.
 */
@SuppressWarnings("rawtypes")
public interface ClipboardProperty extends ClipboardObject, Iterable<ClipboardProperty> {
    String getName();
    char getMode();
    char getType();
    int size();
    boolean isEmpty();
    boolean isScalar();
    boolean isPage();
    boolean isList();
    boolean isGroup();
    boolean isListElement();
    boolean isGroupElement();
    boolean isReadOnly();
    boolean isSpecial();
    String getStringValue();

    /** The value as a whole number. */
    int toInteger();
    String getStringValue(boolean aAvoidAutoChain);
    String getStringValue(int aIndex);
    /** The value of the property aGroupSubscript of this page property's page. */
    String getStringValue(String aGroupSubscript);
    Object getObjectValue();
    Object getObjectValue(int aIndex);
    Object getObjectValue(String aGroupSubscript);
    ClipboardPage getPageValue();
    ClipboardPage getPageValue(int aIndex);
    ClipboardPage getPageValue(String aGroupSubscript);
    /** A property of this page property's page (a subscript of a group, an index of a list). */
    ClipboardProperty getProperty(String aReference);
    ClipboardProperty getPropertyValue(int aIndex);
    ClipboardProperty getPropertyValue(String aGroupSubscript);
    ClipboardProperty getParentProperty();
    String getAbsoluteReference();
    String getEntryHandle();
    String getEntryHandle(boolean aIncludeSubscripts);
    Iterator iterator();
    /** The property's subscript in its list (1-based). */
    int indexOf();
    boolean setValue(Object aValue);
    boolean setValue(int aValue);
    boolean setValue(double aValue);
    boolean setValue(boolean aValue);
    boolean setValue(Date aValue);
    boolean setValue(BigDecimal aValue);
    Object remove(int aIndex);
    Object remove(String aGroupSubscript);
    void clearValue();
    void removeFromClipboard();
    void setEntryCode(String aEntryCode);
    void addMessage(String aMsgDescr);
    void clearMessages();
    String getMessages();
    boolean resetReferenceInformation();
    String getReferenceInformation();
    boolean hasReference();
    boolean isDefinedAsReference();
    String getReferenceString();
    void setAsReference(PRThread aThread, String aPageName);
    void setAsReference(PRThread aThread, String aPageName, ParameterPage aParams);
    void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty);
    void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty, StringMap aParams);
    void add(Object aValue);
    void add(int aAtPosition, Object aValue);
}
