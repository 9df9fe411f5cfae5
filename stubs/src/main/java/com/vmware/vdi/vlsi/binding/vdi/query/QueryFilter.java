// Stand-in for the VLSI bindings' data types (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.query;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;

import java.lang.reflect.Type;

public interface QueryFilter {
   public static class And extends Filter {
      private static final long serialVersionUID = 1L;

      public Filter[] filters;

      public And() {
      }

      public And(Filter[] filters) {
         this.filters = filters;
      }

      public Filter[] getFilters() {
         return filters;
      }
   }

   public static class Between extends Filter {
      private static final long serialVersionUID = 1L;

      public Object fromValue;
      public String memberName;
      public Object toValue;

      public String getMemberName() {
         return memberName;
      }
   }

   public static class Contains extends Filter {
      private static final long serialVersionUID = 1L;

      public String memberName;
      public Object value;

      public String getMemberName() {
         return memberName;
      }

      public void setMemberName(String memberName) {
         this.memberName = memberName;
      }

      public Object getValue() {
         return value;
      }

      public void setValue(Object value) {
         this.value = value;
      }
   }

   public static class Equals extends Filter {
      private static final long serialVersionUID = 1L;

      public String memberName;
      public Object value;

      public String getMemberName() {
         return memberName;
      }

      public void setMemberName(String memberName) {
         this.memberName = memberName;
      }

      public Object getValue() {
         return value;
      }

      public void setValue(Object value) {
         this.value = value;
      }
   }

   /**
    * A filter as a JSON body gives it: its "type" member names the kind (Equals, And, ...). A
    * filter of no known kind is read as a plain Filter, which the query code refuses.
    */
   @JsonAdapter(FilterReader.class)
   public static class Filter extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }

   public static class FilterReader implements JsonDeserializer<Filter> {
      @Override
      public Filter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
         if (!json.isJsonObject() || !json.getAsJsonObject().has("type")) {
            return new Filter();
         }
         String kind = json.getAsJsonObject().get("type").getAsString();
         for (Class<?> type : QueryFilter.class.getClasses()) {
            if (type.getSimpleName().equals(kind) && Filter.class.isAssignableFrom(type) && type != Filter.class) {
               return context.deserialize(json, type);
            }
         }
         return new Filter();
      }
   }

   public static class Not extends Filter {
      private static final long serialVersionUID = 1L;

      public Filter filter;

      public Filter getFilter() {
         return filter;
      }
   }

   public static class NotEquals extends Filter {
      private static final long serialVersionUID = 1L;

      public String memberName;
      public Object value;

      public void setMemberName(String memberName) {
         this.memberName = memberName;
      }

      public void setValue(Object value) {
         this.value = value;
      }
   }

   public static class Or extends Filter {
      private static final long serialVersionUID = 1L;

      public Filter[] filters;

      public Or() {
      }

      public Or(Filter[] filters) {
         this.filters = filters;
      }

      public Filter[] getFilters() {
         return filters;
      }
   }

   public static class StartsWith extends Filter {
      private static final long serialVersionUID = 1L;

      public String memberName;
      public Object value;

      public String getMemberName() {
         return memberName;
      }

      public Object getValue() {
         return value;
      }
   }
}
