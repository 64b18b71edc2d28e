package com.velrerix.insight.dispatch.plugin.json.jackson;

/**
 * Interface that can be used to make components versioned in terms of Jackson
 * version the component matches. By implementing this interface, component
 * can expose version information.
 */
public interface Versioned
{
    /**
     * Method that returns version information of this component.
     *
     * @return Version information
     */
    public Version version();
}
