/*
 * Finds the build version of the deployed web application by reading the META-INF/MANIFEST.MF that
 * sits beside the WEB-INF directory in the location an anchor class was loaded from. The class URL
 * is cut at "WEB-INF" and the manifest path is built from the part before it. If no location is
 * found or the manifest cannot be read, the version is built from the anchor class itself, and as
 * a last resort InsightVersion.PLACEHOLDER is returned. Each failure is logged as a warning and
 * never thrown to the caller.
 */
package com.velrerix.insight.agent.info;

import com.velrerix.insight.config.InsightVersion;
import com.velrerix.insight.util.ClassUtil;
import com.velrerix.insight.util.FileUtil;
import com.velrerix.insight.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <P>Resolves the build information from the manifest of the containing
 * web application.</P>
 * 
 */
public final class BuildInfoHelper {
	public static final String WEBINF="WEB-INF";
	private BuildInfoHelper() {
		throw new UnsupportedOperationException("No instance");
	}

	/**
	 * @return Constructs a build info instance from the run-time
	 * manifest information of this class - if not available, returns
	 * the {@link InsightVersion#PLACEHOLDER} value
	 */
	public static InsightVersion resolveBuildInfo () {
		return resolveBuildInfo(BuildInfoHelper.class);
	}
	
	/**
	 * A null location is turned into an exception so that the catch below logs it the same way as
	 * a real failure. In both cases control falls through to the class-based fallback.
	 */
	public static InsightVersion resolveBuildInfo (final Class<?> anchor) {
		File			manifestLocation=null;
		try {
			if ((manifestLocation=resolveContainerManifestLocation(anchor)) == null) {
				throw new IllegalStateException("No root manifest found");
			}
		} catch(Exception e) {
			final Log	logger=LogFactory.getLog(anchor);
			logger.warn("resolveBuildInfo(" + anchor.getSimpleName() + ")"
					  + " failed (" + e.getClass().getSimpleName() + ")"
					  + " to to resolve manifest location: " + e.getMessage());
		}
		
		if (manifestLocation != null) {
			try {
				final InputStream	manifestData=new FileInputStream(manifestLocation);
				try {
					final Manifest	manifest=new Manifest(manifestData);
					return new InsightVersion(manifest);
				} finally {
					manifestData.close();
				}
			} catch(Exception e) {
				final Log			logger=LogFactory.getLog(anchor);
				logger.warn("resolveBuildInfo(" + anchor.getSimpleName() + ")"
						  + " failed (" + e.getClass().getSimpleName() + ")"
						  + " to read version info from " + manifestLocation + ": "
						  + e.getMessage());
			}
		}
		
		try {
			return new InsightVersion(anchor);
		} catch(Exception e) {
			final Log	logger=LogFactory.getLog(anchor);
			logger.warn("resolveBuildInfo(" + anchor.getSimpleName() + ")"
					  + " failed (" + e.getClass().getSimpleName() + ")"
					  + " to create version info: " + e.getMessage());
			return InsightVersion.PLACEHOLDER;
		}
	}

	public static File resolveContainerManifestLocation (final Class<?> anchor) throws URISyntaxException {
		return resolveContainerManifestLocation(ClassUtil.getClassBytesURL(anchor));
	}
	
	public static File resolveContainerManifestLocation (final URL url) throws URISyntaxException {
		if (url == null) {
			return null;
		}
		
		return resolveContainerManifestLocation(url.toExternalForm());
	}
	
	public static File resolveContainerManifestLocation (final URI uri) throws URISyntaxException {
		if (uri == null) {
			return null;
		}
		
		return resolveContainerManifestLocation(uri.toString());
	}
	
	/**
	 * For a name such as "file:/srv/app/WEB-INF/classes/a/B.class", the '/' before WEB-INF is
	 * dropped, leaving "file:/srv/app". The result is the file behind
	 * "file:/srv/app/META-INF/MANIFEST.MF".
	 */
	public static File resolveContainerManifestLocation (final String url) throws URISyntaxException {
		final String		name=FileUtil.stripJarURLPrefix(url);
		if (StringUtil.isEmpty(name)) {
			return null;
		}
		
		final int		webinfPos=name.indexOf(WEBINF);
		// A position of 0 leaves nothing before WEB-INF from which a directory could be taken.
		if (webinfPos <= 0) {	// if not found OR as first string in name
			return null;
		}
		
		String	fileName;
		if (name.charAt(webinfPos-1) == '/') {
			fileName = name.substring(0, webinfPos-1);
		} else {
			fileName = name.substring(0, webinfPos);
		}
		// A '!' still present means the WEB-INF entry lies inside an archive, so there is no plain
		// directory to hold the manifest.
		if (fileName.indexOf('!') >= 0) {
			return null;	// intermediate JAR
		}
		
		// A plain path is made into a file URI. For example, "/srv/app" becomes "file:/srv/app"
		// and "C:/app" becomes "file:/C:/app".
		if (!StringUtil.isProperPrefix(fileName, "file:")) {
			if (fileName.charAt(0) == '/') {
				fileName = "file:" + fileName;
			} else {
				fileName = "file:/" + fileName;
			}
		}
		
		// new URI throws URISyntaxException on characters that are illegal in a URI, such as
		// unencoded spaces.
		return new File(new URI(fileName + "/META-INF/MANIFEST.MF"));
	}
}
