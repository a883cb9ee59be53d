package com.lanritec.platform.search.infrastructure.srs;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.securitycore.JWTAccess;
import com.lanritec.platform.securitycore.JWTAccessException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Sends requests to the search and reporting service at the setting srs/endpoint, with the
 * security core's service JWT as a bearer token.
 */
public class SRSConnector {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(SRSConnector.class);

  private static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final SystemSettings settings;
  private JWTAccess jwtAccess;
  private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

  @Inject
  public SRSConnector(SystemSettings aSettings) {
    settings = aSettings;
  }

  /**
   * The security core's access to service JWTs; an injector without the security core has none, and
   * then no request can be sent.
   */
  @com.google.inject.Inject(optional = true)
  void setJwtAccess(JWTAccess aJwtAccess) {
    jwtAccess = aJwtAccess;
  }

  /**
   * Posts the body to the endpoint.
   *
   * @param aEndpoint     the endpoint.
   * @param aBody         the request body (JSON).
   * @param aResponseType the class the body of a 200 answer is read as.
   * @return the answer's status and, for a 200 answer, its body.
   * @throws SRSResponseException  when the body of a 200 answer cannot be read.
   * @throws SRSConnectorException when the service cannot be reached or no token is had.
   */
  public <T> SRSResponse<T> sendRequest(SRSEndpointType aEndpoint, String aBody, Class<T> aResponseType)
      throws SRSResponseException, SRSConnectorException {
    return sendRequest(aEndpoint, "", aBody, aResponseType);
  }

  /**
   * Posts the body to the endpoint's path followed by the suffix (the index of the DOCUMENTS endpoint).
   */
  public <T> SRSResponse<T> sendRequest(SRSEndpointType aEndpoint, String aPathSuffix, String aBody, Class<T> aResponseType)
      throws SRSResponseException, SRSConnectorException {
    return sendRequest(aEndpoint, "POST", aPathSuffix, aBody, aResponseType);
  }

  /**
   * Sends the body with the HTTP method (DELETE of the DOCUMENTS endpoint: the index and the query follow the path).
   */
  public <T> SRSResponse<T> sendRequest(SRSEndpointType aEndpoint, String aMethod, String aPathSuffix, String aBody, Class<T> aResponseType)
      throws SRSResponseException, SRSConnectorException {
    String endpoint = settings.getDynamic("srs", "endpoint");
    if (null == endpoint || endpoint.isBlank()) {
      throw new SRSConnectorException("The search and reporting service endpoint (srs/endpoint) is not set", null);
    }
    if (null == jwtAccess) {
      throw new SRSConnectorException("No service token for the search and reporting service: the security core is not there", null);
    }
    HttpResponse<String> response;
    try {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint + aEndpoint.getPath() + aPathSuffix))
          .timeout(Duration.ofSeconds(60))
          .header("Content-Type", "application/json")
          .method(aMethod, HttpRequest.BodyPublishers.ofString(aBody, StandardCharsets.UTF_8));
      if (jwtAccess.isJWTAuthEnabled()) {
        request.header("Authorization", "Bearer " + jwtAccess.getTokenForServiceAccess());
      }
      response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    } catch (JWTAccessException e) {
      throw new SRSConnectorException("No service token for the search and reporting service", e);
    } catch (IOException | IllegalArgumentException e) {
      throw new SRSConnectorException("Unable to reach the search and reporting service at " + endpoint, e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new SRSConnectorException("Interrupted while calling the search and reporting service", e);
    }
    if (200 != response.statusCode()) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("[SRS] %s answered %d: %s", aEndpoint, response.statusCode(), response.body());
      }
      return new SRSResponse<>(response.statusCode(), null);
    }
    try {
      return new SRSResponse<>(response.statusCode(), JSON.readValue(response.body(), aResponseType));
    } catch (IOException e) {
      throw new SRSResponseException("Unable to read the answer of the search and reporting service", e);
    }
  }

  /**
   * The answer of the service: its status code and the body read.
   */
  public static class SRSResponse<T> {

    private final int statusCode;
    private final T queryResponse;

    SRSResponse(int aStatusCode, T aQueryResponse) {
      statusCode = aStatusCode;
      queryResponse = aQueryResponse;
    }

    public int getStatusCode() {
      return statusCode;
    }

    public Optional<T> getQueryResponse() {
      return Optional.ofNullable(queryResponse);
    }
  }
}
