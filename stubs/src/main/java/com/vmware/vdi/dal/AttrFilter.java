// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A condition on attribute values, evaluated on partial objects. A value condition on a
 * multi-valued attribute holds when one of its values meets it (as in a directory search).
 */
public class AttrFilter {
   public enum AttrFilterKind {
      AND, OR, NOT, EQUALS, EQUALS_IGNORE_CASE, NOT_EQUALS, NOT_EQUALS_IGNORE_CASE, STARTS_WITH,
      STARTS_WITH_IGNORE_CASE, CONTAINS, CONTAINS_IGNORE_CASE, MULTIVALUE_CONTAINS,
      MULTIVALUE_CONTAINS_IGNORE_CASE
   }

   /** The attribute and value of a value condition. */
   public static class AttrValueFilter<T> {
      private final AttrDefn<T> attrDefn;
      private final Object value;

      AttrValueFilter(AttrDefn<T> attrDefn, Object value) {
         this.attrDefn = attrDefn;
         this.value = value;
      }

      public AttrDefn<T> getAttrDefn() {
         return attrDefn;
      }

      public Object getValue() {
         return value;
      }
   }

   private final AttrFilterKind kind;
   private final AttrDefn<?> attrDefn;
   private final Object value;
   private final List<AttrFilter> filters;

   private AttrFilter(AttrFilterKind kind, AttrDefn<?> attrDefn, Object value, List<AttrFilter> filters) {
      this.kind = kind;
      this.attrDefn = attrDefn;
      this.value = value;
      this.filters = filters;
   }

   private static AttrFilter value(AttrFilterKind kind, AttrDefn<?> attr, Object value) {
      return new AttrFilter(kind, attr, value, new ArrayList<AttrFilter>());
   }

   public static AttrFilter Equals(AttrDefn<?> attr, Object value) {
      return value(AttrFilterKind.EQUALS, attr, value);
   }

   public static AttrFilter EqualsIgnoreCase(AttrDefn<?> attr, Object value) {
      return value(AttrFilterKind.EQUALS_IGNORE_CASE, attr, value);
   }

   public static AttrFilter NotEquals(AttrDefn<?> attr, Object value) {
      return value(AttrFilterKind.NOT_EQUALS, attr, value);
   }

   public static AttrFilter NotEqualsIgnoreCase(AttrDefn<?> attr, Object value) {
      return value(AttrFilterKind.NOT_EQUALS_IGNORE_CASE, attr, value);
   }

   public static AttrFilter StartsWith(AttrDefn<?> attr, Object value) {
      return value(AttrFilterKind.STARTS_WITH, attr, value);
   }

   public static AttrFilter StartsWithIgnoreCase(AttrDefn<?> attr, Object value) {
      return value(AttrFilterKind.STARTS_WITH_IGNORE_CASE, attr, value);
   }

   public static AttrFilter Contains(AttrDefn<?> attr, Object value) {
      return value(value instanceof Collection ? AttrFilterKind.MULTIVALUE_CONTAINS : AttrFilterKind.CONTAINS,
                   attr, value);
   }

   public static AttrFilter ContainsIgnoreCase(AttrDefn<?> attr, Object value) {
      return value(value instanceof Collection ? AttrFilterKind.MULTIVALUE_CONTAINS_IGNORE_CASE
                                               : AttrFilterKind.CONTAINS_IGNORE_CASE, attr, value);
   }

   public static AttrFilter And(Collection<AttrFilter> filters) {
      return new AttrFilter(AttrFilterKind.AND, null, null, new ArrayList<AttrFilter>(filters));
   }

   public static AttrFilter And(AttrFilter... filters) {
      return And(Arrays.asList(filters));
   }

   public static AttrFilter Or(Collection<AttrFilter> filters) {
      return new AttrFilter(AttrFilterKind.OR, null, null, new ArrayList<AttrFilter>(filters));
   }

   public static AttrFilter Or(AttrFilter... filters) {
      return Or(Arrays.asList(filters));
   }

   public static AttrFilter Not(AttrFilter filter) {
      return new AttrFilter(AttrFilterKind.NOT, null, null, new ArrayList<AttrFilter>(Arrays.asList(filter)));
   }

   public AttrFilterKind getFilterKind() {
      return kind;
   }

   public List<AttrFilter> getFilters() {
      return filters;
   }

