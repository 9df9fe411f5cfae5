/*
 * Turns the raw body into a MethodParamMap keyed by parameter name. It chooses how to spread the
 * body over the parameters from the body's shape and the parameter count. Each value is then read
 * with MessageConverter.GSON as that parameter's declared type, so the binding adapters apply to
 * every parameter.
 */
package com.vmware.vdi.vlsi.rest.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.vmware.vdi.vlsi.rest.converter.MessageConverter;
import com.vmware.vdi.vlsi.rest.service.ParameterWrapper;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Reads a request body into the parameters of a method. An object whose members are named after
 * the parameters gives each parameter its member; an array gives them its elements in order; any
 * other body is the value of a method's only parameter. A parameter the body leaves out is null.
 */
public class MethodParamMapAdapter implements JsonDeserializer<MethodParamMap> {

   private final List<ParameterWrapper> paramTypes;
   private final String serviceName;
   private final String methodName;

   public MethodParamMapAdapter(List<ParameterWrapper> paramTypes, String serviceName, String methodName) {
      this.paramTypes = paramTypes;
      this.serviceName = serviceName;
      this.methodName = methodName;
   }

   @Override
   public MethodParamMap deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      MethodParamMap params = new MethodParamMap();
      // An object is read by name when there are several parameters or when it names at least one
      // of them. With one parameter, an object such as {"x": 1} that names no parameter becomes
      // that parameter's whole value.
      boolean byName = json.isJsonObject() && (paramTypes.size() > 1 || namesAnyParameter(json.getAsJsonObject()));
      // With several parameters, a primitive or null body cannot be spread over them, so it is
      // refused with a JsonParseException, which gives 400.
      if (!byName && !json.isJsonArray() && paramTypes.size() > 1) {
         throw new JsonParseException("Parameters of " + serviceName + "." + methodName
                                      + " must be given as an object or an array");
      }
      for (int i = 0; i < paramTypes.size(); i++) {
         ParameterWrapper param = paramTypes.get(i);
         JsonElement value;
         if (byName) {
            value = json.getAsJsonObject().get(param.getName());
         } else if (json.isJsonArray()) {
            JsonArray values = json.getAsJsonArray();
            // Missing elements leave later parameters null and extra elements are ignored, so [1]
            // given to two parameters makes the second one null.
            value = i < values.size() ? values.get(i) : null;
         } else {
            // Reached only with a single parameter, so the whole body is its value.
            value = json;
         }
         // Left-out members become JsonNull, so Gson reads them as null instead of failing on a
         // missing element.
         if (value == null) {
            value = JsonNull.INSTANCE;
         }
         params.put(param.getName(), MessageConverter.GSON.fromJson(value, param.getType()));
      }
      return params;
   }

   private boolean namesAnyParameter(JsonObject body) {
      for (ParameterWrapper param : paramTypes) {
         if (body.has(param.getName())) {
            return true;
         }
      }
      return false;
   }
}
