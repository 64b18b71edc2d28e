/*
 * Answers which plugins are present on the dashboard server and on each active agent. The local
 * server's plugins come from the dashboard plugin set given at construction. An agent's plugins
 * come from its runtime config in the agent repository, and an unknown agent or one without a
 * config yields an empty list. Every public method is synchronized on this object, and their
 * nested calls to one another reenter the same monitor.
 */
package com.velrerix.insight.repo.plugin;

import com.velrerix.insight.agent.config.InsightAgentRuntimeState;
import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.intercept.plugin.PluginDescriptor;
import com.velrerix.insight.plugin.PluginSet;
import com.velrerix.insight.repo.agent.ActiveAgent;
import com.velrerix.insight.repo.agent.AgentRepo;
import com.velrerix.insight.resource.ServerResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class PluginRepo {
	
	private AgentRepo agentRepo;
	private ServerResource me;
	private PluginSet dashPlugins;

	@Autowired
	public PluginRepo(PluginSet dashboardPluginSet, AgentRepo agentRepo) {
		super();
		this.agentRepo = agentRepo;
		this.dashPlugins = dashboardPluginSet;
		// The dashboard set's server identifies this process, and getPluginsFor compares each
		// requested server against it.
		this.me = dashboardPluginSet.getServer();
	}
	
	/**
	 * TODO: Converted in an updateConfig call for the agent state
	 * @param pluginSet
	 */
	@Deprecated
	synchronized public void addPluginSet(PluginSet pluginSet) {
		final ActiveAgent agent = agentRepo.getActiveAgentMap().get(
			pluginSet.getServer());
		// if no agent don't add state
		if (agent == null) return;
	
		// Each withPlugin result is reassigned, so the state passed to updateConfig carries every
		// descriptor of the set.
		InsightAgentRuntimeState pluginState = new InsightAgentRuntimeState();
		for(PluginDescriptor p : pluginSet.getPlugins()) {
		    pluginState = pluginState.withPlugin(p);
		}
		agent.updateConfig(pluginState);
	}

	synchronized public List<PluginDescriptor> getPluginsFor(ServerResource server) {
		if (server.equals(me)) {
			return new ArrayList<PluginDescriptor>(dashPlugins.getPlugins());
		}

		final ActiveAgent agent = agentRepo.getActiveAgentMap().get(
				server);
		if(agent == null) {
		    return Collections.emptyList();
		}

		InsightAgentRuntimeState state = agent.getConfig();
		if(state == null) {
		    return Collections.emptyList();
		}

		return new ArrayList<PluginDescriptor>(state.getPlugins());
	}

	synchronized public List<ServerResource> getServers() {
		List<ServerResource> servers = new ArrayList<ServerResource>();
		servers.add(me);
		// The local server always comes first, followed by the agents' servers in the map's key
		// order.
		servers.addAll(agentRepo.getActiveAgentMap().keySet());

		return servers;
	}

	synchronized public List<String> getPluginNames() {
		Set<String> names = new HashSet<String>();
		for (PluginSet pSet : getPlugins()) {
			for (PluginDescriptor p : pSet.getPlugins()) {
				names.add(p.getName());
			}
		}
		List<String> pluginNames = new ArrayList<String>(names);

		Collections.sort(pluginNames);
		return pluginNames;
	}

	synchronized public List<PluginSet> getPlugins() {
		List<PluginSet> pluginSets = new LinkedList<PluginSet>();
		// The dashboard set is added as is, and the loop then rebuilds it once more for the local
		// server, so its plugins appear in two entries; getPluginNames removes the duplicate names
		// through a set.
		pluginSets.add(dashPlugins);
		for (ServerResource server : getServers()) {
			List<PluginDescriptor> plugins = getPluginsFor(server);
			PluginSet pSet = new PluginSet();
			pSet.setServer(server);
			pSet.setPlugins(new HashSet<PluginDescriptor>(plugins));
			pluginSets.add(pSet);
		}

		return pluginSets;
	}
}
