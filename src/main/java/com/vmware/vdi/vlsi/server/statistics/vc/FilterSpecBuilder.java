/*
 * Builds the vSphere property-collector filter that starts at one managed object, walks the
 * inventory tree below it and asks for selected HostSystem and Datastore properties.
 * buildRecurseFilterForHostAndDataStore joins the object specs from
 * buildRecurseObjectSpecsForHostDataStore with the property specs from
 * buildPropertySpecsForHostAndDataStore. Those property paths come from the static maps in
 * VcHostObject and VcDataStoreObject. The traversal specs refer to each other by name, so each
 * name given to a SelectionSpec must match the name of a TraversalSpec exactly.
 */
package com.vmware.vdi.vlsi.server.statistics.vc;

import com.vmware.vdi.vcsupport25.VCUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FilterSpecBuilder {

   public static PropertyFilterSpec buildRecurseFilterForHostAndDataStore(ManagedObjectReference entityMor) {
      PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
      propertyFilterSpec.getObjectSet().addAll(FilterSpecBuilder.buildRecurseObjectSpecsForHostDataStore(entityMor));
      propertyFilterSpec.getPropSet().addAll(FilterSpecBuilder.buildPropertySpecsForHostAndDataStore());

      return propertyFilterSpec;
   }

   public static List<PropertySpec> buildPropertySpecsForHostAndDataStore() {
      List<PropertySpec> propertySpecList = new ArrayList<>();

      propertySpecList.add(VcHostObject.getPropertySpec());
      propertySpecList.add(VcDataStoreObject.getPropertySpec());

      return propertySpecList;
   }

   /**
    * The walk goes like this: Folder.childEntity recurses into folders, Datacenter.hostFolder
    * re-enters the folder walk, and ComputeResource.host and ComputeResource.datastore reach the
    * hosts and datastores, for example root Folder to Datacenter to hostFolder to ComputeResource
    * to HostSystem.
    */
   public static List<ObjectSpec> buildRecurseObjectSpecsForHostDataStore(ManagedObjectReference entityMor) {
      TraversalSpec visitFolders = new TraversalSpec();
      visitFolders.setName("visitFolders");
      visitFolders.setType("Folder");
      visitFolders.setPath("childEntity");
      visitFolders.setSkip(false);

      // These name-only SelectionSpecs let a traversal refer back to visitFolders or visitHosts,
      // which is how the walk recurses into nested folders.
      SelectionSpec folderSelect = new SelectionSpec();
      folderSelect.setName("visitFolders");

      SelectionSpec hostSelect = new SelectionSpec();
      hostSelect.setName("visitHosts");

      TraversalSpec visitHosts = new TraversalSpec();
      visitHosts.setName("visitHosts");
      visitHosts.setType("ComputeResource");
      visitHosts.setPath("host");
      visitHosts.setSkip(false);

      TraversalSpec visitDataStore = new TraversalSpec();
      visitDataStore.setName("visitorDataStore");
      visitDataStore.setType("ComputeResource");
      visitDataStore.setPath("datastore");
      visitDataStore.setSkip(false);

      TraversalSpec visitDataCenterAndHost = new TraversalSpec();
      visitDataCenterAndHost.setName("visitDataCenterAndHost");
      visitDataCenterAndHost.setType("Datacenter");
      visitDataCenterAndHost.setPath("hostFolder");
      visitDataCenterAndHost.setSkip(false);
      // After reaching a datacenter's host folder, the walk continues with the folder traversal,
      // which is referenced by its name.
      visitDataCenterAndHost.getSelectSet()
            .addAll(Arrays.asList(VCUtils.newSelectionSpec(folderSelect.getName())));

      visitFolders.getSelectSet().addAll(Stream
            .of(folderSelect, hostSelect, visitHosts, visitDataCenterAndHost, visitDataStore)
            .collect(Collectors.toList()));

      ObjectSpec objSpec = new ObjectSpec();
      objSpec.setObj(entityMor);
      objSpec.getSelectSet().addAll(Stream.of(visitFolders).collect(Collectors.toList()));
      objSpec.setSkip(false);

      return Stream.of(objSpec).collect(Collectors.toList());
   }
}
