package com.vmware.vdi.vlsi.rest.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.vmware.vdi.vlsi.rest.service.ParameterWrapper;
import com.vmware.vdi.vlsi.rest.service.impl.VlsiParameterWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MethodParamMap
              extends LinkedHashMap<String, Object>
{

   private static final long serialVersionUID = 1L;

   /**
    * Create a MethodParamMap from json string
    *
    * @param json json string
    * @param paramTypes parameter types of method
    * @param serviceName service's name
    * @param methodName method's name
    * @return MethodParamMap
    */
   public static MethodParamMap fromJson(String json, List<ParameterWrapper> paramTypes,
                                         String serviceName, String methodName) {
      // With no parameter types there is nothing to bind, so null is returned whatever the json
      // holds.
      if (paramTypes != null && paramTypes.size() >= 1) {
         GsonBuilder builder = new GsonBuilder();

         // validate takes a single AnyType parameter whose concrete type is resolved from the json
         if (methodName.equalsIgnoreCase("validate")) {
            Class<?> validateType = AnyTypeDefinition.getAnyTypeClass(json);
            // This fails unless the json resolves to a known type and the method takes exactly one
            // parameter.
            if (validateType != null && paramTypes.size() == 1) {
               ParameterWrapper param = paramTypes.get(0);
               ParameterWrapper newType =
                     new VlsiParameterWrapper(validateType, param.getName(), param.isOptional());
               // This replaces the element in the caller's list, so the caller sees the resolved
               // type afterwards.
               paramTypes.set(0, newType);
            } else {
               throw new JsonParseException("Error for parsing json =" + json
                     + ", no matched type");
            }
         }

         // Use MethodParamMapAdapter to have customized deserialization
         builder.registerTypeAdapter(MethodParamMap.class, new MethodParamMapAdapter(paramTypes,
               serviceName, methodName));
         Gson gson = builder.create();

         try {
            return gson.fromJson(json, MethodParamMap.class);
         } catch (final JsonSyntaxException e) {
            // The Gson syntax error is not kept as the cause.
            throw new IllegalArgumentException("Invalid input syntax");
         }
      }

      return null;
   }

   /**
    * Return the deserialized parameter values in order.
    *
    * @return values from map object as List<Object>
    */
   public List<Object> toParamArray() {
      // LinkedHashMap keeps insertion order, so values come out in the order they were put.
      return new ArrayList<Object>(this.values());
   }

}
