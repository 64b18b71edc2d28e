package com.velrerix.insight.spring;

import com.velrerix.insight.util.props.NamedPropertySource;
import com.velrerix.insight.util.props.PropertiesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.core.io.Resource;

/**
 * Various useful methods for manipulating {@link Resource}-s
 */
public final class ResourceUtil {
    private ResourceUtil() {
        // Throws even on reflective instantiation, since the class holds only static helpers.
        throw new UnsupportedOperationException("No instance");
    }
    
    /**
     * @param r The {@link Resource} from which to load the properties
     * @return A {@link NamedPropertySource} built from the properties loaded from the resource
     * @throws IOException If failed to read the resource information
     */
    public static NamedPropertySource loadPropertySourceFromResource (Resource r) throws IOException {
        return PropertiesUtil.toPropertySource(loadPropertiesFromResource(r));
    }

    /**
     * @param r The {@link Resource} from which to load the properties
     * @return A {@link Properties} object populated from the resource file
     * @throws IOException If failed to read the resource information
     */
    public static Properties loadPropertiesFromResource (Resource r) throws IOException {
        // Closed in the finally block so the stream is released even when parsing fails.
        InputStream     in=r.getInputStream();
        try {
            return PropertiesUtil.loadFromInputStream(in);
        } finally {
            in.close();
        }
    }
}
