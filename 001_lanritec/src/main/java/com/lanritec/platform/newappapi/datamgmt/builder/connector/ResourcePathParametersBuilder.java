/*
 * Builds an Embed-URL-Parameter-ResourcePath page describing one resource-path parameter with
 * name, mapping source, mapping key, encoding and empty-value behavior. It sets the same property
 * names as QueryStringParametersBuilder, with only the page class differing. The protected
 * constructor keeps creation within this package or a subclass.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.connector;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.platform.newappapi.datamgmt.builder.BaseBuilder;

public class ResourcePathParametersBuilder extends BaseBuilder<ResourcePathParametersBuilder> {

  protected ResourcePathParametersBuilder(PegaAPI pegaAPI) {
    super(pegaAPI);
  }

  @Override
  protected String getClassName() {
    return "Embed-URL-Parameter-ResourcePath";
  }

  @Override
  protected void initialize() {
    this.runDefaultDataTransform();
  }

  public ResourcePathParametersBuilder withName(String name) {
    this.definition.putString("pyParameterName", name);
    return this;
  }

  /**
   * The mapping type is stored in pyMapFrom, alongside the key that withMapFromKey writes to
   * pyMapFromKey.
   */
  public ResourcePathParametersBuilder withMappingType(String value) {
    this.definition.putString("pyMapFrom", value);
    return this;
  }

  public ResourcePathParametersBuilder withMapFromKey(String key) {
    this.definition.putString("pyMapFromKey", key);
    return this;
  }

  public ResourcePathParametersBuilder withEncoding(String encoding) {
    this.definition.putString("pyEncoding", encoding);
    return this;
  }

  public ResourcePathParametersBuilder withEmptyBehaviour(String emptyBehaviour) {
    // The value is written to pyEmptyBehavior, whose spelling differs from the method name's.
    this.definition.putString("pyEmptyBehavior", emptyBehaviour);
    return this;
  }

  @Override
  protected ResourcePathParametersBuilder self() {
    return this;
  }
}
