// Stand-in for the event library's event (no registry serves it): a map of attribute names to values.
package com.vmware.vdi.events;

import com.vmware.vdi.events.enums.EventAttribute;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Event {
   private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}|\\{(\\w+)\\}");

   private final Map<String, Object> values = new LinkedHashMap<>();

   /**
    * Turns an attribute value into the text put into a localized message.
    */
   public interface EventAttributeRenderer {
      Object render(String name, Object value);
   }

   public void put(EventAttribute attribute, Object value) {
      values.put(attribute.name, value);
   }

   public void put(String name, Object value) {
      values.put(name, value);
   }

   public Object get(EventAttribute attribute) {
      return values.get(attribute.name);
   }

   public Object get(String name) {
      return values.get(name);
   }

   public boolean containsKey(EventAttribute attribute) {
      return values.containsKey(attribute.name);
   }

   public Map<String, Object> getValues() {
      return values;
   }

   /**
    * Fills the "{Name}" or "${Name}" placeholders of the template with this event's attributes;
    * a placeholder with no attribute is left as it is.
    */
   public String renderLocalizedMessage(String template, EventAttributeRenderer renderer) {
      if (template == null) {
         return null;
      }
      Matcher m = PLACEHOLDER.matcher(template);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
         String name = m.group(1) != null ? m.group(1) : m.group(2);
         String text = m.group();
         if (values.containsKey(name)) {
            text = String.valueOf(renderer.render(name, values.get(name)));
         }
         m.appendReplacement(sb, Matcher.quoteReplacement(text));
      }
      m.appendTail(sb);
      return sb.toString();
   }
}
