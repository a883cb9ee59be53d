/*
 * Reads the associated-requestor switch from the dynamic settings on each call instead of keeping
 * it.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;

import javax.inject.Inject;

/**
 * Whether associated requestors may be created: the setting web/associaterequestor.enabled.
 */
public class AssociateRequestorConfig
{
  private final SystemSettings mSettings;

  @Inject
  public AssociateRequestorConfig(SystemSettings aSettings)
  {
    mSettings = aSettings;
  }

  public boolean canCreateAssociateRequestor()
  {
    // parseBoolean gives true only for "true" in any case; a missing setting (null) or any other
    // text gives false.
    return Boolean.parseBoolean(mSettings.getDynamic("web", "associaterequestor.enabled"));
  }
}
