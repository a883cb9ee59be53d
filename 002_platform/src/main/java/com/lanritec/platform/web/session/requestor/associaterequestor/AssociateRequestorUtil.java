package com.lanritec.platform.web.session.requestor.associaterequestor;

import java.util.regex.Pattern;

/**
 * Helpers for associated requestors.
 */
public class AssociateRequestorUtil
{
  private static final Pattern ATOMIC_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

  /**
   * The property name that a request parameter names when it names one top-level property (no
   * page, list or reference syntax); null otherwise.
   */
  public String getAtomicPropertyName(String aParameterName)
  {
    return aParameterName != null && ATOMIC_NAME.matcher(aParameterName).matches() ? aParameterName : null;
  }
}
