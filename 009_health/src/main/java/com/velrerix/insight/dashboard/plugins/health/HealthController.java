package com.velrerix.insight.dashboard.plugins.health;

import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.intercept.InterceptConfiguration;
import com.velrerix.insight.repo.application.InsightApplication;
import com.velrerix.insight.repo.application.InsightStats;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * A simple controller for various health-related data
 */
@Controller
@RequestMapping("/services/plugins/health")
public class HealthController {
	/**
	 * Every request reads stats through this application, so getStatsAsItems reflects whatever
	 * caching getStats applies unless refresh is requested.
	 */
	private final InsightApplication app;
	private final SecurityContextHolderStrategy securityStrategy;
	private final InterceptConfiguration interceptConfig;

	@Autowired
	public HealthController(InsightApplication insightApp) {
		// Production wiring binds to the global Spring Security holder strategy and the shared
		// intercept configuration; the three-argument constructor lets both be supplied directly
		// instead.
		this(insightApp, SecurityContextHolder.getContextHolderStrategy(), InterceptConfiguration.getInstance());
	}

	public HealthController(InsightApplication insightApp, SecurityContextHolderStrategy strategy, InterceptConfiguration intConfig) {
		this.app = insightApp;
		this.securityStrategy = strategy;
		this.interceptConfig = intConfig;
	}

	@RequestMapping(value = "/rtProperties", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String getRealTimeProperties(Model model) {
    	// Memory and uptime are plain JVM figures, not gated by the admin check, so this endpoint
    	// never exposes system properties.
    	addMemoryProps(model);
    	addUptimeProps(model);
    	return "plugins/health/simple/json";
    }
    
    private void addUptimeProps(Model model) {
		// Uptime is in milliseconds since the JVM started.
		model.addAttribute("jvm/uptime", ManagementFactory.getRuntimeMXBean().getUptime());
    }
    
    private void addMemoryProps(Model model) {
    	Runtime	rt=Runtime.getRuntime();
    	// Free and total describe the heap currently reserved, while max is the ceiling it may
    	// grow to; free is never above total.
    	model.addAttribute("jvm/memory/free", rt.freeMemory());
    	model.addAttribute("jvm/memory/total", rt.totalMemory());
    	model.addAttribute("jvm/memory/max", rt.maxMemory());
    }
	
    /*
     * The method returns an 'items' attribute which is a list of maps where each entry
     * has the following entries:
     * 
     * <UL>
     * 		<LI>id - respective name of health statistic</LI>
     * 		<LI>value - respective count value of the statistic</LI>
     * 		<LI>notes - notes as to what this statistic means</LI>
     * </UL>
     * 
     * @param model The {@link Model} to use to pass the attribute(s)
     * @param forceRefresh If <code>false</code> then will use old calculations on
     * health statistics
     * @return The view ID with the results (with JSON view resolver)
     */    
    @RequestMapping(value = "/properties", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String getProperties(
    		Model model,
    		@RequestParam(value="refresh", defaultValue="false") boolean forceRefresh,
			@RequestParam(value="printable", defaultValue="false") boolean printable) {
    	List<Map<String,String>>	items=new ArrayList<Map<String,String>>();
    	// The list is registered before being filled; the model holds the same reference, so the
    	// items added below still reach the view.
    	model.addAttribute("items", items);

    	items.addAll(getStatsAsItems(forceRefresh));
    	// only show sensitive data to admin users ONLY
    	if (currentUserCanSeeSensitiveData()) {
    		// System properties are appended after the stats, so a view listing items in order
    		// shows them last; these items carry no notes entry.
    		items.addAll(getSysPropsAsItems());
    	}    	

    	if (printable) {
    		return "plugins/health/properties/printable";    		
    	} else {
    		return "plugins/health/simple/json";
    	}
    }
    
    private List<Map<String,String>> getSysPropsAsItems() {
		Properties					sysProps=System.getProperties();
		Collection<? extends Map.Entry<?,?>>	entries=sysProps.entrySet();
		List<Map<String,String>>		res=new ArrayList<Map<String,String>>(entries.size());
		// Keys are prefixed so they cannot collide with stat names, e.g. key "user.home" becomes
		// id "jvm/prop/user.home".
		for (Map.Entry<Object,Object> ent : System.getProperties().entrySet()) {
			Map<String,String>	item=new HashMap<String,String>();
			item.put("id", "jvm/prop/" + ent.getKey());
			// String.valueOf turns a non-string or null property value into text instead of
			// failing.
			item.put("value", String.valueOf(ent.getValue()));
			res.add(item);
		}
		
		return res;
    }

    List<Map<String,String>> getStatsAsItems(boolean forceRefresh) {
    	InsightStats									stats=app.getStats(forceRefresh);
    	Collection<? extends ApplicationStat>	statValues=stats.getStats();
    	// Capacity is kept at least 1 so an empty stats collection still yields a usable list.
    	List<Map<String,String>>				res=new ArrayList<Map<String,String>>(Math.max(statValues.size(), 1));
    	for (ApplicationStat stat : statValues) {
    		Map<String,String>	item=new HashMap<String,String>();
    		item.put("id", stat.getName());
    		// Counts are stringified because every item map holds only String values.
    		item.put("value", String.valueOf(stat.getCount()));
    		item.put("notes", stat.getNotes());
    		res.add(item);
    	}

    	return res;
    }

    boolean currentUserCanSeeSensitiveData() {
    	if (interceptConfig.isDevEdition()) {
			// The dev edition skips the role check, so system properties are shown to any caller.
			return true;	// always allow data view in DEV mode
		} else {
	    	SecurityContext	context=securityStrategy.getContext();
	    	Authentication	auth=context.getAuthentication();	// can be anonymous as well..
	    	// A missing authentication means no sensitive data; the match needs the exact
	    	// authority "ROLE_INSIGHT_ADMIN".
	    	return (auth != null) && auth.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_INSIGHT_ADMIN"));
		}
    }
}
