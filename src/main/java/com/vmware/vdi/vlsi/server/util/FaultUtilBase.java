/*
 * Builds VMODL fault objects for server code to throw or return, and logs each one as it is made.
 * Most factories check their inputs, expand a printf-style format with String.format, log the text
 * at error level and copy it into both message and errorMessage of a new fault. The WithErrorCode
 * variants, with one exception, put a "{#code#} " marker in front of the format and then delegate
 * to the plain factory, so the marker ends up inside the message text. Arbitrary throwables are
 * turned into UnexpectedFault, either directly or through setExceptionInFuture and the
 * partial-failure builder, and vmodlNormalize strips NUL characters from the cause text. The class
 * keeps no mutable state, only a logger and a shared VMODL type map.
 */
package com.vmware.vdi.vlsi.server.util;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityAlreadyExists;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityInUse;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidArgument;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidCredentials;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidDomainCredentials;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidLicense;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidQuery;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidRequest;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidState;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidType;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.fault.UnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.fault.ViewRuntimeFault;
import com.vmware.vdi.vlsi.binding.vdi.fault.ViewServerFault;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.error.ErrorAttribute;
import com.vmware.vdi.vlsi.error.ErrorCode;
import com.vmware.vdi.vlsi.error.SpecifiedError;
import com.vmware.vdi.vlsi.server.entity.ADDomainIdX;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Holds only static factories and helpers, so every method can be called without an instance.
 */
public class FaultUtilBase {
   private static final Logger log = Logger.getLogger(FaultUtilBase.class);
   /**
    * Resolves Java classes to VMODL types; createInvalidType uses it to turn the expected class
    * into its WSDL type name.
    */
   protected static final VmodlTypeMap TYPE_MAP = VmodlTypeMap.Factory.getTypeMap();

   /**
    * Protected, so outside this package only subclasses can call it.
    */
   protected FaultUtilBase() {
   }

   /**
    * Wraps any throwable as an UnexpectedFault that carries the formatted message, a NUL-free
    * cause string and the stack frames, plus the error code and attributes when the cause is a
    * SpecifiedError. A null cause is replaced by an IllegalArgumentException, so the rest of the
    * method always has a throwable to describe.
    */
   public static UnexpectedFault createUnexpectedFault(Throwable cause,
                                                       String messageFormat,
                                                       Object... args) {
      if (cause == null) {
         cause = new IllegalArgumentException("Unexpected fault cause cannot be null");
      }

      // NullPointerExceptions get a fixed generic fault instead: format and args are ignored, the
      // cause is logged only at debug level, and no stack trace or error code is attached.
      if (cause instanceof NullPointerException) {
         log.debug("Program error has occurred: ", cause);
         UnexpectedFault fault = new UnexpectedFault();
         fault.setMessage("An internal error has occurred.");
         fault.setErrorMessage("Please contact administrator for further assistance.");
         fault.setCauseString("Internal error has occurred.");
         return fault;
      }
      // The message is formatted once and reused for the log line and both message fields; error
      // level gets only cause.toString(), while the full stack trace goes to debug.
      String msg = String.format(messageFormat, args);
      String logMsg = String.format("UnexpectedFault: %s", msg);
      log.error(logMsg + ": " + cause);
      log.debug(logMsg, cause);

      UnexpectedFault fault = new UnexpectedFault();
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      fault.setCauseString(vmodlNormalize(cause.toString()));
      // Error code and attributes are copied only when the SpecifiedError has a non-null code;
      // null or empty attributes leave the fault's attribute array unset.
      if (cause instanceof SpecifiedError) {
         SpecifiedError specCause = (SpecifiedError)cause;
         ErrorCode errorCode = specCause.getErrorCode();
         if (errorCode != null) {
            fault.setErrorCode(errorCode.name());
            Map<ErrorAttribute, Object> attributes = specCause.getErrorAttributes();
            if (attributes != null && attributes.size() != 0) {
               MapEntry[] attributesArray = new MapEntry[attributes.size()];
               int i = 0;
               // Each key becomes its enum name, so an entry with key A and value 5 becomes
               // MapEntry("A", 5); the array is filled in the map's iteration order.
               for (Map.Entry<ErrorAttribute, Object> entry : attributes.entrySet()) {
                  attributesArray[i++] = new MapEntry(entry.getKey().name(), entry.getValue());
               }
               fault.setErrorAttributes(attributesArray);
            }
         }
      }

      // Each frame is normalized in place before the array is attached, so no frame text carries a
      // NUL character into the fault.
      String[] stackFrames = ExceptionUtils.getStackFrames(cause);
      for (int i=0; i<stackFrames.length; i++) {
         stackFrames[i] = vmodlNormalize(stackFrames[i]);
      }
      fault.setCauseStackTrace(stackFrames);
      return fault;
   }

