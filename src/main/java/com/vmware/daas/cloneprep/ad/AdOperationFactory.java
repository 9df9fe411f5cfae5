/*
 * Holds a replaceable static factory for AdOperation instances; create() delegates to whichever
 * factory INSTANCE holds, by default AdOperation.DefaultAdOperationFactory.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.service.AdConfig;

public abstract class AdOperationFactory {

   /**
    * Protected and non-final, so a subclass or same-package code can swap in another factory.
    */
   protected static AdOperationFactory INSTANCE = new AdOperation.DefaultAdOperationFactory();

   protected abstract AdOperation createAdOperation(AdConfig.AdConnectionSpec adConnSpec);

   private static AdOperationFactory getInstance() {
      return INSTANCE;
   }

   static AdOperation create(AdConfig.AdConnectionSpec adConnSpec) {
      return AdOperationFactory.getInstance().createAdOperation(adConnSpec);
   }
}
