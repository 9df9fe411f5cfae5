/*
 * Converts cloneprep model objects into provider SDK connection settings and request objects.
 * Every method is static and keeps no shared state, so calls can happen in any order. Most request
 * builders give the request a fresh random UUID as its id and wrap one VmSpec in a one-element
 * list. They then add one operation-specific part, such as a snapshot, cluster, vTPM attribute or
 * template list. The VmSpec overloads do the shared work: each picks the VM from an array slot
 * chosen by the caller's clone index, or reads a single clone spec directly. Template create and
 * delete share one private conversion from template entries to SDK template specs.
 */
package com.vmware.daas.cloneprep.providersubsystem.generic;

import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;
import com.vmware.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.ResourceInfo;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.service.SingleCloneSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.vdi.provider.api.auth.AuthType;
import com.vmware.vdi.provider.api.config.ProviderSettings;
import com.vmware.vdi.provider.api.enums.ComputeContainerType;
import com.vmware.vdi.provider.api.model.FieldValue;
import com.vmware.vdi.provider.api.model.PrimitiveValue;
import com.vmware.vdi.provider.api.model.request.CloneVmRequest;
import com.vmware.vdi.provider.api.model.request.CreateContainerRequest;
import com.vmware.vdi.provider.api.model.request.CreateTemplateRequest;
import com.vmware.vdi.provider.api.model.request.CreateVmSnapshotRequest;
import com.vmware.vdi.provider.api.model.request.DeleteContainerRequest;
import com.vmware.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.vmware.vdi.provider.api.model.request.DeleteVmRequest;
import com.vmware.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.vmware.vdi.provider.api.model.request.GetVmRequest;
import com.vmware.vdi.provider.api.model.request.RevertVmSnapshotRequest;
import com.vmware.vdi.provider.api.model.request.UpdateVmRequest;
import com.vmware.vdi.provider.api.model.request.VmPowerRequest;
import com.vmware.vdi.provider.api.model.spec.CloneSpec;
import com.vmware.vdi.provider.api.model.spec.ComputeContainerSpec;
import com.vmware.vdi.provider.api.model.spec.GoldenImageSpec;
import com.vmware.vdi.provider.api.model.spec.SnapshotSpec;
import com.vmware.vdi.provider.api.model.spec.VmAttributesSpec;
import com.vmware.vdi.provider.api.model.spec.VmContainerSpec;
import com.vmware.vdi.provider.api.model.spec.VmSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builder utility class for constructing {@link ProviderSettings} and
 * various provider task requests from internal {@code cloneprep} model objects.
 *
 * <p>This class is provider-agnostic: it simply maps data from
 * {@link ProviderConfig}, {@link VmInfoSpec}, {@link ClonePowerSpec}, and other
 * {@code cloneprep.*} classes to {@code provider-sdk} paramter objects.
 *
 */
public class GenericProviderParamBuilder {
    /**
     * Builds {@link ProviderSettings} from a {@link ProviderConfig.ProviderConnectionSpec}.
     *
     * @param connectionSpec the connection specification containing username, password, endpoint,
     *                       and provider client name
     * @return a fully constructed {@link ProviderSettings} object for provider initialization
     * @throws CPInvalidParameterException if {@code providerClientName} is null
     */
    public static ProviderSettings buildProviderSettings(ProviderConfig.ProviderConnectionSpec connectionSpec) throws CPInvalidParameterException {
        // Only the client name is checked here. The providerConnId fields are read without checks,
        // so a null providerConnId fails with a NullPointerException instead of this exception.
        if (connectionSpec.providerClientName == null) {
            throw new CPInvalidParameterException("Provider client name is required if client is not pre-initialized",
                    "providerClientName", CPInvalidParameterException.Reason.NullOrEmpty);
        }

        // Credentials travel as three named primitive fields under the keys username, password and
        // endpoint. The list from List.of is immutable.
        List<FieldValue> parameters = List.of(
                new PrimitiveValue("username", connectionSpec.providerConnId.userName),
                new PrimitiveValue("password", connectionSpec.password),
                new PrimitiveValue("endpoint", connectionSpec.providerConnId.urlEndPoint)
        );

        // The connection uuid and client name are passed first. The auth type is fixed to
        // USERNAME_PASSWORD to match the three fields above, and the last constructor argument is
        // left null.
        return new ProviderSettings(connectionSpec.providerConnId.uuid, connectionSpec.providerClientName, AuthType.USERNAME_PASSWORD, parameters, null);
    }

