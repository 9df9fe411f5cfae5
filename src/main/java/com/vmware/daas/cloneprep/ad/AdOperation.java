/*
 * Carries out Active Directory work over LDAP for one configured domain connection: creating,
 * resetting, moving, finding and deleting computer accounts, and reading sites, group members and
 * users. Each public operation builds an anonymous RetryableTask or RetryableOperation; its
 * compute or execute step does the LDAP work on a connection, and where a value is returned it is
 * the domain controller that served the request. Failures pass through handleException into
 * handleLdapException, which returns normally only for a connection error while retrying is
 * allowed and otherwise throws a matching CPException subtype. Each task also builds a profiling
 * entry tagged with the operation name and current request id. Static helpers generate machine
 * passwords, encode them for unicodePwd and check account names.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.profiling.AdProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry.ProfileField;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.ldap.AttributeDef;
import com.vmware.daas.cloneprep.ldap.LdapAttributeValue;
import com.vmware.daas.cloneprep.ldap.LdapClient;
import com.vmware.daas.cloneprep.ldap.LdapConnection;
import com.vmware.daas.cloneprep.ldap.LdapConnectionContext;
import com.vmware.daas.cloneprep.ldap.LdapConnectionSpec.ConnectionType;
import com.vmware.daas.cloneprep.ldap.LdapCreateEntryRequest;
import com.vmware.daas.cloneprep.ldap.LdapException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapAuthException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapCannotMoveMachineAccountException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapConnectionException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapConstraintViolationException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapEntryAlreadyExistsException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapEntryNotFoundException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapInsufficientAccessRightsException;
import com.vmware.daas.cloneprep.ldap.LdapException.LdapTooManyEntriesFoundException;
import com.vmware.daas.cloneprep.ldap.LdapModifyEntryRequest;
import com.vmware.daas.cloneprep.ldap.LdapSearchFilter;
import com.vmware.daas.cloneprep.ldap.LdapSearchResult;
import com.vmware.daas.cloneprep.ldap.LdapSearchResultEntry;
import com.vmware.daas.cloneprep.ldap.LdapSubsystem;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.vmware.daas.cloneprep.service.AdContainerUser;
import com.vmware.daas.cloneprep.service.adobject.AdGroup;
import com.vmware.daas.cloneprep.service.adobject.AdSite;
import com.vmware.daas.cloneprep.service.adobject.AdSites;
import com.vmware.daas.cloneprep.service.adobject.AdUser;
import com.vmware.daas.cloneprep.service.adobject.AdUser.AccountState;
import com.vmware.daas.cloneprep.service.adobject.AdUserList;
import com.vmware.daas.cloneprep.workflowengine.RequestId;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Both constructors are private, so instances come only from the nested DefaultAdOperationFactory;
 * an instance holds just the final connection spec and LDAP client, and each operation builds its
 * own AdDomain and request objects per call.
 */
public class AdOperation {

    private static final CPLogger logger = new CPLogger(AdOperation.class);
    private static final String LDAP_ATTR_NAME_DN = "distinguishedName";
    private static final String LDAP_ATTR_NAME_CN = "cn";
    private static final String LDAP_ATTR_NAME_SID = "objectSid";
    private static final String LDAP_ATTR_NAME_MEMBER = "member";
    private static final String LDAP_ATTR_NAME_DISPLAY_NAME = "displayName";
    private static final String LDAP_ATTR_NAME_LAST_NAME = "sn";
    private static final String LDAP_ATTR_NAME_FIRST_NAME = "givenName";
    private static final String LDAP_ATTR_NAME_USER_ACCT_CNTRL = "userAccountControl";
    private static final String LDAP_ATTR_NAME_USER_PRINCIPAL = "userPrincipalName";
    // user account status
    private static final int USER_ACCT_DISABLED_BIT_ON = 0x02;
    /**
     * Upper bound on sAMAccountName length including the trailing "$"; createEntry rejects longer
     * names and findComputerEntry truncates search names so they fit under it.
     */
    public static final int MAX_ACCOUNT_NAME_LENGTH = 20;

    /**
     * Linux VM passwords are 15 characters; all other machine passwords use the 120-character
     * length below, chosen in generateComputerAccountDomainPassword.
     */
    public static final int DOMAIN_MACHINE_PWD_LENGTH_LINUX = 15;
    public static final int DOMAIN_MACHINE_PWD_LENGTH = 120;
    /**
     * Used only as one of the characters excluded from generated passwords.
     */
    private static final char IDSTR_SEPARATOR = ';';
    /**
     * The value has bit 0x02 clear (4096 & 2 = 0), so an account written with exactly this value
     * is enabled as well as typed as a workstation.
     */
    private static final String ADS_UF_WORKSTATION_TRUST_ACCOUNT = "4096"; // 0x1000
    private static final int MAX_RETRY_COUNT_FOR_DELETE_ACCOUNT = 20;
    private static final int SLEEP_BETWEEN_DELETE_ACCOUNT_RETRY = 500;

    /**
     * Source of the domain FQDN, controllers, site, credentials, default container path and
     * optional encryption method used by every request.
     */
    private final AdConfig.AdConnectionSpec adConnSpec;
    private final LdapClient ldapClient;

    /**
     * Lives inside AdOperation so it can reach the private constructor; it binds each spec to the
     * default LDAP client from LdapSubsystem.
     */
    static class DefaultAdOperationFactory extends AdOperationFactory {
        @Override
        protected AdOperation createAdOperation(AdConnectionSpec adConnSpec) {
            return new AdOperation(adConnSpec);
        }
    }

    /**
     * Takes the shared LDAP client from LdapSubsystem at construction time; the two-argument form
     * lets a different client be supplied.
     */
    private AdOperation(AdConnectionSpec adConnSpec) {
        this(adConnSpec, LdapSubsystem.getLdapClient());
    }

    /**
     * The spec must be non-null because every operation reads its adConnId and fields; the client
     * is stored as given.
     */
    private AdOperation(AdConnectionSpec adConnSpec, LdapClient ldapClient) {
        Assert.notNull(adConnSpec, "adConnSpec parameter should not be null.");
        this.adConnSpec = adConnSpec;
        this.ldapClient = ldapClient;
    }

    /**
     * A new entry per call, keyed by the domain FQDN; work outside a tracked request is tagged
     * "system" when RequestId.get() returns null, and the API name is added only when one is
     * passed.
     */
    private ProfileEntry createProfileEntry(String adOperationName) {
        final String requestId = RequestId.get();
        ProfileEntry pe = new AdProfileEntry(this.adConnSpec.adConnId.fqdn, null);
        pe.addProfileDetail(ProfileField.REQUEST_ID, requestId == null ? "system" : requestId);
        if (adOperationName != null) {
            pe.addProfileDetail(ProfileField.API_NAME, adOperationName);
        }
        return pe;
    }

    /**
     * Verify AD connection and AD query perms by querying the entry for the specified container.
     *
     * @param containerRdn a relative container dn, e.g. "OU=Windows Zero Clients"
     * @param retry flag to allow retrying on connection failures. When false, a connection failure
     *              is reported immediately.
     *
     * @throws CPException
     */
    public void validateAdConnection(String containerRdn, boolean retry)
                                                                                   throws CPException {
        Assert.that(!StringUtils.isEmpty(containerRdn),
            "containerDn parameter cannot be null or empty.");
        // The container DN is resolved once, before any attempt, so every retry checks the same
        // entry.
        final AdDomain adDomain = new AdDomain(adConnSpec);
        final String dn = adDomain.getContainerDn(containerRdn);
        new RetryableTask.RetryableOperation(this) {

            @Override
            void execute(LdapConnection connection) throws LdapException {
                // Succeeds only if the bound connection can read this DN, which covers both
                // reaching the controller and having query rights.
                connection.ensureEntryExists(dn);
            }

            @Override
            void handleException(LdapException e, boolean retryAllowed) throws CPException {
                // The caller's flag and the task's own allowance are both needed for a connection
                // error to be retried; with retry false the first connection failure becomes
                // CPAdConnectionException.
                AdOperation.this.handleLdapException(e, retry && retryAllowed, dn, null);
            }

            @Override
            public ProfileEntry getProfileEntry() {
                return AdOperation.this.createProfileEntry("validateAdConnection");
            }
        }.run();
    }

