/*
 * Tests the agent's heartbeat with the JMX receiver from AgentTestSupport: a beat that finds no
 * transport, a config sync from the dashboard applied to the settings registry and the local
 * properties file, the properties sync the next beat then sends without the excluded property, the
 * same sync arriving as a transport reply, and the name and pattern filters for sensitive
 * properties. The tests share the heartbeater, the settings registry and RECEIVED, and read the
 * last matching item, so each checks its own latest data.
 */
package com.velrerix.insight.agent.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velrerix.insight.AgentTestSupport;
import com.velrerix.insight.InsightAgentClassloadingHelper;
import com.velrerix.insight.InsightAgentClassloadingHelper.LifecycleEvent;
import com.velrerix.insight.agent.dispatch.data.HeartbeatCollectionData;
import com.velrerix.insight.agent.dispatch.data.SyncAgentConfigCollectionData;
import com.velrerix.insight.agent.dispatch.data.SyncAgentPropertiesCollectionData;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportProvider;
import com.velrerix.insight.agent.dispatch.transport.impl.AbstractAgentHeartbeatProviderTransport;
import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.plugin.CollectionSettingName;
import com.velrerix.insight.intercept.plugin.CollectionSettingsRegistry;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.resource.ResourceProperties.PropertyValue;
import com.velrerix.insight.resource.SensitiveResourcePropertiesFilter;
import com.velrerix.insight.util.KeyValPair;
import com.velrerix.insight.util.props.PropertiesUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class HeartbeatTest {
    private static final ApplicationName APP = ApplicationName.valueOf("localhost", "petclinic");
    private static final CollectionSettingName SETTING = new CollectionSettingName("depth", "test-plugin");

    @BeforeClass
    public static void startDashboard() {
        AgentTestSupport.init();
    }

    @Test
    public void startedAppBeatsTheStateAndAConfigSyncUpdatesSettingsLocalFileAndFilteredProperties() throws Exception {
        // Starting an application starts the heartbeater, as the next assertion checks.
        InsightAgentClassloadingHelper.getInstance().notifyApplicationLifecycle(APP, LifecycleEvent.START);
        DispatchAgentHeartbeater heartbeater = DispatchAgentHeartbeater.getInstance();
        assertTrue(heartbeater.isRunning());
        try {
            CollectionDataTransportProvider provider = heartbeater.provider;
            // A provider that returns no transport stands for a dashboard that cannot be reached,
            // so this beat goes nowhere.
            heartbeater.provider = () -> null;  // the dashboard is not up yet
            heartbeater.run();
            heartbeater.provider = provider;
            // With the real provider back, this beat reaches the receiver and, per the assertion
            // message, carries the state the failed beat could not send.
            heartbeater.run();
            ServerName server = DispatchConfiguration.getInstance().getServerName();
            assertEquals(server, last(HeartbeatCollectionData.class).getServer());
            assertNotNull("the state of a failed beat goes with the next", last(HeartbeatCollectionData.class).getConfig());

            // Sends the dashboard's config: at most 123 traces a minute, java.pid as the excluded
            // property, and 7 for SETTING on this server.
            AgentTestSupport.RECEIVER.sendCollectedData(sync(server, 123L, 7L));
            assertEquals(7L, CollectionSettingsRegistry.getInstance().get(SETTING));
            // The sync is also written to the local properties file, with the setting's value as
            // the string "7".
            Properties local = PropertiesUtil.loadFromFile(ConfigUtils.getInstance().getLocalPropsFile());
            assertEquals("java.pid", local.getProperty(SensitiveResourcePropertiesFilter.EXCLUDED_PROPS_SETTING.getCollectionSettingsKey()));
            assertEquals("7", local.getProperty(SETTING.getCollectionSettingsKey()));

            // Counted before the beat, so the next assertion shows that this one beat sent exactly
            // one properties sync.
            int syncs = AgentTestSupport.received(SyncAgentPropertiesCollectionData.class).size();
            heartbeater.run();
            assertEquals(123L, last(HeartbeatCollectionData.class).getConfig().getMaxTracesSentPerMinute());
            assertEquals(syncs + 1, AgentTestSupport.received(SyncAgentPropertiesCollectionData.class).size());
            Map<String,PropertyValue> props = last(SyncAgentPropertiesCollectionData.class).getProperties();
            // java.pid is the excluded property from the sync, so it is left out while others such
            // as java.maxMemory still go.
            assertFalse(props.containsKey("java.pid"));
            assertTrue(props.containsKey("java.maxMemory"));
        } finally {
            // Shutting the application down in finally keeps a failed check from leaving it
            // started for other tests.
            InsightAgentClassloadingHelper.getInstance().notifyApplicationLifecycle(APP, LifecycleEvent.SHUTDOWN);
        }
        assertTrue("the agent's own heartbeat serves every application", heartbeater.isRunning());
        heartbeater.stop();
    }

    @Test
    public void aConfigSyncInATransportReplyIsAppliedAndItsStateGoesWithTheNextBeat() throws Exception {
        // var keeps the anonymous class's own type, so replyAndBeat can be called on it.
        var transport = new AbstractAgentHeartbeatProviderTransport() {
            @Override
            protected void sendAccumulatedMessages(ServerName name, String label, List<Serializable> messages) {
                // nothing goes out here
            }

            List<Serializable> replyAndBeat(Serializable reply) throws IOException {
                // The reply is handled as if it came back from the dashboard; the beat right after
                // must already reflect it.
                handleData(reply);
                helper.beat(this);
                // The test expects the heartbeat as the first of the returned messages.
                return drainMessages();
            }
        };
        transport.start();
        try {
            // 321 and 8 differ from the first test's 123 and 7, so the checks cannot pass on state
            // left from it.
            List<Serializable> beat = transport.replyAndBeat(sync(DispatchConfiguration.getInstance().getServerName(), 321L, 8L));
            assertEquals(8L, CollectionSettingsRegistry.getInstance().get(SETTING));
            assertEquals(321L, ((HeartbeatCollectionData) beat.get(0)).getConfig().getMaxTracesSentPerMinute());
        } finally {
            transport.stop();
        }
    }

    @Test
    public void sensitivePropertiesGoByExactNameOrWholePatternFromACopy() {
        ResourceProperties props = new ResourceProperties(ServerName.valueOf("srv").makeKey());
        // db.password and password.hint try the pattern, java.pid the name, and db.user matches
        // neither.
        for (String name : new String[] { "db.password", "password.hint", "db.user", "java.pid" }) {
            props.setProperty(name, "x", false);
        }
        // The pattern must match a whole name: ".*password" removes db.password but not
        // password.hint, and the name filter then removes java.pid.
        ResourceProperties filtered = SensitiveResourcePropertiesFilter.filterByNamedProperty(
                SensitiveResourcePropertiesFilter.filterByPropertyPattern(props, Collections.singletonList(Pattern.compile(".*password"))),
                Collections.singletonList("java.pid"));
        // The expected order is alphabetical, not the order in which the properties were set.
        assertEquals(Arrays.asList("db.user", "password.hint"), new ArrayList<String>(filtered.getPropertiesNames()));
        // The source still has all four properties, so filtering did not change it.
        assertEquals(4, props.size());
    }

    private static SyncAgentConfigCollectionData sync(ServerName server, long maxTraces, long setting) {
        // Besides the server and its setting, the sync names the dashboard, has an empty list and
        // an empty final map, and excludes java.pid.
        return new SyncAgentConfigCollectionData(server, "dashboard", Collections.<String>emptyList(), maxTraces,
                Collections.singletonMap(SensitiveResourcePropertiesFilter.EXCLUDED_PROPS_SETTING, "java.pid"),
                Collections.singletonMap(server, Collections.singletonList(new KeyValPair<CollectionSettingName,Serializable>(SETTING, setting))),
                Collections.<String,Serializable>emptyMap());
    }

    private static <T> T last(Class<T> type) {
        List<T> data = AgentTestSupport.received(type);
        // With nothing of that type received, get(-1) throws IndexOutOfBoundsException and the
        // test fails.
        return data.get(data.size() - 1);
    }
}
