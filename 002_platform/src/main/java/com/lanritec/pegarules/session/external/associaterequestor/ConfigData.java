/*
 * Exposes the authentication state and the query parameter registrar that an associated requestor
 * is set up with.
 */
package com.lanritec.pegarules.session.external.associaterequestor;

import com.lanritec.pegarules.session.external.mgmt.authentication.IAuthenticationState;
import com.lanritec.pegarules.session.security.urltamp.PartitionedQueryParamRegistrar;

/**
 * The settings an associated requestor is created with.
 */
public interface ConfigData
{
  IAuthenticationState getAuthenticationState();

  PartitionedQueryParamRegistrar getQueryParamRegistrar();
}
