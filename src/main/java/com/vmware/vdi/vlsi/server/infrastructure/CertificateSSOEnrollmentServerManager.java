/*
 * Builds the read-only View API view of certificate SSO enrollment servers from live tracker data,
 * and adds the connectors that reference each server from the DAL store. get checks the caller's
 * view privilege. It then calls getFromTracker, which finds the server's topology tracker and
 * walks from the server object to its domain objects, to each domain's CA objects, and to the
 * templates those CAs name. Small mapping helpers translate each raw tracker status string into an
 * API enum name. list reads the global list of server DNS names and calls get for each one,
 * skipping any server that fails. Unknown or missing status strings are logged and mapped to a
 * default rather than thrown.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.certssoutil.CertSsoDefs;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.tracker.TrackerInstance;
import com.vmware.vdi.tracker.TrackerManager;
import com.vmware.vdi.tracker.TrackerObject;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOEnrollmentServer;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.CertificateSSOConnectorIdX;
import com.vmware.vdi.vlsi.server.entity.CertificateSSOEnrollmentServerIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * View API internal class that manages CertificateSSOEnrollmentServer object
 * instances.
 */
public class CertificateSSOEnrollmentServerManager {
    private static final Logger logger = Logger.getLogger(CertificateSSOEnrollmentServerManager.class);
    /**
     * This process-wide tracker registry serves both the per-server topology trackers and the
     * global server-list tracker.
     */
    private static final TrackerManager trackerManager = TrackerManager.getInstance();

    private final ViewAPIContext apiCtx;
    /**
     * The connector store is resolved once per manager from the context's DAL context, and only
     * getConnectors queries it.
     */
    private final DALObjectStore connectorStore;
    
    /**
     * Initializes a new instance of this manager.
     * 
     * @param apiCtx The API context.
     */
    public CertificateSSOEnrollmentServerManager(ViewAPIContext apiCtx) {
        this.apiCtx = apiCtx;
        this.connectorStore = CertificateSSOConnectorEntityDefinition.CERTIFICATE_SSO_CONNECTOR_DEFN.getObjectStore(apiCtx.getDALContext());
    }
    
    /**
     * Maps a tracker certificate status to its API name. Null and unrecognized values both log a
     * warning and yield UNKNOWN, so the result is never null.
     */
    private static String getCertificateStatus(String trackerCertificateStatus) {
        if (trackerCertificateStatus == null) {
            logger.warn("Empty tracker certificate status value");
            return "UNKNOWN";
        }
        
        switch(trackerCertificateStatus) {
        case "Unknown": return "UNKNOWN";
        case "Invalid": return "INVALID";
        case "Valid": return "VALID";
        case "NotYetValid": return "NOT_YET_VALID";
        case "Expired": return "EXPIRED";
        case "NotTrusted": return "NOT_TRUSTED";
        }
        
        logger.warn("Unknown tracker certificate status value: " + trackerCertificateStatus);
        return "UNKNOWN";
    }
    
    /**
     * Combines two tracker fields into one connection status. Only a "Connected" link consults the
     * CA status: for example, Connected plus Degraded gives CONNECTED_DEGRADED, and Connected plus
     * Failed gives SERVICE_UNAVAILABLE. Any other or missing link state counts as DISCONNECTED.
     */
    private static String getCertificateServerConnectionStatus(String trackerConnectionStatus, String trackerCaStatus) {
        if (trackerConnectionStatus == null) {
            logger.warn("Empty CA connection status value");
            return "DISCONNECTED";
        }
        
        switch(trackerConnectionStatus) {
            case "Disconnected": return "DISCONNECTED";
            // A connection that is still being set up is reported as DISCONNECTED until it
            // completes.
            case "Connecting": return "DISCONNECTED";
            
            case "Connected":
                // When the link is up but the CA status is missing, the CA's health is unknown, so
                // it is reported as SERVICE_UNAVAILABLE.
                if (trackerCaStatus == null) {
                    logger.warn("Empty CA status value");
                    return "SERVICE_UNAVAILABLE";
                }
                
                switch(trackerCaStatus) {
                    case "OK": return "CONNECTED";
                    case "Degraded": return "CONNECTED_DEGRADED";
                    case "Failed": return "SERVICE_UNAVAILABLE";
                    case "Unknown": return "SERVICE_UNAVAILABLE";
                }
                
                logger.warn("Unknown tracker CA status value: " + trackerCaStatus);
                return "SERVICE_UNAVAILABLE";
        }
        
        logger.warn("Unknown tracker CA connection status value: " + trackerConnectionStatus);
        return "DISCONNECTED";
    }
    
