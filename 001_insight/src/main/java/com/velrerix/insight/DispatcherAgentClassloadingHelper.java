/*
 * Hooks the dispatcher agent into application lifecycle events. On the first event it finds
 * lifecycle listeners named in META-INF/insight.dispatch.properties resources, registers them with
 * the base helper and sends one ping. On START or UNKNOWN events it also subscribes itself to the
 * collection data transport. Two AtomicBoolean flags, each also used as its own lock, make each
 * step run at most once per instance, except that a failed transport registration is retried on
 * the next such event. Transport data it receives is only logged, and only when it is a ping.
 */
package com.velrerix.insight;

import com.velrerix.insight.agent.dispatch.DispatcherContext;
import com.velrerix.insight.agent.dispatch.data.PingCollectionData;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportListener;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.util.ClassUtil;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.props.PropertiesUtil;
import com.velrerix.insight.util.props.PropertySource;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DispatcherAgentClassloadingHelper extends InsightAgentClassloadingHelper
            implements CollectionDataTransportListener {
    /**
     * Set on the first call to initializeAutomaticListeners and never cleared, so detection runs
     * once per instance even if it found nothing or failed.
     */
    private final AtomicBoolean    autoListeners=new AtomicBoolean(false);
    /**
     * True while this instance is registered as a transport listener; it is cleared again when
     * registration fails, so the next START or UNKNOWN event retries.
     */
    private final AtomicBoolean    txRegistered=new AtomicBoolean(false);

    public DispatcherAgentClassloadingHelper() {
        super();
    }

    @Override
    public List<InsightAgentClassloadingHelper.LifecycleEventListener> notifyApplicationLifecycle(ApplicationName app, LifecycleEvent event) {
        // Called for every event, but only the first call does any work; later calls return an
        // empty list at once.
        initializeAutomaticListeners();
        if (LifecycleEvent.START.equals(event) || LifecycleEvent.UNKNOWN.equals(event)) {
            // listen for pings coming over the collection data transport
            registerForTransportPings();
        }
        return super.notifyApplicationLifecycle(app, event);
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportListener#handleData(com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport, java.io.Serializable)
     */
    @Override
    public void handleData(CollectionDataTransport transport, Serializable data) {
        // Non-ping data is ignored, and pings are only logged at FINE level.
        if (data instanceof PingCollectionData) {
            Logger logger=Logger.getLogger(getClass().getName());
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("handleData() "+data);
            }
        }
    }

    /**
     * Returns true only on the call that actually registers; a call that finds the instance
     * already registered, or whose attempt fails, returns false.
     */
    boolean registerForTransportPings() {
        // Holding the lock while registering makes a concurrent caller wait. If this attempt fails
        // and resets the flag, that caller then tries again itself instead of returning false for
        // a registration that never happened.
        synchronized(txRegistered) {
            if (txRegistered.getAndSet(true)) {
                return false;
            }

            DispatcherContext       cctxt=DispatcherContext.getInstance();
            CollectionDataTransport tx=cctxt.getCollectionDataTransport();
            if (!tx.addCollectionDataTransportListener(this)) {
                    Logger   logger=Logger.getLogger(getClass().getName());
                    logger.warning("Failed to register as transport listener");
                    txRegistered.set(false);    // try again later
                    return false;
            }

            return true;
        }
    }

    /**
     * Returns the detected listeners, including any that failed to register. It returns an empty
     * list when detection already ran, and null when this first run found no listeners.
     */
    Collection<InsightAgentClassloadingHelper.LifecycleEventListener> initializeAutomaticListeners() {
        Collection<InsightAgentClassloadingHelper.LifecycleEventListener> listeners=null;
        Collection<InsightAgentClassloadingHelper.LifecycleEventListener> failed=null;
        Collection<Exception> excList=null;
        synchronized(autoListeners) {
            if (autoListeners.getAndSet(true)) {
                return Collections.emptyList();
            }

            Collection<?>    result=null;
            // A failure to enumerate the resources is kept for logging below and leaves result
            // null.
            try {
                result=detectListeners(ClassUtil.getDefaultClassLoader(getClass()));
            } catch(Exception e) {
                if (excList == null) {
                    excList = new LinkedList<Exception>();   // saved for later logging
                }

                excList.add(e);
            }

            // detectListeners mixes listeners and exceptions in one collection, so each entry is
            // sorted here; anything else becomes an UnsupportedOperationException for the log.
            if (ListUtil.size(result) > 0) {
                for (Object o : result) {
                    if (o instanceof InsightAgentClassloadingHelper.LifecycleEventListener) {
                        if (listeners == null) {
                            listeners = new LinkedList<InsightAgentClassloadingHelper.LifecycleEventListener>();    // saved later to send ping
                        }

                        listeners.add((InsightAgentClassloadingHelper.LifecycleEventListener) o);
                    } else if (o instanceof Exception) {
                        if (excList == null) {
                            excList = new LinkedList<Exception>();   // saved for later logging
                        }

                        excList.add((Exception) o);
                    } else {
                        if (excList == null) {
                            excList = new LinkedList<Exception>();   // saved for later logging
                        }

                        excList.add(new UnsupportedOperationException("Unknown result object: " + o));
                    }
                }
            }

            // The base helper may refuse a listener; refused ones are only gathered for a warning
            // and stay in the returned collection.
            if (ListUtil.size(listeners) > 0) {
                for (InsightAgentClassloadingHelper.LifecycleEventListener l : listeners) {
                    if (!registerLifecyleEventListener(l)) {
                        if (failed == null) {
                            failed = new LinkedList<InsightAgentClassloadingHelper.LifecycleEventListener>();
                        }

                        failed.add(l);
                    }
                }
            }
        } // end of synchronized(autoListeners)

        // Logging and the ping happen after the lock is released, so the lock covers only
        // detection and registration.
        if (ListUtil.size(excList) > 0) {
            Logger logger=Logger.getLogger(getClass().getName());
            for (Exception e : excList) {
                logger.warning("Failed (" + e.getClass().getSimpleName() + ")"
                             + " to detect listeners: " + e.getMessage());
            }
        }

        // send the listeners initialization ping
        if (ListUtil.size(listeners) > 0) {
            Logger                  logger=Logger.getLogger(getClass().getName());
            DispatcherContext       cctxt=DispatcherContext.getInstance();
            try {
                // A failed ping is only logged and does not undo the registrations.
                cctxt.sendPing("Initialized automatic listeners");
            } catch(Exception e) {
                logger.warning("Failed (" + e.getClass().getSimpleName() + ")"
                             + " to send listeners initialization ping: " + e.getMessage());
            }

            for (InsightAgentClassloadingHelper.LifecycleEventListener l : listeners) {
                logger.info("initializeAutomaticListeners(" + l + ") registered");
            }
        }

        if (ListUtil.size(failed) > 0) {
            Logger  logger=Logger.getLogger(getClass().getName());
            for (InsightAgentClassloadingHelper.LifecycleEventListener l : failed) {
                logger.warning("initializeAutomaticListeners(" + l + ") failed to register");
            }
        }

        return listeners;
    }

    /**
     * Every resource with this path that the class loader can see is read, so each jar can
     * contribute its own listener.
     */
    private static final String NAME="META-INF/insight.dispatch.properties";
    /**
     * Adds one entry per resource that names a listener: either a new instance or the exception
     * that stopped loading it. Resources without the property add nothing. For example, two
     * resources, one naming a loadable class and one naming a missing class, yield a listener and
     * an exception.
     */
    private Collection<Object> detectListeners(ClassLoader cl) throws IOException {
        Collection<Object>   result=new LinkedList<Object>();
        Enumeration<URL>    res=cl.getResources(NAME);
        while ((res != null) && res.hasMoreElements()) {
            URL url=res.nextElement();
            PropertySource  source;
            try {
                source=PropertiesUtil.loadSourceFromURL(url);
            } catch(Exception e) {
                result.add(e);  // cannot handle this resource
                continue;
            }

            String  listenerClass=source.getProperty("insight.agent.app.lifecycle.listener");
            if (StringUtil.isEmpty(listenerClass)) {
                continue;
            }

            try {
                // The class is loaded through the loader that found the resource. It needs an
                // accessible no-argument constructor and must implement LifecycleEventListener;
                // otherwise the failure is recorded as an entry.
                Class<?>   clazz=ClassUtil.loadClassByName(cl, listenerClass);
                InsightAgentClassloadingHelper.LifecycleEventListener     l=
                        (InsightAgentClassloadingHelper.LifecycleEventListener) clazz.newInstance();
                result.add(l);
            } catch(Exception e) {
                result.add(e);  // cannot handle this resource
                continue;
            }
        }

        return result;
    }
}
