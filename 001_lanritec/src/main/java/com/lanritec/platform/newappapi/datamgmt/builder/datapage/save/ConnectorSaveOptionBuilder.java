/*
 * Builds the save-option page for a data page that saves through a REST connector or through an
 * activity. Connector saves also fill a second page of save-activity parameters.
 * withConnectorSaveOption must run before the request, response, method, integration-class and
 * connector setters, because those write to saveActivityParameters without a null check.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.datapage.save;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ParameterType;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.datamgmt.builder.parameter.ConnectorParameterBuilder;
import com.lanritec.platform.newappapi.datamgmt.builder.parameter.ParameterCategory;

import java.util.Map;

public class ConnectorSaveOptionBuilder extends DataPageSaveOptionBuilder<ConnectorSaveOptionBuilder> {

    /**
     * Stays null until withConnectorSaveOption runs. It then holds either the definition's
     * existing pySaveActivityParameters page or a newly created one, with the pyDefault model
     * applied.
     */
    protected ClipboardPage saveActivityParameters;

    public ConnectorSaveOptionBuilder(PegaAPI pegaAPI) {
        super(pegaAPI);
        initialize();
    }

    private void initialize() {
        definition.putString("pyPageListPropClassName", "Code-Pega-List");
    }

    /**
     * An adopted page gets initialize again, so its pyPageListPropClassName is overwritten with
     * Code-Pega-List.
     */
    @Override
    public ConnectorSaveOptionBuilder fromDefinition(ClipboardPage definition) {
        super.fromDefinition(definition);
        initialize();
        return this;
    }

    /**
     * Copies the connector type and page-list class onto both pages. Turns off passing the current
     * parameter page to the request transform, the response transform and the activity.
     */
    public ConnectorSaveOptionBuilder withConnectorSaveOption() {
        createSaveActivityParams(pegaAPI, definition);
        definition.putString("pySaveOptionType", "connector");
        definition.putString("pyConnectorType","Rule-Connect-REST");
        saveActivityParameters.putString("pyConnectorType","Rule-Connect-REST");
        saveActivityParameters.putString("pyPageListPropClassName", "Code-Pega-List");
        saveActivityParameters.putString("pyPassCurrentParamPageForRespDT", "false");
        saveActivityParameters.putString("pyPassCurrentParamPageForActivity", "false");
        saveActivityParameters.putString("pyPassCurrentParamPageForReqDT", "false");
        return this;
    }

    /**
     * Writes pySaveOptionType too, so whichever of this and withConnectorSaveOption runs last
     * decides the type.
     */
    public ConnectorSaveOptionBuilder withActivitySaveOptions(String activityName) {
        definition.putString("pySaveOptionType", "activity");
        definition.putString("pyActivityName", activityName);
        return this;
    }

    public ConnectorSaveOptionBuilder withRequestDT(String requestDT) {
        definition.putString("pyReqDataTransform", requestDT);
        saveActivityParameters.putString("pyReqDataTransform", requestDT);
        return this;
    }

    public ConnectorSaveOptionBuilder withResponseDT(String responseDT) {
        definition.putString("pyResDataTransform", responseDT);
        saveActivityParameters.putString("pyResDataTransform", responseDT);
        return this;
    }
    /**
     * pyIsRequired becomes true for every method except DELETE, compared case-insensitively. For
     * example, "post" sets it and "delete" leaves it unchanged; a null method also sets it, since
     * equalsIgnoreCase(null) is false.
     */
    public ConnectorSaveOptionBuilder withRESTMethod(String method) {
        definition.putString("pyRESTMethod", method);
        saveActivityParameters.putString("pyRESTMethod", method);
        if(!"DELETE".equalsIgnoreCase(method)) {
            definition.putString("pyIsRequired","true");
        }
        return this;
    }
    /**
     * Unlike the sibling setters, this one can run before withConnectorSaveOption, and then only
     * the definition changes.
     */
    public ConnectorSaveOptionBuilder withDataClassName(String dataClassName) {
        definition.putString("pyClassName", dataClassName);
        if(saveActivityParameters != null) {
            saveActivityParameters.putString("pyClassName", dataClassName);
        }
        return this;
    }

    /**
     * The definition stores the class as pySaveOptionClassName and the activity parameters as
     * pyConnectorClassName. The base withSaveClassName writes the same definition property, so the
     * later call wins.
     */
    public ConnectorSaveOptionBuilder withIntClassName(String intClassName) {
        definition.putString("pySaveOptionClassName", intClassName);
        saveActivityParameters.putString("pyConnectorClassName", intClassName);
        return this;
    }

    public ConnectorSaveOptionBuilder withRESTConnector(String connectorName) {
        definition.putString("pyConnectorName", connectorName);
        saveActivityParameters.putString("pyConnectorName", connectorName);
        return this;
    }

    public ConnectorSaveOptionBuilder withDataPageStructure(String dpType) {
        definition.putString("pyStructure", dpType);
        return this;
    }

    /**
     * Joins the upper-cased class and connector with '!', so Int-Orders and GetOrder give
     * INT-ORDERS!GETORDER.
     */
    public ConnectorSaveOptionBuilder withConnectorRuleOpener(String connectorName, String intClass) {
        definition.putString("pyRuleOpenerKey", intClass.toUpperCase() + "!" + connectorName.toUpperCase());
        return this;
    }

    /**
     * Each map key becomes a string IN parameter whose value is Param.<key>; key id, for example,
     * gets Param.id. The parameter page is merged into the pyConnectorParamList entry returned for
     * index -1, and an empty map changes nothing.
     */
    public ConnectorSaveOptionBuilder withConnectorParameters(Map<String,Boolean> params) {
        params.entrySet().forEach(e -> {
            ClipboardPage connectorParamPage = new ConnectorParameterBuilder(pegaAPI)
                    .withName(e.getKey())
                    .withValue("Param." + e.getKey())
                    .withType(ParameterType.STRING)
                    .withParamCatergory(ParameterCategory.IN)
                    .build();
            definition.getProperty("pyConnectorParamList").getPageValue(-1).putAll(connectorParamPage);
        });
        return this;
    }

    @Override
    ConnectorSaveOptionBuilder self() {
        return this;
    }

    private void createSaveActivityParams(PegaAPI pegaAPI, ClipboardPage saveOption) {
        saveActivityParameters = saveOption.getPage("pySaveActivityParameters");
        if(saveActivityParameters==null) {
            saveActivityParameters = pegaAPI.createPage("Embed-DeclarePageSaveOption", "");
        }
        pegaAPI.applyModel(saveActivityParameters, null, "pyDefault");
    }

}
