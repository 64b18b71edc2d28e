/*
 * Marks a body holder link as the response side; declares no methods.
 */
package com.velrerix.insight.bootstrap.generic.body;

public interface HasResponseBodyHolder extends HasBodyHolder {
}
