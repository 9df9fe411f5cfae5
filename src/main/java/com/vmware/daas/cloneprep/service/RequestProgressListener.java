/*
 * Receives progress snapshots and reports its notification interval and the last percentage it was
 * notified of.
 */
package com.vmware.daas.cloneprep.service;

public interface RequestProgressListener {
   int getNotificationPctInterval();

   int getLastNotificationPercentage();

   void onProgress(RequestProgress progress);
}
