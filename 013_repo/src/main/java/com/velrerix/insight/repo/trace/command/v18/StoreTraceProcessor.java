/*
 * Handles the newer store-trace command, passing its trace with a set of resource keys, errors and
 * tags to the trace repository in one call.
 */
package com.velrerix.insight.repo.trace.command.v18;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.annotation.InsightEndPoint;
import com.velrerix.insight.command.AbstractProcessor;
import com.velrerix.insight.repo.trace.TraceRepo;
import com.velrerix.insight.trace.command.v18.StoreTraceCommandV18;

import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class StoreTraceProcessor extends AbstractProcessor<StoreTraceCommandV18> {
    
    private TraceRepo repo;
    
    @Autowired
    public StoreTraceProcessor(TraceRepo traceRepo) {
        // Passes the command type this processor handles to the base class.
        super(StoreTraceCommandV18.class);
        this.repo = traceRepo;
    }

    @Override
    @InsightEndPoint
    public void executeCommand(StoreTraceCommandV18 command) {
        // With the repository implementation in this code, this stores the trace once and writes
        // one summary per resource key.
        repo.storeTrace(command.getTrace(),
                        command.getResourceKeys(),
                        command.getErrors(),
                        command.getTags());      
    }
}