    /**
     * Reset the password of an existing computer account. If the computer account does not exist, it will be created
     * using this new password.
     *
     * @param accountName Name of the computer account to be reset.
     * @param password New password for the computer account.
     *
     * @return Name of the AD controller which updated this computer account password successfully.
     *
     * @throws CPException
     */
    public String resetComputerAccountPassword(final String accountName, final String password) throws CPException {
        Assert.that(!StringUtils.isEmpty(accountName),
            "accountName parameter cannot be null or empty.");
        Assert.that(!StringUtils.isEmpty(password), "password parameter cannot be null or empty.");

        final AdDomain adDomain = new AdDomain(adConnSpec);

        // Returns the controller name from the connection; only the existing password is replaced,
        // while userAccountControl is left as it is, unlike resetComputerAccount which also
        // enables the account.
        return new RetryableTask<String>() {

            // Holds the DN found by the search so handleException can report it; it stays null
            // when the search does not find the account.
            private String entryDn = null;

            @Override
            String compute() throws LdapException {
                String connectedDc;
                // try-with-resources closes the connection on every path, including after the
                // rethrows below.
                try (LdapConnection connection = getLdapConnection()) {
                    try {
                        // step 1. try to reset the password of an existing account.
                        final LdapSearchResultEntry entry = findComputerEntry(connection,
                                adDomain.getDomainContainerDn(), accountName);
                        // The search covers the whole domain container, so an account is found
                        // wherever it sits in the tree.
                        this.entryDn = entry.getDn();
                        setEntryPassword(connection, this.entryDn, password, accountName);

                        logger.info(String.format("resetComputerAccountPassword: Password for computer account %s is reset successfully. "
                                + "AD connection : %s", accountName, connection.getConnectedAdController()));
                    } catch (LdapEntryNotFoundException resetComputerAccountPasswordError) {
                        // it's fine here if the computer account does not exist
                        logger.warn(String.format("resetComputerAccountPassword: Computer account %s does not exist. "
                                + "Attempt to create account.", accountName));

                        // step 2. create a new account if it doesn't exist in current container
                        final AdDomain adDomain = new AdDomain(adConnSpec);
                        // A missing account is created in the spec's default containerPath, not in
                        // a caller-chosen container, with a fixed description.
                        final String entryDn = adDomain.getEntryDn(adConnSpec.containerPath, accountName);
                        try {
                            createEntry(connection, entryDn, accountName, password,
                                    "Account created for VMware Instant Clone.");
                        } catch (LdapException e) {
                            // Errors from the create are raised from inside this catch block, so
                            // the sibling catches below do not see them; they leave compute as a
                            // plain LdapException and handleLdapException maps them by that type.
                            final String errorMessage =  String.format("resetComputerAccountPassword: Fail to create computer account %s, "
                                        + "entryDn: %s.", accountName, entryDn);
                            logger.error(errorMessage);
                            throw new LdapException(errorMessage + " - " + e.getMessage(), e);
                        }

                        logger.info(String.format("resetComputerAccountPassword: Computer account %s is created successfully.",
                                accountName ));
                    } catch (LdapConnectionException resetComputerAccountPasswordError) {
                        // connection error.
                        final String errorMessage =  String.format("resetComputerAccountPassword: Fail to reset password for "
                                + "computer account %s, due to LdapConnectionException.", accountName);
                        logger.error(errorMessage);
                        // Keeping the LdapConnectionException type is what lets
                        // handleLdapException return for a retry; wrapping it as a plain
                        // LdapException would make it final.
                        throw new LdapConnectionException(errorMessage + " - " + resetComputerAccountPasswordError.getMessage(),
                                resetComputerAccountPasswordError);

                    } catch (LdapException resetComputerAccountPasswordError) {
                        // Any other search or modify failure, including
                        // LdapTooManyEntriesFoundException from the search, is wrapped here and
                        // reaches handleLdapException as a generic LdapException.
                        final String errorMessage = String.format("resetComputerAccountPassword: Fail to reset password for "
                                + "computer account %s.", accountName);
                        logger.error(errorMessage);
                        throw new LdapException(errorMessage + " - " + resetComputerAccountPasswordError.getMessage(),
                                resetComputerAccountPasswordError);
                    }

                    // Read while the connection is still open, before try-with-resources closes
                    // it.
                    connectedDc = connection.getConnectedAdController();
                }

                return connectedDc;
            }

            @Override
            void handleException(LdapException e, boolean retryAllowed) throws CPException {
                // accountName is reported as the entry name so the raised CPException names the
                // account even when no DN was found.
                AdOperation.this.handleLdapException(e, retryAllowed, this.entryDn,
                        accountName);
            }

            @Override
            public ProfileEntry getProfileEntry() {
                return AdOperation.this.createProfileEntry("resetComputerAccountPassword");
            }

        }.call();
    }

    /**
     * Move the computer account.
     *
     * @param targetContainerRdn target container relative Dn to move to
     *  (e.g. "OU=Windows Zero Clients")
     * @param accountName computer account name to be moved
     * @return Name of the AD controller which moved the computer account successfully.
     *
     * @throws CPException
     */
    public String moveComputerAccount(final String targetContainerRdn,
                                   final String accountName) throws CPException {
        Assert.that(!StringUtils.isEmpty(targetContainerRdn),
            "containerDn parameter cannot be null or empty.");
        Assert.that(!StringUtils.isEmpty(accountName),
            "accountName parameter cannot be null or empty.");

        final AdDomain adDomain = new AdDomain(adConnSpec);
        // Returns the serving controller; when the account is already in the target container
        // nothing is written and the controller name is still returned.
        return new RetryableTask<String>() {
            // sourceDn and targetDn are used for logging and error reporting
            private String sourceDn = null;

            // Recomputed on each attempt, so a retry searches again rather than reusing a stale
            // source DN.
            @Override
            String compute() throws LdapException {
                String connectedDc;
                // Declared outside the try so the error messages can include it; it is null if the
                // search fails first.
                String targetDn = null;

                try (LdapConnection connection = getLdapConnection()) {
                    final LdapSearchResultEntry entry;
                    try {
                        entry = findComputerEntry(connection,
                            adDomain.getDomainContainerDn(), accountName);
                        this.sourceDn = entry.getDn();
                        // Built from the target container and the account name, giving the DN the
                        // entry would have after the move.
                        targetDn = adDomain.getEntryDn(targetContainerRdn, accountName);

                        // DNs are compared ignoring case, so "cn=PC1,ou=A" and "CN=PC1,OU=A" count
                        // as already in place and no move is sent.
                        if (!sourceDn.equalsIgnoreCase(targetDn)) {
                            final String targetContainerDn = adDomain.getContainerDn(targetContainerRdn);
                            // moveEntry takes the destination container DN, not the full new entry
                            // DN, which is why the container is resolved separately here.
                            connection.moveEntry(sourceDn, targetContainerDn);
                            logger.info(String.format("moveComputerAccount: Computer account %s is "
                                    + "moved from %s to %s successfully. AD connection : %s",
                                    accountName, sourceDn, targetDn, connection.getConnectedAdController()));
                        } else {
                            logger.debug(String.format("moveComputerAccount: Computer account %s is already "
                                    + "in %s.", accountName, sourceDn));
                        }
                    } catch (LdapEntryNotFoundException ldapENFException) {
                        // Rethrown with the same not-found type so handleLdapException raises
                        // CPAdsEntryNotFoundException rather than a generic error.
                        final String errorMessage =  String.format("moveComputerAccount: Computer account %s does not exist. ",
                                sourceDn);
                        logger.error(errorMessage);
                        throw new LdapEntryNotFoundException(errorMessage + " - " + ldapENFException.getMessage(),
                                ldapENFException);
                    } catch (LdapConnectionException e) {
                        final String errorMessage = String.format("moveComputerAccount: Fail to move computer account %s from %s to %s,"
                                + " due to LdapConnectionException.", accountName, sourceDn, targetDn);
                        logger.error(errorMessage);
                        throw new LdapConnectionException(errorMessage + " - " + e.getMessage(), e);
                    } catch (LdapException e) {
                        final String errorMessage = String.format("moveComputerAccount: Fail to move computer account %s from %s to %s.",
                                accountName, sourceDn, targetDn);
                        logger.error(errorMessage);
                        throw new LdapException(errorMessage + " - " + e.getMessage(), e);
                    }

                    connectedDc = connection.getConnectedAdController();
                }

                return connectedDc;
            }
            @Override
            void handleException(LdapException e, boolean retryAllowed) throws CPException {
                // The found source DN and the account name go into the CPException raised for any
                // failure.
                AdOperation.this.handleLdapException(e, retryAllowed,
                    this.sourceDn,
                    accountName);
            }

            @Override
            public ProfileEntry getProfileEntry() {
                return AdOperation.this.createProfileEntry("moveComputerAccount");
            }

        }.call();
    }

