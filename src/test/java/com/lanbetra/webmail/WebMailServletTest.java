/*
 * Exercises the servlet over HTTP the way a browser does, and checks both the pages and the files
 * left under the data directory. One GreenMail SMTP server and one servlet start once for the
 * class, and the config points the servlet's mail host and port at GreenMail. Tests change state
 * only by posting the forms the pages print, through WebMailHarness.Browser; user() signs up a
 * fresh account, and files() looks straight at the data tree. Because that tree is shared, each
 * test signs up users and adds lists under names of its own.
 */
package com.lanbetra.webmail;

import static com.lanbetra.webmail.WebMailHarness.count;
import static com.lanbetra.webmail.WebMailHarness.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lanbetra.webmail.WebMailHarness.Browser;

import jakarta.mail.internet.MimeMessage;

/** Every job of the servlet over HTTP, on one servlet start; each test has users of its own. */
class WebMailServletTest
{
  /**
   * Group 1 is the href of the first letter link in a message list.
   */
  static final String LETTER = "<a href=\"([^\"]+act=let[^\"]*)\"";
  @TempDir static Path root;
  static GreenMail smtp;
  static WebMailHarness web;

  @BeforeAll static void start() throws Exception
  {
    smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    smtp.start();
    // Outside mail from the servlet goes to GreenMail's dynamic port on localhost.
    web = new WebMailHarness(WebMailHarness.config(root, "mailhost=localhost", "port=" + smtp.getSmtp().getPort()));
  }

  @AfterAll static void stop() throws Exception { web.stop(); smtp.stop(); }

  /**
   * Signs up with the name as the password; the frameset page shows the new user is logged in.
   */
  static Browser user(String name) throws Exception
  {
    Browser b = new Browser(web.url);
    assertTrue(b.signUp(name, name, name).contains("<frameset"));
    return b;
  }

  static List<String> files(String folder)
  { String[] names = root.resolve("data").resolve(folder).toFile().list(); return names == null ? List.of() : Arrays.asList(names); }

  @Test void startPageOffersSignUpAndLogin() throws Exception
  {
    String page = new Browser(web.url).get(web.url);
    assertTrue(page.contains("<title>Acmesoft's WebMail</title>"));
    assertTrue(page.contains("action=\"" + web.url + "?act=login\""));
    assertTrue(page.contains("value=\"Sign Up\"") && page.contains("value=\"Login\""));
  }

  @Test void signUpMakesTheUserOrSaysWhatIsWrong() throws Exception
  {
    Browser b = new Browser(web.url);
    // An empty password and two passwords that differ are both refused, and no user folder is
    // made.
    assertTrue(b.signUp("sue", "", "").contains("Wrong settings"));
    assertTrue(b.signUp("sue", "s1", "s2").contains("Wrong settings"));
    assertFalse(Files.exists(root.resolve("data/Users/sue")));
    String frames = b.signUp("sue", "s1", "s1");
    assertTrue(frames.contains("<frame name=left") && frames.contains("<frame name=right"));
    // The new user gets a line in data/shadow and a Private folder.
    assertTrue(Files.readAllLines(root.resolve("data/shadow")).stream().anyMatch(l -> l.startsWith("sue=")));
    assertTrue(Files.isDirectory(root.resolve("data/Users/sue/Private")));
    assertTrue(new Browser(web.url).signUp("sue", "x", "x").contains("Duplicate user name"));
    new Browser(web.url).addList("club");
    // A list name counts as taken too, so no user can sign up under it.
    assertTrue(new Browser(web.url).signUp("club", "x", "x").contains("Duplicate user name"));
    String marked = new Browser(web.url).signUp("<i>x</i>", "x", "x");
    // Markup characters become underscores: '<i>x</i>' turns into '_i_x__i_', with each '<', '>'
    // and '/' replaced.
    assertTrue(marked.contains("wmu=_i_x__i_&") && !marked.contains("<i>"));
  }

  @Test void loginNeedsTheRightPasswordAndRemembersTheName() throws Exception
  {
    user("lou");
    Browser b = new Browser(web.url);
    String again = b.login("lou", "wrong");
    assertTrue(again.contains("Login name:") && !again.contains("<frameset"));
    assertTrue(b.login("lou", "lou").contains("<frameset"));
    // The login form is prefilled with the name last logged in with.
    assertTrue(b.post(web.url + "?act=login", "login", "Login").contains("name=\"wmu\" value=\"lou\""));
  }

