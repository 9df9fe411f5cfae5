/*
 * Translates internal exceptions into the ClonePrepFault types the service returns, with narrower
 * helpers for Active Directory and initialization faults. Each converter passes an existing fault
 * of the target type through unchanged and otherwise builds a new fault from the throwable. The
 * single-argument overloads reuse the throwable's message as the fault message.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.ad.CPAdConnectionException;
import com.vmware.daas.cloneprep.ad.CPAdsEntryNotFoundException;
import com.vmware.daas.cloneprep.ad.CPAdsException;
import com.vmware.daas.cloneprep.service.AdEntryNotFoundFault;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.service.CertificateFault;
import com.vmware.daas.cloneprep.service.ClonePrepFault;
import com.vmware.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.vmware.daas.cloneprep.service.ClonePrepInvalidProgressListenerFault;
import com.vmware.daas.cloneprep.service.ClonePrepProgressTimeoutFault;
import com.vmware.daas.cloneprep.service.EntityNotFound;
import com.vmware.daas.cloneprep.service.InitializationFault;
import com.vmware.daas.cloneprep.service.UnexpectedFault;
import com.vmware.daas.cloneprep.service.VcFault;

/**
 * This utility class will convert an exception to a fault.
 */
public class FaultUtil {

   /**
    * The branches are tested in order, so a subclass must come before its parent: the timeout and
    * unexpected-result cases, both CPVcException subclasses, sit ahead of the general
    * CPVcException branch. Parameter-style faults are built from the throwable's own message
    * alone, while VC, AD, certificate, entity and unexpected faults also receive the throwable. A
    * null throwable matches no instanceof test and ends as an UnexpectedFault with the given
    * message.
    */
   public static ClonePrepFault toCPFault(final String message, final Throwable t) {
      if (t instanceof ClonePrepFault) {
         return (ClonePrepFault)t;
      } else if (t instanceof CPInvalidParameterException) {
         return new ClonePrepInvalidParamFault(t.getMessage());
      } else if ((t instanceof CPAssertException) || (t instanceof CPInternalErrorException)) {
         return new UnexpectedFault(message, t);
      } else if ((t instanceof CPRuntimeException)) {
         return new UnexpectedFault(message, t);
      } else if ((t instanceof CPAdsException) || (t instanceof CPAdConnectionException)) {
         return new AdFault(message, t);
      } else if ((t instanceof CPConfigurationException)) {
         return new ClonePrepInvalidParamFault(t.getMessage());
      } else if ((t instanceof CPContextAlreadyInitializedException)) {
         return new InitializationFault(message);
      } else if ((t instanceof CPEntityNotFoundException)) {
         return new EntityNotFound(t.getMessage(), t);
      } else if ((t instanceof CPInvalidCloneUuidException) ||
                 (t instanceof CPInvalidDatastoreException) ||
                 (t instanceof CPInvalidParentVmException)) {
         return new ClonePrepInvalidParamFault(t.getMessage());
      } else if ((t instanceof CPInvalidProgressListenerException)) {
         return new ClonePrepInvalidProgressListenerFault(t.getMessage());
      } else if ((t instanceof CPVcConfigurationException) || (t instanceof CPVcVersionException)) {
         return new ClonePrepInvalidParamFault(t.getMessage());
      } else if ((t instanceof CPVcInvalidCertificateException)) {
         return new CertificateFault(message, t);
      } else if ((t instanceof CPVcConnectionException) ||
                 (t instanceof CPVcUnexpectedResultException)) {
         return new VcFault(message, t);
      } else if ((t instanceof  CPVcTaskTimedOutException)) {
         // A task timeout becomes a progress-timeout fault carrying only the exception's message,
         // rather than the VcFault used for other VC exceptions.
         return new ClonePrepProgressTimeoutFault(t.getMessage());
      } else if ((t instanceof CPVcException)) {
         return new VcFault(message, t);
      } else if ((t instanceof CPVcSubsystemException)) {
         return new VcFault(message, t);
      } else if ((t instanceof CPVirtualDiskException)) {
         return new UnexpectedFault(message, t);
      } else {
         return new UnexpectedFault(message, t);
      }
   }

   public static ClonePrepFault toCPFault(final Throwable t) {
      // t must be non-null here, since its message is read before any type test.
      return toCPFault(t.getMessage(), t);
   }

   public static AdFault toAdFault(final String message, final Throwable t) {
      // The entry-not-found case comes first so it gets the more specific AdEntryNotFoundFault;
      // any other throwable, including null, becomes a plain AdFault.
      if (t instanceof CPAdsEntryNotFoundException) {
         return new AdEntryNotFoundFault(message, t);
      } else if (t instanceof AdFault) {
         return (AdFault)t;
      } else {
         return new AdFault(message, t);
      }
   }

   public static AdFault toAdFault(final Throwable t) {
      return toAdFault(t.getMessage(), t);
   }

   public static InitializationFault toInitializationFault(final String message, final Throwable t) {
      if (t instanceof InitializationFault) {
         return (InitializationFault)t;
      } else {
         return new InitializationFault(message, t);
      }
   }

   public static InitializationFault toInitializationFault(final Throwable t) {
      return toInitializationFault(t.getMessage(), t);
   }
}
