// Stand-in for the engine's internal service utilities: indirect property values and the OAuth2
// client of an authentication profile (one client, with its tokens, per profile key).
package com.lanritec.pegarules.priv.util;

import com.lanritec.pegarules.integration.engine.external.OAuth2Client;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceUtilsPriv {
    private final Map<String, OAuth2Client> clients = new ConcurrentHashMap<>();

    /** The property's value; a value "=reference" is the value of that property of the page. */
    public String getStringIndirect(ClipboardPage aPage, String aProperty) {
        return aPage.getStringIndirect(aProperty);
    }

    /**
     * The OAuth2 client of the authentication profile page, kept by its instance key (and the
     * token scope).
     */
    public OAuth2Client getOAuth2Client(IExecutable aTools, ClipboardPage aAuthProfile, String aScope) {
        String key = aAuthProfile.getString("pzInsKey") + "|" + aAuthProfile.getString("pyProfileName") + "|" + aScope;
        return clients.computeIfAbsent(key, k -> new OAuth2Client(aAuthProfile.getPage("pzAuthenticationContext")));
    }
}
