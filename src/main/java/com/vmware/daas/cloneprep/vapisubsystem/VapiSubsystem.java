/*
 * Exposes vCenter VAPI operations for compute policies, tag categories, tags, tag associations and
 * local content libraries, each built as a Supplier around a VapiInvoker call and run through a
 * VapiExceptionHandler that also receives the invoker. Some methods put several invoker calls
 * inside one supplier, such as listing every category or tag id and then fetching each model to
 * match names, so the whole lookup runs in one handler invocation. VM ids are turned into
 * DynamicID objects of type VirtualMachine before the handler runs. The VimClientConfig is read
 * only to report the service URL, and shutdown is passed straight to the invoker.
 */
package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.TagAssociationTypes;
import com.vmware.cis.tagging.TagModel;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.content.LibraryModel;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vcenter.compute.PoliciesTypes;
import com.vmware.vcenter.compute.policies.CapabilitiesTypes;
import com.vmware.vcenter.compute.policies.TagUsageTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * <h1>VapiSubsystem</h1>
 * VapiSubsystem is a concrete implementation of the IVapiSubsystem interface.
 * <p>
 * This class implements various access methods to VAPI methods provided via
 * VapiInvoker.
 * <p>
 * Each call is wrapped in a VapiExceptionHandler.
 *
 * @see IVapiSubsystem
 *
 */
public class VapiSubsystem implements IVapiSubsystem {

    /**
     * Object type string used both to build VM DynamicIDs and to keep only VM objects in
     * getVMsByTagIds, where it is compared with case-sensitive equals.
     */
    private static final String VIRTUAL_MACHINE = "VirtualMachine";
    /**
     * Tag usage type put in a one-element set to limit getVmTagsByPolicy to VM tags.
     */
    private static final String VIRTUAL_MACHINE_TAG = "com.vmware.cis.tagging.Tag:VirtualMachine";
    private static final CPLogger logger = new CPLogger(VapiSubsystem.class);

    /** vCenter VIM client configuration. */
    private final VimClientConfig vimClientConfig;
    /** Invoker for the VAPI calls. */
    private VapiInvoker vapiInvoker;

    /**
     * Creating the instance of VapiInvoker
     *
     * @param vimClientConfig
     *            VimClientConfig
     *
     * @throws CPVapiException
     *             vapi Exception
     */
    public VapiSubsystem(VimClientConfig vimClientConfig) throws CPVapiException {
        // The invoker is built before the config is stored, so a CPVapiException from VapiInvoker
        // means no instance is created.
        vapiInvoker = new VapiInvoker(vimClientConfig);
        this.vimClientConfig = vimClientConfig;
    }

    /**
     * Constructor taking an existing VapiInvoker
     *
     * @param vimClientConfig
     *            VimClientConfig
     * @param vapiInvoker
     *            VapiInvoker vapiInvoker
     */
    public VapiSubsystem(VimClientConfig vimClientConfig, VapiInvoker vapiInvoker) {
        // Lets a caller supply an invoker instead of building one from the config, which is then
        // used only by getServiceUrl.
        this.vapiInvoker = vapiInvoker;
        this.vimClientConfig = vimClientConfig;
    }

    @Override
    public String getServiceUrl() {
        // Read from the config with no remote call and no exception handler.
        return vimClientConfig.getServiceUrl();
    }

