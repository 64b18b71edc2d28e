/*
 * Handles the older store-trace command by writing its trace, single end-point key, errors and
 * tags through the trace repository. It is marked deprecated and registered under its own bean
 * name, so it can sit beside the processor of the same simple name in the v18 package.
 */
package com.velrerix.insight.repo.trace.command;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.annotation.InsightEndPoint;
import com.velrerix.insight.command.AbstractProcessor;
import com.velrerix.insight.repo.trace.TraceRepo;
import com.velrerix.insight.trace.command.StoreTraceCommand;

import org.springframework.beans.factory.annotation.Autowired;

@Deprecated
@InsightComponent("deprecatedStoreTraceProcessor")
public class StoreTraceProcessor extends AbstractProcessor<StoreTraceCommand> {

    private TraceRepo repo;

    @Autowired
    public StoreTraceProcessor(TraceRepo traceRepo) {
        super(StoreTraceCommand.class);
        this.repo = traceRepo;
    }

    @Override
    @InsightEndPoint
    public void executeCommand(StoreTraceCommand command) {
        repo.storeTrace(command.getTrace(),
                        command.getEndPointKey(),
                        command.getErrors(),
                        command.getTags());
    }
}
