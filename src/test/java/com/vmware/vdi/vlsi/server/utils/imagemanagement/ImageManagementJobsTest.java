/*
 * Walks one image through its full life against the started server: two streams, two versions of
 * the first, a tag, and an asset that ties version 1.1 to a VM and snapshot in a VC inventory. Ids
 * come back as JSON text and are spliced straight into later request bodies. The steps depend on
 * each other: versions need the stream, tags and assets need a version, and the lookups by tag and
 * VC need the asset. The end checks updates by reading them back, then deletes in an order the
 * references allow.
 */
package com.vmware.vdi.vlsi.server.utils.imagemanagement;

import static com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterJobsTest.call;
import static com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterJobsTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.vmware.vdi.vcwrapper.VcInventory;
import com.vmware.vdi.vlsi.rest.VlsiSession;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterJobsTest;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Image management streams, versions, tags and assets through the started server. */
class ImageManagementJobsTest {

   @Test
   void streamsVersionsTagsAndAssets() throws Exception {
      VlsiSession s = VlsiSession.administrator();
      // The answer is an array of the new stream ids, in the order of the bases.
      JsonArray streams = call(s, 200, "/ImageManagementStream/createStreams", "{\"bases\":["
            + "{\"name\":\"h8-win10\",\"source\":\"UPLOADED\",\"status\":\"AVAILABLE\",\"operatingSystem\":\"WINDOWS\"},"
            + "{\"name\":\"h8-win11\",\"source\":\"MARKET_PLACE\",\"status\":\"PENDING\"}]}").getAsJsonArray();
      // The id stays quoted JSON text so it can be placed unchanged after "\"id\":".
      String stream = streams.get(0).toString();
      call(s, 200, "/ImageManagementStream/update", "{\"id\":" + stream
            + ",\"updates\":[{\"key\":\"base.description\",\"value\":\"gold images\"}]}");
      assertEquals("gold images", call(s, 200, "/ImageManagementStream/get", "{\"id\":" + stream + "}")
            .getAsJsonObject().getAsJsonObject("base").get("description").getAsString());
      // Only the "h8-" streams are counted, so streams left by other tests do not change the count
      // of 2.
      assertEquals(2, values(call(s, 200, "/ImageManagementStream/listBySpec", "{\"spec\":{}}"), "base.name").stream()
            .filter(name -> name.startsWith("h8-")).count());

      // Both versions belong to the first stream; the listing below is sorted because it may come
      // back in any order.
      JsonArray versions = call(s, 200, "/ImageManagementVersion/createVersions", "{\"imageManagementVersion\":["
            + "{\"name\":\"1.0\",\"status\":\"AVAILABLE\",\"imageManagementStream\":" + stream + "},"
            + "{\"name\":\"1.1\",\"status\":\"AVAILABLE\",\"imageManagementStream\":" + stream + "}]}").getAsJsonArray();
      assertEquals(List.of("1.0", "1.1"), values(call(s, 200, "/ImageManagementVersion/listByImageManagementStream",
            "{\"imageManagementStreamId\":" + stream + "}"), "base.name").stream().sorted().toList());
      // version is 1.1, the one the tag and the asset point to; version 1.0 stays unreferenced and
      // can be deleted first.
      String version = versions.get(1).toString();

      // The tag binds name "h8-latest" to the first stream at version 1.1.
      JsonArray tags = call(s, 200, "/ImageManagementTag/createTags", "{\"bases\":[{\"name\":\"h8-latest\","
            + "\"imageManagementStream\":" + stream + ",\"imageManagementVersion\":" + version + "}]}").getAsJsonArray();
      // a version of another stream: the partial failure of the one tag
      call(s, 500, "/ImageManagementTag/createTags", "{\"bases\":[{\"name\":\"h8-wrong\",\"imageManagementStream\":"
            + streams.get(1) + ",\"imageManagementVersion\":" + version + "}]}");

      // The VC must exist in the directory and have an inventory on its server before an asset can
      // name its VM and snapshot.
      String vc = VirtualCenterJobsTest.addVc("vc-h8-images", "vc-h8.images.test");
      VcInventory inventory = VcInventory.of("vc-h8.images.test");
      inventory.addDatacenter("dc");
      inventory.addVmFolder("/dc/vm", "images");
      // getId gives the VM's moid, which the asset spec needs as vmMoid.
      String vm = inventory.addVm("/dc/vm/images", "win10", "windows9_64Guest", false, "none").getId();
      String snapshot = inventory.addSnapshot("/dc/vm/images/win10", "published", "1.1").getId();
      JsonArray assets = call(s, 200, "/ImageManagementAsset/createAssets", "{\"specs\":[{\"virtualCenter\":" + vc
            + ",\"imageManagementStream\":" + stream + ",\"imageManagementVersion\":" + version + ",\"vmMoid\":\"" + vm
            + "\",\"vmSnapshotMoid\":\"" + snapshot + "\",\"status\":\"AVAILABLE\",\"cloneType\":\"INSTANT_CLONE\","
            + "\"imageType\":\"VDI_DESKTOP\"}]}").getAsJsonArray();
      // The tag resolves to version 1.1, and together with the VC that leads to the one asset just
      // created.
      JsonElement asset = call(s, 200, "/ImageManagementAsset/getByImageManagementTagAndVirtualCenter",
            "{\"imageManagementTag\":" + tags.get(0) + ",\"virtualCenter\":" + vc + "}");
      // The id in the lookup must be the very id createAssets returned.
      assertEquals(assets.get(0), asset.getAsJsonObject().get("id"));
      assertEquals(List.of("h8-latest"), values(call(s, 200, "/ImageManagementTag/listBySpec", "{\"spec\":"
            + "{\"imageManagementStream\":" + stream + ",\"virtualCenter\":" + vc + "}}"), "base.name"));
      assertEquals(List.of(assets.get(0).getAsString()), values(call(s, 200,
            "/ImageManagementAsset/listByImageManagementVersion", "{\"imageManagementVersion\":" + version + "}"), "id"));
      // A spec that gives both vmTemplateMoid and vmMoid, for version 1.0, is refused with a 500
      // fault.
      call(s, 500, "/ImageManagementAsset/createAssets", "{\"specs\":[{\"virtualCenter\":" + vc
            + ",\"imageManagementStream\":" + stream + ",\"imageManagementVersion\":" + versions.get(0)
            + ",\"vmTemplateMoid\":\"" + vm + "\",\"vmMoid\":\"" + vm + "\"}]}");

      // updates that the code writes, then reads back: type, id, changed member, value
      String[][] updates = { { "ImageManagementTag", tags.get(0).toString(), "base.name", "h8-newest" },
            { "ImageManagementAsset", assets.get(0).toString(), "base.status", "DISABLED" } };
      for (String[] update : updates) {
         call(s, 200, "/" + update[0] + "/update", "{\"id\":" + update[1] + ",\"updates\":[{\"key\":\"" + update[2]
               + "\",\"value\":\"" + update[3] + "\"}]}");
         // substring(5) drops "base." from the key, so the value is read from the matching member
         // inside "base".
         assertEquals(update[3], call(s, 200, "/" + update[0] + "/get", "{\"id\":" + update[1] + "}").getAsJsonObject()
               .getAsJsonObject("base").get(update[2].substring(5)).getAsString(), update[0]);
      }
      // The stream still has versions, a tag and an asset, so deleting it answers 409 and leaves
      // it in place.
      call(s, 409, "/ImageManagementStream/delete", "{\"id\":" + stream + "}");
      // deletes in the order the code allows, each then gone: type, parameter, id
      String[][] deletes = { { "ImageManagementVersion", "imageManagementVersionId", versions.get(0).toString() },
            { "ImageManagementAsset", "id", assets.get(0).toString() }, { "ImageManagementTag", "id", tags.get(0).toString() },
            { "ImageManagementVersion", "imageManagementVersionId", version }, { "ImageManagementStream", "id", stream } };
      // Version 1.0 goes first because nothing refers to it; the asset and the tag go before
      // version 1.1, which they point to, and the stream goes last.
      for (String[] delete : deletes) {
         String body = "{\"" + delete[1] + "\":" + delete[2] + "}";
         call(s, 200, "/" + delete[0] + "/delete", body);
         // The same body addresses the get, so each delete must leave a 404 behind.
         call(s, 404, "/" + delete[0] + "/get", body);
      }
      // A second delete of a stream that is already gone answers 404, not 200.
      call(s, 404, "/ImageManagementStream/delete", "{\"id\":" + stream + "}");
   }
}
