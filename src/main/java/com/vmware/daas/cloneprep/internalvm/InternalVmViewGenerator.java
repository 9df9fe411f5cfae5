/*
 * Builds two views of an image's internal VMs on one resource pool. lookupExistingLinks finds the
 * internal template, then one replica per clone datastore and one parent per datastore and host,
 * and records a link for every datastore and host pair even where VMs are missing.
 * generateProposedInternalVmView turns that into one proposed link per datastore, whose specs
 * carry the moid of a VM to keep, or null for one to create. Callers filter existing links with
 * getCandidateFullLinks, and walk proposed ones through the replica and parent getters.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil.MasterVmProperties;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Works out the internal VMs of an image on a resource pool. The internal template is the image's
 * copy; each clone datastore holds a replica made from it, and each host a parent VM made from
 * the replica. A link is a replica and a parent that clones can be made from. The existing view
 * lists the links that are there; the proposed view says, per datastore, which replica and
 * parents are to be made, kept or unprimed.
 */
public class InternalVmViewGenerator {
   private static final CPLogger logger = new CPLogger(InternalVmViewGenerator.class);

   /**
    * The chosen value is copied unchanged into every modification spec of a proposed view;
    * lookupExistingLinks only logs it.
    */
   public static enum PRIME_BEHAVIOR {
      NO_OP,
      PRIME,
      UNPRIME
   }

   /**
    * What a clone needs from a link: vGPU, a vGPU profile, tiering, a RAM threshold.
    */
   public static class LinkFilter {
      public Boolean maxPerformance;
      public Integer ramThreshold;
      public boolean useTiered;
      public boolean useVgpu;
      public String vGpuProfileId;
   }

   /**
    * The links list holds one entry per clone datastore and host, and each entry shares its
    * datastore's DatastoreLinkEnd with cloneDatastores; generateProposedInternalVmView pairs them
    * by that shared instance.
    */
   public static class ExistingInternalVmView {
      private final List<InternalVmLink> links = new ArrayList<>();
      private final List<DatastoreLinkEnd> cloneDatastores = new ArrayList<>();

      /**
       * The replicaVm is null when no matching replica lives on the datastore.
       */
      public static class DatastoreLinkEnd {
         private final CPDatastore datastore;
         private final CPVirtualMachine replicaVm;

         public DatastoreLinkEnd(final CPDatastore datastore, final CPVirtualMachine replicaVm) {
            this.datastore = datastore;
            this.replicaVm = replicaVm;
         }

         public CPDatastore getDatastore() {
            return datastore;
         }

         public CPVirtualMachine getReplicaVm() {
            return replicaVm;
         }
      }

      /**
       * The host must not be null, since its moid is read here; parentVm is null when no matching
       * parent exists.
       */
      public static class HostLinkEnd {
         /**
          * Kept from the first host object, so it stays the same after setHost.
          */
         private final String hostMoid;
         private CPHost host;
         private final CPVirtualMachine parentVm;

         public HostLinkEnd(final CPHost host, final CPVirtualMachine parentVm) {
            this.hostMoid = host.getMoid();
            this.host = host;
            this.parentVm = parentVm;
         }

         public String getHostMoid() {
            return hostMoid;
         }

         public CPHost getHost() {
            return host;
         }

         /**
          * Puts a fresher copy of the same host in place.
          */
         public void setHost(final CPHost host) {
            this.host = host;
         }

         public CPVirtualMachine getParentVm() {
            return parentVm;
         }
      }

      public static class InternalVmLink {
         private final DatastoreLinkEnd datastoreLinkEnd;
         private final HostLinkEnd hostLinkEnd;

         public InternalVmLink(final DatastoreLinkEnd datastoreLinkEnd, final HostLinkEnd hostLinkEnd) {
            this.datastoreLinkEnd = datastoreLinkEnd;
            this.hostLinkEnd = hostLinkEnd;
         }

         public DatastoreLinkEnd getDatastoreLinkEnd() {
            return datastoreLinkEnd;
         }

         public HostLinkEnd getHostLinkEnd() {
            return hostLinkEnd;
         }
      }

