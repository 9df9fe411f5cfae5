/*
 * Identifies a remote service by type and URL. A null URL is stored as an empty string, so getUrl
 * and hashCode never see null. Two endpoints are equal only when their types match and their URLs
 * match ignoring case.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;
import org.apache.commons.lang3.StringUtils;

public class ServiceEndPoint {

   public static enum ServiceEndPointType {VirtualCenter,AD,Other}

   /**
    * A shared endpoint of type Other with an empty URL.
    */
   public static ServiceEndPoint OTHER = new ServiceEndPoint(ServiceEndPointType.Other,"");

   protected ServiceEndPointType mSrvEndPointType;
   protected String mSrvEndPointUrl;


   public ServiceEndPoint(ServiceEndPointType srvEndPointType, String srvEndPointUrl)  {
      mSrvEndPointType = srvEndPointType;
      if (null != srvEndPointUrl ) {
         mSrvEndPointUrl = srvEndPointUrl;
      } else {
         mSrvEndPointUrl = "";
      }
   }

   public ServiceEndPoint(ProviderConfig.ProviderConnectionSpec providerConnSpec) {
      this(ServiceEndPointType.Other, providerConnSpec.providerConnId.urlEndPoint);
   }

   public ServiceEndPointType getType() {
      return mSrvEndPointType;
   }

   public String getUrl() {
      return mSrvEndPointUrl;
   }

   @Override
   public boolean equals(Object obj) {
      boolean ret = false;
      if (obj instanceof ServiceEndPoint) {
         final ServiceEndPoint srvEndPoint = (ServiceEndPoint)obj;
         if (mSrvEndPointType == srvEndPoint.mSrvEndPointType)
            return StringUtils.equalsIgnoreCase(mSrvEndPointUrl, srvEndPoint.mSrvEndPointUrl);
      }
      
      return ret;
   }

   @Override
   public int hashCode() {
      // The hash ignores the type and trims and lowercases the URL, so endpoints that are equal
      // under equals always get the same hash.
      return mSrvEndPointUrl.toLowerCase().trim().hashCode();
   }
}
