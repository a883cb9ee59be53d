/*
 * Prepares the five implementation-layer classes in the implementation ruleset, in the same order
 * as the framework set: layer, data, case layer, UI page and link class. Only the case layer class
 * is concrete and marks itself as a class group. Every class is built through the factory's class
 * preparer followed by its prepareObject call.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.classes;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

public class PrepareImplementationClasses extends PrepareObject {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public PrepareImplementationClasses(INewApplicationTransaction transaction) {
        super(transaction);
    }

    @Override
    public String getMilestone() {
        return "*** Prepare implementation classes ***";
    }

    @Override
    public void prepare() {

        // The layer class label is the ruleset name plus " namespace", so ruleset "ClaimsApp"
        // gives "ClaimsApp namespace".
        transaction
                .getFactory()
                .getClass(defaults.getAppLayerClass(),
                        defaults.getImplRsName() + " namespace",
                        defaults.getImplRsName(),
                        "Work-Cover-")
                .prepareObject();

        // The implementation data class extends Data-, unlike the layer class above, which extends
        // Work-Cover-.
        transaction
                .getFactory()
                .getClass(defaults.getAppDataClass(),
                        "Implementation data class",
                        defaults.getImplRsName(),
                        "Data-")
                .prepareObject();

        // Uses the same arguments as the framework case layer but with the implementation group
        // name, so the class group prepared by PrepareClass is named after the application class
        // group.
        transaction
                .getFactory()
                .getClass(defaults.getAppClassGroup(),
                        defaults.getApplicationLabel() + " case layer",
                        defaults.getImplRsName(),
                        "Concrete",
                        "Work-Cover-",
                        "ISCLASSGROUP",
                        defaults.getAppClassGroup(), false)
                .prepareObject();

        // Both remaining classes extend the built-on UI page and link classes from the defaults,
        // the same parents the framework layer uses.
        transaction
                .getFactory()
                .getClass(defaults.getAppUIPageClass(),
                        defaults.getApplicationLabel() + " UI pages class",
                        defaults.getImplRsName(),
                        defaults.getBuiltOnUIPageClass())
                .prepareObject();

        transaction
                .getFactory()
                .getClass(defaults.getAppLinkClass(),
                        defaults.getApplicationLabel() + " link class",
                        defaults.getImplRsName(),
                        defaults.getBuiltOnLinkClass())
                .prepareObject();

    }

}
