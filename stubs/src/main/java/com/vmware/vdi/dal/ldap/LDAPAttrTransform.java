// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.ldap;

import com.vmware.vdi.dal.util.HashChangeTrackingMap;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Converts between an attribute's value and the values a directory entry stores for it (strings,
 * or byte arrays for binary attributes).
 */
public abstract class LDAPAttrTransform {

   /** The value for the stored values; never called with an empty list. */
   protected abstract Object decode(List<Object> stored);

   /** The stored values for a value (never null). */
   protected abstract List<Object> encode(Object value);

   public Object fromStored(List<Object> stored, Object defaultValue) {
      return stored == null || stored.isEmpty() ? defaultValue : decode(stored);
   }

   public List<Object> toStored(Object value) {
      return value == null ? new ArrayList<Object>() : encode(value);
   }

   private static final class Single extends LDAPAttrTransform {
      private final java.util.function.Function<String, Object> parse;
      private final java.util.function.Function<Object, String> format;

      Single(java.util.function.Function<String, Object> parse, java.util.function.Function<Object, String> format) {
         this.parse = parse;
         this.format = format;
      }

      @Override
      protected Object decode(List<Object> stored) {
         Object v = stored.get(0);
         return parse.apply(v instanceof byte[] ? new String((byte[]) v) : String.valueOf(v));
      }

      @Override
      protected List<Object> encode(Object value) {
         return new ArrayList<Object>(Collections.singletonList(format.apply(value)));
      }
   }

   private static final class Multi extends LDAPAttrTransform {
      private final java.util.function.Supplier<Collection<String>> make;

      Multi(java.util.function.Supplier<Collection<String>> make) {
         this.make = make;
      }

      @Override
      protected Object decode(List<Object> stored) {
         Collection<String> c = make.get();
         for (Object o : stored) {
            c.add(String.valueOf(o));
         }
         return c;
      }

      @Override
      protected List<Object> encode(Object value) {
         return new ArrayList<Object>((Collection<?>) value);
      }

      @Override
      public Object fromStored(List<Object> stored, Object defaultValue) {
         return stored == null || stored.isEmpty() ? defaultValue : decode(stored);
      }
   }

   /** Maps are stored one "key=value" string a value, and read as change tracking maps. */
   private static class MapForm extends LDAPAttrTransform {
      private final boolean multi;

      MapForm(boolean multi) {
         this.multi = multi;
      }

      @Override
      public Object fromStored(List<Object> stored, Object defaultValue) {
         return stored == null || stored.isEmpty() ? (defaultValue == null ? decode(new ArrayList<Object>()) : defaultValue)
                                                   : decode(stored);
      }

      @Override
      @SuppressWarnings("unchecked")
      protected Object decode(List<Object> stored) {
         Map<String, Object> map = new HashChangeTrackingMap<String, Object>();
         for (Object o : stored) {
            String s = String.valueOf(o);
            int eq = s.indexOf('=');
            String k = eq < 0 ? s : s.substring(0, eq);
            String v = eq < 0 ? "" : s.substring(eq + 1);
            if (multi) {
               ((Set<String>) map.computeIfAbsent(k, x -> new LinkedHashSet<String>())).add(v);
            } else {
               map.put(k, v);
            }
         }
         return map;
      }

      @Override
      protected List<Object> encode(Object value) {
         List<Object> out = new ArrayList<Object>();
         for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            if (multi && e.getValue() instanceof Collection) {
               for (Object v : (Collection<?>) e.getValue()) {
                  out.add(e.getKey() + "=" + v);
               }
            } else {
               out.add(e.getKey() + "=" + (e.getValue() == null ? "" : e.getValue()));
            }
         }
         return out;
      }
   }

   private static final String GENERALIZED = "yyyyMMddHHmmss.S'Z'";

   private static Date parseTime(String s) {
      try {
         SimpleDateFormat f = new SimpleDateFormat(GENERALIZED);
         f.setTimeZone(TimeZone.getTimeZone("UTC"));
         return f.parse(s);
      } catch (ParseException e) {
         throw new IllegalArgumentException("Not a directory time: " + s, e);
      }
   }

   static String formatTime(Date d) {
      SimpleDateFormat f = new SimpleDateFormat(GENERALIZED);
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      return f.format(d);
   }

   private static Calendar calendar(String s) {
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      c.setTime(parseTime(s));
      return c;
   }

   public static final LDAPAttrTransform STRING = new Single(s -> s, String::valueOf);
   public static final LDAPAttrTransform DN = STRING;
   public static final LDAPAttrTransform SID = STRING;
   public static final LDAPAttrTransform ENCRYPTED_STRING = STRING;
   public static final LDAPAttrTransform DECRYPTABLE_STRING = STRING;
   public static final LDAPAttrTransform INT = new Single(Integer::valueOf, String::valueOf);
   public static final LDAPAttrTransform LONG = new Single(Long::valueOf, String::valueOf);
   public static final LDAPAttrTransform BOOLEAN =
      new Single(s -> "1".equals(s) || "true".equalsIgnoreCase(s), v -> (Boolean) v ? "1" : "0");
   public static final LDAPAttrTransform DATE = new Single(LDAPAttrTransform::parseTime, v -> formatTime((Date) v));
   public static final LDAPAttrTransform DATE_TIME =
      new Single(LDAPAttrTransform::calendar, v -> formatTime(((Calendar) v).getTime()));
   public static final LDAPAttrTransform TIME = new Single(Long::valueOf, String::valueOf);

   public static final LDAPAttrTransform BYTE_ARRAY = new LDAPAttrTransform() {
      @Override
      protected Object decode(List<Object> stored) {
         Object v = stored.get(0);
         return v instanceof byte[] ? v : String.valueOf(v).getBytes();
      }

      @Override
      protected List<Object> encode(Object value) {
         return new ArrayList<Object>(Collections.singletonList(value));
      }
   };

   /** Sets are read as change tracking sets, so they serve both kinds of set attribute. */
   public static final LDAPAttrTransform SET = new Multi(HashChangeTrackingSet::new);
   public static final LDAPAttrTransform DN_SET = SET;
   public static final LDAPAttrTransform LIST = new Multi(ArrayList::new);
   public static final LDAPAttrTransform CHANGE_TRACKING_SET = new Multi(HashChangeTrackingSet::new);
   public static final LDAPAttrTransform DN_CHANGE_TRACKING_SET = CHANGE_TRACKING_SET;
   public static final LDAPAttrTransform SID_CHANGE_TRACKING_SET = CHANGE_TRACKING_SET;
   public static final LDAPAttrTransform MAP = new MapForm(false);
   public static final LDAPAttrTransform CHANGE_TRACKING_MAP = new MapForm(false);
   public static final LDAPAttrTransform MULTI_VALUE_MAP = new MapForm(true);

   /**
    * A value kept as a map of strings, converted by the caller's own conversion.
    */
   public static class MapEntryTransform<T> extends LDAPAttrTransform {
      public interface CustomTransform<T> {
         Map<String, String> convertToMap(T value);

         T convertFromMap(Map<String, String> map);
      }

      private final CustomTransform<T> custom;

      public MapEntryTransform(CustomTransform<T> custom) {
         this.custom = custom;
      }

      @Override
      @SuppressWarnings("unchecked")
      protected Object decode(List<Object> stored) {
         return custom.convertFromMap((Map<String, String>) MAP.decode(stored));
      }

      @Override
      @SuppressWarnings("unchecked")
      protected List<Object> encode(Object value) {
         return MAP.encode(custom.convertToMap((T) value));
      }
   }
}
