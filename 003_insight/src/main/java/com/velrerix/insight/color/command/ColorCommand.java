package com.velrerix.insight.color.command;

import com.velrerix.insight.command.Command;
import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.intercept.resource.ResourceKey;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Command carrying the endpoint and external resources seen for a trace
 */
public class ColorCommand implements Command, Externalizable {

    private static final long serialVersionUID = -415759651961677764L;
    private ResourceKey endpointResource;
    private String inId;
    private String rootId;
    private String sourceIp;
    private List<ExternalResourceColorPair> pairs;


    /**
     * no args constructor for externalization
     */
    public ColorCommand() {
    }

    @Override
    public CommandType getCommandType() {
        // Every ColorCommand reports the RESOURCES type regardless of its contents.
        return CommandType.RESOURCES;
    }


    /**
     * Create a new ColorCommand for the given trace
     *
     * @param endpointKey The endpoint resource for the trace
     * @param inId        The id of the incoming PCE
     * @param rootId      The root id for the trace
     * @param ipSource    The source ip for the trace
     */
    public ColorCommand(ResourceKey endpointKey, String inId, String rootId, String ipSource) {
        this.endpointResource = endpointKey;
        this.inId = inId;
        this.rootId = rootId;
        this.sourceIp = ipSource;
        this.pairs = new ArrayList<ExternalResourceColorPair>();
    }

    /**
     * Write the command out to a stream, preceded by its serialVersionUID
     *
     * @inheritDoc
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The leading long is a format tag that readExternal checks before anything else, so it
        // must stay first and match the order of the reads below.
        out.writeLong(serialVersionUID);

        out.writeObject(endpointResource);
        out.writeObject(inId);
        out.writeObject(rootId);
        out.writeObject(sourceIp);
        out.writeObject(pairs);
    }

    /**
     * Read the command in from a stream. Generally will be called on the receiving side of ColorCommand transmission.
     * This recreates the ColorCommand instance.
     *
     * @param in serialized data
     * @throws IOException
     * @throws ClassNotFoundException
     * @inheritDoc
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Rejects any stream whose leading long differs from this class's serialVersionUID, so
        // changing that constant breaks reading of data written earlier.
        long version = in.readLong();
        if (version != serialVersionUID) {
            throw new IllegalStateException("Unable to deserialize ColorCommand; unexpected serialVersionUID: " + version);
        }
        // Fields are read in exactly the order writeExternal wrote them; reordering either method
        // alone corrupts every field after the change.
        this.endpointResource = (ResourceKey) in.readObject();
        this.inId = (String) in.readObject();
        this.rootId = (String) in.readObject();
        this.sourceIp = (String) in.readObject();
        // The list comes back as whatever concrete List was written; after the no-args constructor
        // alone pairs stays null until this runs.
        this.pairs = (List<ExternalResourceColorPair>) in.readObject();
    }

    /**
     * Associate an external outgoing operation id with the external resource it leads out to.
     *
     * @param outId             The PCE id of the outgoing operation
     * @param externalResource The resource that is accessed with that operation
     */
    public void addPair(String outId, ResourceKey externalResource) {
        // Only instances built with the four-argument constructor or read from a stream have a
        // list; on a bare no-args instance this throws NullPointerException.
        pairs.add(ExternalResourceColorPair.valueOf(outId, externalResource));
    }

    /**
     * Check whether or not there's anything in the color command
     *
     * @return true if there are no pairs and no inId, false otherwise
     */
    public boolean isEmpty() {
        // An instance with an inId but no pairs is not empty, and neither is one with pairs but a
        // null inId.
        return pairs.isEmpty() && inId == null;
    }

    public ResourceKey getEndpointResource() {
        return endpointResource;
    }

    public String getInId() {
        return inId;
    }

    /**
     * @return Immutable representation of the out-of-pce to resource mappings
     */
    public List<ExternalResourceColorPair> getPairs() {
        // Callers get a read-only view that still reflects later addPair calls; additions must go
        // through addPair.
        return Collections.unmodifiableList(pairs);
    }

    public String getRootId() {
        return rootId;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    /**
     * Hashcode generated from fields
     *
     * @return hashcode
     */
    @Override
    public int hashCode() {
        int hash = 3;
        // Each null field contributes 0, so nulls hash consistently with equals, which treats two
        // nulls as equal.
        hash = 47 * hash + (this.endpointResource != null ? this.endpointResource.hashCode() : 0);
        hash = 47 * hash + (this.inId != null ? this.inId.hashCode() : 0);
        hash = 47 * hash + (this.rootId != null ? this.rootId.hashCode() : 0);
        hash = 47 * hash + (this.sourceIp != null ? this.sourceIp.hashCode() : 0);
        hash = 47 * hash + (this.pairs != null ? this.pairs.hashCode() : 0);
        return hash;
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
        if (this == obj) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ColorCommand other = (ColorCommand) obj;
        if (this.endpointResource == null ? other.endpointResource != null : !this.endpointResource.equals(other.endpointResource)) {
            return false;
        }
        if (this.inId == null ? other.inId != null : !this.inId.equals(other.inId)) {
            return false;
        }
        if (this.rootId == null ? other.rootId != null : !this.rootId.equals(other.rootId)) {
            return false;
        }
        if (this.sourceIp == null ? other.sourceIp != null : !this.sourceIp.equals(other.sourceIp)) {
            return false;
        }
        // Same reference, including both null, counts as equal; otherwise the List equals compares
        // pairs in order.
        if (this.pairs != other.pairs && (this.pairs == null || !this.pairs.equals(other.pairs))) {
            return false;
        }
        return true;
    }

    /**
     * toString generated from fields
     *
     * @return String containing a textual representation of a ColorCommand object
     */
    @Override
    public String toString() {
        return "ColorCommand{" +
                "endpointResource='" + endpointResource + '\'' +
                ", inId='" + inId + '\'' +
                ", rootId='" + rootId + '\'' +
                ", sourceIp='" + sourceIp + '\'' +
                ", pairs='" + pairs + '\'' +
                '}';
    }
}
