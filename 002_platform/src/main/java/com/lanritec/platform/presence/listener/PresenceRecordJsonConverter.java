/*
 * Serializes a presence record into JSON. It first builds ordered maps and lists, then hands them
 * to one shared Jackson ObjectMapper. Because LinkedHashMap keeps insertion order, the output
 * lists operatorId, state, loggedInTime and sessions, followed by the optional custom keys.
 */
package com.lanritec.platform.presence.listener;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.platform.presence.PresenceRecordInternal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A presence record as JSON: the operator, state, log-in time and sessions, and with a custom
 * category its name and attributes.
 */
public final class PresenceRecordJsonConverter {
    /**
     * A single shared mapper; Jackson's ObjectMapper may be used from many threads once
     * configured, and this one is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private PresenceRecordJsonConverter() {
    }

    public static String convertFilteredPresenceRecordToJson(PresenceRecordInternal aRecord, boolean aWithCustomCategory) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("operatorId", aRecord.getOperatorId());
        // Enums are written by name, and a null state becomes JSON null rather than failing.
        json.put("state", aRecord.getState() == null ? null : aRecord.getState().name());
        json.put("loggedInTime", aRecord.getLoggedInTime());
        List<Map<String, Object>> sessions = new ArrayList<>();
        // An empty session list gives "sessions":[].
        for (PresenceRecord.Session session : aRecord.getSessions()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("requestorId", session.getRequestorId());
            entry.put("nodeId", session.getNodeId());
            entry.put("state", session.getState() == null ? null : session.getState().name());
            sessions.add(entry);
        }
        json.put("sessions", sessions);
        // The custom keys appear only when requested and when the record has a custom attributes
        // page. The attributes are written as the page's XML text, inside a JSON string.
        if (aWithCustomCategory && aRecord.getCustomAttributesPage() != null) {
            json.put("customCategory", aRecord.getCustomAttributesPage().getClassName());
            json.put("customAttributes", aRecord.getCustomAttributesPage().getXML());
        }
        try {
            return MAPPER.writeValueAsString(json);
        } catch (JsonProcessingException e) {
            // Rethrows Jackson's checked failure as an unchecked exception, so the method declares
            // none.
            throw new IllegalStateException(e);
        }
    }
}
