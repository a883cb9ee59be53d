// Stand-in for the engine's public service utilities: resolves a password that a rule names. A
// password "=reference" (at least one character after '=') is the value of that property of the
// page; any other password is itself.
package com.lanritec.pegarules.pub.util;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

public class ServiceUtils {
    public String resolvePassword(String aPassword, ClipboardPage aPage) {
        if (aPassword != null && aPassword.length() > 1 && aPassword.startsWith("=") && aPage != null) {
            return aPage.getString(aPassword.substring(1));
        }
        return aPassword;
    }
}