   /** The attribute and value of a value condition; null for And, Or and Not. */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public AttrValueFilter<?> getValueFilter() {
      return attrDefn == null ? null : new AttrValueFilter(attrDefn, value);
   }

   /** Every attribute the filter reads; none for a null filter. */
   public static Set<AttrDefn<?>> getAttrDefns(AttrFilter filter) {
      Set<AttrDefn<?>> result = new HashSet<AttrDefn<?>>();
      if (filter != null) {
         if (filter.attrDefn != null) {
            result.add(filter.attrDefn);
         }
         for (AttrFilter f : filter.filters) {
            result.addAll(getAttrDefns(f));
         }
      }
      return result;
   }

   public boolean evaluate(DALObjectStore.DALPartialObject po) {
      return matches(po);
   }

   public boolean matches(DALObjectStore.DALPartialObject po) {
      switch (kind) {
      case AND:
         for (AttrFilter f : filters) {
            if (f != null && !f.matches(po)) {
               return false;
            }
         }
         return true;
      case OR:
         for (AttrFilter f : filters) {
            if (f == null || f.matches(po)) {
               return true;
            }
         }
         return filters.isEmpty();
      case NOT:
         return !filters.get(0).matches(po);
      case NOT_EQUALS:
         return !test(AttrFilterKind.EQUALS, po.get(attrDefn));
      case NOT_EQUALS_IGNORE_CASE:
         return !test(AttrFilterKind.EQUALS_IGNORE_CASE, po.get(attrDefn));
      default:
         return test(kind, po.get(attrDefn));
      }
   }

   private boolean test(AttrFilterKind k, Object actual) {
      boolean ignoreCase = k.name().endsWith("IGNORE_CASE");
      if (k == AttrFilterKind.MULTIVALUE_CONTAINS || k == AttrFilterKind.MULTIVALUE_CONTAINS_IGNORE_CASE) {
         Collection<?> have = actual instanceof Collection ? (Collection<?>) actual
                                                            : actual == null ? new ArrayList<Object>() : Arrays.asList(actual);
         for (Object want : (Collection<?>) value) {
            if (!anyMatch(AttrFilterKind.EQUALS, ignoreCase, have, want)) {
               return false;
            }
         }
         return true;
      }
      if (value instanceof Collection && (actual instanceof Collection || actual == null)) {
         Collection<?> have = actual == null ? new ArrayList<Object>() : (Collection<?>) actual;
         Collection<?> want = (Collection<?>) value;
         if (k == AttrFilterKind.EQUALS || k == AttrFilterKind.EQUALS_IGNORE_CASE) {
            if (have.size() != want.size()) {
               return false;
            }
         }
         for (Object w : want) {
            if (!anyMatch(k, ignoreCase, have, w)) {
               return false;
            }
         }
         return k != AttrFilterKind.STARTS_WITH || !want.isEmpty() || have.isEmpty();
      }
      if (actual instanceof Collection) {
         return anyMatch(k, ignoreCase, (Collection<?>) actual, value);
      }
      return single(k, ignoreCase, actual, value);
   }

   private static boolean anyMatch(AttrFilterKind k, boolean ignoreCase, Collection<?> have, Object want) {
      for (Object h : have) {
         if (single(k, ignoreCase, h, want)) {
            return true;
         }
      }
      return false;
   }

   private static boolean single(AttrFilterKind k, boolean ignoreCase, Object actual, Object want) {
      if (actual == null || want == null) {
         return actual == want && (k == AttrFilterKind.EQUALS || k == AttrFilterKind.EQUALS_IGNORE_CASE);
      }
      if (!(actual instanceof String) || !(want instanceof String)) {
         if (Objects.equals(actual, want)) {
            return true;
         }
         if (!(actual instanceof CharSequence || actual instanceof Enum) || !(want instanceof CharSequence || want instanceof Enum)) {
            return false;
         }
      }
      String a = String.valueOf(actual);
      String w = String.valueOf(want);
      if (ignoreCase) {
         a = a.toLowerCase();
         w = w.toLowerCase();
      }
      switch (k) {
      case STARTS_WITH:
      case STARTS_WITH_IGNORE_CASE:
         return a.startsWith(w);
      case CONTAINS:
      case CONTAINS_IGNORE_CASE:
         return a.contains(w);
      default:
         return a.equals(w);
      }
   }

   @Override
   public String toString() {
      return attrDefn == null ? kind + String.valueOf(filters) : kind + "(" + attrDefn + ", " + value + ")";
   }
}
