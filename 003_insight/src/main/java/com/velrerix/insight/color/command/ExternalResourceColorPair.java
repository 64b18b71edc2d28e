package com.velrerix.insight.color.command;

import com.velrerix.insight.intercept.resource.ResourceKey;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * One outgoing operation id paired with the external resource it reaches, carried in a
 * ColorCommand's pair list.
 */
public class ExternalResourceColorPair implements Externalizable {

    private static final long serialVersionUID = -7887121608882461536L;
    private String outId;
    private ResourceKey externalResource;

    /**
     * No-args ctor for externalization
     */
    public ExternalResourceColorPair() {
    }

    /**
     * Create an instance with the given data.
     *
     * @param outId            The outId
     * @param externalResource The resource at the other end of the outgoing operation
     */
    public ExternalResourceColorPair(String outId, ResourceKey externalResource) {
        this.outId = outId;
        this.externalResource = externalResource;
    }

    /**
     * Write the pair out to a stream, preceded by its serialVersionUID
     *
     * @inheritDoc
     */
    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        // The serialVersionUID is written first so readExternal can refuse data from an
        // incompatible format.
        oo.writeLong(serialVersionUID);
        oo.writeObject(outId);
        oo.writeObject(externalResource);
    }

    /**
     * Read the pair in from a stream. This recreates the ExternalResourceColorPair instance.
     *
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        // A mismatch throws IllegalStateException rather than an IOException, so stream callers
        // may not expect it.
        long version = oi.readLong();
        if (version != serialVersionUID) {
            throw new IllegalStateException("Unable to deserialize ExternalResourceColorPair; unexpected serialVersionUID: " + version);
        }
        // Must read outId then externalResource, matching the write order above.
        this.outId = (String) oi.readObject();
        this.externalResource = (ResourceKey) oi.readObject();
    }

    public ResourceKey getExternalResource() {
        return externalResource;
    }

    public String getOutId() {
        return outId;
    }

    /**
     * Create an instance with the given data.
     *
     * @param outId            The outId
     * @param externalResource The resource at the other end of the outgoing operation
     * @return The new ExternalResourceColorPair instance
     */
    public static ExternalResourceColorPair valueOf(String outId, ResourceKey externalResource) {
        return new ExternalResourceColorPair(outId, externalResource);
    }

    /**
     * Equals generated from fields
     *
     * @return true if instances are equivalent, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance is never equal to a plain pair.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ExternalResourceColorPair other = (ExternalResourceColorPair) obj;
        if (this.outId == null ? other.outId != null : !this.outId.equals(other.outId)) {
            return false;
        }
        // Two null resources compare equal; a null on only one side does not.
        if (this.externalResource == null ? other.externalResource != null : !this.externalResource.equals(other.externalResource)) {
            return false;
        }
        return true;
    }

    /**
     * Hashcode generated from fields
     *
     * @return hashcode
     */
    @Override
    public int hashCode() {
        // Nulls hash as 0, consistent with equals treating two nulls as equal.
        int hash = 5;
        hash = 23 * hash + (this.outId != null ? this.outId.hashCode() : 0);
        hash = 23 * hash + (this.externalResource != null ? this.externalResource.hashCode() : 0);
        return hash;
    }

    /**
     * toString generated from fields
     *
     * @return String containing a textual representation of an ExternalResourceColorPair object
     */
    @Override
    public String toString() {
        return "ExternalResourceColorPair{" +
                "outId='" + outId + '\'' +
                ", externalResource='" + externalResource + '\'' +
                '}';
    }
}
