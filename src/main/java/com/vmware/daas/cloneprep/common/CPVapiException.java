package com.vmware.daas.cloneprep.common;

import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.AlreadyInDesiredState;
import com.vmware.vapi.std.errors.Canceled;
import com.vmware.vapi.std.errors.ConcurrentChange;
import com.vmware.vapi.std.errors.FeatureInUse;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.InvalidElementConfiguration;
import com.vmware.vapi.std.errors.InvalidElementType;
import com.vmware.vapi.std.errors.InvalidRequest;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.OperationNotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.ResourceInUse;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.TimedOut;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vapi.std.errors.UnexpectedInput;
import com.vmware.vapi.std.errors.Unsupported;

/**
 * Wraps a failure from a vAPI call and lets callers classify it without unwrapping: each is-method
 * tests whether the stored cause is an instance of one standard vAPI error type. The
 * classification looks only at the cause, so instances built with a message alone, or with a
 * message plus service URL and user name, answer false to every check. The service URL and user
 * name are recorded only by the three-argument constructor.
 */
public class CPVapiException extends CPException {
   private String userName;
   private String serviceUrl;

   public CPVapiException() {
      super();
   }

   public CPVapiException(final String message) {
      super(message);
   }

   /**
    * Leaves the cause unset, so every is-method returns false for exceptions built this way.
    */
   public CPVapiException(final String message, final String serviceUrl, final String userName) {
      super(message);
      this.serviceUrl = serviceUrl;
      this.userName = userName;
   }

   /**
    * With a message and a cause, the checks still work because they look only at getCause, not at
    * the message.
    */
   public CPVapiException(final String message, final Throwable cause) {
      super(message, cause);
   }

   /**
    * The vAPI error passed here becomes the cause that the is-methods examine.
    */
   public CPVapiException(final Throwable cause) {
      super(cause);
   }

   /**
    * instanceof is false for a null cause, so this and every check below returns false instead of
    * throwing when no cause was given.
    */
   public boolean isTimedOut() {
      return getCause() instanceof TimedOut;
   }

   public boolean isAlreadyExists() {
      return getCause() instanceof AlreadyExists;
   }

   public boolean isAlreadyInDesiredState() {
      return getCause() instanceof AlreadyInDesiredState;
   }

   public boolean isServiceUnavailable() {
      return getCause() instanceof ServiceUnavailable;
   }

   public boolean isResourceBusy() {
      return getCause() instanceof ResourceBusy;
   }

   public boolean isInvalidElementConfiguration() {
      return getCause() instanceof InvalidElementConfiguration;
   }

   public boolean isNotAllowedInCurrentState() {
      return getCause() instanceof NotAllowedInCurrentState;
   }

   /**
    * One-line checks follow the same rule as those above: true only when the cause is of the named
    * vAPI error type.
    */
   public boolean isInvalidElementType() { return getCause() instanceof InvalidElementType; }

   public boolean isInvalidRequest() { return getCause() instanceof InvalidRequest; }

   public boolean isResourceInUse() { return getCause() instanceof ResourceInUse; }

   public boolean isUnsupported() { return getCause() instanceof Unsupported; }

   public boolean isUnableToAllocateResource() { return getCause() instanceof UnableToAllocateResource; }

   public boolean isConcurrentChange() {return getCause() instanceof ConcurrentChange; }

   public boolean isOperationNotFound() {return getCause() instanceof OperationNotFound; }

   public boolean isInternalServerError() {return getCause() instanceof InternalServerError; }

   public boolean isUnauthorized() { return getCause() instanceof Unauthorized; }

   public boolean isFeatureInUse() { return getCause() instanceof FeatureInUse; }

   public boolean isInvalidArgument() { return getCause() instanceof InvalidArgument; }

   public boolean isNotFound() { return getCause() instanceof NotFound; }

   public boolean isResourceInaccessible() { return getCause() instanceof ResourceInaccessible; }

   public boolean isUnauthenticated() { return getCause() instanceof Unauthenticated; }

   public boolean isUnexpectedInput() { return getCause() instanceof UnexpectedInput; }

   public boolean isCanceled() { return getCause() instanceof Canceled; }
}
