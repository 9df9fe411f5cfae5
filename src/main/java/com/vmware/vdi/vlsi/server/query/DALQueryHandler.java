/*
 * Answers queries for one DAL entity type. The constructor resolves the VMODL type from
 * serverUtil's data object class and keeps the entity definition and a DALQueryUtils for filter
 * and sort translation. Each request builds a QueryContext holding the translated AttrFilter and
 * runs setup, which by default checks for administrator privilege. It then either counts matches
 * or opens a paged DAL result wrapped in a DALQuery that is read page by page through getNext.
 * While setup, result building and post-processing run, the context is published in a thread-local
 * that subclasses read through getContext; subclasses supply buildResult.
 */
package com.vmware.vdi.vlsi.server.query;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonutils.VDILogger;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALPagedResultControls;
import com.vmware.vdi.dal.exception.SnapshotExpiredException;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.QueryIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class DALQueryHandler<T> implements QueryHandler {
   private static final VDILogger log = VDILogger.getLogger(DALQueryHandler.class);

   /**
    * Adds to the caller's context the query's current filter, which can be replaced through
    * setFilter before the store is searched, and a per-query map of extra objects keyed like
    * session objects.
    */
   public static class QueryContext extends ViewAPIContext {
      private final Map<ViewAPIContext.Key<?>, Object> queryObjects = new HashMap<ViewAPIContext.Key<?>, Object>();
      private AttrFilter filter;

      public QueryContext(ViewAPIContext ctx, AttrFilter filter) {
         super(ctx);
         this.filter = filter;
      }

      public AttrFilter getFilter() {
         return filter;
      }

      public void setFilter(AttrFilter filter) {
         this.filter = filter;
      }

      public <T> void setQueryObject(Key<T> key, T value) {
         queryObjects.put(key, value);
      }

      @SuppressWarnings("unchecked")
      public <T> T getQueryObject(Key<T> key) {
         // The unchecked cast relies on setQueryObject having stored a value of the key's type; a
         // key never set yields null.
         return (T) queryObjects.get(key);
      }
   }

   /**
    * Used when setup signals NoPossibleResults: it reports zero remaining, no more pages and empty
    * lists, so getNext returns an empty page without touching the store.
    */
   private static class EmptyDALPagedResult implements DALObjectStore.DALPagedResult {
      @Override
      public Integer remainingCount() {
         return 0;
      }

      @Override
      public boolean hasMore() {
         return false;
      }

      @Override
      public List<DALObjectStore.DALPartialObject> next(int pageSize) {
         return Collections.<DALObjectStore.DALPartialObject> emptyList();
      }

      @Override
      public void close() {
      }

      @Override
      public Iterator<DALObjectStore.DALPartialObject> iterator() {
         return Collections.emptyIterator();
      }
   };

   /**
    * Checked signal that the query can match nothing; this class turns it into an empty paged
    * result or a count of zero.
    */
   public static class NoPossibleResults extends Exception {
      private static final long serialVersionUID = 1L;
   }

   /**
    * One shared instance is enough because it holds no state and its close does nothing.
    */
   private static final DALObjectStore.DALPagedResult EMPTY_RESULT = new EmptyDALPagedResult();

   /**
    * Keeps the context, open paged result, page size and running offset across successive getNext
    * calls until close.
    */
   private class DALQuery implements Query {
      private final QueryContext ctx;
      private final QueryIdX queryId;
      private final DALObjectStore.DALPagedResult pagedResult;
      private final int pageSize;
      private int startingOffset;

      public DALQuery(Query.Definition queryDef) {
         ctx = DALQueryHandler.this.createQueryContext(queryDef);
         DALObjectStore objectStore = null;

         try {
            // The context is visible to getContext only during setup, and the finally clears it
            // even on failure so it does not remain on this thread for later work.
            queryContext.set(ctx);
            queryId = new QueryIdX(entityType.getWsdlName());
            pageSize = queryDef.maxPageSize;
            startingOffset = queryDef.startingOffset;

            try {
               setup(ctx);
            } catch (NoPossibleResults npr) {
               // pagedResult is final and must be set on every path, so the empty result is
               // assigned here and the store is never searched.
               pagedResult = EMPTY_RESULT;
               return;
            }

            DALContext dalContext = ctx.getDALContext();
            objectStore = entityDefinition.getObjectStore(dalContext);

            DALPagedResultControls controls = new DALPagedResultControls();
            // A limit of zero means unlimited and is passed as null, so limit 0 gives null and
            // limit 50 gives 50.
            controls.setLimit(queryDef.limit == 0 ? null : queryDef.limit);
            controls.setStartingOffset(queryDef.startingOffset);
            controls.setSortAttribute(queryUtils.getSortByAttrDefn(queryDef.sortBy));
            controls.setSortDescending(queryDef.sortDescending);

            pagedResult = objectStore.filter(ctx.getFilter(), controls);
         } finally {
            queryContext.remove();
            objectStore = null;
         }
      }

      @Override
      public QueryIdX getQueryId() {
         return queryId;
      }

      @Override
      public Results getNext() {
         log.debug("GetNext: %s", entityType);

         try {
            // Republished for this call because the constructor's finally cleared it, and
            // buildResult and doPostProcessing may read it through getContext.
            queryContext.set(ctx);

            Results results = new Results();
            results.results = new ArrayList<>();
            results.startingOffset = startingOffset;

            // When nothing is left the page is empty, but remainingCount is still filled below.
            if (pagedResult.hasMore()) {
               try {
                  List<DALObjectStore.DALPartialObject> pos = pagedResult.next(pageSize);
                  for (DALObjectStore.DALPartialObject po : pos) {
                     try {
                        T result = buildResult(ctx, po);
                        // A null from buildResult skips the object, and the offset advances only
                        // by the results kept; for example, a page of 10 with 2 nulls moves the
                        // offset by 8.
                        if (result != null) {
                           results.results.add(result);
                        }
                     } catch (Throwable t) {
                        // The object ID is logged, then the failure is rethrown, which aborts the
                        // whole page.
                        log.debug("Failed to build result for object '%s'", po.getObjectId());
                        throw t;
                     }
                  }
               } catch (SnapshotExpiredException e) {
                  // An expired DAL snapshot is reported as an entity-not-found fault on this
                  // query's ID.
                  throw FaultUtil.createEntityNotFound(queryId, "Query has expired");
               }
            }

            results.remainingCount = pagedResult.remainingCount();

            // Update the starting offset
            startingOffset += results.results.size();

            // Perform any extra processing which is required for this query type.
            doPostProcessing(ctx, results);

            return results;
         } finally {
            queryContext.remove();
         }
      }

      @Override
      public void close() {
         pagedResult.close();
      }
   }

   /**
    * Static, so all handler instances share one slot per thread.
    */
   private static final ThreadLocal<QueryContext> queryContext = new ThreadLocal<QueryContext>();

   private final VmodlType entityType;
   private final DALEntityDefinition entityDefinition;
   private final DALQueryUtils queryUtils;

   public DALQueryHandler(ServerUtil<T> serverUtil, DALEntityDefinition entityDefinition) {
      this.entityType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(serverUtil.getDataObjectClass());
      this.entityDefinition = entityDefinition;
      this.queryUtils = new DALQueryUtils(entityDefinition, serverUtil);
   }

   @Override
   public Class<?> getQueryObjectClass() {
      return entityType.getTypeClass();
   }

   @Override
   public VmodlType getQueryEntityType() {
      return entityType;
   }

   private QueryContext createQueryContext(Query.Definition queryDef) {
      return new QueryContext(queryDef.ctx, queryUtils.buildAttrFilter(queryDef.filter));
   }

   @Override
   public int getCount(Query.Definition queryDef) {
      log.debug("GetCount: %s", entityType);
      QueryContext ctx = createQueryContext(queryDef);
      try {
         setup(ctx);
      } catch (NoPossibleResults npr) {
         return 0;
      }

      DALContext dalContext = ctx.getDALContext();
      DALObjectStore objectStore = entityDefinition.getObjectStore(dalContext);

      int count = objectStore.countWithFilter(ctx.getFilter());
      // The offset is subtracted and clamped at zero, then capped by a nonzero limit: 120 matches
      // with offset 100 and limit 50 give 20, and offset 150 gives 0.
      count = Math.max(0, count - queryDef.startingOffset);
      if (queryDef.limit != 0) {
         count = Math.min(queryDef.limit, count);
      }

      objectStore = null;

      return count;
   }

   @Override
   public Query.Results query(Query.Definition queryDef) {
      log.debug("Query: %s", entityType);

      // A one-shot query returns its first page and closes the paged result, so nothing is kept
      // for later getNext calls.
      try (DALQuery query = new DALQuery(queryDef)) {
         return query.getNext();
      }
   }

   @Override
   public Query createQuery(Query.Definition queryDef) {
      log.debug("CreateQuery: %s", entityType);
      // Returns an open query whose paged result is released only when close is called.
      return new DALQuery(queryDef);
   }

   protected void setup(QueryContext ctx) throws NoPossibleResults {
      AdminPrivilege requiredPrivilege = AdminPrivilege.ADMINISTRATOR;
      // Fails with a fault naming the query type when the caller lacks administrator privilege; an
      // override that does not call this method drops the check.
      PermissionUtil.enforcePrivilege(ctx, requiredPrivilege, "Insufficient privilege for query type '%s'", entityType.getWsdlName());
   }

   /**
    * Converts one partial object to a result; returning null leaves that object out of the page.
    */
   protected abstract T buildResult(QueryContext ctx, DALObjectStore.DALPartialObject po);

   /**
    * Called after each page is filled and the offset advanced; the default does nothing.
    */
   protected void doPostProcessing(ViewAPIContext ctx, Query.Results results) {
   }

   protected static QueryContext getContext() {
      // Returns null outside the windows in which a DALQuery has published its context.
      return queryContext.get();
   }
}
