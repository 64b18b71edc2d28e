/*
 * Bridges strings and Spring resources: fromString wraps a string's UTF-8 bytes in an in-memory
 * resource, and writeResourceOut copies a resource's content, decoded as UTF-8, into a Writer the
 * caller supplies.
 */
package com.velrerix.insight.repo.util.spring;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

public class ResourceUtil {
	/**
	 * Converts a string to a {@link ByteArrayResource} holding its UTF-8 bytes
	 * 
	 */
    public static Resource fromString( String resCfg ) {
    	try {
	    	// Every Java platform must support UTF-8, so this checked exception is rethrown
	    	// unchecked rather than declared.
	    	byte[]	rcfg=resCfg.getBytes("UTF-8");
	        return new ByteArrayResource(rcfg);
        } catch(UnsupportedEncodingException e) {
        	throw new RuntimeException(e);
        }
    }
    
	/**
	 * Simple method to write out a resource contents at caller's control
	 * 
	 */
    public static void writeResourceOut( Resource r, Writer out ) throws IOException {
    	InputStream	inStream=r.getInputStream();
    	try {
    		Reader	inReader=new InputStreamReader(inStream, "UTF-8");
    		// Copies in chunks of up to 8192 chars until read returns -1 at end of input.
    		for (char[]		buf=new char[8192];;) {
    			int	numRead=inReader.read(buf, 0, buf.length);
    			if (numRead < 0)
    				break;
    			out.write(buf, 0, numRead);
    		}
    		// Flushes but does not close out, which stays owned by the caller.
    		out.flush();
    	} finally {
    		inStream.close();
    	}
    }
}
