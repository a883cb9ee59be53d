/*
 * Every lookup ends in the engine Database of the calling thread, fetched afresh through getTools
 * on each call, so one instance can serve many threads. The attemptOpenRecord forms build or
 * accept a handle and turn a DatabaseException into a debug log line and a null. That null is how
 * the existence checks and getClassDef tell an absent record from a present one, and
 * getLabelOfClass reads the class record the same way. doesClassUseVersioning touches no database
 * and decides from the class name alone.
 */
package com.lanritec.platform.recordmgmt.internal.utils;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.priv.database.PegaClassDefinition;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.StringMap;

import java.util.List;
import java.util.Set;

/**
 * Record lookups over the engine's Database of the current thread. A record is opened by its
 * handle: the class name and the key values (in the class's key order) joined by '!'.
 */
public class RecordManagementUtils implements IRecordManagementUtils {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(RecordManagementUtils.class);

    /** Rule classes of the rule base that are not resolved through ruleset versions. */
    private static final Set<String> UNVERSIONED_RULE_CLASSES = Set.of("RULE-RULESET-NAME", "RULE-RULESET-VERSION",
            "RULE-OBJ-CLASS", "RULE-APPLICATION", "RULE-ACCESS-ROLE-NAME", "RULE-ADMIN-PRODUCT");

    @Override
    public PegaAPI getTools() {
        // Not cached: the value depends on the calling thread, and storing it would tie the
        // instance to the first thread that used it.
        return (PegaAPI) ThreadContainer.get();
    }

    @Override
    public ClipboardPage attemptOpenRecord(String aClassName, String[] aKeys) {
        return attemptOpenRecord(aClassName, aKeys, false);
    }

    @Override
    public ClipboardPage attemptOpenRecord(String aHandle) {
        // Null and empty handles return null without reaching the database.
        if (aHandle == null || aHandle.isEmpty()) {
            return null;
        }
        try {
            return getTools().getDatabase().open(aHandle, false);
        } catch (DatabaseException e) {
            oLog.debug("Could not open " + aHandle + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public ClipboardPage attemptOpenRecord(String aClassName, String[] aKeys, boolean aLock) {
        // Builds e.g. "Rule-Obj-Activity Acme-Work!Start" from the keys {"Acme-Work", "Start"}: a
        // space after the class name, then '!' between keys. A null key becomes empty, so class C
        // with {"X", null} gives "C X!", and an empty array leaves only the class name.
        StringBuilder handle = new StringBuilder(aClassName);
        String separator = " ";
        for (String key : aKeys) {
            handle.append(separator).append(key == null ? "" : key);
            separator = "!";
        }
        try {
            return getTools().getDatabase().open(handle.toString(), aLock);
        } catch (DatabaseException e) {
            oLog.debug("Could not open " + handle + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public boolean checkRecordExists(String aClassName, String aKey1, String aKey2, String aKey3) {
        List<String> keys = new java.util.ArrayList<>();
        // Blank keys are dropped rather than kept as empty parts, so later keys shift left: ("A",
        // "", "B") opens the handle with keys A!B.
        for (String key : new String[] { aKey1, aKey2, aKey3 }) {
            if (key != null && !key.isEmpty()) {
                keys.add(key);
            }
        }
        return attemptOpenRecord(aClassName, keys.toArray(new String[0])) != null;
    }

    @Override
    public boolean doesObjectExist(StringMap aKeys) {
        String activity = aKeys.getString("pyActivityName");
        // Only activities are checked; a map without pyActivityName yields false whatever other
        // keys it holds.
        if (activity != null && !activity.isEmpty()) {
            return attemptOpenRecord("Rule-Obj-Activity", new String[] { aKeys.getString("pyClassName"), activity }) != null;
        }
        return false;
    }

    @Override
    public PegaClassDefinition getClassDef(String aClassName) {
        // The class record must exist first, so the Database is never asked for the definition of
        // a class without a Rule-Obj-Class record.
        if (attemptOpenRecord("Rule-Obj-Class", new String[] { aClassName }) == null) {
            return null;
        }
        try {
            return (PegaClassDefinition) getTools().getDatabase().getClassDef(aClassName);
        } catch (DatabaseException e) {
            oLog.debug("No class definition of " + aClassName + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public String getLabelOfClass(String aClassName) {
        ClipboardPage classRule = attemptOpenRecord("Rule-Obj-Class", new String[] { aClassName });
        // A missing class record and an empty pyLabel both fall back to the class name.
        String label = classRule == null ? "" : classRule.getString("pyLabel");
        return label.isEmpty() ? aClassName : label;
    }

    @Override
    public boolean doesClassUseVersioning(String aClassName) {
        // Case-insensitive: "rule-obj-property" and "Rule-Obj-Property" give true,
        // "Rule-Obj-Class" gives false because it is in the set, and null or any class not
        // starting with Rule- gives false.
        return aClassName != null && aClassName.toUpperCase().startsWith("RULE-")
                && !UNVERSIONED_RULE_CLASSES.contains(aClassName.toUpperCase());
    }
}