    /**
     * Create a computer account with the given inputs. If the computer account does not exist, it will be created,
     * otherwise the given password is set on the existing entry.
     *
     * @param containerRdn a relative container dn, e.g. "OU=Windows Zero Clients"
     * @param accountName Name of the computer account to be created
     * @param password Password for the computer account
     * @param description User friendly description for the computer account
     *
     * @return Name of the AD controller which created this computer account successfully.
     *
     * @throws CPException
     */
    public String createComputerAccount(final String containerRdn,
                                        final String accountName,
                                        final String password,
                                        final String description) throws CPException {
        Assert.that(!StringUtils.isEmpty(containerRdn),
            "containerDn parameter cannot be null or empty.");
        Assert.that(!StringUtils.isEmpty(accountName),
            "accountName parameter cannot be null or empty.");
        Assert.that(!StringUtils.isEmpty(password),
            "password parameter cannot be null or empty.");
        Assert.that(!StringUtils.isEmpty(description),
            "description parameter cannot be null or empty.");

        final AdDomain adDomain = new AdDomain(adConnSpec);
        // The full entry DN is built once from the caller's container; every attempt targets this
        // same DN.
        final String entryDn = adDomain.getEntryDn(containerRdn, accountName);
        return new RetryableTask<String>() {
            @Override
            String compute() throws LdapException {
                String connectedDc;
                try (LdapConnection connection = getLdapConnection()) {
                    try {
                        // Creation is tried first; an existing account is not an error and falls
                        // through to the password reset below.
                        createEntry(connection, entryDn, accountName, password, description);
                        logger.info(String.format("createComputerAccount: Computer account %s is created successfully. AD connection : %s",
                                accountName, connection.getConnectedAdController()));
                    } catch (LdapEntryAlreadyExistsException e) {
                        // it's fine here if the computer account does exist
                        logger.warn(String.format("createComputerAccount: Computer account %s "
                            + "already exists.  Attempt to reset account.", accountName));
                        try {
                            // For an existing entry the password is replaced and
                            // userAccountControl is reset, which also enables a previously
                            // disabled account.
                            setEntryPasswordAndEnableAccount(connection, entryDn, password, accountName);
                        } catch (LdapException setEntryPasswordAndEnableAccountError) {
                            final String errorMessage = String.format("createComputerAccount: Fail to set entry password "
                                    + "and enable account %s, entryDn: %s, description: %s.",
                                    accountName, entryDn, description);
                            logger.error(errorMessage + " - " + setEntryPasswordAndEnableAccountError.getMessage());
                            // The original exception is rethrown unwrapped from inside this catch,
                            // so handleLdapException sees its exact type, such as a connection
                            // error that may be retried.
                            throw setEntryPasswordAndEnableAccountError;
                        }

                        logger.info(String.format("createComputerAccount: Password for computer account %s is reset successfully.",
                                accountName));
                    } catch (LdapConnectionException e) {
                        // Reached only for errors from createEntry itself; errors from the reset
                        // inside the previous catch block do not come here.
                        final String errorMessage = String.format("createComputerAccount: Fail to create computer account %s, "
                                + "entryDn: %s, description: %s, due to LdapConnectionException.",
                                accountName, entryDn, description);
                        logger.error(errorMessage);
                        throw new LdapConnectionException(errorMessage + " - " + e.getMessage(), e);
                    } catch (LdapException e) {
                        final String errorMessage = String.format("createComputerAccount: Fail to create computer account %s, "
                                + "entryDn: %s, description: %s.", accountName, entryDn, description);
                        logger.error(errorMessage);
                        throw new LdapException(errorMessage + " - " + e.getMessage(), e);
                    }

                    connectedDc = connection.getConnectedAdController();
                }
                return connectedDc;
            }
            @Override
            void handleException(LdapException e, boolean retryAllowed) throws CPException {
                AdOperation.this.handleLdapException(e, retryAllowed,
                    entryDn,
                    accountName);
            }

            @Override
            public ProfileEntry getProfileEntry() {
                return AdOperation.this.createProfileEntry("createComputerAccount");
            }

        }.call();
    }

    /**
     * Delete a computer account.
     *
     * @param accountName computer account name to be deleted
     * @param isLinuxVm true if the account is linux VM entry. false otherwise.
     *
     * @throws CPException
     */
    public void deleteComputerAccount(final String accountName, final boolean isLinuxVm) throws CPException {
        Assert.that(!StringUtils.isEmpty(accountName),
            "accountName parameter cannot be null or empty.");

        // Runs through RetryableOperation, which supplies the connection to execute and returns
        // nothing.
        final AdDomain adDomain = new AdDomain(adConnSpec);
        new RetryableTask.RetryableOperation(this) {
            @Override
            void execute(LdapConnection connection) throws LdapException {
                // An LdapEntryNotFoundException anywhere in this block, from the search or from
                // the delete, is only logged, so deleting a missing account counts as success.
                try {
                    final LdapSearchResultEntry entry = findComputerEntry(
                        connection, adDomain.getDomainContainerDn(), accountName);
                    // The DN comes from the search rather than being built, so the account is
                    // removed from whatever container it is in.
                    deleteEntry(connection, entry.getDn(), accountName, isLinuxVm);
                    logger.info(String.format("deleteComputerAccount: Computer account %s is deleted "
                            + "successfully. AD connection : %s", accountName, connection.getConnectedAdController()));
                } catch (LdapEntryNotFoundException e) {
                    logger.info(String.format("deleteComputerAccount: The computer account %s "
                            + "could not be found in AD.", accountName));
                } catch (LdapConnectionException e) {
                    final String errorMessage =  String.format("deleteComputerAccount: Fail to delete computer account %s, "
                            + "due to LdapConnectionException.", accountName);
                    logger.error(errorMessage);
                    throw new LdapConnectionException(errorMessage + " - " + e.getMessage(), e);
                } catch (LdapException e) {
                    final String errorMessage = String.format("deleteComputerAccount: Fail to"
                            + " delete computer account %s.", accountName);
                    logger.error(errorMessage);
                    throw new LdapException(errorMessage + " - " + e.getMessage(), e);
                }
            }

            @Override
            void handleException(LdapException e, boolean retryAllowed) throws CPException {
                // No DN is known before the search, so only the account name is reported.
                AdOperation.this.handleLdapException(e, retryAllowed,
                    null,
                    accountName);
            }

            @Override
            public ProfileEntry getProfileEntry() {
                return AdOperation.this.createProfileEntry("deleteComputerAccount");
            }
        }.run();
    }

