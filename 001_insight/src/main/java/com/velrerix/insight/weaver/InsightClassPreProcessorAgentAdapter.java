/*
 * Decides per class loader whether AspectJ load-time weaving runs, and hands the bytes back
 * untouched for loaders whose class matches a name in the insight.classloader.blacklist system
 * property. That property is read once, when the class loads, into a set of trimmed names. After
 * the first check, each loader's result is cached in one of two weakly keyed maps, so its class
 * hierarchy is searched only once. The single instance is created lazily through getInstance.
 */
package com.velrerix.insight.weaver;

import com.velrerix.insight.util.ClassUtil;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.StringUtil;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter;

/**
 * Handles differently any class retrieved from a {@link ClassLoader} that
 * appears in the black list
 */
public class InsightClassPreProcessorAgentAdapter extends ClassPreProcessorAgentAdapter {
	/**
	 * Synchronized because transformers can be called from many class-loading threads at once; the
	 * weak keys let a collected loader drop out of the cache.
	 */
	private final Map<ClassLoader, Boolean>	blacklisted=
			Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>()),
											whitelisted =
			Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());
	// class loader class names read from the insight.classloader.blacklist property
	private static Set<String>	blacklistedNames;
	static {
		final String	blacklistStr=System.getProperty("insight.classloader.blacklist");
		if (StringUtil.isEmpty(blacklistStr)) {
			blacklistedNames = null;
		} else {
			Collection<String>	parts=StringUtil.explode(blacklistStr, ",", true, true);
			if (ListUtil.size(parts) > 0) {
				blacklistedNames = new HashSet<String>(parts.size());
				for (final  String  p : parts) {
					blacklistedNames.add(p.trim());
				}
			} else {
				blacklistedNames = null;
			}
		}
	}

	protected boolean needToTransform (ClassLoader loader, String className) {
		// Without a blacklist every loader is woven.
		if ((null == blacklistedNames) || whitelisted.containsKey(loader)) {
			return true;
		}
		if (blacklisted.containsKey(loader)) {
			return false;
		}
		
		// A non-null result from ClassUtil.findDescendantOf for any listed name blacklists the
		// loader, and the first match decides; if nothing matches, the loader is whitelisted
		// below.
		for (final String black : blacklistedNames) {
			if (null != ClassUtil.findDescendantOf(loader.getClass(), black, ClassLoader.class)) {
				blacklisted.put(loader, Boolean.TRUE);
				return false;	// always false to mark that this class loader should not interfere
			}
		}
		
		whitelisted.put(loader, Boolean.TRUE);
		return true;
	}
	
	/**
     * Singleton class used to lazy initialize the singleton instance
     */
    private static class LazyFieldHolder {
        /**
         * Holder idiom: the instance is built on the first getInstance call, and JVM class
         * initialization ensures it is created only once.
         */
        private static final InsightClassPreProcessorAgentAdapter    INSTANCE=new InsightClassPreProcessorAgentAdapter();
    }
	
	// Singleton
	private InsightClassPreProcessorAgentAdapter () {
		super();
	}

	public static final InsightClassPreProcessorAgentAdapter getInstance() {
		return LazyFieldHolder.INSTANCE;
	}
	
    /*
     * @see org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter#transform(java.lang.ClassLoader, java.lang.String, java.lang.Class, java.security.ProtectionDomain, byte[])
     */
    @Override
    public byte[] transform (ClassLoader loader, String className,
			                 Class<?> classBeingRedefined,
			                 ProtectionDomain protectionDomain,
			                 byte[] bytes) throws IllegalClassFormatException {
    	if (needToTransform(loader, className)) {
    		return super.transform(loader, className, classBeingRedefined, protectionDomain, bytes);
    	} else {
    		return bytes;
    	}
    }

}
