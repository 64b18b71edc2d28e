package com.velrerix.insight.agent.dispatch;

import com.velrerix.insight.InsightAgentPluginsHelper;
import com.velrerix.insight.agent.config.InsightAgentConfigFactory;
import com.velrerix.insight.agent.dispatch.data.PingCollectionData;
import com.velrerix.insight.agent.dispatch.encode.Decoder;
import com.velrerix.insight.agent.dispatch.encode.Encoder;
import com.velrerix.insight.agent.dispatch.encode.EncoderFactory;
import com.velrerix.insight.agent.dispatch.transform.EncodingTransformerFactory;
import com.velrerix.insight.agent.dispatch.transform.impl.ObjectTransformingEncoderFactory;
import com.velrerix.insight.agent.dispatch.transform.impl.StreamTransformingEncoderFactory;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransport;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportFactory;
import com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportProvider;
import com.velrerix.insight.agent.resource.ServerResourceLabelMaker;
import com.velrerix.insight.config.DispatchAgentSystemInformation;
import com.velrerix.insight.config.InsightVersion;
import com.velrerix.insight.intercept.plugin.InsightPluginDescriptorParser;
import com.velrerix.insight.intercept.plugin.PluginDescriptor;
import com.velrerix.insight.intercept.server.DefaultContainerInformationProvider;
import com.velrerix.insight.intercept.server.ServerName;
import com.velrerix.insight.resource.ResourceProperties;
import com.velrerix.insight.resource.ResourcePropertiesFactory;
import com.velrerix.insight.util.ClassUtil;
import com.velrerix.insight.util.ExceptionUtils;
import com.velrerix.insight.util.KeyValPair;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.system.AggregatingSystemInformation;
import com.velrerix.insight.util.system.BasicNetworkSystemInformation;
import com.velrerix.insight.util.system.EnvironmentSystemInformation;
import com.velrerix.insight.util.system.MetaSystemInformation;
import com.velrerix.insight.util.system.RuntimeSystemInformation;
import com.velrerix.insight.util.system.SystemInformation;
import com.velrerix.insight.util.system.SystemPropertiesSystemInformation;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UnknownFormatConversionException;

/**
 * A &quot;global&quot; (i.e., JVM in this context) repository for context
 * information of the current Insight dispatcher
 */
public final class DispatcherContext implements CollectionDataTransportProvider {
    /**
     * Holder idiom: the single instance is built on the first getInstance call, and the JVM's
     * class initialization makes that thread safe without locking.
     */
    private static final class LazyFieldHolder {
        private static final DispatcherContext INSTANCE = new DispatcherContext();
    }

    public static final DispatcherContext getInstance() {
        return LazyFieldHolder.INSTANCE;
    }

    /**
     * Factory caches are keyed by URI scheme, so two URIs that share a scheme get the same factory
     * instance; the first URI seen is the one stored in that factory.
     */
    private static final Map<URI, EncoderFactory> encodersMap =
            new TreeMap<URI, EncoderFactory>(StringUtil.BY_SCHEME_COMPARATOR);
    private static final Map<URI, CollectionDataTransportFactory> transportsMap =
            new TreeMap<URI, CollectionDataTransportFactory>(StringUtil.BY_SCHEME_COMPARATOR);
    /**
     * Transformer names are compared case-insensitively, so "GZIP" and "gzip" map to one cached
     * factory.
     */
    private static final Map<String, EncodingTransformerFactory> transformersMap =
            new TreeMap<String, EncodingTransformerFactory>(String.CASE_INSENSITIVE_ORDER);

