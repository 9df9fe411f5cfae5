/*
 * Exposes the AD service over JAX-RS under the ad path. Each endpoint unpacks its JSON body or
 * query parameter and passes the fields to an AdService fetched from the ServiceFactory singleton
 * on every call, then returns that service's result unchanged. The class keeps no state of its
 * own: POST and DELETE on service initialize and shut down the shared service that the other
 * endpoints use. Any AdFault or InitializationFault thrown by the service propagates unchanged to
 * the JAX-RS runtime.
 */
package com.vmware.daas.cloneprep.rest.resource;

import com.vmware.daas.cloneprep.service.AdComputerAccountSpec;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.AdCreateComputerAccountSpec;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.service.AdGroupSpec;
import com.vmware.daas.cloneprep.service.AdMoveComputerAccountSpec;
import com.vmware.daas.cloneprep.service.AdResetComputerAccountPasswordSpec;
import com.vmware.daas.cloneprep.service.AdResetComputerAccountSpec;
import com.vmware.daas.cloneprep.service.AdService;
import com.vmware.daas.cloneprep.service.AdServiceInitSpec;
import com.vmware.daas.cloneprep.service.AdUsersSpec;
import com.vmware.daas.cloneprep.service.InitializationFault;
import com.vmware.daas.cloneprep.service.ServiceFactory;
import com.vmware.daas.cloneprep.service.adobject.AdGroup;
import com.vmware.daas.cloneprep.service.adobject.AdHealth;
import com.vmware.daas.cloneprep.service.adobject.AdSites;
import com.vmware.daas.cloneprep.service.adobject.AdUserList;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * REST resource responsible for domain operations (e.g., status, computer account management),
 * delegating to the AD service.
 */
@Path("ad")
public class AdResource {

    @Path("service")
    @POST
    public void initialize(AdServiceInitSpec initSpec)
            throws InitializationFault {
        // When no spec is posted and initSpec is null, the no-argument initialize is used;
        // otherwise the supplied spec drives initialization.
        if (initSpec == null)
            getAdService().initialize();
        else
            getAdService().initialize(initSpec);
    }

    @Path("connection")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public void validateAdConnection(AdConfig.AdConnectionSpec adConnSpec) throws AdFault {
        // The container path is read from the same connection spec and passed as a separate
        // argument, so validation targets the container named in the request.
        getAdService().validateAdConnection(adConnSpec, adConnSpec.containerPath);
    }

    @Path("health")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public AdHealth getAdHealth(AdConfig.AdConnectionSpec adConnSpec) throws AdFault {
        // Health is checked against the connection spec's own containerPath, in the same way as
        // validateAdConnection.
        return getAdService().getAdHealth(adConnSpec, adConnSpec.containerPath);
    }

    @Path("computerAccount/resetPassword")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public void resetComputerAccountPassword(AdResetComputerAccountPasswordSpec resetPasswordSpec) throws AdFault {
        // Only accountName is taken from the identity spec; its isLinuxVm flag is not passed for a
        // password reset.
        getAdService().resetComputerAccountPassword(resetPasswordSpec.adConnSpec,
                resetPasswordSpec.accountIdentitySpec.accountName, resetPasswordSpec.password);
    }

    @Path("computerAccount/create")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public String createComputerAccount(AdCreateComputerAccountSpec createAccountSpec) throws AdFault {
        // The account is created in the connection spec's container, whereas move and reset take
        // the container from their outer spec. The service's string result becomes the response
        // body.
        return getAdService().createComputerAccount(createAccountSpec.adConnSpec, createAccountSpec.adConnSpec.containerPath,
                createAccountSpec.accountIdentitySpec.accountName, createAccountSpec.password, createAccountSpec.description);
    }

    @Path("computerAccount/move")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public String moveComputerAccount(AdMoveComputerAccountSpec moveAccountSpec) throws AdFault {
        // The target container comes from the move spec's own containerPath, not from
        // adConnSpec.containerPath.
        return getAdService().moveComputerAccount(moveAccountSpec.adConnSpec, moveAccountSpec.containerPath,
                moveAccountSpec.accountIdentitySpec.accountName);
    }

    @Path("computerAccount/delete")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public void deleteComputerAccount(AdComputerAccountSpec deleteAccountSpec) throws AdFault {
        // Of the spec-based account calls, only delete forwards isLinuxVm along with the account
        // name.
        getAdService().deleteComputerAccount(deleteAccountSpec.adConnSpec,
                deleteAccountSpec.accountIdentitySpec.accountName, deleteAccountSpec.accountIdentitySpec.isLinuxVm);
    }

    @Path("computerAccount/reset")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public String resetComputerAccount(AdResetComputerAccountSpec resetAccountSpec) throws AdFault {
        // Reset passes the reset spec's containerPath together with the new password and
        // description, so one call carries everything that create would need.
        return getAdService().resetComputerAccount(resetAccountSpec.adConnSpec,
                resetAccountSpec.containerPath, resetAccountSpec.accountIdentitySpec.accountName,
                resetAccountSpec.password, resetAccountSpec.description);
    }

    @Path("computerAccount/exists")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public boolean computerAccountExists(AdComputerAccountSpec accountSpec) throws AdFault {
        // The existence lookup is scoped to the connection spec's container and returns the
        // service's boolean as JSON.
        return getAdService().computerAccountExists(accountSpec.adConnSpec,
                accountSpec.adConnSpec.containerPath, accountSpec.accountIdentitySpec.accountName);
    }

    @Path("computerAccount" + "generatePassword")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String generateComputerAccountDomainPassword(@QueryParam("linuxVm") boolean isLinuxVm) {
        return getAdService().generateComputerAccountDomainPassword(isLinuxVm);
    }

    @Path("computerAccount" + "validateComputerAccountName")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public boolean validateComputerAccountName(@QueryParam("accountName") String accountName) throws AdFault {
        // If accountName is omitted, null is passed to the service, which decides the outcome.
        return getAdService().validateComputerAccountName(accountName);
    }

    @Path("userAndGroup/usersUnderGroup")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public AdGroup getGroupMembership(AdGroupSpec groupSpec) throws AdFault {
        // The whole group spec is forwarded as is; this endpoint reads none of its fields.
        return getAdService().getGroupMembership(groupSpec);
    }

    @Path("userAndGroup/users")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public AdUserList getAdUsersInfo(AdUsersSpec adUsersSpec) throws AdFault {
        return getAdService().getAdUsersInfo(adUsersSpec);
    }

    @Path("sites")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public AdSites getAdSites(AdConfig.AdConnectionSpec adConnSpec) throws AdFault {
        return getAdService().getAdSites(adConnSpec);
    }

    @Path("service")
    @DELETE
    public void shutdown() {
        getAdService().shutdown();
    }

    private AdService getAdService() {
        // The service is looked up on each call instead of being cached, so every request uses
        // whichever AdService the factory currently holds.
        return ServiceFactory.getInstance().getAdService();
    }
}
