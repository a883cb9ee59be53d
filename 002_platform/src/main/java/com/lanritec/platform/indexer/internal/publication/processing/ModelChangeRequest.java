/*
 * Immutable processing request describing one data model change for an application, optionally
 * narrowed to a single ruleset, together with the target storage, a change id, a timestamp and a
 * tracking id. Normal instances come from the ofApplication factories, and both the factories and
 * the package-private constructor reject a null application, storage, tracking id or change id.
 * The single UNRESOLVED instance has every field null and a zero timestamp, and isResolved,
 * logArrival and describe branch on which fields are set. Equality and hashing cover all six
 * fields.
 */
package com.lanritec.platform.indexer.internal.publication.processing;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI.ApplicationData;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Objects;

public class ModelChangeRequest implements ProcessingRequest {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Shared sentinel whose fields are all null and whose timestamp is 0, so isResolved is false
     * and describe returns an empty string.
     */
    public static final ModelChangeRequest UNRESOLVED = new ModelChangeRequest();

    private final ExternalStorageService storage;
    private final String trackingId;
    private final ApplicationData application;
    private final String ruleset;
    private final String changeId;
    private final long timestamp;

    /**
     * Builds a request for the whole application, leaving the ruleset null; a null ruleset is
     * never filtered out by the handler's ignored-ruleset check.
     */
    public static ModelChangeRequest ofApplication(ExternalStorageService storage,
                                                   ApplicationData application,
                                                   String changeId,
                                                   long timestamp,
                                                   String trackingId) {
        // Checking here gives a descriptive message before the constructor repeats the null check.
        return new ModelChangeRequest(storage,
                Objects.requireNonNull(application, "Application cannot be null"),
                null,
                changeId,
                timestamp,
                trackingId);
    }

    /**
     * Same as the other overload but narrows the change to one ruleset; passing null here behaves
     * like the overload without a ruleset.
     */
    public static ModelChangeRequest ofApplication(ExternalStorageService storage,
                                                   ApplicationData application,
                                                   String ruleset,
                                                   String changeId,
                                                   long timestamp,
                                                   String trackingId) {
        return new ModelChangeRequest(storage,
                Objects.requireNonNull(application, "Application cannot be null"),
                ruleset,
                changeId,
                timestamp,
                trackingId);
    }

    /**
     * Used only to create UNRESOLVED, skipping the null checks that the public constructor
     * enforces.
     */
    private ModelChangeRequest() {
        this.storage = null;
        this.trackingId = null;
        this.application = null;
        this.ruleset = null;
        this.changeId = null;
        this.timestamp = 0L;
    }

    /**
     * Only the ruleset may be null and the timestamp is unchecked; a null storage, tracking id,
     * application or change id throws NullPointerException.
     */
    ModelChangeRequest(ExternalStorageService storage, ApplicationData application, String ruleset, String changeId,
                       long timestamp, String trackingId) {
        this.storage = Objects.requireNonNull(storage);
        this.trackingId = Objects.requireNonNull(trackingId);
        this.application = Objects.requireNonNull(application);
        this.ruleset = ruleset;
        this.changeId = Objects.requireNonNull(changeId);
        this.timestamp = timestamp;
    }

    @Override
    public String getTrackingId() {
        return trackingId;
    }

    @Override
    public boolean isResolved() {
        // Because the public constructor requires an application, every instance other than
        // UNRESOLVED reports true.
        return null != application || null != ruleset;
    }

    @Override
    public void logArrival(LogHelper handlerLogHelper) {
        // Checking the debug level first avoids building the message and calling
        // application.toString() when debug output is off.
        if (handlerLogHelper.isDebugEnabled()) {
            // Picks one of three messages: application only, application with ruleset, or neither
            // set.
            if (null != application && null == ruleset) {
                handlerLogHelper.debug("[Indexer][Track: '%s'] Processing model change request '%s' for application '%s'",
                        getTrackingId(), changeId, application.toString());
            } else if (null != application) {
                handlerLogHelper.debug("[Indexer][Track: '%s'] Processing model change request '%s' for application '%s' (ruleset '%s')",
                        getTrackingId(), changeId, application.toString(), ruleset);
            } else {
                handlerLogHelper.debug("[Indexer][Track: '%s'] Processing unresolved model change request");
            }
        }
    }

    @Override
    public ExternalStorageService getExternalStorageType() {
        return storage;
    }

    public ApplicationData getApplication() {
        return application;
    }

    public String getRuleset() {
        return ruleset;
    }

    public String getChangeId() {
        return changeId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String describe() {
        // With an application printing as "X" and ruleset "R" this returns "for application 'X'
        // (ruleset: 'R')"; without a ruleset it ends after "'X'".
        if (null != application) {
            return "for application '" + application.toString() + '\'' + (null != ruleset ?
                    " (ruleset: '" + ruleset + "')" :
                    "");
        } else {
            return "";
        }
    }

    @Override
    public String toString() {
        return "ModelChangeRequest{" +
                "storage=" + storage +
                ", trackingId='" + trackingId + '\'' +
                ", application=" + application +
                ", ruleset='" + ruleset + '\'' +
                ", changeId='" + changeId + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModelChangeRequest that = (ModelChangeRequest) o;
        // Compares the primitive timestamp first, then each reference field with null-tolerant
        // Objects.equals.
        return timestamp == that.timestamp &&
                Objects.equals(storage, that.storage) &&
                Objects.equals(trackingId, that.trackingId) &&
                Objects.equals(application, that.application) &&
                Objects.equals(ruleset, that.ruleset) &&
                Objects.equals(changeId, that.changeId);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal requests give equal hashes.
        return Objects.hash(storage, trackingId, application, ruleset, changeId, timestamp);
    }
}
