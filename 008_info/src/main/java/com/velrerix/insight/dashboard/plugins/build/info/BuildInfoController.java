/*
 * Serves a GET endpoint that returns, as a JSON view, the version and build timestamp of the
 * dashboard and of each active agent. The dashboard entry is resolved once in the constructor and
 * can be replaced by an optionally injected version bean. Each agent's build info comes from its
 * runtime config, or from the agent itself when it has no config.
 */
package com.velrerix.insight.dashboard.plugins.build.info;

import com.velrerix.insight.agent.config.InsightAgentRuntimeState;
import com.velrerix.insight.agent.info.BuildInfoHelper;
import com.velrerix.insight.config.InsightVersion;
import com.velrerix.insight.repo.agent.ActiveAgent;
import com.velrerix.insight.repo.agent.AgentRepo;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/build/info/json")
public class BuildInfoController {
    private final AgentRepo agentRepo;
    private InsightVersion dashboardBuildInfo;

    @Autowired
    public BuildInfoController(AgentRepo repo) {
        Assert.notNull(repo, "agentRepo can't be null");

        agentRepo = repo;
        // Default used when no InsightVersion bean exists; setter injection runs after
        // construction and overrides it.
        dashboardBuildInfo = BuildInfoHelper.resolveBuildInfo();
    }

    @RequestMapping(method=RequestMethod.GET)
    public ModelAndView getBuildInfo() {
        Map<String, Map<String, String>> model = new HashMap<String, Map<String, String>>();
        model.put("dashboard", buildInfoToMap(getDashboardVersion()));

        for (ActiveAgent agent : agentRepo.getActiveAgents()) {
            InsightAgentRuntimeState agentConfig = agent.getConfig();
            // No config when the agent's state-carrying heartbeat was lost: its synced properties then
            // give the version.
            InsightVersion agentBuildInfo = (agentConfig == null) ? agent.getVersion() : agentConfig.getBuildInfo();

            String agentName = agent.getServerLabel();

            // Entries are keyed by server label, so agents sharing a label keep only the last one
            // put, and a label equal to "dashboard" replaces the dashboard entry.
            model.put(agentName, buildInfoToMap(agentBuildInfo));
        }

        return new ModelAndView("jsonView", model);
    }

    @Autowired(required=false)
    public void setDashboardVersion(InsightVersion version) {
        // Assert throws IllegalArgumentException on null.
        Assert.notNull(version, "No dashboard version set");

        dashboardBuildInfo = version;
    }

    public InsightVersion getDashboardVersion() {
        return dashboardBuildInfo;
    }

    public static final String VERSION = "version";
    public static final String BUILD_TIMESTAMP = "buildTimestamp";

    /**
     * Expects a non-null version; the map is sized for its two keys.
     */
    private Map<String, String> buildInfoToMap(InsightVersion agentBuildInfo) {
        Map<String, String> info = new HashMap<String, String>(2);

        info.put(VERSION, agentBuildInfo.getVersionString());
        info.put(BUILD_TIMESTAMP, agentBuildInfo.getBuildTimestampString());

        return info;
    }
}
