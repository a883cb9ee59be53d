// Stand-in for the engine's record generation utilities: a record ID from a label, and a record key
// made unique against the instances in the database (a number is appended to the class's last key
// until no stored instance has the handle).
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.util.RecordGenerationUtils;
import com.lanritec.pegarules.pub.PRException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;

import java.util.List;

public class RecordIds implements RecordGenerationUtils {
    private final Database database;

    public RecordIds(Database aDatabase) {
        database = aDatabase;
    }

    @Override
    public void makeRecordIdentifierUnique(ClipboardPage aRecord, String aSuffix) throws PRException {
        List<String> keys = ((EngineDatabase) database).keysOf(aRecord.getString("pxObjClass"));
        if (keys.isEmpty()) {
            return;
        }
        String key = keys.get(keys.size() - 1);
        String base = aRecord.getString(key) + (aSuffix == null ? "" : aSuffix);
        if (base.isEmpty()) {
            return;
        }
        aRecord.putString(key, base);
        // The handle comes from the keys, not from an instance key the page may carry.
        aRecord.putString("pzInsKey", "");
        try {
            for (int i = 1; database.open(database.getHandle(aRecord), false) != null; i++) {
                if (i > 1000) {
                    throw new PRException("No unique identifier for " + base);
                }
                aRecord.putString(key, base + i);
            }
        } catch (DatabaseException e) {
            throw new PRException(e.getMessage());
        }
    }

    /** Rule names may hold characters beyond ASCII when the node setting engine/unicodeRuleNames says true. */
    @Override
    public boolean areUnicodeRuleNamesValid(PegaAPI aPegaAPI) {
        return Boolean.parseBoolean(new SystemSettings().getDynamic("engine", "unicodeRuleNames"));
    }

    @Override
    public boolean doesRuleDescriptionContainUnicode(PegaAPI aPegaAPI, String aName, String aDescription) {
        return !((aName == null ? "" : aName) + (aDescription == null ? "" : aDescription)).chars().allMatch(c -> c < 128);
    }

    @Override
    public String getRecordID(PegaAPI aPegaAPI, String aLabel, String aObjectClass) {
        StringBuilder id = new StringBuilder();
        for (String word : (aLabel == null ? "" : aLabel).split("[^A-Za-z0-9]+")) {
            if (!word.isEmpty()) {
                id.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return id.toString();
    }
}
