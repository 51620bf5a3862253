/*
 * Builds and wires every service into one process. It creates a PostgreSQL data source, an
 * embedded ActiveMQ broker, a Thrift connector pool built through JNDI, the archive-on-demand,
 * storage statistics and SMService services, an embedded Felix framework running the object
 * management bundle, and a Jetty server whose CXF servlet publishes the REST and SOAP endpoints.
 * doStart creates these in dependency order and hands the same data source and JMS connection
 * factory to each consumer. Objects that live in the bundle are reached only by reflection through
 * the bundle's class loader. stop releases whatever exists in roughly reverse order, and start
 * calls it when startup fails part way.
 */
package com.alvotro.skm.server;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.alvotro.skm.aod.impl.AODServiceImpl;
import com.alvotro.skm.aod.ws.AODServiceRestImpl;
import com.alvotro.skm.fw.mbus.resource.ThriftConnectorFactory;
import com.alvotro.skm.fw.mbus.resource.ThriftConnectorPool;
import com.alvotro.skm.fw.security.SecurityService;
import com.alvotro.skm.security.interceptors.RSAuthorizationFilter;
import com.alvotro.skm.security.interceptors.SessionFilter;
import com.alvotro.skm.security.interceptors.WSAuthorizationFilter;
import com.alvotro.skm.security.service.SecurityServiceImpl;
import com.alvotro.skm.smservice.ErrorResponseMapper;
import com.alvotro.skm.smservice.SMService;
import com.alvotro.skm.storagestat.impl.StorageStatServiceImpl;
import com.alvotro.skm.storagestat.rs.StorageStatServiceRestImpl;
import com.alvotro.wormhole.action.api.MethodQueue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.jms.ConnectionFactory;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.servlet.DispatcherType;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.cxf.Bus;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.apache.felix.framework.Felix;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Starts every server-side part of SKM the way their container did. Settings are system properties.
 */
public class SKMServer {

    /**
     * Public because callers, such as the tests, read the embedded framework's bundle context from
     * it.
     */
    public Felix framework;
    /**
     * Public so callers can borrow connectors from the same pool the object management bundle
     * uses.
     */
    public ThriftConnectorPool thriftConnectorPool;
    private Bundle omBundle;
    /**
     * Temporary bundle cache directory, deleted by stop once the framework has stopped.
     */
    private Path felixStorage;
    private BrokerService broker;
    private AODServiceImpl aodService;
    /**
     * Typed as Object because its class is loaded by the bundle's class loader, so every call on
     * it goes through reflection.
     */
    private Object omActivator;
    private org.eclipse.jetty.server.Server jetty;
    /**
     * Every REST and SOAP endpoint created by publish and doStart, kept so stop can destroy each
     * one.
     */
    private final List<Server> servers = new ArrayList<Server>();

    public static void main(String[] args) throws Exception {
        final SKMServer server = new SKMServer();
        // The hook is registered before start, so a JVM exit during a slow startup still runs
        // stop.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop()));
        server.start();
    }

