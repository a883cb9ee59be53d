package com.lanritec.platform.newappapi.internal.prepare.configurationsets.classes;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Fills the class group fields of the class being prepared and, for a case class, its key
 * definitions.
 */
public class AdditionalPropertiesConfig extends ConfigurationSet {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String classGroupIndicator;
    private final String classGroupName;


    /**
     * Create a new instance with the data specific to this collection of configuration settings.
     *
     * @param threadParam          the object being prepared
     * @param classGroupIndicator  the class group indicator to set on the class
     * @param classGroupName       the class group name, used when the class is or has a class group
     */
    public AdditionalPropertiesConfig(PrepareObject threadParam, String classGroupIndicator, String classGroupName) {
        super(threadParam);
        this.classGroupIndicator = classGroupIndicator;
        this.classGroupName = classGroupName;
    }

    @Override
    public void setValuesForConfiguration() {

        // first populate the class group indicator fields
        objectPage.putString(".pyClassGroupIndicator", classGroupIndicator);
        // The _Old copy starts equal to the current indicator, so the two fields never differ
        // after this step.
        objectPage.putString(".pyClassGroupIndicator_Old", classGroupIndicator);

        // Only ISCLASSGROUP and HASCLASSGROUP carry a class group name. For any other indicator
        // the class group fields are left untouched.
        if ("ISCLASSGROUP".equals(classGroupIndicator) || "HASCLASSGROUP".equals(classGroupIndicator)) {
            objectPage.putString(".pyClassGroup", classGroupName);
            objectPage.putString(".pyClassGroup_Old", classGroupName);
        }

        // NOCLASSGROUP classes also get keys copied from the class named in pyDerivesFrom.
        if ("ISCLASSGROUP".equals(classGroupIndicator) || "NOCLASSGROUP".equals(classGroupIndicator)) {
            // default these fields for the case class
            ParameterPage params = utils.getNewParameterPage();
            params.putString("className", objectPage.getString("pyDerivesFrom"));
            params.putString("AllowAnyClassType", "true");
            utils.callActivity(objectPage, "pzCopyClassKeys", params);

            // If the copy left the first key blank, pyID with caption "ID" becomes the key.
            if (StringUtils.isBlank(objectPage.getString(".pyKeyDefList(1).pyKeyName"))) {
                objectPage.putString(".pyKeyDefList(1).pxObjClass", "Embed-ClassKeys");
                objectPage.putString(".pyKeyDefList(1).pyKeyName", "pyID");
                objectPage.putString(".pyKeyDefList(1).pyKeyCaption", "ID");
            }
        }

    }

}
