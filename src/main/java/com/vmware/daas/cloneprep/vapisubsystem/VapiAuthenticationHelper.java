package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.cis.Session;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.common.CPVcConfigurationException;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.std.errors.Unauthenticated;

import org.apache.http.impl.client.CloseableHttpClient;

import java.io.IOException;

/**
 *
 * Helper class for operations related to the vAPI session in CloneprepService.
 * This class keeps a single vAPI session "alive" until the first time
 * {@link #logout()} is called.
 *
 */
public class VapiAuthenticationHelper {

    public static final String VAPI_PATH = "/api";
    private static final CPLogger logger = new CPLogger(VapiAuthenticationHelper.class);

    private Session sessionSvc;
    private StubFactory stubFactory;
    private CloseableHttpClient httpClient;

    /**
     * Performs login operation based on the configuration supplied and saves it in this object.
     * Subsequent calls to the object manipulation methods will perform the operation
     * using this object's state.
     *
     * @param vimClientConfig The object that holds the connection properties
     * @param httpConfig The {@link HttpConfiguration} used for vAPI client calls
     * @return The stub configuration bound to the created session
     * @throws CPVapiException if a session already exists or the stub factory cannot be created
     */
    public StubConfiguration login(VimClientConfig vimClientConfig,
            HttpConfiguration httpConfig) throws CPVapiException {
        String server = vimClientConfig.getVapiServiceUrl();
        String username = vimClientConfig.getUsername();
        // The value from getEncryptedPassword is passed unchanged as the password of the
        // user/password security context.
        char[] password = vimClientConfig.getEncryptedPassword().toCharArray();

        // Only one live session per helper. logout clears sessionSvc, which allows login to be
        // called again.
        if (sessionSvc != null) {
            throw new CPVapiException("Session already created", server, username);
        }

        // Every login builds a new HTTP client, which means a new pool and a new monitor thread.
        // Any client left over from an earlier login is closed first.
        closeHttpClient();
        stubFactory = createApiStubFactory(vimClientConfig, httpConfig);

        ExecutionContext.SecurityContext securityContext =
                SecurityContextFactory.createUserPassSecurityContext(username, password);
        // The username and password only authenticate the session create call. The config is then
        // switched to the session id.
        StubConfiguration stubConfig = new StubConfiguration(securityContext);

        Session session = stubFactory.createStub(Session.class, stubConfig);
        char[] sessionId = session.create();
        SessionSecurityContext sessionSecurityContext = new SessionSecurityContext(sessionId);
        // This changes the same StubConfiguration that is returned, so stubs created from it
        // afterwards authenticate with the session id.
        stubConfig.setSecurityContext(sessionSecurityContext);
        // This stub is bound to the session, so delete() in logout ends this particular session.
        sessionSvc = stubFactory.createStub(Session.class, stubConfig);
        return stubConfig;
    }

    /**
     * Performs the "logout" operation
     */
    public void logout() {
        // Calling logout again does nothing. Unauthenticated, for example from an expired session,
        // is logged and ignored. Any other exception propagates and leaves sessionSvc set.
        if (sessionSvc != null) {
            try {
                sessionSvc.delete();
            } catch (Unauthenticated e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Attempt to logout on unauthenticated session", e);
                }
            }
            sessionSvc = null;
        }
        closeHttpClient();
    }

    private void closeHttpClient() {
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                logger.debug("Failed to close the vAPI HTTP client", e);
            }
            httpClient = null;
        }
    }

    /**
     *
     * @return The underlying {@link StubFactory} object used by this
     *         {@link VapiAuthenticationHelper} to create vAPI stubs
     */
    public StubFactory getStubFactory() {
        // Null until login has been called.
        return stubFactory;
    }
    /**
     * This method creates a synchronous HTTP client factory for the vAPI runtime
     * using the basic properties from the specified {@link VimClientConfig} object
     *
     * @param vimClientConfig The object that holds the connection properties
     * @param httpConfig The {@link HttpConfiguration} object describing the properties
     *                   used during vAPI client calls
     * @return A factory object which can then be used to create vAPI stubs
     */
    private StubFactory createApiStubFactory(VimClientConfig vimClientConfig,
            HttpConfiguration httpConfig) throws CPVapiException {
        HttpClientFactory httpClientFactory = new HttpClientFactory();
        CloseableHttpClient httpClient;
        try {
            httpClient = httpClientFactory.buildHttpClient(vimClientConfig);
        } catch (CPVcConfigurationException e) {
            throw new CPVapiException(e.getMessage(), e);
        }
        this.httpClient = httpClient;
        CPJsonProtocolConnectionFactory connectionFactory = new CPJsonProtocolConnectionFactory();
        connectionFactory.setHttpSyncClient(httpClient);
        ProtocolFactory pf = new ProtocolFactory(connectionFactory);
        // VAPI_PATH is appended as is, so a service URL that ends in a slash gives "//api".
        String apiUrl = vimClientConfig.getVapiServiceUrl() + VAPI_PATH;
        ProtocolConnection connection = pf.getHttpConnection(apiUrl, null, httpConfig);
        ApiProvider provider = connection.getApiProvider();
        StubFactory stubFactory = new StubFactory(provider);
        return stubFactory;
    }
}
