package com.solbevo.vdi.vlsi.server.statistics.vc;

import com.solbevo.vdi.vcsupport25.VCUtils;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.ObjectSpec;
import com.solbevo.vim25hic.PropertyFilterSpec;
import com.solbevo.vim25hic.PropertySpec;
import com.solbevo.vim25hic.SelectionSpec;
import com.solbevo.vim25hic.TraversalSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FilterSpecBuilder {
	/**
	 * Builds one filter that starts at entityMor and returns host and datastore properties found
	 * anywhere below it.
	 */
	public static PropertyFilterSpec buildRecurseFilterForHostAndDataStore(ManagedObjectReference entityMor) {
		PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
		propertyFilterSpec.getObjectSet().addAll(buildRecurseObjectSpecsForHostDataStore(entityMor));
		propertyFilterSpec.getPropSet().addAll(buildPropertySpecsForHostAndDataStore());
		return propertyFilterSpec;
	}

	/**
	 * Only these two types get properties back. Folders, datacenters and compute resources are
	 * walked through but have no spec here.
	 */
	public static List<PropertySpec> buildPropertySpecsForHostAndDataStore() {
		List<PropertySpec> propertySpecList = new ArrayList<PropertySpec>();
		propertySpecList.add(VcHostObject.getPropertySpec());
		propertySpecList.add(VcDataStoreObject.getPropertySpec());
		return propertySpecList;
	}

	public static List<ObjectSpec> buildRecurseObjectSpecsForHostDataStore(ManagedObjectReference entityMor) {
		// This is for Folder
		// list Folder's sub items and if is folder, then go to next level
		// if is DataCenter, then go to next level to list Hosts in the
		// hostFolder
		// host and Datastore, they will be returned
		TraversalSpec visitFolders = new TraversalSpec();
		visitFolders.setName("visitFolders");
		visitFolders.setType("Folder");
		visitFolders.setPath("childEntity");
		visitFolders.setSkip(false);
		// Selection specs point to traversal specs by name only, so these names must match the
		// names set on visitFolders and visitHosts exactly.
		SelectionSpec folderSelect = new SelectionSpec();
		folderSelect.setName("visitFolders");
		SelectionSpec hostSelect = new SelectionSpec();
		hostSelect.setName("visitHosts");

		// this is attribute host of ComputeResource, since no need to go to
		// next level, not traversal spec is attached
		TraversalSpec visitHosts = new TraversalSpec();
		visitHosts.setName("visitHosts");
		visitHosts.setType("ComputeResource");
		visitHosts.setPath("host");
		visitHosts.setSkip(false);

		// this is attribute datastore of ComputeResource, since no need to go
		// to next level, not traversal spec is attached
		TraversalSpec visitDataStore = new TraversalSpec();
		visitDataStore.setName("visitorDataStore");
		visitDataStore.setType("ComputeResource");
		visitDataStore.setPath("datastore");
		visitDataStore.setSkip(false);

		// This is starting with DataCenter object, which has a hostFolder
		// property
		// add the visitFolders here
		TraversalSpec visitDataCenterAndHost = new TraversalSpec();
		visitDataCenterAndHost.setName("visitDataCenterAndHost");
		visitDataCenterAndHost.setType("Datacenter");
		visitDataCenterAndHost.setPath("hostFolder");
		visitDataCenterAndHost.setSkip(false);
		// The Datacenter's hostFolder is itself a Folder, so referring back to visitFolders by
		// name lets the walk go down into it.
		visitDataCenterAndHost.getSelectSet()
				.addAll(Arrays.asList(VCUtils.newSelectionSpec(visitFolders.getName())));

		// From a Folder's children the walk may go into sub-folders, into compute resources for
		// their hosts and datastores, or into datacenters. This is what makes the search
		// recursive.
		visitFolders.getSelectSet().addAll(Stream.of(folderSelect, hostSelect, visitHosts, visitDataCenterAndHost,
				visitDataStore).collect(Collectors.toList()));

		// now create the object spec
		ObjectSpec objSpec = new ObjectSpec();
		objSpec.setObj(entityMor);
		objSpec.getSelectSet().addAll(Stream.of(visitFolders).collect(Collectors.toList()));
		objSpec.setSkip(false);

		return Stream.of(objSpec).collect(Collectors.toList());
	}
}
