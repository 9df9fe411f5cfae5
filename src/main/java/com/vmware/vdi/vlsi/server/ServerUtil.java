/*
 * Copies values between a binding data object and a directory partial object by reflection over
 * the public instance fields of the binding types. Each field is addressed by a dotted path built
 * from the prefix and the field names, and the entity definition decides at each path whether the
 * field is one attribute or a nested level to walk. update, checkForQuery, getClass and setMember
 * resolve names through the same path and field lookup, and stored, updated and queried values are
 * coerced through the same convert. read and diff carry a set of the types on the current path, so
 * a type nested in itself stops the walk.
 */
package com.vmware.vdi.vlsi.server;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.binding.impl.vmodl.BinaryImpl;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;

/**
 * Maps one VLSI data object type onto the directory through an entity definition. Each member of
 * the data object is named by its cname path ("data.displayName"), and the entity definition holds
 * the attribute of that name. Members are the public fields of the binding type; nested binding
 * data objects are walked member by member unless the definition maps the nested object whole.
 *
 * @param <T> the data object type
 */
public class ServerUtil<T> {
   /**
    * Types under this package count as data objects; toEntityId also inserts impl. right after it
    * to reach an implementation, turning binding.vdi.FooId into binding.impl.vdi.FooIdImpl.
    */
   private static final String BINDING_PACKAGE = "com.vmware.vdi.vlsi.binding.";

   private final Class<T> dataObjectClass;
   private final String prefix;

   public ServerUtil(Class<T> dataObjectClass) {
      this(dataObjectClass, null);
   }

   /**
    * @param prefix the cname path of this data object inside the entity that holds it, such as
    *           "base"; null or empty when it is the entity itself
    */
   public ServerUtil(Class<T> dataObjectClass, String prefix) {
      this.dataObjectClass = dataObjectClass;
      // Kept non-null so childPath and relativePath can test isEmpty; with an empty prefix,
      // top-level member names are the paths.
      this.prefix = prefix == null ? "" : prefix;
   }

   public Class<T> getDataObjectClass() {
      return dataObjectClass;
   }

   /**
    * Fills the members of data that the definition holds from the partial object. Nested data
    * objects are created when missing.
    */
   public void read(T data, DALEntityDefinition def, DALObjectStore.DALPartialObject po) {
      // A fresh set per call, holding only the types on the current nesting path.
      readObject(data, prefix, def, po, new HashSet<Class<?>>());
   }

   /**
    * Sets every attribute of the definition that a member of data stands for onto the partial
    * object. Nothing reaches the store until the caller writes or creates the object.
    */
   public void write(T data, DALEntityDefinition def, DALObjectStore.DALPartialObject po) {
      writeObject(data, prefix, def, po);
   }

   /**
    * Applies an update map (member cname to new value) to data. A name of a nested member creates
    * the objects above it as needed; an unknown name or a value of the wrong type faults.
    */
   public void update(T data, Map<String, Object> updateMap) {
      if (updateMap == null) {
         return;
      }
      // Entries are applied one by one, so entries before a faulting entry stay applied.
      for (Map.Entry<String, Object> entry : updateMap.entrySet()) {
         String name = entry.getKey();
         if (name == null) {
            throw FaultUtil.createInvalidArgument("updates", "Update key must be specified");
         }
         // Names may carry the prefix or not: with prefix base, both base.name and name reach the
         // field name.
         String path = relativePath(name);
         Object owner = data;
         String[] parts = path.split("\\.");
         // Every part but the last must be a nested data object; a missing one is created and set,
         // and it stays created even if the last part then faults.
         for (int i = 0; i < parts.length - 1; i++) {
            Field field = findField(owner.getClass(), parts[i]);
            if (field == null || !isDataObjectType(field.getType())) {
               throw FaultUtil.createInvalidArgument(name, "'%s' is not a valid member name", name);
            }
            Object child = getField(owner, field);
            if (child == null) {
               child = newInstance(field.getType());
               setField(owner, field, child);
            }
            owner = child;
         }
         Field field = findField(owner.getClass(), parts[parts.length - 1]);
         if (field == null) {
            throw FaultUtil.createInvalidArgument(name, "'%s' is not a valid member name", name);
         }
         // convert only adapts what it can, and the checks below reject the rest: the string abc
         // for an int member comes back unchanged and faults on type.
         Object value = convert(entry.getValue(), field.getType());
         if (value == null && field.getType().isPrimitive()) {
            throw FaultUtil.createInvalidArgument(name, "Member '%s' cannot be unset", name);
         }
         // Autoboxing is allowed, so an Integer fits an int member; checking here keeps Field.set
         // from throwing IllegalArgumentException on a mismatched value.
         if (value != null && !ClassUtils.isAssignable(value.getClass(), field.getType(), true)) {
            throw FaultUtil.createInvalidArgument(name, "Value of member '%s' must be of type %s",
                                                  name, field.getType().getSimpleName());
         }
         setField(owner, field, value);
      }
   }

