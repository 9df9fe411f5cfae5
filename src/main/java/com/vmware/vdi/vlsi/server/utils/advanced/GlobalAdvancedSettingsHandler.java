/*
 * Serves cluster-wide advanced settings that are not tied to an entity, split over two
 * COMMON_CONFIG definitions: LOCAL_ENTITY_DEFN in the local LDAP store and FEDERATED_ENTITY_DEFN
 * in the global one. getValues and setValues validate keys against both definitions, then read or
 * write each in turn; reads share one result map. Several local settings are single entries inside
 * the pae-NameValuePair map, and two are multi-value maps shown as MapEntry arrays.
 * performOperation runs two certificate operations for the local pod endpoint. Each checks
 * privilege and federation and sends a success or failure event from a finally block.
 */
package com.vmware.vdi.vlsi.server.utils.advanced;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrTransform;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.MapEntryTransform;
import com.vmware.vdi.dal.util.ChangeTrackingMap;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.linkedmode.security.LinkedModeCertificateGeneration;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.federation.PodEndpoint;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This allows users to manage global advanced settings.
 */
public class GlobalAdvancedSettingsHandler implements AdvancedSettingsHandler {
    private static Logger log = Logger.getLogger(GlobalAdvancedSettingsHandler.class);
    /**
     * Shared by both certificate operations to create and send their audit events.
     */
    private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

    /**
     * Each AttrDefn pairs the key the API accepts, such as clusterName, with the LDAP attribute
     * that stores it, here pae-ClusterName.
     */
    private static final AttrDefn<String>   CLUSTER_NAME                      = new AttrDefn<>("clusterName", "pae-ClusterName", LDAPAttrTransform.STRING, null);
    private static final AttrDefn<String>   CLOUD_CHANNEL_CONFIG             = new AttrDefn<>("cloudChannelConfig", "pae-CloudChannelConfig", LDAPAttrTransform.STRING, null);
    /**
     * GUID and FEDERATED_GUID both read pae-GUID, but from different stores and under different
     * keys, clusterGUID and federatedClusterGUID; setValues treats both as read-only.
     */
    private static final AttrDefn<String>   GUID                              = new AttrDefn<>("clusterGUID", "pae-GUID", LDAPAttrTransform.STRING, null);

    private static final MapEntryTransform.Factory<ChangeTrackingMap<String, String>> MAP_FACTORY         = MapEntryTransform.getChangeTrackingMapFactory();
    /**
     * Not listed in LOCAL_ENTITY_DEFN itself; the settings below each read and write one named
     * entry of this map through MapEntryTransform, so each entry becomes its own key.
     */
    private static final AttrDefn<ChangeTrackingMap<String, String>>        LOCAL_NVPS                    = new AttrDefn<>("$LocalNvps", "pae-NameValuePair", LDAPAttrTransform.CHANGE_TRACKING_MAP, null);


    /*
     * Certificate Management
     */
    private static final AttrDefn<String>   VIPA_KEYSIZE                      = new AttrDefn<>("vipa-ssl-keysize", (AttrTransform) new MapEntryTransform(LOCAL_NVPS, "vipa-ssl-keysize", MAP_FACTORY));
    /**
     * Here the API key and the entry name inside the map are the same string, as for
     * vipa-ssl-keysize; for brokerSessionLifetimeMax and enrollmentServerDnsNameList below they
     * differ.
     */
    private static final AttrDefn<String>   VIPA_CERT_VALIDITY                = new AttrDefn<>("vipa-ssl-cert-validity", (AttrTransform) new MapEntryTransform(LOCAL_NVPS, "vipa-ssl-cert-validity", MAP_FACTORY));
    private static final AttrDefn<String>   VIPA_CHECK_INTERVAL               = new AttrDefn<>("vipa-ssl-check-interval", (AttrTransform) new MapEntryTransform(LOCAL_NVPS, "vipa-ssl-check-interval", MAP_FACTORY));

    /*
     * Broker Session Lifetime
     */
    private static final AttrDefn<String>   BROKER_SESSION_LIFETIME_MAX_MINUTES  = new AttrDefn<>("brokerSessionLifetimeMax", (AttrTransform) new MapEntryTransform(LOCAL_NVPS, "cs-sessiontimeoutmaximum", MAP_FACTORY));

    /*
     * Enrollment Server
     */
    private static final AttrDefn<String>   ENROLLMENT_SERVER_DNS_NAME_LIST   = new AttrDefn<>("enrollmentServerDnsNameList", (AttrTransform) new MapEntryTransform(LOCAL_NVPS, "cs-view-enrollmentServer-list", MAP_FACTORY));

