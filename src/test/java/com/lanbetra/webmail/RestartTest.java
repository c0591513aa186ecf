/*
 * Checks that a second servlet start on the same config file finds what the first start stored,
 * and that the admin page stays shut when no admin init-param is set.
 */
package com.lanbetra.webmail;

import static com.lanbetra.webmail.WebMailHarness.find;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanbetra.webmail.WebMailHarness.Browser;

class RestartTest
{
  @Test void aNewStartKnowsUsersPasswordsListsAndSubscriptions(@TempDir Path root) throws Exception
  {
    String config = WebMailHarness.config(root);
    WebMailHarness web = new WebMailHarness(config);
    Browser b = new Browser(web.url);
    b.signUp("ida", "old", "old");
    // Changes ida's password from old to new through the chpwd form before the restart.
    b.post(find(b.page("chpwd"), Browser.ACTION), "pwd", "old", "pwd1", "new", "pwd2", "new");
    new Browser(web.url).addList("club");
    b.subscribe("club");
    web.stop();

    web = new WebMailHarness(config);
    b = new Browser(web.url);
    assertFalse(b.login("ida", "old").contains("<frameset"));
    assertTrue(b.login("ida", "new").contains("<frameset"));
    assertTrue(b.page("Lists").contains("name=\"_club\" value=\"on\" checked"));
    assertTrue(new Browser(web.url).get(web.url + "?" + WebMailHarness.ADMIN).contains("<td>club</td>"));
    // The name stays taken after the restart.
    assertTrue(new Browser(web.url).signUp("ida", "x", "x").contains("Duplicate user name"));
    web.stop();
  }

  @Test void withoutTheAdminParameterNoPasswordOpensTheAdminPage(@TempDir Path root) throws Exception
  {
    // A null admin leaves the init-param unset, so a query such as welcome must not open list
    // management.
    WebMailHarness web = new WebMailHarness(WebMailHarness.config(root), null);
    assertFalse(new Browser(web.url).get(web.url + "?welcome").contains("List management"));
    web.stop();
  }
}
