// Stand-in for the VC server's vapi endpoint (a host, not rebuilt): sessions, tagging, compute policies and local content libraries held in memory.
package com.vmware.vapi.core;

import com.vmware.cis.Session;
import com.vmware.cis.tagging.Category;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.Tag;
import com.vmware.cis.tagging.TagAssociation;
import com.vmware.cis.tagging.TagAssociationTypes;
import com.vmware.cis.tagging.TagModel;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.content.LibraryModel;
import com.vmware.content.LocalLibrary;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vcenter.compute.Policies;
import com.vmware.vcenter.compute.PoliciesTypes;
import com.vmware.vcenter.compute.policies.Capabilities;
import com.vmware.vcenter.compute.policies.CapabilitiesTypes;
import com.vmware.vcenter.compute.policies.TagUsage;
import com.vmware.vcenter.compute.policies.TagUsageTypes;
import com.vmware.vcenter.compute.policies.capabilities.CapabilityCreateSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One vapi endpoint per URL, kept for the life of the process, so that a reconnect finds the
 * categories, tags, policies and libraries made before it. A call needs a live session, made by the
 * session service from a user name and password (any user is accepted: sign-in is not rebuilt).
 */
public class InMemoryApiProvider implements ApiProvider {
   private static final Map<String, InMemoryApiProvider> ENDPOINTS = new ConcurrentHashMap<>();
   /** Type of a tag that is attached to virtual machines, as the tag usage lists it. */
   private static final String VM_TAG_TYPE = Tag.class.getName() + ":VirtualMachine";
   /** The capabilities whose create specs this endpoint takes. */
   private static final List<String> CAPABILITIES = List.of(
         com.vmware.vcenter.compute.policies.capabilities.disable_drs_vmotion.CreateSpec.class.getPackageName(),
         com.vmware.vcenter.compute.policies.capabilities.cluster_scale_in_ignore_vm_capabilities.CreateSpec.class.getPackageName());

   /**
    * Session ids here stay valid until delete or the end of the process, unlike a VC server, which
    * also ends sessions that sit idle.
    */
   private final Set<String> sessions = new HashSet<>();
   private final Map<String, CategoryModel> categories = new LinkedHashMap<>();
   private final Map<String, TagModel> tags = new LinkedHashMap<>();
   private final Map<String, Set<DynamicID>> attachments = new HashMap<>();
   private final Map<String, CapabilityCreateSpec> policies = new LinkedHashMap<>();
   private final Map<String, LibraryModel> libraries = new LinkedHashMap<>();
   private final Map<String, String> libraryTokens = new HashMap<>();

   public static InMemoryApiProvider forUrl(String url) {
      return ENDPOINTS.computeIfAbsent(url, u -> new InMemoryApiProvider());
   }

   @Override
   public <T extends Service> T createStub(Class<T> serviceType, StubConfiguration config) {
      Object stub;
      if (serviceType == Session.class) {
         stub = new SessionStub(config);
      } else if (serviceType == Category.class) {
         stub = new CategoryStub(config);
      } else if (serviceType == Tag.class) {
         stub = new TagStub(config);
      } else if (serviceType == TagAssociation.class) {
         stub = new TagAssociationStub(config);
      } else if (serviceType == Policies.class) {
         stub = new PoliciesStub(config);
      } else if (serviceType == Capabilities.class) {
         stub = new CapabilitiesStub(config);
      } else if (serviceType == TagUsage.class) {
         stub = new TagUsageStub(config);
      } else if (serviceType == LocalLibrary.class) {
         stub = new LocalLibraryStub(config);
      } else {
         throw new IllegalArgumentException("No such vapi service: " + serviceType.getName());
      }
      return serviceType.cast(stub);
   }

   private void checkSession(StubConfiguration config) {
      if (!(config.getSecurityContext() instanceof SessionSecurityContext ctx)
            || !sessions.contains(new String(ctx.getSessionId()))) {
         throw new Unauthenticated("No valid session");
      }
   }

   private static void require(boolean condition, String message) {
      if (!condition) {
         throw new InvalidArgument(message);
      }
   }

   private TagModel findTag(String tagId) {
      TagModel tag = tags.get(tagId);
      if (tag == null) {
         throw new NotFound("Tag not found: " + tagId);
      }
      return tag;
   }

   private void attach(TagModel tag, DynamicID objectId) {
      require(objectId != null && objectId.getId() != null && objectId.getType() != null, "Object id is required");
      CategoryModel category = categories.get(tag.getCategoryId());
      Set<String> types = category.getAssociableTypes();
      require(types == null || types.isEmpty() || types.contains(objectId.getType()),
            "Category " + category.getName() + " does not apply to " + objectId.getType());
      if (category.getCardinality() == CategoryModel.Cardinality.SINGLE) {
         for (TagModel other : tags.values()) {
            require(other == tag || !other.getCategoryId().equals(category.getId())
                  || !attachments.get(other.getId()).contains(objectId),
                  objectId + " already carries tag " + other.getName() + " of single category " + category.getName());
         }
      }
      attachments.get(tag.getId()).add(objectId);
   }

