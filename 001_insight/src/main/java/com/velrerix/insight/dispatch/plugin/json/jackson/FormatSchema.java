/*
 * Declares one accessor that names a schema's type.
 */
package com.velrerix.insight.dispatch.plugin.json.jackson;

public interface FormatSchema
{
    public String getSchemaType();
}
