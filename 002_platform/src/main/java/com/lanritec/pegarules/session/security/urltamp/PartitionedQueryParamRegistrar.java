package com.lanritec.pegarules.session.security.urltamp;

import java.util.Map;

/**
 * The query parameter sets that a requestor's URLs were generated with, kept per partition, against
 * which the parameters of an incoming URL are checked for tampering.
 */
public interface PartitionedQueryParamRegistrar
{
  void register(String partitionName, Map<String, String> queryParams);

  boolean isRegistered(Map<String, String> queryParams, boolean validateAllFeatures);

  void clear(String partitionName);

  void clear();

  PartitionedQueryParamRegistrar copy();
}
