package com.lanritec.platform.indexer.internal.publication.facade.relevant;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;
import com.lanritec.platform.indexer.internal.infrastructure.facade.InstanceSelector;

/**
 * Reads the class (pyClassName) of every record of a rule class: the case types (Rule-Obj-CaseType)
 * and the data types (Rule-DataObject) of the applications, each in its ruleset (pyRuleSet).
 */
public class ClassRecordReader implements RelevantInformationReader {

  private final String sourceClassName;

  public ClassRecordReader(String aSourceClassName) {
    sourceClassName = aSourceClassName;
  }

  @Override
  public String getSourceClassName() {
    return sourceClassName;
  }

  @Override
  public InstanceSelector prepareInstanceSelector() {
    return InstanceSelector.filter(DataModelFilterType.ALL, ImmutableList.of());
  }

  @Override
  public RelevantInformation extract(ClipboardPage aRecord) {
    String className = aRecord.getString("pyClassName");
    return new RelevantInformation(aRecord.getString("pyApplicationName"), aRecord.getString("pyRuleSet"),
        null == className || className.isEmpty() ? ImmutableSet.of() : ImmutableSet.of(className));
  }
}
