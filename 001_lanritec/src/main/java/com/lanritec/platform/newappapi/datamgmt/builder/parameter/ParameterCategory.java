/*
 * Names a parameter's direction, IN or OUT, and toString returns exactly that text.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.parameter;

public enum ParameterCategory {

	IN("IN"),
	OUT("OUT");

	private final String type;

	ParameterCategory(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
