package com.velrerix.insight.metric.data.command;

import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.metric.GaugeMetricValue;
import com.velrerix.insight.metric.ResourceMetricKey;

/**
 * A command object used for adding <S>non-cumulative</S> data point to a metric
 */
@Deprecated
public class UpdateGaugeCommand extends MetricValueCommand<GaugeMetricValue> {

    private static final long serialVersionUID = 6647637514030923981L;

    /**
     * Stored without checks; null key or value is accepted.
     */
    public UpdateGaugeCommand(ResourceMetricKey key, GaugeMetricValue value) {
        super(key, value);
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.command.Command#getCommandType()
     */
    @Override
    public CommandType getCommandType() {
        // UNKNOWN type, so this deprecated command is not dispatched as a metrics command.
        return CommandType.UNKNOWN;
    }

}
