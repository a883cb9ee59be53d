package com.lanritec.platform.newappapi.internal.prepare.configurationsets.process;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Rewrites coverable and related class names on a case type to match cloned classes. References to
 * classes with no Rule-Obj-Class record are dropped.
 */
public class CaseTypeProcessesConfig extends ConfigurationSet {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String workPool;

    /**
     * Create a new instance with the data specific to this collection of configuration settings.
     *
     * @param threadParam  the object being prepared
     * @param workPool     the workpool of the child
     */
    public CaseTypeProcessesConfig(PrepareObject threadParam, String workPool) {
        super(threadParam);
        this.workPool = workPool;
    }

    @Override
    public void setValuesForConfiguration() {
        // for each class name in the classes to clone, process the related classes to be cloned class names
        updateCoverableClassNames();
        // Both lists follow the same rules in updateClassNamesForList.
        updateRelatedClassNames();
    }


    /**
     * Calculate what the class name should be for the coverable class. Entries whose class does not exist are removed.
     * Support both the new class name and the temp name from the old stored class name.
     */
    void updateCoverableClassNames() {
        updateClassNamesForList(objectPage.getProperty(".pyCoverableClasses"));
    }


    /**
     * Calculate what the class name should be for the related class, Support both the new
     * class name and the temp name from the old stored class name.
     */
    void updateRelatedClassNames() {
        updateClassNamesForList(objectPage.getProperty(".pyRelatedClasses"));
    }


    /**
     * Walk the list of classnames and populate the names.
     *
     * @param listToProcess The list of pages to be traversed
     */
    void updateClassNamesForList(ClipboardProperty listToProcess) {

        // the classes to be cloned in the configuration
        // should only be operating on a case class, so store that classname "temp" value
        ClipboardProperty caseTypesToClone = transaction.getConfiguration().getCaseTypesToClone().getProperty("pxResults");

        // walk backwards so removals don't shift the entries still to be processed
        for (int i = listToProcess.size(); i >= 1; i--) {
            ClipboardPage objectPageToProcess = listToProcess.getPageValue(i);
            String pyClass = objectPageToProcess.getString("pyClass").trim();

            if (!StringUtils.isBlank(pyClass)) {
                // The existence check runs before the clone lookup. A class with no record is
                // removed even if it is listed for cloning.
                if (!recordMgmtUtils.checkRecordExists("Rule-Obj-Class", pyClass, "", "")) {
                    // if this class does not exist, remove this list item
                    listToProcess.remove(i);
                } else {
                    int idxOfClass = utils.indexInPageList(pyClass, "pyClassName", caseTypesToClone);
                    // Only classes found in the clone list are renamed. Others keep their name.
                    if (idxOfClass > 0) {
                        // class name is an existing record on the case hierarchy
                        // see if a temp value exists, else use the default pattern of workType name + class name
                        String classNameTemp = caseTypesToClone.getPageValue(idxOfClass).getString(".pyClassNameTemp");

                        // A stored temp name takes precedence over the generated work pool plus
                        // class name.
                        String newClassName = StringUtils.isBlank(classNameTemp) ? utils.generateCaseClassname(workPool, pyClass) : classNameTemp;

                        objectPageToProcess.putString("pyClass", newClassName);
                    }
                }
            }
        }
    }
}
