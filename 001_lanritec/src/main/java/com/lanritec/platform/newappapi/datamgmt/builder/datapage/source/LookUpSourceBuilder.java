/*
 * Configures a data-page source that opens one instance through the pxCallObjOpen activity. Most
 * setters write each value twice, onto the definition and onto its pyLoadActivityParameters page,
 * so both stay in step.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.datapage.source;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

public class LookUpSourceBuilder extends DataPageSourceBuilder<LookUpSourceBuilder> {
    public LookUpSourceBuilder(PegaAPI pegaAPI) {
        super(pegaAPI);
        definition.putString("pyDeclarePagesDataSource", "ObjOpen");
        definition.putString("pyLoadActivity", "pxCallObjOpen");
    }

    public LookUpSourceBuilder withResponseDataTransform(String responseDataTransform) {
        definition.putString("pyDTName",responseDataTransform);
        definition.getProperty("pyLoadActivityParameters").getPageValue().putString("pyResDataTransform", responseDataTransform);
        return this;
    }

    /**
     * Writes the class to the definition and to three load-parameter fields, and sets pyGUID to
     * SIMULATION. It reads the class's pyLabel from the dictionary twice to fill
     * pyDataSourceHolder and pyLookupName.
     */
    public LookUpSourceBuilder withLookUpClass(String className) {
        definition.putString("pyLookupClassName", className);
        definition.getProperty("pyLoadActivityParameters").getPageValue().putString("pxObjClass", className);
        definition.getProperty("pyLoadActivityParameters").getPageValue().putString("pyLookupClassName", className);
        definition.getProperty("pyLoadActivityParameters").getPageValue().putString("pyGUID", "SIMULATION");
        definition.putString("pyDataSourceHolder",pegaAPI.getDictionary().getClassInfo(className).fromDefinition("pyLabel"));
        definition.putString("pyLookupName",pegaAPI.getDictionary().getClassInfo(className).fromDefinition("pyLabel"));
        return this;
    }

    /**
     * Besides copying the flag, always sets pyIsRequired to false, whatever value is passed.
     */
    public LookUpSourceBuilder executeOnDataPage(String executeOnDataPage) {
        definition.getProperty("pyLoadActivityParameters").getPageValue().putString("pyExecuteOnDataPage", executeOnDataPage);
        definition.putString("pyExecuteOnDataPage", executeOnDataPage);
        definition.putString("pyIsRequired","false");
        return this;

    }

    public LookUpSourceBuilder runDTOnError(String runDTOnError) {
        definition.putString("pyRunDataTransformOnError",runDTOnError);
        definition.getProperty("pyLoadActivityParameters").getPageValue().putString("pyRunDataTransformOnError", runDTOnError);
        return this;
    }
    /**
     * Only the definition receives the system name.
     */
    public LookUpSourceBuilder withSystemName(String systemName) {
        definition.putString("pyDSSystemName", systemName);
        return this;
    }

    /**
     * Merges the given page into the existing pyDisabledSource page instead of replacing it.
     */
    public LookUpSourceBuilder withDisabledSource(ClipboardPage disabledSource) {
        definition.getProperty("pyDisabledSource").getPageValue().putAll(disabledSource, (byte) 1);
        return this;
    }

    @Override
    LookUpSourceBuilder self() {
        return this;
    }
}
