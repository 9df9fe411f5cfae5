package com.vmware.vdi.vlsi.server.utils.advanced;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Utility helpers for working with AdvancedSettings
 */
public class AdvancedSettingsUtil
{
   /**
    * Extra non-DAL names are checked first. Otherwise a key is valid if any one of the entity
    * definitions declares it. With no names and no definitions, every key is invalid.
    */
   private static boolean isValidKey(
            final String key,
            final Collection<String> nonDALAttrNames,
            final DALEntityDefinition... entityDefns)
   {
      if (nonDALAttrNames != null && nonDALAttrNames.contains(key)) {
         return true;
      }

      for (final DALEntityDefinition entityDefn : entityDefns) {
         if (entityDefn.getAttrDefn(key) != null) {
            return true;
         }
      }
      return false;
   }

   /**
    * Validate that all of the keys in a collection are valid attributes of one of the entities (or in
    * nonDALAttr) throw an exception otherwise.
    */
   public static void validateAttrs(
            final Collection<String> keys,
            final Collection<String> nonDALAttrNames,
            final DALEntityDefinition... entityDefns)
   {
      // Validation stops at the first unrecognized key, and the fault names only that key. An
      // empty collection always passes.
      for (final String key : keys) {
         if (!isValidKey(key, nonDALAttrNames, entityDefns)) {
            throw FaultUtil.createInvalidArgument(key, "Unrecognized key: %s", key);
         }
      }
   }

   /**
    * Validate that all of the keys in a collection are valid attributes of one of the entities,
    * throw an exception otherwise.
    */
   public static void validateAttrs(
            final Collection<String> keys,
            final DALEntityDefinition... entityDefns)
   {
      validateAttrs(keys, null, entityDefns);
   }

   /**
    * Validate that all of the entries in map are valid attributes of one of the entities (or in
    * nonDALAttr) throw an exception otherwise.
    */
   public static void validateAttrs(
            final Map<String, Object> values,
            final Collection<String> nonDALAttrNames,
            final DALEntityDefinition... entityDefns)
   {
      validateAttrs(values.keySet(), nonDALAttrNames, entityDefns);
   }

   /**
    * Validate that all of the entries in map are valid attributes of one of the entities, throw an
    * exception otherwise.
    */
   public static void validateAttrs(
            final Map<String, Object> values,
            final DALEntityDefinition... entityDefns)
   {
      validateAttrs(values, null, entityDefns);
   }

   /**
    * Only keys that map to attributes of this entity are fetched; other keys are skipped silently.
    * Returns null when none map, without touching the store or evaluating the restrictions. A set
    * restriction that the object fails raises ObjectNotFound, the same fault as a missing object.
    */
   private static DALObjectStore.DALPartialObject getPartialObject(
            final Collection<String> keys,
            final DALEntityDefinition entityDefn,
            final AttrFilter poRestrictions,
            final ViewAPIContext context,
            final String objectId)
   {
      final DALObjectStore objectStore = entityDefn.getObjectStore(context.getDALContext());
      // A set, so an attribute named by a key and also by the restriction is fetched once.
      final Collection<AttrDefn<?>> attrDefns = new HashSet<AttrDefn<?>>();
      for (final String key : keys) {
         final AttrDefn<?> attrDefn = entityDefn.getAttrDefn(key);
         if (attrDefn == null) {
            continue;
         }
         attrDefns.add(attrDefn);
      }

      if (attrDefns.isEmpty()) {
         // The restrictions are not evaluated on this path, so the caller receives no values and
         // no error.
         return null;
      }
      // The restriction's attributes are fetched too, so the filter can be evaluated on the
      // returned object.
      attrDefns.addAll(AttrFilter.getAttrDefns(poRestrictions));

      final DALObjectStore.DALPartialObject po = objectStore.get(objectId, attrDefns);
      if (poRestrictions != null && !poRestrictions.evaluate(po)) {
         throw new ObjectNotFound();
      }
      return po;
   }

   /**
    * Adds keys requested to the result map, only for keys that refers to existing DAL attributes and
    * are accessible (in case of restricted access). Restrictions are specified in the form
    * of a AttrFilter and if objectID does not match those restrictions, the read will fail.
    */
   public static void read(
            final Collection<String> keys,
            final DALEntityDefinition entityDefn,
            final AttrFilter poRestrictions,
            final ViewAPIContext context,
            final String objectId,
            final Map<String, Object> result)
   {
      final DALObjectStore.DALPartialObject po = getPartialObject(keys, entityDefn, poRestrictions, context, objectId);
      if (po == null) {
         return;
      }

      // Entries are put into the caller's map, replacing any value already held under the same
      // key.
      for (final String key : keys) {
         if (entityDefn.getAttrDefn(key) == null) {
            continue;
         }
         result.put(key, entityDefn.getFromPartialObject(po, key));
      }
   }

   /**
    * Adds keys requested to the result map, only for keys that refers to existing DAL attributes.
    */
   public static void read(
            final Collection<String> keys,
            final DALEntityDefinition entityDefn,
            final ViewAPIContext context,
            final String objectId,
            final Map<String, Object> result)
   {
      read(keys, entityDefn, null, context, objectId, result);
   }