   /**
    * Checks that data is given. The bindings carry no metadata on which members are required, so
    * members are not checked here.
    */
   public void validate(T data) {
      if (data == null) {
         // The fault names spec for a top-level object, else the prefix.
         throw FaultUtil.createInvalidArgument(prefix.isEmpty() ? "spec" : prefix,
                                               "%s must be specified",
                                               dataObjectClass.getSimpleName());
      }
   }

   /**
    * Lists the members, by cname, whose values differ between the two data objects.
    */
   public List<ChangeDescription> diff(T oldValue, T newValue) {
      List<ChangeDescription> changes = new ArrayList<>();
      diffObject(oldValue, newValue, dataObjectClass, prefix, changes, new HashSet<Class<?>>());
      return changes;
   }

   /**
    * Returns the type of the member with the given cname; primitives are boxed.
    */
   public Class<?> getClass(String name) {
      // An unknown name faults as an invalid query; an int member reports Integer.
      Field field = findMember(name);
      if (field == null) {
         throw FaultUtil.createInvalidQuery("'%s' is not a valid member name for this query", name);
      }
      return ClassUtils.primitiveToWrapper(field.getType());
   }

   /**
    * Checks a query member and its value. Given an instance of the data object, returns the value
    * of that member in it; given a filter value, returns it once it fits the member's type (an
    * array member takes a single element too, for containment filters).
    */
   public Object checkForQuery(String name, Object value) {
      Field field = findMember(name);
      if (field == null) {
         throw FaultUtil.createInvalidQuery("'%s' is not a valid member name for this query", name);
      }
      if (value == null) {
         return null;
      }
      // A whole data object yields its own value of the member; findMember above has already
      // checked the path, so getMember finds a field for every part.
      if (dataObjectClass.isInstance(value)) {
         return getMember(value, relativePath(name));
      }
      Class<?> type = field.getType();
      if (ClassUtils.isAssignable(value.getClass(), type, true)) {
         return value;
      }
      // An array member also takes a single element, so a String[] tags member accepts the value
      // x.
      if (type.isArray() && ClassUtils.isAssignable(value.getClass(), type.getComponentType(), true)) {
         return value;
      }
      // Collection elements are only checked, not converted, and null elements pass; a List of
      // Strings is returned as is for a String member or a String[] member.
      if (value instanceof Collection) {
         Class<?> elementType = type.isArray() ? type.getComponentType() : type;
         for (Object element : (Collection<?>) value) {
            if (element != null && !ClassUtils.isAssignable(element.getClass(), elementType, true)) {
               throw FaultUtil.createInvalidQuery("Value for member '%s' must be of type %s", name,
                                                  elementType.getSimpleName());
            }
         }
         return value;
      }
      // Last attempt: a Long 5 for an int member fails the checks above, since long does not
      // narrow to int, and convert turns it into the Integer 5.
      Object converted = convert(value, type);
      if (converted != null && ClassUtils.isAssignable(converted.getClass(), type, true)) {
         return converted;
      }
      throw FaultUtil.createInvalidQuery("Value for member '%s' must be of type %s", name,
                                         type.getSimpleName());
   }

   /**
    * Sets a list-valued member of data from a collection, as the member's array type.
    */
   protected void setMember(Object data, String member, Collection<?> values) {
      // Looks the member up on data's own class, not by dotted path, and converts the collection
      // to the field's array type, e.g. a List of Strings into a String[].
      Field field = findField(data.getClass(), member);
      if (field == null) {
         throw new IllegalArgumentException("No member " + member + " in " + data.getClass());
      }
      setField(data, field, values == null ? null : convert(values, field.getType()));
   }

