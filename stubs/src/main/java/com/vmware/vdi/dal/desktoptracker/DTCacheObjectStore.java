// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.desktoptracker;

import com.vmware.vdi.dal.AttrDefn;

/**
 * A desktop tracker store that also keeps the snapshot settings (how many listing snapshots, and
 * for how long) its owner pushes to it.
 */
public class DTCacheObjectStore<O> extends DTObjectStore<O> {
   private long snapshotDurationMs;
   private long numSnapshots;

   public DTCacheObjectStore(AttrDefn<String> idAttr, DTRefresher<O> refresher, DTAccessor<O> accessor,
                             DTProcessingCallbacks<O> callbacks) {
      super(idAttr, refresher, accessor, callbacks);
   }

   public long getSnapshotDurationMs() {
      return snapshotDurationMs;
   }

   public long getNumSnapshots() {
      return numSnapshots;
   }

   public synchronized void updateSessionSnapshotConfig(long snapshotDurationMs, long numSnapshots) {
      this.snapshotDurationMs = snapshotDurationMs;
      this.numSnapshots = numSnapshots;
   }
}