      /**
       * Links a clone can be made from: the replica must exist, and for an instant clone (not
       * isLC) the parent too. With vGPU, the host must offer the profile.
       */
      public List<InternalVmLink> getCandidateFullLinks(final boolean isLC, final LinkFilter filter) {
         // Keeps the order of links: with 2 datastores and 3 hosts there are 6 links, and a linked
         // clone only drops the pairs whose datastore has no replica.
         List<InternalVmLink> ret = new ArrayList<>();
         for (InternalVmLink link : links) {
            if (link.datastoreLinkEnd.replicaVm == null) {
               continue;
            }
            if (!isLC && link.hostLinkEnd.parentVm == null) {
               continue;
            }
            // The host is asked only when vGPU is on and a profile id is given; a null filter
            // skips this check.
            if (filter != null && filter.useVgpu && filter.vGpuProfileId != null
                  && !link.hostLinkEnd.host.isVGpuProfileSupported(filter.vGpuProfileId)) {
               continue;
            }
            ret.add(link);
         }
         return ret;
      }

      /**
       * Replicas live on the clone datastores themselves, so no datastore tiering is in use.
       */
      public boolean isTieringUsed() {
         return false;
      }

      /**
       * The clone datastores; without vGPU only those that several hosts share.
       */
      public List<DatastoreLinkEnd> getCloneDatastores(final boolean useVgpu) {
         List<DatastoreLinkEnd> ret = new ArrayList<>();
         for (DatastoreLinkEnd ds : cloneDatastores) {
            // Only an explicit FALSE excludes a datastore, so a datastore whose multi-host access
            // is unknown (null) is still listed.
            if (useVgpu || !Boolean.FALSE.equals(ds.datastore.isMultipleHostAccess())) {
               ret.add(ds);
            }
         }
         return ret;
      }
   }

   /**
    * One proposed link per clone datastore, in the order of the existing view's datastores.
    */
   public static class ProposedInternalVmView {
      private final List<ProposedInternalVmLink> proposedLinks = new ArrayList<>();

      /**
       * The VM to change (null when it is to be made) and what to do about its primed state.
       */
      public static class InternalVmModificationSpec {
         /**
          * A null moid means the VM does not exist and is to be made.
          */
         private final String vmMoid;
         private final PRIME_BEHAVIOR doPrime;

         public InternalVmModificationSpec(final String vmMoid, final PRIME_BEHAVIOR doPrime) {
            this.vmMoid = vmMoid;
            this.doPrime = doPrime;
         }

         public String getVmMoid() {
            return vmMoid;
         }

         public PRIME_BEHAVIOR getDoPrime() {
            return doPrime;
         }
      }

      /**
       * Where the VM is or goes: a datastore, and for a parent its host.
       */
      public static class InternalVmPlacementSpec {
         /**
          * Null for a replica, which is placed by datastore alone.
          */
         private final String hostMoid;
         private final String datastoreMoid;

         public InternalVmPlacementSpec(final String hostMoid, final String datastoreMoid) {
            this.hostMoid = hostMoid;
            this.datastoreMoid = datastoreMoid;
         }

         public String getHostMoid() {
            return hostMoid;
         }

         public String getDatastoreMoid() {
            return datastoreMoid;
         }
      }

      public static class ProposedInternalVmSpec {
         public InternalVmModificationSpec modSpec;
         public InternalVmPlacementSpec placementSpec;
      }

      public static class ProposedInternalVmLink {
         public ProposedInternalVmSpec proposedReplicaVmSpec;
         /**
          * One spec per host of the resource pool, in host order.
          */
         private final List<ProposedInternalVmSpec> parentVmSpecs = new ArrayList<>();

         /**
          * Work is needed when the replica is missing, or (when parents are made) a parent.
          */
         public boolean workNeeded(final boolean createParents) {
            // The replica spec must be set first, as generateProposedInternalVmView does. For
            // example, with the replica present and one of three parents missing, this returns
            // true only when createParents is true.
            if (proposedReplicaVmSpec.modSpec.getVmMoid() == null) {
               return true;
            }
            if (createParents) {
               for (ProposedInternalVmSpec parent : parentVmSpecs) {
                  if (parent.modSpec.getVmMoid() == null) {
                     return true;
                  }
               }
            }
            return false;
         }
      }

      public List<ProposedInternalVmLink> getProposedLinks() {
         // Returns the view's own list, so changes to it change the view.
         return proposedLinks;
      }

      public List<ProposedInternalVmSpec> getProposedReplicaVmSpecs() {
         // A fresh list whose order matches the proposed links.
         List<ProposedInternalVmSpec> ret = new ArrayList<>();
         for (ProposedInternalVmLink link : proposedLinks) {
            ret.add(link.proposedReplicaVmSpec);
         }
         return ret;
      }