   /**
    * Strips the prefix only when a dot follows it; a name equal to the prefix itself stays whole.
    */
   private String relativePath(String name) {
      if (!prefix.isEmpty() && name.startsWith(prefix + ".")) {
         return name.substring(prefix.length() + 1);
      }
      return name;
   }

   /**
    * Joins path segments: an empty path and data give data; data and displayName give
    * data.displayName.
    */
   private String childPath(String path, String member) {
      return path.isEmpty() ? member : path + "." + member;
   }

   /**
    * Walks the path through nested data object types; a part after a leaf member has no type to
    * search, so displayName.length gives null, as does a null name.
    */
   private Field findMember(String name) {
      if (name == null) {
         return null;
      }
      Class<?> type = dataObjectClass;
      Field field = null;
      for (String part : relativePath(name).split("\\.")) {
         if (type == null) {
            return null;
         }
         field = findField(type, part);
         if (field == null) {
            return null;
         }
         type = isDataObjectType(field.getType()) ? field.getType() : null;
      }
      return field;
   }

   /**
    * Stops at a null along the way and returns null instead of descending further.
    */
   private Object getMember(Object data, String path) {
      Object value = data;
      for (String part : path.split("\\.")) {
         if (value == null) {
            return null;
         }
         value = getField(value, findField(value.getClass(), part));
      }
      return value;
   }

   /**
    * A nested object whose type already holds it on the path is not walked again, so a type that
    * holds members of its own type leaves those members unset.
    */
   private void readObject(Object data, String path, DALEntityDefinition def,
                           DALObjectStore.DALPartialObject po, Set<Class<?>> walking) {
      // The type is added before its members and removed after them, so the set holds only the
      // current path: two sibling members of one type are both read, while a Node member inside
      // Node is skipped.
      walking.add(data.getClass());
      for (Field field : members(data.getClass())) {
         String name = childPath(path, field.getName());
         AttrDefn<?> attrDefn = def.getAttrDefn(name);
         // A member the definition maps is read whole, even when it is a nested data object; a
         // stored null leaves a primitive member at its current value.
         if (attrDefn != null) {
            Object value = convert(po.get(attrDefn), field.getType());
            if (value != null || !field.getType().isPrimitive()) {
               setField(data, field, value);
            }
         } else if (isDataObjectType(field.getType()) && !walking.contains(field.getType())) {
            // A nested object that is present is filled in place; a missing one is created even
            // when nothing under it is stored.
            Object child = getField(data, field);
            if (child == null) {
               child = newInstance(field.getType());
               setField(data, field, child);
            }
            readObject(child, name, def, po, walking);
         }
      }
      walking.remove(data.getClass());
   }

   @SuppressWarnings("unchecked")
   private void writeObject(Object data, String path, DALEntityDefinition def,
                            DALObjectStore.DALPartialObject po) {
      // No walking set is needed here, because recursion follows only non-null nested values.
      for (Field field : members(data.getClass())) {
         String name = childPath(path, field.getName());
         AttrDefn<?> attrDefn = def.getAttrDefn(name);
         Object value = getField(data, field);
         if (attrDefn != null) {
            // An array becomes a collection of its elements before it is set; a null member is
            // still set, as null.
            if (value != null && value.getClass().isArray()) {
               // an attribute whose transform takes a list is written as one, any other as a set
               Collection<Object> set = takesList(attrDefn) ? new ArrayList<Object>()
                     : new HashChangeTrackingSet<Object>();
               for (int i = 0; i < Array.getLength(value); i++) {
                  set.add(Array.get(value, i));
               }
               value = set;
            }
            po.set((AttrDefn<Object>) attrDefn, value);
         } else if (value != null && isDataObjectType(field.getType())) {
            writeObject(value, name, def, po);
         }
      }
   }

