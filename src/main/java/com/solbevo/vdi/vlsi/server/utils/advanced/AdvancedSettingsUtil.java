/*
 * Static helpers for advanced-settings handlers. They check keys against DAL entity attribute
 * definitions plus optional non-DAL names, and read or write selected attributes of one stored
 * object through a partial object. They also reject read-only attributes and pull typed parameters
 * for perform operations. Reads and writes both go through getPartialObject, which loads only the
 * requested attributes the entity defines plus those the restriction filter needs. An object that
 * fails the filter is treated as not found. Keys the entity does not define are skipped silently,
 * so callers validate first and can split one key set across several entities.
 */
package com.solbevo.vdi.vlsi.server.utils.advanced;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AdvancedSettingsUtil {

   /**
    * A key is valid if it is in the non-DAL names or if any listed entity defines an attribute of
    * that name; with no names and no entities every key is invalid.
    */
   private static boolean isValidKey(String key, Collection<String> nonDALAttrNames, DALEntityDefinition... entityDefns) {
      if (nonDALAttrNames != null && nonDALAttrNames.contains(key)) {
         return true;
      }
      for (DALEntityDefinition entityDefn : entityDefns) {
         if (entityDefn.getAttrDefn(key) != null) {
            return true;
         }
      }
      return false;
   }
   /**
    * Stops at the first unrecognized key and reports that key as an invalid argument.
    */
   public static void validateAttrs(Collection<String> keys, Collection<String> nonDALAttrNames, DALEntityDefinition... entityDefns) {
      for (String key : keys) {
         if (!isValidKey(key, nonDALAttrNames, entityDefns)) {
            throw FaultUtil.createInvalidArgument(key, "Unrecognized key: %s", key);
         }
      }
   }
   public static void validateAttrs(Collection<String> keys, DALEntityDefinition... entityDefns) {
      validateAttrs(keys, null, entityDefns);
   }

   /**
    * Only the map's keys are checked; the values are not examined here.
    */
   public static void validateAttrs(Map<String, Object> values, Collection<String> nonDALAttrNames, DALEntityDefinition... entityDefns) {
      validateAttrs(values.keySet(), nonDALAttrNames, entityDefns);
   }
   public static void validateAttrs(Map<String, Object> values, DALEntityDefinition... entityDefns) {
      validateAttrs(values, null, entityDefns);
   }

   /**
    * Returns null, without touching the store, when none of the keys is an attribute of this
    * entity. For example, with keys {"a","x"} where only "a" is defined, the load asks for "a"
    * plus whatever attributes the filter uses.
    */
   private static DALObjectStore.DALPartialObject getPartialObject(Collection<String> keys, DALEntityDefinition entityDefn, AttrFilter poRestrictions, ViewAPIContext context, String objectId) {
      DALObjectStore objectStore = entityDefn.getObjectStore(context.getDALContext());

      Collection<AttrDefn<?>> attrDefns = new HashSet<AttrDefn<?>>();
      for (String key : keys) {
         AttrDefn<?> attrDefn = entityDefn.getAttrDefn(key);
         if (attrDefn == null) {
            continue;
         }
         attrDefns.add(attrDefn);
      }
      if (attrDefns.isEmpty()) {
         return null;
      }
      // The filter's attributes are loaded too so evaluate can see their stored values; the set
      // drops any already requested.
      attrDefns.addAll(AttrFilter.getAttrDefns(poRestrictions));
      DALObjectStore.DALPartialObject po = objectStore.get(objectId, attrDefns);
      // An object that exists but fails the restriction is reported as ObjectNotFound, so it looks
      // the same as an absent one.
      if (poRestrictions != null && !poRestrictions.evaluate(po)) {
         throw new ObjectNotFound();
      }
      return po;
   }
   /**
    * Fills the caller's map in place; keys this entity does not define are left for another
    * entity's read to supply.
    */
   public static void read(Collection<String> keys, DALEntityDefinition entityDefn, AttrFilter poRestrictions, ViewAPIContext context, String objectId, Map<String, Object> result) {
      DALObjectStore.DALPartialObject po = getPartialObject(keys, entityDefn, poRestrictions, context, objectId);
      if (po == null) {
         return;
      }
      for (String key : keys) {
         // Only keys that are attributes of this entity are put, so callers can fill one map from
         // several entities.
         if (entityDefn.getAttrDefn(key) == null) {
            continue;
         }
         result.put(key, entityDefn.getFromPartialObject(po, key));
      }
   }
   public static void read(Collection<String> keys, DALEntityDefinition entityDefn, ViewAPIContext context, String objectId, Map<String, Object> result) {
      read(keys, entityDefn, (AttrFilter)null, context, objectId, result);
   }
   /**
    * Returns a new map, which is empty when no key belongs to the entity.
    */
   public static Map<String, Object> read(Collection<String> keys, DALEntityDefinition entityDefn, AttrFilter poRestrictions, ViewAPIContext context, String objectId) {
      Map<String, Object> result = new HashMap<String, Object>();
      read(keys, entityDefn, poRestrictions, context, objectId, result);
      return result;
   }
   public static Map<String, Object> read(Collection<String> keys, DALEntityDefinition entityDefn, ViewAPIContext context, String objectId) {
      return read(keys, entityDefn, (AttrFilter) null, context, objectId);
   }

   /**
    * When no key belongs to the entity, nothing is loaded or written; otherwise every recognized
    * key is set on the same partial object.
    */
   public static void write(Map<String, Object> values, DALEntityDefinition entityDefn, AttrFilter poRestrictions, ViewAPIContext context, String objectId) {
      DALObjectStore.DALPartialObject po = getPartialObject(values.keySet(), entityDefn, poRestrictions, context, objectId);
      if (po == null) {
         return;
      }
      for (Map.Entry<String, Object> value : values.entrySet()) {
         String key = value.getKey();
         if (entityDefn.getAttrDefn(key) == null) {
            continue;
         }
         entityDefn.setInPartialObject(po, key, value.getValue());
      }
      // A single write persists all the attributes set above together.
      po.write();
   }
   public static void write(Map<String, Object> values, DALEntityDefinition entityDefn, ViewAPIContext context, String objectId) {
      write(values, entityDefn, (AttrFilter)null, context, objectId);
   }

   /**
    * Presence of the key is what fails, so a read-only name sent with a null or unchanged value is
    * still rejected, at the first match.
    */
   public static void validateReadOnlyAttrs(Map<String, Object> values, Collection<AttrDefn<?>> readOnlyAttrs) {
      for (AttrDefn<?> readOnlyAttr : readOnlyAttrs) {
         String name = readOnlyAttr.getName();
         if (values.containsKey(name)) {
            throw FaultUtil.createInvalidArgument(name, "Cannot update read-only attr: %s", name);
         }
      }
   }
   public static void validateReadOnlyAttrs(Map<String, Object> values, AttrDefn<?>... readOnlyAttrs) {
      validateReadOnlyAttrs(values, Arrays.asList(readOnlyAttrs));
   }

   /**
    * An absent key and an explicit null both yield the default. A present value of the wrong class
    * is an invalid-type fault, not a conversion; for example "5" asked for as Integer fails.
    */
   public static <T> T getOptionalParam(Map<String, Object> params, String name, Class<T> type, T defaultValue) {
      Object o = params.get(name);
      if (o == null) {
         return defaultValue;
      }
      if (!type.isInstance(o)) {
         throw FaultUtil.createInvalidType(name, type, "Invalid type for parameter");
      }
      return type.cast(o);
   }
   public static <T> T getOptionalParam(Map<String, Object> params, String name, Class<T> type) {
      return getOptionalParam(params, name, type, null);
   }
   /**
    * Without a default, both a missing and a null parameter end as an invalid-argument fault
    * naming the parameter.
    */
   public static <T> T getRequiredParam(Map<String, Object> params, String name, Class<T> type) {
      T value = getOptionalParam(params, name, type);
      if (value == null) {
         throw FaultUtil.createInvalidArgument(name, "A null value is invalid");
      }
      return value;
   }
}
