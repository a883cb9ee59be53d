package com.lanritec.platform.web.session.security.urltamp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each registered parameter set. A set of parameters is registered when a registered set
 * holds the same value for each parameter checked: with validateAllFeatures every parameter of the
 * request and the same number of parameters, otherwise only the secured parameters the request
 * carries. An empty set of parameters is never registered.
 */
public class QueryParamRegistrarImpl implements QueryParamRegistrar
{
  private static final long serialVersionUID = 1L;

  private final List<Map<String, String>> registered = new CopyOnWriteArrayList<>();

  private transient QueryParamSecuredFeatures queryParamSecuredFeatures;

  public QueryParamRegistrarImpl(QueryParamSecuredFeatures queryParamSecuredFeatures)
  {
    this.queryParamSecuredFeatures = queryParamSecuredFeatures;
  }

  @Override
  public void register(Map<String, String> queryParams)
  {
    registered.add(new HashMap<>(queryParams));
  }

  @Override
  public boolean isRegistered(Map<String, String> queryParams, boolean validateAllFeatures)
  {
    if (queryParams == null || queryParams.isEmpty())
    {
      return false;
    }
    return registered.stream().anyMatch(r -> matches(r, queryParams, validateAllFeatures));
  }

  private boolean matches(Map<String, String> aRegistered, Map<String, String> aQueryParams, boolean aValidateAll)
  {
    if (aValidateAll && aRegistered.size() != aQueryParams.size())
    {
      return false;
    }
    return aQueryParams.entrySet().stream()
        .filter(e -> aValidateAll || queryParamSecuredFeatures.isSecured(e.getKey()))
        .allMatch(e -> aRegistered.containsKey(e.getKey()) && String.valueOf(e.getValue()).equals(String.valueOf(aRegistered.get(e.getKey()))));
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    queryParamSecuredFeatures = QueryParamSecuredFeaturesImpl.getInstance();
  }

  @Override
  public String toString()
  {
    return registered.toString();
  }
}
