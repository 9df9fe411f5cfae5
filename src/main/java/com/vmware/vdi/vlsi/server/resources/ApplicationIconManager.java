/*
 * Manages application icons kept in local and global LDAP through DAL object stores. It reads full
 * icon infos or summary views by icon id, or by application by picking each application's
 * preferred icon for a given size. It also creates a customized PNG icon from a spec and links it
 * to applications, and it moves or removes those links. Links are stored as sets of icon DNs on
 * each application record and on its global application entitlement record, and icons are deleted
 * once no record refers to them. Bulk calls record each application's outcome in a
 * BulkOperationTracker, always send an audit event, and then call checkForFault.
 */
package com.vmware.vdi.vlsi.server.resources;

import static com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.ATTR_ICON_DNS_RO;
import static com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF;
import static com.vmware.vdi.vlsi.server.util.PermissionUtil.enforceEntityPrivilege;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonobjects.Icon;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.ldapcontextpool.IconUtil;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationIconId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.resources.Application.ApplicationInfo;
import com.vmware.vdi.vlsi.binding.vdi.resources.ApplicationIcon.ApplicationIconBase;
import com.vmware.vdi.vlsi.binding.vdi.resources.ApplicationIcon.ApplicationIconInfo;
import com.vmware.vdi.vlsi.binding.vdi.resources.ApplicationIcon.ApplicationIconSpec;
import com.vmware.vdi.vlsi.binding.vdi.resources.ApplicationIcon.ApplicationIconSummaryView;
import com.vmware.vdi.vlsi.cname.vdi.resources.ApplicationIconCName.ApplicationIconInfoCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ApplicationIconIdX;
import com.vmware.vdi.vlsi.server.entity.ApplicationIconIdX.ApplicationIconType;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.resources.ApplicationIconUtil.ApplicationIconBaseUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.ApplicationIconUtil.ApplicationIconInfoUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.ApplicationIconUtil.ApplicationIconSpecUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.ApplicationIconUtil.ApplicationIconSummaryViewUtil;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingException;

/**
 * One instance is bound to the ViewAPIContext given at construction. All permission checks, DAL
 * stores and audit events use that context.
 */
public class ApplicationIconManager {

   /**
    * Caller context; it supplies the DAL context for every store and is passed to every privilege
    * check and event.
    */
   private final ViewAPIContext context;

   private static final Logger log = Logger.getLogger(ApplicationIconManager.class);

   /**
    * Stateless helpers shared by all instances; INFO only provides field names (cname) for
    * InvalidArgument faults.
    */
   private static final ApplicationIconInfoUtil INFO_UTIL = new ApplicationIconInfoUtil();
   private static final ApplicationIconSummaryViewUtil SUMMARY_VIEW_UTIL = new ApplicationIconSummaryViewUtil();
   private static final ApplicationIconBaseUtil BASE_UTIL = new ApplicationIconBaseUtil();
   private static final ApplicationIconSpecUtil SPEC_UTIL = new ApplicationIconSpecUtil();
   private static final ApplicationIconInfoCName INFO = new ApplicationIconInfoCName();
   private static final ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();

   private final ApplicationIconManagerUtil iconManagerUtil;
   private final ApplicationManager applicationManager;

   /**
    * Full and summary-view stores for local icons, then the same pair for global icons; the
    * resource type of an icon id decides which pair is read.
    */
   private final DALObjectStore objectStore;
   private final DALObjectStore objectSummaryStore;
   private final DALObjectStore globalObjectStore;
   private final DALObjectStore globalObjectSummaryStore;
   /**
    * View of an application record's icon-DN set, used to read the current links before they are
    * rewritten through applicationManager.
    */
   private final DALObjectStore iconDNsObjectStore;

   /**
    * Every store comes from the same DAL context as ctx, so reads and writes made here run in the
    * caller's context.
    */
   public ApplicationIconManager(final ViewAPIContext ctx) {
      this.context = ctx;
      this.objectStore = ApplicationIconEntityDefinition.APPLICATION_ICON_ENTITY.getObjectStore(ctx.getDALContext());
      this.objectSummaryStore = ApplicationIconEntityDefinition.APPLICATION_ICON_SUMMARY_VIEW_ENTITY
               .getObjectStore(ctx.getDALContext());
      this.globalObjectStore = ApplicationIconEntityDefinition.GLOBAL_APPLICATION_ICON_ENTITY
               .getObjectStore(ctx.getDALContext());
      this.globalObjectSummaryStore = ApplicationIconEntityDefinition.GLOBAL_APPLICATION_ICON_SUMMARY_VIEW_ENTITY
               .getObjectStore(ctx.getDALContext());
      this.iconDNsObjectStore = ApplicationEntityDefinition.APPLICATION_ICON_DNS_ENTITY.getObjectStore(context
               .getDALContext());
      this.iconManagerUtil = new ApplicationIconManagerUtil(ctx);
      this.applicationManager = new ApplicationManager(ctx);
   }

