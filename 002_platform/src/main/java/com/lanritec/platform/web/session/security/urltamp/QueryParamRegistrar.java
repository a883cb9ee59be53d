package com.lanritec.platform.web.session.security.urltamp;

import java.io.Serializable;
import java.util.Map;

/**
 * The query parameter sets registered in one partition.
 */
public interface QueryParamRegistrar extends Serializable
{
  void register(Map<String, String> queryParams);

  boolean isRegistered(Map<String, String> queryParams, boolean validateAllFeatures);
}
