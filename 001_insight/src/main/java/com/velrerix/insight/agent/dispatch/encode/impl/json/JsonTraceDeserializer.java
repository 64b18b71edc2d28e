/*
 * Reads a JSON object into a Trace, accepting the field names JsonTraceSerializer writes. Each
 * known name is handed to a typed reader from JsonDeserializerHelper, and any other name fails the
 * read. After the loop it requires server, application, id and root. It then derives the endpoint
 * analysis from the root frame, builds the Trace, and marks the Trace sensitive when the flag was
 * read as true.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointAnalysis;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.intercept.trace.TraceId;

import java.io.EOFException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Date;

public class JsonTraceDeserializer extends JsonDeserializerHelper<Trace> {
    public JsonTraceDeserializer() {
        super();
    }

    @Override
    public Trace deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        ServerName      server=null;
        ApplicationName app=null;
        Frame           root=null;
        Long            date=null;
        Boolean         sensitive=null;
        TraceId         id=null;
        String          label=null;
        // Each pass reads a field name and then advances to that field's value token; the loop
        // ends at the object's closing brace.
        for (JsonToken  token=null; (token=jp.nextToken()) != JsonToken.END_OBJECT; /* nothing interesting */) {
            String  fieldName=jp.getCurrentName();
            token = jp.nextToken();
            // An END_OBJECT where a value is expected means the object closed right after a field
            // name, which is reported as EOFException.
            if (JsonToken.END_OBJECT.equals(token)) {
                throw new EOFException("deserialize(" + fieldName + ") premature end-of-object signalled");
            }

            if ("serverName".equals(fieldName)) {
                // Each reader is handed the field name along with the value held so far for that
                // field.
                server = getObjectValue(jp, fieldName, ServerName.class, server);
            } else if ("serverLabel".equals(fieldName)) {
                label = getStringValue(jp, fieldName, label);
            } else if ("timestamp".equals(fieldName)) {
                date = getLongValue(jp, fieldName, date);
            } else if ("applicationName".equals(fieldName)) {
                app = getObjectValue(jp, fieldName, ApplicationName.class, app);
            } else if ("id".equals(fieldName)) {
                id = getObjectValue(jp, fieldName, TraceId.class, id);
            } else if ("root".equals(fieldName)) {
                root = getObjectValue(jp, fieldName, Frame.class, root);
            } else if ("sensitive".equals(fieldName)) {
                sensitive = getBooleanValue(jp, fieldName, sensitive);
            } else {
                // Unlike JsonTimeRangeDeserializer, an unknown field name fails the whole read and
                // reports the parser's current location.
                throw new JsonParseException("deserialize(" + fieldName + ") unknown field", jp.getCurrentLocation());
            }
        }
        
        // Only these four are checked here; an absent sensitive field simply leaves the trace
        // unmarked.
        if ((server == null) || (app == null) || (root == null) || (id == null)) {
            throw new StreamCorruptedException("deserialize() - incomplete data: server=" + server + ";app=" + app + ";id=" + id + ";date=" + date + ";root=" + root);
        }

        // The endpoint analysis is not read from the stream but computed from the deserialized
        // root frame.
        EndPointAnalysis    analysis=Trace.resolveEndpointValue(root);
        // The timestamp long is taken as epoch milliseconds, which is what the Date constructor
        // expects.
        Trace   trace=new Trace(server, app, new Date(date.longValue()), id, root, analysis);
        if ((sensitive != null) && sensitive.booleanValue()) {
            trace.markSensitive();
        }
        return trace;
    }
}