  @Test void mainScreenIsTheMenuBesideTheMessageList() throws Exception
  {
    Browser b = user("mia");
    String frames = b.get(web.url);
    String left = b.get(find(frames, "<frame name=left\\s+src=\"([^\"]+)\""));
    for (String item : new String[] { "Read Mail", "Write Mail", "Folders", "Lists", "Address book", "Change password", "Logout" })
      assertTrue(left.contains(item), item);
    assertTrue(b.get(find(frames, "<frame name=right\\s+src=\"([^\"]+)\"")).contains("<b>Folder:&nbsp;</b>Private"));
  }

  @Test void messageListPagesCutsAndPutsNewLettersFirst() throws Exception
  {
    Browser pat = user("pat");
    Browser writer = user("a_writer_with_a_long_name_here");
    String list = null;
    // Sixteen letters, one more than the 15 a page shows; the short pauses keep each send in a
    // moment of its own.
    for (int i = 0; i < 16; i++) { list = writer.send("pat", "", "Letter " + i, "text"); Thread.sleep(5); }
    assertTrue(list.contains("<I>Your message has been send</I>"));
    // The confirmation shows only on the page answering the send, not on a later read.
    assertFalse(writer.page("read").contains("Your message has been send"));
    String page1 = pat.page("read");
    assertEquals(15, count(page1, "type=checkbox"));
    // The 30-character sender name is cut to its first 25 characters plus '...', and bold marks
    // the letters as unread.
    assertEquals(15, count(page1, "<B>a_writer_with_a_long_name...</B>"));
    // Group 1 is the '>>' link to the next page, which holds the one remaining letter and only a
    // '<<' link back.
    String page2 = pat.get(find(page1, "href=\"([^\"]+)\" target=right>&gt;&gt;"));
    assertEquals(1, count(page2, "type=checkbox"));
    assertTrue(page2.contains("&lt;&lt;") && !page2.contains("&gt;&gt;"));

    Browser ned = user("ned");
    writer.send("ned", "", "first", "text");
    Thread.sleep(5);
    writer.send("ned", "", "A subject that is longer than fifty characters, so cut", "text");
    list = ned.page("read");
    String read = find(list, LETTER);
    // Reading the first listed letter turns it into .old, so its link no longer ends in .new.
    ned.get(read);
    list = ned.page("read");
    // Subjects are cut to their first 50 characters plus '...'.
    assertTrue(list.contains("A subject that is longer than fifty characters, so...</td>"));
    // One letter is left unread and bold, and it is listed before the letter just read.
    assertTrue(count(list, "<B>") == 1 && list.indexOf("<B>") < list.indexOf(read.replace(".new", ".old")));
  }

  @Test void readingShowsTheLetterAndMarksItRead() throws Exception
  {
    Browser rae = user("rae");
    Browser tom = user("tom");
    tom.send("rae", "", "a <b> & \"c\"", "x < y");
    String list = rae.page("read");
    // Subject and body are HTML-escaped, and the body line follows a <br>.
    assertTrue(list.contains("a &lt;b&gt; &amp; &quot;c&quot;"));
    assertTrue(rae.get(find(list, LETTER)).contains("<br>x &lt; y"));
    assertTrue(files("Users/rae/Private").get(0).endsWith(".old"));
    // An ind value that climbs out of the folder must not show the shadow file's lines.
    assertFalse(rae.get(web.url + "?act=let&wmu=rae&ind=../../shadow").contains("tom="));

    new Browser(web.url).addList("books");
    rae.subscribe("books");
    tom.send("books", "", "News", "from the list");
    // goto on the list's folder shows the list letters delivered to the subscriber.
    list = rae.click(rae.page("read"), "goto", "Folders", "books", "Folders1", "Private");
    assertTrue(rae.get(find(list, LETTER)).contains("<br>from the list"));
    assertTrue(files("Users/rae/books").get(0).endsWith(".old"));
  }

