/*
 * Holds one request's id, name and type, its single master task, and a profiling entry created
 * together with the request. assignTask may be called once and must come before
 * getMasterTaskState. done() ends the profile, marks the request completed and records when it
 * finished.
 */
package com.vmware.daas.cloneprep.request;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.Profileable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.service.RequestType;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class Request implements Profileable {
   private static final CPLogger logger = new CPLogger(Request.class);
   
   /**
    * Request variant whose type is always INTERNAL and which can only be constructed from this
    * package.
    */
   public static class InternalRequest extends Request {
      InternalRequest(String requestId, String requestName) {
         super(requestId, requestName, RequestType.INTERNAL);
      }
   }
   
   private boolean completed = false;
   /**
    * Stays -1 until done() runs, so callers can recognise an unfinished request by this value.
    */
   private long completeTimestamp = -1;
   
   private final ProfileEntry profile;
   private final String requestId;
   private final String requestName;
   private final RequestType requestType;
   private Task masterTask;
   
   Request(String requestId, String requestName, RequestType requestType) {
      this.requestId = requestId;
      this.requestName = requestName;
      this.requestType = requestType;
      
      // The profile is tagged with the request id and name here; the task id is added only when
      // assignTask runs.
      profile = new ProfileEntry(ProfileEntry.ProfileLevel.REQUEST, 
                                 ProfileEntry.ProfileBehavior.RUN_ON_CREATE);
      profile.addProfileDetail(ProfileEntry.ProfileField.REQUEST_ID, requestId);
      profile.addProfileDetail(ProfileEntry.ProfileField.REQUEST_NAME, requestName);
      
      if (logger.isDebugEnabled()) {
         logger.debug("Profile Entry created for request: " + this.requestName + " " + this.requestId);
      }
   }
   
   void assignTask(Task masterTask) {
      Assert.notNull(masterTask, "Master Task is null");
      // A second assignment trips this assertion, so a request owns exactly one master task.
      Assert.that(this.masterTask == null, "Master Task is already assigned");

      this.masterTask = masterTask;
      profile.addProfileDetail(ProfileEntry.ProfileField.TASK_ID, masterTask.getTaskId());
   }
   
   Task getMasterTask() {
      return masterTask;
   }
   
   public String getRequestId() {
      return requestId;
   }
   
   public String getRequestName() {
      return requestName;
   }
   
   public RequestType getRequestType() {
      return requestType;
   }
   
   TaskStateDo.CompletionResult getMasterTaskState() {
      // Fails the assertion if called before assignTask has run.
      Assert.notNull(masterTask, "Master Task is null");
      return masterTask.getTaskState().getResult();
   }
   
   @Override
   public ProfileEntry getProfileEntry() {
      return profile;
   }
   
   public void done() {
      completed = true;
      profile.end();
      // The finished profile is logged only when profiling and debug logging are both enabled.
      if (ProfileEntry.isEnabled() && logger.isDebugEnabled()) {
         logger.debug(profile.getProfile());
      }
      // completed is set before the timestamp, so isCompleted can already be true while
      // getCompletionTime still returns -1.
      completeTimestamp = System.currentTimeMillis();
   }
   
   public boolean isCompleted() {
      return completed;
   }
   
   public long getCompletionTime() {
      return completeTimestamp;
   }
}
