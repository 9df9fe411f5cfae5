/*
 * Runs the app's ad endpoints over real HTTP against an UnboundID in-memory LDAP server seeded
 * with a small domain: a base entry, the OUs Desktops and Pool, a sign-in entry, two users, a
 * group and two sites. start() seeds and opens the directory, starts the app on a free port and
 * initializes its ad service; stop() undoes these steps in reverse. The static fields directory,
 * server and base are shared by every test and by other test classes that reuse the domain through
 * startDomain and stopDomain. The two account tests use separate names (pc-01 to pc-05, and
 * pc-06), so their directory changes never meet.
 */
package com.vmware.daas.cloneprep.ad;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.vmware.daas.cloneprep.rest.server.ServerMain;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ad/* jobs through the started app, against a small domain in an in-memory directory.
 */
public class AdResourceTest {
   /**
    * Root DN of the seeded domain. Every entry is added under it and every expected DN in the
    * assertions ends with it, while the container paths in the specs (OU=Desktops, OU=Pool) are
    * given without it.
    */
   private static final String BASE = "DC=corp,DC=local";
   private static final ObjectMapper JSON = new ObjectMapper();

   /**
    * Set by start() and read by every helper. start() overwrites them, so each start() must be
    * followed by stop() before start() runs again.
    */
   private static InMemoryDirectoryServer directory;
   private static HttpServer server;
   private static URI base;

