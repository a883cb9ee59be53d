/*
 * Mutable holder for a save option: an HTTP method given at construction, plus a REST connector
 * reference, request and response data type references, and string-keyed Boolean flags.
 */
package com.lanritec.pegarules.priv.newapplication.datamgmt.model;

import java.util.Map;

public class SaveOptionArtifact {
	
	private String refRESTConnector;
	private String reqDTRef;
	private String responseDTRef;
	/**
	 * Kept and returned as the caller's own map, not a copy; null until setParams runs.
	 */
	private Map<String, Boolean> params;
	private String httpMethod;

	/**
	 * The other fields start null until their setters run.
	 */
	public SaveOptionArtifact(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getRefRESTConnector() {
		return refRESTConnector;
	}

	public void setRefRESTConnector(String refRESTConnector) {
		this.refRESTConnector = refRESTConnector;
	}

	public String getReqDTRef() {
		return reqDTRef;
	}

	public void setReqDTRef(String reqDTRef) {
		this.reqDTRef = reqDTRef;
	}

	public String getResponseDTRef() {
		return responseDTRef;
	}

	public void setResponseDTRef(String responseDTRef) {
		this.responseDTRef = responseDTRef;
	}

	public Map<String, Boolean> getParams() {
		return params;
	}

	public void setParams(Map<String, Boolean> params) {
		this.params = params;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}
}
