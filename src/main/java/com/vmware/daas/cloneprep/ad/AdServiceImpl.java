/*
 * Exposes Active Directory operations behind a process-wide initialize/shutdown lifecycle.
 * initialize sets up ConfigManager and LdapSubsystem once, guarded by a static lock and a static
 * volatile flag, so every instance shares the same state. shutdown tears down RequestManager, the
 * LDAP client and the configuration, then clears the flag. Each directory operation builds a fresh
 * AdOperation from the caller's connection spec through AdOperationFactory and delegates to it,
 * turning a CPException into an AdFault. getAdHealth instead never throws and reports failures as
 * an UNHEALTHY status with a description.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.FaultUtil;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.ldap.LdapSubsystem;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.vmware.daas.cloneprep.service.AdEntryNotFoundFault;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.service.AdGroupSpec;
import com.vmware.daas.cloneprep.service.AdService;
import com.vmware.daas.cloneprep.service.AdServiceInitSpec;
import com.vmware.daas.cloneprep.service.AdUsersSpec;
import com.vmware.daas.cloneprep.service.InitializationFault;
import com.vmware.daas.cloneprep.service.adobject.AdGroup;
import com.vmware.daas.cloneprep.service.adobject.AdHealth;
import com.vmware.daas.cloneprep.service.adobject.AdSites;
import com.vmware.daas.cloneprep.service.adobject.AdUserList;
import com.vmware.daas.cloneprep.service.vcobject.SystemHealth;

public class AdServiceImpl implements AdService {
   private static final CPLogger logger = new CPLogger(AdServiceImpl.class);

   /**
    * Static monitor held by both initialize and shutdown, so setup and teardown cannot run at the
    * same time in any instance.
    */
   private static final Object lock = new Object();
   /**
    * Static and volatile so that the unlocked check in initialize sees a value written under the
    * lock by another thread; it becomes true only after both subsystems were initialized without
    * throwing.
    */
   private static volatile Boolean serviceInited = new Boolean(false);

   @Override
   public void initialize() throws InitializationFault {
      // Same as initializing with no spec, which hands ConfigManager a null map.
      initialize(null);
   }

   @Override
   public void initialize(AdServiceInitSpec initSpec) throws InitializationFault {
      logger.info("initialize() invoked");

      // Fast path that skips the lock; the check is repeated inside the lock because two threads
      // can both pass here before either sets the flag.
      if (serviceInited) {
         logger.info("Ad Service is already initialized.");
         return;
      }

      try {
         synchronized (lock) {
            if (serviceInited) {
               logger.info("AD Service is already initialized.");
               return;
            }

            // A null spec yields a null map rather than a NullPointerException. Config is set up
            // before the LDAP subsystem, and the flag is set only after both calls return, so if
            // either throws the flag stays false and a later initialize starts again from the
            // beginning.
            ConfigManager.initialize((initSpec == null) ? null : initSpec.initMap);
            LdapSubsystem.initialize();
            serviceInited = true;
         }
      } catch (Exception e) {
         // Any exception thrown during setup, checked or runtime, is reported as an
         // InitializationFault built by FaultUtil.
         throw FaultUtil.toInitializationFault("Failed to initialize AD service", e);
      }
   }

   @Override
   public boolean isInitialized() {
      return serviceInited;
   }

   @Override
   public void shutdown() {
      logger.info("shutdown() invoked for AD service");
      try {
         // Takes the same lock as initialize so teardown cannot interleave with setup.
         synchronized (lock) {
            if (!serviceInited) {
               logger.info("AD Service is not initialized.");
               return;
            }

            // Teardown order is request handling first, then the LDAP client, then the
            // configuration; an exception at any step skips the remaining steps and is only
            // logged, never rethrown to the caller.
            RequestManager.teardown();
            LdapSubsystem.getLdapClient().shutdown();
            ConfigManager.clear();
            logger.info("AD Service shutdown successfully.");
         }
      } catch (Exception e) {
         logger.error("Error shutting down the AD service", e);
      } finally {
         // Runs on every path, including the not-initialized return and a failed teardown, so
         // after shutdown returns the flag is false and initialize will run its full setup again.
         serviceInited = false;
      }
   }

   @Override
   public void validateAdConnection(AdConnectionSpec adConnSpec, String containerDn) throws AdFault {
      try {
         AdOperation adOp = createAdOperation(adConnSpec);
         // Passes true as the second argument where getAdHealth passes false; failures surface
         // here as an AdFault instead of as a health status.
         adOp.validateAdConnection(containerDn, true);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("validateAdConnection failed", e);
      }
   }

   @Override
   public AdHealth getAdHealth(AdConnectionSpec adConnSpec, String containerDn) {
      // The result is filled in by exactly one of the success or failure branches, so callers
      // always get an object back.
      AdHealth adH = new AdHealth();
      try {
         AdOperation adOp = createAdOperation(adConnSpec);
         adOp.validateAdConnection(containerDn, false);
         adH.status = SystemHealth.HealthStatus.HEALTHY;
      } catch (CPAdConnectionException e) {
         adH.status = SystemHealth.HealthStatus.UNHEALTHY;
         // Uses the connection exception's detail text when it has one and its message otherwise.
         adH.healthDescription = (e.getDetail() == null) ? e.getMessage() : e.getDetail();
         logger.debug("Error while determining AD Health: {},", adH.healthDescription, e);
      } catch (Exception e) {
         adH.status = SystemHealth.HealthStatus.UNHEALTHY;
         // For any other failure the description comes from the cause when there is one: an
         // exception wrapping another reports the inner exception's message, and one with no cause
         // reports its own.
         adH.healthDescription = (e.getCause() != null) ? e.getCause().getMessage() : e.getMessage();
         logger.debug("Error while determining AD Health: {},", adH.healthDescription, e);
      }

      return adH;
   }

   @Override
   public String resetComputerAccountPassword(AdConnectionSpec adConnSpec, String accountName, String password)
         throws AdFault {
      try {
         AdOperation adOp = createAdOperation(adConnSpec);
         return adOp.resetComputerAccountPassword(accountName, password);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("resetComputerAccountPassword failed", e);
      }
   }

   @Override
   public String createComputerAccount(AdConnectionSpec adConnSpec, String containerRdn, String accountName,
         String password, String description) throws AdFault {
      try {
         AdOperation adOp = createAdOperation(adConnSpec);
         return adOp.createComputerAccount(containerRdn, accountName, password, description);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("createComputerAccount failed", e);
      }
   }

   @Override
   public String moveComputerAccount(AdConnectionSpec adConnSpec, String targetContainerRdn, String accountName)
         throws AdEntryNotFoundFault, AdFault {
      try {
         AdOperation adOp = createAdOperation(adConnSpec);
         return adOp.moveComputerAccount(targetContainerRdn, accountName);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("moveComputerAccount failed", e);
      }
   }

   /**
    * Overload without the Linux flag; it deletes the account as for a non-Linux VM by passing
    * false.
    */
   public void deleteComputerAccount(AdConnectionSpec adConnSpec, String accountName) throws AdFault {
      try {
         AdOperation adOp = createAdOperation(adConnSpec);
         adOp.deleteComputerAccount(accountName, false);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("deleteComputerAccount failed", e);
      }
   }

   @Override
   public void deleteComputerAccount(AdConnectionSpec adConnSpec, String accountName, boolean isLinuxVm)
         throws AdFault {
      try {
         AdOperation adOp = createAdOperation(adConnSpec);
         adOp.deleteComputerAccount(accountName, isLinuxVm);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("deleteComputerAccount failed", e);
      }
   }

   @Override
   public String resetComputerAccount(AdConnectionSpec adConnSpec, String containerRdn, String accountName,
         String password, String description) throws AdFault {
      try {
         AdOperation adOp = createAdOperation(adConnSpec);
         return adOp.resetComputerAccount(containerRdn, accountName, password, description);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("resetComputerAccount failed", e);
      }
   }

   @Override
   public boolean computerAccountExists(AdConnectionSpec adConnSpec, String containerDn, String name) throws AdFault {
      try {
         AdOperation adOp = createAdOperation(adConnSpec);
         return adOp.computerAccountExists(containerDn, name);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("computerAccountExists failed", e);
      }
   }

   public String getComputerAccountContainer(AdConnectionSpec adConnSpec, String name) throws AdFault {
      try {
         AdOperation adOp = createAdOperation(adConnSpec);
         return adOp.getComputerAccountContainer(name);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("getComputerAccountContainer failed", e);
      }
   }

   public String generateComputerAccountDomainPassword() {
      return AdOperation.generateComputerAccountDomainPassword();
   }

   @Override
   public String generateComputerAccountDomainPassword(boolean isLinuxVm) {
      return AdOperation.generateComputerAccountDomainPassword(isLinuxVm);
   }

   @Override
   public boolean validateComputerAccountName(String computerName) {
      return AdOperation.validateComputerAccountName(computerName);
   }

   /**
    * Every operation gets a new AdOperation here; nothing is cached between calls in this class.
    */
   private AdOperation createAdOperation(AdConnectionSpec adConnSpec) {
      return AdOperationFactory.create(adConnSpec);
   }

   @Override
   public AdGroup getGroupMembership(AdGroupSpec adGroupSpec) throws AdFault {
      try {
         // Checks run outermost first, so a null spec is reported before its nested connection
         // spec, container path or group name are read.
         Assert.notNull(adGroupSpec, "AdGroupSpec is null");
         Assert.notNull(adGroupSpec.adConnSpec, "AdConnectionSpec is null");
         Assert.notNull(adGroupSpec.adConnSpec.containerPath, "container path for the group must not be null");
         Assert.notNull(adGroupSpec.groupName, "AD group name must not be null");
         // The group is looked up under the container path carried in the connection spec, not
         // under a separate field of the group spec.
         return createAdOperation(adGroupSpec.adConnSpec).getUsersUnderGroup(adGroupSpec.adConnSpec.containerPath,
               adGroupSpec.groupName);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("getGroupMembership failed", e);
      }
   }

   @Override
   public AdUserList getAdUsersInfo(AdUsersSpec adUsersSpec) throws AdFault {
      try {
         Assert.notNull(adUsersSpec, "adUsersSpec is null");
         Assert.notNull(adUsersSpec.adConnSpec, "adUsersSpec AdConnectionSpec is null");
         // The user list must be non-empty as well as non-null, unlike the single-field checks
         // above.
         Assert.notNullOrEmpty(adUsersSpec.adContainerUserList,
               "adUsersSpec.adContainerUserList must not be null or empty");
         return createAdOperation(adUsersSpec.adConnSpec).getAdUsersInfo(adUsersSpec.adContainerUserList);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("getAdUsersInfo failed", e);
      }
   }
   
   @Override
   public AdSites getAdSites(AdConnectionSpec adConnSpec) throws AdFault {
      try {
         // Unlike the group and user queries, the connection spec goes to the factory without a
         // null check here.
         return createAdOperation(adConnSpec).getAdSites();
      } catch (CPException e) {
         throw FaultUtil.toAdFault("getAdSites failed", e);
      }
   }
}