   /**
    * Builds an UnexpectedFault from a message alone, with no cause string, stack trace or error
    * code. Throws IllegalArgumentException when the format is null or empty.
    */
   public static UnexpectedFault createUnexpectedFault(String messageFormat,
                                                       Object... args) {

      if (StringUtils.isEmpty(messageFormat)) {
         throw new IllegalArgumentException("messageFormat cannot be empty.");
      }

      String msg = String.format(messageFormat, args);
      String logMsg = String.format("UnexpectedFault: %s", msg);
      log.error(logMsg);

      UnexpectedFault fault = new UnexpectedFault();
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      return fault;
   }

   /**
    * Gives the same result as createUnexpectedFaultWithErrorCode(String, String, Object...): the
    * code goes into the fault's errorCode field and is not prefixed into the message.
    */
   @Deprecated
   public static UnexpectedFault createUnexpectedFault(String errorCode,
                                                       String messageFormat,
                                                       Object... args) {
      UnexpectedFault fault = createUnexpectedFault(messageFormat, args);
      fault.setErrorCode(errorCode);

      return fault;
   }

   /**
    * The code is set after the message-only factory has already logged, so the log line does not
    * contain the code.
    */
   public static UnexpectedFault createUnexpectedFaultWithErrorCode(String errorCode,
                                                                    String messageFormat,
                                                                    Object... args) {
      UnexpectedFault fault = createUnexpectedFault(messageFormat, args);
      fault.setErrorCode(errorCode);

      return fault;
   }


   /**
    * Like createUnexpectedFault(Throwable, ...) but with a caller-supplied error code, and without
    * the NullPointerException case, the stack frames or the SpecifiedError attributes.
    */
   public static UnexpectedFault createUnexpectedFaultWithErrorCode(Throwable cause,
                                                       String errorCode,
                                                       String messageFormat,
                                                       Object... args) {
      if (cause == null) {
         cause = new IllegalArgumentException("Unexpected fault cause cannot be null");
      }

      String msg = String.format(messageFormat, args);
      String logMsg = String.format("UnexpectedFault: %s", msg);
      log.error(logMsg + ": " + cause);
      log.debug(logMsg, cause);

      // The base fault comes from the message-only factory, which also rejects an empty format and
      // writes its own error log line; the setters below then overwrite and extend it.
      UnexpectedFault fault = createUnexpectedFault(messageFormat, args);
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      fault.setCauseString(vmodlNormalize(cause.toString()));
      fault.setErrorCode(errorCode);

      return fault;

   }


   /**
    * Reports a batch in which only some items succeeded; resultOrExceptions holds, per item and in
    * order, either its result or the Throwable it failed with. successCount is stored as given and
    * is not checked against the list.
    */
   public static PartialFailureFault createPartialFailureFault(int successCount,
                                                               List<Object> resultOrExceptions,
                                                               String messageFormat,
                                                               Object... args) {
      String msg = String.format(messageFormat, args);
      String logMsg = String.format("PartialFailureFault(successCount: %d of %d): %s",
                                    successCount, resultOrExceptions.size(), msg);
      log.error(logMsg);

      // One result slot per input item, so resultCount below always equals the list size.
      PartialFailureFault.PartialFailureFaultResult[] partialFailures =
            new PartialFailureFault.PartialFailureFaultResult[resultOrExceptions.size()];

      for (int i = 0; i < partialFailures.length; i++) {
         Object o = resultOrExceptions.get(i);
         if (o instanceof Throwable) {
            Throwable e = (Throwable) o;
            log.error(" PartialFailureFault[" + i + "] : " + e.getMessage());
            // VMODL faults pass through unchanged, and any other throwable is wrapped as an
            // UnexpectedFault, which also logs it. For example, [r0, an IOException, an
            // InvalidArgument] gives the fault/result pairs (null, r0), (UnexpectedFault, null),
            // (InvalidArgument, null).
            if (e instanceof MethodFault || e instanceof RuntimeFault) {
               partialFailures[i] = new PartialFailureFault.PartialFailureFaultResult((Exception)o, null);
            }
            else {
               partialFailures[i] = new PartialFailureFault.PartialFailureFaultResult(createUnexpectedFault(e,"Unexpected partial failure"), null);
            }
         }
         else {
            // Any entry that is not a Throwable, null included, is stored as a successful result
            // with no fault.
            partialFailures[i] = new PartialFailureFault.PartialFailureFaultResult(null, o);
         }
      }

      PartialFailureFault fault = new PartialFailureFault();
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      fault.setResultCount(partialFailures.length);
      fault.setSuccessCount(successCount);
      fault.setResults(partialFailures);
      return fault;
   }