    /**
     * Copies one CA tracker object into API form. templateNames stays null when the tracker has no
     * "templatenames" list, and getDomainData checks for that null before gathering template
     * names.
     */
    private static CertificateSSOEnrollmentServer.CertificateServerData 
        getCertificateServerData(TrackerObject caObj) {
        CertificateSSOEnrollmentServer.CertificateServerData retVal =
                new CertificateSSOEnrollmentServer.CertificateServerData();
        
        retVal.name = caObj.getString("name");
        retVal.networkAddress = caObj.getString("networkaddress");
        retVal.connectionStatus = getCertificateServerConnectionStatus(caObj.getString("connectionstate"), caObj.getString("castatus"));
        retVal.connectionStatusReason = caObj.getString("connectionstatereason");
        retVal.certificateStatus = getCertificateStatus(caObj.getString("status"));
        List<String> templateNames = caObj.getStringList("templatenames");
        if (templateNames != null) {
            retVal.templateNames = templateNames.toArray(new String[templateNames.size()]);
        }
        
        return retVal;
    }
    
    /**
     * Maps the tracker's template capability to an API status, for example "SsoOptimal" to
     * SUPPORTED_OPTIMAL and plain "Smartcard" to UNSUITABLE. Null or unrecognized values give
     * UNKNOWN.
     */
    private static String getTemplateStatus(String trackerTemplateStatus) {
        if (trackerTemplateStatus == null) {
            logger.warn("Empty tracker template status value");
            return "UNKNOWN";
        }
        
        switch(trackerTemplateStatus) {
            case "NoCapability": return "NO_CAPABILITY";
            case "SmartcardInvalid": return "INVALID";
            case "SmartcardManual": return "MANUAL";
            case "Smartcard": return "UNSUITABLE";
            case "SsoAble": return "SUPPORTED_NOT_OPTIMAL";
            case "SsoOptimal": return "SUPPORTED_OPTIMAL";
        }
        
        logger.warn("Unknown tracker template status value: " + trackerTemplateStatus);
        return "UNKNOWN";
    }
    
    /**
     * Copies one template tracker object into API form. The tracker's "expiryperiod" value becomes
     * validitySeconds.
     */
    private static CertificateSSOEnrollmentServer.TemplateData 
        getTemplateData(TrackerObject templateObj) {
        CertificateSSOEnrollmentServer.TemplateData retVal =
                new CertificateSSOEnrollmentServer.TemplateData();
        
        retVal.name = templateObj.getString("name");
        retVal.minimumKeyLength = templateObj.getInteger("minimumkeylength");
        retVal.hashAlgorithm = templateObj.getString("hashalgorithm");
        retVal.validitySeconds = templateObj.getLong("expiryperiod");
        retVal.status = getTemplateStatus(templateObj.getString("status"));
        retVal.statusReason = templateObj.getString("statusreason");

        return retVal;
    }
    
    /**
     * Each domain lifecycle state maps to its upper-case API name. Null or unrecognized values
     * give UNKNOWN.
     */
    private static String getDomainStatus(String trackerDomainStatus) {
        if (trackerDomainStatus == null) {
            logger.warn("Empty tracker domain status value");
            return "UNKNOWN";
        }
        
        switch(trackerDomainStatus) {
            case "Created": return "CREATED";
            case "Initialized": return "INITIALIZED";
            case "Connecting": return "CONNECTING";
            case "Associated": return "ASSOCIATED";
            case "Ready": return "READY";
            case "Stopping": return "STOPPING";
            case "Failed": return "FAILED";
        }
        
        logger.warn("Unknown tracker domain status value: " + trackerDomainStatus);
        return "UNKNOWN";
    }
    
    /**
     * Unlike most of the other mappers, a missing or unrecognized directory state defaults to
     * FAILED rather than UNKNOWN, so replication is never reported as OK without a matching
     * tracker value.
     */
    private static String getReplicationStatus(String trackerDirectoryState) {
        if (trackerDirectoryState == null) {
            logger.warn("Empty tracker directory state value");
            return "FAILED";
        }
        
        switch(trackerDirectoryState) {
            case "Pending": return "PENDING";
            case "OK": return "OK";
            case "Degraded": return "DEGRADED";
            case "Failed": return "FAILED";
        }
        
        logger.warn("Unknown tracker directory state value: " + trackerDirectoryState);
        return "FAILED";
    }
    