  @Test void sendReachesUsersListsAndEveryAddress() throws Exception
  {
    Browser al = user("al");
    user("bo");
    new Browser(web.url).addList("team");
    user("cy").subscribe("team");
    // To holds a user and a list separated by a comma, and cy gets the letter both as cc and
    // through team.
    assertTrue(al.send("bo, team", "cy", "Hi all", "hello").contains("Your message has been send"));
    assertEquals(1, files("Users/bo/Private").size());
    assertEquals(1, files("Users/cy/Private").size());
    String stored = files("Lists/team").get(0);
    // cy's list copy is two lines, an empty one and the path of the letter stored under Lists,
    // instead of the letter itself.
    assertEquals(List.of("", "team" + File.separator + stored), Files.readAllLines(root.resolve("data/Users/cy/team").resolve(files("Users/cy/team").get(0))));
    // A cc name that is neither a user nor a list fails the send.
    assertTrue(al.send("bo", "nobody", "x", "y").contains("Wrong address: nobody"));
  }

  @Test void outsideMailGoesOverSmtp() throws Exception
  {
    Browser oz = user("oz");
    // The second body line starts with a dot, which SMTP's dot handling must carry through
    // unchanged.
    assertTrue(oz.send("someone@example.org", "", "Out there", "Hello\r\n.dot line").contains("Your message has been send"));
    assertTrue(smtp.waitForIncomingEmail(5000, 1));
    MimeMessage m = smtp.getReceivedMessages()[0];
    assertEquals("Out there", m.getSubject());
    assertEquals("oz@localhost", m.getFrom()[0].toString());
    assertEquals("Hello\r\n.dot line", GreenMailUtil.getBody(m).trim());
    // With GreenMail stopped, the send must report the failed address; no other test sends outside
    // mail, and @AfterAll stops it again.
    smtp.stop();
    assertTrue(oz.send("someone@example.org", "", "x", "y").contains("Can not send mail to: someone@example.org"));
  }

  @Test void replyQuotesTheSenderAndForwardKeepsTheLetter() throws Exception
  {
    Browser ann = user("ann");
    Browser ben = user("ben");
    ann.send("ben", "", "Plans", "meet at noon");
    String letter = ben.get(find(ben.page("read"), LETTER));
    // The letter page keeps the letter's name and value in a hidden field, which reply and forward
    // post back together with the folder.
    String ind = find(letter, "<input type=hidden name=\"([^\"]+)\"");
    String value = find(letter, "<input type=hidden name=\"[^\"]+\" value=\"([^\"]+)\"");
    String reply = ben.click(letter, "reply", ind, value, "Folders1", "Private");
    // Reply addresses the sender, adds 'Re:' with no space and quotes the body with '>'.
    assertTrue(reply.contains("name=to value=\"ann\"") && reply.contains("value=\"Re:Plans\""));
    assertTrue(reply.contains("\n>meet at noon"));
    String forward = ben.click(letter, "forward", ind, value, "Folders1", "Private");
    // Forward leaves To empty and keeps the subject and body unquoted.
    assertTrue(forward.contains("name=to  size=50") && forward.contains("value=\"Plans\""));
    assertTrue(forward.contains("\nmeet at noon"));
  }

  @Test void deleteRemovesTheCheckedLetters() throws Exception
  {
    Browser dee = user("dee");
    dee.send("dee", "", "one", "1");
    Thread.sleep(5);
    dee.send("dee", "", "two", "2");
    String list = dee.page("read");
    // Checkbox name and value of the first listed letter; posting both with delete removes that
    // one letter.
    String name = find(list, "type=checkbox name=\"([^\"]+)\"");
    list = dee.click(list, "delete", name, find(list, "type=checkbox name=\"[^\"]+\" value=\"([^\"]+)\""), "Folders", "Private", "Folders1", "Private");
    assertEquals(1, count(list, "type=checkbox"));
    assertEquals(1, files("Users/dee/Private").size());
    assertFalse(files("Users/dee/Private").contains(name));
    user("ed");
    dee.send("ed", "", "keep", "k");
    // A value that climbs into ed's folder deletes nothing there.
    dee.click(list, "delete", "x.new", "../ed/Private/" + files("Users/ed/Private").get(0), "Folders", "Private", "Folders1", "Private");
    assertEquals(1, files("Users/ed/Private").size());
  }

