package com.velrerix.insight.exception;

/**
 * Unchecked exception, so callers need not declare it. Every constructor passes its message and
 * cause straight to RuntimeException.
 */
public class InsightRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -4619379504881939025L;
	public InsightRuntimeException() {
		super();
	}

	/**
     * Construct an exception with the supplied message
     *
     * @param msg Message value for exception
     */
	public InsightRuntimeException(String msg) {
		super(msg);
	}

	/**
     * Construct an exception with the supplied message and exception
     *
     * @param msg Message value for exception
     * @param ex Exception to set as the root cause of the exception
     */
	public InsightRuntimeException(String msg, Throwable ex) {
		super(msg, ex);
	}
	/**
     * Construct an exception with the supplied exception
     *
     * @param ex Exception to set as the root cause of the exception
     */
	public InsightRuntimeException(Throwable ex) {
		super(ex);
	}

}
