/*
 * Accumulates PrimeInfo records in insertion order. Each record groups the parent proposals that
 * depend on one replica with that replica's VM and snapshot MOID, which callers fill in as they
 * become known.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects, per proposed replica, what priming or unpriming it needs: the parent VMs that depend
 * on it, and the replica VM and snapshot once they exist.
 */
public class PrimeHelper {
   private final List<PrimeInfo> primeInfos = new ArrayList<>();

   public static class PrimeInfo {
      public List<InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec> parentProposals;
      public CPVirtualMachine replicaVm;
      public String replicaSsMoId;
   }

   public void addPrimeInfo(final PrimeInfo info) {
      primeInfos.add(info);
   }

   public List<PrimeInfo> getPrimeInfos() {
      // Returns the live list, so later additions show through it.
      return primeInfos;
   }
}
