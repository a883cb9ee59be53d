/*
 * Serves as both the outgoing and the incoming form of a broadcast notification. Its context is a
 * JSON string, and its class name is read from that JSON on demand rather than stored, so the
 * class always agrees with the current context.
 */
package com.lanritec.platform.message.internal.broadcast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.platform.message.broadcast.MessageInbound;
import com.lanritec.platform.message.broadcast.MessageOutbound;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A notification: its JSON context and its tenant. Its class is the context's pxObjClass.
 */
public class BroadcastMessage implements MessageOutbound, MessageInbound {
    /**
     * One shared mapper; it is used here only to read trees, which a configured ObjectMapper does
     * safely across threads.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private String context;
    private String tenantId;

    public void setContext(String aContext) {
        context = aContext;
    }

    public void setTenantId(String aTenantId) {
        tenantId = aTenantId;
    }

    @Override
    public String getContext() {
        return context;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    /**
     * The context is parsed again on every call. For example, {"pxObjClass":"Data-X"} gives
     * "Data-X", a context without pxObjClass gives null, and a context that is not JSON throws
     * UncheckedIOException.
     */
    @Override
    public String getClassName() {
        if (context == null) {
            return null;
        }
        try {
            JsonNode objClass = JSON.readTree(context).get("pxObjClass");
            return objClass == null ? null : objClass.asText();
        } catch (IOException e) {
            throw new UncheckedIOException("The message context is not JSON", e);
        }
    }

    @Override
    public String toString() {
        return "BroadcastMessage{tenant=" + tenantId + ", context=" + context + "}";
    }
}