   /**
    * Creates an InvalidRequest from a non-empty format and its arguments.
    */
   public static InvalidRequest createInvalidRequest(String messageFormat,
                                                     Object... args) {
      if (StringUtils.isEmpty(messageFormat)) {
         throw new IllegalArgumentException("messageFormat cannot be empty.");
      }

      String msg = String.format(messageFormat, args);
      String logMsg = String.format("InvalidRequest: %s", msg);
      log.error(logMsg);

      InvalidRequest fault = new InvalidRequest();
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      return fault;
   }

   /**
    * A non-null code goes in front of the format before delegating: code E1 with format "Pool %s
    * busy" and argument p1 gives the message "{#E1#} Pool p1 busy". A null code leaves the format
    * as it is.
    */
   public static InvalidRequest createInvalidRequestWithErrorCode(String errorCode,
                                                                  String messageFormat,
                                                                  Object... args) {

      if (errorCode != null) {
         messageFormat = "{#" + errorCode + "#} " + messageFormat;
      }
      return createInvalidRequest(messageFormat, args);
   }

   /**
    * Uses the cause's getMessage() for both message fields and logs the whole throwable. A null
    * cause is swapped for an IllegalArgumentException, whose message then becomes the fault text.
    */
   public static InvalidRequest createInvalidRequest(Throwable cause) {
      if (cause == null) {
         cause = new IllegalArgumentException("Invalid Request cause cannot be null");
      }

      String logMsg = String.format("Invalid Request: %s", cause.getMessage());
      log.error(logMsg, cause);

      InvalidRequest fault = new InvalidRequest();
      fault.setMessage(cause.getMessage());
      fault.setErrorMessage(cause.getMessage());
      return fault;
   }

   /**
    * The entity id is optional here: a null id is accepted and is stored as null in the fault.
    */
   public static InvalidState createInvalidState(EntityId id,
                                                 String messageFormat,
                                                 Object... args) {
      if (StringUtils.isEmpty(messageFormat)) {
         throw new IllegalArgumentException("messageFormat cannot be empty.");
      }

      String msg = String.format(messageFormat, args);

      // With an id whose getId() is x, the log reads "InvalidState(id: x): msg"; with no id it
      // reads "InvalidState: msg".
      String params = (id == null)? "" : String.format("(id: %s)", id.getId());

      String logMsg = String.format("InvalidState%s: %s", params, msg);
      log.error(logMsg);

      InvalidState fault = new InvalidState();
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      fault.setId(id);
      return fault;
   }

   /**
    * Convenience overload with no entity id.
    */
   public static InvalidState createInvalidState(String messageFormat,
                                                 Object... args) {
      return createInvalidState(null, messageFormat, args);
   }

   /**
    * Puts the same {#code#} marker in front of the format as the other WithErrorCode factories;
    * the id may still be null.
    */
   public static InvalidState createInvalidStateWithErrorCode(String errorCode,
                                                              EntityId id,
                                                              String messageFormat,
                                                              Object... args) {
      if (errorCode != null) {
         messageFormat = "{#" + errorCode + "#} " + messageFormat;
      }
      return createInvalidState(id, messageFormat, args);
   }

