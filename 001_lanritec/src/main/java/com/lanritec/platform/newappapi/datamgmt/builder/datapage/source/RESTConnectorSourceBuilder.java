/*
 * Configures a data-page source that loads through a REST connector via pxCallConnector. Setters
 * fill the definition and, for class names, its pyLoadActivityParameters page. Setting the
 * connector, the request transform or the response transform also turns on the matching
 * pass-current-parameter-page flag.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.datapage.source;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

public class RESTConnectorSourceBuilder extends DataPageSourceBuilder<RESTConnectorSourceBuilder> {


    public RESTConnectorSourceBuilder(PegaAPI pegaAPI) {
        super(pegaAPI);
        definition.putString("pyDeclarePagesDataSource", "Connector");
        definition.putString("pyConnectorList", "Rule-Connect-REST");
        definition.putString("pyLoadActivity", "pxCallConnector");
    }

    public RESTConnectorSourceBuilder withRESTConnector(String restConnector) {
        definition.putString("pyConnectorName", restConnector);
        definition.getProperty("pyPassCurrentParamPageForActivity").setValue(true);
        return this;
    }

    /**
     * Both class names are written twice, to the definition and to the load parameters.
     */
    public RESTConnectorSourceBuilder withAppliesToClass(String className, String connectorClassName) {
        definition.putString("pyClassName", className);
        definition.putString("pyConnectorClassName", connectorClassName);
        definition.getProperty("pyLoadActivityParameters").getPageValue().putString("pyConnectorClassName", connectorClassName);
        definition.getProperty("pyLoadActivityParameters").getPageValue().putString("pyClassName", className);
        return this;
    }

    /**
     * Stores the enum's string, so Method.PATCH becomes PATCH; a null method throws.
     */
    public RESTConnectorSourceBuilder withMethod(Method method) {
        definition.putString("pyRESTMethod", method.toString());
        return this;
    }

    public RESTConnectorSourceBuilder withRequestDataTransform(String transform) {
        definition.putString("pyReqDataTransform", transform);
        definition.getProperty("pyPassCurrentParamPageForReqDT").setValue(true);
        return this;
    }

    public RESTConnectorSourceBuilder withResponseDataTransform(String transform) {
        definition.putString("pyResDataTransform", transform);
        definition.getProperty("pyPassCurrentParamPageForRespDT").setValue(true);
        return this;
    }

    public RESTConnectorSourceBuilder withRuleOpenerKey(String key) {
        definition.putString("pyRuleOpenerKey", key);
        return this;
    }

    public RESTConnectorSourceBuilder withDisabledSource(ClipboardPage disabledSource) {
        definition.getProperty("pyDisabledSource").getPageValue().putAll(disabledSource, (byte) 1);
        return this;
    }

    /**
     * Unlike the base version, also marks the disabled source as a DataTransform source.
     */
    @Override
    public RESTConnectorSourceBuilder simulated(String enableStimulated){
        definition.putString("pyIsSimulated", enableStimulated);
        definition.getProperty("pyDisabledSource").getPageValue().putString("pyDeclarePagesDataSource","DataTransform");
        return this;
    }

    @Override
    RESTConnectorSourceBuilder self() {
        return this;
    }

    /**
     * Each constant's string equals its name, and toString returns it.
     */
    public enum Method {
        GET("GET"),
        POST("POST"),
        PUT("PUT"),
        PATCH("PATCH"),
        DELETE("DELETE");
        private final String type;

        Method(String type) {
            this.type = type;
        }
        @Override
        public String toString() {
            return type;
        }
    }
}
