/*
 * Builds a BasicOperatorInfo from a requestor page's pyUserIdentifier and pyUserName values. The
 * class has only this static method, so its constructor is private.
 */
package com.lanritec.platform.executor.internal.config;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.BasicOperatorInfo;

/**
 * The basic operator facts of a requestor page.
 */
public final class BasicOperatorInfoTransformer {
  private BasicOperatorInfoTransformer() {
  }

  public static BasicOperatorInfo fromPage(ClipboardPage aRequestorPage) {
    return new BasicOperatorInfo(aRequestorPage.getString("pyUserIdentifier"), aRequestorPage.getString("pyUserName"));
  }
}
