/*
 * Pairs S3 object metadata with the moment it was wrapped, so callers can tell how old the cached
 * metadata is.
 */
package com.lanritec.platform.physicaldatalayer.internal.cloud.aws.s3;

import com.amazonaws.services.s3.model.ObjectMetadata;

import java.time.Instant;

class Metadata {
    private ObjectMetadata objectMetadata;
    private Instant cachedInstant;

    public Metadata(ObjectMetadata objectMetadata) {
        this.objectMetadata = objectMetadata;
        // Records construction time, and no method here changes it afterwards.
        this.cachedInstant = Instant.now();
    }

    public ObjectMetadata getObjectMetadata() {
        return this.objectMetadata;
    }

    public Instant getCachedInstant() {
        return this.cachedInstant;
    }

}
