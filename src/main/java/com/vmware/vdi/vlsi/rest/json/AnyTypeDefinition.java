/*
 * Guesses the class of an untyped body by comparing its member names with the public instance
 * fields of a fixed list of candidates. getAnyTypeClass parses the text and first tries the single
 * member of a one-member object as the value. If that fails, it fits the object itself. fit checks
 * each candidate member by member with hasMember and keeps the smallest candidate that holds them
 * all.
 */
package com.vmware.vdi.vlsi.rest.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The types a "validate" call takes for its parameter of any type, and how the type of a body is
 * found: it is the type whose members hold every member the body names, and of those the one with
 * the fewest members.
 */
public class AnyTypeDefinition {

   /**
    * Only these classes are ever tried. List order breaks ties, because a later type must have
    * strictly fewer fields to replace an earlier one.
    */
   private static final List<Class<?>> ANY_TYPES = Arrays.asList(
         Certificate.ServerSpec.class,
         SAMLAuthenticator.ServerData.class);

   /**
    * @param json the body of the call: the value itself, or an object holding it as its only
    *           member
    * @return the type of the value, or null when no type fits it
    */
   public static Class<?> getAnyTypeClass(String json) {
      JsonElement body;
      try {
         // Text that is not valid JSON yields null instead of an error.
         body = JsonParser.parseString(json);
      } catch (JsonSyntaxException e) {
         return null;
      }
      if (!body.isJsonObject()) {
         return null;
      }
      JsonObject value = body.getAsJsonObject();
      // A wrapper such as {"spec": {...}} is unwrapped when its inner object fits. When it does
      // not fit, the outer object is tried as it stands, so a value with a single field is still
      // recognized.
      if (value.size() == 1) {
         JsonElement only = value.entrySet().iterator().next().getValue();
         Class<?> type = only.isJsonObject() ? fit(only.getAsJsonObject()) : null;
         if (type != null) {
            return type;
         }
      }
      return fit(value);
   }

   private static Class<?> fit(JsonObject value) {
      Class<?> result = null;
      int resultSize = Integer.MAX_VALUE;
      for (Class<?> type : ANY_TYPES) {
         int size = 0;
         boolean holdsAll = true;
         for (Map.Entry<String, JsonElement> member : value.entrySet()) {
            if (!hasMember(type, member.getKey())) {
               holdsAll = false;
               break;
            }
         }
         // getFields includes inherited public fields, so size counts every public instance field
         // the type exposes.
         for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
               size++;
            }
         }
         // An empty object fits every type, so the candidate with the fewest fields wins.
         if (holdsAll && size < resultSize) {
            result = type;
            resultSize = size;
         }
      }
      return result;
   }

   private static boolean hasMember(Class<?> type, String name) {
      try {
         // getField sees only public fields, so a body member that matches only a non-public or
         // static field makes the type not fit.
         return !Modifier.isStatic(type.getField(name).getModifiers());
      } catch (NoSuchFieldException e) {
         return false;
      }
   }
}
