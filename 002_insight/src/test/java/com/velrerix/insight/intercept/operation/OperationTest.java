/*
 * Checks how Operation stores values: integers widen to Long, floats to Double, other objects
 * become their string form, and createMap and createList build nested maps and lists in place.
 * Typed reads cast the stored value rather than converting it, so they succeed only for the stored
 * type or one of its supertypes.
 */
package com.velrerix.insight.intercept.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OperationTest {
    @Test
    public void valuesAreStoredInOperationFormAndReadBackTyped() {
        Operation op = new Operation().type(OperationType.HTTP).label("GET /");
        op.put("status", 200).put("ok", true).put("ratio", 0.5f).put("type", OperationType.HTTP);
        // Each create call returns the new nested container, so the chain puts uri into request,
        // two values into params, and n into a map that is the third element of params.
        op.createMap("request").put("uri", "/").createList("params").add("a").add(2).createMap().put("n", 3L);

        assertEquals(Long.valueOf(200L), op.get("status"));
        assertEquals(200, op.get("status", Number.class).intValue());
        assertEquals(Boolean.TRUE, op.get("ok", Boolean.class));
        assertEquals(Double.valueOf(0.5d), op.get("ratio"));
        // An OperationType is stored through its toString form.
        assertEquals("OperationType[HTTP]", op.get("type", String.class));
        OperationList params = op.get("request", OperationMap.class).get("params", OperationList.class);
        assertEquals(3, params.size());
        assertEquals(2L, params.get(1));
        assertEquals(3L, ((OperationMap) params.get(2)).get("n"));
        assertNull(op.get("missing", String.class));
        assertEquals(Long.valueOf(200L), op.remove("status"));
        // Keys keep insertion order, and the removed status no longer appears.
        assertEquals("[ok, ratio, type, request]", op.keySet().toString());
    }

    @Test(expected = ClassCastException.class)
    public void aTypedReadOfAnotherTypeFails() {
        // The value is stored as a Long, so reading it as Integer fails the cast instead of
        // narrowing.
        new Operation().put("status", 200).get("status", Integer.class);
    }
}
