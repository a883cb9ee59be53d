package com.lanritec.platform.presence.datastore.database;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.platform.presence.PresenceRecordInternal;
import com.lanritec.platform.presence.listener.PresenceRecordJsonConverter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * <p>
 * This POJO holds the operator presence state
 *
 * The purpose of this implementation is to make PresenceRecord a POJO,
 * so that it can be plugged into different paradigms (Data Grid, and other Storage mechanisms)
 * In the current Database implementation, a concrete Operator Presence Record is modeled using a pair of
 * OperatorRecord and List<SessionRecord>. Both OpRecord and SessRecord are two representations of the DB interaction objects.
 *
 * With the approach the PresenceRecordDatabase is implementation holds the matching DB model POJOS
 *
 * </p>
 *
 */



public class PresenceRecordDatabase implements PresenceRecordInternal {


        private static final String VERSION = "$Id:$";
        /**
         * Parent OperatorRecord
         */
        OperatorRecord mOperatorRecord;
        /**
         * List of the session
         */
        List<SessionRecord> mSessions;

        /**
         * Holds the page only when its class marks a custom category; otherwise this stays null.
         */
        ClipboardPage mCustomAttributes;

        String mCustomCategoryName;

        /**
         * Leaves mSessions null; getSessions then returns an empty list. Methods that delegate to
         * the operator record need a non-null OperatorRecord.
         */
        public PresenceRecordDatabase(OperatorRecord operatorRecord ){
            this.mOperatorRecord = operatorRecord;
        }
        public PresenceRecordDatabase(OperatorRecord operatorRecord, List<SessionRecord> sessionRecords) {
            this.mOperatorRecord = operatorRecord;
            this.mSessions = sessionRecords;
        }

        @Override
        public String getOperatorId() {
            return mOperatorRecord.getOperatorID();
        }



        public String getFullName() {
           return "";
        }

        @Override
        public State getState() {
            return mOperatorRecord.getState();
        }

        public String getStatus() {
            return null;
        }

        @Override
        public String getLoggedInTime() {
            return mOperatorRecord.getLoggedInTime();
        }

    /**
         * Returns the Custom Category attribute name, otherwise returns null.
         */
        public String getCustomCategoryName() { return mCustomCategoryName; }

        public Map<String, String> getCustomAttributes() { return null; }

        public String toJson() {
            // The JSON filtering depends on whether a custom category has been recorded by
            // setCustomAttributesPage.
            return PresenceRecordJsonConverter.convertFilteredPresenceRecordToJson(this, getCustomCategoryName()!=null);
        }

        @Override
        public String getTenantHash() {
            return null;
        }

        @Override
        public void setTenantHash(String aTenantHash) {

        }

        @Override
        public Object getCacheObject() {
            return this;
        }

        @Override
        public void setOperatorId(String operatorId) {
            mOperatorRecord.setOperatorID(operatorId);
        }

        @Override
        public void setFullName(String fullName) {

        }

        @Override
        public void setState(State state) {
            mOperatorRecord.setState(state);
        }

        @Override
        public void setLoggedInTime(String loggedInTime) {
            mOperatorRecord.setLoggedInTime(loggedInTime);
        }

        @Override
        public void setStatus(String status) {

        }

        @Override
        public void setCustomAttributes(Map<String, String> customAttributes) {

        }

        @Override
        public void clearAllCustomAttributes() {

        }

        @Override
        public void setCustomAttribute(String aAttributeName, String aAttributeValue) {

        }

        @Override
        public String getCustomAttribute(String aAttributeName) {
            return null;
        }

        @Override
        public boolean clearCustomAttributes() { return false; }

        @Override public void setSessions(List<Session> sessions) { }

        /**
         * Records the category of the given page and keeps the page only when it is a custom category,
         * i.e. its class is not Data-OperatorPresence-Session.
         *
         * @param customAttributes: Clipboard page containing standard attributes and possibly custom attributes.
         */
        @Override
        public void setCustomAttributesPage(ClipboardPage customAttributes) {
            // The category name must be set first, because isReturnCategoryCustom reads it. A
            // later standard page resets the name to null but keeps any page stored earlier.
            setCustomCategoryName(customAttributes);
            if(isReturnCategoryCustom()) {
                mCustomAttributes = customAttributes;
            }
        }

        private void setCustomCategoryName(ClipboardPage customAttributes) {
            String className = customAttributes.getClassName();
            // The match is exact and case-sensitive. Any other class name becomes the custom
            // category, and a null class name stays null.
            mCustomCategoryName = "Data-OperatorPresence-Session".equals( className ) ? null : className;
        }

        private boolean isReturnCategoryCustom() {
            return getCustomCategoryName() != null;
        }

        /**
         * Returns the custom attributes page kept by setCustomAttributesPage.
         *
         * @return ClipboardPage, null if no custom category page has been set
         */
        @Override
        public ClipboardPage getCustomAttributesPage() {
            // Return a ClipboardPage representation of custom attributes.
            return mCustomAttributes;
        }

        @Override
        public List<Session> getSessions() {
            // A new Session list is built on every call, so changes to it never reach mSessions.
            // With no sessions the result is the shared immutable empty list.
            return mSessions==null ? Collections.EMPTY_LIST : mSessions.stream().map( s-> createSession(s) ).collect(Collectors.toList());
        }


        public Session createSession(SessionRecord sessionRecord){
            // A null record maps to a null Session instead of throwing.
            return sessionRecord==null ? null : new PresenceRecord.Session.Builder().setRequestorId(sessionRecord.getRequestorID())
                    .setIsAPassivatedSession(sessionRecord.getIsPassivated())
                    .setState(sessionRecord.getState())
                    .setDevice(sessionRecord.getDevice())
                    .setNodeId(sessionRecord.getNodeId())
                    .build();
        }



}