    /**
     * Reset a computer account with the given password. If the computer account does not exist, it will be created
     * in the adConnSpec.containerPath specified.
     *
     * If the account is in a container other than containerRdn, it is moved to containerRdn.
     *
     * @param containerRdn a relative container dn, e.g. "OU=Windows Zero Clients"
     * @param accountName Name of the computer account to be reset
     * @param password Password for the computer account
     * @param description User friendly description for the computer account
     *
     * @return Name of the AD controller which reset this computer account successfully.
     *
     * @throws CPException
     */
    public String resetComputerAccount(final String containerRdn,
                                       final String accountName,
                                       final String password,
                                       final String description) throws CPException {
        Assert.that(!StringUtils.isEmpty(containerRdn),
            "containerDn parameter cannot be null or empty.");
        Assert.that(!StringUtils.isEmpty(accountName),
            "accountName parameter cannot be null or empty.");
        Assert.that(!StringUtils.isEmpty(password),
            "password parameter cannot be null or empty.");

        final AdDomain adDomain = new AdDomain(adConnSpec);

        // Two phases on one connection: first ensure the account exists with the given password
        // and enabled, then move it to containerRdn if it sits elsewhere; returns the serving
        // controller.
        return new RetryableTask<String>() {

            // Set on both the found and the created path, so handleException reports the DN that
            // was worked on.
            private String entryDn = null;

            @Override
            String compute() throws LdapException {
                String entryNewDn = null;
                String connectedDc;
                try (LdapConnection connection = getLdapConnection()) {
                    try {
                        // The search spans the whole domain, so an account in any container is
                        // reset in place before the move step.
                        final LdapSearchResultEntry entry =
                            findComputerEntry(connection, adDomain.getDomainContainerDn(), accountName);
                        entryDn = entry.getDn();
                        setEntryPasswordAndEnableAccount(connection, entryDn, password, accountName);

                        logger.info(String.format("resetComputerAccount: Password for computer account %s is reset successfully. "
                                + "AD connection : %s", accountName, connection.getConnectedAdController()));
                    } catch (LdapEntryNotFoundException ldapENFException) {
                        // it's fine here if the computer account does not exist
                        logger.warn(String.format("resetComputerAccount: Computer account %s does not exist. "
                                + "Attempt to create account.", accountName));
                        // A missing account is created in the spec's default containerPath; if
                        // that differs from containerRdn, the second phase moves it right after
                        // creation.
                        entryDn = adDomain.getEntryDn(adConnSpec.containerPath, accountName);
                        try {
                            createEntry(connection, entryDn, accountName, password, description);

                        } catch (LdapException e) {
                            final String errorMessage =  String.format("resetComputerAccount: Fail to create computer account %s, "
                                    + "entryDn: %s.", accountName, entryDn);
                            logger.error(errorMessage);
                            throw new LdapException(errorMessage + " - " + e.getMessage(), e);
                        }

                        logger.info(String.format("resetComputerAccount: Computer account %s is created successfully.",
                                accountName));
                    } catch (LdapConnectionException e) {
                        // entryNewDn is still null during this phase, so these messages show
                        // "null" as the destination.
                        final String errorMessage =  String.format("resetComputerAccount: Fail to reset computer account %s from %s to %s, "
                                + "due to LdapConnectionException.", accountName, entryDn, entryNewDn);
                        logger.error(errorMessage);
                        throw new LdapConnectionException(errorMessage + " - " + e.getMessage(), e);
                    } catch (LdapException e) {
                        final String errorMessage = String.format("resetComputerAccount: Fail to reset computer account %s from %s to %s.",
                                accountName, entryDn, entryNewDn);
                        logger.error(errorMessage);
                        throw new LdapException(errorMessage + " - " + e.getMessage(), e);
                    }

                    try {
                        // Example: an account found at CN=PC1 under OU=Old, with containerRdn
                        // "OU=New", gives a different DN, so the entry is moved to the OU=New
                        // container.
                        entryNewDn = adDomain.getEntryDn(containerRdn, accountName);
                        // Case-insensitive, as in moveComputerAccount, so only a real change of
                        // container triggers a move.
                        if (!entryDn.equalsIgnoreCase(entryNewDn)) {
                            final String newContainerDn = adDomain.getContainerDn(containerRdn);
                            // Runs only after the password and enable step has already been
                            // committed, so a failed move leaves the account reset but in its old
                            // container.
                            connection.moveEntry(entryDn, newContainerDn);
                            logger.info(String.format("resetComputerAccount: Computer account %s is "
                                    + "moved from %s to %s successfully.", accountName, entryDn, entryNewDn));
                        }
                    } catch (LdapInsufficientAccessRightsException e) {
                        final String errorMessage = String.format("resetComputerAccount: Cannot move %s due to insufficient rights."
                                , accountName);
                        logger.error(errorMessage);
                        // Missing rights on the move are turned into a distinct type; since it is
                        // thrown from a catch block the sibling catches skip it, and
                        // handleLdapException maps it to CPAdsCannotMoveMachineAccountException.
                        throw new LdapCannotMoveMachineAccountException(errorMessage + " - " + e.getMessage(), e);
                    } catch (LdapConnectionException e) {
                        final String errorMessage = String.format("resetComputerAccount: Fail to reset computer account %s from %s to %s,"
                                + " due to LdapConnectionException.", accountName, entryDn, entryNewDn);
                        logger.error(errorMessage);
                        throw new LdapConnectionException(errorMessage + " - " + e.getMessage(), e);
                    } catch (LdapException e) {
                        final String errorMessage = String.format("resetComputerAccount: Fail to reset computer account %s from %s to %s.",
                                accountName, entryDn, entryNewDn);
                        logger.error(errorMessage);
                        throw new LdapException(errorMessage + " - " + e.getMessage(), e);
                    }
                    // Read before the connection closes, after both phases have finished.
                    connectedDc = connection.getConnectedAdController();
                }
                return connectedDc;
            }

            @Override
            void handleException(LdapException e, boolean retryAllowed) throws CPException {
                AdOperation.this.handleLdapException(e, retryAllowed,
                    this.entryDn,
                    accountName);
            }

            @Override
            public ProfileEntry getProfileEntry() {
                return AdOperation.this.createProfileEntry("resetComputerAccount");
            }
        }.call();
    }

    /**
     * Determine if a computer account exists.
     *
     * @param containerRdn a relative container dn, e.g. "OU=Windows Zero Clients"
     * @param accountName Name of the account to be checked.
     *
     * @return True if the computer account exists, otherwise false.
     *
     * @throws CPException
     */
    public boolean computerAccountExists(String containerRdn, final String accountName)
        throws CPException {
        final AdDomain adDomain = new AdDomain(adConnSpec);
        // Built only for error reporting; the search itself is scoped by the container DN.
        final String entryDn = adDomain.getEntryDn(containerRdn, accountName);
        return new RetryableTask<Boolean>() {

            @Override
            Boolean compute() throws LdapException {
                try (LdapConnection connection = getLdapConnection()) {
                    try {
                        // Unlike the other account operations, the search base is the given
                        // container, so an account that exists in a different container counts as
                        // absent.
                        findComputerEntry(connection, adDomain.getContainerDn(containerRdn), accountName);
                        return true;
                    } catch (LdapEntryNotFoundException e) {
                        // Only not-found becomes false; several matches raise
                        // LdapTooManyEntriesFoundException, which goes to handleException and is
                        // thrown as CPAdsException.
                        return false;
                    }
                } 
            }

            @Override
            void handleException(LdapException e, boolean retryAllowed) throws CPException {
                AdOperation.this.handleLdapException(e, retryAllowed,
                    entryDn,
                    accountName);
            }

            @Override
            public ProfileEntry getProfileEntry() {
                return AdOperation.this.createProfileEntry("computerAccountExists");
            }
        }.call().booleanValue();
    }

