/*
 * Builds a Data-IntegrationSystem page on the shared BaseBuilder, writing the system ID and icon
 * into the inherited definition page and returning this so that calls chain.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.integrationsystem;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.platform.newappapi.datamgmt.builder.BaseBuilder;

/**
 * IntegrationSystem Builder.
 * Use to build an instance of {@link Data-IntegrationSystem}
 */
public class IntegrationSystemBuilder extends BaseBuilder<IntegrationSystemBuilder> {

    public IntegrationSystemBuilder(PegaAPI pegaAPI) {
        super(pegaAPI);
    }

    @Override
    protected String getClassName() {
        return "Data-IntegrationSystem";
    }

    @Override
    protected void initialize() {
        runDefaultDataTransform();
    }

    public IntegrationSystemBuilder withSystemID(String systemID) {
        definition.putString("pySystemId", systemID);
        return this;
    }

    public IntegrationSystemBuilder withIcon(String icon) {
        definition.putString("pySystemIcon", icon);
        return this;
    }

    @Override
    protected IntegrationSystemBuilder self() {
        return this;
    }

}
