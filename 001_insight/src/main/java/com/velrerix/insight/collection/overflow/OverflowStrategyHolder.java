/*
 * Picks, once, the overflow strategy that collection uses, read from the
 * insight.overflow.strategy.type property. The value is matched case-insensitively against the
 * OverflowStrategyType constant names. An unknown value is logged as a warning and falls back to
 * COUNT. The strategy chosen on the first getOverflowStrategy call stays fixed afterwards.
 */
package com.velrerix.insight.collection.overflow;

import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.util.props.AggregatePropertySource;
import com.velrerix.insight.util.system.SystemPropertiesSystemInformation;

import java.util.logging.Logger;

/**
 * This class resolves and returns the {@link OverflowStrategy} being used
 * by the collection
 */
public final class OverflowStrategyHolder {

    /**
     * This will be used by the insight.properties
     */
    public static final String OVERFLOW_STRATEGY_TYPE = "insight.overflow.strategy.type"; //$NON-NLS-1$

    /**
     * Defers reading the properties until the first getOverflowStrategy call; class initialization
     * runs the lookup only once.
     */
    private static final class LazyFieldHolder {
        private static final OverflowStrategyType DEFAULT_STARTEGY_TYPE = OverflowStrategyType.COUNT;

        private static final OverflowStrategy STRATEGY = resloveStrategy();

        private static OverflowStrategy resloveStrategy() {
            // system properties take precedence over the configuration
            AggregatePropertySource propertySource = new AggregatePropertySource(
                    SystemPropertiesSystemInformation.getInstance(),
                    ConfigUtils.getInstance());
            // A missing property yields COUNT's name; a value of count or Count also selects
            // COUNT.
            String typeStr = propertySource.getProperty(OverflowStrategyHolder.OVERFLOW_STRATEGY_TYPE, DEFAULT_STARTEGY_TYPE.name());
            for (OverflowStrategyType type : OverflowStrategyType.values()) {
                if (type.name().equalsIgnoreCase(typeStr)) {
                    return type.getStrategy();
                }
            }
            Logger.getLogger(OverflowStrategyHolder.class.getName()).warning(new StringBuilder().append("Unknown overflow strategy type: [") //$NON-NLS-1$
                    .append(typeStr).append("]. Using default: [") //$NON-NLS-1$
                    .append(DEFAULT_STARTEGY_TYPE.name())
                    .append("]").toString()); //$NON-NLS-1$
            return DEFAULT_STARTEGY_TYPE.getStrategy();
        }
    }

    //prevent instantiation
    private OverflowStrategyHolder() {
        // Throws even when called through reflection, so no instance can exist.
        throw new UnsupportedOperationException(OverflowStrategyHolder.class.getName() + " instance N/A");
    }

    public static final OverflowStrategy getOverflowStrategy() {
        return LazyFieldHolder.STRATEGY;
    }
}
