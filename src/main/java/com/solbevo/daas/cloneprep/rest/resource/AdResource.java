/*
 * Exposes Active Directory operations under the "ad" REST path. Each JSON body or query parameter
 * becomes one call on the AdService that ServiceFactory supplies. The class keeps no fields, so
 * every handler fetches the service afresh through getAdService and either returns its result or
 * lets AdFault or InitializationFault propagate to the JAX-RS runtime. POST and DELETE on
 * "service" start up and shut down the service. Most PUT handlers unpack nested spec objects into
 * positional arguments, so the field a handler reads decides which container or account the
 * service receives.
 */
package com.solbevo.daas.cloneprep.rest.resource;

import com.solbevo.daas.cloneprep.service.AdComputerAccountSpec;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.AdCreateComputerAccountSpec;
import com.solbevo.daas.cloneprep.service.AdFault;
import com.solbevo.daas.cloneprep.service.AdGroupSpec;
import com.solbevo.daas.cloneprep.service.AdMoveComputerAccountSpec;
import com.solbevo.daas.cloneprep.service.AdResetComputerAccountPasswordSpec;
import com.solbevo.daas.cloneprep.service.AdResetComputerAccountSpec;
import com.solbevo.daas.cloneprep.service.AdService;
import com.solbevo.daas.cloneprep.service.AdServiceInitSpec;
import com.solbevo.daas.cloneprep.service.AdUsersSpec;
import com.solbevo.daas.cloneprep.service.InitializationFault;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.daas.cloneprep.service.adobject.AdGroup;
import com.solbevo.daas.cloneprep.service.adobject.AdHealth;
import com.solbevo.daas.cloneprep.service.adobject.AdSites;
import com.solbevo.daas.cloneprep.service.adobject.AdUserList;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("ad")
public class AdResource {

   @POST
   @Path("service")
   public void initialize(AdServiceInitSpec initSpec)
      throws InitializationFault {
      // A request without a spec arrives as null and selects the no-argument initialize; any
      // supplied spec goes to the overload that takes it.
      if (initSpec == null) {
         getAdService().initialize();
      } else {
         getAdService().initialize(initSpec);
      }
   }

   @PUT
   @Path("connection")
   @Consumes(MediaType.APPLICATION_JSON)
   public void validateAdConnection(AdConfig.AdConnectionSpec adConnSpec)
       throws AdFault {
      // The container path is read from the same connection spec and passed as a separate
      // argument; if adConnSpec is null, this dereference throws NullPointerException before the
      // service is reached.
      getAdService().validateAdConnection(adConnSpec,adConnSpec.containerPath);
   }

   @PUT
   @Path("health")
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public AdHealth getAdHealth(AdConfig.AdConnectionSpec adConnSpec)
       throws AdFault {
      return getAdService().getAdHealth(adConnSpec,adConnSpec.containerPath);
   }

   @PUT
   @Path("computerAccount/resetPassword")
   @Consumes(MediaType.APPLICATION_JSON)
   public void resetComputerAccountPassword(AdResetComputerAccountPasswordSpec resetPasswordSpec)
      throws AdFault {
      // Only the account name is taken from the identity spec, and no container path is sent,
      // unlike create, move and reset.
      getAdService().resetComputerAccountPassword(resetPasswordSpec.adConnSpec,
                                                  resetPasswordSpec.accountIdentitySpec.accountName,
                                                  resetPasswordSpec.password);
   }

   @PUT
   @Path("computerAccount/create")
   @Consumes(MediaType.APPLICATION_JSON)
   public String createComputerAccount(AdCreateComputerAccountSpec createAccountSpec)
      throws AdFault {
      // The container comes from the connection spec's own containerPath, whereas move and reset
      // read a containerPath field on their outer spec; the String the service returns goes back
      // to the client unchanged.
      return getAdService().createComputerAccount(createAccountSpec.adConnSpec,
                                                  createAccountSpec.adConnSpec.containerPath,
                                                  createAccountSpec.accountIdentitySpec.accountName,
                                                  createAccountSpec.password,
                                                  createAccountSpec.description);
   }