    @Override
    public List<CapabilitiesTypes.Summary> getAllCapabilities() throws CPVapiException {
        // The lambda defers the invoker call until the handler's invoke() runs it, which is the
        // pattern every remote method here follows.
        Supplier<List<CapabilitiesTypes.Summary>> operation = (() -> vapiInvoker.getAllCapabilities());
        VapiExceptionHandler<List<CapabilitiesTypes.Summary>> vapiExceptionHandler = new VapiExceptionHandler<List<CapabilitiesTypes.Summary>>(
                operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public CapabilitiesTypes.Info getCapability(String capabilityId) throws CPVapiException {
        // capabilityId is captured by the lambda and passed on unchanged.
        Supplier<CapabilitiesTypes.Info> operation = (() -> vapiInvoker.getCapability(capabilityId));
        VapiExceptionHandler<CapabilitiesTypes.Info> vapiExceptionHandler = new VapiExceptionHandler<CapabilitiesTypes.Info>(
                operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public List<PoliciesTypes.Summary> getPolicies() throws CPVapiException {
        Supplier<List<PoliciesTypes.Summary>> operation = (() -> vapiInvoker.getPolicies());
        VapiExceptionHandler<List<PoliciesTypes.Summary>> vapiExceptionHandler = new VapiExceptionHandler<List<PoliciesTypes.Summary>>(
                operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public String createPolicy(Structure createPolicySpec) throws CPVapiException {
        // The Structure spec is passed through as given, and the string the invoker returns comes
        // back unchanged.
        Supplier<String> operation = (() -> vapiInvoker.createPolicy(createPolicySpec));
        VapiExceptionHandler<String> vapiExceptionHandler = new VapiExceptionHandler<String>(operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public List<String> getAllCategories() throws CPVapiException {
        Supplier<List<String>> operation = (() -> vapiInvoker.getAllCategories());
        VapiExceptionHandler<List<String>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public List<String> getAllCategoryNames(String categoryName) throws CPVapiException {
        // Makes one getCategory call per category id, then keeps names that start with
        // categoryName, case-sensitively. For names "CP-a", "cp-b" and "Other" with prefix "CP"
        // the result is ["CP-a"]. An empty prefix keeps every name, and the list follows the
        // invoker's id order.
        Supplier<List<String>> operation = (() -> {
            List<String> catIds = vapiInvoker.getAllCategories();
            return catIds.stream().map(catId -> vapiInvoker.getCategory(catId)).map(catModel -> catModel.getName())
                    .filter(catName -> catName.startsWith(categoryName)).collect(Collectors.toList());
        });
        VapiExceptionHandler<List<String>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public String getCategoryByName(String categoryName) throws CPVapiException {
        // Exact name match that ignores case: "clonePrep" matches a category named "ClonePrep".
        // The id of the first match in list order is returned, and null if none match; the loop
        // stops at the first hit, so later categories are not fetched.
        Supplier<String> operation = (() -> {
            List<String> catIds = vapiInvoker.getAllCategories();
            for (String catId : catIds) {
                CategoryModel catModel = vapiInvoker.getCategory(catId);
                if (categoryName.equalsIgnoreCase(catModel.getName())) {
                    return catId;
                }
            }
            return null;
        });
        VapiExceptionHandler<String> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public String createCategory(CategoryTypes.CreateSpec createCategorySpec) throws CPVapiException {
        // The spec goes through unchanged, and the invoker's string result is returned as is.
        Supplier<String> operation = (() -> vapiInvoker.createCategory(createCategorySpec));
        VapiExceptionHandler<String> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        return vapiExceptionHandler.invoke();

    }

    @Override
    public void attachTagToVM(String tagId, String vmId) throws CPVapiException {
        // The DynamicID is built outside the handler, since it is a local object and needs no
        // remote call.
        DynamicID dynamicID = getVMDynamicID(vmId);
        // Supplier<Void> must return something, so null stands for the attach call having no
        // result.
        Supplier<Void> operation = (() -> {
            vapiInvoker.attachTagToObject(tagId, dynamicID);
            return null;
        });
        VapiExceptionHandler<Void> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        vapiExceptionHandler.invoke();
    }

    @Override
    public String createTag(TagTypes.CreateSpec createTagSpec) throws CPVapiException {
        Supplier<String> operation = (() -> vapiInvoker.createTag(createTagSpec));
        VapiExceptionHandler<String> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public TagAssociationTypes.BatchResult attachTagToMultipleObjects(String tagId, List<String> vmIds)
            throws CPVapiException {
        // Every VM id is converted in input order, and an empty vmIds list sends an empty list to
        // the invoker.
        List<DynamicID> dynamicIDs = new ArrayList<>();
        for (String vmId : vmIds) {
            dynamicIDs.add(getVMDynamicID(vmId));
        }
        // The BatchResult is returned as received, and per-object outcomes are left for the caller
        // to check.
        Supplier<TagAssociationTypes.BatchResult> operation = (() -> vapiInvoker.attachTagToMultipleObjects(tagId,
                dynamicIDs));
        VapiExceptionHandler<TagAssociationTypes.BatchResult> vapiExceptionHandler = new VapiExceptionHandler<>(
                operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public void detachTagFromVM(String tagId, String vmId) throws CPVapiException {
        DynamicID dynamicID = getVMDynamicID(vmId);
        Supplier<Void> operation = (() -> {
            vapiInvoker.detachTagFromObject(tagId, dynamicID);
            return null;
        });
        VapiExceptionHandler<Void> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        vapiExceptionHandler.invoke();
    }

    @Override
    public TagAssociationTypes.BatchResult detachTagFromMultipleObjects(String tagId, List<String> vmIds)
            throws CPVapiException {
        // Same conversion as in attachTagToMultipleObjects, one VirtualMachine DynamicID per id.
        List<DynamicID> dynamicIDs = new ArrayList<>();
        for (String vmId : vmIds) {
            dynamicIDs.add(getVMDynamicID(vmId));
        }
        Supplier<TagAssociationTypes.BatchResult> operation = (() -> vapiInvoker.detachTagFromMultipleObject(tagId,
                dynamicIDs));
        VapiExceptionHandler<TagAssociationTypes.BatchResult> vapiExceptionHandler = new VapiExceptionHandler<>(
                operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public List<String> getTagsForVM(String vmId) throws CPVapiException {
        DynamicID dynamicID = getVMDynamicID(vmId);
        // Returns the ids of the tags attached to this one VM, as listed by the invoker.
        Supplier<List<String>> operation = (() -> vapiInvoker.getAttachedTags(dynamicID));
        VapiExceptionHandler<List<String>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public Set<String> getVMsByTagIds(List<String> tagIds) throws CPVapiException {
        // Flattens the per-tag object lists, drops objects that are not VMs and collects the ids
        // into a set, so a VM carrying several tags appears once. Tag A on vm-1, vm-2 and a host
        // plus tag B on vm-2 gives {vm-1, vm-2}.
        Supplier<Set<String>> operation = (() -> {
            List<TagAssociationTypes.TagToObjects> objects = vapiInvoker.getObjectsWithTagIds(tagIds);
            return objects.stream().map(tto -> tto.getObjectIds()).flatMap(ids -> ids.stream())
                    .filter(oids -> oids.getType().equals(VIRTUAL_MACHINE)).map(oid -> oid.getId())
                    .collect(Collectors.toSet());
        });
        VapiExceptionHandler<Set<String>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public List<String> getAllTags() throws CPVapiException {
        Supplier<List<String>> operation = (() -> vapiInvoker.getAllTags());
        VapiExceptionHandler<List<String>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    /**
     * Returns moids of the VMs tagged with the given tags
     *
     * @param tagNames
     *            the Set of tag names to look up VMs for
     *
     * @return Set of String objects
     *
     * @throws CPVapiException
     *             VAPI exception
     */
    @Override
    public Set<String> getVmMoidsByTagNames(Set<String> tagNames) throws CPVapiException {
        // First collect the ids of the tags with the given names
        List<String> tagIds = new ArrayList<>();

        // getAllTags runs in its own handler, and each getTag below gets a separate handler
        // invocation, unlike getAllTagNames where all fetches share one. Names match through
        // Set.contains, which is exact and case-sensitive, unlike getTagByName. With an empty
        // tagNames, tagIds stays empty and an empty list is still passed to getVMsByTagIds.
        List<String> allTags = getAllTags();
        for (String tagId : allTags) {
            Supplier<TagModel> operation = (() -> vapiInvoker.getTag(tagId));
            TagModel tagModel = new VapiExceptionHandler<TagModel>(operation, vapiInvoker).invoke();
            if (tagNames.contains(tagModel.getName())) {
                tagIds.add(tagId);
            }
        }

        // Now get the VM moids which are tagged with these tags
        return getVMsByTagIds(tagIds);
    }

    @Override
    public List<String> getAllTagNames(String tagName) throws CPVapiException {
        Supplier<List<String>> operation = (() -> {
            List<String> tagList = vapiInvoker.getAllTags();
            // Same prefix filter as getAllCategoryNames: one getTag call per tag id and a
            // case-sensitive startsWith on the name.
            return tagList.stream().map(t -> vapiInvoker.getTag(t)).map(tm -> tm.getName())
                    .filter(tName -> tName.startsWith(tagName)).collect(Collectors.toList());
        });
        VapiExceptionHandler<List<String>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public String getTagByName(String tagName) throws CPVapiException {
        // Same as getCategoryByName but for tags: a match that ignores case, the first match wins,
        // and null comes back when nothing matches.
        Supplier<String> operation = (() -> {
            List<String> tagIds = vapiInvoker.getAllTags();
            for (String tagId : tagIds) {
                TagModel tagModel = vapiInvoker.getTag(tagId);
                if (tagName.equalsIgnoreCase(tagModel.getName())) {
                    return tagId;
                }
            }
            return null;
        });
        VapiExceptionHandler<String> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public List<String> getVmTagsByPolicy(Set<String> policies) throws CPVapiException {
        // Restrict the lookup to tags of type VirtualMachine
        Set<String> tagTypes = new HashSet<>();
        // The set holds only the VM tag type, so the invoker is asked only about tags on virtual
        // machines.
        tagTypes.add(VIRTUAL_MACHINE_TAG);

        Supplier<List<String>> operation = (() -> {
            // Each usage summary is mapped to its tag id; the list is not deduplicated, so a tag
            // reported more than once stays repeated.
            List<TagUsageTypes.Summary> tags = vapiInvoker.getObjectsTaggedWithPolicies(policies, tagTypes);
            return tags.stream().map(tus -> tus.getTag()).collect(Collectors.toList());
        });

        VapiExceptionHandler<List<String>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public List<String> getLocalLibraries() throws CPVapiException {
        // Pass-through whose result is the list of library ids from the invoker.
        Supplier<List<String>> operation = (() -> vapiInvoker.getLocalLibraries());
        VapiExceptionHandler<List<String>> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public LibraryModel getLocalLibraryInfo(String libraryId) throws CPVapiException {
        // libraryId goes to the invoker unchanged, and the LibraryModel comes back as received.
        Supplier<LibraryModel> operation = (() -> vapiInvoker.getLocalLibraryInfo(libraryId));
        VapiExceptionHandler<LibraryModel> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    @Override
    public String createLocalLibrary(String token, LibraryModel createLibrarySpec) throws CPVapiException {
        // The token and the spec are both passed to the invoker unchanged inside one handler call.
        Supplier<String> operation = (() -> vapiInvoker.createLocalLibrary(token, createLibrarySpec));
        VapiExceptionHandler<String> vapiExceptionHandler = new VapiExceptionHandler<>(operation, vapiInvoker);
        return vapiExceptionHandler.invoke();
    }

    /**
     * Shutdown the VAPI handling.
     */
    @Override
    public void shutdown() {
        // Not wrapped in a handler, so a runtime exception from the invoker reaches the caller
        // directly.
        vapiInvoker.shutdown();
    }

    /**
     * Creating the dynamic id using Virtual machine id
     *
     * @param vmId
     *            Virtual machine id
     *
     * @return Dynamic ID
     */
    private DynamicID getVMDynamicID(String vmId) {
        // A new DynamicID is built on each call; vmId is not checked, so a null or blank id is
        // passed on as is.
        return new DynamicID(VIRTUAL_MACHINE, vmId);
    }
}
