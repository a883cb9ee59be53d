/*
 * Assembles one Embed-NameValuePair page describing an activity parameter: the constructor creates
 * the page and sets pyIsActivityParameter to true, each with-method writes one property and
 * returns the builder for chaining, and build hands back that same definition page.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.parameter;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ParameterType;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * This class is to create activity Connector Parameters to be added to definition page
 */

public class ConnectorParameterBuilder {
	protected ClipboardPage definition;
	
	public ConnectorParameterBuilder(PegaAPI pegaAPI) {
		definition = pegaAPI.createPage("Embed-NameValuePair", "");
		definition.putString("pyIsActivityParameter", "true");
	}

	public ConnectorParameterBuilder withValue(String value) {
		definition.putString("pyValue", value);
		return this;
	}
	
	public ConnectorParameterBuilder withName(String paramName) {
		definition.putString("pyName", paramName);
		return this;
	}

	public ConnectorParameterBuilder withType(ParameterType paramType) {
		definition.putString("pyParameterType", paramType.toString());
		return this;
	}
	
	/**
	 * Writes the enum's toString text, IN or OUT, into pyParameterInOut.
	 */
	public ConnectorParameterBuilder withParamCatergory(ParameterCategory paramCatergory) {
		definition.putString("pyParameterInOut", paramCatergory.toString());
		return this;
	}
	
	public ClipboardPage build() {
		return definition;
	}
}