   @PUT
   @Path("computerAccount/move")
   @Consumes(MediaType.APPLICATION_JSON)
   public String moveComputerAccount(AdMoveComputerAccountSpec moveAccountSpec)
      throws AdFault {
      // The target container is the outer spec's containerPath, not adConnSpec.containerPath, so
      // only the top-level value affects where the account is moved.
      return getAdService().moveComputerAccount(moveAccountSpec.adConnSpec,
                                                moveAccountSpec.containerPath,
                                                moveAccountSpec.accountIdentitySpec.accountName);
   }
   
   @PUT
   @Path("computerAccount/delete")
   @Consumes(MediaType.APPLICATION_JSON)
   public void deleteComputerAccount(AdComputerAccountSpec deleteAccountSpec)
      throws AdFault {
      // This is the only handler here that forwards the identity spec's isLinuxVm flag; no
      // container path is passed.
      getAdService().deleteComputerAccount(deleteAccountSpec.adConnSpec, deleteAccountSpec.accountIdentitySpec.accountName, deleteAccountSpec.accountIdentitySpec.isLinuxVm);
   }

   @PUT
   @Path("computerAccount/reset")
   @Consumes(MediaType.APPLICATION_JSON)
   public String resetComputerAccount(AdResetComputerAccountSpec resetAccountSpec)
      throws AdFault {
      // Same argument order as create, but the container again comes from the outer spec rather
      // than from the connection spec.
      return getAdService().resetComputerAccount(resetAccountSpec.adConnSpec,
                                                 resetAccountSpec.containerPath,
                                                 resetAccountSpec.accountIdentitySpec.accountName,
                                                 resetAccountSpec.password,
                                                 resetAccountSpec.description);
   }

   @PUT
   @Path("computerAccount/exists")
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public boolean computerAccountExists(AdComputerAccountSpec accountSpec)
      throws AdFault {
      // The container is taken from the connection spec, as in create, and the service's boolean
      // is serialized as JSON true or false.
      return getAdService().computerAccountExists(accountSpec.adConnSpec,
                                                  accountSpec.adConnSpec.containerPath,
                                                  accountSpec.accountIdentitySpec.accountName);
   }

   @GET
   @Path("computerAccountgeneratePassword")
   @Produces(MediaType.APPLICATION_JSON)
   public String generateComputerAccountDomainPassword(@QueryParam("linuxVm") boolean
		   isLinuxVm) {
      // When the linuxVm query parameter is absent, JAX-RS binds the primitive boolean to false,
      // so the service receives false.
      return getAdService().generateComputerAccountDomainPassword(isLinuxVm);
   }

   @GET
   @Path("computerAccountvalidateComputerAccountName")
   @Produces(MediaType.APPLICATION_JSON)
   public boolean validateComputerAccountName(@QueryParam("accountName") String accountName)
      throws AdFault {
      // The raw query value is forwarded; if accountName is absent the service receives null.
      return getAdService().validateComputerAccountName(accountName);
   }
   
   @PUT
   @Path("userAndGroup/usersUnderGroup")
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public AdGroup getGroupMembership(AdGroupSpec groupSpec) throws AdFault {
      // The whole spec is passed through, so this handler reads none of its fields; the users
      // endpoint below works the same way.
      return getAdService().getGroupMembership(groupSpec);
   }
   
   @PUT
   @Path("userAndGroup/users")
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public AdUserList getAdUsersInfo(AdUsersSpec adUsersSpec)
		   throws AdFault {
	   return getAdService().getAdUsersInfo(adUsersSpec);
   }
   
   @PUT
   @Path("sites")
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public AdSites getAdSites(AdConfig.AdConnectionSpec adConnSpec) throws AdFault {
      // Unlike the connection and health handlers, no container path accompanies the connection
      // spec.
      return getAdService().getAdSites(adConnSpec);
   }
   
   @DELETE
   @Path("service")
   public void shutdown() {
      // Reached by DELETE on the same path POST uses for initialize; the resource tracks no state,
      // so it does not check whether initialize ran first.
      getAdService().shutdown();
   }

   private AdService getAdService() {
      // Resolved on every request; this class caches no reference to the service.
      return ServiceFactory.getInstance().getAdService();
   }
}