   private void diffObject(Object oldData, Object newData, Class<?> type, String path,
                           List<ChangeDescription> changes, Set<Class<?>> walking) {
      // With one side null, every leaf member of the other side is reported, as ADD when the old
      // object is null and REMOVE when the new one is.
      if (oldData == null && newData == null) {
         return;
      }
      walking.add(type);
      for (Field field : members(type)) {
         String name = childPath(path, field.getName());
         Object oldValue = oldData == null ? null : getField(oldData, field);
         Object newValue = newData == null ? null : getField(newData, field);
         // Nested objects are never compared whole, only member by member, and a type already on
         // the path is skipped.
         if (isDataObjectType(field.getType())) {
            if (!walking.contains(field.getType())) {
               diffObject(oldValue, newValue, field.getType(), name, changes, walking);
            }
         } else if (!Objects.deepEquals(oldValue, newValue) && !sameIds(oldValue, newValue)) {
            ChangeDescription.ChangeType changeType = oldValue == null
                  ? ChangeDescription.ChangeType.ADD
                  : newValue == null ? ChangeDescription.ChangeType.REMOVE
                                     : ChangeDescription.ChangeType.MODIFY;
            changes.add(new ChangeDescription(name, changeType, render(oldValue), render(newValue)));
         }
      }
      walking.remove(type);
   }

   private static boolean sameIds(Object oldValue, Object newValue) {
      return oldValue instanceof EntityId && newValue instanceof EntityId
             && Objects.equals(((EntityId) oldValue).getId(), ((EntityId) newValue).getId());
   }

   /**
    * Ids render as their id string, calendars as the ISO-8601 UTC instant, arrays as their
    * rendered items joined by commas, e.g. String[]{a, b} as a,b, with a null item shown as null.
    */
   private static String render(Object value) {
      if (value == null) {
         return null;
      }
      if (value instanceof EntityId) {
         return ((EntityId) value).getId();
      }
      if (value instanceof Calendar) {
         return ((Calendar) value).toInstant().toString();
      }
      if (value.getClass().isArray()) {
         List<String> items = new ArrayList<>();
         for (int i = 0; i < Array.getLength(value); i++) {
            items.add(render(Array.get(value, i)));
         }
         return String.join(",", items);
      }
      return value.toString();
   }

   /**
    * Converts a stored or requested value to a member type: collections and arrays to the
    * member's array type, numbers to its number type.
    */
   private static Object convert(Object value, Class<?> type) {
      if (value == null || type.isInstance(value)) {
         return value;
      }
      // Any collection or array becomes a new array of the component type with each element
      // converted: a List of Integers 1 and 2 for a long[] member gives long[]{1, 2}. Any other
      // value is returned unchanged.
      if (type.isArray()) {
         Collection<?> items = null;
         if (value instanceof Collection) {
            items = (Collection<?>) value;
         } else if (value.getClass().isArray()) {
            items = new ArrayList<>(Arrays.asList(toObjectArray(value)));
         }
         if (items != null) {
            Object array = Array.newInstance(type.getComponentType(), items.size());
            int i = 0;
            for (Object item : items) {
               Array.set(array, i++, convert(item, type.getComponentType()));
            }
            return array;
         }
         return value;
      }
      // An Integer for an int member is accepted here, since the primitive's wrapper type is
      // tested.
      Class<?> boxed = ClassUtils.primitiveToWrapper(type);
      if (boxed.isInstance(value)) {
         return value;
      }
      if (EntityId.class.isAssignableFrom(type) && value instanceof String) {
         return toEntityId(type, (String) value);
      }
      if (type == Calendar.class && value instanceof Number) {
         // The number is taken as milliseconds since the epoch; the calendar carries the default
         // time zone and locale.
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(((Number) value).longValue());
         return calendar;
      }
      if (type == SecureString.class && value instanceof Map && ((Map<?, ?>) value).get("utf8String") instanceof String) {
         // A secure string sent as a JSON object holds its text in base64, as the REST front writes it.
         return new SecureString(new BinaryImpl(Base64.getDecoder().decode((String) ((Map<?, ?>) value).get("utf8String"))));
      }
      if (type == String.class && value instanceof Enum) {
         return ((Enum<?>) value).name();
      }
      // Enum names match exactly, case included; an unknown name returns the string, which the
      // type checks in update and checkForQuery then reject.
      if (type.isEnum() && value instanceof String) {
         for (Object constant : type.getEnumConstants()) {
            if (((Enum<?>) constant).name().equals(value)) {
               return constant;
            }
         }
         return value;
      }
      // Numbers are narrowed or widened by the Number methods, which truncate: 3.7 becomes int 3
      // and 300 becomes byte 44.
      if (value instanceof Number) {
         Number number = (Number) value;
         if (boxed == Integer.class) {
            return number.intValue();
         } else if (boxed == Long.class) {
            return number.longValue();
         } else if (boxed == Short.class) {
            return number.shortValue();
         } else if (boxed == Byte.class) {
            return number.byteValue();
         } else if (boxed == Double.class) {
            return number.doubleValue();
         } else if (boxed == Float.class) {
            return number.floatValue();
         }
      }
      return value;
   }

