// Stand-in for the engine's batch of archival: the instances of one crawled batch of a case type
// (by class and by table, with their history classes and tables) that one copier task copies, or
// the poison pill that ends the copy manager's run.
package com.lanritec.pegarules.priv.database.datastore.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataArchivalBatch {
    private final boolean poisonPill;
    private final String className;
    private final String date;
    private final List<String> casesInCurrentTransaction = new ArrayList<>();
    private final Map<String, List<String>> classesToKeysMap = new LinkedHashMap<>();
    private final Map<String, List<String>> tableToClassesMap = new LinkedHashMap<>();
    private final Map<String, List<String>> historyClassesToKeysMap = new LinkedHashMap<>();
    private final Map<String, List<String>> historyTableToClassesMap = new LinkedHashMap<>();

    /** The poison pill when aPoisonPill is true, else an empty batch of no class. */
    public DataArchivalBatch(boolean aPoisonPill) {
        poisonPill = aPoisonPill;
        className = "";
        date = "";
    }

    /** A batch of the case type, made on the date (yyyyMMdd). */
    public DataArchivalBatch(String aClassName, String aDate) {
        poisonPill = false;
        className = aClassName;
        date = aDate;
    }

    public boolean isPoisonPill() {
        return poisonPill;
    }

    public String getClassName() {
        return className;
    }

    public String getDate() {
        return date;
    }

    /** The keys of every instance of the batch. */
    public List<String> getCasesInCurrentTransaction() {
        return casesInCurrentTransaction;
    }

    public Map<String, List<String>> getClassesToKeysMap() {
        return classesToKeysMap;
    }

    public Map<String, List<String>> getTableToClassesMap() {
        return tableToClassesMap;
    }

    public Map<String, List<String>> getHistoryClassesToKeysMap() {
        return historyClassesToKeysMap;
    }

    public Map<String, List<String>> getHistoryTableToClassesMap() {
        return historyTableToClassesMap;
    }
}
