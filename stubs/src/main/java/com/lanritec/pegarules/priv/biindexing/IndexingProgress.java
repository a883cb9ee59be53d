// Stand-in for the engine's indexing progress of one entity (a Log-Indexing-Progress row): its group and entity
// names, the error categories recorded for it and whether its indexing was canceled.
package com.lanritec.pegarules.priv.biindexing;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public final class IndexingProgress {

    private final String groupName;
    private final String entityName;
    private final Set<ErrorCategory> errors;
    private final boolean canceled;

    private IndexingProgress(Builder aBuilder) {
        groupName = aBuilder.groupName;
        entityName = aBuilder.entityName;
        errors = Collections.unmodifiableSet(EnumSet.copyOf(aBuilder.errors));
        canceled = aBuilder.canceled;
    }

    public static Builder builder(String aGroupName, String aEntityName) {
        return new Builder(aGroupName, aEntityName);
    }

    /** A copy of the progress, marked canceled. */
    public static Builder canceledFrom(IndexingProgress aProgress) {
        Builder builder = builder(aProgress.groupName, aProgress.entityName);
        builder.errors.addAll(aProgress.errors);
        builder.canceled = true;
        return builder;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Set<ErrorCategory> getErrors() {
        return errors;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public static final class Builder {
        private final String groupName;
        private final String entityName;
        private final EnumSet<ErrorCategory> errors = EnumSet.noneOf(ErrorCategory.class);
        private boolean canceled;

        private Builder(String aGroupName, String aEntityName) {
            groupName = aGroupName;
            entityName = aEntityName;
        }

        public Builder addErrors(ErrorCategory... aErrors) {
            Collections.addAll(errors, aErrors);
            return this;
        }

        public IndexingProgress build() {
            return new IndexingProgress(this);
        }
    }
}
