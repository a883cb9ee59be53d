/*
 * Holds string constants for OpenAPI-driven data generation: property names in the py/pz style,
 * authentication and OAuth 2 keys, content types, schema type labels and mapping fields. The
 * private constructor prevents instances, so the class is used only through its static members.
 * Loading the class registers VERSION through ModuleVersion.
 */
package com.lanritec.platform.newappapi.datamgmt;

import com.lanritec.pegarules.priv.ModuleVersion;

public class OpenAPIConstants {
    /**
     * Computed once when the class initializes, from whatever ModuleVersion.register returns for
     * the given string.
     */
    public static final String VERSION = ModuleVersion.register("$Id:$");
    public static final String AUTH_PROFILES = "pyAuthProfiles";
    public static final String AUTHENTICATION_CONSTANT = "pzAuthenticationContext";
    public static final String AUTHENTICATION_SCHEME = "pyAuthenticationScheme";
    public static final String OAUTH2_PROVIDER_INFO = "pyOAuth2ProviderInfo";
    public static final String OAUTH2_PROVIDER = "pyOAuth2Provider";
    public static final String AUTHORIZATION_CODE = "AuthorizationCode";
    public static final String CLIENT_CREDENTIALS = "ClientCredentials";
    public static final String LOCALIZED_VALUE = "pyLocalizedValue";
    public static final String PY_VALUE = "pyValue";
    public static final String GRANT_TYPE = "pyGrantType";
    public static final String PY_SCOPE = "pyScope";
    public static final String IS_EXISTING_PROVIDER = "pyIsExistingProvider";
    public static final String AUTH_CODE_URL = "pyAuthCodeURL";
    public static final String ACCESS_TOKEN_URL = "pyAccessTokenURL";
    /**
     * Lower-case security-scheme words as they are written in OpenAPI documents, unlike the
     * mixed-case grant names above.
     */
    public static final String HTTP = "http";
    public static final String BASIC = "basic";
    public static final String OAUTH2 = "oauth2";
    public static final String PY_ISOAUTH_SCHEMA_INVALID = "pyIsOAuthSchemaInValid";

    public static final String FORM_URL_ENCODED = "application/x-www-form-urlencoded";
    public static final String JSON_ENCODED = "application/json";

    public static final String SAVE_OPTION = "SAVEOPTION";
    public static final String SOURCE = "SOURCE";

    // Schema types
    public static final String OBJECT = "Object";
    /**
     * The labels come in related pairs such as STRING and TEXT, or BOOLEAN and TRUE_FALSE; these
     * constants by themselves define no mapping between the members of a pair.
     */
    public static final String ARRAY = "Array";
    public static final String INTEGER = "Integer";
    public static final String DECIMAL = "Decimal";
    public static final String STRING = "String";
    public static final String TEXT = "Text";
    public static final String DATE = "Date";
    public static final String DATE_TIME = "DateTime";
    public static final String TIME_OF_DAY = "TimeOfDay";
    public static final String BOOLEAN = "Boolean";
    public static final String TRUE_FALSE = "TrueFalse";

    public static final String TYPE = "pyType";
    public static final String NAME = "pyName";
    /**
     * Holds the same string as PY_VALUE, so either constant refers to the same property.
     */
    public static final String VALUE = "pyValue";
    public static final String NEW_PROPERTY_NAME = "pyNewPropertyName";
    public static final String MAPPED_TYPE = "pyMappedType";
    public static final String MAPPED_PATH = "pyMappedPath";
    public static final String MAPPED_NAME = "pyMappedName";
    public static final String IS_MAPPED = "pyIsMapped";
    public static final String ARRAY_TYPE = "pyArrayType";

    private OpenAPIConstants(){

    }
    /**
     * Has an empty body; calling it only triggers class initialization if the class is not yet
     * loaded, which runs the VERSION registration.
     */
    public static void doNothing(){

    }
}
