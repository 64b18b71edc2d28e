package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.agent.dispatch.encode.impl.AbstractEncoder;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * Holds reference to the Jackson API {@link ObjectMapper} instance used
 * for encoding/decoding of {@link CollectionData} objects
 */
public abstract class AbstractJsonEncoder extends AbstractEncoder {
	/**
	 * Used for encoding the JSON text 
	 */
    public static final String	JSON_CHARSET="UTF-8";
    /**
     * The keyword used to suffix the content-type hint header value with 
     * the associated charset
     */
    public static final String	KW_CHARSET="charset";

    /**
     * Suggested content-type to use in {@link JsonCollectionDataWriter#prepareStreamHeaders(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider, Serializable)}
     */
    public static final String	JSON_CONTENT_TYPE="application/json; " + KW_CHARSET + "=" + JSON_CHARSET;
    /**
     * Standard HTTP content-type header name
     */
    public static final String	JSON_CONTENT_HEADER="Content-Type";

    /**
     * The JSON mapper used for encode/decode operations 
     */
    protected final ObjectMapper mapper=new ObjectMapper();

    /**
     * The mapper is created per instance, so each subclass configures its own visibility and
     * module without affecting the other.
     */
    protected AbstractJsonEncoder() {
    	super();
    }
    
    /**
     * Both the reader and the writer build their module here, so the serializers and deserializers
     * they register share one module name and version.
     */
    protected SimpleModule createSimpleModule () {
    	return new SimpleModule("insight-dispatch-json", new Version(1, 9, 0, "insight"));
    }
}
