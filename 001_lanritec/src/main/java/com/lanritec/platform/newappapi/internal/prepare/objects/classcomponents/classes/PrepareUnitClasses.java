/*
 * Prepares the two unit-layer classes, both abstract and in the unit ruleset; PrepareClasses calls
 * it only when both the division and unit layers are built.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.classes;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareUnitClasses extends PrepareObject {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public PrepareUnitClasses(INewApplicationTransaction transaction) {
        super(transaction);
    }

    @Override
    public String getMilestone() {
        return "*** Prepare unit classes ***";
    }

    @Override
    public void prepare() {

        // The unit level class extends Work-Cover- directly, not the division layer class.
        transaction
                .getFactory()
                .getClass(defaults.getUnitLayerClass(), "Unit level class", defaults.getUnitRsName(), "Work-Cover-")
                .prepareObject();

        // The unit data class extends Data- and is prepared second, with the same ruleset.
        transaction
                .getFactory()
                .getClass(defaults.getUnitDataClass(), "Unit data class", defaults.getUnitRsName(), "Data-")
                .prepareObject();

    }

}