    /*
     * Client config.
     */
    private static final AttrDefn<Map<String, Set<String>>> CLIENT_CONFIG_STORED = new AttrDefn<>("$clientConfigStored", "pae-ClientConfig", LDAPAttrTransform.MULTI_VALUE_MAP, null);
    /**
     * Exposes the stored pae-ClientConfig multi-value map as a MapEntry array; only this converted
     * form is listed in LOCAL_ENTITY_DEFN, so callers use the key clientConfig.
     */
    private static final AttrDefn<MapEntry[]> CLIENT_CONFIG = new AttrDefn<>("clientConfig", new MultiValueMapToMapEntryArrayTransform(CLIENT_CONFIG_STORED));

    /*
     * Hydra config.
     */
    private static final AttrDefn<String>   HYDRA_BASE_URL                    = new AttrDefn<>("hydraBaseUrl", "pae-HydraBaseUrl", LDAPAttrTransform.STRING, null);
    /**
     * Uses the ENCRYPTED_STRING transform, so the value passes through that transform on its way
     * to and from LDAP instead of the plain STRING one.
     */
    private static final AttrDefn<String>   HYDRA_JWT                         = new AttrDefn<>("hydraJwt", "pae-HydraJwt", LDAPAttrTransform.ENCRYPTED_STRING, null);
    private static final AttrDefn<Map<String, Set<String>>> HYDRA_CONFIG_STORED = new AttrDefn<>("$hydraConfigStored", "pae-HydraConfig", LDAPAttrTransform.MULTI_VALUE_MAP, null);
    /**
     * Follows the clientConfig pattern: the stored pae-HydraConfig map is exposed as a MapEntry
     * array under the key hydraConfig.
     */
    private static final AttrDefn<MapEntry[]> HYDRA_CONFIG = new AttrDefn<>("hydraConfig", new MultiValueMapToMapEntryArrayTransform(HYDRA_CONFIG_STORED));

    /*
     * entity definitions
     */
    private static final DALEntityDefinition LOCAL_ENTITY_DEFN;
    static {

        // Only the attributes listed here are valid local keys for validation, reads and writes.
        LOCAL_ENTITY_DEFN = new DALEntityDefinition(LocalLDAPObjectStoreFactories.COMMON_CONFIG,
                CLUSTER_NAME,
                GUID,
                VIPA_KEYSIZE,
                VIPA_CERT_VALIDITY,
                VIPA_CHECK_INTERVAL,
                BROKER_SESSION_LIFETIME_MAX_MINUTES,
                ENROLLMENT_SERVER_DNS_NAME_LIST,
                CLIENT_CONFIG,
                HYDRA_BASE_URL,
                HYDRA_JWT,
                HYDRA_CONFIG,
                CLOUD_CHANNEL_CONFIG
            );
    }

    /*
     * advanced settings that require federation to be initialized.
     */
    private static final AttrDefn<String>   FEDERATED_GUID                      = new AttrDefn<>("federatedClusterGUID", "pae-GUID", LDAPAttrTransform.STRING, null);

    /**
     * Kept apart from the local definition because it targets
     * GlobalLDAPObjectStoreFactories.COMMON_CONFIG; getValues requires an initialized pod
     * federation before reading it.
     */
    private static final DALEntityDefinition FEDERATED_ENTITY_DEFN;
    static {
        FEDERATED_ENTITY_DEFN = new DALEntityDefinition(GlobalLDAPObjectStoreFactories.COMMON_CONFIG,
                FEDERATED_GUID
            );
    }

    public GlobalAdvancedSettingsHandler() {
    }

    @Override
    public Class<? extends EntityId> getHandlerType() {
        // Global settings are not bound to an entity, so no id type is reported, and getValues and
        // setValues do not use the id argument.
        return null;
    }

    @Override
    public Map<String, Object> getValues(ViewAPIContext context, EntityId id, Collection<String> keys) {
        // Validating against both definitions at once lets a single request mix local and
        // federated keys.
        AdvancedSettingsUtil.validateAttrs(keys, LOCAL_ENTITY_DEFN, FEDERATED_ENTITY_DEFN);

        // The federation check runs only when federatedClusterGUID is requested, so reads of local
        // keys alone do not depend on federation.
        if (keys.contains(FEDERATED_GUID.getName())) {
            FederationUtil.enforcePodFederationInitialized();
        }

        Map<String, Object> result = new HashMap<String, Object>();
        // Both reads add to the same result map and pass null as the internal id.
        AdvancedSettingsUtil.read(keys, LOCAL_ENTITY_DEFN, context, null, result);
        AdvancedSettingsUtil.read(keys, FEDERATED_ENTITY_DEFN, context, null, result);

        return result;
    }

