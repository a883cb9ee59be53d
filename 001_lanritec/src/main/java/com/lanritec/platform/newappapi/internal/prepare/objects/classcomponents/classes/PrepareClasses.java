/*
 * Prepares the full set of classes for a new application by calling the factory's per-layer
 * preparers in a fixed order, choosing the layers from the inherited defaults.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.classes;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareClasses extends PrepareObject {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public PrepareClasses(INewApplicationTransaction transaction) {
        super(transaction);
    }

    @Override
    public String getMilestone() {
        return "*** Preparing classes ***";
    }

    @Override
    public String getActivityName() {
        return "pxPrepareClasses";
    }

    @Override
    public void prepare() {

        // Organization classes are prepared first in every case.
        transaction.getFactory().getOrgClasses().prepareObject();

        // A framework build prepares only framework classes after the organization ones.
        // Otherwise, division classes come when that layer is built, unit classes only inside a
        // division build, and implementation classes always come last.
        if (defaults.isBuildingFramework()) {
            transaction.getFactory().getFrameworkClasses().prepareObject();
        } else {
            if (defaults.isBuildingDivisionLayer()) {
                transaction.getFactory().getDivisionClasses().prepareObject();
                if (defaults.isBuildingUnitLayer()) {
                    transaction.getFactory().getUnitClasses().prepareObject();
                }
            }
            transaction.getFactory().getImplementationClasses().prepareObject();
        }

    }

}
