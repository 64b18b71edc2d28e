/*
 * Unchecked exception carrying only a message, signalling a duplicate object.
 */
package com.velrerix.insight.repo.chronur.ccube;

public class DuplicateObjectException extends RuntimeException {

    private static final long serialVersionUID = -4597254329263542348L;

    public DuplicateObjectException(String s) {
        super(s);
    }

}