  @Test void moveTakesTheCheckedLettersToAnotherFolder() throws Exception
  {
    Browser max = user("max");
    // The folder name 'Old mail' is stored as Old_mail, with the space replaced.
    max.post(find(max.page("Folders"), Browser.ACTION), "nf", "Old mail");
    max.send("max", "", "keep", "me");
    String list = max.page("read");
    String name = find(list, "type=checkbox name=\"([^\"]+)\"");
    assertTrue(list.contains("<option value=\"Old_mail\">"));
    // For move, Folders1 names the target folder; the letter keeps its file name.
    list = max.click(list, "move", name, find(list, "type=checkbox name=\"[^\"]+\" value=\"([^\"]+)\""), "Folders", "Private", "Folders1", "Old_mail");
    assertEquals(0, count(list, "type=checkbox"));
    assertEquals(List.of(), files("Users/max/Private"));
    assertEquals(List.of(name), files("Users/max/Old_mail"));
    user("mo");
    max.send("max", "", "stay", "here");
    list = max.page("read");
    // A target that climbs into mo's folder moves nothing, and the letter stays in Private.
    max.click(list, "move", "x.new", find(list, "type=checkbox name=\"[^\"]+\" value=\"([^\"]+)\""), "Folders", "Private", "Folders1", "../mo/Private");
    assertEquals(List.of(), files("Users/mo/Private"));
    assertEquals(1, files("Users/max/Private").size());
  }

  @Test void gotoShowsTheChosenFolder() throws Exception
  {
    Browser gus = user("gus");
    gus.post(find(gus.page("Folders"), Browser.ACTION), "nf", "Work");
    gus.send("gus", "", "private", "letter");
    // For goto, Folders names the folder to show.
    String list = gus.click(gus.page("read"), "goto", "Folders", "Work", "Folders1", "Private");
    assertTrue(list.contains("<b>Folder:&nbsp;</b>Work") && !list.contains("type=checkbox"));
    list = gus.click(list, "goto", "Folders", "Private", "Folders1", "Private");
    assertTrue(list.contains("<b>Folder:&nbsp;</b>Private") && list.contains("type=checkbox"));
    user("gil");
    gus.send("gil", "", "for gil", "letter");
    // A folder path that climbs into gil's tree does not show gil's letters.
    list = gus.click(list, "goto", "Folders", "../gil/Private", "Folders1", "Private");
    assertTrue(list.contains("<b>Folder:&nbsp;</b>Private") && !list.contains("for gil"));
  }

  @Test void foldersAreCreatedAndDeletedWithTheirLetters() throws Exception
  {
    Browser fay = user("fay");
    String page = fay.post(find(fay.page("Folders"), Browser.ACTION), "nf", "Trips 2004");
    // 'Trips 2004' becomes Trips_2004, and its Delete button carries that name with a leading '_'.
    assertTrue(page.contains("<input type=submit value=Delete name=\"_Trips_2004\">"));
    Files.write(root.resolve("data/Users/fay/Trips_2004/fay1.old"), "From:fay\n".getBytes());
    // Deleting removes the folder together with the letter file written into it.
    page = fay.post(find(page, Browser.ACTION), "nf", "", "_Trips_2004", "Delete");
    assertFalse(page.contains("Trips_2004"));
    assertFalse(Files.exists(root.resolve("data/Users/fay/Trips_2004")));
    user("flo");
    // A name that climbs into flo's tree deletes no folder there.
    fay.post(find(page, Browser.ACTION), "nf", "", "_../flo/Private", "Delete");
    assertTrue(Files.isDirectory(root.resolve("data/Users/flo/Private")));
  }

