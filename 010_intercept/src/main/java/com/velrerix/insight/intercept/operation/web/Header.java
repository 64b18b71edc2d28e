package com.velrerix.insight.intercept.operation.web;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Header implements Serializable {
    private static final long serialVersionUID = 3776840881890255119L;
    private final String name;
	private final String value;
	
	public Header(String name, String value) {
		super();
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}
	
	public String getNormalizedName() {
	    return normalizeName(name);
	}

	public String getValue() {
		return value;
	}

	/**
	 * @param name Header name - may be <code>null</code>
	 * @return The normalized name - i.e., uppercase chars at the start and after dashes, 
	 * lowercase letters anywhere else or <code>null</code>
	 * if input was not specified
	 */
	public static String normalizeName(String name) {
	    if (name == null) {
	        return null;
	    }
	    
	    // Works on a copy of the characters; for example, "content-TYPE" becomes "Content-Type"
	    // and "" stays "".
	    final char[]    newName=name.toCharArray();
	    boolean         upperNextChar=true;

	    for (int    index=0; index < newName.length; index++) {
	        // uppercase letter next to a new word
	        if (upperNextChar) {
	            newName[index] = Character.toUpperCase(newName[index]);
	            upperNextChar = false;
	        } else {
	            newName[index] = Character.toLowerCase(newName[index]);
	        }
	        
	        // Checked after the case change; the dash stays as it is and marks the next character
	        // for uppercase.
	        if (newName[index] == '-') {
                upperNextChar = true;
	        }
	    }

	    return new String(newName);
	}

	/**
	 * Names are compared ignoring case, and an empty list is returned when nothing matches; the
	 * list and each header name must not be null.
	 */
	public static List<Header> getMatchingHeaders(List<Header> headers, String headerName) {
		List<Header> matchingHeaders = new ArrayList<Header>();
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(headerName)) {
				matchingHeaders.add(header);
			}
		}
		return matchingHeaders;
	}
}
