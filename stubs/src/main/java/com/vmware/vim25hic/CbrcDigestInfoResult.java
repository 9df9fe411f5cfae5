// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class CbrcDigestInfoResult {

   protected CbrcDigestRuntimeInfo info;
   protected LocalizedMethodFault fault;

   public CbrcDigestRuntimeInfo getInfo() {
      return info;
   }

   public void setInfo(CbrcDigestRuntimeInfo value) {
      this.info = value;
   }

   public LocalizedMethodFault getFault() {
      return fault;
   }

   public void setFault(LocalizedMethodFault value) {
      this.fault = value;
   }
}
