/*
 * Parses the comma-separated setting into a set of lower-cased names once, when the class loads
 * and builds the shared instance. Lookups lower-case the name they are given, so matching ignores
 * case. The set is built only once, so a later change to the setting does not reach the shared
 * instance.
 */
package com.lanritec.platform.web.session.security.urltamp;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The secured query parameters of the setting web/urltamper.securedParams (comma separated, names
 * compared ignoring case); one instance for the node.
 */
public class QueryParamSecuredFeaturesImpl implements QueryParamSecuredFeatures
{
  private static final QueryParamSecuredFeaturesImpl INSTANCE = new QueryParamSecuredFeaturesImpl(new SystemSettings());

  private final Set<String> securedParams;

  QueryParamSecuredFeaturesImpl(SystemSettings aSettings)
  {
    String setting = aSettings.getDynamic("web", "urltamper.securedParams");
    // Example: " Id , TOKEN,," becomes {id, token}, because pieces are trimmed and empty ones
    // dropped; a missing setting gives an empty set, so no name is secured.
    securedParams = setting == null ? Set.of() : Arrays.stream(setting.split(",")).map(String::trim)
        .filter(name -> !name.isEmpty()).map(String::toLowerCase).collect(Collectors.toSet());
  }

  public static QueryParamSecuredFeatures getInstance()
  {
    return INSTANCE;
  }

  @Override
  public boolean isSecured(String aParamName)
  {
    // A null name is never secured.
    return aParamName != null && securedParams.contains(aParamName.toLowerCase());
  }
}
