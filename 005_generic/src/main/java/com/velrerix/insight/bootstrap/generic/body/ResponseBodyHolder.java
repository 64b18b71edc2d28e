/*
 * Marks a body holder as the response's; adds no methods of its own.
 */
package com.velrerix.insight.bootstrap.generic.body;

public interface ResponseBodyHolder extends BodyHolder {
}
