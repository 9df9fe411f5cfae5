/*
 * Exposes AD computer account, group, user, site and health operations behind a one-time setup of
 * configuration and the LDAP subsystem. Initialization and shutdown share a static lock and the
 * volatile serviceInited flag, so this state is process-wide and not per instance. Each
 * connection-based operation gets a fresh AdOperation from AdOperationFactory for the given spec,
 * delegates to it and turns CPException into AdFault. getAdHealth instead folds any failure into
 * an UNHEALTHY result, and the password and name helpers need no connection.
 */
package com.solbevo.daas.cloneprep.ad;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.FaultUtil;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.config.ConfigManager;
import com.solbevo.daas.cloneprep.ldap.LdapSubsystem;
import com.solbevo.daas.cloneprep.request.RequestManager;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.AdEntryNotFoundFault;
import com.solbevo.daas.cloneprep.service.AdFault;
import com.solbevo.daas.cloneprep.service.AdGroupSpec;
import com.solbevo.daas.cloneprep.service.AdService;
import com.solbevo.daas.cloneprep.service.AdServiceInitSpec;
import com.solbevo.daas.cloneprep.service.AdUsersSpec;
import com.solbevo.daas.cloneprep.service.InitializationFault;
import com.solbevo.daas.cloneprep.service.adobject.AdGroup;
import com.solbevo.daas.cloneprep.service.adobject.AdHealth;
import com.solbevo.daas.cloneprep.service.adobject.AdSites;
import com.solbevo.daas.cloneprep.service.adobject.AdUserList;
import com.solbevo.daas.cloneprep.service.vcobject.SystemHealth;

public class AdServiceImpl implements AdService {

   private static final CPLogger logger = new CPLogger(AdServiceImpl.class);
   /**
    * Guards both initialize and shutdown, so setup and teardown never interleave.
    */
   private static final Object lock = new Object();
   /**
    * Volatile so the unlocked read in initialize sees a value written under the lock by another
    * thread.
    */
   private static volatile Boolean serviceInited = false;

   @Override
   public void initialize() throws InitializationFault {
      // With no spec, ConfigManager is initialized with a null map.
      initialize(null);
   }

   @Override
   public void initialize(AdServiceInitSpec initSpec) throws InitializationFault {
      logger.info("initialize() invoked");
      if (serviceInited) { // In nearly all cases, avoids sync lock
         logger.info("Ad Service is already initialized.");
         return;
      }
      try {
         synchronized (lock) {
            if (serviceInited) { // now check within sync lock
               logger.info("AD Service is already initialized.");
               return;
            }
            // Configuration is set up before the LDAP subsystem; shutdown tears them down in the
            // reverse order.
            ConfigManager.initialize(initSpec == null ? null : initSpec.initMap);
            LdapSubsystem.initialize();
            // Set only after both setup steps succeed, so a failed attempt leaves it false and the
            // next call retries from the start.
            serviceInited = true;
         }
      } catch (Exception e) {
         // Any exception, runtime ones included, is reported as an InitializationFault.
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
         // Unlike initialize, there is no unlocked fast path; every call takes the lock.
         synchronized (lock) {
            if (!serviceInited) { //not initialized
               logger.info("AD Service is not initialized.");
               return;
            }

            RequestManager.teardown();
            LdapSubsystem.getLdapClient().shutdown();
            ConfigManager.clear();
            logger.info("AD Service shutdown successfully.");
         }
      } catch (Exception e) {
         logger.error("Error shutting down the AD service", e);
      } finally {
         // Cleared even when a teardown step threw, so a later initialize reruns both setup steps.
         serviceInited = false;
      }
   }

   @Override
   public void validateAdConnection(AdConfig.AdConnectionSpec adConnSpec, String containerDn) throws AdFault {
      try {
         // Passes true here, while getAdHealth runs the same check with false.
         createAdOperation(adConnSpec).validateAdConnection(containerDn, true);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("validateAdConnection failed", e);
      }
   }

   @Override
   public AdHealth getAdHealth(AdConfig.AdConnectionSpec adConnSpec, String containerDn) {
      // Never throws: success gives HEALTHY, and any exception gives UNHEALTHY with a description
      // taken from the failure.
      AdHealth adH = new AdHealth();
      try {
         createAdOperation(adConnSpec).validateAdConnection(containerDn, false);
         adH.status = SystemHealth.HealthStatus.HEALTHY;
      } catch (CPAdConnectionException e) {
         adH.status = SystemHealth.HealthStatus.UNHEALTHY;
         // A connection failure's detail is preferred, falling back to its message when the detail
         // is null.
         adH.healthDescription = e.getDetail() == null ? e.getMessage() : e.getDetail();
         logger.debug("Error while determining AD Health: {},", adH.healthDescription, e);
      } catch (Exception e) {
         adH.status = SystemHealth.HealthStatus.UNHEALTHY;
         // For other failures the cause's message is used when there is a cause, otherwise the
         // exception's own message.
         adH.healthDescription = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
         logger.debug("Error while determining AD Health: {},", adH.healthDescription, e);
      }
      return adH;
   }