   @BeforeAll
   static void start() throws Exception {
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
      // With no schema the in-memory server does no schema checking, so the Active Directory
      // object classes and attributes used below (user, group, site, unicodePwd,
      // userAccountControl) are accepted without being defined.
      config.setSchema(null);
      // Port 0 lets the system pick a free loopback port; conn() reads the chosen one through
      // getListenPort() once the server listens.
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getByName("127.0.0.1"), 0, null));
      // Publishes a configurationNamingContext in the root DSE that names the CN=Configuration
      // entry added below, under which the two site entries sit.
      config.setCustomRootDSEAttributes(List.of(
            new Attribute("configurationNamingContext", "CN=Configuration," + BASE)));
      directory = new InMemoryDirectoryServer(config);
      // The base entry goes first, because each later entry needs its parent to exist.
      directory.add("dn: " + BASE, "objectClass: domain", "dc: corp");
      // Desktops is the container named by every spec that conn() builds. Pool is the target of
      // moves and resets, and it is also a non-user member of the Staff group.
      for (String ou : new String[] { "Desktops", "Pool" }) {
         directory.add("dn: OU=" + ou + "," + BASE, "objectClass: organizationalUnit", "ou: " + ou);
      }
      // the service's principal admin@CORP.LOCAL; the sign-in stand-in's PLAIN bind finds it by uid
      directory.add("dn: CN=admin," + BASE, "objectClass: user", "uid: admin@CORP.LOCAL", "userPassword: secret");
      // 512 and 514 differ only in the account-disabled bit (2) of userAccountControl;
      // usersAndGroupMembersAreRead expects alice ENABLED and bob DISABLED from these values.
      user("alice", "512");
      user("bob", "514");
      // Three members: two users and the Pool OU. usersUnderGroup must leave the OU out, so it
      // reports 2 users.
      directory.add("dn: CN=Staff,OU=Desktops," + BASE, "objectClass: group", "cn: Staff", "name: Staff",
            "member: CN=alice,OU=Desktops," + BASE, "member: CN=bob,OU=Desktops," + BASE,
            "member: OU=Pool," + BASE);
      directory.add("dn: CN=Configuration," + BASE, "objectClass: container");
      directory.add("dn: CN=Sites,CN=Configuration," + BASE, "objectClass: container");
      // The sites are added in the order Default-First-Site-Name, then Branch, yet sitesAreListed
      // expects Branch at index 0; its assertions rest on the listing's order, not on the order
      // used here.
      for (String site : new String[] { "Default-First-Site-Name", "Branch" }) {
         directory.add("dn: CN=" + site + ",CN=Sites,CN=Configuration," + BASE, "objectClass: site", "cn: " + site);
      }
      // Listening starts only after seeding and before the app starts, so every request that
      // carries conn() finds the directory up and filled.
      directory.startListening();

      // Binds a throwaway socket to port 0 to learn a free port, then closes it before the app
      // binds that port.
      int port;
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      base = URI.create("http://127.0.0.1:" + port + "/");
      server = GrizzlyHttpServerFactory.createHttpServer(base, ServerMain.createApp());
      // Initializes the ad service with activeDirectory.operation.maxRetryNum at 0. Every test
      // needs the service initialized, and serviceInitializesAndShutsDown ends by restoring this
      // same state.
      assertEquals(204, call("POST", "ad/service", "{\"initMap\":{\"activeDirectory.operation.maxRetryNum\":\"0\"}}")
            .statusCode());
   }

   private static void user(String cn, String accountControl) throws Exception {
      String dn = "CN=" + cn + ",OU=Desktops," + BASE;
      directory.add("dn: " + dn, "objectClass: top", "objectClass: person", "objectClass: user",
            "objectCategory: person", "cn: " + cn, "distinguishedName: " + dn, "displayName: " + cn + " smith",
            "givenName: " + cn, "sn: smith", "userPrincipalName: " + cn + "@corp.local",
            "userAccountControl: " + accountControl);
   }

   /** For other parts' tests: starts this domain (with this test's app) and answers the connection spec to it. */
   public static String startDomain() throws Exception {
      // Starts the directory and also this class's own app server, so the caller must later call
      // stopDomain to shut both down. The returned spec signs in with the password secret and
      // points at OU=Desktops.
      start();
      return conn("secret");
   }

   public static void stopDomain() {
      stop();
   }

   @AfterAll
   static void stop() {
      // Tears down in the reverse of start(): the ad service is shut through the app while the app
      // still runs, then the HTTP server stops, then the directory, where shutDown(true) also
      // closes open connections.
      call("DELETE", "ad/service", null);
      server.shutdownNow();
      directory.shutDown(true);
   }

   /**
    * Sends one request with a new HTTP/1.1 client and always sets a JSON content type; a null body
    * sends none. Error statuses come back as responses for the tests to assert, and any thrown
    * failure is rethrown unchecked, so stop() can call this without declaring exceptions.
    */
   private static HttpResponse<String> call(String method, String path, String body) {
      try {
         HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve(path)).header("Content-Type",
               "application/json");
         request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
               : HttpRequest.BodyPublishers.ofString(body));
         return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request.build(),
               HttpResponse.BodyHandlers.ofString());
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * PUTs the body and answers the raw response body; unless the status is 200, the test fails and
    * shows that body.
    */
   private static String ok(String path, String body) {
      HttpResponse<String> response = call("PUT", path, body);
      assertEquals(200, response.statusCode(), response.body());
      return response.body();
   }

   /**
    * Works like ok() but parses the body as JSON, so an endpoint answering 204 fails the 200 check
    * first.
    */
   private static JsonNode put(String path, String body) throws Exception {
      return JSON.readTree(ok(path, body));
   }

   /** The connection spec the caller sends, pointing the service at the in-memory directory. */
   private static String conn(String password) {
      return "{\"adConnId\":{\"fqdn\":\"corp.local\",\"userName\":\"admin\",\"domainControllers\":[\"127.0.0.1:"
            + directory.getListenPort() + "\"]},\"containerPath\":\"OU=Desktops\",\"password\":\"" + password + "\"}";
   }

   /**
    * Wraps conn("secret") with the account name and pastes extra raw after it, so extra must start
    * with a comma. For example, with extra ,"password":"pw-2" and name pc-02 the result ends
    * ..."accountIdentitySpec":{"accountName":"pc-02"},"password":"pw-2"}.
    */
   private static String account(String name, String extra) {
      return "{\"adConnSpec\":" + conn("secret") + ",\"accountIdentitySpec\":{\"accountName\":\"" + name + "\"}"
            + extra + "}";
   }

   /**
    * Asks the service whether the account is in the given container by swapping the quoted
    * container path in the spec; the quotes keep the match to the containerPath value. The JSON
    * body is read as a boolean.
    */
   private static boolean exists(String name, String container) throws Exception {
      String spec = account(name, "").replace("\"OU=Desktops\"", "\"" + container + "\"");
      return put("ad/computerAccount/exists", spec).asBoolean();
   }

   /**
    * Reads unicodePwd straight from the directory, bypassing the app. A null result means there is
    * no entry with that name in that container, which the tests use to check where an account
    * ended up.
    */
   private static byte[] password(String name, String container) throws Exception {
      Entry entry = directory.getEntry("CN=" + name + "," + container + "," + BASE);
      return entry == null ? null : entry.getAttributeValueBytes("unicodePwd");
   }

   @Test
   void serviceInitializesAndShutsDown() {
      // Shuts the service down and brings it back. A non-numeric retry count fails initialization
      // with 500, and the next valid POST still succeeds, leaving the service as start() set it.
      assertEquals(204, call("DELETE", "ad/service", null).statusCode());
      assertEquals(500, call("POST", "ad/service", "{\"initMap\":{\"activeDirectory.operation.maxRetryNum\":\"x\"}}")
            .statusCode());
      assertEquals(204, call("POST", "ad/service", "{\"initMap\":{\"activeDirectory.operation.maxRetryNum\":\"0\"}}")
            .statusCode());
      assertEquals(204, call("PUT", "ad/connection", conn("secret")).statusCode());
   }

   @Test
   void connectionAndHealthCheckTheContainerAndTheSignIn() throws Exception {
      assertEquals(204, call("PUT", "ad/connection", conn("secret")).statusCode());
      // A container path that does not exist under the base makes the connection check fail with
      // 500.
      assertEquals(500, call("PUT", "ad/connection", conn("secret").replace("OU=Desktops", "OU=Nowhere"))
            .statusCode());
      assertEquals("HEALTHY", put("ad/health", conn("secret")).get("status").asText());
      // A wrong password is reported inside a 200 response, as UNHEALTHY with a description, not
      // as an error status.
      JsonNode unhealthy = put("ad/health", conn("wrong"));
      assertEquals("UNHEALTHY", unhealthy.get("status").asText());
      assertNotNull(unhealthy.get("healthDescription").asText(null));
   }

   @Test
   void sitesAreListed() throws Exception {
      JsonNode sites = put("ad/sites", conn("secret")).get("sites");
      assertEquals(2, sites.size());
      assertEquals("CN=Branch,CN=Sites,CN=Configuration," + BASE, sites.get(0).get("dn").asText());
      assertEquals("Default-First-Site-Name", sites.get(1).get("cn").asText());
   }

   @Test
   void computerAccountsAreCreatedMovedResetAndDeleted() throws Exception {
      // Extra fields for create, which account() pastes after the account name.
      String create = ",\"password\":\"pw-1\",\"description\":\"test desktop\"";
      assertEquals("127.0.0.1", ok("ad/computerAccount/create", account("pc-01", create)));
      ok("ad/computerAccount/create", account("pc-02", create));
      Entry created = directory.getEntry("CN=pc-01,OU=Desktops," + BASE);
      // The sAMAccountName is the upper-cased name with a trailing $ (pc-01 → PC-01$), and
      // userAccountControl is 4096, with the disabled bit clear.
      assertEquals("PC-01$", created.getAttributeValue("sAMAccountName"));
      assertEquals("4096", created.getAttributeValue("userAccountControl"));
      // The stored value is compared byte for byte with AdOperation.toUnicodePassword, so it must
      // match that conversion exactly.
      assertArrayEquals(AdOperation.toUnicodePassword("pw-1"), password("pc-01", "OU=Desktops"));
      assertTrue(exists("pc-01", "OU=Desktops"));
      // Existence is checked per container: the same name in OU=Pool is not found.
      assertFalse(exists("pc-01", "OU=Pool"));

      // move: to another container, and once more where it already is
      for (int i = 0; i < 2; i++) {
         // Both passes must answer 200 and leave pc-01 only in OU=Pool.
         ok("ad/computerAccount/move", account("pc-01", ",\"containerPath\":\"OU=Pool\""));
         assertTrue(exists("pc-01", "OU=Pool"));
         assertFalse(exists("pc-01", "OU=Desktops"));
      }
      // Moving an account that exists nowhere fails with 500 instead of creating it.
      assertEquals(500, call("PUT", "ad/computerAccount/move",
            account("pc-99", ",\"containerPath\":\"OU=Pool\"")).statusCode());

      // resetPassword: an existing account gets the password, a missing one is created
      assertEquals(204, call("PUT", "ad/computerAccount/resetPassword", account("pc-02", ",\"password\":\"pw-2\""))
            .statusCode());
      assertArrayEquals(AdOperation.toUnicodePassword("pw-2"), password("pc-02", "OU=Desktops"));
      // No status is asserted for the missing account; only the password found afterwards in
      // OU=Desktops shows that it was created there.
      call("PUT", "ad/computerAccount/resetPassword", account("pc-03", ",\"password\":\"pw-3\""));
      assertArrayEquals(AdOperation.toUnicodePassword("pw-3"), password("pc-03", "OU=Desktops"));

      // reset: sets the password and moves the account to the given container, creating it if missing
      ok("ad/computerAccount/reset", account("pc-02", ",\"containerPath\":\"OU=Pool\",\"password\":\"pw-4\","
            + "\"description\":\"reset\""));
      // pc-02 no longer exists in OU=Desktops, so reset moved the account rather than copying it.
      assertNull(password("pc-02", "OU=Desktops"));
      assertArrayEquals(AdOperation.toUnicodePassword("pw-4"), password("pc-02", "OU=Pool"));
      // pc-04 did not exist, and reset creates it directly in OU=Pool.
      ok("ad/computerAccount/reset", account("pc-04", ",\"containerPath\":\"OU=Pool\",\"password\":\"pw-5\","
            + "\"description\":\"reset\""));
      assertTrue(exists("pc-04", "OU=Pool"));

      // delete: the account is gone wherever it is; a missing one is no error
      assertEquals(204, call("PUT", "ad/computerAccount/delete", account("pc-01", "")).statusCode());
      assertEquals(204, call("PUT", "ad/computerAccount/delete", account("pc-03", "")).statusCode());
      assertFalse(exists("pc-01", "OU=Pool"));
      assertFalse(exists("pc-03", "OU=Desktops"));
      // Deleting pc-01 a second time, after it is gone, still answers 204.
      assertEquals(204, call("PUT", "ad/computerAccount/delete", account("pc-01", "")).statusCode());

      // a bad sign-in password is refused
      assertEquals(500, call("PUT", "ad/computerAccount/create",
            account("pc-05", create).replace("\"secret\"", "\"wrong\"")).statusCode());
      assertNull(password("pc-05", "OU=Desktops"));
   }

   @Test
   void disabledAccountsAreEnabledByCreateAndReset() throws Exception {
      String create = ",\"password\":\"pw-6\",\"description\":\"test desktop\"";
      ok("ad/computerAccount/create", account("pc-06", create));
      String dn = "CN=pc-06,OU=Desktops," + BASE;
      // Disables pc-06 directly in the directory with 4098 (4096 plus the disabled bit 2). The
      // second create of the same name must still answer 200 and set the value back to 4096.
      directory.modify("dn: " + dn, "changetype: modify", "replace: userAccountControl", "userAccountControl: 4098");
      ok("ad/computerAccount/create", account("pc-06", create));
      assertEquals("4096", directory.getEntry(dn).getAttributeValue("userAccountControl"));
      // The account is disabled again, and this time reset must re-enable it while it sets a new
      // password in the same container.
      directory.modify("dn: " + dn, "changetype: modify", "replace: userAccountControl", "userAccountControl: 4098");
      ok("ad/computerAccount/reset", account("pc-06", ",\"containerPath\":\"OU=Desktops\",\"password\":\"pw-7\","
            + "\"description\":\"reset\""));
      assertEquals("4096", directory.getEntry(dn).getAttributeValue("userAccountControl"));
   }

   @Test
   void passwordsAreGeneratedAndNamesValidated() throws Exception {
      // With linuxVm=true the body is a 15-character password; without the flag it has 120
      // characters.
      HttpResponse<String> linux = call("GET", "ad/computerAccountgeneratePassword?linuxVm=true", null);
      assertEquals(200, linux.statusCode());
      assertEquals(15, linux.body().length());
      assertEquals(120, call("GET", "ad/computerAccountgeneratePassword", null).body().length());
      // The validation answers a bare true or false body: PC-01 passes, and the all-digit 123 does
      // not.
      assertEquals("true", call("GET", "ad/computerAccountvalidateComputerAccountName?accountName=PC-01", null).body());
      assertEquals("false", call("GET", "ad/computerAccountvalidateComputerAccountName?accountName=123", null).body());
   }

   @Test
   void usersAndGroupMembersAreRead() throws Exception {
      // Reads users by cn within one container. They come back in the order asked, so index 0 is
      // alice (512) and index 1 is bob (514).
      JsonNode users = put("ad/userAndGroup/users", "{\"adConnSpec\":" + conn("secret")
            + ",\"adContainerUserList\":[{\"containerPath\":\"OU=Desktops\",\"userCnList\":[\"alice\",\"bob\"]}]}")
            .get("adUserList");
      assertEquals(2, users.size());
      assertEquals("alice@corp.local", users.get(0).get("logonName").asText());
      assertEquals("ENABLED", users.get(0).get("state").asText());
      assertEquals("DISABLED", users.get(1).get("state").asText());
      // One unknown cn (carol) fails the whole request with 500 instead of giving a shorter list.
      assertEquals(500, call("PUT", "ad/userAndGroup/users", "{\"adConnSpec\":" + conn("secret")
            + ",\"adContainerUserList\":[{\"containerPath\":\"OU=Desktops\",\"userCnList\":[\"carol\"]}]}")
            .statusCode());

      // the group's members that are users; the OU among them is skipped
      JsonNode group = put("ad/userAndGroup/usersUnderGroup", "{\"adConnSpec\":" + conn("secret")
            + ",\"groupName\":\"Staff\"}");
      // The group is found by name alone and answered with its full dn, which is under OU=Desktops
      // here.
      assertEquals("CN=Staff,OU=Desktops," + BASE, group.get("dn").asText());
      assertEquals(2, group.get("users").size());
      assertEquals("bob smith", group.get("users").get(1).get("displayName").asText());
      // A group name with no entry answers 500.
      assertEquals(500, call("PUT", "ad/userAndGroup/usersUnderGroup", "{\"adConnSpec\":" + conn("secret")
            + ",\"groupName\":\"Nobody\"}").statusCode());
   }
}
