// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfCbrcDigestConfigureResult {

   protected List<CbrcDigestConfigureResult> cbrcDigestConfigureResult;

   public List<CbrcDigestConfigureResult> getCbrcDigestConfigureResult() {
      if (cbrcDigestConfigureResult == null) {
         cbrcDigestConfigureResult = new ArrayList<>();
      }
      return cbrcDigestConfigureResult;
   }
}
