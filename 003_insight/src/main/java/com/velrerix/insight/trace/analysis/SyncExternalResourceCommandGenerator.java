/*
 * Creates one resource-sync command for each external resource of a trace analysis, in the
 * collection's iteration order; an empty collection gives an empty list.
 */
package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.resource.command.SyncResourceCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@InsightComponent
public class SyncExternalResourceCommandGenerator implements CommandGenerator<SyncResourceCommand> {

    @Override
    public List<SyncResourceCommand> generateCommands(TraceAnalysis analysis) {
        Collection<Resource> resources = analysis.getExternalResources();
        List<SyncResourceCommand> commands = new ArrayList<SyncResourceCommand>(resources.size());
        for (Resource r : resources) {
            commands.add(new SyncResourceCommand(r));
        }
        return commands;
    }

}