      public List<ProposedInternalVmSpec> getDependentParentVmSpecs(final ProposedInternalVmSpec replicaSpec) {
         // Matches by identity, so the spec must be one taken from this view; the list returned is
         // the link's own list.
         for (ProposedInternalVmLink link : proposedLinks) {
            if (link.proposedReplicaVmSpec == replicaSpec) {
               return link.parentVmSpecs;
            }
         }
         // A spec from elsewhere gets a new empty list.
         return new ArrayList<>();
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder("ProposedInternalVmView[");
         for (ProposedInternalVmLink link : proposedLinks) {
            sb.append(" replica(").append(link.proposedReplicaVmSpec.modSpec.getVmMoid()).append(" on ")
              .append(link.proposedReplicaVmSpec.placementSpec.getDatastoreMoid()).append(") parents:");
            for (ProposedInternalVmSpec p : link.parentVmSpecs) {
               // A VM still to be made prints as null, e.g. "null@host-12".
               sb.append(' ').append(p.modSpec.getVmMoid()).append('@').append(p.placementSpec.getHostMoid());
            }
         }
         return sb.append(" ]").toString();
      }
   }

   /**
    * The image's internal template on the resource pool, or null when there is none yet.
    */
   public static CPVirtualMachine lookupInternalTemplate(final IVcConnection vcConnection,
                                                         final InternalVmLookupSpec lookupSpec) throws CPException {
      MasterVmProperties props = InternalVmLookupUtil.getMasterVmProperties(vcConnection, lookupSpec,
                                                                            InternalVmType.INTERNAL_TEMPLATE);
      for (CPVirtualMachine vm : internalVms(vcConnection, lookupSpec, InternalVmType.INTERNAL_TEMPLATE,
                                             Util.getInternalTemplateFolderName())) {
         // The first internal VM whose properties compare equal to the image's template properties
         // is the match.
         if (props.compareTo(vm) == 0) {
            return vm;
         }
      }
      return null;
   }

   public static ExistingInternalVmView lookupExistingLinks(final IVcConnection vcConnection,
                                                            final InternalVmLookupSpec lookupSpec,
                                                            final PRIME_BEHAVIOR primeBehavior) throws CPException {
      ExistingInternalVmView view = new ExistingInternalVmView();
      MasterVmProperties replicaProps = InternalVmLookupUtil.getMasterVmProperties(vcConnection, lookupSpec,
                                                                                   InternalVmType.REPLICA);
      MasterVmProperties parentProps = InternalVmLookupUtil.getMasterVmProperties(vcConnection, lookupSpec,
                                                                                  InternalVmType.PARENT);
      // Replicas are searched only when the template exists, and parents only when a replica
      // exists, so one missing level leaves everything below it null.
      CPVirtualMachine it = lookupInternalTemplate(vcConnection, lookupSpec);
      // Every host is paired with every clone datastore: 2 datastores and 3 hosts give 6 links.
      List<CPHost> hosts = vcConnection.getAllHostsInResourcePool(lookupSpec.resourcePool.resourcePoolMoId);

      for (String dsMoid : lookupSpec.datastores.cloneDatastoreMoIds) {
         CPDatastore ds = vcConnection.getDatastoreByMoid(dsMoid);
         // Replicas made from the template are narrowed to the one on this datastore whose
         // properties match the replica properties.
         CPVirtualMachine replica = it == null ? null
               : matching(vcConnection, vcConnection.findMatchingReplicasForIT(
                     ClonePrepContext.get().getClonePrepUuid(), it.getMoid()), dsMoid, replicaProps);
         ExistingInternalVmView.DatastoreLinkEnd dsEnd = new ExistingInternalVmView.DatastoreLinkEnd(ds, replica);
         // The same dsEnd instance goes into both lists, which the identity match in
         // generateProposedInternalVmView needs.
         view.cloneDatastores.add(dsEnd);
         for (CPHost host : hosts) {
            // A host's parent counts for this datastore only when it lives on it and matches the
            // parent properties.
            CPVirtualMachine parent = replica == null ? null
                  : matching(vcConnection, vcConnection.findAllParentVmsForHost(
                        ClonePrepContext.get().getClonePrepUuid(), host.getMoid()), dsMoid, parentProps);
            view.links.add(new ExistingInternalVmView.InternalVmLink(
                  dsEnd, new ExistingInternalVmView.HostLinkEnd(host, parent)));
         }
      }
      logger.debug("Found {} internal vm links for {} with behavior {}", view.links.size(),
                   lookupSpec.masterVmSpec.vmMoId, primeBehavior);
      return view;
   }

