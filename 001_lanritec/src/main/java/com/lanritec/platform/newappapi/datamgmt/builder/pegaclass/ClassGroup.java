package com.lanritec.platform.newappapi.datamgmt.builder.pegaclass;

/**
 * ClassGroup enum.
 * Use to specify if Class belongs to class group
 */
public enum ClassGroup {

	/**
	 * toString gives the description text, but ClassBuilder.withClassGroup stores name(), for
	 * example "NOCLASSGROUP".
	 */
	NOCLASSGROUP("does not belong to a class group"), 
	HASCLASSGROUP("belongs to a class group"),
	ISCLASSGROUP("is a class group");

	private final String genClassGroup;

	ClassGroup(String genType) {
		genClassGroup = genType;
	}

	@Override
	public String toString() {
		return genClassGroup;
	}
}
