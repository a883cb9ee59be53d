/*
 * Unchecked exception that carries a message and optionally a cause. Because it extends
 * RuntimeException, callers need no throws clauses.
 */
package com.lanritec.pegarules.priv.newapplication.datamgmt.exception;

/***
 * RecordAPIException class
 */
public class RecordAPIException extends RuntimeException {

	public RecordAPIException(String message, Throwable ex) {
		super(message, ex);
	}

	public RecordAPIException(String message) {
		super(message);
	}

}
