/*
 * Wraps the connection spec for a provider and gives it value-based equality. Two configs count as
 * equal when twelve fields match: the uuid, endpoint URL and user name inside providerConnId, plus
 * the provider type, client name, password, SSL thumbprint and its algorithm, compute policies,
 * feature set, parentsDisabled and instantCloneDebugEnabled. hashCode hashes those same twelve
 * fields, so equal configs always produce equal hash codes.
 */
package com.vmware.daas.cloneprep.providersubsystem;

import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;

import java.util.Objects;

/*
 * This class encapsulates all options that are necessary to establish a connection to the provider.
 */
public class ProviderConnectionConfig {
    private final ProviderConfig.ProviderConnectionSpec provConnSpec;

    public ProviderConnectionConfig(
            ProviderConfig.ProviderConnectionSpec provConnSpec) {
        // Rejects a null spec up front because equals and hashCode dereference it without
        // checking.
        Assert.that(provConnSpec != null, "providerConnectionSpec cannot be null");
        this.provConnSpec = provConnSpec;
    }

    public ProviderConfig.ProviderConnectionSpec getProviderConnectionSpec() {
        return provConnSpec;
    }

    @Override
    public boolean equals(Object obj) {

        // Uses an exact class match rather than instanceof, so an instance of a subclass is never
        // equal to this class.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        ProviderConnectionConfig provConnConfig = (ProviderConnectionConfig)obj;

        // Objects.equals treats two null fields as equal. Two configs with the same uuid but a
        // different userName or password compare unequal.
        return Objects.equals(this.provConnSpec.providerConnId.uuid, provConnConfig.provConnSpec.providerConnId.uuid) &&
                Objects.equals(this.provConnSpec.providerConnId.urlEndPoint, provConnConfig.provConnSpec.providerConnId.urlEndPoint) &&
                Objects.equals(this.provConnSpec.providerConnId.userName, provConnConfig.provConnSpec.providerConnId.userName) &&
                Objects.equals(this.provConnSpec.providerType, provConnConfig.provConnSpec.providerType) &&
                Objects.equals(this.provConnSpec.providerClientName, provConnConfig.provConnSpec.providerClientName) &&
                Objects.equals(this.provConnSpec.password, provConnConfig.provConnSpec.password) &&
                Objects.equals(this.provConnSpec.sslCertThumbprint, provConnConfig.provConnSpec.sslCertThumbprint) &&
                Objects.equals(this.provConnSpec.sslCertThumbprintAlgo, provConnConfig.provConnSpec.sslCertThumbprintAlgo) &&
                Objects.equals(this.provConnSpec.computePolicies, provConnConfig.provConnSpec.computePolicies) &&
                Objects.equals(this.provConnSpec.featureSet, provConnConfig.provConnSpec.featureSet) &&
                Objects.equals(this.provConnSpec.parentsDisabled, provConnConfig.provConnSpec.parentsDisabled) &&
                Objects.equals(this.provConnSpec.instantCloneDebugEnabled, provConnConfig.provConnSpec.instantCloneDebugEnabled);
    }

    @Override
    public int hashCode() {
        // Takes the same fields in the same set as equals, which keeps the equals/hashCode
        // contract when configs are used as hash keys.
        return Objects.hash(provConnSpec.providerConnId.uuid, provConnSpec.providerConnId.urlEndPoint,
                provConnSpec.providerConnId.userName, provConnSpec.providerType, provConnSpec.providerClientName,
                provConnSpec.password, provConnSpec.sslCertThumbprint, provConnSpec.sslCertThumbprintAlgo,
                provConnSpec.computePolicies, provConnSpec.featureSet, provConnSpec.parentsDisabled,
                provConnSpec.instantCloneDebugEnabled);
    }
}