   /**
    * Creates an InvalidQuery from a non-empty format and logs the message at error level.
    */
   public static InvalidQuery createInvalidQuery(String messageFormat,
                                                 Object... args) {
      if (StringUtils.isEmpty(messageFormat)) {
         throw new IllegalArgumentException("messageFormat cannot be empty.");
      }

      String msg = String.format(messageFormat, args);
      String logMsg = String.format("InvalidQuery: %s", msg);
      log.error(logMsg);

      InvalidQuery fault = new InvalidQuery();
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      return fault;
   }

   /**
    * Needs a non-empty format and parameter name and a class known to the VMODL type map. The
    * fault records the parameter and the expected type's WSDL name, not the Java class name.
    */
   public static InvalidType createInvalidType(String parameterName,
                                               Class<?> expectedType,
                                               String messageFormat,
                                               Object... args) {
      if (StringUtils.isEmpty(messageFormat)) {
         throw new IllegalArgumentException("messageFormat cannot be empty.");
      }

      if (StringUtils.isEmpty(parameterName)) {
         throw new IllegalArgumentException("parameterName cannot be empty.");
      }

      if (expectedType == null) {
         throw new IllegalArgumentException("expectedType cannot be empty.");
      }
      // A class with no VMODL mapping is rejected here, before any message is formatted or logged.
      VmodlType vmodlType = TYPE_MAP.getVmodlType(expectedType);
      if (vmodlType == null) {
         throw new IllegalArgumentException("expectedType must be a vmodl type.");
      }
      String expectedTypeString = vmodlType.getWsdlName();

      String msg = String.format(messageFormat, args);
      String logMsg = String.format("InvalidType(parameter: %s, expected type: %s): %s",
                                    parameterName, expectedTypeString, msg);
      log.error(logMsg);

      InvalidType fault = new InvalidType();
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      fault.setParameterName(parameterName);
      fault.setExpectedType(expectedTypeString);
      return fault;
   }

   /**
    * A non-null code is prefixed into the format, as in createInvalidRequestWithErrorCode; the
    * parameter name is still checked by the delegate.
    */
   public static InvalidArgument createInvalidArgumentWithErrorCode(String errorCode,
                                                                    String parameterName,
                                                                    String messageFormat,
                                                                    Object... args) {
      if(errorCode != null) {
         messageFormat = "{#" + errorCode + "#} " + messageFormat;
      }
      return createInvalidArgument(parameterName, messageFormat, args);
   }

   /**
    * Both the format and the parameter name must be non-empty; the name is copied into the fault's
    * parameterName.
    */
   public static InvalidArgument createInvalidArgument(String parameterName,
                                                       String messageFormat,
                                                       Object... args) {
      if (StringUtils.isEmpty(messageFormat)) {
         throw new IllegalArgumentException("messageFormat cannot be empty.");
      }

      if (StringUtils.isEmpty(parameterName)) {
         throw new IllegalArgumentException("parameterName cannot be empty.");
      }

      String msg = String.format(messageFormat, args);
      String logMsg = String.format("InvalidArgument(parameter: %s): %s", parameterName, msg);
      log.error(logMsg);

      InvalidArgument fault = new InvalidArgument();
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      fault.setParameterName(parameterName);
      return fault;
   }

   /**
    * Uses the CName's cname() string as the parameter name; a null CName throws
    * NullPointerException before any checks run.
    */
   public static InvalidArgument createInvalidArgument(CName<?> parameterCName,
                                                       String messageFormat,
                                                       Object... args) {
      return createInvalidArgument(parameterCName.cname(), messageFormat, args);
   }

   /**
    * Takes the error code directly, but a non-null code is only prefixed into the message; the
    * fault's errorCode field is left unset. The empty-format check runs before the prefix is
    * added, so a code cannot make an empty format pass.
    */
   public static InvalidLicense createInvalidLicense(String errorCode,String messageFormat,
                                                     Object... args) {
      if (StringUtils.isEmpty(messageFormat)) {
         throw new IllegalArgumentException("messageFormat cannot be empty.");
      }

      if (errorCode != null) {
         messageFormat = "{#" + errorCode + "#} " + messageFormat;
      }

      String msg = String.format(messageFormat, args);
      String logMsg = String.format("InvalidLicense: %s", msg);
      log.error(logMsg);

      InvalidLicense fault = new InvalidLicense();
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      return fault;
   }