    /**
     * Builds a {@link CreateContainerRequest} from a {@link TemplateSpec}.
     *
     * @param templateSpec the template specification containing the container name
     * @return a new {@link CreateContainerRequest}
     */
    public static CreateContainerRequest buildCreateContainerRequest(TemplateSpec templateSpec) {
        CreateContainerRequest ccr = new CreateContainerRequest();
        // A new random UUID is drawn on each call, so two requests built from the same spec still
        // get distinct ids.
        ccr.setRequestId(UUID.randomUUID().toString());

        VmContainerSpec spec = new VmContainerSpec();
        spec.setName(templateSpec.vmContainerName);
        // The request always carries exactly one container spec, named from the template spec's
        // vmContainerName.
        ccr.setVmContainerSpecs(List.of(spec));

        return ccr;
    }

    /**
     * Same shape as the container create builder, with one named container spec and a fresh
     * request id, but producing a delete request.
     */
    public static DeleteContainerRequest buildDeleteContainerRequest(TemplateSpec templateSpec) {
        DeleteContainerRequest dcr = new DeleteContainerRequest();

        dcr.setRequestId(UUID.randomUUID().toString());

        VmContainerSpec spec = new VmContainerSpec();
        spec.setName(templateSpec.vmContainerName);
        dcr.setVmContainerSpecs(List.of(spec));

        return dcr;
    }

    /**
     * Builds a {@link GetVmRequest} for retrieving all VM info for a clone index.
     *
     * @param infoSpec   VM info specification containing VM names and MOIDs
     * @param cloneIndex index of the clone in the batch
     * @return a new {@link GetVmRequest}
     */
    public static GetVmRequest buildGetVmRequest(VmInfoSpec infoSpec, int cloneIndex) {
        // Requests ALL_INFO for the single VM named by infoSpec.vmNames[cloneIndex]. An index
        // outside that array throws ArrayIndexOutOfBoundsException before any request is returned.
        GetVmRequest gvr = new GetVmRequest();
        gvr.setVmSpecs(List.of(buildVmSpec(infoSpec, cloneIndex)));
        gvr.setRequestId(UUID.randomUUID().toString());
        gvr.setVmInfoType(List.of(GetVmRequest.VmInfoType.ALL_INFO));
        return gvr;
    }

    /**
     * Targets the clone at cloneIndex in powerSpec.singleCloneSpecs and identifies it by cloneName
     * through the SingleCloneSpec overload. The index must lie within that array.
     */
    public static VmPowerRequest buildVmPowerRequest(ClonePowerSpec powerSpec, int cloneIndex) {
        VmPowerRequest request = new VmPowerRequest();

        request.setRequestId(UUID.randomUUID().toString());
        request.setVmSpecs(List.of(buildVmSpec(powerSpec.singleCloneSpecs[cloneIndex])));

        return request;
    }

    /**
     * Turns a cluster description into the compute target that clone requests carry. The
     * clusterSpec argument must be non-null.
     */
    public static ComputeContainerSpec buildComputeContainerSpec(ResourceInfo.ClusterSpec clusterSpec) {
        ComputeContainerSpec spec = new ComputeContainerSpec();

        // Every spec built here has type CLUSTER, and names the cluster by its id.
        spec.setType(ComputeContainerType.CLUSTER);
        spec.setPid(clusterSpec.clusterMoId);

        return spec;
    }

    public static CreateContainerRequest buildCreateContainerRequest(CloneProvisioningSpec provSpec, SingleCloneCreationSpec singleCloneCreationSpec, boolean isCloneFromTemplate) {
        CreateContainerRequest cpcr = buildCreateContainerRequest(provSpec.templateSpec);

        return cpcr;
    }

