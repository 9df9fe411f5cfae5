/*
 * Parses the text with Gson and walks the tree, replacing the values of members whose names hint
 * at secrets. Text that does not parse is handled instead by a regular expression over the raw
 * string. Parsed input comes back in compact form, so its original spacing is not kept.
 */
package com.vmware.vdi.vlsi.rest.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Hides secrets in JSON text before it is logged.
 */
public class RedactionUtil {

   private static final String REDACTED = "*****";

   /** Member names whose values are secrets. */
   private static final Pattern SENSITIVE_NAME =
         Pattern.compile("(?i).*(passw|passwd|secret|token|jwt|privatekey|credential).*");

   /** A quoted sensitive name and its value, for text that is not valid JSON. */
   private static final Pattern SENSITIVE_PAIR = Pattern.compile(
         "(?i)([\"']?[\\w.-]*(passw|passwd|secret|token|jwt|privatekey|credential)[\\w.-]*[\"']?\\s*:\\s*)"
         + "(\"(?:[^\"\\\\]|\\\\.)*\"|'[^']*'|[^,}\\]\\s]+)");

   /**
    * @return the text with the value of every sensitive member, at any depth, replaced; null for
    *         null
    */
   public static String redactSensitiveInfoFromJsonString(String json) {
      if (json == null) {
         return null;
      }
      try {
         JsonElement element = JsonParser.parseString(json);
         redact(element);
         return element.toString();
      } catch (JsonSyntaxException e) {
         // Keeps the name and colon from the first group and puts the mask in double quotes in
         // place of a quoted or bare value: token: abc becomes token: "*****".
         return SENSITIVE_PAIR.matcher(json).replaceAll("$1\"" + REDACTED + "\"");
      }
   }

   private static void redact(JsonElement element) {
      if (element.isJsonObject()) {
         JsonObject object = element.getAsJsonObject();
         for (Map.Entry<String, JsonElement> member : object.entrySet()) {
            // The whole name is matched in any case, e.g. userPassword or accessToken; a null
            // value is left null, and an object or array under such a name is replaced whole
            // rather than walked.
            if (SENSITIVE_NAME.matcher(member.getKey()).matches() && !member.getValue().isJsonNull()) {
               member.setValue(new JsonPrimitive(REDACTED));
            } else {
               redact(member.getValue());
            }
         }
      } else if (element.isJsonArray()) {
         for (JsonElement item : element.getAsJsonArray()) {
            redact(item);
         }
      }
   }
}
