/*
 * Tracks monitored agents from their heartbeats, decides when to publish change, prune or sync
 * events about them, and keeps the dashboard's desired settings in a local properties file. Each
 * mark call records an agent in both agentMap and timeoutList, then prunes agents whose last
 * heartbeat is older than the timeout and publishes at most one event per timeout window. Changes
 * to exclusion patterns and global collection settings are applied in memory at once and also
 * queued on settingsQ as key/value batches. A single background thread, started from
 * onContextInitialized, drains that queue and rewrites the properties file. The scheduler field
 * serves both as the lock for desiredGlobalSettings and as the handle that destroy uses to stop
 * that thread.
 */
package com.velrerix.insight.repo.agent;

import com.velrerix.insight.agent.config.InsightAgentRuntimeState;
import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.application.ProvidesStats;
import com.velrerix.insight.config.InsightConfig;
import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;
import com.velrerix.insight.intercept.resource.ResourceKey;
import com.velrerix.insight.plugin.CollectionSettingGroups;
import com.velrerix.insight.plugin.CollectionSettingsElection;
import com.velrerix.insight.repo.resource.ResourceRepo;
import com.velrerix.insight.resource.ServerResource;
import com.velrerix.insight.spring.RefreshedContextAttacher;
import com.velrerix.insight.util.KeyValPair;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.MapUtil;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.concurrent.InsightExecutors;
import com.velrerix.insight.util.props.LayoutPreservingProperties;
import com.velrerix.insight.util.props.NamedPropertySource;
import com.velrerix.insight.util.props.PropertiesUtil;
import com.velrerix.insight.util.time.NanoTimeService;
import com.velrerix.insight.util.time.Time;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

