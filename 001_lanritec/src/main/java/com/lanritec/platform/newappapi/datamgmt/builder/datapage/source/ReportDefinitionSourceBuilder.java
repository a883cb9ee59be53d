/*
 * Configures a data-page source that loads rows from a report definition through
 * pxCallRetrieveReportData. The applies-to class and the report name are each copied into the
 * definition and into its pyLoadActivityParameters page, under different property names there.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.datapage.source;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

public class ReportDefinitionSourceBuilder extends DataPageSourceBuilder<ReportDefinitionSourceBuilder> {



    public ReportDefinitionSourceBuilder(PegaAPI pegaAPI) {
        super(pegaAPI);
        definition.putString("pyDeclarePagesDataSource", "ReportDefinition");
        definition.putString("pyLoadActivity", "pxCallRetrieveReportData");
    }

    /**
     * Writes the class to four places: pyClassName and pyReportDefinitionClass on the definition,
     * and pyReportClass and pyClassName on the load parameters.
     */
    public ReportDefinitionSourceBuilder withAppliesToClass(String className) {
        definition.putString("pyClassName", className);
        definition.putString("pyReportDefinitionClass", className);
        definition.getProperty("pyLoadActivityParameters").getPageValue().putString("pyReportClass", className);
        definition.getProperty("pyLoadActivityParameters").getPageValue().putString("pyClassName", className);
        return this;
    }

    /**
     * The report name also becomes pyDataSourceHolder and is passed to the activity as
     * pyReportName.
     */
    public ReportDefinitionSourceBuilder withReportDefinition(String reportDefinition) {
        definition.putString("pyLoadReportDefinition", reportDefinition);
        definition.putString("pyDataSourceHolder", reportDefinition);
        definition.getProperty("pyLoadActivityParameters").getPageValue().putString("pyReportName", reportDefinition);
        return this;
    }

    /**
     * Sets only the definition's pyDTName; unlike the lookup builder, no load parameter receives
     * it.
     */
    public ReportDefinitionSourceBuilder withResponseDT(String responseDT) {
        definition.putString("pyDTName",responseDT);
        return this;
    }

    public ReportDefinitionSourceBuilder withSystemName(String systemName) {
        definition.putString("pyDSSystemName", systemName);
        return this;
    }

    public ReportDefinitionSourceBuilder withDisabledSource(ClipboardPage disabledSource) {
        definition.getProperty("pyDisabledSource").getPageValue().putAll(disabledSource, (byte) 1);
        return this;
    }

    @Override
    ReportDefinitionSourceBuilder self() {
        return this;
    }
}