    /**
     * Gets the container of a computer account.
     * @param accountName Name of the account whose container is to be determined.
     *
     * @return The containing container without trailing comma, e.g. "OU=Windows Zero Clients",
     *       or null if the account does not exist.
     *
     * @throws CPException
     */
    public String getComputerAccountContainer(final String accountName) throws CPException {
        final AdDomain adDomain = new AdDomain(adConnSpec);
        // The domain DN is both the search base and the base for turning the found DN into a
        // relative one.
        final String baseDn = adDomain.getDomainContainerDn();
        return new RetryableTask<String>() {

            @Override
            String compute() throws LdapException {
                try (LdapConnection connection = getLdapConnection()) {
                    try {
                        // Search names are truncated in findComputerEntry, but the prefix below is
                        // built from the full accountName.
                        final String dn = findComputerEntry(connection, baseDn, accountName).getDn();
                        final String prefix = String.format("CN=%s,", accountName);
                        // String.replace is case-sensitive and removes every occurrence; for
                        // example a relative DN "CN=PC1,OU=Pool" with accountName "PC1" becomes
                        // "OU=Pool".
                        return AdUtil.dnToRdn(dn, baseDn).replace(prefix, "");
                    } catch (LdapEntryNotFoundException e) {
                        // A missing account yields null instead of an exception, as the method
                        // contract states.
                        return null;
                    }
                } 
            }

            @Override
            void handleException(LdapException e, boolean retryAllowed) throws CPException {
                AdOperation.this.handleLdapException(e, retryAllowed,
                    baseDn,
                    accountName);
            }

            @Override
            public ProfileEntry getProfileEntry() {
                return AdOperation.this.createProfileEntry("getComputerAccountContainer");
            }
        }.call();
    }

    /**
     * Get list of AD sites
     *
     * @return AdSites
     * @throws CPException
     */
    public AdSites getAdSites() throws CPException {
        return new RetryableTask<AdSites>() {

            @Override
            AdSites compute() throws LdapException {
                try (LdapConnection connection = getLdapConnection()) {
                    try {
                        // Not-found is passed on unchanged, so handleLdapException raises
                        // CPAdsEntryNotFoundException when the domain has no sites.
                        return getAdSites(connection);
                    } catch (LdapEntryNotFoundException e) {
                        throw e;
                    }
                } 
             }

            @Override
            void handleException(LdapException e, boolean retryAllowed) throws CPException {
                // No DN is known, so "CN=Sites" is reported as the entry name.
                AdOperation.this.handleLdapException(e, retryAllowed,
                    null,
                    "CN=Sites");
            }

            @Override
            public ProfileEntry getProfileEntry() {
                return AdOperation.this.createProfileEntry("getAdSites");
            }
        }.call();
    }

    /**
     * Get list of AD sites
     *
     * @param connection The LDAP connection that is connected to a live DC.
     * @return a list of {@link AdSites}
     * @throws LdapException
     * @throws LdapEntryNotFoundException if no sites are defined.
     */

    private AdSites getAdSites(LdapConnection connection)
                throws LdapException, LdapEntryNotFoundException {
        /*
         *
         * AD Sites Reference:
         * Site is represented by a Site object in ad, this object is under
         * "CN=Sites,CN=Configuration, $DOMAIN_NAME".
         * All available Site objects could be found in the Site container,
         * they also have corresponding site link objects.
         */
        final String configurationNamingContext =
                connection.getConfigurationNameContext();
        // The sites container sits under the configuration naming context; for a context
        // "CN=Configuration,DC=x" this gives "CN=Sites,CN=Configuration,DC=x".
        final String sitesBaseDN = String.join(",", "CN=Sites", configurationNamingContext);

        final String[] attr = new String[] {LDAP_ATTR_NAME_CN};
        // Only the cn attribute is requested, which is all the loop below reads besides the DN.
        final LdapSearchResult results = connection.search(sitesBaseDN, attr,
                LdapSearchFilter.SITE);

        // An empty result is turned into not-found, so callers never receive an AdSites with an
        // empty list.
        if (results.getSize() == 0) {
            // no site is defined in this domain
            throw new LdapEntryNotFoundException(configurationNamingContext,
                    "CN=Sites");
        }
        AdSites adSites = new AdSites();
        // Pre-sized to the result count since one AdSite is added per entry.
        adSites.sites =  new ArrayList<AdSite>(results.getSize());
        for (final LdapSearchResultEntry entry : results.getEntries()) {
            AdSite adSite = new AdSite();
            adSite.dn = entry.getDn();
            // Assumes each site entry returns cn; a missing cn would fail on this call.
            adSite.cn =  entry.getAttribute(AttributeDef.cn).getValue();
            adSites.sites.add(adSite);
        }
        return adSites;
    }

    /**
     * Get UserAccountStatisDisabled
     *
     * @param attrs a map of entry attributes
     *
     * @return boolean
     *      true - the entry is disabled
     *      false - the entry is enabled
     */
    private boolean isUserAccountDisabled(Map<String, LdapAttributeValue> attrs) {

        // Returns null when the attribute is absent from the map, which the check below treats as
        // enabled.
        final String[] acctCntrlVals = getStringArrayAttrValue(attrs, LDAP_ATTR_NAME_USER_ACCT_CNTRL);

        if (acctCntrlVals != null && acctCntrlVals.length != 0) {
            /*
             * userAccountControl is single valued; only the first value is checked.
             * Bit 0x000002 set means the account is disabled.
             */
            return (Integer.valueOf(acctCntrlVals[0]) & USER_ACCT_DISABLED_BIT_ON)
                    == USER_ACCT_DISABLED_BIT_ON;
        }
        // No userAccountControl value means the account is reported as enabled. When a value is
        // present, only its first entry is parsed: "514" gives 514 & 2 = 2, disabled; "512" gives
        // 512 & 2 = 0, enabled; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        return false;
    }

    /**
     * Returns the single value of the attribute, or null when the map has no entry for that name.
     */
    private String getStringAttrValue(final Map<String, LdapAttributeValue> attrs,
                                      final String attrName) {
        final LdapAttributeValue attr = attrs.get(attrName);
        if (attr == null) {
            return null;
        }
        return attr.getValue();

    }
    /**
     * Multi-valued form of the helper above; null when the attribute is absent.
     */
    private String[] getStringArrayAttrValue(final Map<String, LdapAttributeValue> attrs,
                                             final String attrName) {
        final LdapAttributeValue attr = attrs.get(attrName);
        if (attr == null) {
            return null;
        }
        return attr.getValues();
    }

    /**
     * poulate {@link AdUser} from {@link LdapSearchResultEntry}
     *
     * @param entry
     * @return AdUser
     */
    private AdUser poulateAdUser(LdapSearchResultEntry entry) {

        // Attributes are looked up by their LDAP names, so any attribute not returned by the
        // search leaves the matching AdUser field null.
        final Map<String, LdapAttributeValue> attrs = entry.getAttributes();
        AdUser adUser = new AdUser();


        adUser.dn = getStringAttrValue(attrs, LDAP_ATTR_NAME_DN);
        adUser.cn = getStringAttrValue(attrs, LDAP_ATTR_NAME_CN);
        adUser.displayName = getStringAttrValue(attrs, LDAP_ATTR_NAME_DISPLAY_NAME);
        adUser.logonName = getStringAttrValue(attrs, LDAP_ATTR_NAME_USER_PRINCIPAL);
        adUser.firstName = getStringAttrValue(attrs, LDAP_ATTR_NAME_FIRST_NAME);
        adUser.lastName = getStringAttrValue(attrs, LDAP_ATTR_NAME_LAST_NAME);
        // The state is never left unset: an absent or clear disabled bit gives ENABLED.
        final boolean isAcctDisabled = isUserAccountDisabled(attrs);
        adUser.state = isAcctDisabled ? AccountState.DISABLED : AccountState.ENABLED;

        return adUser;
    }