    public static CloneVmRequest buildCloneVmRequest(TemplateSpec templateSpec) {
        CloneVmRequest request = new CloneVmRequest();

        return request;
    }

    /**
     * Builds a clone request that places one new VM, named from the creation spec, into the
     * cluster from provSpec.clusterSpec. It starts from the TemplateSpec overload and then sets
     * the request id and clone spec on that object.
     */
    public static CloneVmRequest buildCloneVmRequest(CloneProvisioningSpec provSpec, SingleCloneCreationSpec singleCloneCreationSpec, boolean isCloneFromTemplate) {
        CloneVmRequest request = buildCloneVmRequest(provSpec.templateSpec);
        request.setRequestId(UUID.randomUUID().toString());

        CloneSpec cloneSpec = new CloneSpec();
        // The clone spec holds only the compute target. If provSpec.clusterSpec is null, reading
        // clusterMoId throws a NullPointerException.
        cloneSpec.setComputeContainerSpec(buildComputeContainerSpec(provSpec.clusterSpec));

        request.setCloneSpec(cloneSpec);

        VmSpec vmSpec = buildVmSpec(singleCloneCreationSpec);

        request.setVmSpecs(List.of(vmSpec));

        return request;
    }

    /**
     * Selects the clone by cloneIndex from deleteSpec.singleCloneSpecs. The VM is identified by
     * cloneName only, because no pid is set.
     */
    public static DeleteVmRequest buildDeleteVmRequest(CloneDeleteSpec deleteSpec, int cloneIndex) {
        DeleteVmRequest request = new DeleteVmRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setVmSpecs(List.of(buildVmSpec(deleteSpec.singleCloneSpecs[cloneIndex])));

        return request;
    }

    /**
     * Sets only the name, leaving pid, computer name and snapshots unset. The vTPM update builder
     * uses this overload.
     */
    public static VmSpec buildVmSpec(String cloneName) {
        VmSpec vmSpec = new VmSpec();

        vmSpec.setName(cloneName);

        return vmSpec;
    }

    /**
     * Same result as the String overload, with the name read from the creation spec's cloneName.
     */
    public static VmSpec buildVmSpec(SingleCloneCreationSpec singleCloneSpec) {
        VmSpec vmSpec = new VmSpec();

        vmSpec.setName(singleCloneSpec.cloneName);

        return vmSpec;
    }

    /**
     * Unlike the other overloads, this sets the computer name rather than the VM name, taking it
     * from powerSpec.cloneNames[cloneIndex].
     */
    public static VmSpec buildVmSpec(ClonePowerSpec powerSpec, int cloneIndex) {
        VmSpec vmSpec = new VmSpec();

        vmSpec.setComputerName(powerSpec.cloneNames[cloneIndex]);

        return vmSpec;
    }

    /**
     * The power and delete builders use this overload, each after picking one SingleCloneSpec out
     * of its array.
     */
    public static VmSpec buildVmSpec(SingleCloneSpec singleCloneSpec) {
        VmSpec vmSpec = new VmSpec();

        vmSpec.setName(singleCloneSpec.cloneName);

        return vmSpec;
    }

    /**
     * Base for every VmInfoSpec-based builder: it picks the VM name at cloneIndex, so vmNames must
     * have an entry at that index.
     */
    public static VmSpec buildVmSpec(VmInfoSpec infoSpec, int cloneIndex) {
        VmSpec vmSpec = new VmSpec();

        vmSpec.setName(infoSpec.vmNames[cloneIndex]);

        return vmSpec;
    }

    /**
     * Adds the pid from vmMOIDs at the same index, so vmNames and vmMOIDs must line up position by
     * position. For example, cloneIndex 2 pairs vmNames[2] with vmMOIDs[2].
     */
    public static VmSpec buildVmInfoWithMoid(VmInfoSpec infoSpec, int cloneIndex) {
        VmSpec vmSpec = buildVmSpec(infoSpec, cloneIndex);

        vmSpec.setPid(infoSpec.vmMOIDs[cloneIndex]);

        return vmSpec;
    }