   /**
    * The entity id is required here and is checked before the format; its getId() goes into the
    * log line and the id itself is stored in the fault.
    */
   public static EntityNotFound createEntityNotFound(EntityId entityId,
                                                     String messageFormat,
                                                     Object... args) {
      if (entityId == null) {
         throw new IllegalArgumentException("entityId cannot be null.");
      }

      if (StringUtils.isEmpty(messageFormat)) {
         throw new IllegalArgumentException("messageFormat cannot be empty.");
      }

      String msg = String.format(messageFormat, args);
      String logMsg = String.format("EntityNotFound(entityId: %s): %s",
                                    entityId.getId(), msg);
      log.error(logMsg);

      EntityNotFound fault = new EntityNotFound();
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      fault.setId(entityId);
      return fault;
   }

   /**
    * Prefixes the code marker and then applies the same checks as createEntityNotFound.
    */
   public static EntityNotFound createEntityNotFoundWithErrorCode(String errorCode,
                                                                  EntityId entityId,
                                                                  String messageFormat,
                                                                  Object... args) {
      if (errorCode != null) {
         messageFormat = "{#" + errorCode + "#} " + messageFormat;
      }
      return createEntityNotFound(entityId, messageFormat, args);
   }

   /**
    * Same checks and log layout as createEntityNotFound, but builds an EntityAlreadyExists.
    */
   public static EntityAlreadyExists createEntityAlreadyExists(EntityId entityId,
                                                     String messageFormat,
                                                     Object... args) {
      if (entityId == null) {
         throw new IllegalArgumentException("entityId cannot be null.");
      }

      if (StringUtils.isEmpty(messageFormat)) {
         throw new IllegalArgumentException("messageFormat cannot be empty.");
      }

      String msg = String.format(messageFormat, args);
      String logMsg = String.format("EntityAlreadyExists(entityId: %s): %s",
                                    entityId.getId(), msg);
      log.error(logMsg);

      EntityAlreadyExists fault = new EntityAlreadyExists();
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      fault.setId(entityId);
      return fault;
   }

   public static EntityAlreadyExists createEntityAlreadyExistsWithErrorCode(String errorCode,
                                                                            EntityId entityId,
                                                                            String messageFormat,
                                                                            Object... args) {
      if (errorCode != null) {
         messageFormat = "{#" + errorCode + "#} " + messageFormat;
      }
      return createEntityAlreadyExists(entityId, messageFormat, args);
   }


   /**
    * Generic server fault that carries only the formatted message.
    */
   public static ViewServerFault createViewServerFault(String messageFormat,
                                                       Object... args) {
      if (StringUtils.isEmpty(messageFormat)) {
         throw new IllegalArgumentException("messageFormat cannot be empty.");
      }

      String msg = String.format(messageFormat, args);
      String logMsg = String.format("ViewServerFault: %s", msg);
      log.error(logMsg);

      ViewServerFault fault = new ViewServerFault();
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      return fault;
   }

   /**
    * Built the same way as createViewServerFault, but returns a ViewRuntimeFault.
    */
   public static ViewRuntimeFault createViewRuntimeFault(String messageFormat,
                                                         Object... args) {
      if (StringUtils.isEmpty(messageFormat)) {
         throw new IllegalArgumentException("messageFormat cannot be empty.");
      }

      String msg = String.format(messageFormat, args);
      String logMsg = String.format("ViewRuntimeFault: %s", msg);
      log.error(logMsg);

      ViewRuntimeFault fault = new ViewRuntimeFault();
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      return fault;
   }

