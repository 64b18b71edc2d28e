/*
 * Reads PingCollectionData through the reflective base deserializer, then rejects any result
 * missing the server, server label, timestamp or ping id.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.json;

import com.velrerix.insight.agent.dispatch.data.PingCollectionData;
import com.velrerix.insight.util.StringUtil;

import java.io.IOException;
import java.io.StreamCorruptedException;

public class JsonPingCollectionDataDeserializer extends ReflectiveCollectionDataDeserializer<PingCollectionData> {
	public JsonPingCollectionDataDeserializer() {
		super(PingCollectionData.class);
	}

	@Override
	protected PingCollectionData validateResult (PingCollectionData data) throws IOException {
		// A timestamp of 0 counts as missing, as do an empty server label or ping id.
		if ((data.getServer() == null) || StringUtil.isEmpty(data.getServerLabel()) || (data.getTimestamp() == 0L) || StringUtil.isEmpty(data.getPingId())) {
			throw new StreamCorruptedException("Incomplete ping data: " + data);
		}
		
		return data;
	}

}
