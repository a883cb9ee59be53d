package com.lanritec.platform.web.session.security.urltamp;

/**
 * Which query parameters carry a secured feature, so that their values must be those a URL was
 * generated with.
 */
public interface QueryParamSecuredFeatures
{
  boolean isSecured(String aParamName);
}
