/*
 * Holds one authenticated vAPI session and the service stubs created on it, and forwards each
 * operation directly to the matching stub without retrying. The constructor logs in through a
 * VapiAuthenticationHelper and then builds the stubs from that helper's stub factory. The order
 * matters because createService reads the factory and the session stub configuration that connect
 * sets. reconnect repeats logout, login and stub creation, and lets only one thread do this while
 * other threads wait on a latch. VapiExceptionHandler calls reconnect when an operation fails as
 * unauthenticated.
 */
package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.cis.tagging.Category;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.Tag;
import com.vmware.cis.tagging.TagAssociation;
import com.vmware.cis.tagging.TagAssociationTypes;
import com.vmware.cis.tagging.TagModel;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.content.LibraryModel;
import com.vmware.content.LocalLibrary;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vcenter.compute.Policies;
import com.vmware.vcenter.compute.PoliciesTypes;
import com.vmware.vcenter.compute.policies.Capabilities;
import com.vmware.vcenter.compute.policies.CapabilitiesTypes;
import com.vmware.vcenter.compute.policies.TagUsage;
import com.vmware.vcenter.compute.policies.TagUsageTypes;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class VapiInvoker {

    /**
     * The logger is keyed to VapiSubsystem.class, so messages from this class appear under that
     * name.
     */
    private static final CPLogger logger = new CPLogger(VapiSubsystem.class);
    private final VimClientConfig vimClientConfig;
    private Capabilities capabilitiesService;
    private Category categoriesService;
    private Policies policiesService;
    /**
     * Set by login to carry the session security context, and shared by every stub that
     * createService builds.
     */
    private StubConfiguration sessionStubConfig;
    private Tag taggingService;
    private TagAssociation tagAssociationService;
    private TagUsage tagUsageService;
    private LocalLibrary localLibraryService;
    /**
     * Replaced on each connect, so shutdown always logs out the current helper's session.
     */
    private VapiAuthenticationHelper vapiAuthHelper;
    /**
     * True while one thread is running a reconnect, which keeps concurrent reconnects from
     * overlapping.
     */
    private AtomicBoolean running;
    /**
     * When a reconnect ends, this latch is counted down to release the threads waiting on that
     * reconnect. It is then replaced with a fresh latch for the next reconnect.
     */
    private CountDownLatch initCompleteLatch;

    public VapiInvoker(VimClientConfig vimClientConfig) throws CPVapiException {
        this.vimClientConfig = vimClientConfig;
        running = new AtomicBoolean(false);
        initCompleteLatch = new CountDownLatch(1);
        // connect must come first, because createService needs the stub factory and session
        // configuration that login produces.
        connect();
        createServices();
    }

    public void shutdown() {
        vapiAuthHelper.logout();
    }

    public void reconnect() throws CPVapiException {
        if (logger.isDebugEnabled()) {
            logger.debug("call made to reconnect method");
        }
        // The atomic getAndSet lets exactly one caller see false and claim the reconnect. Every
        // other caller takes the waiting branch.
        if (!running.getAndSet(true)) {
            // If we are here that means no other thread is running the reconnection
            logger.info("Performing a reconnect to vapi. serviceUrl={}, username={}",
                    new Object[] { vimClientConfig.getVapiServiceUrl(),
                    vimClientConfig.getUsername() });
            try {
                // Logging out also closes the old HTTP client, which releases its pool and monitor
                // thread before connect builds new ones.
                shutdown();
                connect();
                createServices();
            } finally {
                initCompleteLatch.countDown();
                initCompleteLatch = new CountDownLatch(1);
                running.set(false);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("call made to reconnect method. Waiting for reconnect to"
                        + " complete");
            }
            try {
                // A waiter returns when released or after 10 seconds, whichever comes first,
                // without learning whether the reconnect succeeded. An interrupt ends the wait
                // early and is swallowed.
                initCompleteLatch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Ignore this
            }
        }
    }

    private void connect() throws CPVapiException {
        // A new helper is created each time because login throws when its helper already holds a
        // session.
        vapiAuthHelper = new VapiAuthenticationHelper();
        HttpConfiguration httpConfig = buildHttpConfiguration();
        sessionStubConfig = vapiAuthHelper.login(vimClientConfig, httpConfig);
    }

    private void createServices() {
        capabilitiesService = createService(Capabilities.class);
        categoriesService = createService(Category.class);
        taggingService = createService(Tag.class);
        tagAssociationService = createService(TagAssociation.class);
        policiesService = createService(Policies.class);
        tagUsageService = createService(TagUsage.class);
        localLibraryService = createService(LocalLibrary.class);
    }

    public String getServiceUrl() {
        // This returns getServiceUrl, not the vAPI URL that connect logs in to;
        // VapiExceptionHandler uses it in its error message.
        return vimClientConfig.getServiceUrl();
    }

    public List<CapabilitiesTypes.Summary> getAllCapabilities() {
        return capabilitiesService.list();
    }

    public CapabilitiesTypes.Info getCapability(String capabilityId) {
        return capabilitiesService.get(capabilityId);
    }

    public List<PoliciesTypes.Summary> getPolicies() {
        return policiesService.list();
    }

    public String createPolicy(Structure createPolicySpec) {
        return policiesService.create(createPolicySpec);
    }

    public List<String> getAllCategories() {
        return categoriesService.list();
    }

    public String createCategory(CategoryTypes.CreateSpec createCategorySpec) {
        return categoriesService.create(createCategorySpec);
    }

    public CategoryModel getCategory(String categoryId) {
        return categoriesService.get(categoryId);
    }

    public String createTag(TagTypes.CreateSpec createTagSpec) {
        return taggingService.create(createTagSpec);
    }

    public List<String> getAllTags() {
        return taggingService.list();
    }

    public TagModel getTag(String tagId) {
        return taggingService.get(tagId);
    }

    public void attachTagToObject(String tagId, DynamicID dynamicID) {
        tagAssociationService.attach(tagId, dynamicID);
    }

    public TagAssociationTypes.BatchResult attachTagToMultipleObjects(
            String tagId, List<DynamicID> dynamicIds) {
        return tagAssociationService.attachTagToMultipleObjects(tagId,
                dynamicIds);
    }

    public TagAssociationTypes.BatchResult detachTagFromMultipleObject(
            String tagId, List<DynamicID> dynamicIDs) {
        return tagAssociationService.detachTagFromMultipleObjects(tagId,
                dynamicIDs);
    }

    public void detachTagFromObject(String tagId, DynamicID dynamicID) {
        tagAssociationService.detach(tagId, dynamicID);
    }

    public List<String> getAttachedTags(DynamicID dynamicID) {
        return tagAssociationService.listAttachedTags(dynamicID);
    }

    public List<TagAssociationTypes.TagToObjects> getObjectsWithTagIds(
            List<String> tagIds) {
        return tagAssociationService.listAttachedObjectsOnTags(tagIds);
    }

    public List<TagUsageTypes.Summary> getObjectsTaggedWithPolicies(Set<String> policies,
            Set<String> tagTypes) {
        // Both sets go into the filter exactly as given.
        final TagUsageTypes.FilterSpec usageTypeSpec =
                getTagUsageFilterSpec(policies, tagTypes);
        return tagUsageService.list(usageTypeSpec);
    }

    public List<String> getLocalLibraries() {
       return localLibraryService.list();
    }

    public LibraryModel getLocalLibraryInfo(String libraryId) {
        return localLibraryService.get(libraryId);
    }

    public String createLocalLibrary(String token, LibraryModel createLibrarySpec) {
        return localLibraryService.create(token, createLibrarySpec);
    }

    // //// PRIVATE Helper Methods /////////////////
    private HttpConfiguration buildHttpConfiguration() {
        // Selects the Apache HTTP client library for the vAPI runtime, which matches the
        // CloseableHttpClient that HttpClientFactory builds for the login.
        HttpConfiguration httpConfig =
                new HttpConfiguration.Builder()
                .setLibraryType(HttpConfiguration.LibType.APACHE_HTTP_CLIENT)
                .getConfig();
        return httpConfig;
    }

    private <T extends Service> T createService(Class<T> clazz) {
        // Each stub carries the shared session configuration. After a reconnect the stubs must be
        // created again from the new helper's factory.
        return vapiAuthHelper.getStubFactory().createStub(clazz, sessionStubConfig);
    }

    private TagUsageTypes.FilterSpec getTagUsageFilterSpec(Set<String> policies,
            Set<String> tagTypes) {
        final TagUsageTypes.FilterSpec.Builder builder =
                new TagUsageTypes.FilterSpec.Builder();
        builder.setPolicies(policies);
        builder.setTagTypes(tagTypes);
        return builder.build();
    }
}