    /**
     * A missing or unrecognized enrollment certificate status is reported as NOT_VALID.
     */
    private static String getEnrollmentCertificateStatus(String trackerEnrollmentCertificateStatus) {
        if (trackerEnrollmentCertificateStatus == null) {
            logger.warn("Empty tracker enrollment certificate status value");
            return "NOT_VALID";
        }
        
        switch(trackerEnrollmentCertificateStatus) {
            case "Valid": return "VALID";
            case "NotValid": return "NOT_VALID";
        }
        
        logger.warn("Unknown tracker enrollment certificate status value: " +
            trackerEnrollmentCertificateStatus);
        return "NOT_VALID";
    }
    
    /**
     * Assembles one domain in three steps: its own status fields, then every CA named in
     * "caservernamelist", then the templates offered by those CAs. CA and template objects are
     * looked up in the same server tracker, under keys built from the domain's forest name.
     */
    private static CertificateSSOEnrollmentServer.DomainData 
        getDomainData(TrackerInstance esTracker, TrackerObject domainObj) {
        CertificateSSOEnrollmentServer.DomainData retVal =
                new CertificateSSOEnrollmentServer.DomainData();
        
        String domainDnsName = domainObj.getString("dnsname");
        // The transform turns the domain DNS name into the API domain identifier. It is
        // constructed here with a null argument.
        ADDomainIdToDomainDNSNameTransform transform = new ADDomainIdToDomainDNSNameTransform(null);
        retVal.domain = transform.get(domainDnsName);
        retVal.dnsName = domainDnsName;
        // forestDnsName must be read before the loops below, because both the CA keys and the
        // template tracker keys are built from it.
        retVal.forestDnsName = domainObj.getString("forestname");
        
        retVal.domainStatus = getDomainStatus(domainObj.getString("status"));
        retVal.domainStatusReason = domainObj.getString("statusreason");
        retVal.replicationStatus = getReplicationStatus(domainObj.getString("directorystate"));
        retVal.replicationStatusReason =  domainObj.getString("statedescription");
        retVal.enrollmentCertificateStatus =
            getEnrollmentCertificateStatus(domainObj.getString("enrollcertstatus"));
        
        List<String> caNames = domainObj.getStringList("caservernamelist");
        // Template names from all CAs are pooled in a set, so a template offered by several CAs is
        // looked up and reported only once. For example, if CA A lists T1 and T2 and CA B lists
        // T2, there are two template lookups. The set keeps no order.
        Set<String> templateNames = new HashSet<String>();
        // Without a CA list, certificateServers stays null and the template set stays empty.
        if (caNames != null) {
            List<CertificateSSOEnrollmentServer.CertificateServerData> certificateServers =
                    new ArrayList<CertificateSSOEnrollmentServer.CertificateServerData>();
            for (String caName : caNames) {
                TrackerObject caObj = esTracker.getTrackerObject(
                    CertSsoDefs.createCaServerTrackerKey(retVal.forestDnsName, caName));
                // A CA named by the domain but absent from the tracker is logged and skipped. Its
                // templates are then not gathered either.
                if (caObj == null) {
                    logger.error("Could not find CA object in enrollment server tracker: " + caName);
                    continue;
                }
                
                CertificateSSOEnrollmentServer.CertificateServerData data =
                        getCertificateServerData(caObj);
                if (data.templateNames != null) {
                    templateNames.addAll(Arrays.asList(data.templateNames));
                }
                certificateServers.add(data);
            }
            
            retVal.certificateServers = certificateServers.toArray(
                    new CertificateSSOEnrollmentServer.CertificateServerData[certificateServers.size()]);
        }
        
        List<CertificateSSOEnrollmentServer.TemplateData> templates =
                new ArrayList<CertificateSSOEnrollmentServer.TemplateData>();
        for (String templateName : templateNames) {
            TrackerObject templateObj = esTracker.getTrackerObject(
                CertSsoDefs.createTemplateTrackerKey(retVal.forestDnsName, templateName));
            // Templates follow the same rule: a template missing from the tracker is logged and
            // left out.
            if (templateObj == null) {
                logger.error("Could not find template object in enrollment server tracker: " + templateName);
                continue;
            }
            
            templates.add(getTemplateData(templateObj));
        }
        
        // Unlike certificateServers, templates is always set, as an empty array when no templates
        // were found.
        retVal.templates = templates.toArray(
                new CertificateSSOEnrollmentServer.TemplateData[templates.size()]);
        
        return retVal;
    }
    