    @Override
    public void setValues(ViewAPIContext context, EntityId id, Map<String, Object> entries) {
        AdvancedSettingsUtil.validateAttrs(entries, LOCAL_ENTITY_DEFN, FEDERATED_ENTITY_DEFN);

        // Both GUID keys are rejected here, after the key check and before either write starts.
        AdvancedSettingsUtil.validateReadOnlyAttrs(entries, GUID, FEDERATED_GUID);

        // Local settings are written first, then the federated definition.
        AdvancedSettingsUtil.write(entries, LOCAL_ENTITY_DEFN, context, null);
        AdvancedSettingsUtil.write(entries, FEDERATED_ENTITY_DEFN, context, null);
    }

    @Override
    public Object performOperation(ViewAPIContext context, EntityId id, String operationName, Map<String, Object> parameters) {
        switch (operationName) {
        case "createPendingCertificate":
            createPendingCertificate(context);
            return null;

        case "activatePendingCertificate":
            activatePendingCertificate(context);
            return null;

        default:
            // Any name other than the two cases above is an invalid argument.
            throw FaultUtil.createInvalidArgument("operationName", "Unrecognized operation");
        }
    }

    private void createPendingCertificate(ViewAPIContext context) {
        // Set only once certificate creation returns. The finally block therefore sends a failure
        // event when the permission check, the federation check or the creation throws.
        boolean success = false;
        try {
            FederationUtil.enforcePermission(context, null, AdminPrivilege.FEDERATED_LDAP_MANAGE, "Insufficent privileges to create pending certificate.");
            FederationUtil.enforcePodFederationInitialized();
    
            LinkedModeCertificateGeneration.getInstance().createPendingCertificate();
            success = true;
        } finally {
            Event event;
            if (success) {
                event = events.create(EventType.VLSI_POD_ENDPOINT_CERTIFICATE_CREATE_SUCCESS, context);
            } else {
                event = events.create(EventType.VLSI_POD_ENDPOINT_CERTIFICATE_CREATE_FAILURE, context);
            }
            
            // The endpoint lookup is guarded so that a failure there is only logged. The event is
            // still sent, just without pod endpoint attributes.
            try {
                PodEndpoint.PodEndpointInfo podEndpointInfo = FederationUtil.getLocalPodEndpoint();
                event.put(EventAttribute.PROP_POD_ENDPOINT_ID, podEndpointInfo.getId().getId());
                event.put(EventAttribute.PROP_POD_ENDPOINT_NAME, podEndpointInfo.getName());
            } catch (Exception e) {
                log.error("Could not get local pod endpoint", e);
            }
    
            events.send(event);
        }
    }

    private void activatePendingCertificate(ViewAPIContext context) {
        boolean success = false;
        // Unlike creation, this looks up the endpoint before the event is made and adds its
        // attributes only when the lookup succeeded.
        PodEndpoint.PodEndpointInfo podEndpointInfo = null;
        try {
            FederationUtil.enforcePermission(context, null, AdminPrivilege.FEDERATED_LDAP_MANAGE, "Insufficent privileges to activate pending certificate.");
            FederationUtil.enforcePodFederationInitialized();
    
            try {
                LinkedModeCertificateGeneration.getInstance().activatePendingCertificate();
                success = true;
            } catch (IllegalStateException e) {
                throw FaultUtil.createInvalidRequest("No pending certificate to activate.");
            }
        } finally {
            try {
                podEndpointInfo = FederationUtil.getLocalPodEndpoint();
            } catch (Exception e) {
                log.error("Could not get local pod endpoint", e);
            }

            Event event;
            if (success) {
                event = events.create(EventType.VLSI_POD_ENDPOINT_CERTIFICATE_ACTIVATION_SUCCESS, context);
            } else {
                event = events.create(EventType.VLSI_POD_ENDPOINT_CERTIFICATE_ACTIVATION_FAILURE, context);
            }

            if (podEndpointInfo != null) {
                event.put(EventAttribute.PROP_POD_ENDPOINT_ID, podEndpointInfo.getId().getId());
                event.put(EventAttribute.PROP_POD_ENDPOINT_NAME, podEndpointInfo.getName());
            }

            events.send(event);
        }
    }
}
