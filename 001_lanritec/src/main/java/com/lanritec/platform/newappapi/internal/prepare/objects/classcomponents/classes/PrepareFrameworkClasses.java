/*
 * Prepares the five framework-layer classes in the framework ruleset, each through the factory's
 * class preparer and its prepareObject call. Four use the short form, which makes them abstract
 * with no class group. The case layer class is the only concrete one and is also the one that
 * triggers a class group.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.classes;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareFrameworkClasses extends PrepareObject {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public PrepareFrameworkClasses(INewApplicationTransaction transaction) {
        super(transaction);
    }

    @Override
    public String getMilestone() {
        return "*** Prepare framework classes ***";
    }

    @Override
    public void prepare() {

        // The base layer class extends Work-Cover-, while the data class below extends Data-.
        transaction
                .getFactory()
                .getClass(defaults.getFwLayerClass(), "Base framework class", defaults.getFwRsName(), "Work-Cover-")
                .prepareObject();

        transaction
                .getFactory()
                .getClass(defaults.getFwDataClass(), "Framework data class", defaults.getFwRsName(), "Data-")
                .prepareObject();

        // Passes Concrete, ISCLASSGROUP and a group name equal to its own class name, so
        // PrepareClass also prepares a class group of that name; false writes "false" into the
        // table-creation override.
        transaction
                .getFactory()
                .getClass(defaults.getFwClassGroup(),
                        defaults.getApplicationLabel() + " case layer",
                        defaults.getFwRsName(),
                        "Concrete",
                        "Work-Cover-",
                        "ISCLASSGROUP",
                        defaults.getFwClassGroup(), false)
                .prepareObject();

        // The UI page and link classes extend the built-on classes taken from the defaults, with
        // labels built from the application label, e.g. "Claims UI pages class".
        transaction
                .getFactory()
                .getClass(defaults.getFwUIPageClass(),
                        defaults.getApplicationLabel() + " UI pages class",
                        defaults.getFwRsName(),
                        defaults.getBuiltOnUIPageClass())
                .prepareObject();

        transaction
                .getFactory()
                .getClass(defaults.getFwLinkClass(),
                        defaults.getApplicationLabel() + " link class",
                        defaults.getFwRsName(),
                        defaults.getBuiltOnLinkClass())
                .prepareObject();

    }

}
