/*
 * Names the three node kinds and keeps a static, process-wide registry mapping each registered
 * kind to one class loader. Registering or unregistering any kind runs every listener Callable in
 * turn, outside the registry lock, and returns the listeners that were called. Both collections
 * are guarded by synchronizing on the collection itself.
 */
package com.velrerix.insight;

import com.velrerix.insight.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

public enum InsightNodeType {
    AGENT,
    ANALYZER,
    DASHBOARD;

    @SuppressWarnings("synthetic-access")
    public static final List<InsightNodeType>   VALUES=
            Collections.unmodifiableList(Arrays.asList(values()));

    /**
     * The EnumMap holds at most one loader per node type, and the presence of an entry is what
     * isRegisteredNode tests.
     */
    private static final Map<InsightNodeType, ClassLoader>  registered=
            new EnumMap<InsightNodeType, ClassLoader>(InsightNodeType.class);
    public static boolean isRegisteredNode(InsightNodeType nodeType) {
        return getRegisteredClassLoader(nodeType) != null;
    }

    public static ClassLoader getRegisteredClassLoader(InsightNodeType nodeType) {
        if (nodeType == null) {
            throw new IllegalArgumentException("No node type");
        }

        synchronized(registered) {
            return registered.get(nodeType);
        }
    }

    @SuppressWarnings("synthetic-access")
    public static Set<InsightNodeType> getRegisteredNodes() {
        synchronized(registered) {
            if (registered.isEmpty()) {
                return Collections.emptySet();
            } else {
                // Returns a copy, so callers can iterate without the lock and are unaffected by
                // later registrations.
                return EnumSet.copyOf(registered.keySet());
            }
        }
    }

    // listeners are notified when ANY node type registers/unregisters
    private static final Collection<Callable<?>>  listeners=
            new TreeSet<Callable<?>>(ObjectUtil.OBJECT_INSTANCE_COMPARATOR);
    /**
     * @param l A listener to be invoked on any registration/un-registration
     * @return result of {@link Collection#add(Object)}
     */
    public static boolean addListener (Callable<?> l) {
        if (l == null) {
            throw new IllegalArgumentException("No listener");
        }

        // The TreeSet treats listeners its comparator finds equal as duplicates; a duplicate is
        // not added and this returns false.
        synchronized(listeners) {
            return listeners.add(l);
        }
    }

    public static boolean removeListener (Callable<?> l) {
        if (l == null) {
            throw new IllegalArgumentException("No listener");
        }

        synchronized(listeners) {
            return listeners.remove(l);
        }
    }

    /**
     * @param nodeType May not be null
     * @param loader May not be null
     * @return List of listeners to whom notification was sent
     */
    public static List<Callable<?>> registerNode(InsightNodeType nodeType, ClassLoader loader, boolean preferredLoader) {
        if ((nodeType == null) || (loader == null)) {
            throw new IllegalArgumentException("registerNode(" + nodeType + ") No node type or loader provided");
        }

        synchronized(registered) {
            // With preferredLoader false, an existing loader wins. If AGENT already maps to L1,
            // registerNode(AGENT, L2, false) keeps L1, while passing true replaces it with L2.
            // Either way, listeners are notified.
            ClassLoader prev=registered.get(nodeType), effLoader=loader;
            if ((prev != null) && (!preferredLoader)) {
                effLoader = prev;
            }

            registered.put(nodeType, effLoader);
        }

        // Notification runs after the registry lock is released, so a listener may call back into
        // this class.
        return notifyListeners();
    }

    /**
     * @param nodeType May not be null
     * @return List of listeners to whom notification was sent
     */
    public static List<Callable<?>> unregisterNode(InsightNodeType nodeType) {
        if (nodeType == null) {
            throw new IllegalArgumentException("No node type");
        }

        synchronized(registered) {
            registered.remove(nodeType);
        }

        return notifyListeners();
    }

    private static List<Callable<?>> notifyListeners() {
        final List<Callable<?>> notifs;
        synchronized(listeners) {
            if (listeners.isEmpty()) {
                return Collections.emptyList();
            }

            // A snapshot is taken so that listeners run without the lock and may add or remove
            // listeners during the call.
            notifs = new ArrayList<Callable<?>>(listeners);
        }

        for (Callable<?> l : notifs) {
            try {
                l.call();
            } catch(Exception e) {
                Logger  logger=Logger.getLogger(InsightNodeType.class.getName());
                logger.warning("notifyListeners(" + l + ")"
                             + " failed(" + e.getClass().getSimpleName() + ")"
                             + " to invoke: " + e.getMessage());
            }
        }

        return notifs;
    }

    /**
     * Package-private resets of static state that otherwise lasts for as long as this class stays
     * loaded.
     */
    static void clearRegisteredNodes () {
        synchronized(registered) {
            registered.clear();
        }
    }

    static void clearListeners () {
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
