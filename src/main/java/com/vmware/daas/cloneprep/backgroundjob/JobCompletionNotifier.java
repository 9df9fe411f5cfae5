/*
 * A one-shot latch: the request side calls notifyCompletion and the job waits on it with a
 * timeout.
 */
package com.vmware.daas.cloneprep.backgroundjob;

import com.vmware.daas.cloneprep.common.util.TimeSpan;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lets a background job wait until the request it started has ended.
 */
public class JobCompletionNotifier {
   private final CountDownLatch done = new CountDownLatch(1);

   public void notifyCompletion() {
      // Once the count is zero, later calls do nothing.
      done.countDown();
   }

   /**
    * @return true if the job ended within the timeout
    */
   public boolean waitForCompletion(final TimeSpan timeout) throws InterruptedException {
      // Returns true at once if already notified, and false when the timeout passes first.
      return done.await(timeout.getMilliSeconds(), TimeUnit.MILLISECONDS);
   }
}
