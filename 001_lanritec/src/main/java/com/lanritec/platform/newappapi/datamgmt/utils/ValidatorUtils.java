/*
 * Argument checks that throw IllegalArgumentException: non-null and non-empty checks over varargs,
 * a blank-string check with a caller-supplied message, and a check that a URL parses and uses http
 * or https.
 */
package com.lanritec.platform.newappapi.datamgmt.utils;

import com.lanritec.pegarules.pub.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class ValidatorUtils {
  private ValidatorUtils() {}

  /**
   * Only String arguments are checked for emptiness, and the reported index is zero-based; e.g.
   * ("m", "a", "") fails with "Parameter[1] in method m".
   */
  public static void validateNotNullOrEmpty(String methodName, Object... params) {
    int paramIndex = 0;
    for (Object param : params) {
      if (param == null || (param instanceof String && ((String) param).isEmpty())) {
        throw new IllegalArgumentException("Parameter[" + paramIndex + "] in method " + methodName
            + " cannot be null or empty.");
      }
      paramIndex++;
    }
  }

  /**
   * Throws with the caller's message unchanged whenever StringUtils.isBlank holds.
   */
  public static void validateNotNullOrEmpty(String parameter, String exceptionMessage) {
    if (StringUtils.isBlank(parameter)) {
      throw new IllegalArgumentException(exceptionMessage);
    }
  }

  public static void validateURL(final String urlString, final String exceptionMessage) {
    try {
      // Two String arguments select the (String, String) overload, not the varargs one, so a blank
      // URL fails with the message plus ":" and the URL.
      validateNotNullOrEmpty(urlString, exceptionMessage + ":" + urlString);
      URL url = new URL(urlString);
      String protocol = url.getProtocol();
      // A URL that parses but uses another protocol, e.g. ftp, fails with a " Protocol in "
      // message, while an unparseable one fails through the catch below.
      if (!"http".equals(protocol) && !"https".equals(protocol)) {
        throw new IllegalArgumentException(exceptionMessage + " Protocol in " + urlString);
      }
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(exceptionMessage + ":" + urlString);
    }
  }
}
