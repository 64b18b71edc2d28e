/*
 * Fakes the few servlet request and response calls these tests need, using dynamic proxies. The
 * header calls go to a shared map, and the remaining calls go to a per-object function. A request
 * serves a fixed method, a fixed remote address and a byte-array body. A Response records the
 * status, the headers and the written bytes, and text() returns that output.
 */
package com.velrerix.insight.dashboard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The few servlet calls that the transport servlet and the views make, over a map of headers and buffers. */
public final class ServletMocks {
    private ServletMocks() {
    }

    public static HttpServletRequest request(String method, Map<String, String> headers, byte[] body) {
        // The body stream is created once, so repeated getInputStream calls share one read
        // position.
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return proxy(HttpServletRequest.class, headers, (name, args) -> {
            switch (name) {
            case "getMethod": return method;
            case "getRemoteAddr": return "127.0.0.1";
            case "getInputStream": return new ServletInputStream() {
                    @Override
                    public int read() {
                        // Reads one byte at a time and returns -1 at the end of the body.
                        return in.read();
                    }
                };
            // Any other request call yields null, which the shared proxy turns into zero or false
            // for primitive results.
            default: return null;
            }
        });
    }

    public static final class Response {
        /**
         * The status starts at 200, so a view that never sets a status reads as 200.
         */
        public int status = 200;
        /**
         * Keys ignore case, so "content-type" and "Content-Type" name the same header.
         */
        public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        public final ByteArrayOutputStream body = new ByteArrayOutputStream();
        /**
         * The writer buffers over the same body. Text written through it appears in body only
         * after a flush, and text() does that flush.
         */
        private final PrintWriter writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));

        public HttpServletResponse proxy() {
            return ServletMocks.proxy(HttpServletResponse.class, headers, (name, args) -> {
                switch (name) {
                // Only the first argument is kept, so a status set with a message still stores
                // just the code.
                case "setStatus": status = (Integer) args[0]; return null;
                case "getWriter": return writer;
                // Each call gets a new stream, but every stream writes unbuffered straight into
                // body.
                case "getOutputStream": return new ServletOutputStream() {
                        @Override
                        public void write(int b) {
                            body.write(b);
                        }
                    };
                default: return null;
                }
            });
        }

        public String text() {
            writer.flush();
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Handles the header calls common to requests and responses over one map, and hands every
     * other call to the calls function by method name.
     */
    private static <T> T proxy(Class<T> type, Map<String, String> headers, BiFunction<String, Object[], Object> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
            switch (m.getName()) {
            case "getHeader": return headers.get(args[0]);
            case "getHeaderNames": return Collections.enumeration(headers.keySet());
            // Gives a one-element enumeration, which holds null when the header is absent.
            case "getHeaders": return Collections.enumeration(Collections.singleton(headers.get(args[0])));
            // A put replaces any earlier value, so addHeader keeps only one value per name.
            case "setHeader": case "addHeader": headers.put((String) args[0], (String) args[1]); return null;
            case "setContentType": headers.put("Content-Type", (String) args[0]); return null;
            default:
                Object value = calls.apply(m.getName(), args);
                // A null result for a primitive, non-void method becomes that type's default. For
                // int, a new int[1] yields 0, and for boolean, false. This avoids the
                // NullPointerException a proxy throws when null is unboxed.
                return ((value == null) && m.getReturnType().isPrimitive() && (m.getReturnType() != void.class))
                        ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : value;
            }
        }));
    }
}