    public void start() throws Exception {
        try {
            // stop checks each field for null, so it can undo a startup that failed at any step.
            doStart();
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    private void doStart() throws Exception {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setURL(System.getProperty("skm.db.url", "jdbc:postgresql://localhost:5432/skm?escapeSyntaxCallMode=callIfNoReturn"));
        dataSource.setUser(System.getProperty("skm.db.user", "skm"));
        dataSource.setPassword(System.getProperty("skm.db.password", "skm"));

        String jmsUrl = System.getProperty("skm.jms.url", "tcp://localhost:61616");
        broker = new BrokerService();
        // The broker keeps no messages on disk, exposes no JMX and installs no shutdown hook of
        // its own, so only stop shuts it down.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        // The broker listens on the same URL the connection factory below connects to, so every
        // JMS user in this process talks to this embedded broker.
        broker.addConnector(jmsUrl);
        broker.start();
        ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(jmsUrl);

        SecurityServiceImpl securityService = new SecurityServiceImpl();
        securityService.setDataSource(dataSource);

        // The Reference names the pool class as its own factory, so NamingManager instantiates
        // that class and builds the pool from the three string addresses. The numbers travel as
        // strings, for example a maxActive of "8".
        Reference ref = new Reference(ThriftConnectorPool.class.getName(), ThriftConnectorPool.class.getName(), null);
        ref.add(new StringRefAddr("brokerHost", System.getProperty("skm.mbus.host", "localhost")));
        ref.add(new StringRefAddr("brokerPort", System.getProperty("skm.mbus.port", "10000")));
        ref.add(new StringRefAddr("maxActive", System.getProperty("skm.mbus.maxActive", "8")));
        thriftConnectorPool = (ThriftConnectorPool)NamingManager.getObjectInstance(ref, null, null, null);

        aodService = new AODServiceImpl();
        aodService.setDataSource(dataSource);
        aodService.setConnectionFactory(connectionFactory);
        // The same factory serves both as producer and consumer connection factory.
        aodService.setConsumerConnectionFactory(connectionFactory);
        aodService.setSecurityService(securityService);
        // Called only after all four setters, because start uses the injected data source,
        // factories and security service.
        aodService.start();
        AODServiceRestImpl aodRest = new AODServiceRestImpl();
        aodRest.setAodService(aodService);

        StorageStatServiceImpl storageStat = new StorageStatServiceImpl();
        storageStat.setDataSource(dataSource);
        storageStat.setConnectionFactory(connectionFactory);
        StorageStatServiceRestImpl storageStatRest = new StorageStatServiceRestImpl();
        storageStatRest.setStorageStatService(storageStat);

        SMService smService = new SMService();
        smService.setDataSource(dataSource);
        smService.setAuditService(securityService);

        Map<String, Object> config = new HashMap<String, Object>();
        // Boot delegation "*" together with the framework class loader as parent lets the bundle
        // see the same DataSource, ConnectionFactory and SecurityService classes as this code.
        // Without that, the reflective setter lookups below, which match on these exact types,
        // would not match.
        config.put("org.osgi.framework.bootdelegation", "*");
        config.put("org.osgi.framework.bundle.parent", "framework");
        felixStorage = Files.createTempDirectory("skm-felix");
        config.put("org.osgi.framework.storage", felixStorage.toString());
        // The directory is new on each run, and it is also cleaned on the framework's first init.
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        framework = new Felix(config);
        framework.start();
        String methodQueue = System.getProperty("skm.om.methodQueue");
        // The queue service is optional and registered before the bundle is installed and started.
        // The named class needs a public no-argument constructor.
        if (methodQueue != null)
            framework.getBundleContext().registerService(MethodQueue.class.getName(), Class.forName(methodQueue).getDeclaredConstructor().newInstance(), null);
        // The default path is relative to the working directory.
        omBundle = framework.getBundleContext().installBundle(new File(System.getProperty("skm.om.bundle", "om/target/skm-om-1.0.jar")).toURI().toString());
        omBundle.start();
        omActivator = newOMObject("osgi.ObjectManagementServiceActivator");
        // getMethod matches on the declared parameter types, so each setter must take exactly the
        // interface given here, not the implementation class.
        omActivator.getClass().getMethod("setDataSource", DataSource.class).invoke(omActivator, dataSource);
        omActivator.getClass().getMethod("setThriftConnectorFactory", ThriftConnectorFactory.class).invoke(omActivator, thriftConnectorPool);
        omActivator.getClass().getMethod("setSecurityService", SecurityService.class).invoke(omActivator, securityService);
        omActivator.getClass().getMethod("setConnectionFactory", ConnectionFactory.class).invoke(omActivator, connectionFactory);
        // start runs only after every dependency has been injected.
        omActivator.getClass().getMethod("start").invoke(omActivator);
        // The service is registered through the bundle's own context under the interface name as a
        // string, because that interface is loaded by the bundle.
        omBundle.getBundleContext().registerService("com.alvotro.skm.om.api.ObjectManagerService", newOMObject("osgi.ObjectManagerOSGIService"), null);

        CXFNonSpringServlet cxf = new CXFNonSpringServlet();
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(cxf), "/*");
        // Only the /sm endpoint gets the session filter. The REST endpoints below use their own
        // authorization filter instead.
        context.addFilter(new FilterHolder(new SessionFilter()), "/sm/*", EnumSet.of(DispatcherType.REQUEST));
        // Integer.getInteger reads the system property as an int and falls back to 8080 when it is
        // absent or not a number.
        jetty = new org.eclipse.jetty.server.Server(Integer.getInteger("skm.http.port", 8080));
        jetty.setHandler(context);
        jetty.start();
        // Endpoints published on the servlet's bus are served through that servlet, so their
        // addresses are relative paths under the context.
        Bus bus = cxf.getBus();
        // Each call to authorizationFilter returns a new filter, so /aod and /storagestat do not
        // share a filter instance.
        publish(bus, "/aod", aodRest, new JacksonJsonProvider(), authorizationFilter(dataSource));
        publish(bus, "/storagestat", storageStatRest, new JacksonJsonProvider(), authorizationFilter(dataSource));
        // The SMService bean is itself the resource, with ErrorResponseMapper as its only
        // provider.
        publish(bus, "/sm", smService, new ErrorResponseMapper());
        JaxWsServerFactoryBean ws = new JaxWsServerFactoryBean();
        ws.setBus(bus);
        ws.setAddress("/om");
        // The SOAP implementation comes from the bundle, so it is created through the bundle's
        // class loader.
        ws.setServiceBean(newOMObject("websvc.ObjectManagementServiceImpl"));
        WSAuthorizationFilter wsFilter = new WSAuthorizationFilter();
        wsFilter.setDataSource(dataSource);
        // The WS authorization check runs as an inbound interceptor, before the request reaches
        // the service bean.
        ws.getInInterceptors().add(wsFilter);
        servers.add(ws.create());
    }

    /**
     * Endpoints and Jetty stop first so no request reaches a service that is shutting down. The
     * services and the pool follow, then the broker.
     */
    public void stop() {
        try {
            // An exception in any step of this block skips the steps after it. The framework
            // shutdown in finally still runs.
            for (Server server : servers)
                server.destroy();
            if (jetty != null)
                jetty.stop();
            if (omActivator != null)
                omActivator.getClass().getMethod("stop").invoke(omActivator);
            if (aodService != null)
                aodService.stop();
            if (thriftConnectorPool != null)
                thriftConnectorPool.close();
            if (broker != null)
                broker.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (framework != null) {
                    framework.stop();
                    // Waits up to ten seconds for the framework to finish stopping before its
                    // storage is deleted.
                    framework.waitForStop(10000);
                }
                if (felixStorage != null)
                    try (Stream<Path> paths = Files.walk(felixStorage)) {
                        // Reverse order puts each path ahead of its parent directory, so files are
                        // deleted before the directories that hold them. Failed deletes are
                        // ignored because File.delete only returns false.
                        paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Object newOMObject(String name) throws Exception {
        // Needs omBundle to be installed. The name is relative to the bundle's package, so
        // "osgi.ObjectManagerOSGIService" loads the class of that name from the bundle, and the
        // class needs a public no-argument constructor.
        return omBundle.loadClass("com.alvotro.skm.om." + name).getDeclaredConstructor().newInstance();
    }

    private static RSAuthorizationFilter authorizationFilter(DataSource dataSource) {
        RSAuthorizationFilter filter = new RSAuthorizationFilter();
        filter.setDataSource(dataSource);
        // Grants the "user" role globally for the endpoint the filter is attached to.
        filter.setGlobalRoles("user");
        return filter;
    }

    /**
     * Publishes service as a JAX-RS endpoint at address on bus with the given providers, and
     * records the created server for stop.
     */
    private void publish(Bus bus, String address, Object service, Object... providers) {
        JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setBus(bus);
        factory.setAddress(address);
        factory.setServiceBean(service);
        factory.setProviders(Arrays.asList(providers));
        servers.add(factory.create());
    }
}