    /**
     * Attaches one snapshot referenced by its pid, not by name. The create-snapshot builder
     * instead sets only a name.
     */
    public static VmSpec buildVmInfoWithSnapshotId(VmInfoSpec infoSpec, int cloneIndex, String snapshotId) {
        VmSpec vmSpec = buildVmSpec(infoSpec, cloneIndex);

        SnapshotSpec snapshotSpec = new SnapshotSpec();

        snapshotSpec.setPid(snapshotId);

        vmSpec.setSnapshotSpecs(List.of(snapshotSpec));

        return vmSpec;
    }

    /**
     * The snapshot to revert to travels inside the VmSpec rather than on the request itself.
     */
    public static RevertVmSnapshotRequest buildRevertVmSnapshotRequest(VmInfoSpec vmInfoSpec, int cloneIndex, String snapshotId) {
        RevertVmSnapshotRequest request = new RevertVmSnapshotRequest();

        request.setRequestId(UUID.randomUUID().toString());
        request.setVmSpecs(List.of(buildVmInfoWithSnapshotId(vmInfoSpec, cloneIndex, snapshotId)));

        return request;
    }

    /**
     * The VmSpec gets its snapshot list before the request is created. The new snapshot is
     * identified only by snapshotName.
     */
    public static CreateVmSnapshotRequest buildCreateVmSnapshotRequest(VmInfoSpec vmInfoSpec, int cloneIndex, String snapshotName) {
        VmSpec vmSpec = buildVmSpec(vmInfoSpec, cloneIndex);
        SnapshotSpec snapshotSpec = new SnapshotSpec();
        snapshotSpec.setName(snapshotName);
        vmSpec.setSnapshotSpecs(List.of(snapshotSpec));

        CreateVmSnapshotRequest request = new CreateVmSnapshotRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setVmSpecs(List.of(vmSpec));

        return request;
    }

    public static DeleteVmSnapshotRequest buildDeleteAllSnapshotsRequest(VmInfoSpec vmInfoSpec, int cloneIndex) {
        DeleteVmSnapshotRequest request = new DeleteVmSnapshotRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setVmSpecs(List.of(buildVmSpec(vmInfoSpec, cloneIndex)));
        // This flag asks for every snapshot on the VM to be removed, which is why no SnapshotSpec
        // is attached.
        request.setDeleteAllSnapshots(true);

        return request;
    }

    /**
     * The update type list names only VTPM, matching the single attribute set below. The VM is
     * chosen by cloneName alone.
     */
    public static UpdateVmRequest buildUpdateVmRequest(TemplateSpec templateSpec, String cloneName, boolean enableVtpm) {
        UpdateVmRequest request = new UpdateVmRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setVmUpdateTypes(List.of(UpdateVmRequest.UpdateType.VTPM));

        VmAttributesSpec vmAttributesSpec = new VmAttributesSpec();
        // The boolean is always set, so false is sent explicitly rather than left out.
        vmAttributesSpec.setVTpmEnabled(enableVtpm);

        request.setVmAttributesSpec(vmAttributesSpec);

        VmSpec vmSpec = buildVmSpec(cloneName);

        request.setVmSpecs(List.of(vmSpec));

        return request;
    }

    /**
     * Combines an optional golden image, the required template entries and an optional container.
     * The template step throws CPInvalidParameterException for a null or empty array before the
     * container is considered.
     */
    public static CreateTemplateRequest buildCreateTemplateRequest(TemplateVmSpec templateVmSpec) {
        CreateTemplateRequest ctr = new CreateTemplateRequest();

        ctr.setRequestId(UUID.randomUUID().toString());
        ctr.setGoldenImageSpec(getGoldenImageSpec(templateVmSpec));
        ctr.setTemplateSpecs(buildTemplateSpec(templateVmSpec.singleTemplateVmSpecs));
        // When templateSpec is null, the template container stays unset.
        if (templateVmSpec.templateSpec != null) {
            VmContainerSpec spec = new VmContainerSpec();
            spec.setName(templateVmSpec.templateSpec.vmContainerName);
            ctr.setTemplateContainer(spec);
        }

        return ctr;
    }

