// Stand-in for the engine's record generation utilities: record IDs from labels and unique record keys.
package com.lanritec.pegarules.priv.util;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.PRException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

public interface RecordGenerationUtils {
    /** Changes the page's identifying key until no stored instance has its handle. */
    void makeRecordIdentifierUnique(ClipboardPage aRecord, String aSuffix) throws PRException;

    /** The record ID of a label for a record of the class: its letters and digits, each word capitalized. */
    String getRecordID(PegaAPI aPegaAPI, String aLabel, String aObjectClass);

    /** Whether rule names may hold characters beyond ASCII. */
    boolean areUnicodeRuleNamesValid(PegaAPI aPegaAPI);

    /** Whether the rule's name or description holds characters beyond ASCII. */
    boolean doesRuleDescriptionContainUnicode(PegaAPI aPegaAPI, String aName, String aDescription);
}
