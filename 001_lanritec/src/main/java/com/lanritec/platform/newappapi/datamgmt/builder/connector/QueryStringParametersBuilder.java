/*
 * Builds an Embed-URL-Parameter-QueryString page describing one query-string parameter: its name,
 * where its value is mapped from, the mapping key, encoding and empty-value behavior. It writes
 * the same property names as ResourcePathParametersBuilder and differs only in the page class. The
 * protected constructor limits creation to this package or a subclass.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.connector;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.platform.newappapi.datamgmt.builder.BaseBuilder;

public class QueryStringParametersBuilder extends BaseBuilder<QueryStringParametersBuilder> {

  protected QueryStringParametersBuilder(PegaAPI pegaAPI) {
    super(pegaAPI);
  }

  @Override
  protected String getClassName() {
    return "Embed-URL-Parameter-QueryString";
  }

  @Override
  protected void initialize() {
    this.runDefaultDataTransform();
  }

  public QueryStringParametersBuilder withName(String name) {
    this.definition.putString("pyParameterName", name);
    return this;
  }

  /**
   * The mapping type goes to pyMapFrom and pairs with pyMapFromKey, which withMapFromKey sets.
   */
  public QueryStringParametersBuilder withMappingType(String value) {
    this.definition.putString("pyMapFrom", value);
    return this;
  }

  public QueryStringParametersBuilder withMapFromKey(String key) {
    this.definition.putString("pyMapFromKey", key);
    return this;
  }

  public QueryStringParametersBuilder withEncoding(String encoding) {
    this.definition.putString("pyEncoding", encoding);
    return this;
  }

  public QueryStringParametersBuilder withEmptyBehaviour(String emptyBehaviour) {
    // The stored property is spelled pyEmptyBehavior, although the method name uses the British
    // spelling.
    this.definition.putString("pyEmptyBehavior", emptyBehaviour);
    return this;
  }

  @Override
  protected QueryStringParametersBuilder self() {
    return this;
  }
}
