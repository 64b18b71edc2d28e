package com.velrerix.insight.metric.data.command;

import com.velrerix.insight.command.CommandType;
import com.velrerix.insight.metric.CounterMetricValue;
import com.velrerix.insight.metric.ResourceMetricKey;

/**
 * A command object used for adding <S>cumulative</S> data point to a metric
 */
@Deprecated
public class IncrementCommand extends MetricValueCommand<CounterMetricValue> {

    private static final long serialVersionUID = 2796352940428228613L;

    /**
     * Key and value are stored as given; null is not rejected here.
     */
    public IncrementCommand(ResourceMetricKey rmKey, CounterMetricValue val) {
        super(rmKey, val);
    }

    /* (non-Javadoc)
     * @see com.velrerix.insight.command.Command#getCommandType()
     */
    @Override
    public CommandType getCommandType() {
        // UNKNOWN type keeps this command out of metrics routing, like the other deprecated
        // commands.
        return CommandType.UNKNOWN;
    }

}
