/*
 * Holds the HTTP settings for one transport: read and connect timeouts in milliseconds and the
 * request method. The defaults are 15000, 5000 and POST, and the values can be read from a
 * PropertySource derived from the target URL. openConnection applies these settings to a new
 * HttpURLConnection. It also turns the URL's user info into a Basic authorization header and
 * disables connection reuse.
 */
package com.velrerix.insight.agent.dispatch.transport.impl.http;

import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.io.Base64;
import com.velrerix.insight.util.props.PropertiesUtil;
import com.velrerix.insight.util.props.PropertySource;

import java.io.IOException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Used to define some HTTP communication to be used when sending/receiving data
 */
public class HttpTransportConfig implements Serializable, Cloneable {
    private static final long serialVersionUID = 7442342752215551133L;
	/**
	 * Encoder used by HttpCollectionDataTransportFactory when it is given a non-stream encoder
	 * factory.
	 */
	public static final String DEFAULT_ENCODER="serial://blah";
    /**
     * The first three names are keys read by the PropertySource constructor; the last two are
     * request header names the transport factory sets.
     */
    public static final String	HTTP_READ_TIMEOUT="readTimeout",
    							HTTP_CONNECT_TIMEOUT="connectTimeout",
    							HTTP_METHOD="method",
    							HTTP_ENCODER_URI_HEADER="X-Insight-Dispatch-Encoder-URI",
    							HTTP_SERVER_NAME_HEADER="X-Insight-Dispatch-Agent-Id";
    /**
     * Connect is 5 × 1000 = 5000 ms; read is 3 × 5000 = 15000 ms.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT=5 /* sec. */ * 1000 /* msec */,
    						DEFAULT_READ_TIMEOUT=3 * DEFAULT_CONNECT_TIMEOUT;

    public static final String DEFAULT_METHOD="POST";
    /**
     * Not range-checked here; they are passed to HttpURLConnection's setters in openConnection,
     * which reject negative values with IllegalArgumentException.
     */
    private int readTimeout, connectTimeout;
	private String method;

    public HttpTransportConfig() {
    	this(DEFAULT_READ_TIMEOUT, DEFAULT_CONNECT_TIMEOUT, DEFAULT_METHOD);
    }

    public HttpTransportConfig(URL url) {
    	this(PropertiesUtil.toPropertySource(url));
    }

    public HttpTransportConfig(PropertySource props) {
    	// A missing key falls back to its default. An empty method value still fails in the next
    	// constructor.
    	this(PropertiesUtil.getIntProperty(props, HTTP_READ_TIMEOUT, DEFAULT_READ_TIMEOUT),
    		 PropertiesUtil.getIntProperty(props, HTTP_CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT),
    		 props.getProperty(HTTP_METHOD, DEFAULT_METHOD));
    }

    public HttpTransportConfig(int readTimeout, int connectTimeout, String method) {
    	this.readTimeout = readTimeout;
    	this.connectTimeout = connectTimeout;
    	
    	if (StringUtil.isEmpty(method)) {
    		throw new IllegalArgumentException("No access method specified");
    	}
    	// Stored upper-cased, so "put" becomes "PUT".
    	this.method = method.toUpperCase();
    }
    
   	/**
     * @return the <I>read</I> timeout (msec.)
     */
    public int getReadTimeout() {
    	return readTimeout;
    }
    
    public void setReadTimeout(int timeout) {
    	readTimeout = timeout;
    }
    
	/**
     * @return the <I>connection</I> timeout (msec.)
     */
    public int getConnectTimeout() {
    	return connectTimeout;
    }
    
    public void setConnectTimeout(int timeout) {
    	connectTimeout = timeout;
    }

	/**
     * @return the outgoing (e.g. GET/POST/PUT) method used - always in upper case
     */
    public String getMethod() {
    	return method;
    }
    
    public void setMethod(String m) {
    	if (StringUtil.isEmpty(m)) {
    		throw new IllegalArgumentException("No access method specified");
    	}
    	
    	this.method = m.toUpperCase();
    }

    public HttpURLConnection openConnection (URL url) throws IOException {
    	// User info has the form "user:password" when present.
    	String	authData=url.getUserInfo();
    	if (!StringUtil.isEmpty(authData)) {
    		int	sepPos=authData.indexOf(':');
    		// The colon must be neither the first nor the last character. For example, ":pw" gives
    		// 0, "user:" gives the last index, and "user" gives -1, and all three are rejected.
    		if ((sepPos <= 0) || (sepPos >= (authData.length() - 1))) {
    			throw new StreamCorruptedException("Bad user authorization format: " + authData);
    		}

    		// The whole "user:password" string is encoded, not the two parts separately.
    		authData = Base64.encode(authData);	// use user:password for basic authentication
    	}
    	
    	// The cast holds for http and https URLs, the only schemes the transport factory accepts.
    	HttpURLConnection	conn=(HttpURLConnection) url.openConnection();
    	conn.setConnectTimeout(getConnectTimeout());
    	conn.setReadTimeout(getReadTimeout());
    	conn.setDoInput(true);
    	// Output must be enabled because the transport writes the encoded data as the request
    	// body.
    	conn.setDoOutput(true);
    	conn.setRequestMethod(getMethod());
    	// do not re-use the connections
    	conn.setRequestProperty("Connection", "close");
    	if (!StringUtil.isEmpty(authData)) {
    		conn.setRequestProperty("Authorization", "Basic " + authData);
    	}

    	return conn;
    }
    
    @Override
    public int hashCode () {
    	// Consistent with equals, which compares only the two timeouts and ignores the method; the
    	// defaults give 15000 + 5000 = 20000.
    	return getReadTimeout() + getConnectTimeout();
    }
    
    @Override
    public boolean equals (Object obj) {
    	if (obj == null) {
    		return false;
    	}
    	
    	if (this == obj) {
    		return true;
    	}
    	
    	if (getClass() != obj.getClass()) {
    		return false;
    	}
    	
    	HttpTransportConfig	other=(HttpTransportConfig) obj;
    	return (getReadTimeout() == other.getReadTimeout()) && (getConnectTimeout() == other.getConnectTimeout());
    }
    
    @Override
    public HttpTransportConfig clone () {
    	try {
	        // A shallow copy is enough, since every field is a primitive or a String.
	        return getClass().cast(super.clone());
        } catch(CloneNotSupportedException e) {
        	throw new UnsupportedOperationException("Failed to clone " + toString() + ": " + e.getMessage(), e);
        }
    }
    
    @Override
    public String toString () {
    	// With defaults this yields "POST;connect=5000;read=15000".
    	return getMethod() + ";connect=" + getConnectTimeout() + ";read=" + getReadTimeout();
    }
}
