/*
 * One stored name/value pair with an important flag; it is the element type of the property list
 * that PersistedResource serializes. Its binary form is a version long, then key, value and flag
 * in that order, and a version mismatch on read raises StreamCorruptedException.
 */
package com.velrerix.insight.repo.resource.persist;

import com.gemstone.gemfire.DataSerializable;
import com.velrerix.insight.util.ObjectUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.StreamCorruptedException;

public class PersistedResourceProperty implements DataSerializable {
    private static final long serialVersionUID = -5197880834107900494L;

    private String key;
    private String value;
    private boolean important;
    
    /**
     * Used for DataSerializable
     */
    public PersistedResourceProperty() {

    }
    
    public PersistedResourceProperty(String keyValue, String propValue, boolean importantFlag) {
        this.key = keyValue;
        this.value = propValue;
        this.important = importantFlag;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isImportant() {
        return important;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        if (getClass() != o.getClass()) return false;
        
        PersistedResourceProperty other = (PersistedResourceProperty)o;
        // The important flag is left out, so two properties that differ only in that flag are
        // equal.
        return ObjectUtil.typedEquals(getKey(), other.getKey())
                && ObjectUtil.typedEquals(getValue(), other.getValue());
    }
    
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal properties always hash alike.
        return ObjectUtil.hashCode(getKey()) + ObjectUtil.hashCode(getValue());
    }
    
    @Override
    public String toString() {
        return String.valueOf(getKey()) + "=" + getValue();
    }
    
    public void toData(DataOutput dataOutput) throws IOException {
        dataOutput.writeLong(serialVersionUID);
        // writeUTF cannot write a null string, so key and value must both be set before
        // serialization.
        dataOutput.writeUTF(key);
        dataOutput.writeUTF(value);
        dataOutput.writeBoolean(important);
    }

    public void fromData(DataInput dataInput) throws IOException, ClassNotFoundException {
        long version = dataInput.readLong();
        if (version != serialVersionUID) {
            throw new StreamCorruptedException(
                    "Expected serial version " + serialVersionUID + " but was " + version);
        }
        // Fields are read in exactly the order toData writes them.
        this.key = dataInput.readUTF();
        this.value = dataInput.readUTF();
        this.important = dataInput.readBoolean();
    }
}
