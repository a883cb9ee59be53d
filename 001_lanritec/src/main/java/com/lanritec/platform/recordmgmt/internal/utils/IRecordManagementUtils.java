package com.lanritec.platform.recordmgmt.internal.utils;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.priv.database.PegaClassDefinition;
import com.lanritec.pegarules.pub.util.StringMap;

/** Looks up records of the rule base and data instances for the code that writes new ones. */
public interface IRecordManagementUtils {

    /** The engine API of the current thread. */
    PegaAPI getTools();

    /** The stored record of the class whose key values are given in key order, or null. */
    ClipboardPage attemptOpenRecord(String aClassName, String[] aKeys);

    /** The same, locked for this thread's transaction when aLock. */
    ClipboardPage attemptOpenRecord(String aClassName, String[] aKeys, boolean aLock);

    /** The stored record of the handle (pzInsKey), or null. */
    ClipboardPage attemptOpenRecord(String aHandle);

    /** Whether a record of the class exists with the given key parts (blank parts are left out). */
    boolean checkRecordExists(String aClassName, String aKey1, String aKey2, String aKey3);

    /** Whether the rule that the keys name exists (pyActivityName and pyClassName name an activity). */
    boolean doesObjectExist(StringMap aKeys);

    /** The database definition of the class (with its table), or null when the class has no class record. */
    PegaClassDefinition getClassDef(String aClassName);

    /** The label of the class record, or the class name when it has none. */
    String getLabelOfClass(String aClassName);

    /** Whether instances of the class are versioned by ruleset version (rule-resolved). */
    boolean doesClassUseVersioning(String aClassName);
}
