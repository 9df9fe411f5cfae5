/*
 * Declares the vCenter vAPI operations the program relies on: compute-policy capabilities and
 * policies, tagging categories, tags and tag associations, and local content libraries.
 * ContentLibraryUtil uses only the three content-library calls to find or create a published
 * library. Every method except getServiceUrl and shutdown declares CPVapiException. Tag
 * association calls here identify objects by string ids, whereas VapiInvoker's similar calls take
 * DynamicID values.
 */
package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.TagAssociationTypes;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.content.LibraryModel;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcenter.compute.PoliciesTypes;
import com.vmware.vcenter.compute.policies.CapabilitiesTypes;

import java.util.List;
import java.util.Set;

public interface IVapiSubsystem {

    String getServiceUrl();

    // Capabilities
    List<CapabilitiesTypes.Summary> getAllCapabilities() throws CPVapiException;

    CapabilitiesTypes.Info getCapability(String capabilityId)
            throws CPVapiException;

    // Policies
    List<PoliciesTypes.Summary> getPolicies() throws CPVapiException;

    String createPolicy(Structure createPolicySpec) throws CPVapiException;

    // Categories
    List<String> getAllCategories() throws CPVapiException;

    String createCategory(CategoryTypes.CreateSpec createCategorySpec)
            throws CPVapiException;

    // Tags
    String createTag(TagTypes.CreateSpec createTagSpec)
            throws CPVapiException;

    void attachTagToVM(String tagId, String vmDynamicId)
            throws CPVapiException;

    /**
     * Takes one tag id and a list of object association ids and returns a single BatchResult for
     * the whole batch instead of one call per object.
     */
    TagAssociationTypes.BatchResult attachTagToMultipleObjects(String tagId, List<String> vmAssnIds)
            throws CPVapiException;

    TagAssociationTypes.BatchResult detachTagFromMultipleObjects(String tagId, List<String> vmAssnIds)
            throws CPVapiException;

    void detachTagFromVM(String tagId, String vmDynamicId)
            throws CPVapiException;

    List<String> getTagsForVM(String vmDynamicId)
            throws CPVapiException;

    Set<String> getVMsByTagIds(List<String> tagIds)
            throws CPVapiException;

    // Policies related methods
    Set<String> getVmMoidsByTagNames(Set<String> tagNames) throws CPVapiException;

    List<String> getVmTagsByPolicy(Set<String> policyIds) throws CPVapiException;

    // General Methods
    void shutdown();

    List<String> getAllTags() throws CPVapiException;

    List<String> getAllCategoryNames(String tagId) throws CPVapiException;

    List<String> getAllTagNames(String tagId) throws CPVapiException;

    String getCategoryByName(String categoryName) throws CPVapiException;

    String getTagByName(String tagName) throws CPVapiException;

    // Content Lib
    List<String> getLocalLibraries() throws CPVapiException;

    /**
     * ContentLibraryUtil skips a null result and otherwise reads the model's name and publish
     * state.
     */
    LibraryModel getLocalLibraryInfo(String libraryId) throws CPVapiException;

    /**
     * ContentLibraryUtil passes a fresh random UUID as the token and passes the returned id to
     * getLocalLibraryInfo.
     */
    String createLocalLibrary(String token, LibraryModel librarySpec) throws CPVapiException;


}
