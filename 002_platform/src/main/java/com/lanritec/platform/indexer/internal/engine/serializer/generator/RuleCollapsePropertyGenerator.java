package com.lanritec.platform.indexer.internal.engine.serializer.generator;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;

/**
 * The identity a rule keeps across its rulesets and versions (class, applies-to class and name), so its versions collapse to one.
 */
public class RuleCollapsePropertyGenerator implements PropertyValueGenerator {

  @Override
  public String getGeneratorName() {
    return "RuleCollapsePropertyGenerator";
  }

  @Override
  public Object generateValue(IndexableProperty property, ClipboardPage sourcePage) {
    return (sourcePage.getString("pxObjClass") + " " + sourcePage.getString("pyClassName") + " " + sourcePage.getString("pyRuleName")).toUpperCase();
  }
}
