/*
 * Fetches a service JWT from the endpoint named by the SERVICE_AUTH_ENDPOINT_URL environment
 * variable. getJWTString builds a GET request and signs it with AWS Signature Version 4, using
 * credentials from the default provider chain. It then runs the request on an AmazonHttpClient
 * that has a jittered exponential backoff retry policy. executeRequest attaches two handlers: one
 * reads a successful body as the token, and ErrorResponseHandler builds exceptions whose status
 * code decides whether the policy may retry. isJWTAuthEnabled reads the same environment variable.
 */
package com.lanritec.platform.securitycore.internal;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.SdkBaseException;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.http.AmazonHttpClient;
import com.amazonaws.http.ExecutionContext;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.http.HttpResponseHandler;
import com.amazonaws.internal.auth.DefaultSignerProvider;
import com.amazonaws.retry.PredefinedBackoffStrategies;
import com.amazonaws.retry.RetryPolicy;
import com.google.common.base.Strings;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.securitycore.JWTAccessException;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.io.IOUtils;

/**
 * Provides a JWT fetched through the API Gateway when it is enabled
 */
@NotThreadSafe
public class APIGatewayFetcher implements AWSJWTFetcher
{
  public static final String COPYRIGHT = "Copyright (c) 2018 Example Vendor Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: APIGatewayFetcher.java 0 2019-10-10 15:03:52Z - $");
  private final static LogHelper oLog = new LogHelper("securitycore.APIGatewayFetcher");
  /**
   * Passed to ClientConfiguration.setMaxErrorRetry. Because the retry policy is built to honor the
   * client configuration, this value caps the retries, not the SDK default passed to the policy.
   */
  public static final int MAX_ERROR_RETRY = 10;

  AWSCredentials getCredentials()
  {
    DefaultAWSCredentialsProviderChain chain = new DefaultAWSCredentialsProviderChain();
    return chain.getCredentials();
  }

  @Override
  public String getJWTString() throws JWTAccessException
  {
    String gatewayUrl = getGatewayURL();
    // "execute-api" is the Signature Version 4 service name for API Gateway, and the signer below
    // takes it from the request.
    Request<Void> request = new DefaultRequest<>("execute-api");
    request.setHttpMethod(HttpMethodName.GET);
    request.addHeader("Content-Type", "application/json");
    try
    {
      request.setEndpoint(new URL(gatewayUrl).toURI());
      AWS4Signer signer = new AWS4Signer();
      signer.setServiceName(request.getServiceName());
      signer.sign(request, getCredentials());

      ClientConfiguration config = new ClientConfiguration();
      // Retries whatever the SDK marks as retryable, logging each failed attempt
      RetryPolicy defaultPolicy = new RetryPolicy((originalRequest, exception, retriesAttempted) -> {
                // Logs on each failed attempt the SDK checks. The decision itself comes from the
                // exception, so for HTTP errors the status check in ErrorResponseHandler governs
                // retries.
                oLog.warnForced("JWT fetch failed. Will retry up to 10 times");
                return exception.isRetryable();
              },
              new PredefinedBackoffStrategies.EqualJitterBackoffStrategy(300,20000),
              ClientConfiguration.DEFAULT_RETRY_POLICY.getMaxErrorRetry(),
              true);

      // Waits grow exponentially from a 300 ms base up to a 20000 ms cap, with random jitter on
      // half of each wait. The final true lets the configuration's retry count override the one
      // given to the policy.
      config.setRetryPolicy(defaultPolicy);
      config.setMaxErrorRetry(MAX_ERROR_RETRY);
      AmazonHttpClient client = new AmazonHttpClient(config);
      ExecutionContext context = ExecutionContext.builder().withSignerProvider(new DefaultSignerProvider(null,signer)).build();
      AmazonHttpClient.RequestExecutionBuilder re = client.requestExecutionBuilder();

      return executeRequest(re, context, request);

    }
    catch (MalformedURLException | URISyntaxException e)
    {
      // Only URL conversion failures are caught here. Unchecked SDK exceptions from the request,
      // including those left after retries run out, reach the caller as they are.
      oLog.error("URI Exception ", e);
      throw new JWTAccessException(e);
    }
  }

  String executeRequest(AmazonHttpClient.RequestExecutionBuilder re, ExecutionContext context, Request<Void> request)
  {
    Response<String> response = re.executionContext(context).request(request)
    .errorResponseHandler(new ErrorResponseHandler())
    .execute(
      new HttpResponseHandler<String>()
      {
        @Override
        public String handle(HttpResponse httpResponse) throws Exception
        {
          try (InputStream in = httpResponse.getContent())
          {
            // Removes every double quote, so a JSON string body such as "abc.def" becomes abc.def.
            // Quotes inside the body are removed too.
            return IOUtils.toString(in).replaceAll("\"", "");
          }
        }

        public boolean needsConnectionLeftOpen() {return false;}
      }
    );
    return  getAwsResponse(response);
  }

  /**
   * Returns the value produced by the success handler. Like getCredentials and getGatewayURL it is
   * package-private, so a subclass in this package can replace it.
   */
  String getAwsResponse(Response<String> response)
  {
    return response.getAwsResponse();
  }


  /**
   * Class used to handle the various error responses.
   */
  static class ErrorResponseHandler implements HttpResponseHandler<SdkBaseException>
  {
    @Override
    public SdkBaseException handle(HttpResponse httpResponse) throws Exception
    {
      String errorMsg = IOUtils.toString(httpResponse.getContent());
      oLog.error(errorMsg);
      // Kept final so the anonymous exception can read it. For example, 503 or 429 are retried,
      // while 403 is thrown at once.
      final int status = httpResponse.getStatusCode();
      return new AmazonClientException(wrapErrorMessage(errorMsg))
      {
        @Override
        public boolean isRetryable()
        {
          // Only server errors and throttling are worth another attempt.
          return status >= 500 || status == 429;
        }
      };

    }
    public boolean needsConnectionLeftOpen() {return false;}

    static String wrapErrorMessage(String errorMessage)
    {
      return "Error Response: " + errorMessage;
    }
  }

  @Override
  public boolean isJWTAuthEnabled()
  {
    String gatewayUrl = getGatewayURL();
    return !Strings.isNullOrEmpty(gatewayUrl) && !gatewayUrl.startsWith("https://NONE/");
  }

  String getGatewayURL()
  {
    return System.getenv("SERVICE_AUTH_ENDPOINT_URL");
  }

}
