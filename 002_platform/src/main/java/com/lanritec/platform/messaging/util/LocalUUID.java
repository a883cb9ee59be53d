package com.lanritec.platform.messaging.util;

import java.util.UUID;

/**
 * The id of this node in the cluster.
 */
public final class LocalUUID {
    private final UUID uuid;

    public LocalUUID(UUID aUuid) {
        uuid = aUuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