   /**
    * Result array has the same length and order as iconIds. The first id that cannot be read
    * aborts the whole call with EntityNotFound naming that id. Ids already read are then lost.
    */
   public ApplicationIconInfo[] getInfos(final ApplicationIconId[] iconIds) {
      ApplicationIconInfo[] iconInfos;
      iconInfos = new ApplicationIconInfo[iconIds.length];
      int index = 0;

      for (final ApplicationIconId iconId : iconIds) {
         try {
            final ApplicationIconInfo iconInfo = this.get(iconId);
            iconInfos[index++] = iconInfo;
         } catch (final EntityNotFound ex) {
            throw FaultUtil.createEntityNotFound(iconId, "Requested ApplicationIcon does not exist in LDAP");
         }
      }

      return iconInfos;
   }

   /**
    * Reads with permission checks on. For a local icon the caller needs POOL_VIEW on at least one
    * linked application. For any other type the caller needs FEDERATED_LDAP_VIEW.
    */
   public ApplicationIconInfo get(final ApplicationIconId iconId) {
      return this.getApplicationIconInfo(iconId, true);
   }

   /**
    * Privilege is enforced for every application before any lookup, so one refused application
    * fails the call with nothing read. Each application is then handled on its own, and failures
    * go into the tracker instead of stopping the loop.
    */
   public ApplicationIconSummaryView[] getSummaryViewByApplications(final int height, final int width, final ApplicationId[] applicationIds) throws PartialFailureFault {

      for (final ApplicationId applicationId : applicationIds) {
         enforceEntityPrivilege(this.context, applicationId, AdminPrivilege.POOL_VIEW, "Insufficient privilege to read Application, needed for getting ApplicationIconSummary");
      }

      BulkOperationTracker<ApplicationIconSummaryView> opTracker = new BulkOperationTracker<>(applicationIds);

      for (final ApplicationId applicationId : applicationIds) {
         ApplicationIdX applicationIdX = new ApplicationIdX(applicationId);
         // Converts the API id to the LDAP DN of the application record, which IconUtil needs to
         // find its icons.
         String applicationDN = LocalLDAPObjectStoreFactories.APPLICATION.getDN(applicationIdX.getInternalId());
         try {
            // Note the order: this method takes height then width, but IconUtil is called with
            // width then height.
            Icon icon = IconUtil.getInstance().getPreferredIconForApplication(applicationDN, width, height, false);
            if (icon != null) {
               // The preferred icon comes back as a DN; it is turned back into an object id and
               // wrapped as a local (Application-type) icon id.
               ApplicationIconIdX iconId = new ApplicationIconIdX(ApplicationIconType.Application, LocalLDAPObjectStoreFactories.APPLICATION_ICON.getObjectId(icon.getIconDN()));
               // Permission checks are off because POOL_VIEW on the application was already
               // enforced above.
               ApplicationIconSummaryView iconSummary = this.getApplicationIconSummaryView(iconId, false);
               opTracker.addResult(iconSummary);
            } else {
               // An application with no icon gets EntityNotFound in the tracker, and the remaining
               // applications are still processed.
               opTracker.addException(FaultUtil.createEntityNotFound(applicationIdX, "No icons found for application"));
            }
         } catch (NamingException e) {
            opTracker.addException(FaultUtil.createUnexpectedFault(e, "Caught NamingException while getting preferred icon for application: %s", applicationDN));
         }
      }

      // Called after all applications are handled, so its fault can cover every failed application
      // at once.
      opTracker.checkForFault("Some of the Applications have no icons");
      // Array is sized from the tracker, so it holds only the results the tracker returns.
      return opTracker.toArray(new ApplicationIconSummaryView[opTracker.size()]);
   }

