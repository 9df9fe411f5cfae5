/*
 * Drives the application and application icon calls over an administrator session. Each test
 * builds its own farm of freshly registered RDS servers, so its applications have a farm to run
 * on. Ids come back from calls as quoted JSON strings and are spliced unchanged into later request
 * bodies. Each step asserts either the success answer or the exact fault that misuse must produce.
 */
package com.vmware.vdi.vlsi.server.resources;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;

import javax.imageio.ImageIO;

import com.vmware.vdi.vlsi.server.entity.DesktopIdX;

import org.junit.jupiter.api.Test;

/**
 * The application and application icon jobs through the started server, on the applications of a
 * manual farm: created, listed, read, updated, deleted one by one and in bulk; an icon made for
 * one and dropped once no application uses it.
 */
public class ApplicationJobsTest {
   @Test
   public void applicationsOfAFarmAreListedAndDeleted() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      String farm = jobs.createManualFarm("appjobs-farm", jobs.registerRdsServers("appjobs-1.vdi.example"));
      String[] names = { "appjobs-notepad", "appjobs-calc" };
      String[] ids = new String[names.length];
      for (int i = 0; i < names.length; i++) {
         // Each create answers the new id as a quoted JSON string. It is kept as is so it can be
         // dropped raw into later bodies.
         ids[i] = jobs.call("/Application/create", applicationSpec(names[i], farm));
         assertTrue(jobs.call("/Application/get", ids[i]).contains("\"name\":\"" + names[i] + "\""), "get " + names[i]);
      }
      // A second create under a name already taken must fail, even though the spec is otherwise
      // identical.
      jobs.fault("EntityAlreadyExists", "/Application/create", applicationSpec(names[1], farm));
      // The bulk view call takes the id array as its only argument, hence the double brackets:
      // [[id0,id1]].
      String views = jobs.call("/Application/getSummaryViews", "[[" + ids[0] + "," + ids[1] + "]]");
      assertTrue(views.contains(names[0]) && views.contains(names[1]) && views.contains("\"farm\":" + farm), views);
      // The query service body holds ids without the surrounding quotes that the create answer
      // carried, so the quotes are stripped before searching.
      assertTrue(jobs.list("ApplicationInfo").contains(ids[0].replace("\"", "")), "created application not listed");
      // Updates are key/value pairs that name a member by its dotted path in the application, here
      // data.displayName.
      jobs.call("/Application/update", "{\"applicationId\":" + ids[0] + ",\"updateMap\":[{\"key\":\"data.displayName\","
            + "\"value\":\"Editor\"}]}");
      assertTrue(jobs.call("/Application/getSummaryView", ids[0]).contains("\"displayName\":\"Editor\""), "update");

      jobs.call("/Application/delete", ids[0]);
      jobs.fault("EntityNotFound", "/Application/get", ids[0]);
      // The bulk delete takes the same double-bracketed argument list as the bulk view call.
      jobs.call("/Application/deleteApplications", "[[" + ids[1] + "]]");
      jobs.fault("EntityNotFound", "/Application/get", ids[1]);
      assertFalse(jobs.list("ApplicationInfo").contains(ids[1].replace("\"", "")), "deleted application still listed");
   }

   @Test
   public void iconIsAssociatedFromAPngWithItsHashAndDroppedWhenUnused() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      String farm = jobs.createManualFarm("iconjobs-farm", jobs.registerRdsServers("iconjobs-1.vdi.example"));
      String app = jobs.call("/Application/create", applicationSpec("iconjobs-paint", farm));
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // A blank 32 by 32 ARGB image encoded as PNG gives real image bytes whose size matches the
      // height and width the spec declares.
      ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", png);
      // The hash is the MD5 digest of those same bytes as 32 lowercase hex digits. The signum 1
      // keeps the number positive, and %032x pads with leading zeros, so a digest starting with
      // byte 0x0a prints as "0a…" rather than "a…".
      String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(png.toByteArray())));
      // The spec keeps a %s for the hash, so the same PNG (sent base64 encoded) can be posted once
      // with a bad hash and once with the right one.
      String spec = "{\"executionData\":{\"applications\":[" + app + "],\"data\":\""
            + Base64.getEncoder().encodeToString(png.toByteArray()) + "\",\"height\":32,\"width\":32,"
            + "\"iconSource\":\"broker\",\"iconHash\":\"%s\"}}";
      // A hash that is not a hex digest is refused with InvalidArgument.
      jobs.fault("InvalidArgument", "/ApplicationIcon/createAndAssociate", String.format(spec, "not-a-hash"));
      String icon = jobs.call("/ApplicationIcon/createAndAssociate", String.format(spec, hash));
      // Posting the same image and hash again fails because the icon already exists.
      jobs.fault("EntityAlreadyExists", "/ApplicationIcon/createAndAssociate", String.format(spec, hash));
      assertTrue(jobs.call("/ApplicationIcon/get", icon).contains("\"applications\":[" + app + "]"), "icon's application");
      assertTrue(jobs.call("/Application/get", app).contains("\"icons\":[" + icon + "]"), "application's icon");
      // Removing the only application leaves the icon unused, and the following get shows the icon
      // is gone.
      jobs.call("/ApplicationIcon/removeAssociations", "{\"id\":" + icon + ",\"application\":[" + app + "]}");
      jobs.fault("EntityNotFound", "/ApplicationIcon/get", icon);
   }

   @Test
   public void applicationOfAMissingDesktopIsNotFound() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      // The desktop id is built for a desktop never created, so the create fails on finding that
      // desktop.
      jobs.fault("EntityNotFound", "/Application/create", "{\"data\":{\"name\":\"appjobs-missing\",\"displayName\":"
            + "\"appjobs-missing\",\"enabled\":true},\"executionData\":{\"desktop\":\"" + new DesktopIdX("appjobs-none").getId()
            + "\",\"executablePath\":\"C:\\\\Apps\\\\missing.exe\"}}");
   }

   /**
    * Farm is a quoted JSON id spliced in raw. Each backslash of the path is escaped twice, once
    * for Java and once for JSON, so the body carries C:\\Apps\\<name>.exe.
    */
   private static String applicationSpec(String name, String farm) {
      return "{\"data\":{\"name\":\"" + name + "\",\"displayName\":\"" + name + "\",\"enabled\":true},"
             + "\"executionData\":{\"farm\":" + farm + ",\"executablePath\":\"C:\\\\Apps\\\\" + name + ".exe\"}}";
   }
}
