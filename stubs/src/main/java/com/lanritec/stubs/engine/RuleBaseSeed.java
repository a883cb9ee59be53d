// Stand-in for the engine's shipped rule base: the records of the base classes and applications that
// the new-application code opens and builds on (db/rule-base-seed.json). Each record is saved where
// the database does not hold it yet; the start installs them right after the schema.
package com.lanritec.stubs.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.context.PRThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

public final class RuleBaseSeed {
    private RuleBaseSeed() {
    }

    /** Saves and commits the seed records that are missing; returns how many it saved. */
    public static int install(PRThread aThread) {
        JsonNode records;
        try (InputStream in = RuleBaseSeed.class.getClassLoader().getResourceAsStream("db/rule-base-seed.json")) {
            records = new ObjectMapper().readTree(in);
        } catch (IOException e) {
            throw new PRRuntimeException(e);
        }
        int saved = 0;
        for (JsonNode record : records) {
            ClipboardPage page = aThread.createPage(record.get("pxObjClass").asText(), "");
            fill(page, record);
            ClipboardPage found;
            try {
                found = aThread.getDatabase().open(aThread.getDatabase().getHandle(page), false);
            } catch (DatabaseException e) {
                throw new PRRuntimeException(e);
            }
            if (found == null) {
                aThread.getDatabase().save(page, false, true);
                saved++;
            }
        }
        aThread.getDatabase().commit();
        return saved;
    }

    /** Text values, lists of texts (value lists) and lists of objects (page lists) of the record. */
    private static void fill(ClipboardPage aPage, JsonNode aRecord) {
        for (Iterator<Map.Entry<String, JsonNode>> fields = aRecord.fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode value = field.getValue();
            if (value.isArray()) {
                for (JsonNode item : value) {
                    if (item.isObject()) {
                        fill(aPage.getProperty(field.getKey()).getPageValue(-1), item);
                    } else {
                        aPage.getProperty(field.getKey()).add(item.asText());
                    }
                }
            } else if (value.isObject()) {
                fill(aPage.getPage(field.getKey()), value);
            } else {
                aPage.putString(field.getKey(), value.asText());
            }
        }
    }
}
