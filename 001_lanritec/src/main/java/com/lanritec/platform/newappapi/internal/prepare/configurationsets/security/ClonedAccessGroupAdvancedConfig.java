package com.lanritec.platform.newappapi.internal.prepare.configurationsets.security;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.config.Queue;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

import java.util.Iterator;
import java.util.List;

/**
 * Adjusts a cloned access group by mapping its work pools to the cloned class groups and resetting
 * its rulesets.
 */
public class ClonedAccessGroupAdvancedConfig extends ConfigurationSet {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String designTimeRuleset;

    /**
     * Create a new instance with the data specific to this collection of configuration settings.
     *
     * @param threadParam        the object being prepared
     * @param designTimeRuleset  the ruleset developers work in
     */
    public ClonedAccessGroupAdvancedConfig(PrepareObject threadParam, String designTimeRuleset) {
        super(threadParam);
        this.designTimeRuleset = designTimeRuleset;
    }

    @Override
    public void setValuesForConfiguration() {
        // make modifications
        updateOldWorkPools();
        // Work pools are handled first, then rulesets. The two steps write separate fields.
        updateRulesetInfo();
    }

    /**
     * Remove the existing user rulesets and set the develop ruleset to the given value, along with its RSV.
     * Note that PegaWAI is added when the pyIsAccessible flag is set on the cloned access group.
     */
    void updateRulesetInfo() {

        // All user rulesets are cleared. Only PegaWAI can be added back here.
        objectPage.remove(".pyUserRuleSets");

        // add PegaWAI if it pyIsAccessible is true for the cloned accress group
        if (objectPage.getBoolean(".pyIsAccessible")) {
            String waiVersion = utils.getRulesetUtils().getRuleSetVersion(aTools, "PegaWAI", true, true);
            // Only the part before the last '-' is kept in the "PegaWAI:<version>" entry.
            waiVersion = utils.whatComesBeforeLast(waiVersion, '-');
            objectPage.putString(".pyUserRuleSets(<APPEND>)", "PegaWAI" + ":" + waiVersion);
        }

        // Access by developers
        objectPage.putString(".pyDevelopRuleSet", designTimeRuleset);
        String rsv = utils.getRulesetUtils().getRuleSetVersion(aTools, designTimeRuleset, false, true);
        // When no version is found for the design-time ruleset, "01-01-01" is used.
        rsv = StringUtils.isBlank(rsv) ? "01-01-01" : rsv;
        objectPage.putString(".pyDevelopVersion", rsv);

    }


    /**
     * The workpools have also been cloned, so the workpool change needs to be replicated for both the
     * pyUserWorkPools and pyUserWorkPools_ag list dataset.
     */
    void updateOldWorkPools() {
        // Records whether a kept pool matched the original current pool.
        boolean defaultWorkPoolSet = false;
        // the default name of the workpool.
        String defaultWorkPool = objectPage.getString(".pyCurrentWorkPool");

        // list of all class groups that were created during the entire case hierarchy cloning process
        Queue classesToCreate = transaction.getQueues().getClasses();
        Queue workTypeClassesToCreate = transaction.getQueues().getWorkTypeClasses();
        // Class groups from both queues form the only valid match targets.
        List<ClipboardPage> allClassGroups = classesToCreate.findWhen(aTools, "pzIsAClassGroup");
        allClassGroups.addAll(workTypeClassesToCreate.findWhen(aTools, "pzIsAClassGroup"));

        ClipboardProperty pyUserWorkPools = objectPage.getProperty("pyUserWorkPools");
        ClipboardProperty pyUserWorkPoolsAg = objectPage.getProperty("pyuserworkpools_ag");

        // iterate through the working pools
        Iterator workPoolsIter = pyUserWorkPools.iterator();
        // workPoolIndex keeps rows of both lists in step. It advances only when a row is kept,
        // because a removal moves the next row into the same index.
        int workPoolIndex = 1;
        while (workPoolsIter.hasNext()) {
            ClipboardProperty workPoolProp = (ClipboardProperty) workPoolsIter.next();
            String curentWorkPoolOnAg = workPoolProp.getStringValue();

            ClipboardPage pyUserWorkPoolAgPage = pyUserWorkPoolsAg.getPageValue(workPoolIndex);

            // find the workpool record amongst the cloned class groups
            List<ClipboardPage> allMatching = classesToCreate.find(aTools, curentWorkPoolOnAg, "pyDerivesFrom");
            allMatching.addAll(workTypeClassesToCreate.find(aTools, curentWorkPoolOnAg, "pyDerivesFrom"));
            // make sure the matches only come from the class groups... in case the match is on something else.
            allMatching.retainAll(allClassGroups);

            if (!allMatching.isEmpty()) {
                // update the workpools info...
                boolean isDefaultWP = defaultWorkPool.equals(curentWorkPoolOnAg);
                // When several class groups match, the first one supplies the new name.
                String currClassName = allMatching.get(0).getString("pyClassName");
                pyUserWorkPoolAgPage.putString("pyLabel", currClassName);
                pyUserWorkPoolAgPage.putString("pyRadioButtonAG", String.valueOf(isDefaultWP));
                objectPage.putString(".pyUserWorkPools(" + workPoolIndex + ")", currClassName);

                if (isDefaultWP) {
                    // store the default working pool name
                    objectPage.putString("pyCurrentWorkPool", currClassName);
                    defaultWorkPoolSet = true;
                }
                workPoolIndex++;
            } else {
                // no match found, so remove the values in the list
                workPoolsIter.remove();
                pyUserWorkPoolsAg.remove(workPoolIndex);
            }
        }

        // Row 1 can still be blank here if no pool matched.
        ClipboardPage firstWorkPoolEntry = pyUserWorkPoolsAg.getPageValue(1);

        // ensure there is always a value on the first row
        if (StringUtils.isBlank(firstWorkPoolEntry.getString("pyLabel"))) {
            // use the standard class group if a valid entry exists, else use the default workpool
            String standardWorkPool = transaction.getQueues().getClassGroups().get(1).getString("pyClassName");
            // A blank first class group falls back to the original current pool name.
            if (StringUtils.isBlank(standardWorkPool)) { standardWorkPool = defaultWorkPool;}
            firstWorkPoolEntry.putString("pyLabel", standardWorkPool);
            objectPage.putString(".pyUserWorkPools(1)", standardWorkPool);
        }

        // If none of the kept pools was the original current pool, row 1 becomes the selected and
        // current pool.
        if (!defaultWorkPoolSet) {
            // no default work pool was set, so set it to the first entry
            firstWorkPoolEntry.putString("pyRadioButtonAG", "true");
            objectPage.putString("pyCurrentWorkPool", firstWorkPoolEntry.getString("pyLabel"));
        }
    }


}