    /**
     * Finds the connectors that name this server as either primary or secondary enrollment server.
     * The OR filter matches each connector object once, even if it names the server in both roles.
     */
    private Set<CertificateSSOConnectorIdX> getConnectors(CertificateSSOEnrollmentServerIdX idX) {
        Set<CertificateSSOConnectorIdX> retVal = new HashSet<CertificateSSOConnectorIdX>();
        
        AttrFilter connectorFilter =
                AttrFilter.Or(
                    AttrFilter.Equals(CertificateSSOConnectorEntityDefinition.PRIMARY_ENROLLMENT_SERVER_ID, idX),
                    AttrFilter.Equals(CertificateSSOConnectorEntityDefinition.SECONDARY_ENROLLMENT_SERVER_ID, idX));
        // The try-with-resources block closes the paged result even if iteration throws.
        try (DALObjectStore.DALPagedResult results = connectorStore.filter(connectorFilter)) {
            for(DALObjectStore.DALPartialObject po : results) {
                retVal.add(new CertificateSSOConnectorIdX(po.getObjectId()));
            }
        }
        
        return retVal;
    }
    
    /**
     * Only "Connected" counts as ONLINE. Anything else, including null, is OFFLINE.
     */
    private static String getEnrollmentServerStatus(String trackerConnectionState) {
        if (trackerConnectionState == null) {
            logger.warn("Empty tracker connection state value");
            return "OFFLINE";
        }
        
        switch(trackerConnectionState) {
                case "Connected": return "ONLINE";
                case "Disconnected": return "OFFLINE";
        }
        
        logger.warn("Unknown tracker connection state value: " + trackerConnectionState);
        return "OFFLINE";
    }
    
    /**
     * Builds the server info purely from tracker data, with no privilege check and no connectors;
     * get adds both. The id's internal id is taken as the server's DNS name and drives every
     * tracker key. Throws an entity-not-found fault when no topology tracker exists for the
     * server, and an unexpected fault when the tracker lacks the server object.
     */
    public static CertificateSSOEnrollmentServer.CertificateSSOEnrollmentServerInfo
        getFromTracker(CertificateSSOEnrollmentServerIdX idX) {
        CertificateSSOEnrollmentServer.CertificateSSOEnrollmentServerInfo retVal =
                new CertificateSSOEnrollmentServer.CertificateSSOEnrollmentServerInfo();

        String esDnsName = idX.getInternalId();
        // refId is derived from the DNS name through Util.generateUUIDString.
        retVal.setRefId(Util.generateUUIDString(esDnsName));
        
        String esTrackerName = CertSsoDefs.createEnrollmentServerTopologyTrackerKey(esDnsName);
        boolean isTrackerFound = false;
        // Tracker names are compared ignoring case to decide whether the server exists. The lookup
        // below, however, uses the key exactly as built.
        for (String trackerName : trackerManager.getTrackerNames()) {
            if (trackerName.equalsIgnoreCase(esTrackerName)) {
                isTrackerFound = true;
                break;
            }
        }
        
        if (!isTrackerFound) {
            throw FaultUtil.createEntityNotFound(
                idX,
                "Enrollment server %s not found.",
                esDnsName);
        }
        
        TrackerInstance esTracker = trackerManager.getTrackerInstance(esTrackerName);
        TrackerObject esObj = esTracker.getTrackerObject(
            CertSsoDefs.createEnrollmentServerTrackerKey(esDnsName));
        if (esObj == null) {
            throw FaultUtil.createUnexpectedFault(
                "Could not find enrollment server %s in its tracker.",
                esDnsName);
        }
        
        retVal.id = idX;
        retVal.data = new CertificateSSOEnrollmentServer.CertificateSSOEnrollmentServerData();
        retVal.data.name = esObj.getString("name");
        retVal.data.networkAddress = esObj.getString("networkaddress");
        retVal.data.version = esObj.getString("version");
        retVal.data.status = getEnrollmentServerStatus(esObj.getString("connectionstate"));
        
        // If the server lists no domains, data.domains stays null. A domain named in the list but
        // missing from the tracker is logged and skipped.
        List<String> domainDnsNames = esObj.getStringList("domains");
        if (domainDnsNames != null) {
            List<CertificateSSOEnrollmentServer.DomainData> domains =
                    new ArrayList<CertificateSSOEnrollmentServer.DomainData>();
            for (String domainDnsName : domainDnsNames) {
                TrackerObject domainObj = esTracker.getTrackerObject(
                    CertSsoDefs.createDomainTrackerKey(domainDnsName));
                if (domainObj == null) {
                    logger.error("Could not find domain object in enrollment server tracker: " + domainDnsName);
                    continue;
                }
                
                domains.add(getDomainData(esTracker, domainObj));
            }
            
            retVal.data.domains = domains.toArray(
                    new CertificateSSOEnrollmentServer.DomainData[domains.size()]);
        }
        
        return retVal;
    }

