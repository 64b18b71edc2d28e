/*
 * Holds the six identifying fields that metric region keys share, and gives subclasses the
 * serialization and equality logic built on them. Subclasses call baseToData_version1 and
 * baseFromData_version1 from their own serialization, so both sides write and read the fields in
 * one fixed order. equals and hashCode use all six fields, and they treat keys of different
 * runtime classes as unequal.
 */
package com.velrerix.insight.repo.metric.data.memory;

import com.gemstone.gemfire.DataSerializable;
import com.velrerix.insight.repo.metric.data.chronur.DataType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class BaseRegionKey implements DataSerializable {

	private static final long serialVersionUID = -6553076072910388386L;

	private DataType dataType;

	private String metric;

	private String server;

	private String app;

	private String endPoint;

	private String externalResource;
	

	/**
	 * GemFire needs a public no-argument constructor for DataSerializable types; the fields stay
	 * unset until baseFromData_version1 fills them.
	 */
	public BaseRegionKey() {
		super();
	}

	/**
	 * Copies field by field, so the new key shares the same DataType and String objects as the
	 * source.
	 */
	public BaseRegionKey(BaseRegionKey clone) {
		this.dataType = clone.dataType;
		this.metric = clone.metric;
		this.server = clone.server;
		this.app = clone.app;
		this.endPoint = clone.endPoint;
		this.externalResource = clone.externalResource;		
	}

	public BaseRegionKey(DataType metricType, String metricName, String serverName, String appName, String endPointName, String externalResourceKey) {
		super();
		this.dataType = metricType;
		this.metric = metricName;
		this.server = serverName;
		this.app = appName;
		this.endPoint = endPointName;
		this.externalResource = externalResourceKey;		
	}

	public DataType getDataType() {
		return dataType;
	}

	/**
	 * The data type goes out as one byte from its numeric value, then five strings in modified
	 * UTF-8. writeUTF needs each string to be non-null and to encode to at most 65535 bytes.
	 */
	protected void baseToData_version1(DataOutput dataOutput) throws IOException {
		dataOutput.writeByte(dataType.getNumericValue());
		dataOutput.writeUTF(metric);
		dataOutput.writeUTF(server);
		dataOutput.writeUTF(app);
		dataOutput.writeUTF(endPoint);
		dataOutput.writeUTF(externalResource);
	}

	/**
	 * Must read in exactly the order baseToData_version1 writes: the type byte first, then metric,
	 * server, app, endPoint and externalResource.
	 */
	protected void baseFromData_version1(DataInput dataInput) throws IOException, ClassNotFoundException {
		dataType = DataType.fromValue(dataInput.readByte());
		metric = dataInput.readUTF();
		server = dataInput.readUTF();
		app = dataInput.readUTF();
		endPoint = dataInput.readUTF();
		externalResource = dataInput.readUTF();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing getClass rather than using instanceof means two different subclasses with
		// identical fields are not equal.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		BaseRegionKey that = (BaseRegionKey) o;

		if (!dataType.equals(that.dataType)) {
			return false;
		}
		if (!metric.equals(that.metric)) {
			return false;
		}
		if (!server.equals(that.server)) {
			return false;
		}
		if (!app.equals(that.app)) {
			return false;
		}
		if (!endPoint.equals(that.endPoint)) {
			return false;
		}
		if (!externalResource.equals(that.externalResource)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the fields in the same order equals checks them, multiplying by 31 at each step,
		// so keys that are equal hash alike.
		int result = dataType.hashCode();
		result = 31 * result + metric.hashCode();
		result = 31 * result + server.hashCode();
		result = 31 * result + app.hashCode();
		result = 31 * result + endPoint.hashCode();
		result = 31 * result + externalResource.hashCode();
		return result;
	}

}