   private TagAssociationTypes.BatchResult batch(String tagId, List<DynamicID> objectIds, boolean attach) {
      TagModel tag = findTag(tagId);
      List<LocalizableMessage> errors = new ArrayList<>();
      for (DynamicID objectId : objectIds) {
         try {
            if (attach) {
               attach(tag, objectId);
            } else {
               attachments.get(tagId).remove(objectId);
            }
         } catch (RuntimeException e) {
            errors.add(new LocalizableMessage(e.getClass().getSimpleName(), e.getMessage()));
         }
      }
      return new TagAssociationTypes.BatchResult(errors.isEmpty(), errors);
   }

   private class SessionStub implements Session {
      private final StubConfiguration config;

      SessionStub(StubConfiguration config) {
         this.config = config;
      }

      @Override
      public char[] create() {
         synchronized (InMemoryApiProvider.this) {
            if (!(config.getSecurityContext() instanceof SecurityContextFactory.UserPassSecurityContext ctx)
                  || ctx.getUserName() == null || ctx.getUserName().isEmpty()) {
               throw new Unauthenticated("User name and password are required");
            }
            String sessionId = UUID.randomUUID().toString();
            sessions.add(sessionId);
            return sessionId.toCharArray();
         }
      }

      @Override
      public void delete() {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            sessions.remove(new String(((SessionSecurityContext) config.getSecurityContext()).getSessionId()));
         }
      }
   }

   private class CategoryStub implements Category {
      private final StubConfiguration config;

      CategoryStub(StubConfiguration config) {
         this.config = config;
      }

      @Override
      public List<String> list() {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            return new ArrayList<>(categories.keySet());
         }
      }

      @Override
      public String create(CategoryTypes.CreateSpec spec) {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            require(spec != null && spec.getName() != null && !spec.getName().isEmpty(), "Category name is required");
            require(spec.getCardinality() != null, "Category cardinality is required");
            for (CategoryModel category : categories.values()) {
               if (category.getName().equalsIgnoreCase(spec.getName())) {
                  throw new AlreadyExists("Category exists: " + spec.getName());
               }
            }
            // Category ids here are bare UUIDs, unlike a VC server, which returns URN-style ids.
            String id = UUID.randomUUID().toString();
            Set<String> types = spec.getAssociableTypes() == null ? Set.of() : Set.copyOf(spec.getAssociableTypes());
            categories.put(id, new CategoryModel(id, spec.getName(), spec.getCardinality(), types));
            return id;
         }
      }

      @Override
      public CategoryModel get(String categoryId) {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            CategoryModel category = categories.get(categoryId);
            if (category == null) {
               throw new NotFound("Category not found: " + categoryId);
            }
            return category;
         }
      }
   }

   private class TagStub implements Tag {
      private final StubConfiguration config;

      TagStub(StubConfiguration config) {
         this.config = config;
      }

      @Override
      public List<String> list() {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            return new ArrayList<>(tags.keySet());
         }
      }

      @Override
      public String create(TagTypes.CreateSpec spec) {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            require(spec != null && spec.getName() != null && !spec.getName().isEmpty(), "Tag name is required");
            if (!categories.containsKey(spec.getCategoryId())) {
               throw new NotFound("Category not found: " + spec.getCategoryId());
            }
            for (TagModel tag : tags.values()) {
               if (tag.getCategoryId().equals(spec.getCategoryId()) && tag.getName().equalsIgnoreCase(spec.getName())) {
                  throw new AlreadyExists("Tag exists: " + spec.getName());
               }
            }
            // Tag ids here are bare UUIDs, unlike a VC server, which returns URN-style ids.
            String id = UUID.randomUUID().toString();
            tags.put(id, new TagModel(id, spec.getCategoryId(), spec.getName()));
            attachments.put(id, new LinkedHashSet<>());
            return id;
         }
      }

      @Override
      public TagModel get(String tagId) {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            return findTag(tagId);
         }
      }
   }

   private class TagAssociationStub implements TagAssociation {
      private final StubConfiguration config;

      TagAssociationStub(StubConfiguration config) {
         this.config = config;
      }

      @Override
      public void attach(String tagId, DynamicID objectId) {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            InMemoryApiProvider.this.attach(findTag(tagId), objectId);
         }
      }

      @Override
      public void detach(String tagId, DynamicID objectId) {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            findTag(tagId);
            attachments.get(tagId).remove(objectId);
         }
      }

      @Override
      public TagAssociationTypes.BatchResult attachTagToMultipleObjects(String tagId, List<DynamicID> objectIds) {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            return batch(tagId, objectIds, true);
         }
      }

      @Override
      public TagAssociationTypes.BatchResult detachTagFromMultipleObjects(String tagId, List<DynamicID> objectIds) {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            return batch(tagId, objectIds, false);
         }
      }

      @Override
      public List<String> listAttachedTags(DynamicID objectId) {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            List<String> result = new ArrayList<>();
            attachments.forEach((tagId, objects) -> {
               if (objects.contains(objectId)) {
                  result.add(tagId);
               }
            });
            return result;
         }
      }

      @Override
      public List<TagAssociationTypes.TagToObjects> listAttachedObjectsOnTags(List<String> tagIds) {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            List<TagAssociationTypes.TagToObjects> result = new ArrayList<>();
            for (String tagId : tagIds) {
               Set<DynamicID> objects = attachments.get(tagId);
               if (objects != null) {
                  result.add(new TagAssociationTypes.TagToObjects(tagId, new ArrayList<>(objects)));
               }
            }
            return result;
         }
      }
   }

   private class PoliciesStub implements Policies {
      private final StubConfiguration config;

      PoliciesStub(StubConfiguration config) {
         this.config = config;
      }

      @Override
      public List<PoliciesTypes.Summary> list() {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            List<PoliciesTypes.Summary> result = new ArrayList<>();
            policies.forEach((id, spec) -> result.add(new PoliciesTypes.Summary(id, spec.getName(), spec.getCapability())));
            return result;
         }
      }

      @Override
      public String create(Structure createSpec) {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            require(createSpec instanceof CapabilityCreateSpec, "Not a policy create spec: " + createSpec);
            CapabilityCreateSpec spec = (CapabilityCreateSpec) createSpec;
            require(spec.getName() != null && !spec.getName().isEmpty(), "Policy name is required");
            findTag(spec.getVmTag());
            String id = UUID.randomUUID().toString();
            policies.put(id, spec);
            return id;
         }
      }
   }

   private class CapabilitiesStub implements Capabilities {
      private final StubConfiguration config;

      CapabilitiesStub(StubConfiguration config) {
         this.config = config;
      }

      @Override
      public List<CapabilitiesTypes.Summary> list() {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            // Only these two capabilities are listed here, unlike a VC server, which also offers
            // others such as VM-host affinity.
            return CAPABILITIES.stream().map(CapabilitiesTypes.Summary::new).toList();
         }
      }

      @Override
      public CapabilitiesTypes.Info get(String capability) {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            if (!CAPABILITIES.contains(capability)) {
               throw new NotFound("Capability not found: " + capability);
            }
            return new CapabilitiesTypes.Info(capability);
         }
      }
   }

   private class TagUsageStub implements TagUsage {
      private final StubConfiguration config;

      TagUsageStub(StubConfiguration config) {
         this.config = config;
      }

      @Override
      public List<TagUsageTypes.Summary> list(TagUsageTypes.FilterSpec filter) {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            Set<String> wantPolicies = filter == null ? null : filter.getPolicies();
            Set<String> wantTypes = filter == null ? null : filter.getTagTypes();
            List<TagUsageTypes.Summary> result = new ArrayList<>();
            if (wantTypes != null && !wantTypes.isEmpty() && !wantTypes.contains(VM_TAG_TYPE)) {
               return result;
            }
            policies.forEach((id, spec) -> {
               if (wantPolicies == null || wantPolicies.isEmpty() || wantPolicies.contains(id)) {
                  result.add(new TagUsageTypes.Summary(spec.getVmTag(), id));
               }
            });
            return result;
         }
      }
   }

   private class LocalLibraryStub implements LocalLibrary {
      private final StubConfiguration config;

      LocalLibraryStub(StubConfiguration config) {
         this.config = config;
      }

      @Override
      public List<String> list() {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            return new ArrayList<>(libraries.keySet());
         }
      }

      @Override
      public LibraryModel get(String libraryId) {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            LibraryModel library = libraries.get(libraryId);
            if (library == null) {
               throw new NotFound("Library not found: " + libraryId);
            }
            return copy(library, libraryId);
         }
      }

      @Override
      public String create(String clientToken, LibraryModel spec) {
         synchronized (InMemoryApiProvider.this) {
            checkSession(config);
            if (clientToken != null && libraryTokens.containsKey(clientToken)) {
               return libraryTokens.get(clientToken);
            }
            require(spec != null && spec.getName() != null && !spec.getName().isEmpty(), "Library name is required");
            require(spec.getType() == LibraryModel.LibraryType.LOCAL, "Only local libraries are made here");
            require(spec.getStorageBackings() != null && !spec.getStorageBackings().isEmpty(),
                  "A storage backing is required");
            for (LibraryModel library : libraries.values()) {
               if (library.getName().equalsIgnoreCase(spec.getName())) {
                  throw new AlreadyExists("Library exists: " + spec.getName());
               }
            }
            String id = UUID.randomUUID().toString();
            libraries.put(id, copy(spec, id));
            if (clientToken != null) {
               libraryTokens.put(clientToken, id);
            }
            return id;
         }
      }

      /**
       * Only id, name, type, publish info and storage backings are kept, so fields that a VC
       * server fills in, such as creation time and version, stay unset here.
       */
      private LibraryModel copy(LibraryModel from, String id) {
         LibraryModel to = new LibraryModel();
         to.setId(id);
         to.setName(from.getName());
         to.setType(from.getType());
         to.setPublishInfo(from.getPublishInfo());
         to.setStorageBackings(from.getStorageBackings() == null ? null : List.copyOf(from.getStorageBackings()));
         return to;
      }
   }
}
