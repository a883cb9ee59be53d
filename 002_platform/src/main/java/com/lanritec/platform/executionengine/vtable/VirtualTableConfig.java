package com.lanritec.platform.executionengine.vtable;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;

import javax.inject.Inject;

/**
 * The virtual table's settings: Pega-RULES/vtable/candidateCachingSize (resolved candidates a
 * candidates group keeps; unset means the group's default) and Pega-RULES/multitenant/enabled.
 */
public class VirtualTableConfig
{
  private final SystemSettings mSettings;

  @Inject
  public VirtualTableConfig(SystemSettings aSettings)
  {
    mSettings = aSettings;
  }

  public Integer getCachingCandidateCachingSize()
  {
    String size = mSettings.getDynamic("Pega-RULES", "vtable/candidateCachingSize");
    return size == null || size.isBlank() ? null : Integer.valueOf(size.trim());
  }

  public boolean isMultiTenantEnabled()
  {
    return Boolean.parseBoolean(mSettings.getDynamic("Pega-RULES", "multitenant/enabled"));
  }
}
