package com.vmware.vdi.vlsi.server.query;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.AttrFilter.AttrFilterKind;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.transform.AbstractTransform;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler.NoPossibleResults;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for walkers that transform DAL attribute filter trees.
 */
public abstract class DALAttrFilterWalker {
   /**
    * A fake transform for use with fake attributes.
    */
   private static class FakeAttributeTransform<T> extends AbstractTransform<T> {
      private FakeAttributeTransform() {
         // No backing attributes: the value is never read from or written to an object.
         super(new AttrDefn<?>[0]);
      }

      @Override
      public T get(DALObjectStore.DALPartialObject po) {
         // Fake attributes only carry a name into a filter, so reading one always yields null and
         // writing one does nothing.
         return null;
      }

      public void set(DALObjectStore.DALPartialObject po, T value) {
      }
   }

   /**
    * A fake attribute for use with backend-specified DAL filters.
    */
   public static class FakeAttribute<T>  extends AttrDefn<T> {
      public FakeAttribute(CName<?> name) {
         super(name.cname(), new FakeAttributeTransform<T>());
      }
   }

   public static void enforceFilterType(AttrFilter filter, String errorMessage, AttrFilterKind... kinds) {
      if (!isFilterType(filter, kinds)) {
         throw FaultUtil.createInvalidQuery(errorMessage);
      }
   }

   /**
    * With no kinds given this returns false, so enforceFilterType with no kinds always throws.
    */
   public static boolean isFilterType(AttrFilter filter, AttrFilterKind... kinds) {
      for (AttrFilterKind kind : kinds) {
         if (filter.getFilterKind() == kind) {
            return true;
         }
      }
      return false;
   }

   /**
    * A null sub-filter matches everything, so it adds nothing to an AND and is dropped. If every
    * child drops, the AND matches everything and null is returned. A NoPossibleResults from any
    * child propagates, because one impossible clause makes the whole AND impossible.
    */
   private AttrFilter buildAndFilter(AttrFilter filter, boolean not) throws NoPossibleResults {
      List<AttrFilter> transformedSubFilters = new ArrayList<AttrFilter>();
      for (AttrFilter subFilter : filter.getFilters()) {
         AttrFilter transformedSubFilter = transform(subFilter, not);
         if (transformedSubFilter == null) {
            continue;
         }
         transformedSubFilters.add(transformedSubFilter);
      }

      if (transformedSubFilters.isEmpty()) {
         return null;
      }

      return AttrFilter.And(transformedSubFilters);
   }

   /**
    * One child matching everything makes the OR match everything. Impossible children are dropped,
    * and the OR becomes impossible only when all of them are.
    */
   private AttrFilter buildOrFilter(AttrFilter filter, boolean not) throws NoPossibleResults {
      List<AttrFilter> transformedSubFilters = new ArrayList<AttrFilter>();
      for (AttrFilter subFilter : filter.getFilters()) {

         try {
            AttrFilter transformedSubFilter = transform(subFilter, not);
            if (transformedSubFilter != null) {
               transformedSubFilters.add(transformedSubFilter);
            } else {
               // NULL means the clause matches all, so the whole OR does; return NULL
               return null;
            }
         } catch (NoPossibleResults e) {
            // Swallow the NoPossibleResults; the clause will be abandoned
         }
      }

      if (transformedSubFilters.isEmpty()) {
         // If there are no results we should abandon the request in its entirety
         throw new NoPossibleResults();
      }

      return AttrFilter.Or(transformedSubFilters);
   }

   /**
    * Walk the filter tree, transforming each node.
    *
    * If the supplied filter has nothing left to filter by, null is returned.
    * Otherwise, a filter containing only supported clauses is returned.
    *
    * @param filter
    *           the filter to process
    * @param not
    *           true if this should be the negative case (marker for Not
    *           handling)
    * @return a filter that contains only supported clauses
    * @throws NoPossibleResults
    *            if no possible results can be found
    */
   private AttrFilter transform(AttrFilter filter, boolean not) throws NoPossibleResults {
      if (filter == null) {
         return null;
      }

      // The not flag pushes negation down to the leaves by De Morgan's rule: NOT(A AND B) becomes
      // NOT A OR NOT B, and NOT(A OR B) becomes NOT A AND NOT B.
      switch (filter.getFilterKind()) {
         case AND:
            if (not) {
               return buildOrFilter(filter, true);
            } else {
               return buildAndFilter(filter, false);
            }
         case OR:
            if (not) {
               return buildAndFilter(filter, true);
            } else {
               return buildOrFilter(filter, false);
            }
         case NOT:
            // Negation just forces the next level down to take the inverse branch selection.
            return transform(filter.getFilters().get(0), !not);
         default:
            return handleValueFilter(filter, not);
      }
   }

   public final AttrFilter transform(AttrFilter filter) throws NoPossibleResults {
      return transform(filter, false);
   }

   /**
    * Finds possible results for a value filter - in the case where a value is
    * being excluded (the not flag is true) the result of the single-argument
    * variant is negated; if that variant returns null, a NoPossibleResults
    * exception is thrown.
    */
   protected AttrFilter handleValueFilter(AttrFilter filter, boolean not) throws NoPossibleResults {
      AttrFilter result;
      try {
         result = handleValueFilter(filter);
      } catch (NoPossibleResults npr) {
         // Under negation, a clause that can match nothing turns into one that matches everything,
         // which is null.
         if (not) {
            return null;
         } else {
            throw npr;
         }
      }

      if (not) {
         // Under negation, a clause that matches everything (null) turns into one that matches
         // nothing.
         if (result == null) {
            throw new NoPossibleResults();
         }
         return AttrFilter.Not(result);
      } else {
         return result;
      }
   }

   /**
    * Handles any supported filters that value query type fields.
    */
   protected AttrFilter handleValueFilter(AttrFilter filter) throws NoPossibleResults {
      throw new UnsupportedOperationException("At least one variety of handleValueFilter needs to be overridden");
   }
}
