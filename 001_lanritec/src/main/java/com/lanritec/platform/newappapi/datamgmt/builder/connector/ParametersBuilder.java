/*
 * Builds one Embed-MethodParams page holding a method parameter's name, type, required flag and
 * default value, starting from the default data transform. The constructor is protected, so
 * instances can be made only from this package or a subclass.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.connector;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.platform.newappapi.datamgmt.builder.BaseBuilder;

public class ParametersBuilder extends BaseBuilder<ParametersBuilder> {

  protected ParametersBuilder(PegaAPI pegaAPI) {
    super(pegaAPI);
  }

  @Override
  protected String getClassName() {
    return "Embed-MethodParams";
  }

  @Override
  protected void initialize() {
    this.runDefaultDataTransform();
  }

  public ParametersBuilder withParamName(String name) {
    this.definition.putString("pyParametersParamName", name);
    return this;
  }

  public ParametersBuilder withParamType(String type) {
    this.definition.putString("pyParametersParamType", type);
    return this;
  }

  /**
   * The required flag is kept as whatever string is passed; nothing here converts it to a boolean
   * or checks it.
   */
  public ParametersBuilder withParamReq(String req) {
    this.definition.putString("pyParametersParamReq", req);
    return this;
  }

  public ParametersBuilder withParamDefaultValue(String value) {
    this.definition.putString("pyParametersParamDefaultValue", value);
    return this;
  }

  @Override
  protected ParametersBuilder self() {
    return this;
  }
}
