/*
 * Prepares the three organization classes, all abstract and in the organization ruleset, which
 * PrepareClasses runs before any other layer.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.classes;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareOrgClasses extends PrepareObject {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public PrepareOrgClasses(INewApplicationTransaction transaction) {
        super(transaction);
    }

    @Override
    public String getMilestone() {
        return "*** Prepare organization classes ***";
    }

    @Override
    public void prepare() {

        // The top level class and the organization framework class both extend Work-Cover-
        // directly, not one another.
        transaction.getFactory().getClass(defaults.getOrgRootClass(), "Top level class", defaults.getOrgRsName(),
                "Work-Cover-").prepareObject();

        transaction.getFactory().getClass(defaults.getOrgFwClass(), "Organization framework class",
                defaults.getOrgRsName(), "Work-Cover-").prepareObject();

        // The organization data class extends Data- and shares the organization ruleset with the
        // two classes above.
        transaction.getFactory().getClass(defaults.getOrgDataClass(), "Organization data class",
                defaults.getOrgRsName(), "Data-").prepareObject();
    }

}