    /**
     * To determine whether the entry is an user entry
     *
     * @param entry
     *   <b> entry should be presented for the given entry rather than a place holder </b>
     * @return
     *  true - if the entry is an user object
     *  false - if otherwise
     *
     */
    private boolean isUserEntry(LdapSearchResultEntry entry) {

        // The objectClass attribute must have been returned for the entry; it is read without a
        // null check.
        final LdapAttributeValue attrObjClass = entry.getAttribute(AttributeDef.objectClass);
        final String[] objClasses = attrObjClass.getValues();

        // Matches "user" ignoring case among all object classes, so an entry with any class list
        // containing it counts as a user.
        for (final String objClass : objClasses) {
            if (StringUtils.equalsIgnoreCase(objClass, "user")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get all members of the given AD group
     * @param connection
     * @param baseDn
     * @param group
     * @return AdGroup
     * @throws LdapException
     */
    private AdGroup getUsersUnderGroup(LdapConnection connection, String baseDn,
            String group) throws LdapException {
        final AdDomain adDomain = new AdDomain(adConnSpec);
        // The group's DN is built from the container and the group name, so the search below is
        // based at the group itself.
        final String entryDn = adDomain.getEntryDn(baseDn, group);


        // Zero matches mean the group is missing; more than one under its own DN is treated as
        // ambiguous and rejected.
        final LdapSearchResult results = connection.search(entryDn,
                LdapSearchFilter.GROUP);
        if (results.getSize() == 0) {
            throw new LdapEntryNotFoundException(entryDn, group);
        }
        if (results.getSize() > 1) {
            throw new LdapTooManyEntriesFoundException(entryDn, group);
        }

        AdGroup adGroup = new AdGroup();
        final LdapSearchResultEntry entry = results.getEntries().get(0);

        adGroup.dn = entry.getDn();
        adGroup.cn = entry.getAttribute(AttributeDef.cn).getValue();
        // Assumes the group entry returns both cn and name.
        adGroup.name = entry.getAttribute(AttributeDef.name).getValue();

        final LdapAttributeValue attrVal = entry.getAttribute(AttributeDef.member);
        // A group with no member attribute is returned with its dn, cn and name filled and users
        // left unassigned.
        if (attrVal == null || attrVal.getValues() == null) {
            return adGroup;
        }

        final List<AdUser> members = new ArrayList<>();
        // Each member DN costs one extra getEntry call, so a group with N members makes N further
        // LDAP reads on the same connection.
        for (final String memberDn : attrVal.getValues()) {

            final LdapSearchResultEntry memberEntry = connection.getEntry(memberDn);

            if (!isUserEntry(memberEntry)) {
                // The debug check avoids building the message string when debug logging is off;
                // non-user members such as nested groups are left out of the result.
                if (logger.isDebugEnabled()) {
                    logger.debug("member entry: " + memberDn + " under group: " + group +
                            " is not a user object, skipping.");
                }
            } else {
                members.add(poulateAdUser(memberEntry));
            }
        }

        adGroup.users = members;
        return adGroup;
    }

    /**
     * Get all members of the given group
     *
     * @param baseDn a relative container dn, e.g. "OU=Windows Zero Clients"
     * @param group the group cn (e.g. Domain Users) to be returned
     *
     * @return AdGroup
     * @throws CPException
     */
    public AdGroup getUsersUnderGroup(String baseDn, String group) throws CPException {
        return new RetryableTask<AdGroup>() {

            @Override
            AdGroup compute() throws LdapException {
                try (LdapConnection connection = getLdapConnection()) {
                    // The connection is closed before the result is returned, so the member
                    // lookups must all finish inside this call.
                    return getUsersUnderGroup(connection, baseDn, group);
                } catch (LdapEntryNotFoundException e) {
                    throw e;
                }
            }

            @Override
            void handleException(LdapException e, boolean retryAllowed) throws CPException {
                // The container and group name are passed as the DN and entry name of the raised
                // CPException.
                AdOperation.this.handleLdapException(e, retryAllowed,
                    baseDn,
                    group);
            }

            @Override
            public ProfileEntry getProfileEntry() {
                return AdOperation.this.createProfileEntry("getUsersUnderGroup");
            }
        }.call();
    }

    /**
     * Get all members of the given user list
     *
     * @param connection          - an active {@link LdapConnection} connection to AD
     * @param adContainerUserList - list of containers with the common names of the users to look up
     *
     * @return An {@link AdUserList} whose adUserList field is list of {@link AdUser} entries corresponding to the cn provided.
     * @throws LdapException if no matching entry is found in one of the containers
     *
     */
    private AdUserList getAdUsersInfo(LdapConnection connection, List<AdContainerUser> adContainerUserList)
                               throws LdapException {
        // Both the list and each container's cn list must be non-empty, since an empty cn list
        // would produce an empty filter.
        Assert.notNullOrEmpty(adContainerUserList, "adContainerUserList must not be null or empty");

        // One list collects users from all containers in input order; duplicates across containers
        // are kept.
        final List<AdUser> members = new ArrayList<>();
        final AdUserList adUserList = new AdUserList();

        for (final AdContainerUser adContainerUser : adContainerUserList) {
            final String containerPath = adContainerUser.containerPath;

            // Example: cns ["a","b"] give the filter "(|(cn=a)(cn=b))", while a single cn "a"
            // gives "(cn=a)" without the OR wrapper.
            final List<String> UserCnList = adContainerUser.userCnList;
            Assert.notNullOrEmpty(UserCnList, "adContainerUserList.UserCnList must not be null or empty");
            final StringBuilder stringBuilder = new StringBuilder();
            if (UserCnList.size() == 1) {
                stringBuilder.append("(cn=" + escapeLdapFilterValue(UserCnList.get(0)) + ")");
            } else {
                stringBuilder.append("(|");
                for (final String userCn : UserCnList) {
                    stringBuilder.append("(cn=" + escapeLdapFilterValue(userCn) + ")");
                }
                stringBuilder.append(")");
            }
            final AdDomain adDomain = new AdDomain(adConnSpec);
            final String entryDn = adDomain.getContainerDn(containerPath);
            // Each container is searched separately with its own filter, combined with the USER
            // search filter.
            final LdapSearchResult results = connection.search(entryDn,
                    LdapSearchFilter.USER, stringBuilder.toString());
            // Any container with no match throws, discarding users already gathered from earlier
            // containers.
            if (results == null || results.getSize() == 0) {
                throw new LdapEntryNotFoundException(entryDn, stringBuilder.toString());
            }
            for (final LdapSearchResultEntry resultEntry : results.getEntries()) {
                members.add(poulateAdUser(resultEntry));
            }
            // The same list is assigned on every pass, so after the loop it holds the users of all
            // containers.
            adUserList.adUserList = members;
        }

        return adUserList;
    }

    // Escapes the characters that are special in an LDAP filter value (RFC 4515).
    private static String escapeLdapFilterValue(String value) {
        // Null passes through as null rather than being escaped.
        if (value == null) {
            return null;
        }
        // Example: "a*b(c)" becomes "a\2ab\28c\29", so user input cannot add wildcards or close
        // the cn clause early.
        final StringBuilder escaped = new StringBuilder(value.length());
        for (final char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                // The NUL character is escaped too, as the filter syntax does not allow it raw.
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     *  Get all members of the given user list
     *
     * @param adContainerUserList  list of adContainerUser
     * @return An {@link AdUserList} whose adUserList field is list of {@link AdUser} entries
     *         corresponding to the cn provided.
     * @throws CPException
     */
    public AdUserList getAdUsersInfo(final List<AdContainerUser> adContainerUserList) throws CPException {
        return new RetryableTask<AdUserList>() {

            @Override
            AdUserList compute() throws LdapException {
                try (LdapConnection connection = getLdapConnection()) {
                    // Checked on every attempt inside compute, before the private overload checks
                    // it again.
                    Assert.notNullOrEmpty(adContainerUserList, 
                            "adContainerUserList must not be null or empty");
                    return getAdUsersInfo(connection, adContainerUserList);
                } catch (LdapEntryNotFoundException e) {
                    throw e;
                }
            }

            @Override
            void handleException(LdapException e, boolean retryAllowed) throws CPException {
                Assert.notNullOrEmpty(adContainerUserList, "adContainerUserList must not be null or empty");
                // Builds a label of all containers and cns for the error; for
                // [("OU=A",["x","y"]),("OU=B",["z"])] it grows to "OU=A:x,y,OU=B:z," before the
                // last character is removed.
                final StringBuilder stringBuilder = new StringBuilder();
                for (AdContainerUser adContainerUser : adContainerUserList) {
                    Assert.notNullOrEmpty(adContainerUser.userCnList,
                            "adContainerUserList must not be null or empty");
                    stringBuilder.append(adContainerUser.containerPath + ":");
                    for (String userCn : adContainerUser.userCnList) {
                        stringBuilder.append(userCn + ",");
                    }
                }
                // Drops the trailing comma left by the inner loop; the length check keeps an empty
                // builder from throwing.
                if (stringBuilder.length() > 0) {
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                }
                // No single DN applies to a multi-container lookup, so the label above is reported
                // as the entry name.
                AdOperation.this.handleLdapException(e, retryAllowed, null,
                    stringBuilder.toString());
            }

            @Override
            public ProfileEntry getProfileEntry() {
                return AdOperation.this.createProfileEntry("getAdUsersInfo");

            }
        }.call();
    }
    /**
     * Generates binary random bytes for domain computer account password. Note that this method never throws
     * RuntimeException (if SHA1PRNG is supported by SecureRandom)
     *
     * @return Password in String
     */
    public static String generateComputerAccountDomainPassword() {
        // Non-Linux length, so 120 characters.
        return generateComputerAccountDomainPassword(false);
    }

    /**
     * Generates binary random bytes for domain computer account password. Password should be upto 120 characters long
     * Note that this method never throws RuntimeException (if SHA1PRNG is supported by SecureRandom)
     *
     * @param isLinuxVm - if the account is linux VM entry set true. Otherwise set false.
     * @return Password in String
     */
    public static String generateComputerAccountDomainPassword(boolean isLinuxVm) {
        // Both the length and the number of random bytes drawn up front come from this value.
        int pwdLength = isLinuxVm ? DOMAIN_MACHINE_PWD_LENGTH_LINUX : DOMAIN_MACHINE_PWD_LENGTH;
        byte[] pwd = new byte[pwdLength];
        SecureRandom random;
        try {
            // A JVM without the SHA1PRNG provider makes getInstance throw
            // NoSuchAlgorithmException, which becomes an unchecked RuntimeException here.
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA1PRNG is not supported for SecureRandom", e);
        }
        // One random byte per output character; extra bytes are drawn only when a character is
        // rejected below.
        random.nextBytes(pwd);

        // do not add ; " \ | ( ) space ` or $ in the password
        // map random bytes to printable ASCII characters in the range [32 - 125]
        StringBuilder pwdString = new StringBuilder();
        for (int index = 0; index < pwdLength; index++) {
            // The unsigned byte is reduced to 0..93 and shifted up by 32; byte 0xFF gives 255 % 94
            // = 67, plus 32 = 99, the letter 'c', while byte 0x00 gives 32, a space.
            char rndChar = (char) (convertToUnsignedInt(pwd[index]) % 94 + 32);
            // A rejected character is replaced by drawing single new bytes until an allowed one
            // appears; for example byte 27 maps to 59, the ';' separator, and is redrawn.
            while (rndChar == IDSTR_SEPARATOR || rndChar == '\"' || rndChar == '\\' || rndChar == '|'
                    || rndChar == '(' || rndChar == ')' || rndChar == ' ' || rndChar == '`' || rndChar == '$') {
                // The redraw uses a fresh one-byte buffer and the same SecureRandom, so the output
                // length stays exactly pwdLength.
                byte[] collisionRetry = new byte[1];
                random.nextBytes(collisionRetry);
                rndChar = (char) (convertToUnsignedInt(collisionRetry[0]) % 94 + 32);
            }
            pwdString.append(rndChar);
        }

        return pwdString.toString();
    }


    /**
     * Although Java does not support unsigned types, we want to work with unsigned values in range 0-255.
     *
     * @param b Byte to convert.
     *
     * @return Byte value interpreted as unsigned.
     */
    private static int convertToUnsignedInt(byte b) {
        // Masking with 0xFF undoes sign extension: byte -1 becomes 255 rather than -1, keeping the
        // modulo above non-negative.
        return b & 0xFF;
    }

    /**
     * The three "only" patterns use * and match the whole name, so each also matches an empty
     * string; the empty case is excluded first by StringUtils.isEmpty.
     */
    private static final Pattern REGEX_CONTAINS_ONLY_WHITESPACES = Pattern.compile("\\s*");
    private static final Pattern REGEX_CONTAINS_ONLY_DIGITS = Pattern.compile("\\d*");
    private static final Pattern REGEX_CONTAINS_ONLY_PERIODS = Pattern.compile("\\.*");
    /**
     * matches() must cover the whole name, so the surrounding (.*) groups let one forbidden
     * character anywhere mark the name as containing it.
     */
    private static final Pattern REGEX_INVALID_CHARS_IN_COMPTER_NAME = Pattern.compile("(.*)[#,+\"\\\\/<>;?=*](.*)");

    /**
     * Validates computer account name using the following rules:
     *        - Does not contain one or more of #,+\"\\/<>;?=*
     *        - Does not contain only whitespaces
     *        - Does not contain only digits
     *        - Does not contain only periods
     *
     * @param accountName Name of the computer account to be validated.
     *
     * @return true if the account name is valid, false otherwise
     */
    public static boolean validateComputerAccountName(String accountName) {
        // Examples: "pc-01" is valid; "pc#1" has a forbidden character, "12345" is only digits,
        // "..." only periods and "   " only whitespace, so all four are rejected, as are null and
        // "".
        boolean result = false;

        if (!StringUtils.isEmpty(accountName)
                && !REGEX_INVALID_CHARS_IN_COMPTER_NAME.matcher(accountName).matches()
                && !REGEX_CONTAINS_ONLY_WHITESPACES.matcher(accountName).matches()
                && !REGEX_CONTAINS_ONLY_DIGITS.matcher(accountName).matches()
                && !REGEX_CONTAINS_ONLY_PERIODS.matcher(accountName).matches()) {
            result = true;
        }

        return result;
    }

    /**
     * Produces the value form written to unicodePwd by createEntry and the two password setters.
     */
    public static byte[] toUnicodePassword(String password) {
        try {
            // Active Directory expects the new password wrapped in double quotes and encoded as
            // UTF-16LE.
            String quotedPassword = "\"" + password + "\"";
            // Each char takes two bytes, so "ab" quoted to "\"ab\"" yields 8 bytes.
            byte[] bytes = quotedPassword.getBytes("UTF-16LE");
            return bytes;
        } catch (UnsupportedEncodingException e) {
            // UTF-16LE is a charset every Java platform must support, so this branch does not run
            // in practice; null is returned after Assert.fail.
            Assert.fail("", e);
            return null;
        }
    }

    /**
     * Package-private so RetryableTask code in the same package can call it; each call asks the
     * client for a new connection.
     */
    LdapConnection getLdapConnection() throws LdapException {
        return getLdapConnection(this);
    }

    private LdapConnection getLdapConnection(AdOperation adOp) throws LdapException {
        // All connection settings come from the spec's adConnId plus its password, bound with SASL
        // using the qualified domain user name.
        final LdapConnectionContext ldapContext = this.ldapClient.getLdapContext(
            adOp.adConnSpec.adConnId.fqdn,
            adOp.adConnSpec.adConnId.domainControllers,
            adOp.adConnSpec.adConnId.site,
            adOp.adConnSpec.adConnId.dnsProviderUrl,
            AdUtil.getQualifiedDomainUserName(adOp.adConnSpec.adConnId),
            adOp.adConnSpec.password,
            ConnectionType.SASL);
        // The caller owns the returned connection; the tasks above close it with
        // try-with-resources.
        return this.ldapClient.getConnection(ldapContext);
    }

    /**
     * Case-insensitive, matching how container DNs are compared elsewhere in this class.
     */
    private boolean sameContainer(String container1, String container2) {
        return container1.equalsIgnoreCase(container2);
    }

    private void createEntry(
        LdapConnection connection, String entryDn, String entryName,
        String password, String description) throws LdapException {

        // The sAMAccountName is the upper-cased name plus "$": "pc01" becomes "PC01$" (5
        // characters), so names up to 19 characters fit the 20 limit.
        final String normalizedEntryName = entryName.toUpperCase() + "$";

        // A 20-character name becomes 21 with "$" and is refused before any LDAP call;
        // IllegalArgumentException is not an LdapException, so the callers' LdapException catches
        // do not wrap it.
        if (normalizedEntryName.length() > MAX_ACCOUNT_NAME_LENGTH) {
            throw new IllegalArgumentException(
                    String.format("Account name %s is longer than the max (%d)",
                            normalizedEntryName, MAX_ACCOUNT_NAME_LENGTH));
        }
        // The request is built from the client for the given full DN; nothing is sent until
        // createEntry on the connection.
        final LdapCreateEntryRequest createEntryReq =
            this.ldapClient.getCreateEntryRequest(entryDn);

        // name keeps the caller's casing while sAMAccountName is upper-cased with "$".
        createEntryReq.addAttribute(AttributeDef.objectClass, "computer");
        createEntryReq.addAttribute(AttributeDef.name, entryName);
        createEntryReq.addAttribute(AttributeDef.sAMAccountName, normalizedEntryName);
        createEntryReq.addAttribute(AttributeDef.description, description);

        // create and enable the account
        createEntryReq.addAttribute(AttributeDef.userAccountControl,
                ADS_UF_WORKSTATION_TRUST_ACCOUNT);

        // unicodePwd is sent as a single binary value holding the quoted UTF-16LE password.
        createEntryReq.addAttribute(AttributeDef.unicodePwd,
                new byte[][] { toUnicodePassword(password) });

        // The encryption attribute is added only when the spec configures a method, so
        // unconfigured specs send no such attribute.
        if (adConnSpec.encryptionMethod != null) {
            createEntryReq.addAttribute(AttributeDef.encryption,
                    adConnSpec.encryptionMethod.toString());
        }
        // A DN that already exists is expected to surface as LdapEntryAlreadyExistsException,
        // which createComputerAccount handles by resetting instead.
        connection.createEntry(createEntryReq);
    }

    private void deleteEntry(LdapConnection connection, String entryDn,
                             String entryName, boolean isLinuxVm) throws LdapException {
        // The password is replaced with a new random one before the delete; if that modify fails,
        // the exception propagates and the delete is never sent.
        setEntryPassword(connection, entryDn,
            generateComputerAccountDomainPassword(isLinuxVm), entryName);

        logger.info(String.format("deleteEntry: Password for computer account "
                + "%s is reset successfully.", entryName));
        // Runs only after the password change and its log line have succeeded.
        connection.deleteEntry(entryDn);
    }

    /**
     * Replaces only the password, and the encryption attribute when configured; account flags are
     * left untouched.
     */
    private void setEntryPassword(LdapConnection connection, String entryDn, String password,
            String accountName) throws LdapException {
        final LdapModifyEntryRequest modifyEntryReq =
            this.ldapClient.getModifyEntryRequest(entryDn);

        // replaceAttribute rather than add, so any prior value is overwritten in one modify
        // request.
        modifyEntryReq.replaceAttribute(AttributeDef.unicodePwd,
                new byte[][] { toUnicodePassword(password) });
        // Same optional encryption handling as createEntry, kept so modified entries carry the
        // configured method.
        if (adConnSpec.encryptionMethod != null) {
            modifyEntryReq.replaceAttribute(AttributeDef.encryption,
                    adConnSpec.encryptionMethod.toString());
        }

        connection.modifyEntry(modifyEntryReq);
    }

    /**
     * Password and flags go in one modify request, so either both apply or neither does.
     */
    private void setEntryPasswordAndEnableAccount(LdapConnection connection, String entryDn,
                                                  String password, String accountName)
                                                                                      throws LdapException {
        final LdapModifyEntryRequest modifyEntryReq =
            this.ldapClient.getModifyEntryRequest(entryDn);

        // Same quoted UTF-16LE encoding as at creation.
        modifyEntryReq.replaceAttribute(AttributeDef.unicodePwd,
            new byte[][] { toUnicodePassword(password) });
        // enable the account
        modifyEntryReq.replaceAttribute(AttributeDef.userAccountControl,
            ADS_UF_WORKSTATION_TRUST_ACCOUNT);
        if (adConnSpec.encryptionMethod != null) {
            modifyEntryReq.replaceAttribute(AttributeDef.encryption,
                adConnSpec.encryptionMethod.toString());
        }

        // Replacing userAccountControl with exactly 4096 clears every other flag, so a disabled
        // account at 4098 (4096 | 2) becomes 4096 and is enabled.
        connection.modifyEntry(modifyEntryReq);
    }

    /**
     * Looks up a computer by name under baseDn and returns exactly one entry, or throws not-found
     * or too-many.
     */
    private LdapSearchResultEntry findComputerEntry(
        LdapConnection connection, String baseDn, String computerName) throws LdapException {

        // Search by "name" instead of "sAMAccountName".
        // Note "name" cannot contain wildcard characters, 
        // or inputs having wildcard characters would match to a wrong entry.
        // Also truncate the name to the first 19 chars if necessary.
        // Example 1:
        // computerName = "abc", 
        // accountName =  "ABC".
        // Example 2:
        // computerName = "abcdefghijklmnopqrace1000054",
        // accountName =  "ABCDEFGHIJKLMNOPQRA".
        String accountName = computerName.toUpperCase();

        // Names of 20 characters or more are cut to 19; "abcdefghijklmnopqrst" (20 characters) is
        // searched as "ABCDEFGHIJKLMNOPQRS".
        if (accountName.length() >= MAX_ACCOUNT_NAME_LENGTH) {
            // The cut takes the first 19 characters of the original name before upper-casing, so
            // the length stays 19.
            accountName = computerName.substring(0, MAX_ACCOUNT_NAME_LENGTH - 1).toUpperCase();
        }

        // The name is passed as a filter argument to the COMPUTER_BY_NAME filter rather than
        // concatenated into filter text here.
        final LdapSearchResult results =
            connection.search(baseDn, LdapSearchFilter.COMPUTER_BY_NAME, accountName);
        // Zero matches become LdapEntryNotFoundException, which several callers catch to choose
        // the create or absent path.
        if (results.getSize() == 0) {
            throw new LdapEntryNotFoundException(baseDn, accountName);
        }
        // More than one match, as truncated names can produce, is refused rather than picking an
        // entry.
        if (results.getSize() == 1) {
            return results.getEntries().get(0);
        } else {
            throw new LdapTooManyEntriesFoundException(baseDn, accountName);
        }
    }

    /**
     * The branches are tested in order and the first match wins, so an exception matching several
     * types maps to the earliest one.
     */
    private void handleLdapException(LdapException e, boolean retryAllowed, String dn,
                                     String entryName) throws CPException {
        // Connection failures are the only case that can return without throwing.
        if (e instanceof LdapConnectionException) {
            // Once retries are not allowed, the connection failure is reported with the spec
            // alone, without a DN or entry name.
            if (!retryAllowed) {
                throw new CPAdConnectionException(e, this.adConnSpec);
            }
            // otherwise return so that the operation is retried
        } else if (e instanceof LdapAuthException) {
            // Every branch from here on throws, carrying the spec, DN and entry name into the
            // CPException.
            throw new CPAdsAuthException(e, this.adConnSpec, dn, entryName);
        } else if (e instanceof LdapEntryNotFoundException) {
            throw new CPAdsEntryNotFoundException(e, this.adConnSpec, dn, entryName);
        } else if (e instanceof LdapConstraintViolationException) {
            throw new CPAdsConstraintViolationException(e, this.adConnSpec, dn, entryName);
        } else if (e instanceof LdapCannotMoveMachineAccountException) {
            throw new CPAdsCannotMoveMachineAccountException(e, this.adConnSpec, dn,
                    entryName);
        } else if (e instanceof LdapInsufficientAccessRightsException) {
            throw new CPAdsInsufficientAccessRightsException(e, this.adConnSpec, dn, entryName);
        } else {
            // Any other LdapException, including the plain wrapped ones raised by the operations,
            // becomes the generic CPAdsException.
            throw new CPAdsException(e, this.adConnSpec, dn, entryName);
        }
    }
}