   /**
    * Same flow as getSummaryViewByApplications but returns full infos. The applications listed in
    * each info are still filtered to those the caller may view. With checks off, an empty filtered
    * set does not raise a fault.
    */
   public ApplicationIconInfo[] getByApplications(final int height, final int width, final ApplicationId[] applicationIds) throws PartialFailureFault {

      for (final ApplicationId applicationId : applicationIds) {
         enforceEntityPrivilege(this.context, applicationId, AdminPrivilege.POOL_VIEW, "Insufficient privilege to read Application, needed for getting ApplicationIcon");
      }

      BulkOperationTracker<ApplicationIconInfo> opTracker = new BulkOperationTracker<>(applicationIds);

      for (final ApplicationId applicationId : applicationIds) {
         ApplicationIdX applicationIdX = new ApplicationIdX(applicationId);
         String applicationDN = LocalLDAPObjectStoreFactories.APPLICATION.getDN(applicationIdX.getInternalId());
         try {
            Icon icon = IconUtil.getInstance().getPreferredIconForApplication(applicationDN, width, height, false);
            if (icon != null) {
               ApplicationIconIdX iconId = new ApplicationIconIdX(ApplicationIconType.Application, LocalLDAPObjectStoreFactories.APPLICATION_ICON.getObjectId(icon.getIconDN()));
               ApplicationIconInfo iconInfo = this.getApplicationIconInfo(iconId, false);
               opTracker.addResult(iconInfo);
            } else {
               opTracker.addException(FaultUtil.createEntityNotFound(applicationIdX, "No icons found for application"));
            }
         } catch (NamingException e) {
            opTracker.addException(FaultUtil.createUnexpectedFault(e, "Caught NamingException while getting preferred icon for application: %s", applicationDN));
         }
      }

      opTracker.checkForFault("Some of the Applications have no icons");
      return opTracker.toArray(new ApplicationIconInfo[opTracker.size()]);
   }

   public ApplicationIconInfo[] getByGlobalApplicationEntitlements(final int height, final int width, final GlobalApplicationEntitlementId[] globalApplicationEntitlementIds) throws PartialFailureFault {

      throw new NotImplemented();
   }

   /**
    * Resource type picks the store: Application type reads the local summary store, and any other
    * type reads the global one. With checkPermissions set, a global read first needs
    * FEDERATED_LDAP_VIEW. A missing record becomes EntityNotFound for the icon id.
    */
   private ApplicationIconSummaryView getApplicationIconSummaryView(final ApplicationIconId iconId,
         final boolean checkPermissions) {
      final ApplicationIconIdX iconIdx = new ApplicationIconIdX(iconId);
      final ApplicationIconSummaryView result = new ApplicationIconSummaryView();
      result.id = iconIdx;

      DALPartialObject po;

      try {
         if (ApplicationIconType.Application.equals(iconIdx.getResourceType())) {
            po = this.objectSummaryStore.get(iconIdx.getInternalId());
            SUMMARY_VIEW_UTIL.read(result, ApplicationIconEntityDefinition.APPLICATION_ICON_SUMMARY_VIEW_ENTITY,
                  po);

         } else {
            if (checkPermissions) {
               FederationUtil.enforcePermission(this.context, null, AdminPrivilege.FEDERATED_LDAP_VIEW,
                     "Insufficient permission to read global ApplicationIcons");

            }
            po = this.globalObjectSummaryStore.get(iconIdx.getInternalId());
            SUMMARY_VIEW_UTIL.read(result, ApplicationIconEntityDefinition.APPLICATION_ICON_SUMMARY_VIEW_ENTITY, po);
         }

         return result;
      } catch (final ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(iconIdx, "Requested entity does not exist");
      }
   }

   /**
    * Local icons carry a set of linked application ids, and only those the caller may view with
    * POOL_VIEW are kept. Example: icon linked to apps A and B, caller sees only B, so the result
    * lists {B}. With checkPermissions set and nothing visible, including an icon with no
    * applications, InsufficientPermission is thrown. Global icons skip this filtering and get an
    * empty list.
    */
   private ApplicationIconInfo getApplicationIconInfo(final ApplicationIconId iconId, boolean checkPermissions) {
      final ApplicationIconIdX iconIdx = new ApplicationIconIdX(iconId);
      final ApplicationIconInfo result = new ApplicationIconInfo();
      result.id = iconIdx;
      Set<ApplicationId> filteredApplications = new HashSet<ApplicationId>();

      DALPartialObject po;
      try {
         if (ApplicationIconType.Application.equals(iconIdx.getResourceType())) {
            po = this.objectStore.get(iconIdx.getInternalId());
            INFO_UTIL.read(result, ApplicationIconEntityDefinition.APPLICATION_ICON_ENTITY, po);

            // The attribute may be absent, giving null; that is treated like an empty set.
            final Set<ApplicationId> applications = (Set<ApplicationId>)po.get(ApplicationIconEntityDefinition.APPLICATION_IDS);
            if (applications != null) {
               for (var application : applications) {
                  if (PermissionUtil.checkEntityPrivilege(context, application, AdminPrivilege.POOL_VIEW)) {
                     filteredApplications.add(application);
                  }
               }
            }

            // Checked after filtering, so a caller who sees any one linked application may read
            // the icon.
            if (checkPermissions && filteredApplications.isEmpty()) {
               throw FaultUtil.createInsufficientPermission(context, iconId, AdminPrivilege.POOL_VIEW, null,
                     "Insufficient permission to read any Application associated with this ApplicationIcon");
            }

         } else {
            if (checkPermissions) {
               FederationUtil.enforcePermission(this.context, null, AdminPrivilege.FEDERATED_LDAP_VIEW, "Insufficient permission to read global ApplicationIcons");
            }

            po = this.globalObjectStore.get(iconIdx.getInternalId());
            INFO_UTIL.read(result, ApplicationIconEntityDefinition.APPLICATION_ICON_ENTITY, po);
         }
      } catch (final ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(iconIdx, "Requested entity does not exist");
      }

      // Runs for both branches. It sets the base's applications to the filtered set, which is
      // empty for global icons.
      BASE_UTIL.setApplications(result.base, filteredApplications);
      return result;
   }

