/*
 * Finds a ruleset's versions by querying for their keys, then opens each version record to read
 * its ID and locked flag, keeping a running highest or lowest ID.
 */
package com.lanritec.platform.recordmgmt.internal.utils;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.database.DatabaseException;

/** Ruleset lookups. */
public class RulesetUtils {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * A stored version (NN-NN-NN, pyRuleSetVersionID) of the ruleset: the highest when aHighest,
     * else the lowest; aIncludeLocked false leaves out locked versions. "" when the ruleset has none.
     */
    public String getRuleSetVersion(PegaAPI aTools, String aRuleSetName, boolean aHighest, boolean aIncludeLocked) {
        // The query's {.pyRuleSetName} reads its value from this page, and the matching rows land
        // in its pxResults.
        ClipboardPage results = aTools.createPage("Code-Pega-List", "");
        results.putString("pyRuleSetName", aRuleSetName);
        try {
            aTools.getDatabase().executeRDB("SELECT pzinskey FROM {Class:Rule-RuleSet-Version}"
                    + " WHERE pxobjclass = 'Rule-RuleSet-Version' AND pyruleset = {.pyRuleSetName}", results);
        } catch (DatabaseException e) {
            // A failed query is treated like a ruleset with no versions.
            return "";
        }
        ClipboardProperty rows = results.getProperty("pxResults");
        String found = "";
        // pxResults is indexed from 1; rows whose record fails to open are skipped.
        for (int i = 1; i <= rows.size(); i++) {
            ClipboardPage version;
            try {
                version = aTools.getDatabase().open(rows.getPageValue(i).getString("pzinskey"), false);
            } catch (DatabaseException e) {
                continue;
            }
            if (version == null || (!aIncludeLocked && version.getBoolean("pyRuleSetVersionLocked"))) {
                continue;
            }
            String id = version.getString("pyRuleSetVersionID");
            // Plain string comparison orders zero-padded IDs correctly: "01-10-01" beats
            // "01-09-05" because '1' is greater than '0' at the fourth character.
            if (found.isEmpty() || (aHighest ? id.compareTo(found) > 0 : id.compareTo(found) < 0)) {
                found = id;
            }
        }
        return found;
    }
}
