package com.velrerix.insight.weaver;

import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.util.FileUtil;
import com.velrerix.insight.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import org.aspectj.weaver.tools.cache.CacheBacking;
import org.aspectj.weaver.tools.cache.CacheFactory;
import org.aspectj.weaver.tools.cache.CacheKeyResolver;
import org.aspectj.weaver.tools.cache.CachedClassEntry;
import org.aspectj.weaver.tools.cache.CachedClassReference;
import org.aspectj.weaver.tools.cache.DefaultFileCacheBacking;
import org.aspectj.weaver.tools.cache.FlatFileCacheBacking;
import org.aspectj.weaver.tools.cache.WeavedClassCache;
import org.aspectj.weaver.tools.cache.ZippedFileCacheBacking;

import static org.aspectj.weaver.tools.cache.DefaultCacheKeyResolver.GENERATED_SUFFIX;

public class InsightAspectCacheFactory implements CacheFactory {
    /**
     * Name of {@link System#getProperty(String)} used to override the cache
     * directory
     */
    public static final String  CACHE_DIR_OVERRIDE="insight.cache.dir";
    /**
     * Name of {@link System#getProperty(String)} used to override the cache type -
     * the expected value is {@code flat} or {@code default} or {@code zip} - default
     * is {@code zip}
     */
    public static final String  CACHE_TYPE_OVERRIDE="insight.cache.type";
    /**
     * Relative cache folder name w.r.t the Insight base folder
     */
    public static final String CACHE_DIR_NAME="cache";

    public InsightAspectCacheFactory () {
        super();
    }

    /*
     * @see org.aspectj.weaver.tools.cache.CacheFactory#createResolver()
     */
    @Override
    public CacheKeyResolver createResolver () {
        return InsightCacheKeyResolver.getInstance();
    }

    /*
     * @see org.aspectj.weaver.tools.cache.CacheFactory#createBacking(java.lang.String)
     */
    @Override
    public CacheBacking createBacking (String scope) {
        // An unset directory falls back to the insight.base folder; an unset type defaults to zip.
        final CacheBacking  backing=createBacking(System.getProperty(CACHE_DIR_OVERRIDE), scope,
                                                  System.getProperty(CACHE_TYPE_OVERRIDE, "zip"));
        if (null == backing) {
            return null;
        }
        // A woven class served from the cache comes without the closures its weaving generated (kept
        // from earlier starts): they go, as when weaving, to the generated class handler of the
        // scope's latest cache, which defines them in its class loader.
        final String[]  generatedKeys=backing.getKeys(".*" + Pattern.quote(GENERATED_SUFFIX));
        return new CacheBacking() {
            public String[] getKeys (String regex) { return backing.getKeys(regex); }
            public void remove (CachedClassReference ref) { backing.remove(ref); }
            public void clear () { backing.clear(); }
            public void put (CachedClassEntry entry, byte[] originalBytes) { backing.put(entry, originalBytes); }
            public CachedClassEntry get (CachedClassReference ref, byte[] originalBytes) {
                final CachedClassEntry  entry=backing.get(ref, originalBytes);
                if ((null == entry) || (!entry.isWeaved())) {
                    return entry;
                }
                WeavedClassCache    cache=null;
                for (final WeavedClassCache c : WeavedClassCache.getCaches()) {
                    cache = scope.equals(c.getName()) ? c : cache;
                }
                final String    closurePrefix=entry.getClassName() + "$AjcClosure";
                for (final String key : generatedKeys) {
                    final String    name=key.substring(0, key.length() - GENERATED_SUFFIX.length());
                    if (!name.startsWith(closurePrefix)) {
                        continue;
                    }
                    final CachedClassEntry  generated=backing.get(cache.createGeneratedCacheKey(name), null);
                    if (null != generated) {
                        cache.getCachingClassHandler().acceptClass(name, null, generated.getBytes());
                    }
                }
                return entry;
            }
        };
    }

    /**
     * Each scope gets its own subfolder under the resolved cache directory. The backing type is
     * matched case-insensitively; any other value, null included, throws IllegalArgumentException.
     */
    CacheBacking createBacking (final String cacheDirValue, final String scope, final String backingType) {
        final File cacheDir=resolveCacheDir(cacheDirValue),
                   scopeCache=new File(cacheDir, scope);
        if ("default".equalsIgnoreCase(backingType)) {
            return DefaultFileCacheBacking.createBacking(scopeCache);
        }
        if ("flat".equalsIgnoreCase(backingType)) {
            return FlatFileCacheBacking.createBacking(scopeCache);
        }
        if ("zip".equalsIgnoreCase(backingType)) {
            return ZippedFileCacheBacking.createBacking(scopeCache);
        }

        throw new IllegalArgumentException("createBacking(" + cacheDirValue + ")[" + scope + "]"
                                         + " unknown backing type: " + backingType);
    }

    /**
     * An empty value uses <insight.base>/cache. A relative path is resolved under insight.base and
     * canonicalized, falling back to the absolute path if that fails. An absolute path is used as
     * given. The base is ConfigUtils' (insight.base, by default ${catalina.base}/insight). E.g.
     * base /opt/insight with value ../c gives /opt/c.
     */
    static File resolveCacheDir (final String cacheDirValue) {
        final String  baseDir=ConfigUtils.getInstance().getBaseDir().getPath();
        if (StringUtil.isEmpty(cacheDirValue)) {
            if (StringUtil.isEmpty(baseDir)) {
                throw new IllegalStateException("No base dir defined");
            }

            return new File(baseDir + File.separator + CACHE_DIR_NAME);
        }

        if (FileUtil.isRelativePath(cacheDirValue)) {
            if (StringUtil.isEmpty(baseDir)) {
                throw new IllegalStateException("No base dir defined for relative path " + cacheDirValue);
            }

            final File  file=new File(baseDir + File.separator + cacheDirValue);
            try {
                return file.getCanonicalFile();
            } catch(IOException e) {
                // canonical path cannot be resolved - fall back to the absolute path
                return file.getAbsoluteFile();
            }
        }

        return new File(cacheDirValue);
    }
}
