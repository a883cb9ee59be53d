/*
 * Supplies the property rules for one model type: which property names to add to a class and which
 * to drop. Required names come from a per-class table looked up by exact class name. Unwanted
 * names always include a global skip set, merged with extra names when the class has its own
 * entry. All tables are built once in static initializers as immutable Guava collections and are
 * shared by every call.
 */
package com.lanritec.platform.indexer.internal.publication.metadata;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.publication.metadata.ModelPropertySource;

import java.util.Set;

/**
 * Data model properties which can be explicitly added to/removed from configured data models
 */

public class SearchPropertySource implements ModelPropertySource {

    private static final String VERSION = ModuleVersion.register("$Id: $");

    /**
     * Maps a class name to the properties that must be added for it; keys match only as exact
     * strings, so a name such as "Work-Foo" gets nothing from the "Work-" entry.
     */
    private static final Multimap<String, String> PROPERTIES_TO_ADD;
    static {
        // A set multimap keeps one copy of each key and value pair, so repeating a name under the
        // same key adds nothing.
        PROPERTIES_TO_ADD = ImmutableSetMultimap.<String, String>builder()
                .putAll("@baseclass", "pxInsName",
                        "pxObjClass",
                        "pzInsKey",
                        "pxCreateOperator",
                        "pxUpdateOperator",
                        "pxCreateDateTime",
                        "pxUpdateDateTime",
                        "pyID",
                        "pyLabel",
                        "pxUpdateOpName",
                        "pyDescription",
                        "pyRuleSet",
                        "pyClassName")
                .putAll("Work-",
                        "pyStatusWork",
                        "pyOrigUserID",
                        "pyResolvedTimestamp")
                .build();
    }


    /**
     * Applied to every class by fetchUnwantedPropertiesForClass; package-private so tests can read
     * it directly.
     */
    @VisibleForTesting
    static final Set<String> PROPERTIES_TO_SKIP = ImmutableSet.of(
            "pyJavaStream",
            "pyTaskStatusXml",
            "pyXmlForHtml",
            "pyXMLSignature",
            "pzStatus",
            "pyVisioBinary",
            "pyAttachStream",
            "pyToolBarSettings",
            "pyEncodedScreenShot",
            "pyFileSource");


    /**
     * Extra names to skip for particular classes, on top of the global skip set; keys also match
     * only as exact strings.
     */
    private static final Multimap<String, String> CLASS_PROPERTIES_TO_SKIP;

    static {
        // Names listed twice under one key collapse to a single entry; for example "pyFunction"
        // appears twice under "Embed-MethodParams" but is stored once.
        CLASS_PROPERTIES_TO_SKIP = ImmutableSetMultimap.<String, String>builder()
                .putAll("Embed-ProjectMgmt-Pagedata",
                        "pyApplicationInfoList",
                        "pyApplicationInfoList",
                        "pyRequirementsRequestPage",
                        "pyBuildData",
                        "pyReturnValues",
                        "pyReturnValuesForCreatePMFItem",
                        "pyRequirementsReseponsePage",
                        "pyReturnValuesFromPMF",
                        "pySpecificationList",
                        "pySpecificationsRequestList",
                        "pyWorkData",
                        "pyRequirementResponses",
                        "pyRequirementsRequestList",
                        "pyAcceptanceCriteriaList",
                        "pyAttachmentList",
                        "pyApplicationDetails",
                        "pySpecDetails",
                        "pyCaseTypeDetails",
                        "pzQueryPMFReturnValuesList",
                        "pyRequirementDetails",
                        "pySpecificationDetails",
                        "pzAssociatePRDResponseParams",
                        "pzAssociatePRDRequestParams",
                        "pzRequrementfields",
                        "pyRequirementsResponseList",
                        "")
                .putAll("Rule-",
                        "pyReturnListofDCOItemsRequestParams",
                        "pyReturnListofDCOItemsResponseParams",
                        "pzCreateSpecsRequestParams",
                        "pzCreateReqsRequestParams",
                        "pzCreateSpecsResponseParams",
                        "pzCreateReqsResponseParams",
                        "pyChildRules",
                        "pyAllDelegations")
                .putAll("Embed-MethodParams",
                        "pyStepsParamUIRemoved",
                        "pyFunction",
                        "pyThirdPartyParams",
                        "pyStepsParamUIRemoved",
                        "pyFunction",
                        "pyThirdPartyParams",
                        "pyStepsParamUI")
                .putAll("Embed-NameValuePair", "pyBiasSelected",
                        "pyParameters")
                .putAll("PegaPS", "Email")
                .putAll("PegaPS-Data-Comm-Email", "Email")
                .build();
    }

    @Override
    public String getModelTypeName() {
        return "SRS";
    }

    @Override
    public Set<String> fetchRequiredPropertiesForClass(String className) {
        // An unknown class returns an empty immutable set rather than null, so callers can iterate
        // the result without checking.
        if (!PROPERTIES_TO_ADD.containsKey(className)) {
            return ImmutableSet.of();
        }

        // Copies the multimap's values into a plain immutable Set; "Work-" yields its three names,
        // in insertion order.
        return ImmutableSet.copyOf(PROPERTIES_TO_ADD.get(className));
    }

    @Override
    public Set<String> fetchUnwantedPropertiesForClass(String className) {
        // For a listed class the result is the union of both sets, with duplicates dropped;
        // "Rule-" gives the 10 global names plus its 8 own names, 18 in all.
        if (CLASS_PROPERTIES_TO_SKIP.containsKey(className)) {
            return ImmutableSet.<String>builder()
                    .addAll(PROPERTIES_TO_SKIP)
                    .addAll(CLASS_PROPERTIES_TO_SKIP.get(className))
                    .build();
        }

        // Returns the shared immutable set itself; callers cannot modify it.
        return PROPERTIES_TO_SKIP;
    }
}