    private final DispatchConfiguration	dispatchConfig;
    // all the below are initialized on-demand with accompanying locks
    private volatile CollectionDataTransportFactory transportFactory;
    private volatile CollectionDataTransport transport;
    private volatile Encoder encoder;
    private volatile Decoder decoder;
    private volatile EncoderFactory encoderFactory;
    // configuration values cached on-demand
    private volatile BasicNetworkSystemInformation netInfo;
    private volatile InsightVersion buildInfo;
    private volatile SystemInformation sysInfo;
    private volatile ResourceProperties serverProps;
    private volatile InsightVersion insightVersion;
    private volatile String serverLabel;
    private volatile List<KeyValPair<File,PluginDescriptor>> pluginSet;
    private final Object transportLock = new Object();
    private final Object encoderLock = new Object();
    private final Object configLock = new Object();

    /**
     * DispatchConfiguration must return a non-null instance, otherwise building the singleton
     * throws IllegalStateException.
     */
    private DispatcherContext() {
        this(DispatchConfiguration.getInstance());
    }

    private DispatcherContext(DispatchConfiguration config) {
        dispatchConfig = config;
        if (config == null)
            throw new IllegalStateException("Missing configuration instance");
    }

    /**
     * Creates and sends an &quot;empty&quot; ping (without any meta-data though)
     * @param message A message to transmit within the ping
     * @return The actual {@link com.velrerix.insight.agent.dispatch.data.PingCollectionData}
     * instance that was sent. May be useful for debugging in order to ensure correctness
     * of data items
     * @throws IOException if failed to send data via the transport
     */
    public PingCollectionData sendPing(String message) throws IOException {
        // The transport is resolved before the ping data is built, so a transport failure surfaces
        // as a RuntimeException rather than an IOException.
        final CollectionDataTransport tx = getCollectionDataTransport();
        final PingCollectionData data = new PingCollectionData(getServerName(), getServerLabel(), message);
        try {
            tx.sendCollectedData(data);
        } catch (RuntimeException e) {
            // Runtime failures from the transport are turned into IOException carrying only the
            // exception type and message, so the original stack trace is not kept.
            throw new IOException("Failed(" + e.getClass().getSimpleName() + ")"
                                + " to send ping=" + message
                                + ": " + e.getMessage());
        }

        return data;
    }

    /**
     * @return {@link com.velrerix.insight.config.InsightVersion} instance
     * built from the dispatcher .jar file
     */
    public InsightVersion getBuildInfo() {
        synchronized(configLock) {
            if (buildInfo == null) {
                try {
                    buildInfo = new InsightVersion(getClass());
                } catch (Exception e) {
                    // On any failure the placeholder is cached, so building it is never retried.
                    buildInfo = InsightVersion.PLACEHOLDER;
                }
            }

            return buildInfo;
        }
    }

