/*
 * Marks a body holder as the request's; adds no methods of its own.
 */
package com.velrerix.insight.bootstrap.generic.body;

public interface RequestBodyHolder extends BodyHolder {
}
