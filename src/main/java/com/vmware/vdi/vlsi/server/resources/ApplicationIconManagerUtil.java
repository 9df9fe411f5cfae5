/*
 * Creates, finds and deletes application icon entries in the local and global LDAP stores.
 * Creation builds an ApplicationIconInfo with a fresh id, writes it into a partial object of the
 * local or global store and persists it, turning a duplicate into an entity-already-exists fault.
 * Lookups filter on the icon hash or on a "broker" icon source plus a referencing DN, and return
 * the first matching object id or null. Deletion removes an icon only when no application DN still
 * references it.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.commonobjects.Icon;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.exception.ObjectAlreadyExists;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.ldapcontextpool.IconUtil;
import com.vmware.vdi.linkedmode.data.GlobalIconUtil;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.resources.ApplicationIcon.ApplicationIconBase;
import com.vmware.vdi.vlsi.binding.vdi.resources.ApplicationIcon.ApplicationIconInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ApplicationIconIdX;
import com.vmware.vdi.vlsi.server.entity.ApplicationIconIdX.ApplicationIconType;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.ApplicationIconUtil.ApplicationIconInfoUtil;
import com.vmware.vim.binding.impl.vmodl.BinaryImpl;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

public class ApplicationIconManagerUtil {
   
   private static final Logger log = Logger
            .getLogger(ApplicationIconManagerUtil.class);
   
   private final ApplicationIconInfoUtil infoUtil = new ApplicationIconInfoUtil();
   /**
    * Accepts one or more hex digits in either case; validateHash checks the 32-character length
    * separately.
    */
   private static final Pattern ICON_HASH_PATTERN = Pattern.compile("^[0-9a-fA-F]+$");

   // New local icons are created in this store
   private final DALObjectStore objectStore;

   // New global icons are created in this store
   private final DALObjectStore globalObjectStore;
   
   // Used to search icons in global LDAP
   private final DALObjectStore gaeObjectStore;
   
   // Used to search icons in local LDAP
   private final DALObjectStore localObjectStore;
   
   /**
    * All four stores come from the caller's DAL context; objectStore and globalObjectStore come
    * from the entity definitions and serve create, get and delete by id, while the two
    * LDAP-factory stores serve only the filter searches below.
    */
   public ApplicationIconManagerUtil(ViewAPIContext ctx) {
      objectStore  = ApplicationIconEntityDefinition.APPLICATION_ICON_ENTITY.getObjectStore(ctx.getDALContext());
      globalObjectStore = ApplicationIconEntityDefinition.GLOBAL_APPLICATION_ICON_ENTITY.getObjectStore(ctx.getDALContext());
      gaeObjectStore          = GlobalLDAPObjectStoreFactories.APPLICATION_ICONS.createObjectStore(ctx.getDALContext());
      localObjectStore             = LocalLDAPObjectStoreFactories.APPLICATION_ICON.createObjectStore(ctx.getDALContext());
   }
   
   /**
    * Creates a local application icon from an Icon.
    */
   public ApplicationIconIdX create(Icon icon) {
      return create(icon, ApplicationIconType.Application);
   }

   /**
    * Creates the same kind of entry in the global store, typed as a global application entitlement
    * icon.
    */
   public ApplicationIconIdX createGlobal(Icon icon) {
      return create(icon, ApplicationIconType.GlobalApplicationEntitlement);
   }
   
   /**
    * The new ApplicationIconIdX supplies the internal id used as the LDAP object id; nothing is
    * stored until po.create() runs.
    */
   public ApplicationIconIdX create(ApplicationIconBase iconBase) {
      ApplicationIconInfo info = new ApplicationIconInfo();
      ApplicationIconIdX idx = new ApplicationIconIdX(ApplicationIconType.Application);
      info.setId(idx);
      info.setBase(iconBase);
      DALPartialObject po = objectStore.createPartialObject(idx.getInternalId());
      infoUtil.write(info, ApplicationIconEntityDefinition.APPLICATION_ICON_ENTITY, po);
      try {
         po.create();
      } catch (ObjectAlreadyExists f) {
         throw FaultUtil.createEntityAlreadyExists(idx, "The Icon already exists in LDAP "); 
      }
      return idx;
   }

   /**
    * Global counterpart of the method above: same steps, but the global store and global entity
    * definition.
    */
   public ApplicationIconIdX createGlobal(ApplicationIconBase iconBase) {
      ApplicationIconInfo info = new ApplicationIconInfo();
      ApplicationIconIdX idx = new ApplicationIconIdX(ApplicationIconType.GlobalApplicationEntitlement);
      info.setId(idx);
      info.setBase(iconBase);
      DALPartialObject po = globalObjectStore.createPartialObject(idx.getInternalId());
      infoUtil.write(info, ApplicationIconEntityDefinition.GLOBAL_APPLICATION_ICON_ENTITY, po);
      try {
         po.create();
      } catch (ObjectAlreadyExists f) {
         throw FaultUtil.createEntityAlreadyExists(idx, "The Icon already exists in LDAP "); 
      }
      return idx;
   }
   
   /**
    * Copies the Icon into an ApplicationIconBase, taking the icon hash from icon.getId() and
    * wrapping the image bytes as binary data.
    */
   private ApplicationIconIdX create(Icon icon, ApplicationIconType type) {
      ApplicationIconBase iconBase = new ApplicationIconBase();
      iconBase.setHeight(icon.getHeight());
      iconBase.setWidth(icon.getWidth());
      iconBase.setIconHash(icon.getId());
      iconBase.setIconSource(icon.getIconSource());
      iconBase.setData(new BinaryImpl(icon.getImageData()));
      ApplicationIconInfo info = new ApplicationIconInfo();
      ApplicationIconIdX idx = new ApplicationIconIdX(type);
      info.setId(idx);
      info.setBase(iconBase);
      DALPartialObject po = null;
      // Only the Application type goes to the local store; every other type is written to the
      // global store.
      if (ApplicationIconType.Application.equals(type)) {
         po = objectStore.createPartialObject(idx.getInternalId());
      } else {
         po = globalObjectStore.createPartialObject(idx.getInternalId());
      }
      infoUtil.write(info, ApplicationIconEntityDefinition.APPLICATION_ICON_ENTITY, po);
      try {
         po.create();
      } catch (ObjectAlreadyExists f) {
         // The fault message carries the DN of the source Icon.
         throw FaultUtil.createEntityAlreadyExists(idx, "The Icon already exists in LDAP: " 
                 + icon.getIconDN()); 
      }
      return idx;
   }

   public static String getIconDNByHashFromLDAP(String iconHash) {
      return getIconDNByHashFromLDAP(iconHash, ApplicationIconType.Application);
   }

   public static String getIconDNByHashFromGlobalLDAP(String iconHash) {
      return getIconDNByHashFromLDAP(iconHash, ApplicationIconType.GlobalApplicationEntitlement);
   }

   /**
    * Returns the DN of the icon whose id equals iconHash, or null both when none exists and when
    * the lookup throws NamingException, which is only logged as a warning, so callers cannot tell
    * the two cases apart.
    */
   private static String getIconDNByHashFromLDAP(String iconHash, ApplicationIconType type) {
      IconUtil iconUtil;
      if (ApplicationIconType.Application.equals(type)) {
         iconUtil = IconUtil.getInstance();
      } else {
         iconUtil = GlobalIconUtil.getInstance();
      }

      try {
         Icon icon = iconUtil.getIconById(iconHash, false);
         if (icon == null) {
            return null;
         }
         return icon.getIconDN();
      } catch (NamingException e) {
         log.warn("Exception while querying LDAP by icon hash: " + iconHash, e);
         return null;
      }
   }

   /**
    * Opens its own unpooled DAL context, which try-with-resources closes, and loads only the
    * APPLICATION_DNS attribute for the given ids; an icon is deleted only when that set is null or
    * empty.
    */
   public static void deleteUnusedIcons(Set<String> appIconIds) {
      try (DefaultDALContext ctx = DefaultDALContext.getUnpooled()) {
         DALObjectStore localStore = LocalLDAPObjectStoreFactories.APPLICATION_ICON.createObjectStore(ctx, 
                  AttrDefn.asList(ApplicationIconEntityDefinition.APPLICATION_DNS));
         Map<String, DALPartialObject> pos = localStore.getMultiple(appIconIds);
         for (DALPartialObject po : pos.values()) {
            Set<String> applications = po.get(ApplicationIconEntityDefinition.APPLICATION_DNS);
            if (applications == null || applications.isEmpty()) {
               po.delete();
            }
         }
      }
   }

   /**
    * Also deletes an icon whose only reference is gaeDn: for example {gaeDn} and {} are deleted,
    * but {gaeDn, otherDn} is kept.
    */
   public static void deleteUnusedGlobalIcons(String gaeDn, Set<String> appIconIds) {
      try (DefaultDALContext ctx = DefaultDALContext.getUnpooled()) {
         DALObjectStore gaeStore = GlobalLDAPObjectStoreFactories.APPLICATION_ICONS.createObjectStore(ctx, 
                 AttrDefn.asList(ApplicationIconEntityDefinition.APPLICATION_DNS));
         Map<String, DALPartialObject> appIconPos = gaeStore.getMultiple(appIconIds);
         for (DALPartialObject appIconPo : appIconPos.values()) {
            Set<String> gaeDNs = appIconPo.get(ApplicationIconEntityDefinition.APPLICATION_DNS);
            if (gaeDNs == null || gaeDNs.isEmpty()) {
               appIconPo.delete();
            } else if (gaeDNs.size() == 1 && gaeDNs.contains(gaeDn)) {
               appIconPo.delete();
            }
         }
      }
   }

   /**
    * Returns the object id of the first local icon whose MD5 hash attribute equals iconHash, or
    * null when none matches; the result is an id, not a boolean.
    */
   public String isIconHashExists(String iconHash) {
      AttrFilter hashFilter = AttrFilter.Equals(ApplicationIconEntityDefinition.BASE_MD5HASH, iconHash);
      try (DALPagedResult results = localObjectStore.filter(hashFilter)) {
         if (results.remainingCount() == 0) {
            return null;
         } else {
            // Runs only when remainingCount is non-zero, and takes just the first item even if
            // several icons share the hash.
            DALPartialObject po = results.next(1).get(0);
            return po.getObjectId();
         }
      }
   }

   /**
    * Reads the icon by internal id from the local store and deletes it when no application DN
    * references it; a missing icon becomes an entity-not-found fault.
    */
   public void deleteIconIfUnused(ApplicationIconIdX idx) {
      try {
         DALPartialObject po = objectStore.get(idx.getInternalId());
         Set<String> applications = po.get(ApplicationIconEntityDefinition.APPLICATION_DNS);
        
         if (applications == null || applications.isEmpty()) {
            po.delete();
         }

      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idx, "Unable to find the application icon in local LDAP");
      }
   }

   /**
    * Unlike deleteUnusedGlobalIcons, an icon still referenced by any entitlement, even a single
    * one, is kept here.
    */
   public void deleteGlobalIconIfNotUsed(ApplicationIconIdX idx) {
      try {
         DALPartialObject gaePo = globalObjectStore.get(idx.getInternalId());
         Set<String> gaeDNs = gaePo.get(ApplicationIconEntityDefinition.APPLICATION_DNS);
         if (gaeDNs == null || gaeDNs.isEmpty()) {
            gaePo.delete();
         }

      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idx, "Unable to find the application icon in global LDAP");
      }
   }

   /**
    * Same hash search as isIconHashExists, run against the global store.
    */
   public String getIdXByHashFromGlobalLDAP(String iconHash) {
      AttrFilter hashFilter = AttrFilter.Equals(ApplicationIconEntityDefinition.BASE_MD5HASH, iconHash);
      try (DALPagedResult results = gaeObjectStore.filter(hashFilter)) {
         if (results.remainingCount() == 0) {
            return null;
         } else {
            DALPartialObject po = results.next(1).get(0);
            return po.getObjectId();
         }
      }
   }

   /**
    * Finds the first icon with icon source "broker" whose APPLICATION_DNS contains the DN of the
    * given global entitlement; the match uses Contains, whereas the local variant uses
    * ContainsIgnoreCase.
    */
   public String getCustomizedIconFromGlobalLDAP(GlobalApplicationEntitlementId id) {
      GlobalApplicationEntitlementIdX idX = new GlobalApplicationEntitlementIdX(id);
      ChangeTrackingSet<String> iconDnSet = new HashChangeTrackingSet<>();
      // The set holds exactly one DN, built from the entitlement's internal id.
      iconDnSet.add(GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.getDN(idX.getInternalId()));
      AttrFilter filter = AttrFilter.And(
               AttrFilter.Equals(ApplicationIconEntityDefinition.BASE_ICONSOURCE, "broker"),
               AttrFilter.Contains(ApplicationIconEntityDefinition.APPLICATION_DNS, iconDnSet));

      try (DALPagedResult results = gaeObjectStore.filter(filter)) {
         if (results.remainingCount() == 0) {
            return null;
         } else {
            DALPartialObject po = results.next(1).get(0);
            return po.getObjectId();
         }
      }
   }

   /**
    * Local counterpart, keyed by the application's DN and matched case-insensitively; returns the
    * first id or null.
    */
   public String getCustomizedIconFromLocalLDAP(ApplicationId id) {
      ApplicationIdX idX = new ApplicationIdX(id);
      ChangeTrackingSet<String> iconDnSet = new HashChangeTrackingSet<>();
      iconDnSet.add(LocalLDAPObjectStoreFactories.APPLICATION.getDN(idX.getInternalId()));
      AttrFilter filter = AttrFilter.And(
               AttrFilter.Equals(ApplicationIconEntityDefinition.BASE_ICONSOURCE, "broker"),
               AttrFilter.ContainsIgnoreCase(ApplicationIconEntityDefinition.APPLICATION_DNS, iconDnSet));

      try (DALPagedResult results = localObjectStore.filter(filter)) {
         if (results.remainingCount() == 0) {
            return null;
         } else {
            DALPartialObject po = results.next(1).get(0);
            return po.getObjectId();
         }
      }
   }

   /**
    * True only for exactly 32 hex digits: a 32-digit hex string passes, a 31-character string
    * fails on length, and a 32-character string containing 'g' fails the pattern.
    */
   public boolean validateHash(String iconHash) {
      if (iconHash == null || iconHash.length() != 32) {
         return false;
      }
      Matcher matcher = ICON_HASH_PATTERN.matcher(iconHash);
      return matcher.matches();
   }
}
