package com.velrerix.insight.intercept.operation;

import java.io.Serializable;

public final class OperationUtils {
    private OperationUtils() {
        throw new UnsupportedOperationException("No instance");
    }

    /**
     * @return the value in the form operations keep: strings, booleans, maps and lists as they are,
     * whole numbers as Long, other numbers as Double, anything else as its string form (null stays null)
     */
    public static Serializable resolveOperationObject(Object value) {
        if ((value == null) || (value instanceof String) || (value instanceof Boolean) || (value instanceof Long)
                || (value instanceof Double) || (value instanceof OperationMap) || (value instanceof OperationList)) {
            return (Serializable) value;
        }
        // Handled before the general Number case, so 2.0f stays a Double instead of becoming Long
        // 2. Note that 0.1f reads back as 0.10000000149011612.
        if (value instanceof Float) {
            return Double.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            // A number becomes a Long only when the conversion loses nothing. Integer 7 gives Long
            // 7 and BigDecimal 2.5 gives Double 2.5. A BigInteger beyond the long range also
            // differs here and becomes a Double.
            if (number.doubleValue() != number.longValue()) {
                return Double.valueOf(number.doubleValue());
            }
            return Long.valueOf(number.longValue());
        }
        // Anything else, including arrays and plain java.util maps and lists, is stored as its
        // toString form.
        return value.toString();
    }

    /**
     * Adds a map with the "name" and "value" entries to the list.
     */
    public static void addNameValuePair(OperationList list, String name, String value) {
        // A null name or value is stored as a null entry, not left out.
        list.createMap().put("name", name).put("value", value);
    }
}