   /**
    * An id given as its string: an instance of the id type, or of the bindings' implementation of
    * that interface.
    */
   private static Object toEntityId(Class<?> type, String id) {
      try {
         Class<?> idClass = type;
         // Interfaces and abstract id types go through their implementation class, which needs a
         // no-argument constructor and a public setId(String).
         if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            idClass = Class.forName(type.getName().replace(BINDING_PACKAGE, BINDING_PACKAGE + "impl.") + "Impl");
         }
         Object entityId = idClass.getDeclaredConstructor().newInstance();
         idClass.getMethod("setId", String.class).invoke(entityId, id);
         return entityId;
      } catch (ReflectiveOperationException e) {
         // Any reflection failure returns the plain string, leaving the type checks in update and
         // checkForQuery to reject it.
         return id;
      }
   }

   /**
    * Boxes each element, so an int[] of 1 and 2 yields two Integers; Arrays.asList on the int[]
    * itself would give a one-element list holding the array.
    */
   private static Object[] toObjectArray(Object array) {
      Object[] result = new Object[Array.getLength(array)];
      for (int i = 0; i < result.length; i++) {
         result[i] = Array.get(array, i);
      }
      return result;
   }

   /**
    * True only when the transform's class has a generic superclass whose first type argument is a
    * parameterized List, e.g. a base typed with a List of String; no transform, or a raw or
    * non-generic superclass, gives false.
    */
   private static boolean takesList(AttrDefn<?> attrDefn) {
      Type type = attrDefn.getTransform() == null ? null : attrDefn.getTransform().getClass().getGenericSuperclass();
      if (!(type instanceof ParameterizedType)) {
         return false;
      }
      Type value = ((ParameterizedType) type).getActualTypeArguments()[0];
      return value instanceof ParameterizedType && ((ParameterizedType) value).getRawType() == List.class;
   }

   /**
    * Concrete, non-enum classes of the binding package, except ids and secure strings, which are
    * read and written as single values.
    */
   private static boolean isDataObjectType(Class<?> type) {
      return !type.isPrimitive() && !type.isArray() && !type.isInterface() && !type.isEnum()
             && !Modifier.isAbstract(type.getModifiers())
             && type.getName().startsWith(BINDING_PACKAGE)
             && !EntityId.class.isAssignableFrom(type) && type != SecureString.class;
   }

   /**
    * getFields includes inherited public fields, and its order is not specified, so diff may list
    * changes in any order.
    */
   private static List<Field> members(Class<?> type) {
      List<Field> fields = new ArrayList<>();
      for (Field field : type.getFields()) {
         if (!Modifier.isStatic(field.getModifiers())) {
            fields.add(field);
         }
      }
      return fields;
   }

   /**
    * Case-sensitive and public only; a static field counts as absent.
    */
   private static Field findField(Class<?> type, String name) {
      try {
         Field field = type.getField(name);
         return Modifier.isStatic(field.getModifiers()) ? null : field;
      } catch (NoSuchFieldException e) {
         return null;
      }
   }

   private static Object getField(Object owner, Field field) {
      try {
         return field.get(owner);
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   private static void setField(Object owner, Field field, Object value) {
      try {
         field.set(owner, value);
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Needs a no-argument constructor; a failure becomes an IllegalStateException naming the type.
    */
   private static Object newInstance(Class<?> type) {
      try {
         return type.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException("Cannot create " + type.getName(), e);
      }
   }
}
