package com.vmware.daas.cloneprep.vcsubsystem;

/**
 * Base class for task completion callbacks that wrap another
 * task completion callback.
 *
 */
abstract class AbstractVcTaskCompletionCallback implements VcTaskCompletionCallback {

   /**
    * Constructor.
    * @param taskCb VcTaskCompletionCallback
    */
   AbstractVcTaskCompletionCallback(final VcTaskCompletionCallback taskCb) {
      super();
      // Stored without a null check; subclasses delegate to this wrapped callback.
      vcTaskCb = taskCb;
   }

   /**
    * Task callback.
    */
   VcTaskCompletionCallback vcTaskCb;
}