    /**
     * @return {@link InsightVersion} instance built from the dispatcher
     * classes - an empty version if none available
     */
    public InsightVersion getInsightVersion() {
        synchronized(configLock) {
            if (insightVersion == null) {
                try {
                    insightVersion = new InsightVersion(getClass());
                } catch (Exception e) {
                    // A failure here falls back to an empty version and caches it, so later calls
                    // do not retry.
                    insightVersion = new InsightVersion(Collections.emptyMap());
                }
            }

            return insightVersion;
        }
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transport.CollectionDataTransportProvider#getCollectionDataTransport()
     */
    @Override
    public CollectionDataTransport getCollectionDataTransport() {
        // The transport is created at most once; if creating it fails nothing is cached and the
        // next call tries again.
        synchronized(transportLock) {
            if (transport == null) {
                try {
                    final CollectionDataTransportFactory factory = getCollectionDataTransportFactory();
                    transport = factory.createCollectionDataTransport();
                } catch (Exception e) {
                    throw ExceptionUtils.toRuntimeException(e, true);
                }
            }

            return transport;
        }
    }

    /**
     * @return A {@link String} containing the server label built from the
     * {@link com.velrerix.insight.intercept.server.ServerName} and the
     * dispatcher's {@link com.velrerix.insight.resource.ResourceProperties}
     */
    public String getServerLabel() {
        // All lazily cached configuration values share configLock. A getter may call another
        // getter under the same lock, which works because Java monitors are reentrant.
        synchronized(configLock) {
            if (serverLabel == null) {
                final ServerName serverName = getServerName();
                final ResourceProperties props = getDispatcherResourceProperties();
                serverLabel = ServerResourceLabelMaker.createServerLabel(serverName, props);
            }

            return serverLabel;
        }
    }

    /**
     * @return The dispatcher's {@link ResourceProperties} IAW the associated
     * {@link ResourcePropertiesFactory#DEFAULT} instance which knows how to
     * map some of the {@link SystemInformation} properties
     */
    public ResourceProperties  getDispatcherResourceProperties() {
        synchronized(configLock) {
            if (serverProps == null) {
                final ServerName serverName = getServerName();
                final SystemInformation info = getDispatcherSystemInformation();
                // This getter calls getDispatcherSystemInformation, which goes on to
                // getBasicNetworkSystemInformation. That one takes transportLock and encoderLock
                // while configLock is held, so lock order is config, then transport, then encoder.
                serverProps = ResourcePropertiesFactory.DEFAULT.createServerPropertiesFromSystemInformation(serverName, info);
            }

            return serverProps;
        }
    }

    /**
     * @return The dispatcher's {@link ServerName}
     */
    public ServerName getServerName() {
        return dispatchConfig.getServerName();
    }

    /**
     * @return {@link SystemInformation} instance used to represent the &quot;system&quot;
     * in which the dispatcher is running. This is an {@link AggregatingSystemInformation}
     * instance which aggregates the following examples:
     * <UL>
     * <LI>{@link EnvironmentSystemInformation}</LI>
     * </UL>
     */
    public SystemInformation getDispatcherSystemInformation() {
        synchronized(configLock) {
            if (sysInfo == null) {
                sysInfo = new AggregatingSystemInformation(
                        EnvironmentSystemInformation.getInstance(),
                        SystemPropertiesSystemInformation.getInstance(),
                        RuntimeSystemInformation.getInstance(),
                        DefaultContainerInformationProvider.getInstance(),
                        getBasicNetworkSystemInformation(),
                        new MetaSystemInformation(), new DispatchAgentSystemInformation(getInsightVersion()));
            }

            return sysInfo;
        }
    }

    /**
     * @return A {@link BasicNetworkSystemInformation} that represents
     * the network information of this agent
     */
    public BasicNetworkSystemInformation getBasicNetworkSystemInformation() {
        synchronized(configLock) {
            if (netInfo == null) {
                final CollectionDataTransportFactory factory = getCollectionDataTransportFactory();
                // A network-aware transport takes its network details from its own URI; otherwise
                // they come from the agent configuration.
                if (factory.isNetworkAware())
                    netInfo = new BasicNetworkSystemInformation(factory.getTransportURI());
                else
                    netInfo = InsightAgentConfigFactory.resolveNetworkSystemInformation(dispatchConfig.getInsightAgentConfig());
            }

            return netInfo;
        }
    }

    public List<KeyValPair<File,PluginDescriptor>> getPluginSet() {
        synchronized(configLock) {
            if (pluginSet == null) {
                final InsightAgentPluginsHelper helper = DispatchConfiguration.resolveInsightAgentPluginsHelper();
                pluginSet = Collections.unmodifiableList(InsightPluginDescriptorParser.extractPluginSet(helper.getPluginFiles()));
            }

            return pluginSet;
        }
    }

    /**
     * The encoder factory is attached while transportLock is held, which makes this method take
     * transportLock and then encoderLock. If attaching it throws, the transport factory stays
     * cached without an encoder factory.
     */
    public CollectionDataTransportFactory getCollectionDataTransportFactory() {
        synchronized(transportLock) {
            if (transportFactory == null) {
                try {
                    transportFactory = getCollectionDataTransportFactory(dispatchConfig.getTransportURI());
                    transportFactory.setEncoderFactory(getEncoderFactory());
                } catch (Exception e) {
                    throw ExceptionUtils.toRuntimeException(e, true);
                }
            }

            return transportFactory;
        }
    }

    /**
     * Encoder and decoder are each created once from the cached encoder factory and reused for
     * every later call.
     */
    public Encoder getEncoder() {
        synchronized(encoderLock) {
            if (encoder == null) {
                final EncoderFactory factory = getEncoderFactory();
                encoder = factory.createEncoder();
            }

            return encoder;
        }
    }

    public Decoder getDecoder() {
        synchronized(encoderLock) {
            if (decoder == null) {
                final EncoderFactory factory = getEncoderFactory();
                decoder = factory.createDecoder();
            }

            return decoder;
        }
    }

    public EncoderFactory getEncoderFactory() {
        synchronized(encoderLock) {
            if (encoderFactory == null) {
                try {
                    encoderFactory = getEncoderFactory(dispatchConfig.getEncoderURI());
                } catch (Exception e) {
                    throw ExceptionUtils.toRuntimeException(e, true);
                }
            }

            return encoderFactory;
        }
    }

    /**
     * @param transportURI The {@link URI} for the transport
     * @param encoderURI The encoding scheme {@link URI} to use
     * @return A {@link KeyValPair} for the transport factory and encoder factory
     * @throws ClassNotFoundException if failed to find suitable factory
     * @throws InstantiationException if failed to instantiate factory
     * @throws IllegalAccessException if failed to access factory creation methods
     */
    public static KeyValPair<CollectionDataTransportFactory,EncoderFactory> initializeTransport(URI transportURI, URI encoderURI)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // The encoder factory is resolved before the transport factory, so a bad encoder URI fails
        // before any transport factory is created or cached.
        final EncoderFactory encoderFactory = getEncoderFactory(encoderURI);
        final CollectionDataTransportFactory transportFactory = getCollectionDataTransportFactory(transportURI);
        // The transport factory is cached per scheme, so setting its encoder factory here also
        // changes it for every other holder of that factory.
        transportFactory.setEncoderFactory(encoderFactory);
        return new KeyValPair<CollectionDataTransportFactory,EncoderFactory>(transportFactory, encoderFactory);
    }