   /**
    * Returns a map of keys requested, only for keys that refers to existing DAL attributes.
    * Restrictions are specified in the form of a AttrFilter and if objectID does not match
    * those restrictions, the read will fail.
    */
   public static Map<String, Object> read(
            final Collection<String> keys,
            final DALEntityDefinition entityDefn,
            final AttrFilter poRestrictions,
            final ViewAPIContext context,
            final String objectId)
   {
      // The map is empty if no key names a DAL attribute.
      final Map<String, Object> result = new HashMap<String, Object>();
      read(keys, entityDefn, poRestrictions, context, objectId, result);
      return result;
   }

   /**
    * Returns a map of keys requested, only for keys that refers to existing DAL attributes.
    */
   public static Map<String, Object> read(
            final Collection<String> keys,
            final DALEntityDefinition entityDefn,
            final ViewAPIContext context,
            final String objectId)
   {
      return read(keys, entityDefn, null, context, objectId);
   }

   /**
    * Write the entries in the map to the entity specified by id, only for keys that refers to
    * existing DAL attributes. Restrictions are specified in the form
    * of a AttrFilter and if objectID does not match those restrictions, the write
    * will fail.
    */
   public static void write(
            final Map<String, Object> values,
            final DALEntityDefinition entityDefn,
            final AttrFilter poRestrictions,
            final ViewAPIContext context,
            final String objectId)
   {
      final DALObjectStore.DALPartialObject po = getPartialObject(values.keySet(), entityDefn, poRestrictions, context, objectId);
      if (po == null) {
         return;
      }

      // Keys that are not attributes of this entity, such as non-DAL names, are left for the
      // caller to handle.
      for (final Map.Entry<String, Object> value : values.entrySet()) {
         final String key = value.getKey();
         if (entityDefn.getAttrDefn(key) == null) {
            continue;
         }
         entityDefn.setInPartialObject(po, key, value.getValue());
      }
      // All changes are saved in one write, after every value is set. If any set throws, this
      // write is not reached.
      po.write();
   }

   /**
    * Write the entries in the map to the entity specified by id, only for keys that refers to
    * existing DAL attributes.
    */
   public static void write(
            final Map<String, Object> values,
            final DALEntityDefinition entityDefn,
            final ViewAPIContext context,
            final String objectId)
   {
      write(values, entityDefn, null, context, objectId);
   }

   /**
    * Validate that a map does not contain any read-only attributes.
    *
    * @param values
    * @param readOnlyAttrs
    * @throws InvalidArgument
    *            if any of the read-only attributes was included in the 'values'.
    */
   public static void validateReadOnlyAttrs(final Map<String, Object> values, final Collection<AttrDefn<?>> readOnlyAttrs)
   {
      // The first read-only attribute found in the map fails the call. Attributes are matched by
      // their name as a map key.
      for (final AttrDefn<?> readOnlyAttr : readOnlyAttrs) {
         final String name = readOnlyAttr.getName();
         if (values.containsKey(name)) {
            throw FaultUtil.createInvalidArgument(name, "Cannot update read-only attr: %s", name);
         }
      }
   }

   /**
    * Validate that a map does not contain any read-only attributes.
    *
    * @param values
    * @param readOnlyAttrs
    * @throws InvalidArgument
    *            if any of the read-only attributes was included in the 'values'.
    */
   public static void validateReadOnlyAttrs(final Map<String, Object> values, final AttrDefn<?>... readOnlyAttrs)
   {
      validateReadOnlyAttrs(values, Arrays.asList(readOnlyAttrs));
   }

   /**
    * Get an optional parameter from a Map, and ensure it is of the correct type
    *
    * @param <T> Type of parameter expected
    * @param params Map to find parameter in
    * @param name Name of parameter
    * @param type Type parameter is expected to be
    * @param defaultValue Value to return if key not present in map
    * @return Value of parameter, or defaultValue if not present in map
    */
   public static <T> T getOptionalParam(
            final Map<String, Object> params,
            final String name,
            final Class<T> type,
            final T defaultValue)
   {
      final Object o = params.get(name);
      // A key mapped to null is treated the same as a missing key.
      if (o == null) {
         return defaultValue;
      }
      // A value of the wrong type is reported as an invalid-type fault for this parameter.
      // Subclasses of the expected type are accepted.
      if (!type.isInstance(o)) {
         throw FaultUtil.createInvalidType(name, type, "Invalid type for parameter");
      }
      return type.cast(o);
   }

   /**
    * Get an optional parameter from a Map, and ensure it is of the correct type
    *
    * @param <T> Type of parameter expected
    * @param params Map to find parameter in
    * @param name Name of parameter
    * @param type Type parameter is expected to be
    * @return Value of parameter, or null if not present in map
    */
   public static <T> T getOptionalParam(
            final Map<String, Object> params,
            final String name,
            final Class<T> type)
   {
      return getOptionalParam(params, name, type, null);
   }

   /**
    * Get a required parameter from a Map, and ensure it is of the correct type
    *
    * @param <T> Type of parameter expected
    * @param params Map to find parameter in
    * @param name Name of parameter
    * @param type Type parameter is expected to be
    * @return Value of parameter. If parameter is not present or null, throws an exception
    */
   public static <T> T getRequiredParam(
            final Map<String, Object> params,
            final String name,
            final Class<T> type)
   {
      // Both a missing key and an explicit null fail here. A wrong type has already failed as a
      // type fault.
      final T value = getOptionalParam(params, name, type);
      if (value == null) {
         throw FaultUtil.createInvalidArgument(name, "A null value is invalid");
      }
      return value;
   }
}
