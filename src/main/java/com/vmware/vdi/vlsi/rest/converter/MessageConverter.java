/*
 * Builds one shared Gson with adapters for the binding types and uses it both ways: toString
 * writes responses with it, and MethodParamMapAdapter reads each request parameter with the same
 * instance. Each adapter is registered for its whole type hierarchy, so subclasses and
 * implementations of the binding interfaces use it too. Reading an entity id picks a concrete
 * class at run time by reflection. A bare EntityId is first narrowed by the prefix of the id
 * string, and then an interface or abstract class is swapped for its binding implementation.
 */
package com.vmware.vdi.vlsi.rest.converter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.rest.json.MethodParamMap;
import com.vmware.vdi.vlsi.rest.service.ParameterWrapper;
import com.vmware.vim.binding.impl.vmodl.BinaryImpl;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.TypeName;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Converts REST bodies between JSON and the VLSI binding types. An entity id is written as its id
 * string, a type name as its name, a time as milliseconds since the epoch and binary data (such as
 * a secure string's text) in base64; data objects are written member by member.
 */
public class MessageConverter {

   /**
    * Replacing the first segment with the second maps a binding type to its implementation's
    * package; the "Impl" suffix is added separately, so ...binding.vdi.entity.DesktopId becomes
    * ...binding.impl.vdi.entity.DesktopIdImpl.
    */
   private static final String BINDING = ".binding.";
   private static final String BINDING_IMPL = ".binding.impl.";

   /**
    * Reads an id string into the entity id type asked for: that class itself when it can be
    * created, else the binding's implementation of that interface.
    */
   private static class EntityIdAdapter implements JsonSerializer<EntityId>, JsonDeserializer<EntityId> {
      @Override
      public JsonElement serialize(EntityId src, Type typeOfSrc, JsonSerializationContext context) {
         return new JsonPrimitive(src.getId());
      }

      @Override
      public EntityId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
         if (json == null || json.isJsonNull()) {
            return null;
         }
         // Accepts either a bare id string or an object that carries the id in its "id" member,
         // which is the form a data object takes when it is written member by member.
         String id = json.isJsonObject() ? json.getAsJsonObject().get("id").getAsString() : json.getAsString();
         Class<?> type = typed((Class<?>) typeOfT, id);
         try {
            // Interfaces and abstract classes cannot be instantiated, so the implementation class
            // named by the package swap and the Impl suffix is loaded instead.
            if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
               type = Class.forName(type.getName().replace(BINDING, BINDING_IMPL) + "Impl");
            }
            // The chosen class needs a no-argument constructor and a public setId(String). A
            // missing class, constructor or method becomes a JsonParseException, and ExceptionMap
            // answers that with 400.
            Object entityId = type.getDeclaredConstructor().newInstance();
            type.getMethod("setId", String.class).invoke(entityId, id);
            return (EntityId) entityId;
         } catch (ReflectiveOperationException e) {
            throw new JsonParseException("Cannot read an id of type " + typeOfT.getTypeName(), e);
         }
      }
   }

   /**
    * Where any entity id is asked for (a resource of an entitlement or a policy), the id of the type
    * its prefix names, e.g. a DesktopId for "Desktop/...", when the bindings implement that id type.
    */
   private static Class<?> typed(Class<?> type, String id) {
      // The type prefix is the text before the first slash. Requiring slash > 0 skips ids that
      // have no slash and ids that start with one.
      int slash = id.indexOf('/');
      if (type == EntityId.class && slash > 0) {
         try {
            // For "Desktop/abc" this loads the DesktopId class in the entity package under
            // EntityId's package.
            Class<?> typed = Class.forName(EntityId.class.getPackageName() + ".entity." + id.substring(0, slash) + "Id");
            // Also probes for the implementation class, so a prefix whose id type has no
            // implementation falls back to the requested type instead of failing later in
            // deserialize.
            Class.forName(typed.getName().replace(BINDING, BINDING_IMPL) + "Impl");
            return typed;
         } catch (ClassNotFoundException e) {
            return type;
         }
      }
      return type;
   }

   private static class TypeNameAdapter implements JsonSerializer<TypeName>, JsonDeserializer<TypeName> {
      @Override
      public JsonElement serialize(TypeName src, Type typeOfSrc, JsonSerializationContext context) {
         return new JsonPrimitive(src.toString());
      }

      @Override
      public TypeName deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
         // JSON null reads as null, and any other value is taken as the text of the type name.
         return json.isJsonNull() ? null : new TypeName(json.getAsString());
      }
   }

   private static class CalendarAdapter implements JsonSerializer<Calendar>, JsonDeserializer<Calendar> {
      @Override
      public JsonElement serialize(Calendar src, Type typeOfSrc, JsonSerializationContext context) {
         return new JsonPrimitive(src.getTimeInMillis());
      }

      @Override
      public Calendar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
         // JSON null reads as null. Otherwise only the instant carries over: the calendar uses the
         // default time zone, and 86400000 reads as one day after the epoch.
         if (json.isJsonNull()) {
            return null;
         }
         Calendar calendar = new GregorianCalendar();
         calendar.setTimeInMillis(json.getAsLong());
         return calendar;
      }
   }

   private static class BinaryAdapter implements JsonSerializer<Binary>, JsonDeserializer<Binary> {
      @Override
      public JsonElement serialize(Binary src, Type typeOfSrc, JsonSerializationContext context) {
         // Uses the standard base64 alphabet with padding, so the bytes 1, 2, 3 are written as
         // "AQID".
         return new JsonPrimitive(Base64.getEncoder().encodeToString(src.asArray()));
      }

      @Override
      public Binary deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
         // Malformed base64 makes the decoder throw IllegalArgumentException, which ExceptionMap
         // answers with 400.
         return json.isJsonNull() ? null : new BinaryImpl(Base64.getDecoder().decode(json.getAsString()));
      }
   }

   /**
    * The Gson that reads and writes the binding types.
    */
   public static final Gson GSON = new GsonBuilder()
         .registerTypeHierarchyAdapter(EntityId.class, new EntityIdAdapter())
         .registerTypeHierarchyAdapter(TypeName.class, new TypeNameAdapter())
         .registerTypeHierarchyAdapter(Calendar.class, new CalendarAdapter())
         .registerTypeHierarchyAdapter(Binary.class, new BinaryAdapter())
         .create();

   /**
    * Reads the parameters of a method from a request body.
    *
    * @return the values in the order of paramTypes; null when there are no parameter types
    */
   public List<Object> fromString(String body, List<ParameterWrapper> paramTypes, String serviceName,
                                  String methodName) {
      // MethodParamMap.fromJson parses the body and orders the values.
      MethodParamMap params = MethodParamMap.fromJson(body, paramTypes, serviceName, methodName);
      // A null map is passed on as null rather than as an empty list, so callers must tell the two
      // apart.
      return params == null ? null : params.toParamArray();
   }

   public String toString(Object value) {
      // Any value, null included, is written with the adapters above; a null value becomes the
      // text null.
      return GSON.toJson(value);
   }
}
