/*
 * AD operations on computer accounts, groups, users and sites, each given an AdConnectionSpec for
 * the domain and credentials. The lifecycle consists of initialize (with or without an init spec),
 * isInitialized and shutdown. getAdHealth declares no checked fault, unlike the other connection
 * calls. Password generation and account-name validation need no connection at all.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.vmware.daas.cloneprep.service.adobject.AdGroup;
import com.vmware.daas.cloneprep.service.adobject.AdHealth;
import com.vmware.daas.cloneprep.service.adobject.AdSites;
import com.vmware.daas.cloneprep.service.adobject.AdUserList;

public interface AdService {
   void initialize() throws InitializationFault;

   void initialize(AdServiceInitSpec initSpec) throws InitializationFault;

   boolean isInitialized();

   void shutdown();

   void validateAdConnection(AdConnectionSpec adConnSpec, String containerDn) throws AdFault;

   AdHealth getAdHealth(AdConnectionSpec adConnSpec, String containerDn);

   String resetComputerAccountPassword(AdConnectionSpec adConnSpec, String accountName, String password) throws AdFault;

   String createComputerAccount(AdConnectionSpec adConnSpec, String containerRdn, String accountName, String password, String description) throws AdFault;

   /**
    * Declares AdEntryNotFoundFault beside its parent AdFault, so a catch for the subtype must come
    * before the catch for AdFault or it will not compile.
    */
   String moveComputerAccount(AdConnectionSpec adConnSpec, String targetContainerRdn, String accountName) throws AdEntryNotFoundFault, AdFault;

   void deleteComputerAccount(AdConnectionSpec adConnSpec, String accountName, boolean isLinuxVm) throws AdFault;

   String resetComputerAccount(AdConnectionSpec adConnSpec, String containerRdn, String accountName, String password, String description) throws AdFault;

   boolean computerAccountExists(AdConnectionSpec adConnSpec, String containerDn, String name) throws AdFault;

   String generateComputerAccountDomainPassword(boolean isLinuxVm);

   boolean validateComputerAccountName(String computerName);

   AdGroup getGroupMembership(AdGroupSpec adGroupSpec) throws AdFault;

   AdUserList getAdUsersInfo(AdUsersSpec adUsersSpec) throws AdFault;

   AdSites getAdSites(AdConnectionSpec adConnSpec) throws AdFault;
}
