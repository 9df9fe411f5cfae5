/*
 * Answers desktop assignment view queries against the DAL in two phases. setup runs once per
 * query: it narrows the caller's filter to folders where they hold pool view privilege and builds
 * a map from local desktop to global entitlement. It stores that map in the query context and
 * passes the filter through the nested walker, which turns conditions on the dummy global
 * entitlement attribute into desktop CN conditions. buildResult then runs for each matched partial
 * object, filling assignment data, view settings, 3D/GPU settings, operating system, global
 * entitlement and assigned machine count. buildResult depends on the map and the machine object
 * store that setup prepares, so setup must come first.
 */
package com.vmware.vdi.vlsi.server.resources;

import static com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories.POOL;
import static com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories.VIRTUAL_CENTER;
import static com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition.ASSIGNMENT_VIEW_DUMMY_GLOBAL_ENTITLEMENT_ID;
import static com.vmware.vdi.vlsi.server.resources.MachineEntityDefinition.MACHINE_SV_DESKTOP_ID;
import static com.vmware.vdi.vlsi.server.resources.MachineEntityDefinition.MACHINE_SV_USER_ID;

import com.vmware.vdi.adamwrapper.objects.DesktopPool.DeliveryModel;
import com.vmware.vdi.adamwrapper.objects.DesktopPool.DesktopSource;
import com.vmware.vdi.adamwrapper.objects.DesktopPool.Type;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.vmware.vdi.coreadmin.vccache.NotInCacheException;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.VmInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.DesktopAssignmentView;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.DesktopUtil.DesktopAssignmentViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DesktopAssignmentViewQueryHandler extends DALQueryHandler<DesktopAssignmentView> {

   /**
    * Context key under which setup stores the desktop-to-entitlement map, so each buildResult call
    * reads the same map rather than loading it again for every row.
    */
   private static final ViewAPIContext.Key<Map<DesktopIdX, GlobalEntitlementIdX>> QUERY_CTX_DESKTOPID_2_GEID_MAP = new ViewAPIContext.Key<>();
   private static final DesktopAssignmentViewUtil DESKTOP_ASSIGNMENT_VIEW_UTIL = new DesktopAssignmentViewUtil();
   private static final Logger log = Logger.getLogger(DesktopAssignmentViewQueryHandler.class);

   /**
    * Assigned again in every setup call and read by populateNumAssignedMachines, so it always
    * refers to the store of the query being run.
    */
   private DALObjectStore machineSvObjectStore;

   /**
    * Rewrites value filters on the dummy global entitlement attribute, which is not stored on
    * desktops, into filters on the desktop CN, using the precomputed map. Other value filters are
    * returned unchanged.
    */
   private static class DesktopAssignmentViewAttrFilterWalker extends DALAttrFilterWalker {

      private DALQueryHandler.QueryContext ctx;
      private Map<DesktopIdX, GlobalEntitlementIdX> desktop2GeMap;

      public DesktopAssignmentViewAttrFilterWalker(DALQueryHandler.QueryContext ctx,
            Map<DesktopIdX, GlobalEntitlementIdX> desktop2GeMap) {
         this.ctx = ctx;
         this.desktop2GeMap = desktop2GeMap;
      }

      @Override
      protected AttrFilter handleValueFilter(AttrFilter filter) throws NoPossibleResults {
         AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
         Object value = filter.getValueFilter().getValue();
         if (attrDefn.equals(ASSIGNMENT_VIEW_DUMMY_GLOBAL_ENTITLEMENT_ID)) {

            FederationUtil.enforcePodFederationInitialized();

            List<AttrFilter> desktopCNFilters = new ArrayList<AttrFilter>();

            // A null value asks for desktops in no global entitlement. Every mapped desktop is
            // excluded, e.g. map {d1->g1, d2->g2} gives Not(cn=d1) And Not(cn=d2).
            if (value == null) {
               // All desktops which are not part of any global entitlement
               PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(ctx, null, Collections.singletonList(AdminPrivilege.FEDERATED_LDAP_VIEW), "Insufficient privilege to filter by global entitlement");
               for (DesktopIdX desktopIdX : desktop2GeMap.keySet()) {
                  desktopCNFilters.add(AttrFilter
                        .Not(AttrFilter.EqualsIgnoreCase(DesktopEntityDefinition.ITEM_CN_DESKTOP_ASSIGNMENT_ENTITLEMENT, desktopIdX.getInternalId())));
               }

               // With an empty map no desktop is excluded, so no And is built and null is returned
               // instead.
               if (desktopCNFilters.isEmpty()) {
                  return null;
               } else {
                  return AttrFilter.And(desktopCNFilters);
               }
            } else {
               // All desktops which are part of the given global entitlement
               GlobalEntitlementIdX geIdX = new GlobalEntitlementIdX((GlobalEntitlementId) value);
               // The privilege is checked on the specific entitlement before the map is searched,
               // so an unprivileged caller learns nothing about its desktops.
               FederationUtil.enforcePermission(ctx, geIdX, AdminPrivilege.FEDERATED_LDAP_VIEW, "Insufficient privilege to filter by global entitlement");
               for (Entry<DesktopIdX, GlobalEntitlementIdX> desktopEntry : desktop2GeMap.entrySet()) {
                  DesktopIdX curDesktopIdX = desktopEntry.getKey();
                  GlobalEntitlementIdX curGeIdX = desktopEntry.getValue();
                  if (geIdX.equals(curGeIdX)) {
                     desktopCNFilters.add(AttrFilter.EqualsIgnoreCase(DesktopEntityDefinition.ITEM_CN_DESKTOP_ASSIGNMENT_ENTITLEMENT, curDesktopIdX.getInternalId()));
                  }
               }
               // NoPossibleResults tells the query that nothing can match, instead of producing a
               // filter that matches no desktop.
               if (desktopCNFilters.isEmpty()) {
                  // No local desktop is part of the given global entitlement.
                  // Return no results.
                  throw new NoPossibleResults();
               } else {
                  // One equality per matching desktop, OR-ed together; e.g. d1 and d3 mapped to g
                  // gives cn=d1 Or cn=d3.
                  return AttrFilter.Or(desktopCNFilters);
               }
            }
         } else {
            return filter;
         }
      }
   }

   public DesktopAssignmentViewQueryHandler() {
      super(DESKTOP_ASSIGNMENT_VIEW_UTIL, DesktopEntityDefinition.DESKTOP_ASSIGNMENT_VIEW_QUERY_ENTITY);
   }

   @Override
   protected void setup(DALQueryHandler.QueryContext ctx) throws NoPossibleResults {
      // Taken from this query's DAL context and kept for the assigned-machine count in
      // buildResult.
      machineSvObjectStore = MachineEntityDefinition.MACHINE_SV_ENTITY.getObjectStore(ctx.getDALContext());

      AttrFilter filter = ctx.getFilter();
      // The folder privilege restriction is added before the entitlement rewrite, so both
      // conditions end up in the final filter.
      filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.POOL_VIEW, DesktopEntityDefinition.A_FOLDER_DN, filter, "Insufficient privilege for querying Desktops");

      Map<DesktopIdX, GlobalEntitlementIdX> desktop2GeMap;
      // The map is loaded only when the caller has federated LDAP view on some folder and pod
      // federation is initialized. Otherwise it is empty, and every desktop's global entitlement
      // reads as null.
      if (PermissionUtil.checkPrivilegeOnAnyFolder(ctx, AdminPrivilege.FEDERATED_LDAP_VIEW) && FederationUtil.isPodFederationInitialized()) {
         desktop2GeMap = GlobalAssignmentUtil.getLocalDesktopToGeMap(ctx.getDALContext());
      } else {
         desktop2GeMap = Collections.emptyMap();
      }
      // Stored in the context for buildResult; the walker below receives the same map directly.
      ctx.setQueryObject(QUERY_CTX_DESKTOPID_2_GEID_MAP, desktop2GeMap);

      DesktopAssignmentViewAttrFilterWalker filterTransform = new DesktopAssignmentViewAttrFilterWalker(ctx, desktop2GeMap);
      filter = filterTransform.transform(filter);

      // The rewritten filter replaces the original, so the DAL query runs without the dummy
      // attribute.
      ctx.setFilter(filter);
   }

   @Override
   protected DesktopAssignmentView buildResult(QueryContext context, DALPartialObject po) {
      DesktopAssignmentView desktopAssignmentView = new DesktopAssignmentView();
      DesktopIdX idX = new DesktopIdX(po.getObjectId());
      desktopAssignmentView.setId(idX);

      // Load Desktop Assignment data
      DESKTOP_ASSIGNMENT_VIEW_UTIL.read(desktopAssignmentView, DesktopEntityDefinition.DESKTOP_ASSIGNMENT_VIEW_QUERY_ENTITY, po);

      // Load View Settings data
      desktopAssignmentView.getDesktopAssignmentData().setEnableCollaboration((Boolean) po.get(DesktopEntityDefinition.COLLABORATION_ENABLED));
      desktopAssignmentView.getDesktopAssignmentData().setAllowMultipleSessionsPerUser((Boolean) po.get(DesktopEntityDefinition.MULTI_SESSION_ALLOWED));
      desktopAssignmentView.getDesktopAssignmentData().setDefaultDisplayProtocol((String) po.get(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT));
      desktopAssignmentView.getDesktopAssignmentData().setAllowUsersToResetMachines((Boolean) po.get(DesktopEntityDefinition.USER_RESET_ALLOWED));
      // HTML access is set to true for every desktop, whatever is stored.
      desktopAssignmentView.getDesktopAssignmentData().setEnableHTMLAccess(true);
      desktopAssignmentView.getDesktopAssignmentData().setAllowUsersToChooseProtocol((Boolean) po.get(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE));

      // Load 3D data
      populateDesktopGPUData(po, desktopAssignmentView);

      // Load Desktop OS
      if (!desktopAssignmentView.desktopAssignmentData.type.equals("MANUAL")) {
         populateDesktopOSData(po, desktopAssignmentView);
      }

      // Load Global Entitlement data
      populateGlobalEntitlementData(context, po, desktopAssignmentView);

      // Load Assigned Machines data
      populateNumAssignedMachines(desktopAssignmentView);

      return desktopAssignmentView;
   }

   /**
    * Three cases decide the 3D settings. If vCenter extra config is non-empty and graphics type is
    * not 1, the renderer is RENDERER_3D when ENABLE_3D is true, else DISABLED. Otherwise managed
    * pools get MANAGE_BY_VSPHERE_CLIENT, with GRID vGPUs enabled exactly when graphics type is 1.
    * All other pools get DISABLED. Each case sets GRID vGPUs false except that one.
    */
   private void populateDesktopGPUData(DALPartialObject po, DesktopAssignmentView desktopAssignmentView) {

      Map<String, String> vcExtraConfig = (Map<String, String>) po.get(DesktopEntityDefinition.VCENTER_EXTRA_CONFIG);
      // Comparing with Integer.valueOf(1).equals treats a missing graphics type as not equal to 1.
      if (vcExtraConfig != null && !vcExtraConfig.isEmpty() && !Integer.valueOf(1).equals(po.get(DesktopEntityDefinition.VCENTER_GRAPHICS_TYPE))) {
         boolean enable3d = (boolean) po.get(DesktopEntityDefinition.ENABLE_3D);
         if (enable3d) {
            desktopAssignmentView.getDesktopAssignmentData().setRenderer3D((String) po.get(DesktopEntityDefinition.RENDERER_3D));
         } else {
            desktopAssignmentView.getDesktopAssignmentData().setRenderer3D("DISABLED");
         }
         desktopAssignmentView.getDesktopAssignmentData().setEnableGRIDvGPUs(false);
      } else {
         // GRIDvGPU and the vSphere-managed 3D renderer are only
         // supported for VC sourced pools.
         if (isManagedDesktop((Type) po.get(DesktopEntityDefinition.POOL_TYPE))) {
            desktopAssignmentView.getDesktopAssignmentData().setRenderer3D("MANAGE_BY_VSPHERE_CLIENT");
            if (Integer.valueOf(1).equals(po.get(DesktopEntityDefinition.VCENTER_GRAPHICS_TYPE))) {
               desktopAssignmentView.getDesktopAssignmentData().setEnableGRIDvGPUs(true);
            } else {
               desktopAssignmentView.getDesktopAssignmentData().setEnableGRIDvGPUs(false);
            }
         } else {
            desktopAssignmentView.getDesktopAssignmentData().setRenderer3D("DISABLED");
            desktopAssignmentView.getDesktopAssignmentData().setEnableGRIDvGPUs(false);
         }
      }
   }

   /**
    * Managed means automated, or manual with vCenter as the machine source.
    */
   private static boolean isManagedDesktop(Type type) {
      return isAutomatedDesktop(type) || (type.getModel() == DeliveryModel.Manual && type.getSource() == DesktopSource.VC);
   }

   private static boolean isAutomatedDesktop(Type type) {
      // Automated means delivered as Provisioned or OnRequest.
      return type.getModel() == DeliveryModel.Provisioned || type.getModel() == DeliveryModel.OnRequest;
   }

   private void populateGlobalEntitlementData(QueryContext context, DALPartialObject po, DesktopAssignmentView desktopAssignmentView) {
      // Desktops absent from the map, including all of them when setup stored the empty map, get a
      // null global entitlement.
      Map<DesktopIdX, GlobalEntitlementIdX> desktop2GeMap = context.getQueryObject(QUERY_CTX_DESKTOPID_2_GEID_MAP);
      DesktopIdX idX = new DesktopIdX(po.getObjectId());
      desktopAssignmentView.getDesktopAssignmentData().setGlobalEntitlement(desktop2GeMap.get(idX));
   }

   private void populateDesktopOSData(DALPartialObject po, DesktopAssignmentView desktopAssignmentView) {
      // Get the pool's machine information from DesktopTracker
      PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(POOL.getDN(po.getObjectId()));
      Set<MachineInformation> machineInfos = poolInfo.getMachines();

      String vcDn = (String) po.get(DesktopEntityDefinition.VC_DN);
      if (StringUtils.isEmpty(vcDn)) {
         // No VM coming from vCenter in this Pool
         return;
      }
      // The vCenter CN is derived from its DN and is needed, together with the VM moid, to look up
      // the cached VM.
      String vcCn = VIRTUAL_CENTER.getObjectId(vcDn);

      // Only the first VM returned by the set's iterator is inspected, and its OS is reported for
      // the whole pool.
      if (machineInfos != null && !machineInfos.isEmpty()) {
         // 1. Select one VM (only the first one) of this Pool
         MachineInformation machineInfo = machineInfos.iterator().next();
         // The machine is cast to VmInformation to obtain its moid.
         VmInformation vmInfo = (VmInformation) machineInfo;
         String vmMoid = vmInfo.getMoid();

         try {
            // 2. Get VirtualMachine from CachedVirtualMachine
            CachedVirtualMachine cachedVm = CachedVirtualMachine.get(vcCn, vmMoid);

            // 3. Get DesktopOS information from VirtualMachine object
            desktopAssignmentView.getDesktopAssignmentData()
                  .setOperatingSystem(MachineUtil.getVMOperatingSystem(cachedVm));
            desktopAssignmentView.getDesktopAssignmentData()
                  .setOperatingSystemArchitecture(MachineUtil.getVMOperatingSystemArch(cachedVm));
         } catch (NotInCacheException e) {
            // Operating system data is left unset if the VM is not cached.
            log.debug("Unable to get operating system data for the pool " + e.getMessage());
         }
      }
   }

   private void populateNumAssignedMachines(DesktopAssignmentView desktopAssignmentView) {
      int numAssignedMachines = 0;
      // Only pools whose user assignment is DEDICATED are counted; every other pool reports 0.
      if ("DEDICATED".equals(desktopAssignmentView.desktopAssignmentData.userAssignment)) {
         // Counts this desktop's machines whose user id is non-null, i.e. machines assigned to a
         // user.
         AttrFilter filter = AttrFilter.And(AttrFilter.Equals(MACHINE_SV_DESKTOP_ID, desktopAssignmentView.id), AttrFilter.NotEquals(MACHINE_SV_USER_ID, null));

         numAssignedMachines = machineSvObjectStore.countWithFilter(filter);
      }

      desktopAssignmentView.desktopAssignmentData.numAssignedMachines = numAssignedMachines;
   }
}