   /**
    * Per clone datastore, the replica to make or keep and, per host, its parent.
    */
   public static ProposedInternalVmView generateProposedInternalVmView(final IVcConnection vcConnection,
                                                                       final ExistingInternalVmView existingView,
                                                                       final InternalVmLookupSpec lookupSpec,
                                                                       final PRIME_BEHAVIOR primeBehavior)
         throws CPException {
      ProposedInternalVmView view = new ProposedInternalVmView();
      for (ExistingInternalVmView.DatastoreLinkEnd dsEnd : existingView.cloneDatastores) {
         String dsMoid = dsEnd.datastore.getMoid();
         ProposedInternalVmView.ProposedInternalVmLink link = new ProposedInternalVmView.ProposedInternalVmLink();
         // An existing replica is kept by its moid and a missing one gets a null moid; either way
         // the spec carries primeBehavior.
         link.proposedReplicaVmSpec = spec(dsEnd.replicaVm, primeBehavior, null, dsMoid);
         for (ExistingInternalVmView.InternalVmLink existing : existingView.links) {
            // Identity comparison: only links whose shared datastore end is this one contribute
            // parent specs.
            if (existing.datastoreLinkEnd == dsEnd) {
               HostLinkEndView hostEnd = new HostLinkEndView(existing.hostLinkEnd);
               link.parentVmSpecs.add(spec(hostEnd.parent, primeBehavior, hostEnd.hostMoid, dsMoid));
            }
         }
         view.proposedLinks.add(link);
      }
      return view;
   }

   /**
    * Takes the moid from the host object currently set, so after setHost it is the new host's
    * moid; the host must not be null.
    */
   private static final class HostLinkEndView {
      final String hostMoid;
      final CPVirtualMachine parent;

      HostLinkEndView(final ExistingInternalVmView.HostLinkEnd end) {
         this.hostMoid = end.host.getMoid();
         this.parent = end.parentVm;
      }
   }

   /**
    * A null vm gives a spec with a null moid, the mark of a VM to create.
    */
   private static ProposedInternalVmView.ProposedInternalVmSpec spec(final CPVirtualMachine vm,
                                                                    final PRIME_BEHAVIOR behavior,
                                                                    final String hostMoid, final String dsMoid) {
      ProposedInternalVmView.ProposedInternalVmSpec spec = new ProposedInternalVmView.ProposedInternalVmSpec();
      spec.modSpec = new ProposedInternalVmView.InternalVmModificationSpec(vm == null ? null : vm.getMoid(), behavior);
      spec.placementSpec = new ProposedInternalVmView.InternalVmPlacementSpec(hostMoid, dsMoid);
      return spec;
   }

   private static CPVirtualMachine matching(final IVcConnection vcConnection, final Set<String> moids,
                                            final String dsMoid, final MasterVmProperties props) throws CPException {
      // A null set means no candidates, so the result is null.
      if (moids != null) {
         for (String moid : moids) {
            CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(moid);
            // Skips moids that no longer resolve to a VM; the first candidate that is on the
            // datastore and compares equal wins.
            if (vm != null && ArrayUtils.contains(vm.getDatastores(), dsMoid) && props.compareTo(vm) == 0) {
               return vm;
            }
         }
      }
      return null;
   }

   private static List<CPVirtualMachine> internalVms(final IVcConnection vcConnection,
                                                     final InternalVmLookupSpec lookupSpec,
                                                     final InternalVmType type, final String folderName)
         throws CPException {
      // Internal VMs are found through a folder of the given name under the resource pool; with no
      // such folder the list is empty, and lookupInternalTemplate then returns null.
      CPFolder folder = vcConnection.getFolderForRPByName(folderName, lookupSpec.resourcePool.resourcePoolMoId);
      if (folder == null) {
         return new ArrayList<>();
      }
      return vcConnection.getMatchingInternalVirtualMachines(folder.getMoid(), type,
                                                             ClonePrepContext.get().getClonePrepUuid());
   }
}
