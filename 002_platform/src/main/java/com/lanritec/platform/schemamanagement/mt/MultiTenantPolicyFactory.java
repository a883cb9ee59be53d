package com.lanritec.platform.schemamanagement.mt;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;

import javax.inject.Inject;

/**
 * The tenant policy of new tables: SHARED when the setting Pega-RULES/multitenant/enabled is true.
 */
public class MultiTenantPolicyFactory
{
  private final SystemSettings mSettings;

  @Inject
  public MultiTenantPolicyFactory(SystemSettings aSettings)
  {
    mSettings = aSettings;
  }

  public MultiTenantPolicy getDefaultMTPolicy()
  {
    return Boolean.parseBoolean(mSettings.getDynamic("Pega-RULES", "multitenant/enabled")) ? MultiTenantPolicy.SHARED
        : MultiTenantPolicy.NONE;
  }
}
