package com.velrerix.insight;

import com.velrerix.insight.intercept.InterceptConfiguration;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.ltw.InsightClassLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells the registered listeners about the lifecycle of the applications, and names the class
 * loaders that the container creates for them.
 */
public class InsightAgentClassloadingHelper {
    public enum LifecycleEvent {
        START,
        SHUTDOWN,
        UNKNOWN
    }

    public interface LifecycleEventListener {
        void notifyApplicationLifecycle(ApplicationName app, LifecycleEvent event);
    }

    private static final class LazyFieldHolder {
        /**
         * getInstance() always returns the dispatcher subclass, never a plain instance of this
         * class.
         */
        private static final InsightAgentClassloadingHelper INSTANCE = new DispatcherAgentClassloadingHelper();
    }

    public static InsightAgentClassloadingHelper getInstance() {
        return LazyFieldHolder.INSTANCE;
    }

    /**
     * A set, so a listener registered twice is held once; copy-on-write, so registering or
     * unregistering during a notification does not disturb it.
     */
    private final Set<LifecycleEventListener> listeners = new CopyOnWriteArraySet<LifecycleEventListener>();

    protected InsightAgentClassloadingHelper() {
        super();
    }

    /**
     * @return {@code false} if the listener was already registered
     */
    public boolean registerLifecyleEventListener(LifecycleEventListener listener) {
        return listeners.add(listener);
    }

    public boolean unregisterLifecyleEventListener(LifecycleEventListener listener) {
        return listeners.remove(listener);
    }

    /**
     * A listener that fails is logged and does not keep the event from the others.
     * @return The listeners that were notified
     */
    public List<LifecycleEventListener> notifyApplicationLifecycle(ApplicationName app, LifecycleEvent event) {
        // A snapshot taken first, so the returned list is exactly the listeners called, whatever
        // registers or unregisters meanwhile.
        List<LifecycleEventListener> notified = new ArrayList<LifecycleEventListener>(listeners);
        for (LifecycleEventListener l : notified) {
            try {
                l.notifyApplicationLifecycle(app, event);
            } catch (RuntimeException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING,
                        "notifyApplicationLifecycle(" + app + ")[" + event + "] " + l + " failed: " + e.getMessage(), e);
            }
        }

        return notified;
    }

    /**
     * Gives a newly created application class loader the name of the application that is being
     * deployed on this thread - the "applicationName" hint of its deployment trace, if any. The
     * loader takes it through its {@code setApplicationName(ApplicationName)} method.
     */
    public void resolveLoaderApplicationName(InsightClassLoader loader) {
        ApplicationName app = InterceptConfiguration.getInstance().getFrameBuilder().getHint("applicationName", ApplicationName.class);
        // No application is being deployed on this thread, so the loader gets no name.
        if (app == null) {
            return;
        }

        try {
            // Looked up on the loader's runtime class, so any loader with a public setter takes
            // the name; a missing or throwing setter is only logged.
            loader.getClass().getMethod("setApplicationName", ApplicationName.class).invoke(loader, app);
        } catch (ReflectiveOperationException e) {
            Logger.getLogger(getClass().getName()).warning("resolveLoaderApplicationName(" + app + ") "
                    + loader + " cannot take the name: " + e);
        }
    }
}
