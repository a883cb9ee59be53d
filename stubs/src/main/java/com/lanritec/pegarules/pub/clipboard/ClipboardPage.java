// Stand-in for the engine's clipboard page interface; the program's implementation is LegacyPageAdapter.
package com.lanritec.pegarules.pub.clipboard;

import com.lanritec.pegarules.data.external.clipboard.ClipboardObject;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.context.PageDirectory;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declares a clipboard page that is both a raw Map and a ClipboardObject. It offers typed getters
 * and setters addressed by a reference string, message handling, JSON, XML and byte-stream
 * conversion, and copy, rename and replace operations. Many getters come in pairs, one of which
 * takes an extra flag to avoid auto-chaining. values() is narrowed to ClipboardProperty elements.
 * The interface holds no code, so all behaviour comes from its implementation.
 */
@SuppressWarnings("rawtypes")
public interface ClipboardPage extends ClipboardObject, Map {
    String getString(String aReference);
    String getString(boolean aIsAtomicReference, String aReference, boolean aAvoidAutoChain);
    String getString(String aReference, boolean aAvoidAutoChain);
    String getStringIfPresent(String aReference, boolean aAvoidAutoChain);
    String getRawString(String aPropertyName, boolean aIfPresent);
    String getStringIndirect(String aReference);
    String getStringIfPresent(String aReference);
    ClipboardProperty getProperty(String aReference, boolean aIgnoreDeclaratives);
    ClipboardProperty getProperty(boolean aIsAtomic, String aReference);
    ClipboardProperty getProperty(PegaAPI aPega, String aReference);
    ClipboardProperty getIfPresent(String aReference);
    ClipboardProperty getIfPresent(String aReference, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup);
    ClipboardProperty getIfPresent(boolean aIsAtomic, String aReference);
    ClipboardProperty getProperty(String aReference);
    ClipboardProperty getProperty(boolean aIsAtomic, String aReference, boolean aAvoidAutoChain);
    ClipboardPage getPage(String aReference);
    void setName(String aName);
    String getName();
    char getMode(String aReference);
    char getType(String aReference);
    void putString(String aReference, String aValue);
    String getXML();
    boolean isEmpty(String aReference);
    int getInteger(String aReference, boolean aAvoidAutoChain);
    boolean getBoolean(String aReference, boolean aAvoidAutoChain);
    int getInteger(String aReference);
    Date getDate(String aReference);
    boolean getBoolean(String aReference);
    double getDouble(String aReference, boolean aAvoidAutoChain);
    Date getDate(String aReference, boolean aAvoidAutoChain);
    Object getObject(String aReference);
    void putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges, boolean aSkipValidIdentifierCheck, boolean aAtomicName);
    Object removeOverride(String aReference, boolean aOverrideProtection, boolean aTrackChange, boolean aBypassReadOnly);
    long getDeclarePageLoadTime();
    String getClassName();
    boolean isReadOnly();
    ClipboardProperty getParentProperty();
    PageDirectory getDirectory();
    boolean isSpecialJavaPage();
    boolean isSynchronized();
    String getRawMessages();
    Map getMessagesMap();
    List getMessageListWithSourceIDs();
    String getMessagesAll();
    String getMessagesAll(ClipboardPage aPageRelativeTo);
    int getMessageCountAll();
    boolean hasMessages(boolean aConsiderPropMessages);
    boolean hasMessages();
    boolean addMessage(String aMsgDescr);
    boolean addMessages(ClipboardPage aSourcePage);
    void clearMessages();
    String getReference();
    String getJSON(boolean aEncode);
    String getTenantId();
    void setTenantId(String aTenantId);
    boolean isVirtualPage();
    boolean isGroup();
    boolean isEmbedded();
    boolean removeFromClipboard();
    boolean removeFromClipboard(boolean aOverrideReserved);
    boolean isThisAnAsyncLoadedDeclarePage();
    void setIsThisAnAsyncLoadedDeclarePage(boolean aIsThisAnAsyncLoadedDeclarePage);
    Date getDBOpenTime();
    void setDBOpenTime(Date aDBOpenTime);
    ClipboardPage copy();
    void adoptJSONObject(String aJSON) throws InvalidStreamError;
    void adoptJSONArray(String aJSON, String aReference) throws InvalidStreamError;
    void adoptJSONArrayWithMetaData(String aJSON, String aReference) throws InvalidStreamError;
    void put(ClipboardProperty aProperty);
    void putObject(String aReference, Object aValue);
    void putPage(String aReference, ClipboardPage aValue);
    void putAll(Map aSource, byte aPutAllOption);
    boolean rename(String aName);
    boolean replace(ClipboardPage aSource);
    boolean replace(ClipboardPage aSource, boolean aAvoidChangeTracking);
    PRObjectWrapper getAttachedJavaObject();
    PRObjectWrapper getAttachedJavaObject(boolean aCreateIfMissing);
    PRObjectWrapper getAttachedJavaObjectIfPresent();
    void setIsBeingEncoded(boolean aIsBeingEncoded);
    void setIsBeingDecoded(boolean aIsBeingDecoded);
    boolean isBeingEncoded();
    boolean isBeingDecoded();
    void adoptStreamForm(byte[] aStream) throws InvalidStreamError;
    byte[] getStreamForm();
    byte[] getStreamForm(boolean aIsPassivation);
    int estimateDataSizeWithExpansion();

    /** The page's properties. */
    @Override
    java.util.Collection<ClipboardProperty> values();
}
