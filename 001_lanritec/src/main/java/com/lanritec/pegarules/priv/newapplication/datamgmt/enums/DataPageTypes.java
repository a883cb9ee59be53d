package com.lanritec.pegarules.priv.newapplication.datamgmt.enums;

/**
 * The enum define the data page types
 */
public enum DataPageTypes {

	LOOKUP("lookup"), LIST("list"), SAVABLE("savable");

	private final String dpType;

	DataPageTypes(String dpType) {
		this.dpType = dpType;
	}

	@Override
	public String toString() {
		// Returns the lowercase value, so valueOf(toString()) fails. Use name() for lookup.
		return this.dpType;
	}
}