   /**
    * Records both the entity that is in use and each entity that uses it.
    */
   public static EntityInUse createEntityInUse(EntityId entityId,
                                               Collection<? extends EntityId> usedByEntityIds,
                                               String messageFormat,
                                               Object... args) {
      if (entityId == null) {
         throw new IllegalArgumentException("entityId cannot be null.");
      }
      // The user collection must be non-null, non-empty and free of null elements. The single-user
      // overload relies on this check, so a null user id passed there also ends in
      // IllegalArgumentException.
      if (usedByEntityIds == null || usedByEntityIds.size() == 0 || usedByEntityIds.contains(null)) {
         throw new IllegalArgumentException("usedByEntityIds cannot be null or empty.");
      }

      if (StringUtils.isEmpty(messageFormat)) {
         throw new IllegalArgumentException("messageFormat cannot be empty.");
      }

      String msg = String.format(messageFormat, args);
      String logMsg = String.format("EntityInUse(entityId: %s): %s",
                                    entityId.getId(), msg);
      log.error(logMsg);

      EntityInUse fault = new EntityInUse();
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      fault.setId(entityId);
      // The collection is copied into a new EntityId array in iteration order, so later changes to
      // the collection do not reach the fault.
      fault.setUsedBy(usedByEntityIds.toArray(new EntityId[usedByEntityIds.size()]));
      return fault;
   }

   /**
    * Wraps the single user id in a one-element list and delegates.
    */
   public static EntityInUse createEntityInUse(EntityId entityId,
                                               EntityId usedByEntityId,
                                               String messageFormat,
                                               Object... args) {
      return createEntityInUse(entityId, Collections.singletonList(usedByEntityId),
                               messageFormat, args);
   }

   public static EntityInUse createEntityInUseWithErrorCode(String errorCode,
                                                            EntityId entityId,
                                                            Collection<? extends EntityId> usedByEntityIds,
                                                            String messageFormat,
                                                            Object... args) {
      if (errorCode != null) {
         messageFormat = "{#" + errorCode + "#} " + messageFormat;
      }
      return createEntityInUse(entityId, usedByEntityIds, messageFormat, args);
   }

   /**
    * Only the format is checked; every other argument may be null, and a null entity id shows in
    * the log as "none".
    */
   public static InvalidDomainCredentials createInvalidDomainCredentials(EntityId entityId,
                                                                         String domainSID,
                                                                         String netbiosDomainName,
                                                                         String dnsDomainName,
                                                                         String messageFormat,
                                                                         Object... args) {
      if (StringUtils.isEmpty(messageFormat)) {
         throw new IllegalArgumentException("messageFormat cannot be empty.");
      }

      String msg = String.format(messageFormat, args);
      String logMsg = String.format("InvalidDomainCredentials(entityId: %s): %s",
                                    (entityId == null) ? "none" : entityId.getId(), msg);
      log.error(logMsg);

      InvalidDomainCredentials fault = new InvalidDomainCredentials();
      fault.setMessage(msg);
      fault.setErrorMessage(msg);
      fault.setId(entityId);
      // The domain SID is wrapped in an ADDomainIdX only when present; a null SID leaves the
      // domain null.
      fault.setDomain((domainSID == null) ? null : new ADDomainIdX(domainSID));
      fault.setNetbiosDomainName(netbiosDomainName);
      fault.setDnsDomainName(dnsDomainName);
      return fault;
   }

   /**
    * Builds the fault with no formatting, checks or logging: the message is stored as given and
    * errorMessage is not set, unlike the other factories.
    */
   public static InvalidCredentials createInvalidCredentialsFault(String errorCode, String message,
                                                     MapEntry[] map) {
      InvalidCredentials fault = new InvalidCredentials();
      fault.setErrorCode(errorCode);
      fault.setMessage(message);
      fault.setErrorAttributes(map);

      return fault;
   }

   /**
    * Overload with no error attributes; it passes null for the map.
    */
   public static InvalidCredentials createInvalidCredentialsFault(String errorCode, String message) {
      return createInvalidCredentialsFault(errorCode, message, null);
   }

   /**
    * Completes a future with a failure. VMODL faults are set as they are, and any other throwable
    * is first wrapped as an UnexpectedFault, which also logs it. A null throwable takes the
    * wrapping branch, where createUnexpectedFault substitutes an IllegalArgumentException cause.
    */
   public static void setExceptionInFuture(Future<?> f, Throwable t) {
      if (t instanceof MethodFault || t instanceof RuntimeFault) {
         f.setException((Exception) t);
      } else {
         f.setException(createUnexpectedFault(t, "Encountered unexpected error during execution"));
      }
   }

   /**
    * Removes every NUL character and returns null unchanged; applied to cause strings and stack
    * frames before they are stored in faults.
    */
   public static String vmodlNormalize(String string) {
      return string == null ? null : string.replace("\0", "");
   }
}
