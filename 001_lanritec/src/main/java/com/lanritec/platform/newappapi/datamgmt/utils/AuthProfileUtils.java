package com.lanritec.platform.newappapi.datamgmt.utils;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.context.PegaNode;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.AuthScheme;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.StringUtils;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.security.SecurityScheme;

import java.util.Map;

public class AuthProfileUtils {

	private AuthProfileUtils(){
	}

	/**
	 * Example: context "/prweb" gives "/prweb/PRRestService/oauth2/v1/redirect". In a multi-tenant
	 * environment, the URL-encoded tenant hash is inserted after PRRestService.
	 */
	public static String getRedirectURL(PegaAPI pegaAPI) {
		ClipboardPage requestor = pegaAPI.findPage("pxRequestor");
		String contextURI = requestor.getString("pxReqContextURI");
		// Code to handle modifying REDIRECT URL for potential multi-tenant requests
		String redirectURI;
		boolean isMultiTenant = ((PegaNode)pegaAPI.getRequestor().getNode()).isMultiTenantEnvironment();
		String tenanthash = null;
		if(isMultiTenant){
			String tenantName = pegaAPI.findPage("pxRequestor").getString("pzTenantName");
			// The shared tenant gets no hash, so it uses the plain path.
			if(tenantName.equals("shared"))
				tenanthash = null;
			else
				tenanthash = pegaAPI.getMultiTenantUtils().computeTenantHash(pegaAPI.getThread(),tenantName);

		}
		// An empty hash is treated the same as no hash.
		if(tenanthash!=null && !tenanthash.isEmpty())
			redirectURI = contextURI + "/PRRestService/" + StringUtils.encodeURL(tenanthash)+"/oauth2/v1/redirect";
		else
			redirectURI = contextURI + "/PRRestService/oauth2/v1/redirect";
		return redirectURI;
	}

	/**
	 * @param openAPI OpenAPI model to read the security schemes from
	 * @param securitySchemeRef name of the security scheme to look up
	 * @return String authProfile AuthScheme, or an empty string if none is supported
	 */
	public static String getSecuritySchemeFromOpenAPI(OpenAPI openAPI, String securitySchemeRef) {
		// Missing components, a missing scheme map or an unknown reference all yield "".
		if(openAPI != null && openAPI.getComponents() != null){
			Map<String, SecurityScheme> securitySchemeMap = openAPI.getComponents().getSecuritySchemes();
			SecurityScheme securityScheme = securitySchemeMap == null ? null : securitySchemeMap.get(securitySchemeRef);
			String securitySchemeFromOpenAPI = "";
			if(securityScheme == null){
				return securitySchemeFromOpenAPI;
			}
			String schemeType = securityScheme.getType().name();
			if("OAUTH2".equals(schemeType)){
				// When several flows are defined, the first one wins, in the order authorization
				// code, client credentials, password.
				if(securityScheme.getFlows().getAuthorizationCode() != null){
					securitySchemeFromOpenAPI = AuthScheme.OAUTH2_AUTHORIZATIONCODE.name();
				}else if(securityScheme.getFlows().getClientCredentials() != null){
					securitySchemeFromOpenAPI = AuthScheme.OAUTH2_CLIENT_CREDENTIAL.name();
				}else if(securityScheme.getFlows().getPassword() != null){
					securitySchemeFromOpenAPI = AuthScheme.OAUTH2_PASSWORD.name();
				}else{
					// Unsupported OAuth2 flows (i.e. implicit flow) default to Basic Auth
					securitySchemeFromOpenAPI = AuthScheme.HTTP_BASIC.name();
				}
			}else if("HTTP".equals(schemeType) && "BASIC".equalsIgnoreCase(securityScheme.getScheme())){
				securitySchemeFromOpenAPI = AuthScheme.HTTP_BASIC.name();
			}else{
				// Unsupported schemes (i.e. API key schemes) map to no auth scheme
				securitySchemeFromOpenAPI = "";
			}
			return securitySchemeFromOpenAPI;
		}else{
			return "";
		}
	}
}
