package com.lanritec.platform.search.infrastructure.pegabi;

/**
 * The BI indexing endpoint answered with an HTTP error.
 */
public class PegaBIResponseException extends RuntimeException {

  /**
   * The status lets a handler react to the answer without parsing the message; the flag marks a
   * failure as an authentication problem.
   */
  private final int httpStatus;
  private final boolean authenticationProblem;

  public PegaBIResponseException(String message, int httpStatus, boolean authenticationProblem) {
    super(message);
    this.httpStatus = httpStatus;
    this.authenticationProblem = authenticationProblem;
  }

  public int getHttpStatus() {
    return httpStatus;
  }

  public boolean isAuthenticationProblem() {
    return authenticationProblem;
  }
}
