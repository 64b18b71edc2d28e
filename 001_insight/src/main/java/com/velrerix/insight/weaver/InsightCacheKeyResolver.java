/*
 * Maps an application name to a per-application cache scope and back again. createClassLoaderScope
 * puts a host/application path, built by appToScope, in front of the scope computed by the AspectJ
 * default resolver, so each application's woven classes sit in their own subfolder. scopeToApp
 * parses such a path back into an ApplicationName, so both methods must agree on the prefixes and
 * on the platform separator.
 */
package com.velrerix.insight.weaver;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.ltw.ClassLoaderUtils;
import com.velrerix.insight.intercept.ltw.InsightClassLoader;
import com.velrerix.insight.util.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import org.aspectj.weaver.tools.cache.DefaultCacheKeyResolver;

/**
 * Provides a different cache folder per application (and host, if known)
 */
public class InsightCacheKeyResolver extends DefaultCacheKeyResolver {
    public static final String  APPLICATION_PREFIX="app-",
                                HOST_PREFIX="host-";
    private static final InsightCacheKeyResolver    INSTANCE=new InsightCacheKeyResolver();
    private InsightCacheKeyResolver() {
        super();
    }
    
    public static final InsightCacheKeyResolver getInstance() {
    	return INSTANCE;
    }

    /*
     * @see org.aspectj.weaver.tools.cache.DefaultCacheKeyResolver#createClassLoaderScope(java.lang.ClassLoader, java.util.List)
     */
    @Override
    public String createClassLoaderScope (ClassLoader cl, List<String> aspects) {
        String superScope=super.createClassLoaderScope(cl, aspects);
        // prefix the scope with the application name if one is available
        InsightClassLoader  insightLoader=ClassLoaderUtils.findInsightWeavingClassLoader(cl);
        // When no Insight weaving loader is found, or it yields no name, appToScope returns null
        // and the default scope is kept as is.
        ApplicationName     applicationName=(null == insightLoader) ? null : insightLoader.getApplicationName();
        String              appScope=appToScope(applicationName);
        if (StringUtil.isEmpty(appScope)) {
            return superScope;
        } else {
            return appScope + File.separator + superScope;
        }
    }

    public static final String appToScope (ApplicationName appName) {
        String  name=(null == appName) ? null : appName.getName();
        if (StringUtil.isEmpty(name)) {
            return null;
        }

        // A name of the form host|app gives two components, e.g. "web1|shop" gives host-web1 then
        // app-shop, joined as host-web1/app-shop on Unix; a name without a bar gives only
        // app-shop, and anything after a second bar is dropped.
        String[]    comps=name.split("\\|");
        String      host=(comps.length > 1) ? (HOST_PREFIX + comps[0]) : null,
                    app=APPLICATION_PREFIX + ((comps.length > 1) ? comps[1] : comps[0]);
        StringBuilder   sb=new StringBuilder(StringUtil.getSafeLength(host) + StringUtil.getSafeLength(app) + StringUtil.getSafeLength(File.separator));
        for (String c : new String[] { host, app }) {
            if (StringUtil.isEmpty(c)) {
                continue;
            }

            if (sb.length() > 0) {
                sb.append(File.separatorChar);
            }

            try {
                // Each component is URL-encoded together with its prefix, so a separator inside a
                // name cannot split the path; scopeToApp decodes it again.
                sb.append(URLEncoder.encode(c, "UTF-8"));
            } catch(UnsupportedEncodingException e) {
                return null;
            }
        }

        return sb.toString();
    }

    public static ApplicationName scopeToApp (String scopeValue) {
        String  scope=scopeValue, host=null, app=null;
        
        // Walks the path one component at a time until both parts are found or the text runs out.
        // E.g. with host-web1/app-shop/x, the first pass takes web1 as host and leaves app-shop/x,
        // and the second takes shop as application and stops, so the trailing scope is ignored.
        while ((StringUtil.isEmpty(host) || StringUtil.isEmpty(app)) && (!StringUtil.isEmpty(scope))) {
            String  prefix=null;
            if (scope.startsWith(APPLICATION_PREFIX)) {
                prefix = APPLICATION_PREFIX;
            } else if (scope.startsWith(HOST_PREFIX)) {
                prefix = HOST_PREFIX;
            }
            // A component without a known prefix, or one that is only the bare prefix, ends the
            // walk.
            if (StringUtil.isEmpty(prefix) || (prefix.length() >= scope.length())) {
                break;
            }

            // Without a separator, the rest of the text is the last component; otherwise the value
            // lies between the prefix and the first separator, and it must not be empty.
            int         sepPos=scope.indexOf(File.separatorChar);
            String      encoded=null;
            if (sepPos < 0) {
                encoded = scope.substring(prefix.length());
                scope = null;
            } else if (sepPos > prefix.length()) {
                encoded = scope.substring(prefix.length(), sepPos);
                scope = scope.substring(sepPos + 1);
            } else {
                break;  // invalid prefix/separator
            }

            try {
                encoded = URLDecoder.decode(encoded, "UTF-8"); 
            } catch(UnsupportedEncodingException e) {
                return null;
            }

            if (StringUtil.isEmpty(encoded)) {
                break;
            }

            // The application ends the walk. A second host also ends it, which leaves no
            // application and therefore gives a null result.
            if (APPLICATION_PREFIX.equals(prefix)) {
                app = encoded;
                break;  // the application is the last component
            } else if (HOST_PREFIX.equals(prefix)) {
                if (StringUtil.isEmpty(host)) {
                    host = encoded;
                } else {
                    break;  // multiple hosts
                }
            }
        }

        if (StringUtil.isEmpty(app)) {
            return null;
        }

        if (StringUtil.isEmpty(host)) {
            return ApplicationName.valueOf(app);
        }

        return ApplicationName.valueOf(host, app);
    }
}