    /**
     * Gets a CertificateSSOEnrollmentServerInfo by its ID.
     * 
     * @param serverId The ID of the object instance.
     * @return The requested CertificateSSOEnrollmentServerInfo.
     */
    public CertificateSSOEnrollmentServer.CertificateSSOEnrollmentServerInfo get(CertificateSSOEnrollmentServerId serverId) {
        // The privilege is checked against this specific server id before any tracker is read.
        PermissionUtil.enforcePrivilege(
            this.apiCtx,
            serverId,
            AdminPrivilege.ADMINISTRATOR_VIEW,
            "Insufficent privileges to read a CertSSO enrollment server.");
        
        CertificateSSOEnrollmentServerIdX idX = new CertificateSSOEnrollmentServerIdX(serverId);
        CertificateSSOEnrollmentServer.CertificateSSOEnrollmentServerInfo retVal = 
                getFromTracker(idX);
        
        // Connectors come from the DAL store rather than the tracker. They are queried only after
        // getFromTracker has returned without a fault.
        Set<CertificateSSOConnectorIdX> connectorIdXs = getConnectors(idX);
        retVal.data.connectors = connectorIdXs.toArray(
                new CertificateSSOConnectorId[connectorIdXs.size()]);
        
        return retVal;
    }
    
    /**
     * Lists all the CertificateSSOEnrollmentServerInfo instances.
     * 
     * @return An array of all CertificateSSOEnrollmentServerInfo.
     */
    public CertificateSSOEnrollmentServer.CertificateSSOEnrollmentServerInfo[] list() {
        // A null target checks the privilege without naming a server. get then repeats the check
        // for each server.
        PermissionUtil.enforcePrivilege(
            this.apiCtx,
            null,
            AdminPrivilege.ADMINISTRATOR_VIEW,
            "Insufficent privileges to list CertSSO enrollment servers.");
        
        TrackerInstance esListTracker = trackerManager.getTrackerInstance(
            CertSsoDefs.createGlobalEnrollmentServerListTrackerKey());
        TrackerObject esListObj = esListTracker.getTrackerObject(
            "enrollserverfqdnlist");
        // The global list object must be present, even when the list itself is absent. If the
        // object is missing, the call raises an unexpected fault.
        if (esListObj == null) {
            throw FaultUtil.createUnexpectedFault(
                "Could not find enrollment server list in its tracker.");
        }
        
        List<String> esDnsNames =
                esListObj.getStringList("fqdnlist");
        // Returns null, not an empty array, when there is no name list. A list whose servers all
        // fail yields an empty array instead, so callers can see either result.
        if (esDnsNames == null) {
            // No certsso enrollment servers have been registered.
            
            return null;
        }
        
        List<CertificateSSOEnrollmentServer.CertificateSSOEnrollmentServerInfo> retVal =
                new ArrayList<CertificateSSOEnrollmentServer.CertificateSSOEnrollmentServerInfo>();
        // Each name goes through get, so the per-server privilege check and connector lookup both
        // apply. A server that fails for any reason is logged and omitted, so the result can be
        // shorter than the name list.
        for (String esDnsName : esDnsNames) {
            try {
                CertificateSSOEnrollmentServerIdX idX =
                        new CertificateSSOEnrollmentServerIdX(esDnsName);
                retVal.add(get(idX));
            } catch (Exception e) {
                logger.error("Could not list enrollment server " + esDnsName + ". Error was: " + e.getMessage());
            }
        }
        
        return retVal.toArray(
                new CertificateSSOEnrollmentServer.CertificateSSOEnrollmentServerInfo[retVal.size()]);
    }
}
