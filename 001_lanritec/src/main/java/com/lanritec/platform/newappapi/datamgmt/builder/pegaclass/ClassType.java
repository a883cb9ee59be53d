package com.lanritec.platform.newappapi.datamgmt.builder.pegaclass;

/**
 * ClassType enum.
 * Use to specify Concrete/Abstract Class
 */
public enum ClassType {
	
	/**
	 * toString gives the display text, so CONCRETE yields "Concrete", the value ClassBuilder
	 * stores in pyClassType.
	 */
	CONCRETE("Concrete"), 
	ABSTRACT("Abstract");

	private final String genClassType;

	ClassType(String genType) {
		genClassType = genType;
	}

	@Override
	public String toString() {
		return genClassType;
	}

}
