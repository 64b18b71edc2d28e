/*
 * Reads a SparseHistogram from a JSON object that holds a bins array and an optional
 * histogramDefinition, the two field names the matching serializer writes. A missing definition
 * falls back to a default, and missing bins give an empty histogram. Bins are sorted before the
 * histogram is built.
 */
package com.velrerix.insight.command.json;

import com.velrerix.insight.agent.dispatch.encode.impl.json.JsonDeserializerHelper;
import com.velrerix.insight.histogram.HistogramDefinition;
import com.velrerix.insight.histogram.IndexedBin;
import com.velrerix.insight.histogram.InsightGaugeHistogramDefinition;
import com.velrerix.insight.histogram.SparseHistogram;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;

public class JsonSparseHistogramDeserializer extends JsonDeserializerHelper<SparseHistogram> {
    public JsonSparseHistogramDeserializer() {
        super();
    }

    /*
     * @see org.codehaus.jackson.map.JsonDeserializer#deserialize(org.codehaus.jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
     */
    @Override
    public SparseHistogram deserialize (JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        HistogramDefinition histo=null;
        Collection<IndexedBin> bins=null;
        
        // Expects the parser on the START_OBJECT. Any field other than the two known ones aborts
        // with StreamCorruptedException rather than being skipped.
        for (; jp.nextToken() != JsonToken.END_OBJECT; ) {
            String	fieldName=jp.getCurrentName();
            jp.nextToken(); // move to the value
            if ("bins".equals(fieldName)) {
                bins = readObjectsList(jp, fieldName, IndexedBin.class, bins);
            } else if ("histogramDefinition".equals(fieldName)) {
            	// A second histogramDefinition field is rejected instead of replacing the first
            	// one.
            	if (histo != null)
            		throw new StreamCorruptedException("Multiple histogram definitions");
            	histo = jp.readValueAs(HistogramDefinition.class);
            } else {
                throw new StreamCorruptedException("Unknown field: " + fieldName);
            }
        }
        
        if (histo == null)	// no definition read - use the default one
        	histo = InsightGaugeHistogramDefinition.getInstance();
        
        // Without a bins field, the histogram carries only its definition.
        if (bins == null)
        	return new SparseHistogram(histo);
        
        // The bins are copied into a list and sorted by IndexedBin's natural order, so they may
        // arrive in any order.
        List<IndexedBin> binsList=new ArrayList<IndexedBin>(bins);
        Collections.sort(binsList);
        return new SparseHistogram(histo, binsList);
    }
}
