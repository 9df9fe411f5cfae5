package com.vmware.daas.cloneprep.vcsubsystem;

/*
 * A model class to store the info regarding the VcTask, the status of the callback  and the Vc Task result.
 * 
 */

public class VcTaskCallbackResult {

   private VcTaskCompletionCallback vcTaskCb;
   /**
    * taskStatus and result are package-private; VcTaskCallbackManager reads them directly rather
    * than through the getters.
    */
   VcTaskStatus taskStatus;

   public VcTaskCallbackResult(VcTaskCompletionCallback vcTaskCb, VcTaskStatus taskStatus,
                          Object result) {
      this.vcTaskCb = vcTaskCb;
      this.taskStatus = taskStatus;
      this.result = result;
   }

   Object result=null;

   public VcTaskCompletionCallback getVcTaskCb() {
      return vcTaskCb;
   }

   public VcTaskStatus getTaskStatus() {
      return taskStatus;
   }

   public Object getResult() {
      return result;
   }
}
