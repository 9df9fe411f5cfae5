/*
 * Declares conversions from the cache's CP objects, and from a few vSphere and subsystem types,
 * into the service-layer Vc value objects. MapStruct generates the implementation at build time. A
 * target named in a @Mapping is filled by the given Java expression or by a @Named helper method
 * picked through qualifiedByName. Every other target property is copied from a source property of
 * the same name. Most methods take parentMoid from getParent() and compute path with a helper.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.service.vcobject.VcBasicInfo;
import com.vmware.daas.cloneprep.service.vcobject.VcComputeResource;
import com.vmware.daas.cloneprep.service.vcobject.VcCustomizationSpec;
import com.vmware.daas.cloneprep.service.vcobject.VcDataCenter;
import com.vmware.daas.cloneprep.service.vcobject.VcDatastore;
import com.vmware.daas.cloneprep.service.vcobject.VcDesktop;
import com.vmware.daas.cloneprep.service.vcobject.VcGoldenImage;
import com.vmware.daas.cloneprep.service.vcobject.VcHost;
import com.vmware.daas.cloneprep.service.vcobject.VcNetwork;
import com.vmware.daas.cloneprep.service.vcobject.VcResourcePool;
import com.vmware.daas.cloneprep.service.vcobject.VcSnapshot;
import com.vmware.daas.cloneprep.service.vcobject.VcVm;
import com.vmware.daas.cloneprep.service.vcobject.VcVmFolder;
import com.vmware.daas.cloneprep.service.vcobject.VcVmInfoEx;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.vim25hic.CustomizationSpecInfo;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper
public interface VcInventoryMapper extends MapperHelper {

    /**
     * Uses the same rules as CPVirtualMachineToVcGoldenImage below: parentMoid comes from
     * getParent(), while osType and path are worked out by named helpers from the whole VM object.
     */
    @Mappings({
            @Mapping(target = "parentMoid", expression = "java(cpVm.getParent())"),
            @Mapping(target = "osType", source = "cpVm", qualifiedByName = "osType"),
            @Mapping(target = "path", source = "cpVm", qualifiedByName = "path")
    })
    VcVm CPVirtualMachineToVcVm(CPVirtualMachine cpVm);

    /**
     * Takes two sources. nicInfoList is read from the runtime argument, so the expression depends
     * on that parameter keeping the name runtime. Other targets without explicit rules are filled
     * by name from the two sources.
     */
    @Mappings({
            @Mapping(target = "parentMoid", expression = "java(cpVm.getParent())"),
            @Mapping(target = "path", source = "cpVm", qualifiedByName = "path"),
            @Mapping(target = "nicInfoList", expression = "java(runtime.getNicInfo())"),
            @Mapping(target = "osType", source = "cpVm", qualifiedByName = "osType"),
            @Mapping(target = "computerHostName", source = "cpVm", qualifiedByName = "computerHostName")
    })
    VcVmInfoEx CPVirtualMachineToVcVmInfoEx(CPVirtualMachine cpVm,
                                            CPVirtualMachine.VmRuntimeProperties runtime);

    /**
     * cluster is derived by a named helper from the whole pool rather than copied from a field.
     */
    @Mappings({
            @Mapping(target = "cluster", source = "cpRp", qualifiedByName = "cluster"),
            @Mapping(target = "path", source = "cpRp", qualifiedByName = "path"),
            @Mapping(target = "parentMoid", expression = "java(cpRp.getParent())")
    })
    VcResourcePool CPResourcePoolToVcResourcePool(CPResourcePool cpRp);

    /**
     * hosts is built by the hostInfo helper from the compute resource as a whole.
     */
    @Mappings({
            @Mapping(target = "hosts", source = "cp", qualifiedByName = "hostInfo"),
            @Mapping(target = "path", source = "cp", qualifiedByName = "path"),
            @Mapping(target = "parentMoid", expression = "java(cp.getParent())")
    })
    VcComputeResource CPComputeResourceToVcComputeResource(CPComputeResource cp);

    // remap isMultipleHostAccess to isShared
    @Mappings({
            // localHost comes from the localHost helper, and isShared takes the boolean returned
            // by isMultipleHostAccess().
            @Mapping(target = "parentMoid", expression = "java(cpDs.getParent())"),
            @Mapping(target = "localHost", source = "cpDs", qualifiedByName = "localHost"),
            @Mapping(target = "isShared", expression = "java(cpDs.isMultipleHostAccess())")
    })
    VcDatastore CPDatastoreToVcDatastore(CPDatastore cpDs);

    /**
     * networkType is read through getNetworkType() by expression; the other fields are matched by
     * name.
     */
    @Mappings({
            @Mapping(target = "parentMoid", expression = "java(cpNw.getParent())"),
            @Mapping(target = "path", source = "cpNw", qualifiedByName = "path"),
            @Mapping(target = "networkType", expression = "java(cpNw.getNetworkType())")
    })
    VcNetwork CPNetworkToVcNetwork(CPNetwork cpNw);

    @Mappings({
            @Mapping(target = "parentMoid", expression = "java(cpVm.getParent())"),
            @Mapping(target = "osType", source = "cpVm", qualifiedByName = "osType"),
            @Mapping(target = "path", source = "cpVm", qualifiedByName = "path")
    })
    VcGoldenImage CPVirtualMachineToVcGoldenImage(CPVirtualMachine cpVm);

    /**
     * Only parentMoid and path need explicit rules; everything else is matched by name.
     */
    @Mappings({@Mapping(target = "parentMoid", expression = "java(cpDc.getParent())"),
            @Mapping(target = "path", source = "cpDc", qualifiedByName = "path")
    })
    VcDataCenter CPDatacenterToVcDataCenter(CPDatacenter cpDc);

    @Mappings({
            // subFolders is filled by the vmSubfolders helper and path by the path helper. Unlike
            // most mappings here, parentMoid has no explicit rule and is filled only if a
            // same-named source property exists.
            @Mapping(
                    target = "path",
                    source = "cpFolder",
                    qualifiedByName = "path") ,
            @Mapping(
                    target = "subFolders",
                    source = "cpFolder",
                    qualifiedByName = "vmSubfolders")
    })
    VcVmFolder CPFolderToVcVmFolder(CPFolder cpFolder);

    @Mappings({
            // Each target is set by expression from a CustomizationSpecInfo getter. lastUpdateTime
            // becomes the toString() text of getLastUpdateTime(), and guestOSType takes getType().
            @Mapping(target = "name", expression = "java(custSpecInfo.getName())"),
            @Mapping(target = "description", expression = "java(custSpecInfo.getDescription())"),
            @Mapping(target = "lastUpdateTime", expression = "java(custSpecInfo.getLastUpdateTime().toString())"),
            @Mapping(target = "guestOSType", expression = "java(custSpecInfo.getType())")
    })
    VcCustomizationSpec CustomizationSpecInfoToVcCustomizationSpec(CustomizationSpecInfo custSpecInfo);

    @Mappings({
            // id needs an explicit rule because the source getter is getSnapshotId(); description
            // and createTime are read directly from the tree.
            @Mapping(target = "id", expression = "java(ssTree.getSnapshotId())"),
            @Mapping(target = "description", expression = "java(ssTree.getDescription())"),
            @Mapping(target = "createTime", expression = "java(ssTree.getCreateTime())")
    })
    VcSnapshot SnapshotTreeToVcSnapshot(SnapshotTree ssTree);

    /**
     * Has no rules, so the generated code copies only the properties that VcBasicInfo and
     * CPComputeResource share by name. The datastore and network variants below work the same way.
     */
    VcBasicInfo CPComputeResourceToVcBasicInfo(CPComputeResource cp);

    @Mappings({
            // path comes from the path helper and parentMoid from getParent().
            @Mapping(target = "path", source = "cpHost", qualifiedByName = "path"),
            @Mapping(target = "parentMoid", expression = "java(cpHost.getParent())")
    })
    VcHost CPHostToVcHost(CPHost cpHost);

    VcBasicInfo CPDatastoreToVcBasicInfo(CPDatastore cpDs);
    VcBasicInfo CPNetworkToVcBasicInfo(CPNetwork cpNw);

    @Mappings({
            // instanceUUID and cloneUUID are renamed from getInstanceUuid() and getCloneUuid(),
            // and customizationState is computed by the processCustomizationState helper. Unlike
            // the VM mappings above, no parentMoid, path or osType rules are given.
            @Mapping(target = "instanceUUID", expression = "java(cpVm.getInstanceUuid())"),
            @Mapping(target = "cloneUUID", expression = "java(cpVm.getCloneUuid())"),
            @Mapping(target = "customizationState", source = "cpVm", qualifiedByName = "processCustomizationState"),
    })
    VcDesktop CPVirtualMachineToVcDesktop(CPVirtualMachine cpVm);
}
