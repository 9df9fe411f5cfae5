// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.wsdlName;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps Java types to vmodl types. The types of the bindings live in "binding" packages; an "Impl"
 * class there stands for the interface of the same name, and any other class for the first
 * binding interface it implements itself, else the nearest binding type it extends.
 */
public interface VmodlTypeMap {

   /**
    * The vmodl type of a Java type, or null when it has none.
    */
   VmodlType getVmodlType(Class<?> type);

   /**
    * The vmodl type of an object, from its runtime class.
    */
   VmodlType getDynamicVmodlType(Object object);

   class Factory {
      private static final VmodlTypeMap TYPE_MAP = new Impl();

      public static VmodlTypeMap getTypeMap() {
         return TYPE_MAP;
      }
   }

   class Impl implements VmodlTypeMap {
      private static final Map<Class<?>, String> BUILT_IN = Map.ofEntries(
            Map.entry(String.class, "string"), Map.entry(Boolean.class, "boolean"),
            Map.entry(boolean.class, "boolean"), Map.entry(Byte.class, "byte"), Map.entry(byte.class, "byte"),
            Map.entry(Short.class, "short"), Map.entry(short.class, "short"), Map.entry(Integer.class, "int"),
            Map.entry(int.class, "int"), Map.entry(Long.class, "long"), Map.entry(long.class, "long"),
            Map.entry(Float.class, "float"), Map.entry(float.class, "float"), Map.entry(Double.class, "double"),
            Map.entry(double.class, "double"), Map.entry(Calendar.class, "dateTime"),
            Map.entry(Binary.class, "base64Binary"), Map.entry(byte[].class, "base64Binary"),
            Map.entry(TypeName.class, "TypeName"), Map.entry(ManagedObjectReference.class, "ManagedObjectReference"));

      private final Map<Class<?>, VmodlType> types = new ConcurrentHashMap<>();

      @Override
      public VmodlType getVmodlType(Class<?> type) {
         Class<?> vmodlClass = type == null ? null : vmodlClass(type);
         return vmodlClass == null ? null : types.computeIfAbsent(vmodlClass, c -> new VmodlType(c, wsdlName(c)));
      }

      @Override
      public VmodlType getDynamicVmodlType(Object object) {
         return object == null ? null : getVmodlType(object.getClass());
      }

      private static Class<?> vmodlClass(Class<?> type) {
         if (BUILT_IN.containsKey(type)) {
            return type;
         }
         if (type.isArray()) {
            return vmodlClass(type.getComponentType()) == null ? null : type;
         }
         for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (BUILT_IN.containsKey(c)) {
               return c;
            }
            if (!c.getName().contains(".binding.")) {
               for (Class<?> i : c.getInterfaces()) {
                  if (i.getName().contains(".binding.")) {
                     return i;
                  }
               }
               continue;
            }
            if (!c.getSimpleName().endsWith("Impl")) {
               return c;
            }
            for (Class<?> i : c.getInterfaces()) {
               if ((i.getSimpleName() + "Impl").equals(c.getSimpleName())) {
                  return i;
               }
            }
         }
         return null;
      }

      private static String wsdlName(Class<?> c) {
         if (c.isArray()) {
            String component = wsdlName(vmodlClass(c.getComponentType()));
            return "ArrayOf" + Character.toUpperCase(component.charAt(0)) + component.substring(1);
         }
         wsdlName name = c.getAnnotation(wsdlName.class);
         return BUILT_IN.containsKey(c) ? BUILT_IN.get(c) : name != null ? name.value() : c.getSimpleName();
      }
   }
}
