package com.velrerix.insight.bootstrap.generic;

/**
 * Gives the {@link ServerDelegate} of the servlet container: the one of the container
 * plugin, which lies beside this one.
 */
public final class ServerDelegateFactory {
    /**
     * Named as a string, so this module compiles without the container plugin; a rename there
     * breaks the lookup only at run time.
     */
    private static final String TOMCAT_DELEGATE_CLASS = "com.velrerix.insight.bootstrap.tomcat.TomcatServerDelegate";

    private ServerDelegateFactory() {
        throw new UnsupportedOperationException("No instance");
    }

    /**
     * Holder idiom: the delegate is created on the first call, thread-safe through class
     * initialization.
     */
    private static final class LazyFieldHolder {
        /**
         * If creation throws, class initialization fails: the first call gets
         * ExceptionInInitializerError, later calls get NoClassDefFoundError, and nothing is
         * retried.
         */
        static final ServerDelegate INSTANCE = createServerDelegate();
    }

    public static ServerDelegate getServerDelegate() {
        return LazyFieldHolder.INSTANCE;
    }

    private static ServerDelegate createServerDelegate() {
        try {
            // Loaded through this class's loader, so the container class must be visible to it;
            // true runs its static initializers here.
            Class<?> clazz = Class.forName(TOMCAT_DELEGATE_CLASS, true, ServerDelegateFactory.class.getClassLoader());
            // Needs a no-argument constructor; a class that is not a ServerDelegate fails the cast
            // with ClassCastException.
            return (ServerDelegate) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create server delegate " + TOMCAT_DELEGATE_CLASS, e);
        }
    }
}
