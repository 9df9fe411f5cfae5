// Stand-in for the product's log collector library (no registry serves it): log collection tasks kept in the directory; written from its callers.
package com.vmware.vdi.logcollector.constants;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class LogLevelUtils {
   private static final Gson GSON = new Gson();

   /** How long a log level message waits for its answer. */
   public static final Long MESSAGE_TIMEOUT_MS = 30000L;

   public enum LogLevelOp {
      GET, SET, RESET;
   }

   public enum LogLevels {
      NORMAL, INFO, DEBUG, TRACE, VERBOSE, PARTIAL, CUSTOM, UNKNOWN;
   }

   public enum LogLevelMessageType {
      GetLevels, SetLevels;
   }

   /** The error codes a log level answer carries. */
   public enum LogLevelError {
      SUCCESS(0), NO_RESPONSE(1), ERROR_INVALID_DATA(13), ERROR_INVALID_PARAMETER(87), UNKNOWN(-1);

      private final int errorCode;

      LogLevelError(int errorCode) {
         this.errorCode = errorCode;
      }

      public int getErrorCode() {
         return errorCode;
      }

      public static LogLevelError fromErrorCode(Object code) {
         for (LogLevelError e : values()) {
            if (String.valueOf(e.errorCode).equals(String.valueOf(code))) {
               return e;
            }
         }
         return UNKNOWN;
      }
   }

   public static String mapToJsonString(Map<String, Object> map) {
      return map == null ? null : GSON.toJson(map);
   }

   /** The JSON object as a map, or null when the text is not a JSON object. */
   public static Map<String, Object> jsonStringtoMap(String json) {
      try {
         return GSON.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
      } catch (JsonSyntaxException e) {
         return null;
      }
   }
}