   /**
    * Validates everything before the first write: spec, application list, source, POOL_MANAGEMENT
    * on every application, hash format, PNG content and hash uniqueness. Then it links the icon to
    * each application in turn. The first application that gets far enough creates the icon; later
    * ones reuse it. Failures per application are recorded and the loop continues. Returns the
    * created icon id.
    */
   public ApplicationIconId createAndAssociate(final ApplicationIconSpec spec) throws PartialFailureFault {
      ApplicationIconIdX idX = null;
      ApplicationId[] appIds = null;
      ApplicationInfo appInfo = null;
      String iconDN = null;
      BulkOperationTracker<String> opTracker = null;
      String objId = null;
      Boolean success = true;

      SPEC_UTIL.validate(spec);

      appIds = spec.executionData.applications;
      // Only a null array is rejected here; an empty array passes and then creates no icon.
      if (null == appIds) {
         throw FaultUtil.createInvalidArgument(INFO.base.applications.cname(),
               "applications parameter cannot be empty.");
      }

      final String iconSource = spec.executionData.iconSource;
      // Only "broker" is accepted, so the suffix added below is always "-broker".
      if (!iconSource.equals("broker")) {
         throw FaultUtil.createInvalidArgument(INFO.base.iconSource.cname(),
               "Invalid argument for iconSource parameter. Allowed Values: broker");
      }

      // All applications are checked before any icon is created, so one refused application stops
      // the call with nothing written.
      for (ApplicationId appId : appIds) {
         enforceEntityPrivilege(this.context, appId, AdminPrivilege.POOL_MANAGEMENT,
               "Insufficient privilege for application association");
      }

      if (!this.iconManagerUtil.validateHash(spec.executionData.iconHash)) {
         throw FaultUtil.createInvalidArgument(INFO.base.iconHash.cname(),
               "Invalid argument for iconHash parameter. iconHash should be a MD5 hash of icon data");
      }

      // Rewrites the spec's hash in place, e.g. hash "abc" becomes "abc-broker". The uniqueness
      // check, the created icon, the global lookup and the event all use this suffixed value.
      spec.executionData.iconHash = spec.executionData.iconHash + '-' + spec.executionData.iconSource;

      try {
         // guessContentTypeFromStream sniffs the leading bytes of the data. A ByteArrayInputStream
         // supports the mark/reset it needs. An unrecognised format gives null, which is rejected
         // like any non-PNG type.
         String contentType = URLConnection
               .guessContentTypeFromStream(new ByteArrayInputStream(spec.executionData.data.asArray()));
         if (!"image/png".equals(contentType)) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.INVALID_FILE_CONTENT_TYPE.name(),
                  INFO.base.data.cname(),
                  "Invalid argument for data parameter. Only image file of PNG format is supported.");
         }
      } catch (IOException e) {
         throw FaultUtil.createUnexpectedFault(e, "Error in determining the content-type of icon data.");
      }

      // Returns the object id of a stored local icon with the same suffixed hash, or null. A match
      // stops the call with EntityAlreadyExists before anything is written.
      objId = this.iconManagerUtil.isIconHashExists(spec.executionData.iconHash);

      if (objId != null) {
         throw FaultUtil.createEntityAlreadyExists(new ApplicationIconIdX(ApplicationIconType.Application, objId),
               "An icon with this hash already exists in the LDAP.");
      } else {
         opTracker = new BulkOperationTracker<>(appIds);
      }

      try {
         for (ApplicationId appId : appIds) {
            try {
               ApplicationIdX appIdX = new ApplicationIdX(appId);
               // Applications that belong to a global application entitlement also require
               // FEDERATED_LDAP_MANAGE. The check is made without a specific entity.
               GlobalApplicationEntitlementId gaeId = this.applicationManager
                     .getGAEIdWithSpecifiedContext(this.context.getDALContext(), appIdX);
               if (gaeId != null) {
                  FederationUtil.enforcePermission(context, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
               }

               // Creation sits inside the per-application try. If it fails, that application is
               // marked failed and the next application tries to create it again. Once created,
               // idX and iconDN are reused for all later applications.
               if (idX == null) {
                  idX = this.iconManagerUtil.create(spec.executionData);
                  iconDN = LocalLDAPObjectStoreFactories.APPLICATION_ICON.getDN(idX.getInternalId());
               }

               appInfo = this.applicationManager.get(appId);

               // Object id of the customized icon already linked to this application in local
               // LDAP, or null if it has none.
               String objectId = this.iconManagerUtil.getCustomizedIconFromLocalLDAP(appId);
               if (objectId != null) {
                  ApplicationIconIdX iconIdXToRemove = new ApplicationIconIdX(ApplicationIconType.Application,
                        objectId);
                  // Already linked to this very icon: only the global side is synced, and the
                  // application counts as a success.
                  if (idX.equals(iconIdXToRemove)) {
                     this.handleGlobalAssociation(appId, spec.executionData);
                     opTracker.addResult(null);
                     continue;
                  }
                  String dn = LocalLDAPObjectStoreFactories.APPLICATION_ICON.getDN(iconIdXToRemove.getInternalId());
                  // The old link is removed before deleteIconIfUnused runs, so this application no
                  // longer counts as a user of the old icon.
                  this.removeLocalAssociation(appIdX, dn);
                  this.iconManagerUtil.deleteIconIfUnused(iconIdXToRemove);
               }
               this.updateLocalAssociation(appIdX, iconDN);

               // executionData serves as the icon base here. Its hash already carries the source
               // suffix, so the global icon is found by the same value as the local one.
               this.handleGlobalAssociation(appId, spec.executionData);
               opTracker.addResult(null);

               if (log.isDebugEnabled()) {
                  log.debug("Associated a customized icon with hash " + spec.executionData.iconHash
                        + " for application " + appInfo.data.name);
               }
            } catch (Exception e) {
               // The failure is recorded for this application only, and the loop moves on. Links
               // already changed for earlier applications stay in place.
               opTracker.addException(e);
               success = false;
               var context = appInfo != null && appInfo.data != null ? " for application " + appInfo.data.name : "";
               log.warn("Unable to associate customized icon with hash " + spec.executionData.iconHash + context);
            }
         }
      } finally {
         // Runs even when the loop throws. The event type reports whether any application failed,
         // and checkForFault runs after the event is sent.
         EventType eventType;
         if (success) {
            eventType = EventType.VLSI_APPLICATION_ICON_CREATED_ASSOCIATED;
         } else {
            eventType = EventType.VLSI_APPLICATION_ICON_CREATE_ASSOCIATE_FAILED;
         }
         Event event = eventLogger.create(eventType, this.context);
         event.put(EventAttribute.PROP_APPLICATION_ICON_HASH, spec.executionData.iconHash);
         eventLogger.send(event);
         opTracker.checkForFault("Unable to create association for some of the applications");
      }

      return idX;
   }

   /**
    * Mirrors a local link on the application's global application entitlement, if it has one. The
    * caller needs FEDERATED_LDAP_MANAGE on that entitlement. Any exception reaches the caller's
    * per-application catch.
    */
   private void handleGlobalAssociation(ApplicationId id, ApplicationIconBase base) {

      var appInfo = this.applicationManager.get(id);
      var gaeId = appInfo.data.globalApplicationEntitlement;
      if (gaeId == null) {
         return;
      }

      FederationUtil.enforcePermission(this.context, gaeId, AdminPrivilege.FEDERATED_LDAP_MANAGE,
            "Insufficient permission to access Global Application Entitlement.");

      String iconHash = base.iconHash;
      ApplicationIconIdX iconIdXToAdd = null;
      // The global icon is matched by hash. If none exists, a global copy is created from base;
      // otherwise the existing one is reused, e.g. hash "abc-broker" found as object "g1" gives a
      // GlobalApplicationEntitlement-type id for "g1".
      String iconObjectId = this.iconManagerUtil.getIdXByHashFromGlobalLDAP(iconHash);
      if (iconObjectId == null) {
         iconIdXToAdd = iconManagerUtil.createGlobal(base);
      } else {
         iconIdXToAdd = new ApplicationIconIdX(ApplicationIconType.GlobalApplicationEntitlement, iconObjectId);
      }
      String iconDN = GlobalLDAPObjectStoreFactories.APPLICATION_ICONS.getDN(iconIdXToAdd.getInternalId());

      // The entitlement's current customized global icon. If it is the same icon, nothing changes;
      // otherwise it is unlinked and deleted if no longer used before the new DN is linked.
      String iconObjectIdToRemove = iconManagerUtil.getCustomizedIconFromGlobalLDAP(gaeId);
      if (iconObjectIdToRemove != null) {
         ApplicationIconIdX iconIdXToRemove = new ApplicationIconIdX(ApplicationIconType.GlobalApplicationEntitlement,
               iconObjectIdToRemove);
         if (iconIdXToAdd.equals(iconIdXToRemove)) {
            return;
         }
         String dn = GlobalLDAPObjectStoreFactories.APPLICATION_ICONS.getDN(iconIdXToRemove.getInternalId());
         this.removeGAEAssociation(gaeId, dn);
         this.iconManagerUtil.deleteGlobalIconIfNotUsed(iconIdXToRemove);
      }

      this.updateGAEAssociation(gaeId, iconDN);
   }

   /**
    * Reads the application's icon-DN set, or starts an empty set when the attribute is absent,
    * adds iconDN and writes the whole set back through applicationManager. Adding a DN already
    * present leaves the set unchanged but still writes it. A missing application becomes
    * EntityNotFound.
    */
   private void updateLocalAssociation(ApplicationIdX idX, String iconDN) {
      try {
         Set<String> iconIds = null;
         DALPartialObject po = this.iconDNsObjectStore.get(idX.getInternalId());
         iconIds = (Set<String>)po.get(ApplicationEntityDefinition.ICON_DNS);
         if (null == iconIds) {
            iconIds = new HashSet<>();
         }
         iconIds.add(iconDN);

         this.applicationManager.updateApplicationIconDNs(idX, iconIds);
      } catch (final ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX, "Unable to get/update application association in local LDAP");
      }

   }

   /**
    * Same read-add-write cycle as updateLocalAssociation, done on the global application
    * entitlement's icon-DN attribute. The write goes through applicationManager, not this store.
    */
   private void updateGAEAssociation(GlobalApplicationEntitlementId gaeId, String iconDN) {
      try {
         DALContext ctx = this.context.getDALContext();
         Set<String> iconIds = null;
         final GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(gaeId);
         DALObjectStore gaeObjectStore = GAE_ENTITY_DEF.getObjectStore(ctx);
         DALPartialObject po = gaeObjectStore.get(gaeIdX.getInternalId());
         iconIds = (Set<String>)po.get(ATTR_ICON_DNS_RO);
         if (null == iconIds) {
            iconIds = new HashSet<>();
         }
         iconIds.add(iconDN);

         this.applicationManager.updateGlobalApplicationEntitlementIconDNs(gaeIdX, iconIds);
      } catch (final ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(gaeId, "Unable to get/update application association in local LDAP");
      }
   }

   /**
    * Unlinks one customized icon from each given application and from their global application
    * entitlements. Afterwards the icon and its global copy are deleted if no record still uses
    * them. System icons, whose iconSource is null, are refused. Failures per application are
    * recorded and the loop continues.
    */
   public void removeAssociations(ApplicationIconId id, ApplicationId[] appIds) throws PartialFailureFault {
      ApplicationIconIdX idX = new ApplicationIconIdX(id);
      ApplicationIconIdX globalIdX = null;
      ApplicationIconInfo iconInfo = null;
      ApplicationInfo applicationInfo = null;
      BulkOperationTracker<String> opTracker = null;
      GlobalApplicationEntitlementId gaeId = null;
      String iconDN = null;
      String hash = null;
      Boolean success = true;

      if (null == appIds) {
         throw FaultUtil.createInvalidArgument(INFO.base.applications.cname(),
               "No applications specified to remove association");
      }

      for (ApplicationId appId : appIds) {
         enforceEntityPrivilege(this.context, appId, AdminPrivilege.POOL_MANAGEMENT,
               "Insufficient privilege for to access application associations");
      }

      // Reads with permission checks, so the caller also needs POOL_VIEW on at least one
      // application linked to the icon. The hash read here is the one later used to find the
      // global copy.
      iconInfo = this.get(id);
      hash = iconInfo.base.iconHash;

      if (iconInfo.base.iconSource == null) {
         throw FaultUtil.createInvalidArgument(id.getId(),
               "You are not allowed to remove System Icons from RDS Server");
      }

      opTracker = new BulkOperationTracker<>(appIds);

      try {
         iconDN = LocalLDAPObjectStoreFactories.APPLICATION_ICON.getDN(idX.getInternalId());
         for (ApplicationId appId : appIds) {
            try {
               ApplicationIdX applicationIdX = new ApplicationIdX(appId);
               GlobalApplicationEntitlementId gaeIdWithSpecifiedContext = this.applicationManager
                     .getGAEIdWithSpecifiedContext(this.context.getDALContext(), applicationIdX);
               if (gaeIdWithSpecifiedContext != null) {
                  FederationUtil.enforcePermission(this.context, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
               }

               // The local link is removed before the entitlement is touched, so a later federated
               // refusal leaves the local change in place.
               this.removeLocalAssociation(applicationIdX, iconDN);

               applicationInfo = this.applicationManager.get(appId);
               gaeId = applicationInfo.data.globalApplicationEntitlement;
               if (gaeId != null) {
                  FederationUtil.enforcePermission(this.context, gaeId, AdminPrivilege.FEDERATED_LDAP_MANAGE,
                        "Insufficient permission on accessing GlobalApplicationEntitlement.");
                  // Unlinks whatever customized global icon the entitlement currently has, found
                  // by entitlement rather than by this icon's hash.
                  String objectId = this.iconManagerUtil.getCustomizedIconFromGlobalLDAP(gaeId);
                  if (objectId != null) {
                     globalIdX = new ApplicationIconIdX(ApplicationIconType.GlobalApplicationEntitlement, objectId);
                     String dn = GlobalLDAPObjectStoreFactories.APPLICATION_ICONS.getDN(globalIdX.getInternalId());
                     this.removeGAEAssociation(gaeId, dn);
                  }
               }
               opTracker.addResult(null);

               if (log.isDebugEnabled()) {
                  log.debug("Removed customized icon association for application " + applicationInfo.data.name);
               }
            } catch (Exception e) {
               opTracker.addException(e);
               success = false;
               var context = applicationInfo != null && applicationInfo.data != null
                     ? " for application " + applicationInfo.data.name
                     : "";
               log.warn("Unable to remove customized icon association" + context);
            }
         }
         try {
            // Runs once after the loop, even if some applications failed. The icon is deleted only
            // if nothing still links to it.
            this.iconManagerUtil.deleteIconIfUnused(new ApplicationIconIdX(id));
            // Global cleanup is attempted only when pod federation is set up; the global copy is
            // found by the same hash.
            if (FederationUtil.isPodFederationInitialized()) {
               String globalIdObject = this.iconManagerUtil.getIdXByHashFromGlobalLDAP(hash);
               if (globalIdObject != null) {
                  this.iconManagerUtil
                        .deleteGlobalIconIfNotUsed(new ApplicationIconIdX(ApplicationIconType.GlobalApplicationEntitlement,
                              globalIdObject));
               }
            }
         } catch (ObjectNotFound e) {
            // Marked before throwing so the finally block logs the failed event type. If
            // checkForFault then throws, its fault replaces this EntityNotFound.
            success = false;
            throw FaultUtil.createEntityNotFound(id, "Unable to find the application icon");
         }
      } finally {
         EventType eventType;
         if (success) {
            eventType = EventType.VLSI_APPLICATION_ICON_ASSOCIATION_REMOVED;
         } else {
            eventType = EventType.VLSI_APPLICATION_ICON_ASSOCIATION_REMOVE_FAILED;
         }
         Event event = eventLogger.create(eventType, this.context);
         event.put(EventAttribute.PROP_APPLICATION_ICON_HASH, hash);
         eventLogger.send(event);
         opTracker.checkForFault("Unable to remove association for some of the applications");
      }
   }

   /**
    * Reads the application's icon-DN set, removes iconDN and writes the set back. Removing a DN
    * that is not present leaves the set unchanged but still writes it.
    */
   private void removeLocalAssociation(ApplicationIdX idx, String iconDN) {
      try {
         DALPartialObject po = this.iconDNsObjectStore.get(idx.getInternalId());
         Set<String> iconIds = (Set<String>)po.get(ApplicationEntityDefinition.ICON_DNS);
         iconIds.remove(iconDN);

         this.applicationManager.updateApplicationIconDNs(idx, iconIds);
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idx, "Unable to find the application icon in local LDAP");
      }
   }

   /**
    * Same read-remove-write cycle on the global application entitlement. The empty set made first
    * is replaced by the value read from the record.
    */
   private void removeGAEAssociation(GlobalApplicationEntitlementId id, String iconDN) {
      try {
         DALContext ctx = this.context.getDALContext();
         Set<String> iconIds = new HashSet<>();
         final GlobalApplicationEntitlementIdX gaeIdx = new GlobalApplicationEntitlementIdX(id);
         DALObjectStore gaeObjectStore = GAE_ENTITY_DEF.getObjectStore(ctx);
         DALPartialObject po = gaeObjectStore.get(gaeIdx.getInternalId());
         iconIds = (Set<String>)po.get(ATTR_ICON_DNS_RO);
         iconIds.remove(iconDN);

         this.applicationManager.updateGlobalApplicationEntitlementIconDNs(gaeIdx, iconIds);
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(id, "Unable to find global application entitlement");
      }

   }

   /**
    * Links an existing customized icon to the given applications. It replaces and, where unused,
    * deletes each application's previous customized icon, and syncs global entitlements from the
    * stored icon base. Validation and per-application failure handling match createAndAssociate,
    * but no icon is created.
    */
   public void updateAssociations(ApplicationIconId id, ApplicationId[] appIds) throws PartialFailureFault {
      ApplicationIconIdX idX = new ApplicationIconIdX(id);
      ApplicationIconInfo iconInfo = null;
      ApplicationInfo appInfo = null;
      String iconDN = null;
      BulkOperationTracker<String> opTracker = null;
      String hash = null;
      Boolean success = true;

      if (null == appIds) {
         throw FaultUtil.createInvalidArgument(INFO.base.applications.cname(),
               "No applications specified to remove association");
      }

      for (ApplicationId appId : appIds) {
         enforceEntityPrivilege(this.context, appId, AdminPrivilege.POOL_MANAGEMENT,
               "Insufficient privilege for to access application associations");
      }

      // Built from the id alone; the following get then confirms the icon exists and that the
      // caller may view it.
      iconDN = LocalLDAPObjectStoreFactories.APPLICATION_ICON.getDN(idX.getInternalId());

      iconInfo = this.get(id);
      hash = iconInfo.base.iconHash;

      // A null iconSource marks a system icon, and those may not be relinked.
      if (null == iconInfo.base.iconSource) {
         throw FaultUtil.createInvalidArgument(id.getId(),
               "You are not allowed to update System Icons from RDS Server");
      }

      opTracker = new BulkOperationTracker<>(appIds);


      try {
         for (ApplicationId appId : appIds) {
            try {
               ApplicationIdX appIdX = new ApplicationIdX(appId);
               GlobalApplicationEntitlementId gaeIdWithSpecifiedContext = this.applicationManager
                     .getGAEIdWithSpecifiedContext(this.context.getDALContext(), appIdX);
               if (gaeIdWithSpecifiedContext != null) {
                  FederationUtil.enforcePermission(this.context, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
               }

               appInfo = this.applicationManager.get(appId);

               String objectId = this.iconManagerUtil.getCustomizedIconFromLocalLDAP(appId);
               if (objectId != null) {
                  ApplicationIconIdX iconIdXToRemove = new ApplicationIconIdX(ApplicationIconType.Application,
                        objectId);
                  if (idX.equals(iconIdXToRemove)) {
                     // Already linked locally: only the global entitlement is brought in line,
                     // using the stored icon base.
                     this.handleGlobalAssociation(appId, iconInfo.base);
                     opTracker.addResult(null);
                     continue;
                  }
                  String dn = LocalLDAPObjectStoreFactories.APPLICATION_ICON.getDN(iconIdXToRemove.getInternalId());
                  this.removeLocalAssociation(appIdX, dn);
                  this.iconManagerUtil.deleteIconIfUnused(iconIdXToRemove);
               }
               // The new link is added only after the old one is removed and possibly deleted, so
               // the application keeps one customized icon.
               this.updateLocalAssociation(appIdX, iconDN);
               this.handleGlobalAssociation(appId, iconInfo.base);
               opTracker.addResult(null);

               if (log.isDebugEnabled()) {
                  log.debug("Associated a customized icon with hash " + hash + " for application "
                        + appInfo.data.name);
               }
            } catch (Exception e) {
               opTracker.addException(e);
               success = false;
               var context = appInfo != null && appInfo.data != null ? " for application " + appInfo.data.name : "";
               log.warn("Unable to associate customized icon with hash " + hash + context);
            }
         }
      } finally {
         // As in createAndAssociate, the event is sent whatever happened, and then checkForFault
         // runs.
         EventType eventType;
         if (success) {
            eventType = EventType.VLSI_APPLICATION_ICON_ASSOCIATION_UPDATED;
         } else {
            eventType = EventType.VLSI_APPLICATION_ICON_ASSOCIATION_UPDATE_FAILED;
         }
         Event event = eventLogger.create(eventType, this.context);
         event.put(EventAttribute.PROP_APPLICATION_ICON_HASH, hash);
         eventLogger.send(event);
         opTracker.checkForFault("Unable to update association for some of the applications");
      }
   }

}
