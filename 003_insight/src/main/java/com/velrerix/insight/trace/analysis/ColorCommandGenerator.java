package com.velrerix.insight.trace.analysis;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.color.command.ColorCommand;
import com.velrerix.insight.intercept.color.Color;
import com.velrerix.insight.intercept.color.ColorManager;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.resource.EndpointApplicationServerExternalResource;
import com.velrerix.insight.resource.Resource;
import com.velrerix.insight.util.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * For each {@link Color} found on the endpoint's operation, looks at all the
 * external resources of the trace and checks if any of them has the same
 * {@link Color#getSourceId()} ID as the input one. Each matching external
 * resource adds a pair of ({@link Color#getOutId()}, resource key) to a
 * {@link ColorCommand} created with the endpoint's key, the input
 * {@link Color#getInId()}, the input {@link Color#getSourceId()} and the
 * color source IP (if available). Only non-empty commands are returned.
 */
@InsightComponent
public class ColorCommandGenerator implements CommandGenerator<ColorCommand> {
    public ColorCommandGenerator() {
        super();
    }

    /*
     * @see com.velrerix.insight.trace.analysis.CommandGenerator#generateCommands(com.velrerix.insight.trace.analysis.TraceAnalysis)
     */
    public List<ColorCommand> generateCommands(TraceAnalysis analysis) {
    	final Trace				 trace=analysis.getTrace();
    	final Frame				 root=trace.getRootFrame();
    	final Operation  		 op=root.getOperation();
    	// A root operation without colors yields no commands, and the color token is then left on
    	// the operation.
    	final List<Color>		 inColors = ColorManager.valueOf(op);
        if (ListUtil.size(inColors) <= 0) {
            return Collections.emptyList();	// no colors
        }
        
    	final String			 sourceIp=getSourceIp(op);
        // The token is removed from the root operation whenever colors are present; the converted
        // value is not used further.
        Object tokenValue = op.remove("x-Insight-color");
        if (tokenValue != null) {
            tokenValue = tokenValue.toString();
        }
    	final Map<String,List<Resource>> extColorMap=new TreeMap<String,List<Resource>>();
    	// see if locate any matching mappings
    	final Collection<Resource>		exts=analysis.getExternalResources();
    	// Indexes external resources by color source ID so each incoming color finds its matches
    	// in one lookup; resources without a parsable color or out ID are dropped.
    	if (ListUtil.size(exts) > 0) {
    		// pre-process colors to improve lookup time by keeping a mapping
    		for (Resource ext : exts) {
    			// Assumes every external resource of the analysis is an application-server
    			// external resource; any other type throws ClassCastException.
    			EndpointApplicationServerExternalResource	r=(EndpointApplicationServerExternalResource) ext;
    			String colorStr = r.getColor();
    			Color	color=Color.valueOf(colorStr);
    			if (color == null) {
    				continue;	// no color recorded
    			}
    			
    			String	outId=color.getOutId();
    			if (outId == null) {
    				continue;	// bad formatting?
    			}
    			
    			final String	src=color.getSourceId();
    			List<Resource>	resources=extColorMap.get(src);
    			if (resources == null) {
    				extColorMap.put(src, resources=new LinkedList<Resource>());
    			}
    			
    			resources.add(r);
    		}
    	}
    	
    	List<ColorCommand>		cmds=null;
        final Resource endpointRes = analysis.getEndPoint();
        final ResourceKey endpointKey = endpointRes.getKey();
        
        for(final Color inColor : inColors)
        {
        	final String inId=inColor.getInId();
        	final String src=inColor.getSourceId();
        	// Taken from the incoming color and passed to the command before the loop below, so
        	// filling it in there does not change the command.
        	String rootId=inColor.getSourceId();
        	
        	// try to locate a match in the external resources
    		final Collection<? extends Resource>	extResources=extColorMap.get(src);
        	final ColorCommand				cmd=new ColorCommand(endpointKey, inId, rootId, sourceIp);
        	if (ListUtil.size(extResources) > 0) {
        		for (Resource resource : extResources) {
        			final EndpointApplicationServerExternalResource	r=(EndpointApplicationServerExternalResource) resource;
        			String 	c=r.getColor();
        			Color	color=Color.valueOf(c);
        			if ((color == null) || (color.getOutId() == null)) {
        				continue;	// bad record?
        			}

        			if (rootId == null) {	// fill in the root ID -- shouldn't be NULL though
        				rootId = color.getSourceId();
        			}

        			cmd.addPair(color.getOutId(), r.getKey());
        		}
        	} 
    		
        	// Colors that match no external resource give empty commands, which are dropped.
        	if (cmd.isEmpty()) {
        		continue;
        	}
        	
        	if (cmds == null) {
        		cmds = new ArrayList<ColorCommand>(inColors.size());
        	}
        	
        	cmds.add(cmd);
        }
        
        // The list is created only when the first command is added, so an all-empty result returns
        // the shared empty list.
        if (cmds == null) {
        	return Collections.emptyList();
        }
        
        return cmds;
    }
    
    private String getSourceIp(Operation op)
    {
    	return (String) op.get("x-Insight-color-source-ip", String.class);
    }
}
