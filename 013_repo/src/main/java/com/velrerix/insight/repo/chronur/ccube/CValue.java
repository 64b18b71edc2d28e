package com.velrerix.insight.repo.chronur.ccube;

import java.io.Serializable;

/**
 * Holds the value at a specific point located in the {@link CCube}'s potentially multi-dimensional space
 */
public interface CValue extends Serializable {

}
