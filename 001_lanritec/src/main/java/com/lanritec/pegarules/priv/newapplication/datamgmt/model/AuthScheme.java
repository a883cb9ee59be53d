/*
 * Enumerates authentication choices: none, HTTP basic, or three OAuth 2 grant types.
 */
package com.lanritec.pegarules.priv.newapplication.datamgmt.model;

public enum AuthScheme {

    NONE,

    HTTP_BASIC,

    OAUTH2_PASSWORD,

    OAUTH2_CLIENT_CREDENTIAL,

    OAUTH2_AUTHORIZATIONCODE
}
