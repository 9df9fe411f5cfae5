package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcConfigurationException;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.daas.vimclient.ssl.CPHostnameVerifier;
import com.vmware.daas.vimclient.ssl.SslUtil;
import com.vmware.vapi.internal.protocol.client.rpc.http.ApacheHttpUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Builds Apache HTTP clients for vAPI calls. Each client gets its own connection pool and its own
 * monitor thread.
 */
public class HttpClientFactory {

    private static final CPLogger LOGGER = new CPLogger(HttpClientFactory.class);
    /**
     * Pool limits: at most 100 connections in total and 20 to any single route.
     */
    private static int MAX_CONNECTIONS = 100;
    private static int MAX_CONNECTIONS_PER_ROUTE = 20;

    /**
     * Each call creates a new pool and starts a new daemon monitor thread bound to that pool. The
     * thread is stopped when the pool is shut down, which happens when the client is closed.
     */
    public CloseableHttpClient buildHttpClient(VimClientConfig vimClientConfig)
            throws CPVcConfigurationException {

        // We need to have only one instance of PoolingHttpClientConnectionManager
        // for each HttpClient to prevent
        // the cases when the clients share same PoolingHttpClientConnectionManager
        Registry<ConnectionSocketFactory> schemeRegistry =
                buildSyncSchemeRegistry (vimClientConfig);
        final Thread[] monitor = new Thread[1];
        PoolingHttpClientConnectionManager cm =
                new PoolingHttpClientConnectionManager(schemeRegistry) {
                    @Override
                    public void shutdown() {
                        super.shutdown();
                        if (monitor[0] != null) {
                            monitor[0].interrupt();
                        }
                    }
                };
        // These pool settings are the limits that take effect. The builder's setMaxConnTotal and
        // setMaxConnPerRoute apply only when the builder creates its own connection manager.
        cm.setMaxTotal(MAX_CONNECTIONS);
        cm.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);

        // Request config for the client defining having 1 min of connection timeout
        // (1 min to bind)
        // and 6 min of connection request timeout
        // (max time to wait for a connection from the pool)
        RequestConfig requestConfig =
            RequestConfig.custom().setConnectTimeout(60000)
            .setConnectionRequestTimeout(360000).build();

        // Build the client with the connection manager and the request config
        CloseableHttpClient defaultClient =
                HttpClients.custom()
                        .setConnectionManager(cm)
                        .setUserAgent(ApacheHttpUtil.VAPI_USER_AGENT)
                        .setMaxConnTotal(MAX_CONNECTIONS)
                        .setMaxConnPerRoute(MAX_CONNECTIONS_PER_ROUTE)
                        .setDefaultRequestConfig(requestConfig)
                        .setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
                            // Every connection is kept alive for 30 seconds, whatever the response
                            // headers say. The monitor thread closes connections once that time
                            // has passed.
                            @Override
                            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                                // 30 * 1000 = 30000 ms.
                                return 30 * 1000;
                            }
                        })
                        .build();

        // Start the monitor for connection pools cleanup
        ConnectionMonitor connectionMonitor = new ConnectionMonitor(cm);
        monitor[0] = connectionMonitor;
        connectionMonitor.start();

        return defaultClient;
    }

    /**
     * Only the https scheme is registered, so a plain http URL has no socket factory in this
     * client.
     */
    private Registry<ConnectionSocketFactory> buildSyncSchemeRegistry(
            VimClientConfig vimClientConfig) throws CPVcConfigurationException {
        final RegistryBuilder<ConnectionSocketFactory> builder =
                RegistryBuilder.<ConnectionSocketFactory>create().register("https",
                        buildSocketFactory(vimClientConfig));

        return builder.build();
    }

    private ConnectionSocketFactory buildSocketFactory(
            VimClientConfig vimClientConfig) throws CPVcConfigurationException {
        // The SSL socket factory comes from SslUtil using this config. Host names are checked by
        // CPHostnameVerifier.
        return new SSLConnectionSocketFactory(SslUtil.getSslSocketFactory(vimClientConfig), new CPHostnameVerifier());
    }

    /**
     * Every 10 seconds, closes the connections in one pool whose keep-alive has run out. It is a
     * daemon thread so that it does not keep the JVM running.
     */
    private static class ConnectionMonitor extends Thread {
        private static final String THREAD_NAME = "vAPI-client-connection-monitor-%d";
        private static final AtomicInteger threadCount = new AtomicInteger();

        private final PoolingHttpClientConnectionManager connManager;

        private ConnectionMonitor(PoolingHttpClientConnectionManager connManager) {
            // Thread numbers are shared across all monitors and start at 0, e.g.
            // "vAPI-client-connection-monitor-0".
            super(String.format(THREAD_NAME, threadCount.getAndIncrement()));
            assert connManager != null;
            this.connManager = connManager;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    // With a 30 s keep-alive and a 10 s sweep, an idle connection is closed
                    // between 30 and about 40 seconds after it was last used.
                    sleep(10000);
                    connManager.closeExpiredConnections();
                }
            } catch (InterruptedException e) {
                LOGGER.debug("Interrupted, no more connection pool cleanups will be performed.");
            }
        }
    }
}
