package com.velrerix.insight.trace;

import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;
import com.velrerix.insight.intercept.plugin.CollectionSettingsUpdateListener;
import com.velrerix.insight.intercept.trace.TraceInterface;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link TraceFilter} used to filter traces with UNKNOWN_APPLICATION
 * application name depending on whether the matching 
 * {@link com.velrerix.insight.intercept.plugin.CollectionSettingName} is
 * enabled/disabled
 */
public class UnknownApplicationTraceFilter implements TraceFilter, CollectionSettingsUpdateListener {
	private final Log log=LogFactory.getLog(getClass());
	/**
	 * The <code>CollectionSettingName</code> used to indicate if we are to filter the 
	 * traces for unknown applications
	 */
	public static final CollectionSettingName CS_NAME=new CollectionSettingName("filter-unknown-application-traces");
	// filter starts out disabled
	private final AtomicBoolean  enabled=new AtomicBoolean();
	private final CollectionSettingsRegistry registry;
	public UnknownApplicationTraceFilter() {
		this(CollectionSettingsRegistry.getInstance());
	}

	public UnknownApplicationTraceFilter(final CollectionSettingsRegistry reg) {
		registry = reg;

		// Uses the value already in the registry if it parses. Otherwise false is stored and used,
		// so the filter starts enabled only when the registry already holds true.
		final boolean registeredValue=getOrRegisterCollectionSettingName(false);
		enabled.set(registeredValue);
		// at this stage we are fully registered as long as the listener is not sent any notifications while we are still initializing
		registry.addListener(this);
	}

	@Override
	public boolean filters(TraceInterface traceAccess)
	{
		ApplicationName	appName=traceAccess.getAppName();
			// Filters only while enabled, and only traces whose application name equals the
			// unknown-application constant.
			if (enabled.get() && ApplicationName.UNKOWN_APPLICATION.equals(appName)) {
				return true;
			}
		return false;
	}

	@Override
	public void incrementalUpdate(final CollectionSettingName name, final Serializable value) {
		// Null values and other setting names are ignored.
		if ((value != null) && CS_NAME.equals(name)) {
			try {
				// If the value cannot be parsed, the warning below is logged and the enabled state
				// stays as it was.
				final boolean	newValue=CollectionSettingsRegistry.getBooleanSettingValue(value);
				// getAndSet swaps atomically, so concurrent updates each see the true previous
				// value. Only a real change is logged.
				final boolean	prevValue=enabled.getAndSet(newValue);
				if (newValue != prevValue) {
					log.info("incrementalUpdate(" + name + ")[" + prevValue + " => " + newValue + "]");
				}
			} catch(RuntimeException e) {
				log.warn("incrementalUpdate(" + name + ")[" + value + "]" + " failed (" + e.getClass().getSimpleName() + ")" + " to retrive value: " + e.getMessage());
			}
		}
	}

	private boolean getOrRegisterCollectionSettingName(final boolean initialValue) {
		// An absent value is registered. A value that is present but cannot be parsed is
		// overwritten with initialValue through set.
		Serializable	registeredValue=registry.get(CS_NAME);
		if (registeredValue != null) {
			try {
				return CollectionSettingsRegistry.getBooleanSettingValue(registeredValue);
			}  catch(RuntimeException e) {
				log.warn("getOrRegisterCollectionSettingName(" + initialValue + ")" + " failed (" + e.getClass().getSimpleName() + ")" + " to retrive value: " + e.getMessage());
				// fall back to new registration attempt
			}
		}

		// At this point registeredValue is non-null only when parsing failed above.
		if (registeredValue == null) {
			registry.register(CS_NAME, initialValue);
		} else {
			registry.set(CS_NAME, initialValue);
		}

		return initialValue;	
	}

	public boolean isEnabled()
	{
		return enabled.get();
	}
}