    /**
     * Returns null when neither source nor parent is given, so the request then has no golden
     * image. Otherwise the source fills the top-level pid and snapshot, and the parent becomes a
     * nested GoldenImageSpec. For example, a parent alone yields a spec with no pid of its own,
     * holding a parent spec with the parent's vmMoId.
     */
    private static GoldenImageSpec getGoldenImageSpec(TemplateVmSpec templateVmSpec) {
        if (templateVmSpec.source == null && templateVmSpec.parent == null) {
            return null;
        }

        GoldenImageSpec giSpec = new GoldenImageSpec();

        if (templateVmSpec.source != null) {
            giSpec.setPid(templateVmSpec.source.vmMoId);

            // A snapshot is attached only when an id is present. A null snapshotId leaves the
            // image referring to the VM alone.
            if (templateVmSpec.source.snapshotId != null) {
                SnapshotSpec snapshotSpec = new SnapshotSpec();
                snapshotSpec.setPid(templateVmSpec.source.snapshotId);
                giSpec.setSnapshotSpec(snapshotSpec);
            }
        }

        // The parent is built the same way as the source, one level down, and is linked through
        // setParent.
        if (templateVmSpec.parent != null) {
            GoldenImageSpec parentSpec = new GoldenImageSpec();
            parentSpec.setPid(templateVmSpec.parent.vmMoId);

            if (templateVmSpec.parent.snapshotId != null) {
                SnapshotSpec parentSnapshotSpec = new SnapshotSpec();
                parentSnapshotSpec.setPid(templateVmSpec.parent.snapshotId);
                parentSpec.setSnapshotSpec(parentSnapshotSpec);
            }

            giSpec.setParent(parentSpec);
        }

        return giSpec;
    }

    /**
     * Deletes templates using the same name and moid entries built at creation. No golden image or
     * container is sent.
     */
    public static DeleteTemplateRequest buildDeleteTemplateRequest(TemplateVmSpec templateVmSpec) {
        DeleteTemplateRequest dtr = new DeleteTemplateRequest();

        dtr.setRequestId(UUID.randomUUID().toString());
        dtr.setTemplateSpecs(buildTemplateSpec(templateVmSpec.singleTemplateVmSpecs));

        return dtr;
    }

    /**
     * Fully qualified names keep the SDK TemplateSpec apart from the imported cloneprep
     * TemplateSpec. Each input entry maps to one output entry in the same order, copying name and
     * moid. For example, two entries yield a two-element mutable ArrayList.
     */
    private static List<com.vmware.vdi.provider.api.model.spec.TemplateSpec> buildTemplateSpec(TemplateVmSpec.SingleTemplateVmSpec[] singleTemplateVmSpecs) {
        // This check applies to both template create and delete. A null element inside a non-empty
        // array passes it and then throws a NullPointerException at singleSpec.name.
        if (singleTemplateVmSpecs == null || singleTemplateVmSpecs.length == 0) {
            throw new CPInvalidParameterException("At least one SingleTemplateVmSpec is required to build TemplateSpec",
                    "singleTemplateVmSpecs", CPInvalidParameterException.Reason.NullOrEmpty);
        }

        List<com.vmware.vdi.provider.api.model.spec.TemplateSpec> templateSpecs = new ArrayList<>();

        for (TemplateVmSpec.SingleTemplateVmSpec singleSpec : singleTemplateVmSpecs) {
            com.vmware.vdi.provider.api.model.spec.TemplateSpec tplSpec = new com.vmware.vdi.provider.api.model.spec.TemplateSpec();
            tplSpec.setName(singleSpec.name);
            tplSpec.setPid(singleSpec.moid);
            templateSpecs.add(tplSpec);
        }

        return templateSpecs;
    }
}
