/*
 * Marks a body holder link as the request side; declares no methods.
 */
package com.velrerix.insight.bootstrap.generic.body;

public interface HasRequestBodyHolder extends HasBodyHolder {
}
