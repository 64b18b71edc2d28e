/*
 * Static helpers for GemFire code: looking up a region that must exist, checking a version number
 * read from a serialized stream, and copying an object by writing it with DataSerializer into an
 * in-memory buffer and reading it back.
 */
package com.velrerix.insight.repo.gemfire;

import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.Region;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Some static methods for accessing Gemfire
 *
 */
public final class GemfireUtil {
    private GemfireUtil(){
        // Throwing here also stops instantiation through reflection.
        throw new UnsupportedOperationException("No instance");
    }

    /**
     *
     * @param cache The cache
     * @param name The name of the region to fetch
     * @return non-null Region
     */
    public static Region getRegion(Cache cache, String name){
        Region res = cache.getRegion(name);
        if(res==null){
            throw new IllegalStateException("Didn't find a region named "+name);
        }
        return res;
    }

    /**
     * Consumes exactly one long from the input, so it must be called where the writer put its
     * version. On a mismatch the stream has already advanced past it.
     */
    public static long readVersionAndAssertEquals(DataInput input, long expectedSerialUID) throws IOException {
        long version=input.readLong();
        if(version!=expectedSerialUID){
            throw new IllegalStateException("Expected version "+expectedSerialUID+" but was "+version);
        }
        return version;
    }

    /**
     * The result is a new object rebuilt from the serialized bytes, not the argument itself.
     * Failures in writing surface as IOException, and failures in loading the class as
     * ClassNotFoundException.
     */
    public static Object reserialize(Object obj) throws IOException,ClassNotFoundException {
        ByteArrayOutputStream bOs=new ByteArrayOutputStream();
        DataOutputStream dOs=new DataOutputStream(bOs);
        DataSerializer.writeObject(obj, dOs);
        // DataOutputStream does not buffer, so the byte array already holds everything writeObject
        // wrote.
        ByteArrayInputStream bIs = new ByteArrayInputStream(bOs.toByteArray());
        DataInputStream dIs = new DataInputStream(bIs);
        return DataSerializer.readObject(dIs);
    }
}
