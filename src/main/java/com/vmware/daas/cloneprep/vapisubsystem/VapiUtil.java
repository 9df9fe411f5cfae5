/*
 * Static helpers that drive an IVapiSubsystem to tag VMs, to find or create tag categories and
 * tags, and to set up compute policies tied to a tag. buildPolicy first reuses the tag of an
 * existing Horizon-named policy with the requested capability. Failing that, it resolves or
 * creates the fixed category and tag, then creates the matching policy and returns the tag id.
 * getOrCreateTag follows the same find-then-create order with caller-supplied names. Creation
 * failures are logged and rethrown as CPVapiException, and the only shared state is the logger.
 */
package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.TagAssociationTypes;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.service.TaggingSpec;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vcenter.compute.PoliciesTypes;
import com.vmware.vcenter.compute.policies.capabilities.disable_drs_vmotion.CreateSpec;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public class VapiUtil {
   public static final String CATEGORY_NAME = "VIEW_HIC_CATEGORY";
   /**
    * The trailing space is part of the match in getExistingTagForPolicy, so "Horizon Disable
    * vMotion Policy" qualifies but a name like "HorizonX" does not.
    */
   public static final String HORIZON_PREFIX = "Horizon ";
   public static final String CATEGORY_DESCRIPTION = "Autocreated by Horizon Instant Clones. Do not delete.";
   public static final String DISABLE_VMOTION_POLICY_NAME = "Horizon Disable vMotion Policy";
   public static final String ALLOW_SCALE_IN_POLICY_NAME = "Horizon Allow Scale In Policy";
   public static final String POLICY_DESCRIPTION = "Autocreated by Horizon Instant Clones. Do not delete.";
   public static final String TAG_NAME = "VIEW_HIC_TAG";
   private static final String TAG_DESCRIPTION = "Autocreated by Horizon Instant Clones. Do not delete.";
   /**
    * Compared against each policy summary's capability and used as a switch label in buildPolicy,
    * so the text must match the capability string exactly.
    */
   public static final String CAPABILITY_DISABLE_DRS_VMOTION = "com.vmware.vcenter.compute.policies.capabilities.disable_drs_vmotion";
   public static final String CAPABILITY_ALLOW_SCALE_IN = "com.vmware.vcenter.compute.policies.capabilities.cluster_scale_in_ignore_vm_capabilities";
   private static final CPLogger logger = new CPLogger(VapiUtil.class);

   /**
    * Checks the arguments, then hands the single tag-to-VM association to the subsystem; whatever
    * the subsystem throws reaches the caller unwrapped.
    */
   public static void attachTag(String tagId, String vmMoid,
      IVapiSubsystem vapiSubsystem) throws CPVapiException {
      Assert.notNullOrEmpty(tagId, "tagId can not be null");
      Assert.notNullOrEmpty(vmMoid, "vmMoid can not be null");
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      vapiSubsystem.attachTagToVM(tagId, vmMoid);
   }

   /**
    * Call vAPI to attach the tag to the VM and return the batch result
    */
   public static TagAssociationTypes.BatchResult batchAttachTag(String tagId,
      List<String> vmMoids, IVapiSubsystem vapiSubsystem) throws CPVapiException {
      Assert.notNullOrEmpty(tagId, "tagId can not be null");
      // The batch call is made only after the list passes this check, and the subsystem's batch
      // result is returned without inspection.
      Assert.notNullOrEmpty(vmMoids, "vmMoids can not be null");
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      return vapiSubsystem.attachTagToMultipleObjects(tagId, vmMoids);
   }

   public static void detachTag(String tagId, String vmMoid,
      IVapiSubsystem vapiSubsystem) throws CPVapiException {
      Assert.notNullOrEmpty(tagId, "tagId can not be null");
      Assert.notNullOrEmpty(vmMoid, "vmMoid can not be null");
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      vapiSubsystem.detachTagFromVM(tagId, vmMoid);
   }

   /**
    * Call vAPI to detach the tag from the VM and return the batch result
    */
   public static TagAssociationTypes.BatchResult batchDetachTag(String tagId,
      List<String> vmMoids, IVapiSubsystem vapiSubsystem) throws CPVapiException {
      Assert.notNullOrEmpty(tagId, "tagId can not be null");
      Assert.notNullOrEmpty(vmMoids, "vmMoid can not be null");
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      return vapiSubsystem.detachTagFromMultipleObjects(tagId, vmMoids);
   }

   /**
    * Call vAPI to create the default category
    */
   private static String createCategory(IVapiSubsystem vapiSubsystem) throws CPVapiException {
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      // Uses the fixed category name and description, so every caller of this overload asks for
      // the same category.
      CategoryTypes.CreateSpec createCategorySpec = prepareCategorySpec(CATEGORY_NAME,
         CATEGORY_DESCRIPTION);
      return createCategory(vapiSubsystem, createCategorySpec);
   }

   /**
    * Restricts the category to virtual machine objects, and SINGLE cardinality lets an object
    * carry at most one tag from it. Name and description are not checked, so getOrCreateTag can
    * pass a null name through here.
    */
   public static CategoryTypes.CreateSpec prepareCategorySpec(String name, String description) {
      CategoryTypes.CreateSpec createCategorySpec = new CategoryTypes.CreateSpec();
      Set<String> set = new HashSet<>(Arrays.asList(MoType.VIRTUAL_MACHINE.toString()));
      createCategorySpec.setAssociableTypes(set);
      createCategorySpec.setCardinality(CategoryModel.Cardinality.SINGLE);
      createCategorySpec.setName(name);
      createCategorySpec.setDescription(description);

      return createCategorySpec;
   }

   public static String createCategory(IVapiSubsystem vapiSubsystem,
      CategoryTypes.CreateSpec createCategorySpec) throws CPVapiException {
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      Assert.notNull(createCategorySpec, "createCategorySpec can not be null");
      // Any exception from the subsystem, including runtime ones, is logged with the category name
      // and rethrown wrapped, so callers only need to handle CPVapiException.
      try {
         String catId = vapiSubsystem.createCategory(createCategorySpec);

         logger.info("Sucessfully created category with name :{} id :{}",
            createCategorySpec.getName(), catId);
         return catId;
      } catch (Exception e) {
         logger.warn("Error creating category with name " + createCategorySpec.getName());
         throw new CPVapiException(e);
      }
   }

   /**
    * Call vAPI to create the default tag in the given category
    */
   private static String createTag(String catId, IVapiSubsystem vapiSubsystem) throws CPVapiException {
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      TagTypes.CreateSpec createTagSpec = prepareTagSpec(catId, TAG_NAME, TAG_DESCRIPTION);
      return createTag(createTagSpec, vapiSubsystem);
   }

   /**
    * Only the category id is checked; name and description go into the spec as given.
    */
   public static TagTypes.CreateSpec prepareTagSpec(String catId, String name, String description) {
      Assert.notNullOrEmpty(catId, "catId can not be null");
      TagTypes.CreateSpec createTagSpec = new TagTypes.CreateSpec();
      createTagSpec.setCategoryId(catId);
      createTagSpec.setName(name);
      createTagSpec.setDescription(description);
      return createTagSpec;
   }

   public static String createTag(TagTypes.CreateSpec createTagSpec, IVapiSubsystem vapiSubsystem)
      throws CPVapiException {
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      Assert.notNull(createTagSpec, "Tag spec can not be null.");
      try {
         // The returned id is logged and passed back as is, so a null result from the subsystem
         // reaches the caller.
         String tagId = vapiSubsystem.createTag(createTagSpec);
         logger.info("Sucessfully created tag with name " + createTagSpec.getName() + " id :" + tagId);
         return tagId;
      } catch (Exception e) {
         logger.warn("Error creating tag with name " + createTagSpec.getName());
         throw new CPVapiException(e);
      }
   }

   /**
    * Call vAPI to create disable_drs_vmotion policy
    */
   private static String createDisableDrsPolicy(String tagId, IVapiSubsystem vapiSubsystem) throws CPVapiException {
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      try {
         // The tag id comes first, so the policy targets VMs that carry that tag.
         CreateSpec.Builder builder = new CreateSpec.Builder(tagId, DISABLE_VMOTION_POLICY_NAME, POLICY_DESCRIPTION);
         String policyId = vapiSubsystem.createPolicy(builder.build());
         logger.info("Sucessfully created policy with name " + DISABLE_VMOTION_POLICY_NAME + " id :" + policyId);
         return policyId;
      } catch (Exception e) {
         logger.warn("Error creating policy with name " + DISABLE_VMOTION_POLICY_NAME);
         throw new CPVapiException(e);
      }
   }

   /**
    * Call vAPI to create cluster_scale_in_ignore_vm_capabilities policy
    */
   private static String createClusterScaleInIgnoreCapabilitiesPolicy(String tagId, IVapiSubsystem vapiSubsystem) throws CPVapiException {
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      try {
         // The scale-in policy ignores the disable_drs_vmotion capability.
         Set<String> capabilities = new HashSet<>();
         capabilities.add(CAPABILITY_DISABLE_DRS_VMOTION);

         // The builder takes the tag whose VMs the policy covers, the set of capabilities to
         // ignore during scale-in, then the name and description.
         com.vmware.vcenter.compute.policies.capabilities.cluster_scale_in_ignore_vm_capabilities.CreateSpec.Builder csiicPolicyBuilder =
            new com.vmware.vcenter.compute.policies.capabilities.cluster_scale_in_ignore_vm_capabilities.CreateSpec.Builder(
               tagId, capabilities, ALLOW_SCALE_IN_POLICY_NAME, POLICY_DESCRIPTION);
         String policyId = vapiSubsystem.createPolicy(csiicPolicyBuilder.build());
         logger.info("Sucessfully created policy with name " + ALLOW_SCALE_IN_POLICY_NAME + " id :" + policyId);
         return policyId;
      } catch (Exception e) {
         logger.warn("Error creating policy with name " + ALLOW_SCALE_IN_POLICY_NAME);
         throw new CPVapiException(e);
      }
   }

   /**
    * Synchronized on the class so concurrent callers in this JVM cannot both miss the lookups and
    * each create a category, tag or policy. Returns a tag id, not a policy id. capabilityName must
    * not be null, because switching on a null String throws NullPointerException.
    */
   public static synchronized String buildPolicy(IVapiSubsystem vapiSubsystem, String capabilityName) throws CPVapiException {
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      String tagId = null;

      // Despite its name, the value is a tag id. When a Horizon policy for this capability already
      // has a tag, it is returned and nothing is created.
      String tagName = getExistingTagForPolicy(vapiSubsystem, capabilityName);
      if (tagName != null && !tagName.isEmpty()) {
         return tagName;
      }

      // The category is resolved before the tag lookup, but catId is only used when the tag has to
      // be created.
      String catId = vapiSubsystem.getCategoryByName(CATEGORY_NAME);
      if (catId == null) {
         catId = createCategory(vapiSubsystem);
      }
      tagId = vapiSubsystem.getTagByName(TAG_NAME);
      if (tagId == null) {
         tagId = createTag(catId, vapiSubsystem);
      }
      // A capability that matches neither label creates no policy, yet the tag id is still
      // returned. The created policy id is discarded in both cases.
      switch (capabilityName) {
         case CAPABILITY_DISABLE_DRS_VMOTION:
            createDisableDrsPolicy(tagId, vapiSubsystem);
            break;
         case CAPABILITY_ALLOW_SCALE_IN:
            createClusterScaleInIgnoreCapabilitiesPolicy(tagId, vapiSubsystem);
            break;
      }
      return tagId;
   }


   /**
    * Get the smallest unused count. This information is found by parsing the
    * count from the existing categories and tags.
    */
   private static int getUnusedCount(Set<Integer> categoryCountSet, Set<Integer> tagCountSet) {
      // Merges the category counts into the tag set, which changes the caller's set. The walk
      // assumes ascending iteration, as the TreeSet from parseCount gives.
      tagCountSet.addAll(categoryCountSet);

      // Counts up from 1 and stops at the first gap. For example, {1,2,4} gives 3, {2,3} gives 1,
      // and an empty set gives 1.
      int emptySlot = 1;
      for (Integer slot : tagCountSet) {
         if (slot != emptySlot) {
            break;
         }
         emptySlot++;
      }
      return emptySlot;
   }

   /**
    * Parse the count from the name and return them.
    */
   private static Set<Integer> parseCount(List<String> names) {
      Set<Integer> countSet = new TreeSet<>();
      for (final String name : names) {
         // The count is the text after the last underscore. "VIEW_HIC_TAG_3" yields 3, while
         // "VIEW_HIC_TAG" yields "TAG", which fails to parse and is skipped with a warning.
         String[] countArray = name.split("_");
         try {
            Integer num = Integer.parseInt(countArray[countArray.length - 1]);
            // Duplicate counts collapse in the set, which keeps them in ascending order.
            countSet.add(num);
         } catch (NumberFormatException e) {
            logger.warn("Error parsing the name " + name);
         }
      }
      return countSet;
   }

   /**
    * Returns null when no Horizon-named policy has this capability or when the chosen policy has
    * no tags.
    */
   public static String getExistingTagForPolicy(IVapiSubsystem vapiSubsystem, String capabilityName) throws CPVapiException {
      Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");
      String tagId = null;

      /* Get the first policy of name Horizon xxx */
      Optional<PoliciesTypes.Summary> policyList =
            vapiSubsystem.getPolicies().stream()
            .filter(pol -> pol.getCapability().equals(capabilityName))
            .filter(pol -> pol.getName().startsWith(HORIZON_PREFIX))
            .sorted((pol1,pol2) -> pol1.getName().compareTo(pol2.getName())).findFirst();
      if (policyList.isPresent()) {
         PoliciesTypes.Summary policy = policyList.get();
         Set<String> policies = new HashSet<>();
         policies.add(policy.getPolicy());

         // Only the chosen policy's id is sent, so tags linked to other matching policies are not
         // considered.
         List<String> tagIds = vapiSubsystem.getVmTagsByPolicy(policies);

         // Only the first tag is used.
         if (tagIds != null && !tagIds.isEmpty()) {
            tagId = tagIds.get(0);
         }
      }

      return tagId;
   }

   /**
    * Get the tag using the tag name.
    * If it is not there create a tag and return the id.
    */
   public static String getOrCreateTag(IVapiSubsystem vapiSubsystem,
      TaggingSpec.CategorySpec catSpec, TaggingSpec.TagSpec tagSpec)
      throws CPVapiException {
      Assert.notNull(catSpec, "Category spec can not be null.");
      Assert.notNull(tagSpec, "Tag spec can not be null.");
      String tagId = null;
      /* Look up for existing tag */
      if (tagSpec.tagName != null) {
         // The lookup is by tag name alone, so a tag with that name is returned whatever its
         // category, and catSpec then goes unused. A null tagName skips the lookup and leads to
         // creation.
         tagId = vapiSubsystem.getTagByName(tagSpec.tagName);
      }

      /* If the tag is not found, create a new tag */
      if (tagId == null) {
         String catId = null;
         /* Lookup the categoryId */
         if (catSpec.categoryName != null) {
            // A null categoryName skips the lookup, and prepareCategorySpec then receives that
            // null name for the new category.
            catId = vapiSubsystem.getCategoryByName(catSpec.categoryName);
         }

         /* Create a new category if one is not present. */
         if (catId == null) {
            CategoryTypes.CreateSpec createCategorySpec =
               prepareCategorySpec(catSpec.categoryName, catSpec.categoryDescription);
            catId = createCategory(vapiSubsystem, createCategorySpec);
         }

         /* Create a new tag */
         TagTypes.CreateSpec createTagSpec =
            prepareTagSpec(catId, tagSpec.tagName, tagSpec.tagDescription);
         // The new tag always goes into the category just found or created, and its id is what the
         // method returns.
         tagId = createTag(createTagSpec, vapiSubsystem);
      }
      return tagId;
   }
}
