/*
 * Parses an OpenAPI v3 document and reads values out of it. It can look up an operation by path
 * and HTTP method, collect path and query parameters with their required flags, and pull the
 * OAuth2 authorization URL, token URL and scope string from the security schemes. It also maps OAS
 * type names onto ParameterType and picks a base URL for a data object. The helpers share no state
 * beyond the logger and two precompiled patterns. fetchParamsForSavePlan relies on fetchOperation,
 * and the OAuth2 lookups expect a model, such as one from getOpenAPI, whose components and
 * security schemes are present.
 */
package com.lanritec.platform.newappapi.datamgmt.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ParameterType;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.AuthScheme;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateSystemOfRecord;
import com.lanritec.pegarules.pub.util.StringUtils;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.parser.OpenAPIV3Parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class OASUtils {

  private static final LogHelper logger = new LogHelper(OASUtils.class);

  /**
   * Matches single curly braces; token URLs have every brace stripped, so "{host}/token" becomes
   * "host/token".
   */
  private static final Pattern escapeBracketsRegex = Pattern.compile("[\\{\\}]");
  /**
   * Matches any character other than ASCII letters, digits and underscore; parameter names are
   * cleaned with it, so "page-size" becomes "pagesize".
   */
  private static final Pattern excludeSpcCharPattern = Pattern.compile("[^a-zA-Z0-9_]");

  private OASUtils() {
  }

  /**
   * True only for an ArraySchema typed "array" whose item type is set and is neither "array" nor
   * "object", e.g. an array of strings; the item schema is dereferenced without a null check.
   */
  public static boolean isScalarArray(Schema<?> schema){
    boolean isArray = schema instanceof ArraySchema && "array".equals(schema.getType());
    if(!isArray){
      return false;
    }
    Schema<?> itemSchema = ((ArraySchema) schema).getItems();
    String type = itemSchema.getType();
    return StringUtils.isNotBlank(type) && !"array".equals(type) && !"object".equals(type);
  }

  /**
   * A blank type gives STRING, "Number" is treated as "Integer" and "array" as "string", and
   * anything else is upper-cased with Locale.ROOT and looked up by constant name; a name with no
   * matching constant is logged and also falls back to STRING.
   */
  public static ParameterType fetchParameterType(String type) {
    if (StringUtils.isBlank(type)) {
      return ParameterType.STRING;
    }
    try {
      if ("Number".equalsIgnoreCase(type)) {
        type = "Integer";
      }

      if("array".equalsIgnoreCase(type)){
        type = "string";
      }

      return ParameterType.valueOf(type.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ex) {
      logger.error("Unsupported Parameter Type Found in OAS", ex);
    }
    return ParameterType.STRING;
  }

  public static boolean fetchParameterReq(final Parameter param) {
    if (param != null && param.getRequired() != null) {
      return param.getRequired();
    } else {
      return false;
    }
  }

  /**
   * The URL is trimmed before lookup; a null URL, missing paths map or unknown path throws inside
   * the try and is logged, so callers get null both when the operation is absent and on error.
   */
  public static Operation fetchOperation(final OpenAPI openAPI, final String url, final PathItem.HttpMethod method) {
    if (openAPI == null) {
      return null;
    }
    Operation op = null;
    try {
      op = openAPI.getPaths().get(url.trim()).readOperationsMap().get(method);
    } catch (RuntimeException ex) {
      logger.error("Unable to fetch OAS Operation", ex);
    }
    return op;
  }

  /**
   * Maps each cleaned path or query parameter name to its required flag; null inputs, an unknown
   * path or no operation for the method all yield an empty map rather than null.
   */
  public static Map<String, Boolean> fetchParamsForSavePlan(final OpenAPI openAPI, final String path,
      final PathItem.HttpMethod method) {
    Map<String, Boolean> planParams = new HashMap<>();

    if (openAPI == null || path == null || method == null) {
      logger.debug("Invalid input: openAPI, path, or method is null");
      return planParams;
    }

    // Looked up without trimming, so the path must match a key of the paths map exactly to get
    // past this check.
    PathItem pathItem = openAPI.getPaths().get(path);
    if (pathItem == null) {
      logger.debug("No PathItem found for path: {}", path);
      return planParams;
    }

    Operation operation = fetchOperation(openAPI, path, method);
    if (operation == null) {
      logger.debug("No Operation found for path: {} and method: {}", path, method);
      return planParams;
    }

    // Path-level parameters go in first so that operation-level ones can override them below.
    List<Parameter> combinedParams = new ArrayList<>();
    if (pathItem.getParameters() != null) {
      combinedParams.addAll(pathItem.getParameters());
    }

    if (operation.getParameters() != null) {
      for (Parameter opParam : operation.getParameters()) {
        // An operation parameter replaces any path-level one with the same name and location; e.g.
        // an optional path-level query "id" and a required operation-level query "id" leave one
        // entry, required.
        combinedParams.removeIf(p -> Objects.equals(p.getName(), opParam.getName()) &&
            Objects.equals(p.getIn(), opParam.getIn()));
        combinedParams.add(opParam);
      }
    }

    // Header and cookie parameters are skipped; names are cleaned after merging, so two names
    // differing only in special characters land on one key and the later one wins.
    for (Parameter param : combinedParams) {
      if (param == null) {
        continue;
      }

      String in = param.getIn();
      if ("path".equalsIgnoreCase(in) || "query".equalsIgnoreCase(in)) {
        String paramName = param.getName();
        Matcher matcher = excludeSpcCharPattern.matcher(paramName);
        paramName = matcher.replaceAll("");
        planParams.put(paramName, Boolean.TRUE.equals(param.getRequired()));
      }
    }

    return planParams;
  }

  /**
   * Returns the authorization-code flow's authorization URL of the first OAUTH2 scheme in the
   * map's iteration order, or null if there is none; missing components, schemes, flows or that
   * flow throw, and the exception is logged and rethrown.
   */
  public static String fetchAuthEndpoint(final OpenAPI openAPI) {
    try {
      Map<String, SecurityScheme> securitySchemes = openAPI.getComponents().getSecuritySchemes();

      for (SecurityScheme securityScheme : securitySchemes.values()) {
        if (securityScheme.getType() == SecurityScheme.Type.OAUTH2) {
          return securityScheme.getFlows().getAuthorizationCode().getAuthorizationUrl();
        }
      }

    } catch (RuntimeException ex) {
      logger.error("Error while fetching authorize endpoint from OpenAPI Spec", ex);
      throw ex;
    }
    return null;
  }

  /**
   * Keeps only the OAuth2 scheme whose key equals securitySchemeRef, then takes the token URL of
   * the flow named by grantType, which must be an AuthScheme constant name or valueOf throws; a
   * constant with no case here leaves the result null.
   */
  public static String fetchTokenEndPoint(final String securitySchemeRef, final String grantType,
      final OpenAPI openAPI) {

    try {
      //Keep only the OAuth2 SecurityScheme from OpenAPI matching the given scheme reference
      Map<String, SecurityScheme> specSecuritySchemes = openAPI.getComponents().getSecuritySchemes().entrySet().stream()
          .filter(securityScheme -> securityScheme.getValue().getType() == SecurityScheme.Type.OAUTH2 && securityScheme.getKey()
              .equals(securitySchemeRef))
          .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
      String tokenEndpoint = null;
      for (SecurityScheme specSecurityScheme : specSecuritySchemes.values()) {
        switch (AuthScheme.valueOf(grantType)) {
          case OAUTH2_PASSWORD:
            tokenEndpoint = specSecurityScheme.getFlows().getPassword().getTokenUrl();
            break;
          case OAUTH2_AUTHORIZATIONCODE:
            tokenEndpoint = specSecurityScheme.getFlows().getAuthorizationCode().getTokenUrl();
            break;
          case OAUTH2_CLIENT_CREDENTIAL:
            tokenEndpoint = specSecurityScheme.getFlows().getClientCredentials().getTokenUrl();
            break;
        }
      }
      if (tokenEndpoint != null) {
        Matcher match = escapeBracketsRegex.matcher(tokenEndpoint);
        while (match.find()) {
          tokenEndpoint = match.replaceAll("");
        }
      }
      if (tokenEndpoint != null && !tokenEndpoint.contains("https://") && !tokenEndpoint.contains("http://")) {
        tokenEndpoint = "https://" + tokenEndpoint;
      }
      return tokenEndpoint;
    } catch (RuntimeException ex) {
      logger.error("Error while fetching token endpoint from OpenAPI Spec", ex);
      throw ex;
    }
  }

  /**
   * Uses the same scheme filter as fetchTokenEndPoint and joins with spaces the map values of the
   * flow's scope entries whose keys are in scopeList, in the scope map's iteration order; no
   * matching scheme gives an empty string.
   */
  public static String fetchScope(final String securitySchemeRef, final List<String> scopeList,
      final String grantType, final OpenAPI openAPI) {

    try {
      //Keep only the OAuth2 SecurityScheme from OpenAPI matching the given scheme reference
      Map<String, SecurityScheme> specSecuritySchemes = openAPI.getComponents().getSecuritySchemes().entrySet().stream()
          .filter(securityScheme -> securityScheme.getValue().getType() == SecurityScheme.Type.OAUTH2 && securityScheme.getKey()
              .equals(securitySchemeRef))
          .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
      String scope = "";

      for (SecurityScheme specSecurityScheme : specSecuritySchemes.values()) {
        switch (AuthScheme.valueOf(grantType)) {
          case OAUTH2_PASSWORD:
            scope = specSecurityScheme.getFlows().getPassword().getScopes().entrySet().stream()
                .filter(entry -> scopeList.contains(entry.getKey())).map(Map.Entry::getValue)
                .collect(Collectors.joining(" "));
            break;

          case OAUTH2_AUTHORIZATIONCODE:
            scope = specSecurityScheme.getFlows().getAuthorizationCode().getScopes().entrySet().stream()
                .filter(entry -> scopeList.contains(entry.getKey())).map(Map.Entry::getValue)
                .collect(Collectors.joining(" "));
            break;

          case OAUTH2_CLIENT_CREDENTIAL:
            scope = specSecurityScheme.getFlows().getClientCredentials().getScopes().entrySet().stream()
                .filter(entry -> scopeList.contains(entry.getKey())).map(Map.Entry::getValue)
                .collect(Collectors.joining(" "));
            break;

        }
      }

      return scope;
    } catch (RuntimeException ex) {
      logger.error("Error while fetching scope from OpenAPI Spec", ex);
      throw ex;
    }
  }

  /**
   * Content starting with "http" is handed to OpenAPIV3Parser as a location to read; any other
   * content is deserialized directly as JSON into OpenAPI, so malformed JSON raises
   * JsonProcessingException and null content throws on startsWith.
   */
  public static OpenAPI getOpenAPI(final String swaggerContent) throws JsonProcessingException {
    OpenAPI openAPI;
    if (swaggerContent.startsWith("http")) {
      openAPI = new OpenAPIV3Parser().read(swaggerContent);
    } else {
      openAPI = Json.mapper().readValue(swaggerContent, OpenAPI.class);
    }
    return openAPI;
  }

  /**
   * Prefers the candidate's own non-empty base URL, then the first server URL in the spec, and
   * finally a fixed placeholder, so the result is never null.
   */
  public static String getBaseURLForDataObject(
      final CandidateSystemOfRecord candidateSystemOfRecord, final OpenAPI openAPI) {

    String baseURL = candidateSystemOfRecord.getBaseURL();
    if (baseURL != null && !baseURL.isEmpty()) {
      return baseURL;
    }
    if (openAPI.getServers() != null && !openAPI.getServers().isEmpty()
        && openAPI.getServers().get(0).getUrl() != null) {
      // Use the first server URL from the OAS
      baseURL = openAPI.getServers().get(0).getUrl();
    } else {
      // Set placeholder
      baseURL = "https://placeholder.baseurl";
    }
    return baseURL;
  }

}
