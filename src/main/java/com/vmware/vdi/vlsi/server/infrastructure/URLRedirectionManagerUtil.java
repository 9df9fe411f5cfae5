/*
 * Validates URL redirection settings before they are stored. validateData first checks that a new
 * display name is unused in the local redirection store and, once pod federation is initialized,
 * in the global one. It then checks the scheme handlers against the setting's scope. LOCAL
 * handlers must reference an existing application or desktop, and GLOBAL handlers an existing
 * global application entitlement or global entitlement. Scheme names must be unique within one
 * list and free of '?'. Rejections are thrown as faults built by FaultUtil, and the six object
 * stores are resolved once in the constructor from the caller's DAL context.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.URLRedirection;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.URLRedirectionCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.URLRedirectionIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.ApplicationEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.HashSet;
import java.util.Set;

public class URLRedirectionManagerUtil {


   /**
    * The local and global redirection stores are searched only for display-name clashes; the four
    * stores below are used only to confirm that a referenced resource exists.
    */
   private final DALObjectStore urlRedirectionLocalDataStore;
   private final DALObjectStore urlRedirectionGlobalDataStore;
   private final DALObjectStore appStore;
   private final DALObjectStore desktopStore;
   private final DALObjectStore gaeStore;
   private final DALObjectStore geStore;

   /**
    * Supplies the property names that faults report as the offending argument.
    */
   private static final URLRedirectionCName.URLRedirectionInfoCName INFO =
                              new URLRedirectionCName.URLRedirectionInfoCName();
   private static final Logger log = Logger.getLogger(URLRedirectionManagerUtil.class);

   /**
    * All stores come from the same DAL context, so every lookup made through one instance runs
    * against that context.
    */
   public URLRedirectionManagerUtil(ViewAPIContext ctx) {
      this.urlRedirectionLocalDataStore = URLRedirectionEntityDefinition.URL_REDIRECTION_ENTITY.getObjectStore(ctx.getDALContext());
      this.urlRedirectionGlobalDataStore = URLRedirectionEntityDefinition.URL_REDIRECTION_GLOBAL_ENTITY.getObjectStore(ctx.getDALContext());
      this.appStore = ApplicationEntityDefinition.APPLICATION_ENTITY.getObjectStore(ctx.getDALContext());
      this.desktopStore = DesktopEntityDefinition.DESKTOP_QUERY_ENTITY.getObjectStore(ctx.getDALContext());
      this.gaeStore = GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      this.geStore = GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
    }

    /**
     * Any '?' anywhere rejects the scheme: "myapp?x" gives index 5 and throws, while "myapp" gives
     * -1 and passes.
     */
    public void validateURLScheme(String urlScheme) {
       int index = urlScheme.indexOf("?");

       if (index !=  -1) {
          throw FaultUtil.createInvalidArgument(INFO.urlRedirectionData.urlSchemeAndHandlers.cname(),
               "Invalid scheme. Valid scheme name should not contain '?' character.", urlScheme);
       }
    }

    public void validateApplicationId(ApplicationId appId) {
       ApplicationIdX idx = new ApplicationIdX(appId);
       // The fetched object is discarded; only ObjectNotFound matters, and it becomes an
       // invalid-argument fault naming the public id.
       try {
          appStore.get(idx.getInternalId());
       } catch(ObjectNotFound e) {
          throw FaultUtil.createInvalidArgument(INFO.urlRedirectionData.urlSchemeAndHandlers.cname(),
               "Invalid Application Id." + "Application %s does not exist.", idx.getId());
       }

    }

    /**
     * Same existence check as validateApplicationId, run against the desktop query store.
     */
    public void validateDesktopId(DesktopId desktopId) {
       DesktopIdX idx = new DesktopIdX(desktopId);
       try
       {
          desktopStore.get(idx.getInternalId());
       }
       catch(ObjectNotFound e)
       {
          throw FaultUtil.createInvalidArgument(INFO.urlRedirectionData.urlSchemeAndHandlers.cname(),
               "Invalid Desktop Id." + "Desktop %s does not exist.",idx.getId());
       }

    }

    /**
     * Existence check against the global application entitlement store, following the same
     * lookup-and-translate pattern as the application check.
     */
    public void validateGlobalApplicationEntitlementId(GlobalApplicationEntitlementId gaeId) {
       GlobalApplicationEntitlementIdX idx = new GlobalApplicationEntitlementIdX(gaeId);
       try {
          gaeStore.get(idx.getInternalId());
       } catch(ObjectNotFound e) {
          throw FaultUtil.createInvalidArgument(INFO.urlRedirectionData.urlSchemeAndHandlers.cname(),
               "Invalid GlobalApplicationEntitlement Id. " + "GlobalApplicationEntitlement %s does not exist.", idx.getId());
       }
    }

    /**
     * Existence check against the global entitlement store; a missing entry becomes an
     * invalid-argument fault naming the id.
     */
    public void validateGlobalEntitlementId(GlobalEntitlementId geId) {
       GlobalEntitlementIdX idx = new GlobalEntitlementIdX(geId);
       try {
            geStore.get(idx.getInternalId());
       } catch(ObjectNotFound e) {
          throw FaultUtil.createInvalidArgument(INFO.urlRedirectionData.urlSchemeAndHandlers.cname(),
               "Invalid GlobalEntitlement Id. " + "GlobalEntitlement %s does not exist.", idx.getId());
       }
    }

    /**
     * A null array means there is nothing to check, and null entries inside it are skipped.
     */
    private void validateLocalURLSchemeHandler(URLRedirection.URLSchemeAndHandler[] urlSchemeAndHandlers)
    {
       if ( urlSchemeAndHandlers == null)  {
          return;
       }
       Set<String> schemeSet = new HashSet<String>();
       for(URLRedirection.URLSchemeAndHandler urlSchemeAndHandler : urlSchemeAndHandlers ) {
          if (urlSchemeAndHandler != null) {
             String schemeName  = urlSchemeAndHandler.urlScheme;
             // HashSet.add returns false on a repeat, so for ["zoom", "zoom"] the second entry
             // throws; this runs before the '?' check, so a duplicate is reported even if it is
             // also malformed.
             if (!schemeSet.add(schemeName)) {
                throw FaultUtil.createInvalidArgument(INFO.urlRedirectionData.urlSchemeAndHandlers.cname(),
                     "Duplicate URL scheme, name exists: %s", schemeName );
             }
             validateURLScheme(schemeName);
             String type =  urlSchemeAndHandler.type;
             // Type matching is case-sensitive, so "application" falls through to the invalid-type
             // fault; each type reads a different handler field, so a DESKTOP entry's
             // urlSchemeHandler is not looked at.
             if (type.equals("APPLICATION")) {
                ApplicationId appId  =  urlSchemeAndHandler.urlSchemeHandler;
                validateApplicationId(appId);
             } else if (type.equals("DESKTOP")) {
                DesktopId desktopId = urlSchemeAndHandler.desktopSchemeHandler;
                validateDesktopId(desktopId);
             } else
                throw FaultUtil.createInvalidArgument(INFO.urlRedirectionData.urlSchemeAndHandlers.cname(),
                      "Invalid type value : %s. Type parameter must have either APPLICATION or DESKTOP value.", type);
          }
       }
    }

    /**
     * Mirrors the local check but resolves handlers against the global entitlement stores and
     * reports faults under globalURLSchemeAndHandlers.
     */
    private void validateGLobalURLSchemeHandler(URLRedirection.GlobalURLSchemeAndHandler[] globalURLSchemeAndHandlers) {
       if ( globalURLSchemeAndHandlers == null)  {
          return;
       }
       Set <String> schemeSet = new HashSet <String>();
       for (URLRedirection.GlobalURLSchemeAndHandler globalURLSchemeAndHandler : globalURLSchemeAndHandlers) {
          String schemeName  =  globalURLSchemeAndHandler.urlScheme;
          if(!schemeSet.add(schemeName)) {
             throw FaultUtil.createInvalidArgument(INFO.urlRedirectionData.globalURLSchemeAndHandlers.cname(),
                   "Duplicate URL scheme, name exists: %s", schemeName );
          }
          validateURLScheme(schemeName);
          String type = globalURLSchemeAndHandler.type;
          // The constant is on the left, so a null type reaches the invalid-type fault instead of
          // being dereferenced.
          if ("APPLICATION".equals(type)) {
             GlobalApplicationEntitlementId gaeId =  globalURLSchemeAndHandler.gaeSchemeHandler;
             validateGlobalApplicationEntitlementId(gaeId);
          } else if ("DESKTOP".equals(type) ) {
             GlobalEntitlementId geId = globalURLSchemeAndHandler.geSchemeHandler;
             validateGlobalEntitlementId(geId);
          } else {
             throw FaultUtil.createInvalidArgument(INFO.urlRedirectionData.globalURLSchemeAndHandlers.cname(),
                   "Invalid type value : %s. Type parameter must have either APPLICATION or DESKTOP value.", type);
          }
       }
    }

    /**
     * isNewName gates only the name-uniqueness checks; the scope and handler checks below always
     * run.
     */
    public void validateData(URLRedirection.URLRedirectionData data, boolean isNewName)
    {

       if (isNewName) {
          // Matching ignores case, so "Sales" clashes with an existing "sales".
          AttrFilter nameFilter = AttrFilter.EqualsIgnoreCase(URLRedirectionEntityDefinition.BASE_DISPLAY_NAME,data.getDisplayName());
          // try-with-resources closes the paged result whether or not a match throws.
          try (DALObjectStore.DALPagedResult results = urlRedirectionLocalDataStore.filter(nameFilter)) {
             if (results.hasMore()) {
                // Only the first match is fetched, to put its id into the already-exists fault.
                DALObjectStore.DALPartialObject po = results.next(1).get(0);
                throw FaultUtil.createEntityAlreadyExists(new URLRedirectionIdX(po.getObjectId()),
                      "A URL Redirection setting with the name %s already exists.", data.getDisplayName());
             }
          }

          // The global store is consulted only after pod federation is initialized; before that a
          // name is checked against the local store alone.
          if (FederationUtil.isPodFederationInitialized()) {
             try (DALObjectStore.DALPagedResult results = urlRedirectionGlobalDataStore.filter(nameFilter)) {
                if (results.hasMore()) {
                   DALObjectStore.DALPartialObject po = results.next(1).get(0);
                   throw FaultUtil.createEntityAlreadyExists(new URLRedirectionIdX(po.getObjectId()), "A URL Redirection setting with the name %s already exists.", data.getDisplayName());
                }
             }
          }
       }

       // Scope comparison is case-sensitive, and a scope other than LOCAL or GLOBAL skips handler
       // validation entirely.
       String scope = data.scope;
       if ( scope.equals("LOCAL"))
       {
          // A LOCAL setting must leave the global list null; even an empty array is rejected.
          if (data.globalURLSchemeAndHandlers != null) {
             throw FaultUtil.createInvalidArgument(INFO.urlRedirectionData.globalURLSchemeAndHandlers.cname(),
                   "Invalid resource type. LOCAL URL Redirection setting cannot have global resources.");
          }
          URLRedirection.URLSchemeAndHandler[] urlSchemeAndHandlers  = data.urlSchemeAndHandlers;
          validateLocalURLSchemeHandler(urlSchemeAndHandlers);
       } else if ( scope.equals("GLOBAL") ) {
          // A GLOBAL setting follows the same rule in reverse: any non-null local list, empty or
          // not, is rejected.
          if (data.urlSchemeAndHandlers != null) {
             throw FaultUtil.createInvalidArgument(INFO.urlRedirectionData.urlSchemeAndHandlers.cname(),
                   "Invalid resource type. GLOBAL URL Redirection setting cannot have local resources.");
          }
          URLRedirection.GlobalURLSchemeAndHandler[] globalURLSchemeAndHandlers = data.globalURLSchemeAndHandlers;
          validateGLobalURLSchemeHandler(globalURLSchemeAndHandlers);
       }
    }

}
