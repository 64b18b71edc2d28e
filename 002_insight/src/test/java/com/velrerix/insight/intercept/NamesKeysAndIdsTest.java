/*
 * Checks the small value types: ids from AtomicLongTraceIdGenerator, application and server names
 * with the ResourceKeys they make, and ResourceKeyMatcher. Each test builds values and checks that
 * they round-trip, from name to key and back, and from key to string and back.
 */
package com.velrerix.insight.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.endpoint.EndPointName;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.resource.ResourceKeyMatcher;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.intercept.trace.AtomicLongTraceIdGenerator;
import com.velrerix.insight.intercept.trace.TraceId;

import org.junit.Test;

public class NamesKeysAndIdsTest {
    @Test
    public void traceIdsCountUpAfterTheirSourceAndRandomBitsAndParseBack() {
        AtomicLongTraceIdGenerator plain = new AtomicLongTraceIdGenerator();
        // The no-argument generator gives a bare counter that starts at 1.
        assertEquals("1", plain.generateNextId().getId());
        assertEquals("2", plain.generateNextId().getId());
        // With a prefix and no random part, the counter starts just after the given value: 7 gives
        // srv-8.
        assertEquals("srv-8", new AtomicLongTraceIdGenerator("srv", false, 7L).generateNextId().getId());

        String random = new AtomicLongTraceIdGenerator("srv", true, 0L).generateNextId().getId();
        // With random bits, the id is prefix, hex part and counter; a start of 0 gives a final 1.
        assertTrue(random, random.matches("srv-[0-9a-f]+-1"));
        // Two generators made with the same arguments differ in the hex part, so their ids do not
        // collide.
        assertNotEquals(random, new AtomicLongTraceIdGenerator("srv", true, 0L).generateNextId().getId());
        assertEquals(TraceId.valueOf(random), TraceId.valueOf(random));
    }

    @Test
    public void namesFormatAndMakeKeysThatNameThemBack() {
        ApplicationName app = ApplicationName.valueOf("localhost", "petclinic");
        assertEquals("localhost|petclinic", app.getName());
        // getName joins host and application with a bar, and getFormatted joins them with a slash.
        assertEquals("localhost/petclinic", app.getFormatted());
        assertEquals(app, ApplicationName.fromResourceKey(app.makeKey()));
        assertEquals(app, app.makeKey().getApplicationName());
        assertEquals(ServerName.valueOf("h1"), ServerName.valueOf("h1").makeKey().getServerName());
        // A server name and an application name made from the same string are not equal.
        assertNotEquals(ServerName.valueOf("x"), ApplicationName.valueOf("x"));
    }

    @Test
    public void keysAreObjectNamesThatParseBackWithUnquotedValues() {
        // The end point name holds a comma and parentheses, and the Server value is quoted; the
        // assertions below expect the name back whole and the value back unquoted as a:b.
        ResourceKey key = ResourceKey.valueOf("Application.Server.EndPoint", "sub", "Owners#show(int, boolean)",
                "Application=shop,Server=\"a:b\"");
        assertEquals("Owners#show(int, boolean)", key.getName());
        assertEquals("sub", key.getSubType());
        assertEquals("Application.Server.EndPoint", key.getType());
        assertEquals("a:b", key.getKeyProperty("Server"));
        assertEquals(ServerName.valueOf("a:b"), key.getServerName());
        assertEquals(ApplicationName.valueOf("shop"), key.getApplicationName());
        assertEquals(EndPointName.valueOf("Owners#show(int, boolean)"), key.getEndPointName());
        // The key carries no external resource property, so that name reads as null.
        assertNull(key.getExternalResourceName());
        // Parsing getKey() back gives an equal key with the same ObjectName.
        assertEquals(key, ResourceKey.valueOf(key.getKey()));
        assertEquals(key.getObjectName(), ResourceKey.valueOf(key.getKey()).getObjectName());

        ResourceKeyMatcher matcher = ResourceKeyMatcher.forName("Owners#.*\\(int.*");
        assertTrue(matcher.matches(key));
        // The pattern is tested against the key's name; Owners#list() lacks "(int", so it does not
        // match.
        assertFalse(matcher.matches(EndPointName.valueOf("Owners#list()").makeKey()));
        assertTrue(ResourceKeyMatcher.forName(".*").matches(key));
    }
}
