package com.velrerix.insight.repo.util.cache;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Provides a caching layer around an arbitrary object that caches the results
 * of its methods by method name and arguments (by equals)
 */
public class CachingProxyFactory<T> {
    /**
     * Create a new Cache enhanced proxy for a {@code delegate} subclass.
     * @param delegate The <I>non-<code>final</code></I> implementation of the {@code delegate}
     * whose methods will be cached according to whether they
     * have no arguments or same arguments (according to 'equals')
     *
     * @return A proxy for <U>non-final</U> methods
     */
    public T createProxy (T delegate) {
        // With an empty exclusion set, the result of every intercepted method call is cached.
        return createProxy(delegate, Collections.<String>emptySet());
    }

    /**
     * Create a new Cache enhanced proxy for a {@code delegate} subclass.
     * @param delegate The <I>non-<code>final</code></I> implementation of the {@code delegate}
     * whose methods will be cached according to whether they
     * have no arguments or same arguments (according to 'equals')
     * @param excludeMethods Methods that should NOT be cached (though the result of their call is returned)
     *
     * @return A proxy for <U>non-final</U> methods
     */
    @SuppressWarnings("unchecked")
    public T createProxy (T delegate, Set<String> excludeMethods) {
        Callback   callback=new CachingInterceptor<T>(delegate, excludeMethods);
        Enhancer   enhancer=new Enhancer();
        // The proxy subclasses the delegate's runtime class, so that class must be non-final and
        // have a constructor the Enhancer can call; final methods are not intercepted.
        enhancer.setSuperclass(delegate.getClass());
        enhancer.setCallback(callback);
        // Calls on the proxy are forwarded to the delegate, so the proxy's own inherited state is
        // never used.
        return (T) enhancer.create();
    }

    /**
     * Checks if a given proxy was created by this factory and returns
     * an interceptor for possible in-depth manipulation (e.g., result inspection)
     * 
     * @param proxy The proxy to be checked for a callback
     * 
     * @return <code>null</code> if not a proxy created by this factory
     */
    @SuppressWarnings("unchecked")
    public CachingInterceptor<T> getCallback (T proxy) {
        if (!(proxy instanceof Factory))
            return null;
        // Index 0 is used because createProxy always registers exactly one callback.
        return (CachingInterceptor<T>) ((Factory) proxy).getCallback(0);
    }

    /**
     * A Cache interceptor - <U>assumes</U> all calls are "idempotent"
     * in that the same "method" with same parameters will always result
     * in the same object
     * 
     */
    public static class CachingInterceptor<T> implements MethodInterceptor {
        /**
         * A plain HashMap with no locking and no eviction: entries stay until the interceptor is
         * discarded, and concurrent callers must synchronize themselves.
         */
        private Map<CacheKey, Object> cache=new HashMap<CacheKey, Object>();
        private Collection<String> excludeMethods;
        private T delegate;
        private int cacheHits;
        private int cacheMisses;

        public CachingInterceptor (T cacheDelegate, Collection<String> excludeMethodsList) {
            delegate = cacheDelegate;
            excludeMethods = excludeMethodsList;
        }

        @Override   // see MethodInterceptor
        public Object intercept (Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
            final String methodName=method.getName();
            final CacheKey key=new CacheKey(methodName, args);
            // containsKey is used rather than a null check from get, so a cached null result still
            // counts as a hit.
            if (cache.containsKey(key)) {
                cacheHits++;
                return cache.get(key);
            }

            // The call goes to the delegate, not to the proxy's superclass state, so the
            // delegate's own fields are what get read.
            final Object res=proxy.invoke(delegate, args);
            // Excluded methods are always invoked and not counted as misses, so getCacheMisses
            // counts only the results that were stored.
            if (!excludeMethods.contains(methodName)) {
                cacheMisses++;
                cache.put(key, res);
            }

            return res;
        }

        /**
         * {@link Map} of all {@link CacheKey key} and cached result
         * @return The {@link Map} of cached data to make sure in tests that
         * the cache is coherent
         */
        public Map<CacheKey, Object> getCache () {
            return cache;
        }

        /**
         * @return The delegate being manipulated
         */
        public T getDelegate () {
            return delegate;
        }

        public int getCacheHits() {
            return cacheHits;
        }

        public int getCacheMisses() {
            return cacheMisses;
        }
    }

    /**
     * A cache item representing a cached method call, consisting of the
     * method name followed by the call's arguments.<br/>
     * <U>Note:</U> assumes that parameters properly implement {@link Object#equals(Object)} &
     * {@link Object#hashCode()} otherwise artificial cache misses might occur
     */
    public static class CacheKey {
        private final Object[] keyElements;

        public CacheKey(Object... elems) {
            keyElements = elems;
        }

        public CacheKey(String methodName, Object[] args) {
            // The method name goes in slot 0 and the arguments after it, so two methods called
            // with the same arguments get different keys.
            keyElements = new Object[args.length+1];
            System.arraycopy(args, 0, keyElements, 1, args.length);
            keyElements[0] = methodName;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Arrays.hashCode and Arrays.equals look one level deep only: an array passed as an
            // argument is compared by identity, not by its contents.
            result = prime * result + Arrays.hashCode(keyElements);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final CacheKey other = (CacheKey) obj;
            if (!Arrays.equals(keyElements, other.keyElements)) {
                return false;
            }
            return true;
        }
    }
}
