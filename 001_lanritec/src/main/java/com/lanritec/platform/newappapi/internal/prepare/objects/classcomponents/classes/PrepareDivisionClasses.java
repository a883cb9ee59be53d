/*
 * Prepares the two division-layer classes, both abstract and in the division ruleset, through the
 * factory's four-argument class preparer.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.classes;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareDivisionClasses extends PrepareObject {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public PrepareDivisionClasses(INewApplicationTransaction transaction) {
        super(transaction);
    }

    @Override
    public String getMilestone() {
        return "*** Prepare division classes ***";
    }

    @Override
    public void prepare() {

        // The division layer class extends Work-Cover-, which places it under the work hierarchy.
        transaction
                .getFactory()
                .getClass(defaults.getDivLayerClass(), "Division level class", defaults.getDivRsName(), "Work-Cover-")
                .prepareObject();

        // The division data class extends Data- and is prepared after the layer class, using the
        // same ruleset.
        transaction
                .getFactory()
                .getClass(defaults.getDivDataClass(), "Division data class", defaults.getDivRsName(), "Data-")
                .prepareObject();
    }

}
