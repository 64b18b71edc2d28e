/*
 * Interned operation categories keyed by name. valueOf keeps one instance per name in a
 * synchronized static map, so repeated lookups of a name return the same object. Deserialized
 * copies are swapped for the registered instance through readResolve, and equals and hashCode also
 * go by name, so two instances with one name still compare equal.
 */
package com.velrerix.insight.intercept.operation;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Is used for categorizing operations.  For example, to cluster similar operations together.
 */
public class OperationType implements Serializable {
    private static final long serialVersionUID = 315004626799955595L;
    private final String name;

    /**
     * Registry of every type created through valueOf; entries are never removed, and all access
     * locks on the map itself.
     */
    private static final Map<String, OperationType> types = new HashMap<String, OperationType>();

    /**
     * These constants register themselves during class initialization, which runs in declaration
     * order, so they must stay below the types map or valueOf would find it null.
     */
    public static OperationType SIMPLE = valueOf("SIMPLE");
    public static OperationType HTTP = valueOf("HTTP");
    public static OperationType METHOD = valueOf("METHOD");
    public static OperationType WEB_REQUEST = valueOf("WEB_REQUEST");
    public static final OperationType REQUEST_DISPATCH = valueOf("REQUEST_DISPATCH");
    /**
     * For an operation that has no type.
     */
    public static final OperationType UNKNOWN = valueOf("UNKNOWN");

    public static final Comparator<OperationType> BY_NAME_COMPARATOR = Comparator.comparing(OperationType::getName);

    /**
     * Creates and registers a type on the first request for its name; e.g.
     * valueOf("ANNOTATED_METHOD") called twice yields one object. The lock makes the check and
     * insert atomic across threads.
     */
    public static OperationType valueOf(String type) {
        synchronized (types) {
            if (types.get(type) == null) {
                types.put(type, new OperationType(type));
            }
            return types.get(type);
        }
    }

    private OperationType() {
        this(null);
    }

    private OperationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the registered instance for the deserialized name, registering it if this JVM has
     * not seen that name yet.
     */
    public Object readResolve() throws ObjectStreamException {
        return valueOf(name);
    }

    public String toString() {
        return "OperationType[" + name + "]";
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof OperationType) && name.equals(((OperationType) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
