/*
 * Simulates two starts sharing a cache directory: the first stores woven bytes for p.X and a
 * closure class generated with it, and a cache created later with a class definer must return the
 * woven bytes and hand the closure to that definer. The system properties point the cache at a
 * fresh temporary directory and are cleared at the end.
 */
package com.velrerix.insight.weaver;

import static org.junit.Assert.assertArrayEquals;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.weaver.tools.GeneratedClassHandler;
import org.aspectj.weaver.tools.cache.WeavedClassCache;
import org.junit.Test;

public class InsightAspectCacheFactoryTest {
    @Test
    public void aWovenClassReadFromTheCacheOfALaterStartHandsOnItsClosures() throws Exception {
        System.setProperty(InsightAspectCacheFactory.CACHE_DIR_OVERRIDE, Files.createTempDirectory("cache").toString());
        System.setProperty(InsightAspectCacheFactory.CACHE_TYPE_OVERRIDE, "default");
        WeavedClassCache.setDefaultCacheFactory(new InsightAspectCacheFactory());
        byte[] original = { 1 }, woven = { 2 }, closure = { 3 };
        ClassLoader loader = getClass().getClassLoader();
        List<String> aspects = Collections.singletonList("a.Aspect");
        // the first start weaves p.X, whose around advice generates p.X$AjcClosure1
        WeavedClassCache first = WeavedClassCache.createCache(loader, aspects, (name, orig, bytes) -> { }, null);
        first.put(first.createCacheKey("p.X", original), original, woven);
        first.getCachingClassHandler().acceptClass("p.X$AjcClosure1", null, closure);

        Map<String, byte[]> defined = new HashMap<String, byte[]>();
        GeneratedClassHandler definer = (name, orig, bytes) -> defined.put(name, bytes);
        WeavedClassCache later = WeavedClassCache.createCache(loader, aspects, definer, null);
        assertArrayEquals(woven, later.get(later.createCacheKey("p.X", original), original).getBytes());
        // The later cache never accepted the closure itself, so it reached the definer from what
        // the first cache stored.
        assertArrayEquals(closure, defined.get("p.X$AjcClosure1"));
        System.clearProperty(InsightAspectCacheFactory.CACHE_DIR_OVERRIDE);
        System.clearProperty(InsightAspectCacheFactory.CACHE_TYPE_OVERRIDE);
    }
}
