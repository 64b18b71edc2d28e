package com.velrerix.insight.intercept.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "Repacks" a {@link com.velrerix.insight.intercept.operation.fields.Field} values
 * structure while allowing an interceptor to "deeply" visit the value while preserving
 * its structure 
 */
public abstract class DeepOperationFieldVisitor implements OperationFieldVisitor {
    protected DeepOperationFieldVisitor() {
        super();
    }

    /*
     * @see com.velrerix.insight.intercept.operation.OperationFieldVisitor#visit(java.lang.String, java.lang.Object)
     */
    @Override
    @SuppressWarnings("unchecked")
    public final Object visit(String key, Object value) {
        // Maps and Lists are walked recursively and rebuilt; anything else is passed to
        // visitValue. Map keys are assumed to be Strings.
        if (value instanceof Map) {
            return visitMap(key, (Map<String, ?>) value);
        } else if (value instanceof List) {
            return visitList(key, (List<?>) value);
        } else {
            return visitValue(key, value);
        }
    }

    /**
     * Returning null drops the entry or element from the rebuilt structure.
     */
    public abstract Object visitValue(String key, Object value);

    private Map<String, Object> visitMap(String key, Map<String, ?> map) {
        Map<String, Object> toreturn = null;
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // Nested keys are dot-joined paths, e.g. key "a" with entry "b" visits "a.b".
            Object value = visit(key + "." + entry.getKey(), entry.getValue()); // $codepro.audit.disable avoidChainedMethodCallsOnTheSameObject
            if (value != null) {
                // lazily allocate the map in case no values to return
                if (toreturn == null) {
                    toreturn = new HashMap<String, Object>(map.size());
                }
                // use the original key (not the nested path)
                toreturn.put(entry.getKey(), value);
            }
        }

        // Never returns null, so an emptied nested map is kept by its parent as an empty map.
        if ((toreturn == null) || toreturn.isEmpty()) {
            return Collections.emptyMap();
        } else {
            return Collections.unmodifiableMap(toreturn);
        }
    }

    private List<Object> visitList(String key, List<?> list) {
        List<Object> toreturn = null;
        for (Object object : list) {
            // List elements share the list's key; no index is added to the path.
            Object value = visit(key, object);
            if (value != null) {
                // lazily allocate the list in case no values to return
                if (toreturn == null) {
                    toreturn = new ArrayList<Object>(list.size()); /* $codepro.audit.disable badInstantiation */
                }

                toreturn.add(value);
            }
        }

        if ((toreturn == null) || toreturn.isEmpty()) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(toreturn);
        }
    }
}
