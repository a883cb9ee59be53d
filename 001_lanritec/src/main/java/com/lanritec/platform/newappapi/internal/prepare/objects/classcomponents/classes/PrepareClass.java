/*
 * Builds the queued definition of one class rule for a new application and decides whether that
 * class should be built at all. shouldPrepareObject reports the first invalid parameter as a
 * tab-separated message on the inherited config page and returns false. It also returns false,
 * with no message, when the class already exists with or without a trailing dash. prepare appends
 * a page to the transaction's class queue and fills it from the constructor values. It then lets
 * the configuration factory add concrete-class properties and external mappings, and for a class
 * group it also prepares a matching class group object.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.classes;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareClass extends PrepareObject {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String name;
    private final String label;
    private final String rs;
    /**
     * Holds the caller's value, or "Abstract" when that value is blank; only "Concrete" and
     * "Abstract", in any case, pass validation.
     */
    private final String typeOfClass;
    private final String directedParent;
    /**
     * Upper-cased in the constructor, so a caller's "isClassGroup" still matches the exact-case
     * "ISCLASSGROUP" checks below.
     */
    private final String classGroupIndicator;
    private final String classGroupName;
    /**
     * Written into the generation overrides of the prepared page as the string "true" or "false".
     */
    private final boolean alwaysPrepareDaDbTable;

    /**
     * Shortcut for an abstract class with no class group: it passes "Abstract", an empty group
     * indicator, an empty group name and false for the table flag.
     */
    public PrepareClass(final INewApplicationTransaction transaction, final String name, final String label,
            final String rs, final String directedParent) {
        this(transaction, name, label, rs, "Abstract", directedParent, "", "", false);
    }

    public PrepareClass(final INewApplicationTransaction transaction, final String name, final String label,
            final String rs, final String typeOfClass, final String directedParent, String classGroupIndicator,
            final String classGroupName, final boolean alwaysPrepareDaDbTable) {
        super(transaction);

        this.name = name;
        // A blank label falls back to the class name; for example, name "Org-App-Work" with a null
        // label gives the label "Org-App-Work".
        this.label = StringUtils.isBlank(label) ? name : label;
        this.rs = rs;
        // The caller's case is kept here. Validation and prepare() both accept "Concrete" in any
        // case.
        this.typeOfClass = StringUtils.isBlank(typeOfClass) ? "Abstract" : typeOfClass;
        this.directedParent = directedParent;
        // Upper-casing here lets every later check compare against upper-case constants with plain
        // equals.
        this.classGroupIndicator = classGroupIndicator.toUpperCase();
        this.classGroupName = classGroupName;
        this.alwaysPrepareDaDbTable = alwaysPrepareDaDbTable;
    }

    @Override
    public String getMilestone() {
        return String.format("Preparing class: %s extending: %s", this.name, this.directedParent);
    }

    @Override
    public String getActivityName() {
        return "pxPrepareClass";
    }

    @Override
    public String getKey() {
        return this.name;
    }

    @Override
    public String getType() {
        return "Rule-Obj-Class";
    }

    @Override
    public void prepare() {

        // Appends a new page to the transaction's class queue using the inherited aTools, and
        // every following put writes to that page.
        this.preparedPage = transaction.getQueues().getClasses().append(aTools);
        this.preparedPage.putString("pyClassName", this.name);
        this.preparedPage.putString("pyDerivesFrom", this.directedParent);
        this.preparedPage.putString(".pyClassType", this.typeOfClass);
        this.preparedPage.putString("pyLabel", this.label);
        this.preparedPage.putString("pyRuleSet", this.rs);

        String version = this.utils.getRulesetUtils().getRuleSetVersion(aTools, this.rs, false, true);
        // An empty string from the ruleset version lookup becomes "01-01-01".
        version = "".equals(version) ? "01-01-01" : version;
        this.preparedPage.putString(".pyInitialVersion", version);

        // Prepare additional properties on concrete classes
        if ("Concrete".equalsIgnoreCase(this.typeOfClass)) {
            // Runs only for concrete types, matched case-insensitively, and passes the upper-cased
            // group indicator and the group name.
            this.transaction.getConfigurationSetFactory()
                    .getClassAdditionalPropertiesConfig(this,
                            this.classGroupIndicator,
                            this.classGroupName)
                    .setValuesForConfiguration();
        }

        final String createTableForClass = ".pyApplicationGenerationOverrides.pyCreateTableForClass";
        this.preparedPage.putString(createTableForClass, String.valueOf(this.alwaysPrepareDaDbTable));

        // Prepare external mappings on the class
        this.transaction.getConfigurationSetFactory().getClassExternalMappingsConfig(this, this.directedParent)
                .setValuesForConfiguration();

        // Takes the page returned by index -1 of .pxRuleReferences and records a caption reference
        // on it; with label "Claims" the rule name is "pyCaption Claims" and the family name is
        // "PYCAPTION!CLAIMS".
        final ClipboardPage pxRuleReference = this.preparedPage.getProperty(".pxRuleReferences").getPageValue(-1);
        pxRuleReference.putString("pxRuleClassName", "@baseclass");
        pxRuleReference.putString("pyRuleName", "pyCaption " + this.label);
        pxRuleReference.putString("pxRuleFamilyName", ("pyCaption!" + this.label).toUpperCase());

        // Description and usage share the same text, e.g. "Class definition for Org-App-Work".
        final String descUsage = "Class definition for " + this.name;
        this.preparedPage.putString("pyDescription", descUsage);
        this.preparedPage.putString("pyUsage", descUsage);

        // Runs last, after the class page is complete; the class group gets the group name, this
        // class's name, the same parent, label and ruleset, and a "Class group for" description.
        if ("ISCLASSGROUP".equals(this.classGroupIndicator)) {
            this.transaction.getFactory().getClassGroup(this.classGroupName, this.name, this.directedParent,
                    this.label, "Class group for " + this.name, this.rs).prepareObject();
        }
    }

    @Override
    public boolean shouldPrepareObject() {
        String msg = "";

        // The checks run in a fixed order and only the first failure is recorded, so a blank name
        // hides a blank ruleset or parent.
        if (StringUtils.isBlank(this.name)) {
            msg = "pyNewAppAPI-ParamBlank\tClassName\tpxPrepareClass";
        } else if (StringUtils.isBlank(this.rs)) {
            msg = "pyNewAppAPI-ParamBlank\tRuleSetName\tpxPrepareClass";
        } else if (StringUtils.isBlank(this.directedParent)) {
            msg = "pyNewAppAPI-ParamBlank\tDirectedParent\tpxPrepareClass";
        } else if (recordMgmtUtils.getClassDef(this.directedParent) == null) {
            msg = "pyNewAppAPI-DirectedParentNotExists\t" + this.directedParent + "\t" + this.name;
        } else if (isInvalidClassType()) {
            msg = "pyNewAppAPI-InvalidParamValue\t" + this.typeOfClass + "\tClassType";
        } else if (isInvalidClassGroupIndicator()) {
            msg = "pyNewAppAPI-InvalidParamValue\t" + this.classGroupIndicator + "\tClassGroupIndicator";
        }

        if (!"".equals(msg)) {
            this.configPage.addMessage(msg);
            return false;
        }

        // Valid input still returns false, without a message, when the class already exists.
        return !doesClassAlreadyExist(this.name);
    }

    boolean isInvalidClassType() {
        return !"Concrete".equalsIgnoreCase(this.typeOfClass) && !"Abstract".equalsIgnoreCase(this.typeOfClass);
    }

    boolean isInvalidClassGroupIndicator() {
        return "Concrete".equalsIgnoreCase(this.typeOfClass) &&
                !"ISCLASSGROUP".equals(classGroupIndicator) &&
                !"NOCLASSGROUP".equals(classGroupIndicator) &&
                !"HASCLASSGROUP".equals(classGroupIndicator);
    }

    /**
     * Looks up both spellings of the name with and without one trailing dash, so "Org-App" and
     * "Org-App-" both check "Org-App" and "Org-App-".
     */
    boolean doesClassAlreadyExist(String name) {
        final boolean endsWithDash = name.endsWith("-");
        final String classNoDash = endsWithDash ? name.substring(0, name.length() - 1) : name;
        final String classWithDash = endsWithDash ? name : classNoDash + "-";

        return recordMgmtUtils.getClassDef(classNoDash) != null ||
                recordMgmtUtils.getClassDef(classWithDash) != null;
    }

}