  @Test void listsAreSubscribedAndUnsubscribed() throws Exception
  {
    new Browser(web.url).addList("chess");
    new Browser(web.url).addList("golf");
    Browser kim = user("kim");
    String page = kim.page("Lists");
    assertTrue(page.contains("name=\"_chess\" value=\"off\"") && page.contains("name=\"_golf\" value=\"off\""));
    kim.subscribe("chess");
    assertTrue(kim.page("Lists").contains("name=\"_chess\" value=\"on\" checked"));
    assertTrue(Files.isDirectory(root.resolve("data/Users/kim/chess")));
    // Posting Ok with no list ticked unsubscribes from chess.
    kim.post(find(kim.page("Lists"), Browser.ACTION), "Ok", "Ok");
    assertTrue(kim.page("Lists").contains("name=\"_chess\" value=\"off\""));
    List<String> lines = Files.readAllLines(root.resolve("data/subscribtion"));
    // data/subscribtion gets one line per change: list, user, then 1 for joining or 0 for leaving.
    assertTrue(lines.contains("chess kim 1") && lines.contains("chess kim 0"));
    // A ticked name that climbs out of the data tree creates no file there.
    kim.post(find(kim.page("Lists"), Browser.ACTION), "_../../kim_list", "on", "Ok", "Ok");
    assertFalse(Files.exists(root.resolve("data/kim_list")));
  }

  @Test void passwordChangesOnlyOnTheRightOldOneAndMatchingNewOnes() throws Exception
  {
    Browser cat = user("cat");
    String form = find(cat.page("chpwd"), Browser.ACTION);
    // A wrong old password, or two new ones that differ, both leave the old password in force.
    assertTrue(cat.post(form, "pwd", "wrong", "pwd1", "new", "pwd2", "new").contains("Can not change password."));
    assertTrue(cat.post(form, "pwd", "cat", "pwd1", "new", "pwd2", "other").contains("Can not change password."));
    assertTrue(new Browser(web.url).login("cat", "cat").contains("<frameset"));
    assertTrue(cat.post(form, "pwd", "cat", "pwd1", "new", "pwd2", "new").contains("Password has been changed."));
    assertTrue(new Browser(web.url).login("cat", "new").contains("<frameset"));
    assertFalse(new Browser(web.url).login("cat", "cat").contains("<frameset"));
  }

  @Test void addressBookAddsDeletesAndFeedsThePicker() throws Exception
  {
    Browser abe = user("abe");
    String form = find(abe.page("abk"), "name=abook " + Browser.ACTION);
    abe.post(form + "&act=abk1", "addr", "carol", "comment", "friend");
    abe.post(form + "&act=abk1", "addr", "dave", "comment", "");
    // A blank address is not stored, so two entries remain.
    String page = abe.post(form + "&act=abk1", "addr", " ", "comment", "nobody");
    assertEquals(2, count(page, "value=Delete"));
    assertTrue(page.contains("<tr><td>carol</td><td>friend</td>"));
    // act=abk2 deletes the entry with that address.
    page = abe.post(form + "&act=abk2", "addr", "carol", "comment", "");
    assertFalse(page.contains("carol"));
    // The address picker opened from the write page lists only the remaining entries.
    String picker = abe.get(find(abe.page("write"), "window.open\\('([^']+)'"));
    assertTrue(picker.contains("'dave'") && !picker.contains("carol"));
  }

  @Test void logoutEndsTheSession() throws Exception
  {
    Browser leo = user("leo");
    // The right frame's URL is kept from before logout so it can be tried afterwards.
    String right = find(leo.get(web.url), "<frame name=right\\s+src=\"([^\"]+)\"");
    assertTrue(leo.page("logout").contains("value=\"Sign Up\""));
    assertTrue(leo.get(right).contains("please, login again"));
  }

  @Test void adminAddsAndDeletesLists() throws Exception
  {
    String page = new Browser(web.url).addList("news");
    assertTrue(page.contains("<td>news</td>") && Files.isDirectory(root.resolve("data/Lists/news")));
    user("nat").send("news", "", "last", "letter");
    assertEquals(1, files("Lists/news").size());
    // Deleting a list removes its folder together with the letters stored there.
    page = new Browser(web.url).post(find(page, Browser.ACTION), "aact", "delete", "Lists", "news");
    assertFalse(page.contains("<td>news</td>") || Files.exists(root.resolve("data/Lists/news")));
  }

  @Test void withoutSessionPagesAskToLoginAgain() throws Exception
  {
    // A request that names a user but carries no session is turned back to login.
    assertTrue(new Browser(web.url).get(web.url + "?wmu=sue&act=2").contains("please, login again"));
  }
}
