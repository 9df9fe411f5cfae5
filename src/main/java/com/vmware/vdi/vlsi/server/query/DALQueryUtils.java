/*
 * Translates a client query filter tree into DAL attribute filters for one entity definition, and
 * checks sort-by member names. buildAttrFilter is the entry point. It recurses through And, Or and
 * Not nodes and sends each leaf to a builder for its kind. Each leaf resolves its member name to
 * an AttrDefn, passes its value through serverUtil.checkForQuery, then picks a typed AttrFilter
 * from the converted value's runtime type. String values and non-empty string collections get
 * case-insensitive matching, and empty collections become is-empty checks. Unknown members, null
 * subfilters and unsupported kinds raise invalid-query faults.
 */
package com.vmware.vdi.vlsi.server.query;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryFilter;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class DALQueryUtils {
   /**
    * A member can be sorted only if its type is one of these or a subtype of one, so a subclass of
    * Calendar also passes canSortType.
    */
   private static final Class<?>[] SORT_BY_TYPES = new Class<?>[] {
      EntityId.class, String.class, Boolean.class, Byte.class, Short.class, Integer.class, Long.class,
      Calendar.class };

   private final DALEntityDefinition entityDefinition;
   private final ServerUtil<?> serverUtil;

   public DALQueryUtils(DALEntityDefinition entityDefinition, ServerUtil<?> serverUtil) {
      this.entityDefinition = entityDefinition;
      this.serverUtil = serverUtil;
   }

   public AttrFilter buildAttrFilter(QueryFilter.Filter filter) {
      // A null top-level filter means no filtering and yields null, whereas a null nested inside
      // And, Or or Not is rejected by buildAttrFilterInternal.
      return (filter == null) ? null : buildAttrFilterInternal(filter);
   }

   /**
    * Compound nodes recurse, so a tree like And(Equals a, Not(Contains b)) maps node for node onto
    * AttrFilter.And(Equals, Not(Contains)).
    */
   private AttrFilter buildAttrFilterInternal(QueryFilter.Filter filter) {
      if (filter == null) {
         throw FaultUtil.createInvalidQuery("Subfilters cannot be null");
      }
      if (filter instanceof QueryFilter.And) {
         return AttrFilter.And(buildAttrFilters(((QueryFilter.And) filter).getFilters()));
      } else if (filter instanceof QueryFilter.Or) {
         return AttrFilter.Or(buildAttrFilters(((QueryFilter.Or) filter).getFilters()));
      } else if (filter instanceof QueryFilter.Not) {
         return AttrFilter.Not(buildAttrFilterInternal(((QueryFilter.Not) filter).getFilter()));
      } else if (filter instanceof QueryFilter.Equals) {
         return buildEqualsFilter((QueryFilter.Equals) filter);
      } else if (filter instanceof QueryFilter.NotEquals) {
         QueryFilter.NotEquals neqFilter = (QueryFilter.NotEquals) filter;
         // Unlike the Equals path, the value is converted before the member is resolved, so
         // checkForQuery runs before getAttrDefn can fault on an unknown name.
         Object value = getValue(neqFilter.memberName, neqFilter.value);
         return buildNotEqualsFilter(getAttrDefn(neqFilter.memberName), value);
      } else if( filter instanceof QueryFilter.StartsWith) {
        return buildStartsWithFilter((QueryFilter.StartsWith)filter);
      } else if(filter instanceof QueryFilter.Contains) {
         return buildContainsFilter((QueryFilter.Contains)filter);
      } else {
         // Any other Filter subclass is rejected with its runtime class name in the fault.
         throw FaultUtil.createInvalidQuery("Invalid filter type: %s", filter.getClass().getName());
      }
   }

   /**
    * Output keeps the input order, and a null element in the array faults through
    * buildAttrFilterInternal.
    */
   private List<AttrFilter> buildAttrFilters(QueryFilter.Filter[] filters) {
      List<AttrFilter> attrFilters = new ArrayList<AttrFilter>();
      for (QueryFilter.Filter filter : filters) {
         attrFilters.add(buildAttrFilterInternal(filter));
      }
      return attrFilters;
   }

   /**
    * The comparison follows the converted value's runtime type. ["a","B"] as a List gives
    * case-insensitive list equality, and an empty list gives a list-is-empty filter. A List of
    * Integers gives plain Equals, and a String gives EqualsIgnoreCase. The unchecked casts depend
    * on the converted value matching the attribute's type.
    */
   private <T> AttrFilter buildEqualsFilter(QueryFilter.Equals eqFilter) {
      // We want the type of the object not just the declared class
      AttrDefn<?> attrDefn = getAttrDefn(eqFilter.memberName);
      Object value = getValue(eqFilter.memberName, eqFilter.value);
      if (value instanceof List<?>) {
         if (((List<?>) value).isEmpty()) {
            return Util.buildListIsEmptyFilter((AttrDefn) attrDefn);
         } else if (isStringCollection((List<?>) value)) {
            return buildListEqualsFilter((AttrDefn<List<String>>) attrDefn, (List<String>) value);
         } else {
            return AttrFilter.Equals((AttrDefn<T>) attrDefn, (T) value);
         }
      } else if (value instanceof Set<?>) {
         if (((Set<?>) value).isEmpty()) {
            return Util.buildSetIsEmptyFilter((AttrDefn) attrDefn);
         } else if (isStringCollection((Set<?>) value)) {
            return buildSetEqualsFilter((AttrDefn<Set<String>>) attrDefn, (Set<String>) value);
         } else {
            return AttrFilter.Equals((AttrDefn<T>) attrDefn, (T) value);
         }
      } else if (value instanceof String) {
         return AttrFilter.EqualsIgnoreCase((AttrDefn<Object>) attrDefn, (String) value);
      } else {
         return AttrFilter.Equals((AttrDefn<T>) attrDefn, (T) value);
      }
   }

   /**
    * Mirrors buildEqualsFilter with the negated forms, wrapping the is-empty filters in Not for
    * empty collections.
    */
   private <T> AttrFilter buildNotEqualsFilter(AttrDefn<T> attrDefn, Object value) {
      if (value instanceof List<?>) {
         if (((List<?>) value).isEmpty()) {
            return AttrFilter.Not(Util.buildListIsEmptyFilter((AttrDefn) attrDefn));
         } else if (isStringCollection((List<?>) value)) {
            return buildListNotEqualsFilter((AttrDefn<List<String>>) attrDefn, (List<String>) value);
         } else {
            return AttrFilter.NotEquals((AttrDefn<T>) attrDefn, (T) value);
         }
      } else if (value instanceof Set<?>) {
         if (((Set<?>) value).isEmpty()) {
            return AttrFilter.Not(Util.buildSetIsEmptyFilter((AttrDefn) attrDefn));
         } else if (isStringCollection((Set<?>) value)) {
            return buildSetNotEqualsFilter((AttrDefn<Set<String>>) attrDefn, (Set<String>) value);
         } else {
            return AttrFilter.NotEquals((AttrDefn<T>) attrDefn, (T) value);
         }
      } else if (value instanceof String) {
         return AttrFilter.NotEqualsIgnoreCase((AttrDefn<Object>) attrDefn, (String) value);
      } else {
         return AttrFilter.NotEquals((AttrDefn<T>) attrDefn, (T) value);
      }
   }

   /**
    * These four helpers bind T to a Set or List of String so that the ignore-case overloads can be
    * called with matching generic types.
    */
   private <T extends Set<String>> AttrFilter buildSetEqualsFilter(AttrDefn<T> attrDefn, Object value) {
      return AttrFilter.EqualsIgnoreCase(attrDefn, (T) value);
   }

   private <T extends List<String>> AttrFilter buildListEqualsFilter(AttrDefn<T> attrDefn, Object value) {
      return AttrFilter.EqualsIgnoreCase(attrDefn, (T) value);
   }

   private <T extends Set<String>> AttrFilter buildSetNotEqualsFilter(AttrDefn<T> attrDefn, Object value) {
      return AttrFilter.NotEqualsIgnoreCase(attrDefn, (T) value);
   }

   private <T extends List<String>> AttrFilter buildListNotEqualsFilter(AttrDefn<T> attrDefn, Object value) {
      return AttrFilter.NotEqualsIgnoreCase(attrDefn, (T) value);
   }

   /**
    * Null is rejected before conversion. After conversion a List gets a case-sensitive StartsWith
    * and a String gets StartsWithIgnoreCase. Any other value, such as an Integer, faults after the
    * member has been resolved.
    */
   private AttrFilter buildStartsWithFilter(QueryFilter.StartsWith filter) {
     if(filter.value == null)
       throw FaultUtil.createInvalidQuery("Argument to starts with filter cannot be null.");
     AttrDefn<?> attrDefn = getAttrDefn(filter.memberName);
     Object value = getValue(filter.memberName, filter.value);
     if(value instanceof List<?>) {
       return buildListStartsWithFilter((AttrDefn<List<?>>)attrDefn, (List<?>)value);

     } else if(value instanceof String) {
       return buildStringStartsWithFilter(attrDefn, (String)value);
     }
     throw FaultUtil.createInvalidQuery("Starts with filter can only be used with Lists or Strings.");
   }

   private AttrFilter buildStringStartsWithFilter(AttrDefn<?> attrDefn, Object value) {
      return AttrFilter.StartsWithIgnoreCase((AttrDefn<String>)attrDefn, (String)value);
   }

   private <T extends List<?>> AttrFilter buildListStartsWithFilter(AttrDefn<T> attrDefn, Object value) {
      return AttrFilter.StartsWith(attrDefn, (T)value);
   }

   /**
    * A non-empty string collection is matched ignoring case. Other collections, including an empty
    * one, because isStringCollection returns false for size 0, use plain Contains. A String uses
    * ContainsIgnoreCase.
    */
   private AttrFilter buildContainsFilter(QueryFilter.Contains filter) {
      if(filter.value == null)
         throw FaultUtil.createInvalidQuery("Argument to contains filter cannot be null.");

     AttrDefn<?> attrDefn = getAttrDefn(filter.memberName);
     Object value = getValue(filter.memberName, filter.value);
     if(value instanceof Collection<?>) {
        if(isStringCollection((Collection<?>)value))
          return buildCollectionContainsIgnoreCaseFilter((AttrDefn<Set<String>>)attrDefn, (Collection<String>)value);
        else
          return buildCollectionContainsFilter((AttrDefn<Collection<?>>)attrDefn, (Collection<?>)value);
     } else if(value instanceof String) {
       return buildStringContainsFilter(attrDefn, (String)value);
     }
     
     throw FaultUtil.createInvalidQuery("Contains filter can only be used with Arrays or Strings.");
   }
   
   private AttrFilter buildStringContainsFilter(AttrDefn<?> attrDefn, Object value) {
      return AttrFilter.ContainsIgnoreCase((AttrDefn<String>)attrDefn, (String)value);
   }
   
   private <T extends Collection<String>> AttrFilter buildCollectionContainsIgnoreCaseFilter(AttrDefn<T> attrDefn, Object value) {
      return AttrFilter.ContainsIgnoreCase(attrDefn, (T)value);
   }

   private <T extends Collection<?>> AttrFilter buildCollectionContainsFilter(AttrDefn<T> attrDefn, Object value) {
      return AttrFilter.Contains(attrDefn, (T)value);
   }
   
   /**
    * Shared by the leaf builders, so an unknown member name becomes an invalid-query fault naming
    * it instead of a null AttrDefn.
    */
   private AttrDefn<?> getAttrDefn(String name) {
      AttrDefn<?> attrDefn = entityDefinition.getAttrDefn(name);
      if (attrDefn == null) {
         throw FaultUtil.createInvalidQuery(
            "'%s' is not a valid member name for this query", name);
      }
      return attrDefn;
   }

   private static boolean canSortType(Class<?> type) {
      for (Class<?> sortableType : SORT_BY_TYPES) {
         if (sortableType.isAssignableFrom(type)) {
            return true;
         }
      }
      return false;
   }

   /**
    * A null name means no sorting and returns null. The type is checked first through
    * serverUtil.getClass. The entity must then have a real attribute: null or a
    * DALAttrFilterWalker.FakeAttribute both fault, so a sortable type alone is not enough.
    */
   public AttrDefn<?> getSortByAttrDefn(String name) {
      if (name == null) {
         return null;
      }
      Class<?> type = serverUtil.getClass(name);
      if (!canSortType(type)) {
         throw FaultUtil.createInvalidType(name, type,
            "Type of specified attribute does not support sorting.");
      }
      AttrDefn<?> attrDefn = entityDefinition.getAttrDefn(name);
      if (attrDefn == null || attrDefn instanceof DALAttrFilterWalker.FakeAttribute) {
         throw FaultUtil.createInvalidQuery("Cannot sort by member '%s'", name);
      }
      return attrDefn;
   }

   /**
    * Leaf builders type-dispatch on the object returned here, not on the raw filter value.
    */
   private Object getValue(String name, Object value) {
      return serverUtil.checkForQuery(name, value);
   }

   /**
    * Only the first element is inspected, via toArray. A mixed collection like ["a", 1] therefore
    * counts as strings, and an empty one never does.
    */
   private boolean isStringCollection(Collection<?> value) {
      if (value.size() == 0)
        return false;
      Object obj = value.toArray()[0];
      if(obj instanceof String) {
        return true;
      }
      return false;
   }
}