   @Override
   public String resetComputerAccountPassword(AdConfig.AdConnectionSpec adConnSpec, String accountName, String password) throws AdFault {
      try {
         // Only CPException is converted to AdFault; other exceptions propagate unchanged.
         return createAdOperation(adConnSpec).resetComputerAccountPassword(accountName, password);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("resetComputerAccountPassword failed", e);
      }
   }

   @Override
   public String createComputerAccount(AdConfig.AdConnectionSpec adConnSpec, String containerRdn, String accountName,
            String password, String description) throws AdFault {
      try {
         return createAdOperation(adConnSpec).createComputerAccount(containerRdn, accountName, password, description);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("createComputerAccount failed", e);
      }
   }

   @Override
   public String moveComputerAccount(AdConfig.AdConnectionSpec adConnSpec, String targetContainerRdn, String accountName)
            throws AdEntryNotFoundFault, AdFault {
      try {
         return createAdOperation(adConnSpec).moveComputerAccount(targetContainerRdn, accountName);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("moveComputerAccount failed", e);
      }

   }

   /**
    * Two-argument form; passes false for isLinuxVm to the AdOperation.
    */
   public void deleteComputerAccount(AdConfig.AdConnectionSpec adConnSpec, String accountName) throws AdFault {
      try {
         createAdOperation(adConnSpec).deleteComputerAccount(accountName, false);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("deleteComputerAccount failed", e);
      }
   }

   @Override
   public void deleteComputerAccount(AdConfig.AdConnectionSpec adConnSpec, String accountName, boolean isLinuxVm) throws AdFault {
      try {
         createAdOperation(adConnSpec).deleteComputerAccount(accountName, isLinuxVm);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("deleteComputerAccount failed", e);
      }
   }

   @Override
   public String resetComputerAccount(AdConfig.AdConnectionSpec adConnSpec, String containerRdn, String accountName,
            String password, String description) throws AdFault {  
      try {
         return createAdOperation(adConnSpec).resetComputerAccount(containerRdn, accountName, password, description);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("resetComputerAccount failed", e);
      }
   }

   @Override
   public boolean computerAccountExists(AdConfig.AdConnectionSpec adConnSpec, String containerDn, String name) throws AdFault {
      try {
         return createAdOperation(adConnSpec).computerAccountExists(containerDn, name);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("computerAccountExists failed", e);
      }
   }

   public String getComputerAccountContainer(AdConfig.AdConnectionSpec adConnSpec, String name) throws AdFault {
      try {
         return createAdOperation(adConnSpec).getComputerAccountContainer(name);
      } catch (CPException e) {
         throw FaultUtil.toAdFault("getComputerAccountContainer failed", e);
      }
   }

   /**
    * No-argument form with no isLinuxVm flag, delegating to the matching static AdOperation
    * helper.
    */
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

   private AdOperation createAdOperation(AdConfig.AdConnectionSpec adConnSpec) {
      // A new AdOperation is created for every call; nothing is cached here.
      return AdOperationFactory.create(adConnSpec);
   }

   @Override
   public AdGroup getGroupMembership(AdGroupSpec adGroupSpec) throws AdFault {
      try {
         // The null checks run before any AdOperation is created, so a bad spec fails without
         // contacting AD.
         Assert.notNull(adGroupSpec, "AdGroupSpec is null");
         Assert.notNull(adGroupSpec.adConnSpec, "AdConnectionSpec is null");
         Assert.notNull(adGroupSpec.adConnSpec.containerPath, "container path for the group must not be null");
         Assert.notNull(adGroupSpec.groupName, "AD group name must not be null");

         return  createAdOperation(adGroupSpec.adConnSpec).getUsersUnderGroup(adGroupSpec.adConnSpec.containerPath, adGroupSpec.groupName);

      } catch (CPException e) {
         throw FaultUtil.toAdFault("getGroupMembership failed", e);
      }
   }

   @Override
   public AdUserList getAdUsersInfo(AdUsersSpec adUsersSpec) throws AdFault {
      try {
         Assert.notNull(adUsersSpec, "adUsersSpec is null");
         Assert.notNull(adUsersSpec.adConnSpec, "adUsersSpec AdConnectionSpec is null");
         // An empty container user list is rejected as well as a null one.
         Assert.notNullOrEmpty(adUsersSpec.adContainerUserList, "adUsersSpec.adContainerUserList must not be null or empty");

         return  createAdOperation(adUsersSpec.adConnSpec).getAdUsersInfo(adUsersSpec.adContainerUserList);

      } catch (CPException e) {
         throw FaultUtil.toAdFault("getAdUsersInfo failed", e);
      }
   }

   @Override
   public AdSites getAdSites(AdConfig.AdConnectionSpec adConnSpec) throws AdFault {
      try {
         return createAdOperation(adConnSpec).getAdSites();
      } catch (CPException e) {
         throw FaultUtil.toAdFault("getAdSites failed", e);
      }
   }
}
