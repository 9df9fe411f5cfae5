/*
 * Creates, deletes, reads, lists and updates SAML authenticator records for the admin API, with
 * every public method checking an admin privilege before it touches the data store. Writes go
 * through authenticatorStore, while get and list read through authenticatorReadStore. create and
 * update first fill a DAL partial object and then run validate on it before persisting. validate
 * rejects duplicate labels, static metadata or metadata URLs and checks the identity provider
 * through SamlUtil. For static metadata, validate and delete also keep the SamlUtil static
 * metadata cache, keyed by entity ID, in step with the stored records. create, delete and update
 * send a success or failure event from their finally blocks.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import static com.vmware.vdi.admin.be.roles.AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT;
import static com.vmware.vdi.admin.be.roles.AdminPrivilege.GLOBAL_CONFIG_VIEW;
import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.ADMIN_URL;
import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.CERT_THUMBPRINT;
import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.CERT_THUMBPRINT_ALGORITHM;
import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.CONNECTION_SERVER_DNS;
import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.LABEL;
import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.METADATA_URL;
import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.REQUIRE_ARTIFACT_RESOLUTION;
import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.SAML_AUTHENTICATOR_DEFN;
import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.SAML_AUTHENTICATOR_READ_DEFN;
import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.SAML_AUTHENTICATOR_TYPE;
import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.STATIC_METADATA;
import static com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition.TIMEOUT_MS;
import static com.vmware.vdi.vlsi.server.util.PermissionUtil.enforcePrivilege;
import static com.vmware.vdi.vlsi.server.util.Util.mapEntryArrayToMap;

import com.vmware.vdi.common.saml.SamlException;
import com.vmware.vdi.common.saml.SamlUtil;
import com.vmware.vdi.commonutils.NetworkAddressUtil;
import com.vmware.vdi.commonutils.Thumbprint;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.ConnectionServer.ConnectionServerInfo;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator.CertificateSSOData;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator.SAMLAuthenticatorInfo;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator.SAMLAuthenticatorSpec;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.SAMLAuthenticatorCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.SAMLAuthenticatorIdX;
import com.vmware.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.SAMLAuthenticatorUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;

public class SAMLAuthenticatorManager {
   private static final ViewAPIEventLogger EVENT =
         new ViewAPIEventLogger();
   private static final SAMLAuthenticatorCName.SAMLAuthenticatorInfoCName INFO_NAME =
         new SAMLAuthenticatorCName.SAMLAuthenticatorInfoCName();
   private static final SAMLAuthenticatorUtil.SAMLAuthenticatorSpecUtil SPEC_UTIL =
         new SAMLAuthenticatorUtil.SAMLAuthenticatorSpecUtil();
   private static final SAMLAuthenticatorUtil.SAMLAuthenticatorInfoUtil INFO_UTIL =
         new SAMLAuthenticatorUtil.SAMLAuthenticatorInfoUtil();
   private final ViewAPIContext ctx;
   /**
    * Store built from the full entity definition; create, delete, update and every uniqueness
    * filter in validate use it.
    */
   private final DALObjectStore authenticatorStore;
   /**
    * Store built from the read definition; get and list use it, and populate maps its objects with
    * SAML_AUTHENTICATOR_READ_DEFN.
    */
   private final DALObjectStore authenticatorReadStore;
   private static final Logger log = Logger.getLogger(SAMLAuthenticatorManager.class);

   /**
    * Both stores are bound to the DAL context of the ctx given, so an instance works only within
    * that API context.
    */
   public SAMLAuthenticatorManager(final ViewAPIContext ctx) {
      this.ctx = ctx;
      this.authenticatorStore =
            SAMLAuthenticatorEntityDefinition.SAML_AUTHENTICATOR_DEFN.getObjectStore(ctx.getDALContext());
      this.authenticatorReadStore =
            SAMLAuthenticatorEntityDefinition.SAML_AUTHENTICATOR_READ_DEFN
               .getObjectStore(ctx.getDALContext());
   }

   /**
    * isUpdate picks the write store so the returned object can be written back. The isInstance
    * test turns an object of another kind stored under the same id into ObjectNotFound, so both a
    * missing id and a wrong kind end as the same entity-not-found fault.
    */
   private DALPartialObject getPartialObject(final SAMLAuthenticatorIdX idX,
                                            final boolean isUpdate) {
      try {
         DALPartialObject po =
              isUpdate ? authenticatorStore.get(idX.getInternalId())
              : authenticatorReadStore.get(idX.getInternalId());
         if (!LocalLDAPObjectStoreFactories.SAML_AUTHENTICATOR.isInstance(po)) {
            throw new ObjectNotFound();
         }
         return po;
      } catch (ObjectNotFound ex) {
         throw FaultUtil.createEntityNotFound(idX, "Unable to find SAML Authenticator.");
      }
   }

   /**
    * Changes the caller's spec in place: a missing type becomes DYNAMIC, and missing certificate
    * SSO data becomes a new object with trigger mode DISABLED. create calls it before
    * SPEC_UTIL.validate, so validation sees these defaults.
    */
   private void defaultIfNullCreationSpec(final SAMLAuthenticatorSpec spec) {
      if (spec.server.authenticatorType == null) {
         spec.server.authenticatorType = "DYNAMIC";
      }
      if (spec.general.certificateSSOData == null) {
         spec.general.certificateSSOData = new CertificateSSOData();
         spec.general.certificateSSOData.triggerMode = "DISABLED";
      }
   }

   /**
    * The id is taken from the caller, not read from the object; refId is set from the stored
    * OBJECT_GUID after INFO_UTIL fills the rest.
    */
   private SAMLAuthenticatorInfo populate(final SAMLAuthenticatorId id,
                                         final DALPartialObject po){
      SAMLAuthenticatorInfo result = new SAMLAuthenticatorInfo();
      result.id = id;
      INFO_UTIL.read(result, SAML_AUTHENTICATOR_READ_DEFN, po);
      result.setRefId(po.get(SAMLAuthenticatorEntityDefinition.OBJECT_GUID));
      return result;
   }

   /**
    * The unchecked cast depends on the LDAP default value having the Java type of the attribute;
    * otherwise the mismatch shows up only when the value is later read as T.
    */
   private <T> void setDefault(DALPartialObject po, AttrDefn<T> attrDefn) {
      final T value = (T) attrDefn.getLDAPAttrDefn().getDefaultValue();
      po.set(attrDefn, value);
   }

   /**
    * Runs after the new values are in po but before the caller calls create or write, so a thrown
    * fault leaves the stored record unchanged. isUpdate decides whether the static branch compares
    * against the stored entity ID or checks the cache for a new one.
    */
   private void validate(DALPartialObject po, boolean isUpdate) {
      String label = po.get(LABEL);
      try (DALPagedResult results =
            authenticatorStore.filter(AttrFilter.EqualsIgnoreCase(LABEL, label))) {
         // The object being checked is skipped by object id, so an update that keeps its own label
         // passes. Because the filter ignores case, a new "Idp1" still clashes with a stored
         // "IDP1".
         for (DALPartialObject curPO : results) {
            if (!StringUtils.equals(po.getObjectId(), curPO.getObjectId())) {
               throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.LABEL_ALREADY_IN_USE.name(),
                                        INFO_NAME.general.label.cname(),
                                        "Label %s already in use", label);
            }
         }
      }

      // Stays null in the static branch, where no certificate thumbprint is checked.
      Thumbprint thumbprint = null;
      // Only the exact string STATIC picks this branch; DYNAMIC, null or any other value goes to
      // the dynamic branch.
      if ("STATIC".equals(po.get(SAML_AUTHENTICATOR_TYPE))) {
         /*
          * Case of static metadata
          */
         String staticMetadata = po.get(STATIC_METADATA);

         try (DALPagedResult results =
               authenticatorStore.filter(AttrFilter.EqualsIgnoreCase(STATIC_METADATA, staticMetadata))) {

            // The whole metadata text is compared ignoring case, so two records that differ only
            // in formatting both pass here; the entity ID checks below catch that case.
            for (DALPartialObject curPO : results) {
               if (!StringUtils.equals(po.getObjectId(), curPO.getObjectId())) {
                  throw FaultUtil.createInvalidArgument(
                                           INFO_NAME.server.staticMetadata,
                                           "StaticMetadata already in use");
               }
            }

            XMLObject xmlObj = null;
            String metadataUrl = null;
            try {
              xmlObj = SamlUtil.unmarshallFromString(staticMetadata);
              EntityDescriptor idpEntityDescriptor = SamlUtil.getEntityDescriptor(xmlObj);
              // The entity ID of the parsed descriptor stands in as metadataUrl from here on and
              // is the key used in the static metadata cache.
              metadataUrl = idpEntityDescriptor.getEntityID();
              if (StringUtils.isEmpty(metadataUrl)) {
                  throw FaultUtil.createInvalidArgumentWithErrorCode(
                      ERROR_CODES.INVALID_STATIC_METADATA.name(),
                     INFO_NAME.server.staticMetadata.cname(), "Invalid Static metadata");
              }
            } catch (UnsupportedEncodingException ex) {
                throw FaultUtil.createInvalidArgument(
                                         INFO_NAME.server.staticMetadata.cname(),
                                         "Exception while parsing staticMetadata");
            } catch (Exception ex) {
               throw FaultUtil.createInvalidArgumentWithErrorCode(
                   ERROR_CODES.INVALID_STATIC_METADATA.name(),
                                 INFO_NAME.server.staticMetadata.cname(), "Invalid Static metadata");
            }

            // These stay null on create, and the rollback below uses originalXmlObj being non-null
            // to tell an update from a create.
            XMLObject originalXmlObj = null;
            String originalMetadataUrl = null;
            if (isUpdate) {
               // The record is read again by object id; the caller writes po only after validate
               // returns, so this read gives the entity ID stored before the change.
               DALPartialObject originalDALPO = authenticatorStore.get(po.getObjectId());
               String originalStaticMetadata = (String) originalDALPO.get(STATIC_METADATA);
               try {
                  originalXmlObj = SamlUtil.unmarshallFromString(originalStaticMetadata);
                  EntityDescriptor originalIdpEntityDescriptor = SamlUtil.getEntityDescriptor(originalXmlObj);
                  originalMetadataUrl = originalIdpEntityDescriptor.getEntityID();
               } catch (UnsupportedEncodingException ex) {
                  throw FaultUtil.createInvalidArgument(
                                           INFO_NAME.server.staticMetadata.cname(),
                                           "Exception while parsing staticMetadata");
               } catch (Exception ex) {
                 throw FaultUtil.createInvalidArgumentWithErrorCode(
                      ERROR_CODES.INVALID_STATIC_METADATA.name(),
                                   INFO_NAME.server.staticMetadata.cname(), "Invalid Static metadata");
               }

               // metadataUrl is non-empty here because an empty one was rejected above; if the
               // original entity ID is null, equalsIgnoreCase returns false and the update is
               // refused.
               if (!metadataUrl.equalsIgnoreCase(originalMetadataUrl)) {
                  throw FaultUtil.createInvalidArgument(
                                           INFO_NAME.server.staticMetadata,
                                           "EntityId of static metadata can't be changed");
               }
            } else if (SamlUtil.isUrlInStaticMetadataCache(metadataUrl)) {
               throw FaultUtil.createInvalidArgument(
                                        INFO_NAME.server.staticMetadata,
                                        "StaticMetadata with this entityID already in use");
            }
            //Cache the static metadata before validating against it
            SamlUtil.setStaticMetadataCache(metadataUrl, xmlObj);
            try {
               // Static metadata is checked with timeout 0, no artifact resolution and no
               // thumbprint; these match the values create stores for STATIC.
               SamlUtil.validateAuthenticator(metadataUrl, 0, false, thumbprint);
            } catch (Exception ex) {
                log.debug("Failed to validate static SAML authenticator - ", ex);
                // Undoes the cache entry set above. On update the entity IDs are equal, so that
                // entry had replaced the original one; the original parsed object is put back so
                // the still-stored record keeps its cache entry.
                SamlUtil.removeStaticMetadataCache(metadataUrl);
                if (originalXmlObj != null) {
                   SamlUtil.setStaticMetadataCache(originalMetadataUrl, originalXmlObj);
                }
                throw FaultUtil.createInvalidArgumentWithErrorCode(
                        ERROR_CODES.INVALID_STATIC_METADATA.name(),
                              INFO_NAME.server.staticMetadata.cname(), "Invalid Static metadata");
            }
         }
         return;

      } else {
          /*
           * Case of Dynamic metadata
           */
          String metadataUrl = po.get(METADATA_URL);
          // Metadata URLs must be unique ignoring case, with the object itself excluded by object
          // id as in the label check.
          try (DALPagedResult results =
                authenticatorStore.filter(AttrFilter.EqualsIgnoreCase(METADATA_URL, metadataUrl))) {
             for (DALPartialObject curPO : results) {
                if (!StringUtils.equals(po.getObjectId(), curPO.getObjectId())) {
                   throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.METADATA_URL_ALREADY_IN_USE.name(),
                                            INFO_NAME.server.metadataURL.cname(),
                                            "Metadata URL %s already in use", metadataUrl);
                }
             }
          }

          // The thumbprint is optional; when present, the stored algorithm name must match a
          // Thumbprint.Algorithm constant exactly or the request fails against
          // certificateOverride.
          String thumbprintStr = po.get(CERT_THUMBPRINT);
          if (thumbprintStr != null) {
             Thumbprint.Algorithm algo;
             try {
                algo = Thumbprint.Algorithm.valueOf(po.get(CERT_THUMBPRINT_ALGORITHM));
             } catch (IllegalArgumentException e) {
                throw FaultUtil.createInvalidArgument(
                                         INFO_NAME.certificateOverride,
                                         "Invalid certificate thumbprint");
             }
             thumbprint = new Thumbprint(algo, thumbprintStr);
          }

          // Scheme checks run before any network contact, so a plain http metadata URL is refused
          // without reaching the server.
          String adminUrl = po.get(ADMIN_URL);
          validateSAMLUrls(metadataUrl, INFO_NAME.server.metadataURL,
                           adminUrl, INFO_NAME.server.administratorURL);

          try {
             // Uses the stored timeout and artifact-resolution flag, plus the thumbprint if one
             // was given.
             SamlUtil.validateAuthenticator(
                metadataUrl, po.get(TIMEOUT_MS), po.get(REQUIRE_ARTIFACT_RESOLUTION), thumbprint);
          } catch (CertificateException e) {
             // A certificate mismatch is reported as an invalid thumbprint argument, not as a
             // connection failure.
             throw FaultUtil.createInvalidArgument(
                                      INFO_NAME.certificateOverride,
                                      "Invalid certificate thumbprint");
          } catch (SamlException e) {
              // Only a SamlException caused by ComponentInitializationException gets the
              // SAML_INITIALIZATION_FAILURE code; other causes keep a null error code but the same
              // message.
              Throwable t = e.getCause();
              String errorCode = null;
              if (t instanceof ComponentInitializationException) {
                  errorCode = ERROR_CODES.SAML_INITIALIZATION_FAILURE.name();
              }
              throw FaultUtil.createInvalidRequestWithErrorCode(errorCode, "Unable to connect to server: %s", e.getMessage());
          } catch (Exception e) {
             throw FaultUtil.createInvalidRequest("Unable to connect to server: %s", e.getMessage());
          }
      }
   }

   /**
    * Steps run in a fixed order: privilege check, defaults, spec validation, new id, type-specific
    * attributes, copying the spec into po, validate, po.create, then linking to connection
    * servers. The type attributes are set before SPEC_UTIL.write copies the spec into the object.
    */
   public SAMLAuthenticatorId create(final SAMLAuthenticatorSpec spec) {
      // Built before the privilege check so that the failure event sent from finally still carries
      // the label.
      final Map<EventAttribute, String> attrs = new EnumMap<>(EventAttribute.class);
      attrs.put(EventAttribute.PROP_SAML_AUTHENTICATOR_LABEL, spec.general.label);
      boolean success = false;
      try {
         enforcePrivilege(ctx, GLOBAL_CONFIG_MANAGEMENT,
                          "Insufficient privilege to create a SAML Authenticator.");

         defaultIfNullCreationSpec(spec);

         SPEC_UTIL.validate(spec);

         SAMLAuthenticatorIdX id = new SAMLAuthenticatorIdX();
         DALPartialObject po = authenticatorStore.createPartialObject(id.getInternalId());

         // DYNAMIC takes the LDAP defaults for artifact resolution and timeout, and any static
         // metadata in the spec is dropped. STATIC gets false and 0. Any other type sets neither.
         if ("DYNAMIC".equals(spec.getServer().authenticatorType)) {
           setDefault(po, REQUIRE_ARTIFACT_RESOLUTION);
           setDefault(po, TIMEOUT_MS);
           spec.server.setStaticMetadata(null);
         } else if ("STATIC".equals(spec.getServer().authenticatorType)) {
           po.set(REQUIRE_ARTIFACT_RESOLUTION, false);
           po.set(TIMEOUT_MS, 0);
         }

         SPEC_UTIL.write(spec, SAML_AUTHENTICATOR_DEFN, po);

         validate(po, false);

         po.create();

         // Runs only after po.create, because each connection server update refers to the new id.
         if (spec.connectionServers != null) {
            //add the new authenticator to these connection servers
            ConnectionServerManager csMgr = new ConnectionServerManager(ctx);
            for (ConnectionServerId csId: spec.connectionServers) {
               ConnectionServerInfo csInfo = csMgr.get(csId);
               // Keeps the server's current list and appends the new id, so a server with
               // authenticators [A] ends with [A, new]; a null list becomes [new].
               List<SAMLAuthenticatorId> samlList = new ArrayList<>();
               if (csInfo.authentication.samlConfig.samlAuthenticators != null) {
                  samlList.addAll(Arrays.asList(csInfo.authentication.samlConfig.samlAuthenticators));
               }
               samlList.add(id);
               MapEntry map[] = new MapEntry[1];
               map[0] = new MapEntry();
               // A single map entry replaces the whole authenticator list on that connection
               // server through ConnectionServerManager.update.
               map[0].key = "authentication.samlConfig.samlAuthenticators";
               map[0].value = samlList.toArray(new SAMLAuthenticatorId[samlList.size()]);
               csMgr.update(csId, map);
            }
         }

         // success is set before the created event is sent, so the finally block cannot also send
         // a failure event.
         success = true;
         //log event
         attrs.put(EventAttribute.PROP_SAML_AUTHENTICATOR_ID, id.getId());
         EVENT.createAndSend(EventType.VLSI_SAML_AUTHENTICATOR_CREATED, ctx, attrs);
         return id;
      } finally {
         if (!success) {
            EVENT.createAndSend(EventType.VLSI_SAML_AUTHENTICATOR_CREATE_FAILED, ctx, attrs);
         }
      }
   }

   /**
    * Deletion is refused while any connection server DN refers to the authenticator. For a STATIC
    * record, the cache entry is removed before the record is deleted; if that removal fails, a
    * runtime fault is thrown and the record stays.
    */
   public void delete(final SAMLAuthenticatorId id) {
      boolean success = false;
      DALPartialObject po = null;
      try {
         enforcePrivilege(ctx, id, GLOBAL_CONFIG_MANAGEMENT,
                          "Insufficient privilege to delete a SAML Authenticator.");

         SAMLAuthenticatorIdX idX = new SAMLAuthenticatorIdX(id);
         Collection<AttrDefn<?>> attrDefns = AttrDefn.asList(LABEL, CONNECTION_SERVER_DNS);
         // Only the label and connection server DNs are loaded here; the label is kept in po so
         // the event in finally can name the authenticator.
         po = authenticatorStore.get(idX.getInternalId(), attrDefns);

         Set<String> connectionServerDns = po.get(CONNECTION_SERVER_DNS);
         if (connectionServerDns != null && !connectionServerDns.isEmpty()) {
            throw FaultUtil.createInvalidRequest(
               "Unable to delete SAML Authenticator as it is in use by at least one connection server.",
               id, connectionServerDns);
         }

         // Get static meta data and remove it from static metadata cache before deleting DAL record
         DALPartialObject  samlPO = authenticatorStore.get(idX.getInternalId());

         // A second full read supplies the type and the metadata text, which the first, limited
         // read did not load.
         if ("STATIC".equals(samlPO.get(SAML_AUTHENTICATOR_TYPE))) {
            String staticMetadata = samlPO.get(STATIC_METADATA);
            String metadataUrl = null;
            try {
              XMLObject xmlObj = SamlUtil.unmarshallFromString(staticMetadata);
              EntityDescriptor idpEntityDescriptor = SamlUtil.getEntityDescriptor(xmlObj);
              metadataUrl = idpEntityDescriptor.getEntityID();
              SamlUtil.removeStaticMetadataCache(metadataUrl);
            } catch (Exception ex) {
              throw FaultUtil.createViewRuntimeFault("Failed to remove static metadata, entityId %s", metadataUrl);
            }
         }

         po.delete();

         success = true;

      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(id,
                                              "Unable to find SAML Authenticator");
      } finally {
         EnumMap<EventAttribute, String> attrs = new EnumMap<>(EventAttribute.class);
         attrs.put(EventAttribute.PROP_SAML_AUTHENTICATOR_ID, id.getId());
         attrs.put(EventAttribute.PROP_SAML_AUTHENTICATOR_LABEL,
                        ViewAPIEventLogger.getName(po, LABEL));
         if (success) {
            EVENT.createAndSend(EventType.VLSI_SAML_AUTHENTICATOR_DELETED, ctx, attrs);
         } else {
            EVENT.createAndSend(EventType.VLSI_SAML_AUTHENTICATOR_DELETE_FAILED, ctx, attrs);
         }
      }
   }

   /**
    * Needs only view privilege; reads through the read store, and an unknown id or an object of
    * another kind ends as an entity-not-found fault.
    */
   public SAMLAuthenticatorInfo get(final SAMLAuthenticatorId id) {
      enforcePrivilege(ctx, id, GLOBAL_CONFIG_VIEW,
                       "Insufficient privilege to retrieve a SAML Authenticator.");

      SAMLAuthenticatorIdX idX = new SAMLAuthenticatorIdX(id);
      DALPartialObject po = getPartialObject(idX, false);
      return populate(idX, po);
   }

   /**
    * With no stored authenticators the result is an empty array; try-with-resources closes the
    * paged result even if populate throws.
    */
   public SAMLAuthenticatorInfo[] list() {
      enforcePrivilege(ctx, GLOBAL_CONFIG_VIEW,
                       "Insufficient privilege to list SAML Authenticators.");
      List<SAMLAuthenticatorInfo> result = new ArrayList<>();
      try ( DALPagedResult pr = authenticatorReadStore.list()) {
         for (DALPartialObject po : pr) {
            result.add(populate(new SAMLAuthenticatorIdX(po.getObjectId()), po));
         }
      }
      return result.toArray(new SAMLAuthenticatorInfo[result.size()]);
   }

   /**
    * The updates arrive as keyed entries, are turned into a map, and are applied to an info
    * snapshot. They are written back into the same write-store object, validated, and only then
    * written.
    */
   public void update(final SAMLAuthenticatorId id, final MapEntry[] updates) {
      boolean success = false;
      DALPartialObject po = null;
      SAMLAuthenticatorInfo originalInfo = null;
      SAMLAuthenticatorInfo updatedInfo = null;
      try {
         enforcePrivilege(ctx, id, GLOBAL_CONFIG_MANAGEMENT,
                          "Insufficient privilege to update a SAML Authenticator.");

         SAMLAuthenticatorIdX idX = new SAMLAuthenticatorIdX(id);
         Map<String, Object> updateMap = mapEntryArrayToMap(updates);

         po = getPartialObject(idX, true);

         // Two separate populate calls give two objects, so originalInfo stays as it was before
         // the change and the updated event can list the changed fields.
         originalInfo = populate(idX, po);
         updatedInfo = populate(idX, po);
         INFO_UTIL.update(updatedInfo, updateMap);
         INFO_UTIL.write(updatedInfo, SAML_AUTHENTICATOR_DEFN, po);

         // validate runs with isUpdate true, so for static metadata the entity ID must equal the
         // stored one.
         validate(po, true);

         po.write();
         success = true;
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(id,
                                              "Failed to find SAML Authenticator.");
      } finally {
         Map<EventAttribute, String> commonAttrs = new EnumMap<>(EventAttribute.class);
         commonAttrs.put(EventAttribute.PROP_SAML_AUTHENTICATOR_ID, id.getId());
         // po now holds the updated values, so the event carries the new label; when
         // getPartialObject failed, po is still null.
         commonAttrs.put(EventAttribute.PROP_SAML_AUTHENTICATOR_LABEL,
                           ViewAPIEventLogger.getName(po, LABEL));
         if (success) {
            EVENT.createAndSendChanges(EventType.VLSI_SAML_AUTHENTICATOR_UPDATED,
                                       ctx, commonAttrs, INFO_UTIL, originalInfo,
                                       updatedInfo);
         } else {
            EVENT.createAndSend(EventType.VLSI_SAML_AUTHENTICATOR_UPDATE_FAILED,
                                ctx, commonAttrs);
         }
      }
   }

   /**
    * Shared static check used by validate and callable without a manager instance. The metadata
    * URL must be https. The administrator URL is skipped when blank, otherwise it must be http or
    * https, so an ftp administrator URL is refused.
    */
   public static void validateSAMLUrls(String metadataUrl, CName<String> metadataUrlCName,
                                       String adminUrl, CName<String> adminUrlCname) {
      try {
         URI metadataURI = NetworkAddressUtil.getURIWithScheme(metadataUrl);
         if (!"https".equalsIgnoreCase(metadataURI.getScheme())) {
            throw FaultUtil.createInvalidArgument(metadataUrlCName, "Must use https");
         }
      } catch (final URISyntaxException use) {
         // A URI that cannot be parsed is reported against the given field, using the parser's
         // reason text as the message.
         throw FaultUtil.createInvalidArgument(metadataUrlCName,
                                               use.getReason());
      }

      if (StringUtils.isNotBlank(adminUrl)) {
         try {
            URI adminURI = NetworkAddressUtil.getURIWithScheme(adminUrl);
            if (!("http".equalsIgnoreCase(adminURI.getScheme()) ||
                  "https".equalsIgnoreCase(adminURI.getScheme()))) {
               throw FaultUtil.createInvalidArgument(adminUrlCname, "Must use http or https");
            }
         } catch (final URISyntaxException use) {
            throw FaultUtil.createInvalidArgument(adminUrlCname,
                                                  use.getReason());
         }
      }
   }
}