@InsightComponent
public class AgentRepo extends RefreshedContextAttacher
		implements ApplicationEventPublisherAware, ProvidesStats, Runnable, DisposableBean {
	public static final Time DEFAULT_AGENT_TIMEOUT=Time.inMinutes(2);
	public static final Time DEFAULT_AGENT_MODEL_CHECK_INTERVAL=Time.inMinutes(15);
	public static final String STATS_GROUP_PREFIX="agents";
	/**
	 * Heartbeat silence longer than this many milliseconds gets an agent pruned; the same span
	 * also limits how often events are published.
	 */
	private final long ACTIVE_AGENT_TIMEOUT_MS;
	/**
	 * Minimum gap in milliseconds between the last published event and a model check that may
	 * trigger a sync request.
	 */
	private final long ACTIVE_AGENT_MODEL_CHECK_INTERVAL_MS;
	private final NanoTimeService timeSvc;
    private final AgentCreator agentCreator;
	/**
	 * Holds the same agents as timeoutList, keyed by server, but each collection has its own lock,
	 * so both must be updated whenever agents are added or pruned.
	 */
	private final Map<ServerResource, ActiveAgent> agentMap=new HashMap<ServerResource, ActiveAgent>();
	private final Map<String, String> globalExclusions;
	/**
	 * Maps each locally added exclusion pattern to its generated property key, and is guarded by
	 * its own monitor. Removal uses the stored key to delete the property from the file.
	 */
	private final Map<String, String> localExclusions;
	/**
	 * Iteration order of active agents, used for timeout scans, model checks, the active agent
	 * list and the agent count.
	 */
	private final List<ActiveAgent> timeoutList=new LinkedList<ActiveAgent>();
    /**
     * Set by mark and pruneAgents and cleared by sendRequiredEvents, so that many changes within
     * one window produce a single change event.
     */
    private final AtomicBoolean hasChanged=new AtomicBoolean(false);
    private final AtomicReference<ApplicationEventPublisher> eventPublisher=new AtomicReference<ApplicationEventPublisher>();
    /**
     * Time in milliseconds of the last published event, or 0 before any; it throttles both change
     * events and sync requests.
     */
    private final AtomicLong lastChangedEvent=new AtomicLong(0L);
    private final ConfigUtils configInstance;
    private final InsightConfig config;
    private AtomicLong connects=new AtomicLong(0L);
    private AtomicLong disconnects=new AtomicLong(0L);
    private AtomicLong modelErrors=new AtomicLong(0L);
    private AtomicLong syncEventsSent=new AtomicLong(0L);
    /**
     * Created in initGlobalSettingsPersistence before the update thread is submitted, so
     * handleSettingChangeEvent always finds it set.
     */
    private volatile LayoutPreservingProperties globalSettingProps;
	/**
	 * Future of the update thread; synchronizing on this object also guards desiredGlobalSettings.
	 */
	private final AtomicReference<Future<?>> scheduler=new AtomicReference<Future<?>>(null);
	/**
	 * Queue of setting batches from callers to the update thread; a pair with an empty value means
	 * delete that property key.
	 */
	private final BlockingQueue<Collection<KeyValPair<String,String>>> settingsQ=
			new LinkedBlockingQueue<Collection<KeyValPair<String,String>>>();
	// global settings desired by the dashboard for all agents
	private InsightAgentRuntimeState desiredGlobalSettings=new InsightAgentRuntimeState(false);

	/**
	 * Spring entry point that uses the 2-minute timeout, the 15-minute model-check interval and a
	 * creator that builds agents from the bean factory.
	 */
	@Autowired
	public AgentRepo(InsightConfig insightConfig, ConfigUtils configUtils, NanoTimeService timeService, BeanFactory factory) {
		//TODO: Let the user configure the tolerances.
		this(DEFAULT_AGENT_TIMEOUT, DEFAULT_AGENT_MODEL_CHECK_INTERVAL, timeService, insightConfig, configUtils, new BeanFactoryAgentCreator(factory));
	}

	public AgentRepo(Time timeout, Time modelCheckInterval,
			NanoTimeService timeService, InsightConfig insightConfig, ConfigUtils configUtils, AgentCreator creator) {
		ACTIVE_AGENT_TIMEOUT_MS=timeout.getMillis();
		ACTIVE_AGENT_MODEL_CHECK_INTERVAL_MS=modelCheckInterval.getMillis();

        // The global exclusions are wrapped as unmodifiable because only the local map gets new
        // patterns at runtime.
        globalExclusions = Collections.unmodifiableMap(loadExclusionFilters("global", configUtils.getGlobalProperties()));
        localExclusions = loadExclusionFilters("local", configUtils.getLocalProperties());
        
		timeSvc=timeService;
		config=insightConfig;
		configInstance=configUtils;
		agentCreator=creator;
	}

	@Override
	protected void onContextInitialized(ApplicationContext context) {
	    File localPropsFile=configInstance.getLocalPropsFile();
	    // Starts from an empty source so that global settings initialization still runs when the
	    // local file is missing or cannot be read.
	    NamedPropertySource prop=PropertiesUtil.toPropertySource(Collections.<String,String>emptyMap());
	    if (localPropsFile.canRead()) {
	        try {
	            prop=PropertiesUtil.loadSourceFromFile(localPropsFile);
	        } catch(Exception e) {
	            log.warn("onContextInitialized(" + context.getDisplayName() + ")"
	                    + " failed (" + e.getClass().getSimpleName() + ")"
	                    + " to read local properties from " + localPropsFile.getAbsolutePath()
	                    + ": " + e.getMessage());
	            // OK - continue even though we failed
	        }
	    }

		// Must run before the executor starts, because the update thread writes through
		// globalSettingProps.
		initGlobalSettingsPersistence(prop, localPropsFile);
		
		synchronized(scheduler) {	// make sure executor is initialized only once
			if (scheduler.get() != null)
				return;	// debug breakpoint
			
			// A single worker thread keeps queued batches in order, so file writes never overlap.
			final ExecutorService execService=InsightExecutors.newSingleThreadExecutor(getClass());
			final Future<?>	runner=execService.submit(this);
			// shutdown only stops the executor from taking new tasks; the submitted run loop keeps
			// going until it is cancelled.
			execService.shutdown();	// no more tasks - the thread ends once the update task exits
			scheduler.set(runner);
		}
	}

	@Override
	public void destroy() throws Exception {
		final Future<?> future;
		synchronized(scheduler) {
			// Clearing the reference under the same lock allows a later context initialization to
			// start a fresh runner.
			future = scheduler.getAndSet(null);
		}

		if (future != null) {
			// cancel(true) interrupts the running task, so the run loop leaves its wait in take()
			// and exits.
			if (future.cancel(true))
				log.info("Update task successfully stoped");
			else
				log.warn("Update task stopped on its own (!?)");
		}
	}
	
	@Override
	public void run() {
		final Thread	curThread=Thread.currentThread();
		curThread.setName(getClass().getSimpleName());
		log.info("Started...");
		// changeList is reset to null on each pass, so if take itself fails the warning shows null
		// rather than the previous batch.
		for (Collection<KeyValPair<String,String>>	changeList=null;; changeList=null) {
			try {
				changeList = settingsQ.take();
				handleSettingChangeEvent(changeList);
			} catch(Exception e) {
				// An interruption, usually from destroy's cancel(true), ends the loop; any other
				// exception is logged and the thread goes on taking batches.
				if (e instanceof InterruptedException) {	// debug breakpoint
					// re-raise flag and go out
					log.info("Self-destroy signalled");
					curThread.interrupt();
					break;
				} else {
					log.warn(e.getClass().getSimpleName() + " while handle " + changeList + ": " + e.getMessage(), e);
				}
			}
		}
		log.info("Exiting...");
	}

	/**
	 * Applies one queued batch to the in-memory properties and rewrites the file once if at least
	 * one key actually changed; returns whether anything changed. A null or empty batch returns
	 * false without touching the file.
	 */
	boolean handleSettingChangeEvent(Collection<KeyValPair<String,String>> changeList) {
		if (ListUtil.size(changeList) <= 0)
			return false;
		
		boolean	modified=false;
		for (KeyValPair<String,String> ce : changeList) {
			final String	key=ce.getKey(), value=ce.getValue();
			// An empty value deletes the key, and a key that was not present does not count as a
			// change.
			if (StringUtil.isEmpty(value)) {	// removal
				Object	prev=globalSettingProps.removeProperty(key);
				if (prev == null)
					continue;	// nothing to do
				
				if (log.isDebugEnabled())
					log.debug("handleSettingChangeEvent(" + key + ") removed " + prev);
			} else {				
				final String	prev=(String) globalSettingProps.setProperty(key, value);
				// Setting a key to its current value is skipped, so repeated identical requests do
				// not rewrite the file.
				if (value.equals(prev))
					continue;
				
				if (log.isDebugEnabled())
					log.debug("handleSettingChangeEvent(" + key + ")[" + prev + "] => " + value);
			}
			modified = true;
		}
		
		if (modified) { 
			try {
				// A write failure is only logged: the in-memory properties keep the change and the
				// method still returns true.
				globalSettingProps.writeToFile();
				log.info("Updated " + globalSettingProps.getPropsFile());
			} catch(Exception e) {
				log.warn("Failed (" + e.getClass().getSimpleName() + ")"
						+ " to update " + globalSettingProps.getPropsFile()
						+ ": " + e.getMessage());
			}
		} else if (log.isDebugEnabled()) {
			log.debug("handleSettingChangeEvent(" + changeList + ") no changes");
		}
		
		return modified;
	}
	
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher ep) {
        eventPublisher.set(ep);
    }
    
    <E extends ApplicationEvent> E publishEvent(E event) {
    	if (event == null)
    		return null;
    	
    	final ApplicationEventPublisher	ep=eventPublisher.get();
    	if (ep == null)
    		return null;
    	
    	ep.publishEvent(event);
    	return event;
    }
    
    // no need for so much synchronization each time - anyway calling this should be rare
    Map<CollectionSettingName,Serializable> initGlobalSettingsPersistence(NamedPropertySource prop, File localProps) { 
    	// Only properties named global.<setting key> that have a non-empty value become settings;
    	// other properties in the file are ignored.
    	final Map<CollectionSettingName,Serializable>	settings=fromPropertySource(prop);
	    if (MapUtil.size(settings) > 0) {
	    	synchronized(scheduler) {
	    		// Merges the persisted settings into the current desired state under the scheduler
	    		// lock, the same lock every other reader and writer of desiredGlobalSettings
	    		// takes.
	    		desiredGlobalSettings = desiredGlobalSettings.withCollectionSettings(settings);
	    	}

	    	for (Map.Entry<?,?> se : settings.entrySet()) {
	    		log.info("initGlobalSettingsPersistence(" + se.getKey() + ")[" + se.getValue() + ")");
	    	}
	    }
	    else {
	        log.info("initGlobalSettingsPersistence() no initial global settings");
	    }

	    // On a later context refresh the settings are merged again, but the existing properties
	    // object and its file are kept.
	    if (globalSettingProps == null) {
	        globalSettingProps = new LayoutPreservingProperties(localProps);
	    }
	    
	    return settings;
    }

	/**
	 * Registers an agent in both collections and counts a connect. If an agent was already mapped
	 * to the same server, the old one is dropped from timeoutList so the list never holds two
	 * agents for one server.
	 */
	private void addAgent(ServerResource key, ActiveAgent agent) {
		final ActiveAgent	prevMapping;
		synchronized(agentMap) {
			prevMapping = agentMap.put(key, agent);
		}
		
		synchronized(timeoutList) {
			if (prevMapping != null) {
				timeoutList.remove(prevMapping);
				disconnects.decrementAndGet();	// count multiple connections as 1
			}
			timeoutList.add(agent);
		}
		connects.incrementAndGet();
		log.info("Adding agent: "+agent.getServerLabel());
	}

	/**
	 * Removes timed-out agents from both collections, adds them to the disconnect count and marks
	 * the state as changed. When nothing timed out it returns the empty collection and leaves
	 * hasChanged alone.
	 */
	private Collection<ActiveAgent> pruneAgents(final long currentTime) {
		final Collection<ActiveAgent> toRemove=detectDisconnectedAgents(currentTime);
		if (ListUtil.size(toRemove) <= 0)
			return toRemove;
		
		synchronized(timeoutList) {
			timeoutList.removeAll(toRemove);
		}
		
		final List<ServerResource>	unmapped=new ArrayList<ServerResource>(toRemove.size());
		synchronized(agentMap) {
			for (final ActiveAgent aa : toRemove) {
				final ServerResource server=aa.getServer();
				unmapped.add(server);
				agentMap.remove(server);
			}
		}
		
		disconnects.addAndGet(unmapped.size());
		for (ServerResource server : unmapped) {
			log.info("Agent no longer sending heartbeats, removing:" + server.getLabel());
		}
		setChanged();
		return toRemove;
	}

	/**
	 * The timeout test is strict. With a 120000 ms timeout, an agent last seen at 100000 survives
	 * at time 220000 and is removed at 220001.
	 */
	private Collection<ActiveAgent> detectDisconnectedAgents(final long currentTime) {
		Collection<ActiveAgent> toRemove=null;
		synchronized(timeoutList) {
			for (final ActiveAgent curr : timeoutList) {
				final long	currTimestamp=curr.getTimestamp();
				if ((currTimestamp+ACTIVE_AGENT_TIMEOUT_MS) < currentTime) {
					if (toRemove == null) {
						toRemove = new LinkedList<ActiveAgent>();
					}

					toRemove.add(curr);
				}
			}
		}

		if (toRemove == null) {
			return Collections.emptyList();
		}
		
		return toRemove;
	}
	
	/**
	 * Returns the published event, or null when none was sent. Nothing is checked if any event
	 * went out within the last timeout window: with a 120000 ms timeout and the last event at
	 * 1000000, a call at 1060000 compares against 940000 and returns at once.
	 */
	private ApplicationEvent sendRequiredEvents() {
		final long currentTime = timeSvc.nowMillis();
		long expiredTime = currentTime - ACTIVE_AGENT_TIMEOUT_MS;
    	if (lastChangedEvent.get() > expiredTime)
    		return null;	// recently sent an event
		
		// Pruning happens before the changed flag is read, so agents removed now are reported in
		// this same event.
		final Collection<ActiveAgent> pruned = pruneAgents(currentTime);
        if (hasChanged.getAndSet(false)) {
        	lastChangedEvent.set(currentTime);
        	// report the servers we have not heard from, if any were pruned
        	final Collection<ServerResource> prunedServers = extractPrunedResources(pruned);
        	// A plain change event is sent when nothing was pruned; otherwise the event carries
        	// the servers that stopped sending heartbeats.
        	final ApplicationEvent event = (ListUtil.size(prunedServers) <= 0)
        			? new ChangeActiveAgentsEvent(this)
        			: new PrunedActiveAgentsEvent(this, prunedServers);
        	return publishEvent(event);
    	}
        
    	// Check to see if we should send a sync request, which is to poll all the agents 
    	// for information.
    	expiredTime = currentTime - ACTIVE_AGENT_MODEL_CHECK_INTERVAL_MS;
    	// The sync check runs only when no event went out during the model-check interval.
    	// modelCheckAgents is called only in that case and returns false when it finds problems,
    	// and only then is a sync request published.
    	if ((lastChangedEvent.get() < expiredTime) && (!modelCheckAgents())) {
    		syncEventsSent.incrementAndGet();
    		lastChangedEvent.set(currentTime);
    		return publishEvent(new SyncAgentsRequestEvent(this));
    	}
    	
    	return null;
	}

	public boolean getHasChanged() {
		return hasChanged.get();
	}

	private void setChanged() {
		hasChanged.set(true);	// OK if more than once - no harm, just a bit of extra work
	}

	/**
	 * Handles one heartbeat: it creates and initializes an agent the first time a server is seen,
	 * or updates the existing one. It then lets sendRequiredEvents decide whether to prune and
	 * publish.
	 */
	public void mark(ServerResource agentResource,
						int currentBeat, Time senderTime, InsightAgentRuntimeState agentState) {
		ActiveAgent	agent;
		synchronized(agentMap) {
			agent = agentMap.get(agentResource);
		}
				
		if (agent == null) {
			synchronized (agentCreator) {
				// The creator is called under its own lock, so creation is serialized even when
				// heartbeats from different servers arrive at the same time.
				agent = agentCreator.createAgent(agentResource.getKey());
			}

			synchronized (agent) {
				agent.initialize(agentResource, agentState, currentBeat, senderTime);
			}
			
			addAgent(agentResource, agent);
			setChanged();	// OK if more than once - no harm, just a bit of extra work
		} else {
			synchronized (agent) {
				agent.update(agentState,currentBeat,senderTime);
			}
			
			// An existing agent only marks the state changed when its update leaves it needing a
			// sync with the dashboard.
			if (agent.requiresSync())
				setChanged();	// OK if more than once - no harm, just a bit of extra work
		}

		final ApplicationEvent event=sendRequiredEvents();
		if (event != null) {
			log.info("mark(" + agentResource.getLabel() + ") published " + event.getClass().getSimpleName());
		}
	}

	/**
	 * Checks every active agent for three problems: it needs a sync, its traces-per-minute exceed
	 * its share, or its collection settings differ from its own desired settings or from the
	 * global ones. Returns true only when no agent has a problem, and adds each problem found to
	 * the model-error count.
	 */
	boolean modelCheckAgents() {
		final int maxTPMPerAgent = calculateTracesPerAgent();
		Collection<String> problems=null;
		synchronized(timeoutList) {	// TODO May want to cycle through just a few agents per cycle instead
									// of ranging the entire list each time
			for (final ActiveAgent agent : timeoutList) {
				// TODO have the agent check itself
				synchronized(agent) {
					final InsightAgentRuntimeState agentConfig = agent.getConfig();
					// An agent without a config reports -1 here.
					final long agentTPM = (agentConfig != null) ? agentConfig.getMaxTracesSentPerMinute() : (-1L);
					
					// Check if agent needs to sync
					if (agent.requiresSync()) {
						problems = addProblem(problems, "AgentModelError[" + agent.getServerLabel() + "] is not synced with the dashboard");
					}
					
					// For example, with a limit of 1000 traces per minute and 3 agents, each
					// agent's share is 334, so an agent reporting 500 is flagged.
					if (agentTPM > maxTPMPerAgent) {
						problems = addProblem(problems, "AgentModelError[" + agent.getServerLabel() + "]"
											   		  + " TPM [" + agentTPM + "] is not correctly synchronized with dashboard"
											   		  + ": " + maxTPMPerAgent);
					}
					
					// Check to see if the desired settings and the current values match
					if (agent.collectionSettingsPending()
					 || agent.collectionSettingsPending(desiredGlobalSettings)) {
						problems = addProblem(problems, "AgentModelError[" + agent.getServerLabel() + "] agent settings differ from desired");
					}
				}
			}
		}
    
		final int numErrors=ListUtil.size(problems);
		if (numErrors > 0) {	// debug breakpoint
			modelErrors.addAndGet(numErrors);
			
			for (String err : problems) {
				log.warn(err);
			}
		}
		
		return (numErrors <= 0);
	}

	/**
	 * Sets one agent's own desired collection setting. The agent's lock is taken while the
	 * agentMap lock is held, so the agent cannot be replaced in the map during the update. Nothing
	 * is persisted, and an unknown server is only logged.
	 */
	public void setDesiredCollectionSetting(ServerResource agent, CollectionSettingName name, Serializable value) {
		final ActiveAgent	active;
		synchronized(agentMap) {
			active = agentMap.get(agent);
			if (active != null) {
				synchronized(active) {
					active.setDesiredCollectionSetting(name, value);
				}
			}
		}
		
		if (active != null) {	// debug breakpoint
			log.info("Setting desired collection setting " + name + " to " + value + " for agent " + agent.getLabel());
		} else {
			log.warn("setDesiredCollectionSetting(" + agent.getLabel() + ")[" + name + "=" + value + "] no such agent");
		}
	}
	
	public void unsetDesiredCollectionSetting(ServerResource agent, CollectionSettingName name) {
		final ActiveAgent	active;
		synchronized(agentMap) {
			active = agentMap.get(agent);
			if (active != null) {
				synchronized(active) {
					active.unsetDesiredCollectionSetting(name);
				}
			}
		}
		
		if (active != null) {	// debug breakpoint
			log.info("unsetDesiredCollectionSetting(" + agent.getLabel() + ")[" + name + "] done");			
		} else {
			log.warn("unsetDesiredCollectionSetting(" + agent.getLabel() + ")[" + name + "] no such agent");			
		}
	}

	public Map<CollectionSettingName, Serializable> getDesiredCollectionSetting() {
		synchronized(scheduler) {
			return desiredGlobalSettings.getCollectionProperties();
		}
	}

	/**
	 * Combines the global and local patterns under the local lock, so the local map is not changed
	 * while it is being read.
	 */
	public Map<String,Boolean> getDesiredTraceFilterExclusions() {
		synchronized(localExclusions) {
			return InsightConfig.getTraceFilterExclusions(globalExclusions, localExclusions);
		}
    }
	
	/**
	 * Adds a local exclusion pattern and queues its property write. Returns false when the pattern
	 * already exists globally or locally. Returns true once the pattern is in memory, even if
	 * queuing fails, which only happens when the queue is at capacity.
	 */
	public boolean addDesiredTraceFilterExclusion(String pattern) {
	    if (StringUtil.isEmpty(pattern)) {
	        throw new IllegalArgumentException("No pattern specified");
	    }
    
		// if already globally registered then no REALLY need to do anything
	    if (globalExclusions.containsKey(pattern)) {
			return false;
		}
	    
	    final KeyValPair<String,String>	changeEvent;
	    synchronized(localExclusions) {
			if (localExclusions.containsKey(pattern)) {
				return false;	// nothing to do
			}
			
			changeEvent = new KeyValPair<String,String>(InsightConfig.generateExclusionPatternKey(pattern), pattern);
			// The map is keyed by pattern with the generated property key as its value, while the
			// queued pair writes that key with the pattern as its value.
			localExclusions.put(changeEvent.getValue(), changeEvent.getKey());
	    }

	    if (!settingsQ.offer(Collections.singletonList(changeEvent))) {
	    	log.warn("setDesiredTraceFilterExclusion(" + pattern + ") failed to notify updating task");
	    } else {
	    	log.info("setDesiredTraceFilterExclusion(" + pattern + ")");
	    }
		
		return true;
	}

	/**
	 * Only local patterns can be removed. The stored property key is queued with a null value,
	 * which the update thread treats as a deletion from the file.
	 */
	public boolean removeDesiredTraceFilterExclusion(String pattern) {
	    if (StringUtil.isEmpty(pattern)) {
	        throw new IllegalArgumentException("No pattern specified");
	    }
	    

	    if (globalExclusions.containsKey(pattern)) {
			return false;	// cannot remove global pattern
		}

	    final String/*KEY*/	key;
	    synchronized(localExclusions) {
	    	key = localExclusions.remove(pattern);
	    	if (StringUtil.isEmpty(key))
	    		return false;
	    }
	    
	    if (!settingsQ.offer(Collections.singletonList(new KeyValPair<String,String>(key, null)))) {
	    	log.warn("removeDesiredTraceFilterExclusion(" + pattern + ") failed to notify updating task");
	    } else {
	    	log.info("removeDesiredTraceFilterExclusion(" + pattern + ")");
	    }
		
		return true;
	}

	public void setDesiredTraceFilterExclusions(Collection<String> excluded) {
		final Collection<KeyValPair<String,String>>	changeList;
		
		synchronized(localExclusions) {
			// InsightConfig works out the needed additions and removals against both maps and
			// returns them as one batch, so the file is rewritten once for the whole set.
			changeList = InsightConfig.updateTraceFilterExclusions(globalExclusions, localExclusions, excluded);
		}
		
		if (ListUtil.size(changeList) <= 0) 
			return;	// nothing new really registered
		
		if (!settingsQ.offer(changeList)) {
	    	log.warn("setDesiredTraceFilterExclusions(" + excluded + ") failed to notify update task");
		} else {
			log.info("setDesiredTraceFilterExclusions(" + excluded + ")");		
		}
	}

	public void setDesiredCollectionSetting(CollectionSettingName name, Serializable value) {
		log.info("Setting global desired collection setting " + name + " to " + value);
		
		// desiredGlobalSettings is replaced with the result of withCollectionSetting rather than
		// changed in place, and the swap is done under the scheduler lock that its readers also
		// take.
		synchronized(scheduler) {
			desiredGlobalSettings = desiredGlobalSettings.withCollectionSetting(name, value);
		}

		if (!notifySettingChange(name, value)) {
			log.warn("setDesiredCollectionSetting(" + name + ")[" + value + "] - failed to signal update");					
		}
	}

	public void unsetDesiredCollectionSetting(CollectionSettingName name) {
		// prev is read before the lock is taken and compared by reference afterwards; it only
		// controls whether the removal is logged.
		final InsightAgentRuntimeState prev=desiredGlobalSettings;
		synchronized(scheduler) {
			desiredGlobalSettings = desiredGlobalSettings.withoutCollectionSetting(name);
		}

		if (prev != desiredGlobalSettings) {	// debug breakpoint
			log.info("unsetDesiredCollectionSetting(" + name + ")");
		}
		
        if (!notifySettingChange(name, null)) {	// debug breakpoint
        	log.warn("unsetDesiredCollectionSetting(" + name + ") - failed to signal removal");
        }
	}
	
	/**
	 * Queues a single global.<setting key> property; the value goes through safeToString, and the
	 * update thread deletes the key when the resulting string is empty.
	 */
	private boolean notifySettingChange(CollectionSettingName name, Serializable value) {
		final Collection<KeyValPair<String,String>>	changeList=
				Collections.singletonList(
						new KeyValPair<String,String>(getGlobalPropertyName(name), StringUtil.safeToString(value)));
		return settingsQ.offer(changeList);
	}

	//TODO: Allow this to be called without control thread
	public CollectionSettingGroups getDesiredCollectionSettings() {
		final CollectionSettingsElection	election=new CollectionSettingsElection();
				
		//Get the local settings for each agent, and add these to the election
		for (final ActiveAgent agent : getActiveAgents()) {
			final Map<CollectionSettingName, Serializable> settings = agent.getDesiredCollectionSettings();
			for (final CollectionSettingName name : settings.keySet())
				election.vote(agent.getServer(), name, settings.get(name));

			if (settings.isEmpty())
				election.addUniqueAgent(agent.getServer());
		}
			
		//Get the dashboards global settings, and add this to the election
		final Map<CollectionSettingName, Serializable>	globals;
		synchronized(scheduler) {
			globals = desiredGlobalSettings.getCollectionProperties();
		}
			
		election.forceGlobalSettings(globals);
		election.tally();
			
		return election;
	}

	//TODO: Allow this to be called without control thread
	public CollectionSettingGroups getCollectionSettings() {
		CollectionSettingsElection	election=new CollectionSettingsElection();
		
		for (final ActiveAgent agent : getActiveAgents()) {
			final Map<CollectionSettingName, Serializable> settings = agent.getCollectionSettings();
			if ((settings == null) || settings.isEmpty()) {
				election.addUniqueAgent(agent.getServer());
			} else {
				for (final CollectionSettingName name : settings.keySet()) {
					election.vote(agent.getServer(), name, settings.get(name));
				}
			}
		}

		election.tally();

		return election;
	}

	/**
	 * Splits the global traces-per-minute limit evenly across active agents, rounding up. For
	 * example, 1000 across 3 agents gives 334, and with no agents the whole 1000 is returned.
	 */
	public int calculateTracesPerAgent() {
		int currentNumberOfAgents;
		synchronized(timeoutList) {
			currentNumberOfAgents = timeoutList.size();
		}

		if (currentNumberOfAgents <= 0) {
			currentNumberOfAgents = 1; // avoid division by zero
		}
		
	    return (int) Math.ceil((double)config.getMaxTracesReceivedPerMinute() / currentNumberOfAgents);
	}
	
	/**
	 * Prunes disconnected agents and returns a snapshot copy of the
	 * currently active agents.
	 * <P>
	 * You are guaranteed a NON null Map object.
	 * 
	 * @return The active agent map. The key is the ServerResource and the value
	 * is the matching {@link ActiveAgent}.
	 */
	public Map<ServerResource, ActiveAgent> getActiveAgentMap() {
		pruneAgents(timeSvc.nowMillis());
		
		synchronized(agentMap) {
			// The empty result is an immutable shared map, while a non-empty result is a new
			// HashMap that callers may modify.
			if (agentMap.isEmpty()) {
				return Collections.emptyMap();
			}
			return new HashMap<ServerResource, ActiveAgent>(agentMap);
		}
	}

	/**
	 * Prunes disconnected agents and returns a snapshot copy of the
	 * currently active agents.
	 * <P>
	 * You are guaranteed a NON null List object.
	 * 
	 * @return The currently active agents
	 */
	public List<ActiveAgent> getActiveAgents() {
		// Like getActiveAgentMap, this prunes first, and the empty case returns an immutable list.
		pruneAgents(timeSvc.nowMillis());

		synchronized(timeoutList) {
			if (timeoutList.isEmpty()) {
				return Collections.emptyList();
			}
			return new ArrayList<ActiveAgent>(timeoutList);
		}
	}

	public String getGroupPrefix() {
		return STATS_GROUP_PREFIX;
	}

	/**
	 * Exports each numeric runtime property as agent/<label>/<key> plus the totals under the
	 * agents prefix. Agents without runtime state still count toward agents/count.
	 */
	public List<ApplicationStat> getStats() {
		final List<ApplicationStat>	stats=new LinkedList<ApplicationStat>();
		long count=0;
		for (final ActiveAgent agent : getActiveAgents()) {
			count++;
			final InsightAgentRuntimeState runtime=agent.getConfig();
			if (runtime == null)
				continue;	// OK if state not yet initialized
			
			final Map<String,? extends Serializable> properties=runtime.getProperties();
			for (final Map.Entry<String,? extends Serializable> entry : properties.entrySet()) {
				final Object val=entry.getValue();
				if (val instanceof Number) {
					stats.add(new ApplicationStat("agent/" + agent.getServerLabel()+ "/" + entry.getKey(), ((Number) val).longValue()));
				} // else not a numeric value
			}
		}

		// emit the agent count as well
        stats.add(new ApplicationStat(STATS_GROUP_PREFIX + "/count", count));
        stats.add(new ApplicationStat(STATS_GROUP_PREFIX + "/disconnects", disconnects.get()));
        stats.add(new ApplicationStat(STATS_GROUP_PREFIX + "/connects", connects.get()));
        stats.add(new ApplicationStat(STATS_GROUP_PREFIX + "/model-errors", modelErrors.get()));
        stats.add(new ApplicationStat(STATS_GROUP_PREFIX + "/sync-events", syncEventsSent.get()));
        
		return stats;
	}
	
    /**
     * Loads pattern-to-key exclusions through InsightConfig and logs each one with the given scope
     * name.
     */
    private Map<String, String> loadExclusionFilters(final String type, final Properties patternsProps) {
	    final Map<String,String> exclusionsMap=InsightConfig.loadExclusionFilters(patternsProps);
	    if (MapUtil.size(exclusionsMap) > 0) {
	    	for (Map.Entry<String,String> ee : exclusionsMap.entrySet()) {
	    		log.info("loadExclusionFilters(" + type + ") " + ee.getValue() + ": " + ee.getKey());
	    	}
	    }
	    
	    return exclusionsMap;
	}

	/**
	 * Creates the problem list lazily, so it stays null when no agent has a problem.
	 */
	private static Collection<String> addProblem(Collection<String> cur, String msg) {
		final Collection<String>	result=(cur == null) ? (new LinkedList<String>()) : cur;
		result.add(msg);
		return result;
	}

	private static List<ServerResource> extractPrunedResources(Collection<? extends ActiveAgent> pruned) {
		if (ListUtil.size(pruned) <= 0)
			return Collections.emptyList();
		
    	final List<ServerResource>	result=new ArrayList<ServerResource>(pruned.size());
    	for (final ActiveAgent agent : pruned) {
    		result.add(agent.getServer());
    	}
    	
    	return result;
	}
	
	/**
	 * Builds the initial global settings, ordered by setting key. It throws IllegalStateException
	 * if two property names resolve to the same setting, and returns an empty map when nothing
	 * matches.
	 */
	static Map<CollectionSettingName,Serializable> fromPropertySource(NamedPropertySource prop) throws IllegalStateException {
		final Collection<String>	curSettings=prop.getPropertyNames();
		if (ListUtil.size(curSettings) <= 0) {
			return Collections.emptyMap();
		}
		
	    Map<CollectionSettingName,Serializable> result=null;
	    for (final String propName : curSettings) {
	        final CollectionSettingName name=getGlobalCollectionSettings(propName);
	        if (name == null) {
	        	continue;
	        }
	        
	        final String setting=prop.getProperty(propName);
	        if (StringUtil.isEmpty(setting)) {
	        	continue;
	        }

	        if (result == null) {
	            result = new TreeMap<CollectionSettingName,Serializable>(CollectionSettingName.BY_KEY_COMPARATOR);
	        }

	        // The raw string is turned into a typed value by the registry before it is stored.
	        final Serializable value=CollectionSettingsRegistry.getTyped(setting);
	        final Serializable prev=result.put(name, value);
	        if (prev != null) {
	            throw new IllegalStateException("Multiple settings for " + name + ": " + value + " / " + prev);
	        }
	    }

	    if (result == null) {
	    	result = Collections.emptyMap();
	    }
	    
	    return result;
	}

	/**
	 * Accepts only names of the form global.<key>, so global.foo gives the key foo, while global,
	 * globalfoo and an empty name give null. The key is then looked up as a setting name.
	 */
	static CollectionSettingName getGlobalCollectionSettings(String propName) {
		if (StringUtil.isEmpty(propName)
		 || (!propName.startsWith("global"))
		 || (propName.length() <= "global".length())
		 || (propName.charAt("global".length()) != '.')) {
			return null;
		}
		
		final String	subKey=propName.substring("global".length() + 1);
		return CollectionSettingName.getCollectionSettings(subKey);
	}

	/**
	 * Inverse of getGlobalCollectionSettings: it builds the property name that
	 * handleSettingChangeEvent writes for a setting.
	 */
	static String getGlobalPropertyName(CollectionSettingName name) {
		if (name == null)
			return null;
		
		return "global." + name.getCollectionSettingsKey();
	}
	
	/**
	 * Lets the repository create agents without a bean factory; the second constructor takes any
	 * implementation.
	 */
	public interface AgentCreator {
	    ActiveAgent createAgent(ResourceKey key);
	}
 
    public static class BeanFactoryAgentCreator implements AgentCreator {
        private final BeanFactory factory;

        public BeanFactoryAgentCreator(BeanFactory beanFactory) {
            factory = beanFactory;
        }

        /**
         * Ignores the key. Each call fetches the resource repo and time service beans again and
         * returns a new ActiveAgent built from them.
         */
        @Override
        public ActiveAgent createAgent(ResourceKey key) {
            final ResourceRepo repo =
                    factory.getBean(ResourceRepo.class);
            final NanoTimeService svc =
                    factory.getBean(NanoTimeService.class);
            return new ActiveAgent(repo, svc);
        }
    }
}
