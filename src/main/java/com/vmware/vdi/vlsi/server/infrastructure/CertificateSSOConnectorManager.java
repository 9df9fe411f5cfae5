/*
 * Manages certificate SSO connector records in the DAL store for one API context: create, delete,
 * get, update and list. Create and update check the ADMINISTRATOR privilege and validate the
 * connector data. That validation checks the data against other stored connectors and against the
 * live state of the primary and optional secondary enrollment servers, read from the enrollment
 * server tracker. Create, delete and update each send an event from a finally block. The event
 * type starts as the failure type and switches to the success type only after the store call
 * returns, so a thrown fault still produces a failure event. Reads, filters and creation use the
 * read store definition, while update reads and writes through a separate write definition.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOConnector.CertificateSSOConnectorData;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOConnector.CertificateSSOConnectorInfo;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOConnector.CertificateSSOConnectorSpec;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOEnrollmentServer.CertificateSSOEnrollmentServerInfo;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOEnrollmentServer.CertificateServerData;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOEnrollmentServer.DomainData;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOEnrollmentServer.TemplateData;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.CertificateSSOConnectorCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.CertificateSSOConnectorIdX;
import com.vmware.vdi.vlsi.server.entity.CertificateSSOEnrollmentServerIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.CertificateSSOConnectorUtil.CertificateSSOConnectorInfoUtil;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.CertificateSSOConnectorUtil.CertificateSSOConnectorSpecUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class CertificateSSOConnectorManager {
   @SuppressWarnings("unused")
   private static final Logger log = Logger.getLogger(CertificateSSOConnectorManager.class);

   /**
    * Shared by create, delete and update to send their success or failure events.
    */
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   /**
    * Supplies the property paths named in invalid-argument faults, so each fault points at the
    * offending field, such as data.domain or data.templateName.
    */
   private static final CertificateSSOConnectorCName.CertificateSSOConnectorInfoCName CNAME = new CertificateSSOConnectorCName.CertificateSSOConnectorInfoCName();

   private static final CertificateSSOConnectorSpecUtil SPEC_UTIL = new CertificateSSOConnectorSpecUtil();
   private static final CertificateSSOConnectorInfoUtil INFO_UTIL = new CertificateSSOConnectorInfoUtil();

   private final ViewAPIContext apiCtx;
   /**
    * Used by get, list, delete, the uniqueness filters and create.
    */
   private final DALObjectStore connectorStore;
   /**
    * Used only by update, so the object that is modified and written back comes from the write
    * definition.
    */
   private final DALObjectStore connectorStoreForUpdate;

   public CertificateSSOConnectorManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
      this.connectorStore = CertificateSSOConnectorEntityDefinition.CERTIFICATE_SSO_CONNECTOR_DEFN.getObjectStore(apiCtx.getDALContext());
      this.connectorStoreForUpdate = CertificateSSOConnectorEntityDefinition.CERTIFICATE_SSO_CONNECTOR_WRITE_DEFN.getObjectStore(apiCtx.getDALContext());
   }

   /**
    * Builds a new info object from a stored partial object. The id wraps the store object id, the
    * data fields are read by INFO_UTIL using the read definition, and refId comes from the object
    * GUID attribute.
    */
   private CertificateSSOConnectorInfo populate(DALObjectStore.DALPartialObject po) {
      CertificateSSOConnectorInfo retVal = new CertificateSSOConnectorInfo();
      retVal.id = new CertificateSSOConnectorIdX(po.getObjectId());
      INFO_UTIL.read(retVal, CertificateSSOConnectorEntityDefinition.CERTIFICATE_SSO_CONNECTOR_DEFN, po);
      retVal.refId = (String) po.get(CertificateSSOConnectorEntityDefinition.CERT_SSO_CONNECTOR_OBJECT_GUID);
      return retVal;
   }

   /**
    * Checks the connector's domain, template and certificate server names against one enrollment
    * server's tracked data. On update, the check is skipped unless the domain, the template name
    * (case-insensitive) or the set of certificate server names (case-insensitive, order ignored)
    * differs from the old data. On create, isCreate short-circuits each comparison, so a null
    * oldConnectorData is never dereferenced.
    */
   private void validateEnrollmentServerObjects(CertificateSSOConnectorData connectorData, boolean isPrimaryEs, CertificateSSOEnrollmentServerIdX esIdX, boolean isCreate, CertificateSSOConnectorData oldConnectorData) {
      boolean domainChanged = isCreate || !(EntityIdX.equals(connectorData.domain, oldConnectorData.domain));
      boolean templateChanged = isCreate || !(StringUtils.equalsIgnoreCase(connectorData.templateName, oldConnectorData.templateName));
      boolean certificateServersChanged = isCreate || !(Util.arrayAsSetEqualsIgnoreCase(connectorData.certificateServerNames, oldConnectorData.certificateServerNames));

      // We don't need to validate the enrollment server objects if they haven't changed
      if (domainChanged || templateChanged || certificateServersChanged) {
         // Used only to word fault messages, so the caller can tell which enrollment server
         // failed.
         String esTypeString = isPrimaryEs ? "primary" : "secondary";
         // Read the enrollment server data from the ES tracker

         CertificateSSOEnrollmentServerInfo esInfo = CertificateSSOEnrollmentServerManager.getFromTracker(new CertificateSSOEnrollmentServerIdX(esIdX));
         // Only an enrollment server whose status is "ONLINE" is examined further. Any other
         // status fails on the primaryEnrollmentServer or secondaryEnrollmentServer field,
         // depending on isPrimaryEs.
         switch (esInfo.data.status) {
         // FIXME add statuses once they have a defined human readable string constant
         case "ONLINE":
            // Takes the first enrollment server domain whose id equals the connector's domain. A
            // null domain list is treated as empty and leads to the fault below.
            DomainData esDomainData = null;
            if (esInfo.data.domains != null) {
               for (DomainData curEsDomain : esInfo.data.domains) {
                  if (EntityIdX.equals(connectorData.domain, curEsDomain.domain)) {
                     esDomainData = curEsDomain;
                     break;
                  }
               }
            }
            if (esDomainData == null) {
               throw FaultUtil.createInvalidArgument(CNAME.data.domain,
                     "Connector domain is not present on the %s enrollment server", esTypeString);
            }

            // The template is looked up only inside the matched domain, and names are compared
            // case-insensitively.
            TemplateData esTemplateData = null;
            if (esDomainData.templates != null) {
               for (TemplateData curEsTemplate : esDomainData.templates) {
                  if (StringUtils.equalsIgnoreCase(connectorData.templateName, curEsTemplate.name)) {
                     esTemplateData = curEsTemplate;
                     break;
                  }
               }
            }
            if (esTemplateData == null) {
               throw FaultUtil.createInvalidArgument(CNAME.data.templateName,
                     "Connector template %s is not present on the %s enrollment server", connectorData.templateName,
                     esTypeString);
            }

            // Holds only the enrollment server certificate servers whose names appear in the
            // connector's list, keyed case-insensitively.
            Map<String, CertificateServerData> esCaNames2Datas = new TreeMap<String, CertificateServerData>(
                  String.CASE_INSENSITIVE_ORDER);
            Set<String> connectorCaNames = Util.arrayToCaseInsensitiveSet(connectorData.certificateServerNames);
            if (esDomainData.certificateServers != null) {
               for (CertificateServerData curEsCaData : esDomainData.certificateServers) {
                  if (connectorCaNames.contains(curEsCaData.name)) {
                     esCaNames2Datas.put(curEsCaData.name, curEsCaData);
                  }
               }
            }
            // A mismatch means some connector certificate server was not found. removeAll leaves
            // exactly the missing names for the message. For example, connector {ca1, CA2} against
            // server entries {CA1, ca3} gives map keys {CA1}, and the fault reports [CA2].
            if (!connectorCaNames.equals(esCaNames2Datas.keySet())) {
               connectorCaNames.removeAll(esCaNames2Datas.keySet());
               throw FaultUtil.createInvalidArgument(CNAME.data.certificateServerNames,
                     "Connector certificate servers %s are not present on the %s enrollment server", connectorCaNames,
                     esTypeString);
            }

            // Status gates apply only on create. On update, a changed domain, template or
            // certificate server list is still checked for presence, but not for status.
            if (isCreate) {
               switch (esDomainData.domainStatus) {
               case "CREATED":
               case "ASSOCIATED":
               case "INITIALIZED":
               case "CONNECTING":
               case "READY":
                  break;
               default:
                  throw FaultUtil.createInvalidArgument(CNAME.data.domain,
                        "Cannot create connector on the %s enrollment server on a domain with %s status",
                        esTypeString, esDomainData.domainStatus);
               }

               switch (esDomainData.replicationStatus) {
               case "PENDING":
               case "OK":
               case "DEGRADED":
                  break;
               default:
                  throw FaultUtil.createInvalidArgument(CNAME.data.domain,
                        "Cannot create connector on the %s enrollment server on a domain with %s replication status",
                        esTypeString, esDomainData.replicationStatus);
               }
               // VALID is the only accepted enrollment certificate status.
               switch (esDomainData.enrollmentCertificateStatus) {
               case "VALID":
                  break;
               default:
                  throw FaultUtil.createInvalidArgument(CNAME.data.domain,
                        "Cannot create connector on the %s enrollment server on a domain with %s enrollment certificate status",
                        esTypeString, esDomainData.enrollmentCertificateStatus);

               }

               switch (esTemplateData.status) {
               case "SUPPORTED_OPTIMAL":
               case "SUPPORTED_NOT_OPTIMAL":
                  break;
               default:
                  throw FaultUtil.createInvalidArgument(CNAME.data.templateName,
                        "Cannot create connector on the %s enrollment server with a template with %s status",
                        esTypeString, esTemplateData.status);
               }

               // Every matched certificate server must pass both checks. A DISCONNECTED connection
               // status and a NOT_YET_VALID certificate are still accepted; anything else fails on
               // certificateServerNames.
               for (CertificateServerData esCaData : esCaNames2Datas.values()) {
                  switch (esCaData.connectionStatus) {
                  case "CONNECTED":
                  case "CONNECTED_DEGRADED":
                  case "DISCONNECTED":
                     break;
                  default:
                     throw FaultUtil.createInvalidArgument(CNAME.data.certificateServerNames,
                           "Cannot create connector on the %s enrollment server with the certificate server %s with %s connection status",
                           esTypeString, esCaData.name, esCaData.connectionStatus);
                  }
                  switch (esCaData.certificateStatus) {
                  case "VALID":
                  case "NOT_YET_VALID":
                     break;
                  default:
                     throw FaultUtil.createInvalidArgument(CNAME.data.certificateServerNames,
                           "Cannot create connector on the %s enrollment server with the certificate server %s with %s certificate status",
                           esTypeString, esCaData.name, esCaData.certificateStatus);
                  }
               }
            }
            break;
         default:
            throw FaultUtil.createInvalidArgument(isPrimaryEs ? CNAME.data.primaryEnrollmentServer : CNAME.data.secondaryEnrollmentServer,
                  "The %s enrollment server cannot be used with %s status", esTypeString, esInfo.data.status);
         }
      }
   }

   /**
    * Runs the checks in this order: display name uniqueness, domain uniqueness, certificate server
    * names, primary enrollment server, secondary enrollment server. The first failure throws. Each
    * uniqueness check ignores a stored record with the same id as idX, so an updated connector
    * does not conflict with itself.
    */
   private void validateData(CertificateSSOConnectorIdX idX, CertificateSSOConnectorData connectorData, boolean isCreate,
         CertificateSSOConnectorData oldConnectorData) {
      // Enforce that displayName is not in use
      try (DALObjectStore.DALPagedResult results = this.connectorStore.filter(AttrFilter.Equals(
            CertificateSSOConnectorEntityDefinition.DISPLAY_NAME, connectorData.displayName))) {
         // The filter is an exact match on display name, and any returned record with a different
         // object id is a conflict.
         for (DALObjectStore.DALPartialObject curPO : results) {
            if (!StringUtils.equals(idX.getInternalId(), curPO.getObjectId())) {
               throw FaultUtil.createInvalidArgument(CNAME.data.displayName, "Display name %s is already in use",
                     connectorData.displayName);
            }
         }
      }

      // Enforce that the same domain is not in use by more than one connector
      try (DALObjectStore.DALPagedResult results = this.connectorStore.filter(AttrFilter.Equals(
            CertificateSSOConnectorEntityDefinition.DOMAIN_ID, connectorData.domain))) {
         // The message reports the DNS name and display name of the other connector that already
         // holds the domain.
         for (DALObjectStore.DALPartialObject curPO : results) {
            if (!StringUtils.equals(idX.getInternalId(), curPO.getObjectId())) {
               throw FaultUtil.createInvalidArgument(CNAME.data.domain, "Domain %s is already in use by connector %s",
                     curPO.get(CertificateSSOConnectorEntityDefinition.DOMAIN_DNS_NAME),
                     curPO.get(CertificateSSOConnectorEntityDefinition.DISPLAY_NAME));
            }
         }
      }

      // Enforce that no certificate server names are blank and that there are no
      // duplicates
      // FIXME Prevent certificate server names from containing any special characters
      // FIXME Prevent the secondary enrollment server from changing its domain on connector edit

      Set<String> caNameSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      // Blank covers whitespace-only names. The case-insensitive set makes "CA1" and "ca1"
      // duplicates, and the first repeated name in array order is reported.
      for (String caName : connectorData.certificateServerNames) {
         if (StringUtils.isBlank(caName)) {
            throw FaultUtil.createInvalidArgument(CNAME.data.certificateServerNames,
                  "Certificate server names cannot be blank");
         }
         else if (!caNameSet.add(caName)) {
            throw FaultUtil.createInvalidArgument(CNAME.data.certificateServerNames,
                  "Duplicate certificate server name %s", caName);
         }
      }

      // Enforce that the primary ES exists and validate its data
      CertificateSSOEnrollmentServerIdX primaryEsIdX = new CertificateSSOEnrollmentServerIdX(connectorData.primaryEnrollmentServer);

      // The primary enrollment server is always validated, subject to the change check inside the
      // called method.
      validateEnrollmentServerObjects(connectorData, true, primaryEsIdX, isCreate, oldConnectorData);

      // The secondary enrollment server is optional. When present, it must differ from the primary
      // before its own data is validated.
      if (connectorData.secondaryEnrollmentServer != null) {
         CertificateSSOEnrollmentServerIdX secondaryEsIdX = new CertificateSSOEnrollmentServerIdX(
               connectorData.secondaryEnrollmentServer);

         if (EntityIdX.equals(primaryEsIdX, secondaryEsIdX)) {
            throw FaultUtil.createInvalidArgument(CNAME.data.secondaryEnrollmentServer,
                  "The primary and secondary enrollment servers cannot be the same");
         }

         validateEnrollmentServerObjects(connectorData, false, secondaryEsIdX, isCreate, oldConnectorData);
      }
   }

   /**
    * Checks privilege, validates the spec and then the data with isCreate true, writes the spec
    * into a new partial object keyed by the new id, and creates it. The new id is returned only
    * after po.create succeeds.
    */
   public CertificateSSOConnectorId create(CertificateSSOConnectorSpec connectorSpec) {
      EventType eventType = EventType.VLSI_CERTSSO_CONNECTOR_CREATE_FAILED;
      CertificateSSOConnectorIdX connectorIdX = null;
      String displayName = null;
      try {
         // Authorize the request
         PermissionUtil.enforcePrivilege(this.apiCtx, AdminPrivilege.ADMINISTRATOR,
               "Insufficient privilege to create a CertSSO connector.");

         // Perform input validation

         SPEC_UTIL.validate(connectorSpec);
         // Assigned before validation, so a failure event raised from here on carries the id. If
         // the privilege or spec check fails, the event carries a null id.
         connectorIdX = new CertificateSSOConnectorIdX();
         validateData(connectorIdX, connectorSpec.data, true, null);
         // Set only after validateData passes, so a failure event from validation carries a null
         // display name.
         displayName = connectorSpec.data.displayName;

         DALObjectStore.DALPartialObject po = this.connectorStore.createPartialObject(connectorIdX.getInternalId());
         SPEC_UTIL.write(connectorSpec, CertificateSSOConnectorEntityDefinition.CERTIFICATE_SSO_CONNECTOR_DEFN, po);
         po.create();
         // Reached only after po.create returns, so any earlier exception leaves the failed event
         // type.
         eventType = EventType.VLSI_CERTSSO_CONNECTOR_CREATED;

         return connectorIdX;
      }
      finally {
         // Runs on both success and failure, with the display name and id that were set before the
         // point of failure.
         Map<EventAttribute, String> attrs = new EnumMap<EventAttribute, String>(EventAttribute.class);
         attrs.put(EventAttribute.PROP_CERT_SSO_CONNECTOR_DISPLAY_NAME, displayName);
         attrs.put(EventAttribute.PROP_VIEW_API_CERT_SSO_CONNECTOR_ID,
               connectorIdX == null ? null : connectorIdX.getId());
         events.createAndSend(eventType, this.apiCtx, attrs);
      }
   }

   /**
    * Checks the privilege against this connector, fetches only its display name attribute so the
    * event can name it, then deletes it. A missing connector becomes an entity-not-found fault.
    */
   public void delete(CertificateSSOConnectorId connectorId) {
      EventType eventType = EventType.VLSI_CERTSSO_CONNECTOR_DELETE_FAILED;
      DALObjectStore.DALPartialObject po = null;
      try {
         // Authorize the request
         PermissionUtil.enforcePrivilege(this.apiCtx, connectorId, AdminPrivilege.ADMINISTRATOR,
               "Insufficient privilege to delete a CertSSO connector.");

         // Get the object so that we can send its display name with the event
         CertificateSSOConnectorIdX idX = new CertificateSSOConnectorIdX(connectorId);

         try {
            Collection<AttrDefn<?>> attrDefns = AttrDefn.asList(CertificateSSOConnectorEntityDefinition.DISPLAY_NAME);
            po = this.connectorStore.get(idX.getInternalId(), attrDefns);
            po.delete();
            eventType = EventType.VLSI_CERTSSO_CONNECTOR_DELETED;
         }
         catch (ObjectNotFound e) {
            // po stays null on this path, so the event's display name comes from
            // ViewAPIEventLogger.getName with no object.
            throw FaultUtil.createEntityNotFound(connectorId, "Unable to find CertSSO connector");
         }
      }
      finally {
         Map<EventAttribute, String> attrs = new EnumMap<EventAttribute, String>(EventAttribute.class);
         // The id comes from the caller's argument, so it is recorded even when the lookup or
         // privilege check fails.
         attrs.put(EventAttribute.PROP_VIEW_API_CERT_SSO_CONNECTOR_ID, connectorId.getId());
         attrs.put(EventAttribute.PROP_CERT_SSO_CONNECTOR_DISPLAY_NAME,
               ViewAPIEventLogger.getName(po, CertificateSSOConnectorEntityDefinition.DISPLAY_NAME));
         events.createAndSend(eventType, this.apiCtx, attrs);
      }
   }

   /**
    * Requires GLOBAL_CONFIG_VIEW on this connector and fetches the full object. ObjectNotFound
    * becomes an entity-not-found fault.
    */
   public CertificateSSOConnectorInfo get(CertificateSSOConnectorId connectorId) {
      // Authorize the request
      PermissionUtil.enforcePrivilege(this.apiCtx, connectorId, AdminPrivilege.GLOBAL_CONFIG_VIEW,
            "Insufficent privileges to read CertSSO connector.");
      CertificateSSOConnectorIdX connectorIdX = new CertificateSSOConnectorIdX(connectorId);

      DALObjectStore.DALPartialObject po;
      try {
         po = this.connectorStore.get(connectorIdX.getInternalId());
      }
      catch (ObjectNotFound onf) {
         throw FaultUtil.createEntityNotFound(connectorIdX, "Failed to find specified CertSSO connector");
      }

      return populate(po);
   }

   /**
    * Loads the stored connector through the write store and builds two info objects from it. The
    * updates are applied to one, and the result is validated against the other as the old data.
    * The updated info is written into the same partial object and saved. The change event receives
    * both versions. If the lookup fails, both versions are still null.
    */
   public void update(CertificateSSOConnectorId connectorId, MapEntry[] updates) {
      EventType eventType = EventType.VLSI_CERTSSO_CONNECTOR_UPDATE_FAILED;
      DALObjectStore.DALPartialObject po = null;
      CertificateSSOConnectorInfo originalInfo = null;
      CertificateSSOConnectorInfo updatedInfo = null;
      try {
         // Authorize the request
         PermissionUtil.enforcePrivilege(this.apiCtx, connectorId, AdminPrivilege.ADMINISTRATOR,
               "Insufficient privilege to update a CertSSO connector.");

         // (1) validate input
         CertificateSSOConnectorIdX connectorIdX = new CertificateSSOConnectorIdX(connectorId);
         // FIXME Need to build a special CertificateSSOConnectorSpec validation that
         // verifies that an immutable property is not being changed
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
         try {
            po = this.connectorStoreForUpdate.get(connectorIdX.getInternalId());
         }
         catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(connectorIdX, "Unable to find CertSSO connector.");
         }

         // Kept as the baseline for the change check in validateData and for the change event.
         originalInfo = populate(po);
         // Built by a second populate call, so the updates below are applied to a separately built
         // instance rather than to originalInfo.
         updatedInfo = populate(po);

         // (2) apply updates
         INFO_UTIL.update(updatedInfo, updateMap);

         // (3) validate updated object
         validateData(connectorIdX, updatedInfo.data, false, originalInfo.data);

         // (4) store object
         INFO_UTIL.write(updatedInfo, CertificateSSOConnectorEntityDefinition.CERTIFICATE_SSO_CONNECTOR_WRITE_DEFN, po);
         // Persists only after validation passes. The updated event type is set only after this
         // write returns.
         po.write();
         eventType = EventType.VLSI_CERTSSO_CONNECTOR_UPDATED;
      }
      finally {
         // po is null here when the privilege check or lookup failed, and then the display name
         // comes from getName with no object.
         Map<EventAttribute, String> commonAttrs = new EnumMap<EventAttribute, String>(EventAttribute.class);
         commonAttrs.put(EventAttribute.PROP_VIEW_API_CERT_SSO_CONNECTOR_ID, connectorId.getId());
         commonAttrs.put(EventAttribute.PROP_CERT_SSO_CONNECTOR_DISPLAY_NAME,
               ViewAPIEventLogger.getName(po, CertificateSSOConnectorEntityDefinition.DISPLAY_NAME));
         events.createAndSendChanges(eventType, this.apiCtx, commonAttrs, INFO_UTIL, originalInfo, updatedInfo);
      }
   }

   /**
    * The privilege is checked with a null entity, that is, not against any single connector. An
    * empty store yields an empty array.
    */
   public CertificateSSOConnectorInfo[] list() {
      // Authorize the request
      PermissionUtil.enforcePrivilege(this.apiCtx, null, AdminPrivilege.GLOBAL_CONFIG_VIEW,
            "Insufficent privileges to list CertSSO connectors.");

      List<CertificateSSOConnectorInfo> retVals = new ArrayList<CertificateSSOConnectorInfo>();

      // try-with-resources closes the paged result even if populate throws partway through.
      try (DALObjectStore.DALPagedResult results = this.connectorStore.list()) {
         for (DALObjectStore.DALPartialObject po : results) {
            CertificateSSOConnectorInfo connectorInfo = populate(po);

            retVals.add(connectorInfo);
         }
      }

      return retVals.toArray(new CertificateSSOConnectorInfo[retVals.size()]);
   }
}
