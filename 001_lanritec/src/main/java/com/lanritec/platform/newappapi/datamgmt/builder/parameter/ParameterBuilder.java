package com.lanritec.platform.newappapi.datamgmt.builder.parameter;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ParameterType;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * This class is to create Parameters for Connectors/Services to be added to definition page
 */

public class ParameterBuilder {
	protected ClipboardPage definition;
	
	/**
	 * Each instance owns one Embed-MethodParams page; every setter writes one property on it and
	 * returns this for chaining.
	 */
	public ParameterBuilder(PegaAPI pegaAPI) {
		definition = pegaAPI.createPage("Embed-MethodParams", "");
	}
	
	/**
	 * Builds ParameterBuilder
	 * 
	 * @param name
	 * @return
	 */
	public ParameterBuilder withName(String name) {
		definition.putString("pyParametersParamName", name);
		return this;
	}
	
	/**
	 * Builds ParameterBuilder
	 * 
	 * @param type ParameterType
	 * @return
	 */
	public ParameterBuilder withType(ParameterType type) {
		definition.putString("pyParametersParamType", type.toString());
		return this;
	}

	/**
	 * Builds ParameterBuilder
	 * 
	 * @param desc description
	 * @return
	 */
	public ParameterBuilder withDescription(String desc) {
		definition.putString("pyParametersParamDesc", desc);
		return this;
	}
	
	/**
	 * Builds ParameterBuilder
	 * 
	 * @param requiredParams
	 * Map
	 * @param param parameter name
	 * @return
	 */
	public ParameterBuilder required(Map<String, Boolean> requiredParams, String param) {
		// The required flag is stored as a string: "-1" when the map holds true for the parameter,
		// "0" when it holds false.
		Boolean req = requiredParams.get(param);
		if(Boolean.TRUE.equals(req)) {
			definition.putString("pyParametersParamReq", "-1");
		}
		else {
			definition.putString("pyParametersParamReq", "0");
		}
		return this;
	}
	
	/**
	 * Builds ParameterBuilder
	 * 
	 * @return
	 */
	public ParameterBuilder required() {
		// Same result as the map variant with a true entry: always writes "-1".
		definition.putString("pyParametersParamReq", "-1");
		return this;
	}

	/**
	 * Builds ParameterBuilder
	 * 
	 * @param paramCategory ParameterCategory
	 * @return
	 */
	public ParameterBuilder withParamCategory(ParameterCategory paramCategory) {
		// Stored through toString, so the value is "IN" or "OUT".
		definition.putString("pyParametersParamInOut", paramCategory.toString());
		return this;
	}
	
	/**
	 * Builds ParameterBuilder
	 * 
	 * @param classname intelliRule
	 * @return
	 */
	public ParameterBuilder withSmartPromptType(String classname) {
		definition.putString("pyParametersParamIntelliRul", classname);
		return this;
	}
	
	/**
	 * Builds ParameterBuilder
	 * 
	 * @param linkedFiled Linked Keys
	 * @return
	 */
	public ParameterBuilder withLinkedField(String linkedFiled) {
		definition.putString("pyAltKeyStorageField", linkedFiled);
		return this;
	}

	
	/**
	 * Returns the live page rather than a copy, so later setter calls still show on it.
	 */
	public ClipboardPage build() {
		return definition;
	}
}
