package com.lanritec.platform.newappapi.internal.prepare.configurationsets.process;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Renames input classes in a case type's calculations to the names of their cloned counterparts.
 */
public class CaseTypeCalculationsConfig extends ConfigurationSet {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String workPool;

    /**
     * Create a new instance with the data specific to this collection of configuration settings.
     *
     * @param threadParam  the object being prepared
     * @param workPool     the workpool of the child
     */
    public CaseTypeCalculationsConfig(PrepareObject threadParam, String workPool) {
        super(threadParam);
        this.workPool = workPool;
    }

    @Override
    public void setValuesForConfiguration() {
        // for each class name in the calculations, process the related classes to be cloned class names
        updateCalculationClasses();
    }


    /**
     * The classes in the calculations should be processed. The update should not happen when the classes are on already existing cases. However
     * there's no way to be certain that the case type is an existing or not that is known to the calling processor. But if one can find the
     * same caseclass name in the list of classes to clone for the entire case hierarchy, then it's a safe assumption that this new
     * case type cloned it.
     */
    private void updateCalculationClasses() {

        // the classes to be cloned in the configuration
        // should only be operating on a case class, so store that classname "temp" value
        ClipboardProperty caseTypesToClone = transaction.getConfiguration().getCaseTypesToClone().getProperty("pxResults");
        ClipboardProperty pyCalculations = objectPage.getProperty(".pyCalculations");
        // Clipboard page lists are 1-based, so both loops run from 1 up to and including size.
        for (int i=1; i<=pyCalculations.size(); i++) {
            ClipboardProperty pyInputs = pyCalculations.getPageValue(i).getProperty(".pyInputs");
            for (int j = 1; j <= pyInputs.size(); j++) {
                ClipboardPage pyInputsPg = pyInputs.getPageValue(j);
                // The class is trimmed before lookup. Blank inputs are skipped.
                String pyClass = pyInputsPg.getString("pyClass").trim();

                if (!StringUtils.isBlank(pyClass)) {
                    int idxOfClass = utils.indexInPageList(pyClass, "pyClassName", caseTypesToClone);
                    // A positive index means the class is among the case types being cloned.
                    // Classes outside that list keep their name.
                    if (idxOfClass > 0) {
                        // class name is an existing record on the case hierarchy
                        // see if a temp value exists, else use the default pattern of workType name + class name
                        String classNameTemp = caseTypesToClone.getPageValue(idxOfClass).getString(".pyClassNameTemp");

                        // A stored temp name wins. Otherwise a name is generated from the work
                        // pool and the old class name.
                        String newClassName = StringUtils.isBlank(classNameTemp) ? utils.generateCaseClassname(workPool, pyClass) : classNameTemp;

                        pyInputsPg.putString("pyClass", newClassName);
                    }
                }
            }
        }

    }


}
