/*
 * Base for entity ids whose public id string encodes an entity type, an optional cluster id,
 * optional hierarchy parts and the entity's own internal id. One constructor family builds that
 * string from parts, Base64URL-encoding each part except the type. The EntityId constructor parses
 * a received string back, checks type and cluster, and turns any parse error into an
 * entity-not-found fault. Subclasses supply the type and may override the hooks for hierarchy and
 * cluster id. Equality, hashing and ordering all work on the id string, and the static helpers
 * compare ids, sets, arrays and lists the same way.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.commonutils.Base64URL;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.server.util.FaultUtilBase;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class EntityIdX extends EntityIdImpl implements EntityId, Comparable<EntityIdX> {
   private static final Logger log = Logger.getLogger(EntityIdX.class);

   /**
    * Orders ids by their id strings, with a null id or a null id string sorting first. Two
    * different objects with the same id string compare as 0, so sorted sets built on this
    * comparator keep only one of them.
    */
   private static class EntityIdComparator implements Comparator<EntityId> {
      @Override
      public int compare(EntityId entityId1, EntityId entityId2) {
         if (entityId1 == entityId2) {
            return 0;
         }
         if (entityId1 == null) {
            return -1;
         }
         if (entityId2 == null) {
            return 1;
         }

         String id1 = entityId1.getId();
         String id2 = entityId2.getId();

         if (id1 == id2) {
            return 0;
         }
         if (id1 == null) {
            return -1;
         }
         if (id2 == null) {
            return 1;
         }
         return id1.compareTo(id2);
      }
   }

   private static final EntityIdComparator COMPARATOR = new EntityIdComparator();

   private static final long serialVersionUID = 1L;
   private static final VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();

   protected static final String ENTITY_SEP = "/";
   /**
    * A character class, so split treats "/" literally; Base64URL output never contains "/", so
    * only separators match.
    */
   protected static final String ENTITY_SEP_PATTERN = "[" + ENTITY_SEP + "]";

   private static final List<String> EMPTY_LIST = Collections.emptyList();
   private static String serialize(String part) {
      return Base64URL.encode(part);
   }

   private static String deserialize(String part) {
      return Base64URL.decode(part);
   }

   /*
    * The fully qualified entity ID is serialized as following: entity-type/part0/ part2/....
    * /partN parts 0 .. N-1 are hierarchy parts, part N is the entity's own ID. parts 1 .. N are
    * stored in the serialized string and the entity type is set using the return value of the
    * abstract getEntityType() method.
    */

   /**
    * This function is used to split an entity id in a type and other parts.
    *
    * @param strToSplit
    *           a VMODL entity id
    * @return a list of strings, corresponding to the type at index 0 and then the remaining parts
    */
   protected static List<String> split(String strToSplit) {
      // String.split drops trailing empty strings, so "Farm/abc/" still yields two parts, while an
      // empty middle part, as in "Farm//abc", reaches the empty check below.
      String parts[] = strToSplit.split(ENTITY_SEP_PATTERN);

      // A type with no following part, such as "Farm", has no internal id.
      if (parts.length < 2) {
         throw new IllegalArgumentException("Malformed entity id: " + strToSplit);
      }

      List<String> result = new ArrayList<>();

      // The type is kept as plain text; only the later parts were encoded.
      result.add(parts[0]);

      for (int i = 1; i < parts.length; i++) {
         String part = parts[i];

         if (StringUtils.isEmpty(part)) {
            throw new IllegalArgumentException("Malformed entity id: " + strToSplit);
         }
         result.add(deserialize(part));
      }

      return result;
   }

   /**
    * Creates an id whose internal id is a random UUID string.
    */
   protected EntityIdX() {
      this(EMPTY_LIST, UUID.randomUUID().toString());
   }

   protected EntityIdX(List<String> typeHierarchy) {
      this(typeHierarchy, UUID.randomUUID().toString());
   }

   protected EntityIdX(String internalId) {
      this(EMPTY_LIST, internalId);
   }

   protected EntityIdX(List<String> typeHierarchy, String internalId) {
      // Assigned before the id is built. getEntityType, hasClusterId and getClusterId are called
      // here during construction, so overrides must not depend on subclass instance fields, which
      // are not yet set.
      this.internalId = internalId;

      StringBuilder id = new StringBuilder();

      id.append(getEntityType()).append(ENTITY_SEP);
      if (hasClusterId()) {
         id.append(serialize(getClusterId())).append(ENTITY_SEP);
      }
      for (String hierarchyItem : typeHierarchy) {
         id.append(serialize(hierarchyItem)).append(ENTITY_SEP);
      }
      // Example: type "Farm", no cluster id, no hierarchy and internal id "f1" give "Farm/"
      // followed by the Base64URL form of "f1".
      id.append(serialize(internalId));

      super.setId(id.toString());
   }

   protected EntityIdX(EntityId entityId) {
      String id = entityId.getId();

      // Stored before parsing, so the id string is kept as given and the fault thrown below refers
      // to the given entity.
      super.setId(id);

      try {
         List<String> parts = split(id);

         if (!StringUtils.equals(getEntityType(), parts.get(0))) {
            throw new IllegalArgumentException("Expected entity type: " + getEntityType());
         }

         // The last part is the internal id and, when a cluster id is used, part 1 is that cluster
         // id; whatever lies between is the hierarchy.
         int lastIndex = parts.size() - 1;
         internalId = parts.get(lastIndex);
         int firstIndex = 1;
         if (hasClusterId()) {
            ++firstIndex;
            if (!StringUtils.equals(parts.get(1), getClusterId())) {
               throw new IllegalArgumentException("Entity ID refers to entity on a different cluster.");
            }
         }
         parseEntityTypeHierarchy(parts.subList(firstIndex, lastIndex));
      } catch (IllegalArgumentException e) {
         if (log.isDebugEnabled()) {
            log.debug("Error while parsing id '" + id + "': " + e);
         }
         // Any malformed, mistyped or other-cluster id reaches callers as an entity-not-found
         // fault rather than an IllegalArgumentException.
         throw FaultUtilBase.createEntityNotFound(entityId, "Unable to find entity");
      }
   }

   private String internalId;

   public String getInternalId() {
      return internalId;
   }

   @Override
   public void setId(String id) {
      // Ids are fixed at construction: constructors call super.setId directly, and any later
      // change is refused.
      throw new UnsupportedOperationException();
   }

   public static <T extends EntityId> boolean setEquals(Set<T> idSet1, Set<T> idSet2) {
      if (idSet1 == idSet2) {
         return true;
      }
      if (idSet1 == null || idSet2 == null) {
         return false;
      }
      // Copies into comparator-based sets, so membership depends on the id string alone, whatever
      // each Set's own equals does; ids repeated within one input collapse into one.
      TreeSet<T> set1 = new TreeSet<>(COMPARATOR);
      set1.addAll(idSet1);
      TreeSet<T> set2 = new TreeSet<>(COMPARATOR);
      set2.addAll(idSet2);
      return set1.equals(set2);
   }

   public static <T extends EntityId> boolean arrayEquals(T[] idArray1, T[] idArray2) {
      if (idArray1 == idArray2) {
         return true;
      }
      if (idArray1 == null || idArray2 == null || idArray1.length != idArray2.length) {
         return false;
      }
      for (int i = 0; i < idArray1.length; i += 1) {
         if (!equals(idArray1[i], idArray2[i])) {
            return false;
         }
      }
      return true;
   }

   public static <T extends EntityId> boolean listEquals(List<T> idList1, List<T> idList2) {
      if (idList1 == idList2) {
         return true;
      }
      if (idList1 == null || idList2 == null || idList1.size() != idList2.size()) {
         return false;
      }
      for (int i = 0; i < idList1.size(); i += 1) {
         if (!equals(idList1.get(i), idList2.get(i))) {
            return false;
         }
      }
      return true;
   }

   public static boolean equals(EntityId id1, EntityId id2) {
      if (id1 == id2) {
         return true;
      }
      if (id1 == null || id2 == null) {
         return false;
      }
      // Ids of different VMODL types are unequal even if their strings match.
      if (!ObjectUtils.equals(typeMap.getDynamicVmodlType(id1), typeMap.getDynamicVmodlType(id2))) {
         return false;
      }
      return StringUtils.equals(id1.getId(), id2.getId());
   }

   @Override
   public int hashCode() {
      // Consistent with equals, since equal ids always have equal id strings.
      return getId().hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof EntityId)) {
         return false;
      }
      return equals(this, (EntityId)obj);
   }

   @Override
   public int compareTo(EntityIdX that) {
      // Compares id strings only and skips the type check that equals applies.
      return this.getId().compareTo(that.getId());
   }

   protected abstract String getEntityType();

   /**
    * the entity type hierarchy is stored in the serialized string and parsed when the object is
    * created using an ID string
    *
    * @param typeHierarchy
    *           the entity type hierarchy read from the id string
    */
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // By default any hierarchy part is rejected; subclasses whose ids carry a hierarchy override
      // this.
      if (typeHierarchy.size() != 0) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      }
   }

   protected boolean hasClusterId() {
      // When an override returns true, constructors put getClusterId() as the first part after the
      // type and require it to match when parsing.
      return false;
   }

   protected String getClusterId() {
      // Subclasses that provide a cluster id also override hasClusterId()
      return null;
   }


   public static <T extends EntityId> SortedSet<T> createSet() {
      // Sorted and deduplicated by id string through the shared comparator.
      return new TreeSet<>(COMPARATOR);
   }
}
