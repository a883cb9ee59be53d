/*
 * Extends the public presence record with setters and internal accessors for the presence module:
 * tenant hash, a backing cache object, the session list and custom attributes. The two default
 * methods report no custom-attributes page and refuse to set one, so an implementation supports
 * clipboard pages only by overriding both.
 */
package com.lanritec.platform.presence;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.presence.PresenceRecord;

import java.util.List;
import java.util.Map;

public interface PresenceRecordInternal extends PresenceRecord {


    String VERSION =  ModuleVersion.register("$Id$");
    /**
     * Same value the event manager passes as the category for cache-key lookups.
     */
    String STANDARD_CATEGORY = "Standard";
    String SUBSCRIPTION_KEY_DELIMITER = "|";



    String getTenantHash();

    void setTenantHash(String tenantID);

    //This internal method is supposed to return cache object
    Object getCacheObject();

    /**
     * Sets the operator id
     */
    void setOperatorId(String operatorId);

    void setFullName(String fullName);

    void setState(PresenceRecord.State state);

    void setLoggedInTime(String loggedInTime);

     void setStatus (String status);

     void setSessions(List<PresenceRecord.Session> sessions);

     void setCustomAttributes(Map<String, String> customAttributes);

     void clearAllCustomAttributes();

     void setCustomAttribute(String key, String value);

     String getCustomAttribute(String key);

    boolean clearCustomAttributes();


    /**
     * Null means the record has no clipboard page for its custom attributes.
     */
    default ClipboardPage getCustomAttributesPage(){
        return null;
    }


    /**
     * Throws unless overridden, even when the argument is null.
     */
    default void setCustomAttributesPage(ClipboardPage customAttributesClipboardPage){
          throw new UnsupportedOperationException();
    }

    /**
     * The event manager casts records to this interface to reach this list and search it by
     * requestor id.
     */
    List<Session> getSessions();
}
