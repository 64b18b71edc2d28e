/*
 * Snapshot of a Tomcat response for an Insight trace: the status code, the reason phrase, the byte
 * count and every header as written to the underlying Coyote response. The constructor reads
 * everything at once, so it must run after the response is complete to capture the final values.
 * The static getReasonPhrase can also be called on its own.
 */
package com.velrerix.insight.collection.tcserver.request;

import com.velrerix.insight.intercept.operation.web.Header;
import com.velrerix.insight.intercept.operation.web.HttpResponseDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.catalina.connector.Response;
import org.apache.tomcat.util.http.MimeHeaders;
import org.apache.tomcat.util.res.StringManager;

public class HttpResponseDetailsBean implements HttpResponseDetails {
    private static final long serialVersionUID = 3903290468148985010L;

    public HttpResponseDetailsBean(Response response) {
        this.statusCode = response.getStatus();
        this.reasonPhrase = getReasonPhrase(response);
        // Counts the body bytes written through this response up to this point.
        this.contentCount = response.getContentCountLong();
        setResponseHeaders(response);
    }

    private void setResponseHeaders(Response response) {
        // Reads the headers directly from the underlying Coyote response
        final MimeHeaders rawHeaders = response.getCoyoteResponse().getMimeHeaders();
        // Reading the MimeHeaders by index keeps every entry, repeated names included, in the
        // order they are stored.
        for (int i = 0; i < rawHeaders.size(); i++) {
            final String name = rawHeaders.getName(i).getString();
            final String value = rawHeaders.getValue(i).getString();
            this.headers.add(new Header(name, value));
        }
    }

    public List<Header> getHeaders() {
        return Collections.unmodifiableList(this.headers);
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getReasonPhrase() {
        return this.reasonPhrase;
    }

    public long getContentCount() {
        return this.contentCount;
    }

    public static String getReasonPhrase(Response response) {

        String msg = response.getMessage();

        // A message set on the response takes precedence; otherwise the key "sc." plus the status
        // is looked up, so status 404 looks up "sc.404".
        if (msg != null) {
            return msg;
        }

        // Fall back to the standard reason phrase for the status code
        return statusReasons.getString("sc." + response.getStatus());
    }

    /**
     * Tomcat's HTTP resource bundle, shared by all instances and used only when the response has
     * no message.
     */
    private static final StringManager statusReasons =
            StringManager.getManager("org.apache.tomcat.util.http.res");

    private final int statusCode;
    private final String reasonPhrase;
    private final List<Header> headers = new ArrayList<Header>();
    private final long contentCount;
}