    /**
     * @param uri The {@link URI} for the transport
     * @return {@link CollectionDataTransportFactory} instance - cached per {@link URI} scheme
     * @throws ClassNotFoundException if failed to find suitable factory
     * @throws InstantiationException if failed to instantiate factory
     * @throws IllegalAccessException if failed to access factory creation methods
     */
    public static CollectionDataTransportFactory getCollectionDataTransportFactory(URI uri)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        synchronized(transportsMap) {
            CollectionDataTransportFactory factory = transportsMap.get(uri);
            if (factory == null) {
                factory = createDerivedInstance(uri, CollectionDataTransportFactory.class);
                factory.setTransportURI(uri);
                transportsMap.put(uri, factory);
            }

            return factory;
        }
    }

    /**
     * @param uri The {@link URI} for the encoder scheme
     * @return {@link EncoderFactory} instance - cached per {@link URI} scheme
     * @throws ClassNotFoundException if failed to find suitable factory
     * @throws InstantiationException if failed to instantiate factory
     * @throws IllegalAccessException if failed to access factory creation methods
     */
    public static EncoderFactory getEncoderFactory(URI uri) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        synchronized(encodersMap) {
            EncoderFactory factory = encodersMap.get(uri);
            if (factory == null) {
                factory = createEncoderFactory(uri);
                encodersMap.put(uri, factory);
            }

            return factory;
        }
    }

    /**
     * @param uri An {@link URI} representing the encoder and transformations required -
     * e.g., <code>xml+gzip+zip</code>
     * @return The {@link EncoderFactory} representing the specified &quot;pipeline&quot;
     * @throws ClassNotFoundException if failed to find suitable factory
     * @throws InstantiationException if failed to instantiate factory
     * @throws IllegalAccessException if failed to access factory creation methods
     */
    static EncoderFactory createEncoderFactory(URI uri) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        final String scheme = uri.getScheme();
        EncoderFactory factory;

        // A '+' at index 0 fails this test and falls to the single-scheme branch. For
        // "xml+gzip+zip", comps is [xml, gzip, zip]: "xml" names the base encoder and gzip, then
        // zip, are transformers applied in that order.
        if (scheme.indexOf('+') > 0) {
            final String[] comps = scheme.split("\\+");
            // This is reached only when split drops empty trailing parts, as with "xml+", which
            // leaves a single component.
            if (comps.length <= 1)
                throw new InstantiationException("Bad combined factory URI: " + uri);

            final EncoderFactory encoderFactory = createDerivedInstance(comps[0], uri, EncoderFactory.class);
            encoderFactory.setEncoderURI(uri);

            // instantiate all pipe-lining factories
            final List<EncodingTransformerFactory> xformers = new ArrayList<EncodingTransformerFactory>(comps.length - 1);
            for (int index=1; index < comps.length; index++) {
                final EncodingTransformerFactory xformer = createEncodingTransformerFactory(comps[index], uri);
                xformers.add(xformer);
            }

            // The kind of wrapper is chosen by whether the base encoder works on streams or on
            // objects.
            if (encoderFactory.isStreamFactory())
                factory = new StreamTransformingEncoderFactory(encoderFactory, xformers);
            else
                factory = new ObjectTransformingEncoderFactory(encoderFactory, xformers);
        } else {
            factory = createDerivedInstance(scheme, uri, EncoderFactory.class);
        }

        // The wrapper, or the single factory, takes the full URI; on the combined path the base
        // encoder was given the same URI just before.
        factory.setEncoderURI(uri);
        return factory;
    }

    /**
     * Transformers are cached by name alone, so the first URI that uses a transformer is the one
     * it keeps.
     */
    static EncodingTransformerFactory createEncodingTransformerFactory(final String scheme, final URI uri)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        synchronized(transformersMap) {
            EncodingTransformerFactory factory = transformersMap.get(scheme);
            if (factory == null) {
                factory = createDerivedInstance(scheme, uri, EncodingTransformerFactory.class);
                factory.setTransformerURI(uri);
                transformersMap.put(scheme, factory);
            }

            return factory;
        }
    }

    static <O> O createDerivedInstance(URI uri, Class<O> baseClass)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        return createDerivedInstance(uri.getScheme(), uri, baseClass);
    }

    static <O> O createDerivedInstance(String uriScheme, URI uri, Class<O> baseClass)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // The scheme is lower-cased and '+' becomes '.', so the scheme doubles as a sub-package
        // path.
        final String scheme=uriScheme.toLowerCase().replace('+', '.');
        final int prefixPos=scheme.lastIndexOf('.');
        // A leading or trailing '.' would give an empty package segment or class prefix, so such
        // schemes are rejected. An empty scheme fails later, when its first character is read.
        if ((prefixPos == 0) || (prefixPos >= (scheme.length()-1)))
            throw new UnknownFormatConversionException(scheme);

        // class name is <base package>.impl.<scheme>.<Capitalized last scheme part><base class simple name>
        final String prefix=(prefixPos < 0) ? scheme : scheme.substring(prefixPos+1);
        final Package basePackage=baseClass.getPackage();
        // Example: scheme "xml" with base class EncoderFactory gives <package of
        // EncoderFactory>.impl.xml.XmlEncoderFactory. Scheme "a.b" gives
        // <package>.impl.a.b.BEncoderFactory.
        final String fqcn=basePackage.getName() + ".impl." + scheme + "." + Character.toUpperCase(prefix.charAt(0)) + prefix.substring(1) + baseClass.getSimpleName();
        final Class<?> clazz=ClassUtil.loadClassByName(fqcn);
        // A public no-arg constructor is required, and a class that does not extend baseClass
        // fails the cast with ClassCastException.
        final Object	o=clazz.newInstance();
        return baseClass.cast(o);
    }
}
