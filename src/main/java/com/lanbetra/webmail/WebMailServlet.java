/*
 * Runs a frame-based web mail service for local users, keeping letters, passwords, address books
 * and subscriptions as files under one configured base directory. init loads the configuration,
 * the password file, the list directories and the subscription log into static tables that every
 * request shares. doGet then dispatches on the act query value to methods that write HTML pages
 * straight to the response. Mail to a local user lands in that user's Private folder, mail to a
 * list is stored once under Lists with a two-line reference in each subscriber's folder, and an
 * address containing @ goes out over SMTP. The password, address book and subscription files are
 * only appended to, and on reading a later line overrides an earlier one.
 */
package com.lanbetra.webmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/*
 *  Web based mail for local users: private mail, user folders,
 *  mail lists with subscription and an address book.
 */
public class WebMailServlet extends HttpServlet
{
// base64 encoding constants
private final static char fillchar='=';
/**
 * Base64 alphabet used by encode: each 6-bit value from 0 to 63 picks one character of this string
 * by index.
 */
private final static String cvt= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

private static final String VERSION = "ver. 1.8";
/**
 * HTML credit line that the login, sign-up, admin, letter and mail list pages print followed by
 * VERSION.
 */
private static final String CPR = "&copy;&nbsp;<a href=\"mailto:info@acmesoft.example\">Acmesoft</a> 1999-2004 ";
/**
 * getFromAndSubject cuts a longer From value to this many characters and adds "...", so a
 * 30-character sender is shown as 25 characters plus the dots.
 */
private static final int MAX_FROM = 25;
/**
 * Same cut for the subject: a 60-character subject is shown as its first 50 characters followed by
 * "...".
 */
private static final int MAX_SUBJ = 50;
/**
 * Keys of the configuration file; readConfig stores every key=value line in cnf, and the pages
 * look these keys up when they build colours, fonts, frames, banners and paths.
 */
private static final String FRAMES   = "frames";
private static final String RESIZE   = "resize";
private static final String BORDER   = "border";
private static final String BGCOLOR1 = "bgcolor1";
private static final String FGCOLOR1 = "fgcolor1";
private static final String SIZE1 = "size1";
private static final String FACE1 = "face1";
private static final String BGCOLOR2 = "bgcolor2";
private static final String FGCOLOR2 = "fgcolor2";
private static final String SIZE2 = "size2";
private static final String FACE2 = "face2";
private static final String BGCOLOR3 = "bgcolor3";
private static final String FGCOLOR3 = "fgcolor3";
private static final String SIZE3 = "size3";
private static final String FACE3 = "face3";
private static final String DATEFORMAT = "date";
private static final String HEADER    = "header";
private static final String FOOTER    = "footer";
private static final String LOGO = "logo";
private static final String ENCODING = "encoding";
private static final String DIR      = "dir";
private static final String TITLE    = "title";
private static final String LISTS    = "Lists";
private static final String USERS    = "Users";

/**
 * Defaults that readConfig puts in cnf when a key is missing. Size, face, header, footer, logo,
 * dir and mailhost get no default, so they stay null and the code tests them before use.
 */
private static final String DEFRESIZE = "1";
private static final String DEFBORDER = "1";
private static final String DEFBGCOLOR1 = "#FFFFFF";
private static final String DEFFGCOLOR1 = "#000000";
private static final String DEFBGCOLOR2 = "#FFFFFF";
private static final String DEFFGCOLOR2 = "#000000";
private static final String DEFBGCOLOR3 = "#FFFFFF";
private static final String DEFFGCOLOR3 = "#000000";
private static final String DEFTITLE = "Acmesoft's WebMail";
/**
 * The value "0" makes fileDate print month before day; any other configured value prints day
 * before month.
 */
private static final String DEFDATEFORMAT = "0";
/**
 * Column widths of the two frames, written unchanged into the frameset by showMail.
 */
private static final String DEFFRAMES = "20%,80%";
private static final String DEFENCODING = "ISO-8859-1";

/**
 * One name used in four roles: session attribute holding the logged-in user, cookie that remembers
 * the login name, sign-up and login form field, and query parameter in generated links.
 */
private static final String USER_NAME = "wmu";
private static final String PWD       = "pwd";
private static final String PWD1      = "pwd1";
private static final String PWD2      = "pwd2";

/**
 * Query parameter whose value doGet compares against the action constants below to choose a
 * handler.
 */
private static final String ACTION    = "act";
/**
 * Hidden field on the admin page; clk sets it to "delete" before submitting.
 */
private static final String ADMIN_ACTION    = "aact";
/**
 * Action values requested by the two frames that showMail writes.
 */
private static final String LEFT_FRAME    = "1";
private static final String RIGHT_FRAME    = "2";

/**
 * File under the base directory that holds one user=hash line per password; list names live in
 * passwd too, but only in memory with an empty value.
 */
private static final String PASSWORD_FILE = "shadow";
/**
 * Used as the subscription log file name, as the session attribute holding the user's own set of
 * lists, and as the action value of the subscription form.
 */
private static final String SUBSCRIBTION = "subscribtion";

private static final String ADMIN        = "admin";
/**
 * Set from the admin init parameter; a query string equal to it opens adminPage instead of the
 * mail pages.
 */
private static String admin_password = "";

private static final String LOGIN  = "login";
private static final String LOGIN1 = "login1";
private static final String LOGIN2 = "login2";
private static final String SIGN   = "sign";
private static final String LOGOUT = "logout";
private static final String OK = "Ok";

/**
 * Folder every user owns; it receives all private letters and is the session's folder until the
 * user picks another.
 */
private static final String PRIVATE = "Private";
private static final String FOLDERS = "Folders";
/**
 * Name of the move-target select in the letter and folder listing forms, and the action value that
 * creates or deletes folders.
 */
private static final String FOLDERS1= "Folders1";
private static final String FOLDER_NAME = "nf";

private static final String READ   = "read";
private static final String WRITE  = "write";
private static final String SEND   = "send";
private static final String LETTER = "let";
/**
 * Query parameter carrying a letter path relative to the user's base directory, written by
 * URLEncoder, for example Private%2Fbob12345.new.
 */
private static final String IND    = "ind";
private static final String MOVE   = "move";
private static final String DELETE = "delete";
private static final String GOTO = "goto";
private static final String REPLY  = "reply";
private static final String FORWARD = "forward";

private static final String ADDLIST = "alist";
/**
 * Also the name of the address book file inside each user's directory.
 */
private static final String ABOOK   = "abk";
private static final String ABOOK1  = "abk1";
private static final String ABOOK2  = "abk2";
private static final String ABOOK3  = "abk3";

private static final String CHPWD = "chpwd";
private static final String CHPWD1 = "chpwd1";

private static final String ADDR    = "addr";
private static final String COMMENT = "comment";

/**
 * Extensions of unread and read letter files; displayLetter renames .new to .old, and displayMail
 * lists .new letters first and in bold.
 */
private static final String NEW_EXT = "new";
private static final String OLD_EXT = "old";

private static final String TO      = "to";
private static final String CC      = "cc";
private static final String SUBJECT = "subject";
private static final String BODY    = "body";
/**
 * Session attribute for a one-time status line; sendMail1 sets it and showRightFrame shows it once
 * and then clears it.
 */
private static final String MSG     = "msg";

/**
 * Config key for the SMTP host; letterToNet gives up when it is missing.
 */
private static final String MAILHOST = "mailhost";
private static final String DOMAIN   = "domain";
private static final String PORT     = "port";
private static final String DEFDOMAIN = "localhost";
private static final String DEFPORT = "25";

private static final String CONFIG_FILE = "config";
/**
 * Number of directory entries that make up one page of displayMail.
 */
private static final int    PAGE_SIZE = 15;
private static final String PAGE_NUMBER = "page";

/**
 * Stays true until init has found a usable base directory; while true doGet answers every request
 * with an error page.
 */
private static boolean wrong_config = true;

/**
 * Replaced in init by the platform's line separator and file separator.
 */
private static String NEWLINE   = "\n";
private static String separator = "/";

/**
 * cnf holds the configuration, passwd maps user names to password hashes and list names to an
 * empty string, and subscribe maps each list name to a table whose keys are its subscribers. All
 * are static, so every request and servlet instance works on the same tables.
 */
private static String config_file = "";
private static Hashtable cnf = null;
private static Hashtable passwd = null;
private static Hashtable subscribe = null;


/**
 * Loads all shared state once. readConfig must come first because it appends the trailing
 * separator to dir, or drops dir when the directory is unusable. readLists runs after
 * readPasswordFile so a list name overwrites a same-named user entry, and before readSubscribe
 * because that method ignores lines for lists it does not already know.
 */
public void init(ServletConfig config) throws ServletException
{
  super.init(config);
  NEWLINE   = System.getProperty("line.separator");
  separator = System.getProperty("file.separator");

  admin_password = getInitParameter(ADMIN);
  config_file = getInitParameter(CONFIG_FILE);

  passwd     = new Hashtable();
  cnf        = new Hashtable();
  subscribe  = new Hashtable();

  if (config_file != null)
  {
        // base_dir is null when the config file lacks dir or when readConfig removed it.
        readConfig(config_file, cnf); String base_dir = (String)cnf.get(DIR);
        if (base_dir == null) System.out.println("Could not get base dir from config file");
        else
        {// create  necessary directories
         // Users and Lists are created on first start so that later paths under them resolve.
         if (!(new File(base_dir + LISTS + separator)).exists()) (new File(base_dir,LISTS)).mkdir();
         if (!(new File(base_dir + USERS + separator)).exists()) (new File(base_dir,USERS)).mkdir();
         // read passwd file
         readPasswordFile((base_dir + PASSWORD_FILE), passwd);
         // read lists subscribtion
         readLists((base_dir + LISTS + separator), passwd, subscribe);
         // read subscribtion file
         readSubscribe((base_dir + SUBSCRIBTION), subscribe);
         // Only a readable and writable base directory clears the error flag; a missing config
         // file or dir leaves every request on the error page.
         wrong_config  = false;
        }
  }
  else System.out.println("Could not find configuration file");
}
// post method call the same get processing
public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{ doGet(req, resp); }

/**
 * Handles every request, GET or POST. The request URL without its query becomes the base of all
 * generated links. The checks run in a set order: configuration, admin password, session and
 * current folder, logged-in user without query, missing act, then the login actions, which must
 * work before a session holds a user. All remaining actions run only for an existing session that
 * holds a user.
 */
public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
{
  PrintWriter      out = null;
  String        resource = null;
  int               index = 0;

  resource = HttpUtils.getRequestURL(req).toString();
  // Strips the query so that links built from resource never carry the old parameters.
  if ((index = resource.indexOf("?")) > 0) resource = resource.substring(0,index);
  String param = req.getQueryString();

  if (wrong_config)
  { resp.setContentType("text/html");
    out = resp.getWriter(); out.println("<html>"); out.println("wrong configuration file. Please contact your admin");
    out.println("</html>");  out.flush();  out.close(); return;
  }

  // The whole query string, not a named parameter, is compared with the admin password.
  if ((param != null)&&(param.equals(admin_password))) {adminPage(resource, resp, req); return;}

  HttpSession session  = req.getSession(true);
  String       user    = (String)session.getAttribute(USER_NAME);
  String folder = (String)session.getAttribute(FOLDERS);
  // A fresh session starts in the Private folder.
  if (folder == null) {session.setAttribute(FOLDERS, PRIVATE); folder = PRIVATE;}

  // A logged-in user arriving at the bare URL, as after login or sign-up redirects, gets the
  // frameset.
  if ((user != null)&&(param == null)) { showMail(resource,user,resp); return; }
  else { if (param == null) param = ""; }

  String action = null;
  // Any request without a non-empty act value shows the start page with its Sign Up and Login
  // buttons.
  if ((param == null)||(param.length()==0)||((action=getFromQuery(param,ACTION+"="))==null)||
       (action.length()==0)) {initScreen(resource,resp); return;}

  // The start page posts both buttons to act=login; the sign value, from the form body or the
  // query, tells the Sign Up button from Login. getFromQuery returns "" when sign is absent, so
  // the length test never meets null.
  if (action.equals(LOGIN)) { if ((req.getParameter(SIGN)!=null)||(getFromQuery(param,SIGN+"=").length()>0)) newUser(resource,resp); else oldUser(resource,req,resp); return; }
  if (action.equals(LOGIN1)) { createUser(resource,session,req,resp);  return; }
  if (action.equals(LOGIN2)) { connectUser(resource,session,req,resp);  return; }

  // From here on the acting user is taken only from the session; the wmu value in links is not
  // read. A new or user-less session turns the action into a text that matches no branch and so
  // reaches the "please, login again" page.
  if (session.isNew()) { session.invalidate(); action = "expired session"; }
  if (user == null) action = "expired session";
  // The letter path from the query is rebuilt and must resolve inside the user's own directory,
  // otherwise the request is treated as expired.
  String ind = restorePath(getFromQuery(param,IND + "="));
  if ((ind.length() > 0)&&(!inside(getUserBase(user), ind))) action = "expired session";
  if (action.equals(LEFT_FRAME)) { showLeftFrame(resource,session,resp,user); return; }
  if ((action.equals(RIGHT_FRAME))||(action.equals(READ))) { showRightFrame(resource,session,req,resp,user,folder,getPage(param)); return; }
  if (action.equals(LOGOUT)) { logoutMail(resource,session,resp); return;}
  if (action.equals(WRITE)) { sendMail(resource,session,resp,user,false, null); return;}
  if (action.equals(SEND)) { sendMail1(resource,session,resp,req,user);  return;}
  // The relative path is turned back into a full file path under the user's directory before the
  // letter is shown.
  if (action.equals(LETTER)) { showLetter(resource, user, getUserBase(user)+
                                          ind, session, resp); return;}
  if (action.equals(DELETE)) { deleteLetters(resource,user,resp,req); return; }
  if (action.equals(GOTO)) { gotoFolder(user,resource,session,req,resp); return; }
  if (action.equals(MOVE)) { moveToFolder(resource,user,session,resp,req); return; }
  // Reply and forward share the compose page; the flag decides whether To is prefilled, "Re:" is
  // added and the quoted text gets ">" prefixes.
  if (action.equals(REPLY)) { sendMail(resource,session,resp,user,true,
                                       getUserBase(user)+
                                       ind);  return; }
  if (action.equals(FORWARD)) { sendMail(resource,session,resp,user,false,
                                         getUserBase(user)+
                                         ind); return; }
  if (action.equals(LISTS)) { showUserLists(resource,session,resp,user); return; }
  if (action.equals(SUBSCRIBTION)) { makeSubscribtion(resource,user,req,resp,session); return; }
  if (action.equals(CHPWD)) { changePassword(resource,user,resp); return; }
  if (action.equals(CHPWD1)) { setNewPassword(resource,user,req,resp); return; }
  if (action.equals(ABOOK)) { showAbook(resource,user, req, resp); return; }
  if (action.equals(ABOOK1)) { addAbook(resource,user,req,resp); return; }
  if (action.equals(ABOOK2)) { delAbook(resource,user,req,resp); return; }
  if (action.equals(ABOOK3)) { showAbook1(resource,user, req, resp); return; }
  if (action.equals(FOLDERS)) { showFolders(resource, user, session, resp); return; }
  if (action.equals(FOLDERS1)) { proceedFolders(resource, user, session, req, resp); return; }
  // Reached for an unknown action or an expired session.
  resp.setContentType("text/html");
  out = resp.getWriter();
  out.println("<html>");
  out.println("<body bgcolor=\"" + cnf.get(BGCOLOR1) + "\">");
  out.println("<br><br><center>please, login again ...</center><br>");
  out.println("</body></html>");
  if (out != null)   { out.flush();  out.close(); }
}

/**
 * Returns the page number after "page=" in the raw query, or 1 when there is none. A non-numeric
 * value makes Integer.parseInt throw NumberFormatException.
 */
private int getPage(String param)
{
String str = null;
int page = 0;
if (param == null) return 1;
if ((str = getFromQuery(param, PAGE_NUMBER+"=")).length() == 0) return 1;
page = Integer.parseInt(str);
return page;
}

/**
 * After the session is dropped the redirect to the bare URL has no user and no query, so doGet
 * shows the start page.
 */
private void logoutMail(String resource,HttpSession session,HttpServletResponse resp)
              throws IOException
{ session.invalidate(); resp.sendRedirect(resource); }

/**
 * Builds the folder management page. Subscribed lists appear first without buttons, then each
 * readable subdirectory of the user's directory that is neither Private nor a subscribed list,
 * each with a Delete submit button named "_" plus the folder name. The form posts to act=Folders1,
 * where proceedFolders reads the pressed button or the new-folder field.
 */
private void showFolders(String resource, String user, HttpSession session, HttpServletResponse resp)
              throws IOException
{
StringBuffer    html = new StringBuffer();
String       base_dir = getUserBase(user);
String           font = getFont(3);
File               fl = null;
String             str = null;
String          fname = null;
// This local table is the user's own set of subscribed lists from the session and hides the static
// subscribe field inside this method.
Hashtable   subscribe = (Hashtable)session.getAttribute(SUBSCRIBTION);
Enumeration       enm = null;

resp.setContentType("text/html");
PrintWriter out = resp.getWriter();
html.append("<html>\n");
html.append("<body bgcolor=\"" + cnf.get(BGCOLOR3) + "\">\n");
html.append( font + NEWLINE);

if ((str = (String)cnf.get(HEADER)) != null) html.append(getBanner(str));

html.append("<br><center><h2>Folders</h2></center><br>\n");
html.append("<table border=0 width=98%>\n");
html.append("<form method=post action=\"" +   resource      + "?" +
             	                       USER_NAME + "=" + user + "&" +
                                       ACTION    + "=" + FOLDERS1    +
               "\">\n");

html.append("<tr><td nowrap>" + font + "Private mail</font></td><td nowrap>" + font+ "&nbsp;</font></td></tr>");
enm = subscribe.keys();
while (enm.hasMoreElements())
{
 str = (String)(enm.nextElement());
 html.append("<tr><td nowrap>");
 html.append(font);
 html.append(str);
 html.append("</font></td><td nowrap>");
 html.append(font);
 html.append("&nbsp;</font></td></tr>\n");
}

// Entries of the user's directory; files that are not directories are filtered out below.
String [] flist = (new File(base_dir)).list();

for (int i=0; i<flist.length; i++)
     {
       fname = flist[i];
       if ((fname.equals(".")) || (fname.equals("..")) || (fname.equals(PRIVATE)) || (subscribe.get(fname) != null)) continue;

       fl = new File(base_dir, fname);
       if ((fl.isDirectory())&&(fl.canRead()))
       {// row with delete button for user's private folder
         html.append("<tr><td nowrap>" + font + fname + "</font></td><td>" + font +
                      "<input type=submit value=Delete name=\"_" + fname +"\"></font></td></tr>\n");

       }
    }

  html.append("<tr><td nowrap>" + font + "&nbsp;</font></td><td>" + font +"&nbsp;</font></td></tr>\n");
  html.append("<tr><td nowrap>" + font + "<input type=text name=\"" +  FOLDER_NAME + "\"></td><td nowrap><input type=submit value=\"Create\"></font></td></tr>\n");

  html.append("</form>\n");
  html.append("</table>");
  if ((str = (String)cnf.get(FOOTER)) != null) html.append(getBanner(str));
  html.append("</font></body></html>");
  out.println(html.toString()); out.flush();  out.close();
}

/**
 * With a blank name field the request came from a Delete button, so the first parameter starting
 * with "_" names the folder to remove. A non-blank name creates a folder instead. Either way the
 * folder page is drawn again.
 */
private void proceedFolders(String resource, String user, HttpSession session,
                            HttpServletRequest req, HttpServletResponse resp)
              throws IOException
{
  String nfolder = req.getParameter(FOLDER_NAME);
  String folder  = (String)session.getAttribute(FOLDERS);
  String path = getUserBase(user);
  Enumeration           names  = null;
  names = req.getParameterNames();
  if (nfolder == null) nfolder = ""; else nfolder = nfolder.trim();
  if (nfolder.length() <= 0) // delete or do nothing
  { while (names.hasMoreElements())
    { String str = (String) (names.nextElement());
      // Only submit buttons carry the "_" prefix, and a browser sends just the one that was
      // pressed.
      if (str.charAt(0) != '_') continue;
      str = str.substring(1).trim();
      File f = new File(path, str);
      // The folder name comes from the request, so it must resolve inside the user's directory
      // before anything is deleted.
      if (!inside(path, str)) continue;
      if (f.isDirectory())
      { String [] list = f.list();
        // File.delete removes a directory only when it is empty, so the files in it are deleted
        // first; subdirectories are not descended into.
        for (int i=0; i<list.length; i++)
        { File ff = new File(path + str, list[i]);
          try { ff.delete(); } catch (Exception eee){}
        }
      }
      // When the current folder is deleted the session returns to Private, so the listing does not
      // point at a missing directory; the loop ends after the first folder.
      try{ f.delete(); if ((folder != null)&&(str.equals(folder))) session.setAttribute(FOLDERS,PRIVATE); break;} catch (Exception eee){}
    }
  }
  else
  { // create new folder
        // prepareName turns separators, dots and spaces into underscores, so "my mail.old" becomes
        // the folder my_mail_old.
        File nf = new File(path, prepareName(nfolder));
        try { nf.mkdir(); }catch (Exception eee){}
  }
  showFolders(resource, user, session, resp);
}

/**
 * Returns option elements for the user's own folders, using the same filter as showFolders.
 * Callers add Private and the subscribed lists themselves, which is why those are skipped here.
 */
private String getUserFolders(String user, Hashtable subscribe)
           
{
String base_dir  = getUserBase(user);
String [] flist = (new File(base_dir)).list();
File               fl = null;
String          fname = null;

StringBuffer buffer = new StringBuffer("");

for (int i=0; i<flist.length; i++)
     {
       fname = flist[i];
       if ((fname.equals(".")) || (fname.equals("..")) || (fname.equals(PRIVATE)) || (subscribe.get(fname) != null)) continue;

       fl = new File(base_dir,fname);
       if ((fl.isDirectory())&&(fl.canRead()))
          // fill options of user's private folders
          buffer.append("<option value=\"" + fname + "\">" + fname + "</option>\n");
    }
return buffer.toString();
}

/**
 * Draws the address book managed by addAbook and delAbook. newbook appends act=abk1 to the form
 * action and submits the typed address and comment; delbook writes the row's address into the addr
 * field and submits with act=abk2. The table rows come from abookFile.
 */
private void showAbook(String resource,String user, HttpServletRequest req, HttpServletResponse resp)
              throws IOException
{
StringBuffer        html = new StringBuffer();

String     font = getFont(3);
String str = null;

resp.setContentType("text/html");
PrintWriter out = resp.getWriter();
html.append("<html>\n");
html.append("<body bgcolor=\"" + cnf.get(BGCOLOR3) + "\">\n");
html.append( font + NEWLINE);

if ((str = (String)cnf.get(HEADER)) != null) html.append(getBanner(str));

html.append("<script language=\"JavaScript\">\n");
html.append("function newbook() { document.abook.action=document.abook.action+'&" + ACTION + "=" + ABOOK1 + "';");
html.append("document.abook.submit(); }\n");
html.append("function delbook(par) { document.abook.action=document.abook.action+'&" + ACTION + "=" + ABOOK2 + "';");
html.append("document.abook.addr.value=par;");
html.append("document.abook.submit(); }\n");
html.append("</script>\n");

html.append("<br><center><h2>Address book for " + user + "</h2></center><br>\n");

html.append("<table width=100% border=0>\n");
html.append("<form name=abook method=post action=\"" +  resource + "?" +
            USER_NAME + "=" + user + "\">");
html.append("<tr bgcolor=\"#666699\"><td nowrap><font color=\"#FFFFFF\"><b>Address</b></font></td><td nowrap><font color=\"#FFFFFF\"><b>Comments</b></font></td><td nowrap>&nbsp;</td></tr>\n");
// Rows for the current entries after replaying the address book file.
html.append(abookFile(user) + NEWLINE);
html.append("<tr><td nowrap>&nbsp;</td><td nowrap>&nbsp;</td><td nowrap>&nbsp;</td></tr>\n");
html.append("<tr><td nowrap>Address:&nbsp;<input type=text name=\"" + ADDR + "\"</td><td nowrap>Comments:&nbsp;<input type=text name=\"" + COMMENT + "\"</td><td align=left><input type=button value=New onClick=\"newbook();\"></td><td nowrap>&nbsp;</td><td nowrap>&nbsp;</td></tr>\n");
html.append("</form>\n");
html.append("</table>\n");

if ((str = (String)cnf.get(FOOTER)) != null) html.append(getBanner(str));

html.append("</font></body>\n");
html.append("</html>\n");
out.println(html.toString());
out.flush(); out.close();  out = null;
}

/**
 * Draws the address picker opened as a popup by the compose page. Each checkbox calls f3, which
 * records the address in MR and toggles its state; Ok runs f1, which adds every selected address
 * to the opener's To field, separated by commas, and closes the window.
 */
private void showAbook1(String resource,String user, HttpServletRequest req, HttpServletResponse resp)
              throws IOException
{
Hashtable        hash = abookFile1(user);
Enumeration       enm = hash.keys();
int               cnt = 0;
// One more slot than entries, so the script's array is never empty.
int             count = hash.size() + 1;
String   style_string = getFont(3);
String            str = null; 
StringBuffer     html = new StringBuffer();

resp.setContentType("text/html");
PrintWriter out = resp.getWriter();
html.append("<html>\n");
html.append("<body bgcolor=\"" + cnf.get(BGCOLOR3) + "\">\n");
html.append(style_string + NEWLINE);

if ((str = (String)cnf.get(HEADER)) != null) html.append(getBanner(str));

html.append("<script language=\"JavaScript\">\n");
html.append(" var Count=" + count + ";\n");
html.append(" var MR=new Array(" + count + ");\n");
html.append(" var i;\n");
html.append(" for (i=0; i<Count; i++)\n");
html.append(" { MR[i]=new Object; MR[i].S='off'; MR[i].N='';}\n");

html.append("function setAddr(par) {\n");
html.append("if (opener.document.f0.to.value=='') opener.document.f0.to.value=par;\n");
html.append("else opener.document.f0.to.value=opener.document.f0.to.value+','+par; }\n");

html.append("function f1() { \n");
html.append("for (i=0; i<Count; i++)\n");
html.append(" if (MR[i].S=='on') setAddr(MR[i].N); \n");
html.append("close();}\n");

html.append("function f2() { close(); }\n");
html.append(" function f3(num,name) { MR[num].N=name;\n");
html.append(" if (MR[num].S=='on') MR[num].S='off'; else MR[num].S='on'; }\n");
html.append("</script>\n");

html.append("<br><br><center><b>Address book for " + user + "</b></center>\n");

html.append("<br><br><table width=100% border=0>\n");
html.append("<form name=abook>\n");
html.append("<tr bgcolor=\"#666699\"><td>&nbsp;</td><td nowrap><font color=\"#FFFFFF\"><b>Address</b></font></td><td nowrap><font color=\"#FFFFFF\"><b>Comments</b></font></td></tr>\n");

while (enm.hasMoreElements())
{
  str = (String)(enm.nextElement());
  String com = (String)hash.get(str); if (com.length()==0) com = "&nbsp;";
  // cnt numbers the rows from 0 in the order the table enumerates them, matching the MR slots.
  html.append("<tr><td nowrap><input type=checkbox onClick=\"f3(" + cnt + ",'" + str + "');\"></td><td nowrap>" + str + "</td><td nowrap>" + com + "</td></tr>\n");
  cnt++;
}
enm = null;

html.append("<tr><td nowrap>&nbsp;</td><td nowrap>&nbsp;</td><td nowrap>&nbsp;</td></tr>\n");
html.append("<tr><td nowrap>&nbsp;</td><td align=right nowrap><input type=button value=Ok onClick=\"f1();\"></td><td align=left>&nbsp;<input type=button value=Cancel onClick=\"f2();\"></td></tr>\n");
html.append("</form>\n");
html.append("</table>\n");

if ((str = (String)cnf.get(FOOTER)) != null) html.append(getBanner(str));

html.append("</font></body>\n");
html.append("</html>\n");
out.println(html.toString());
out.flush(); out.close(); 
}

/**
 * Appends the address and its comment as two lines to the user's address book file and returns to
 * the address book. A blank address writes nothing. The comment is recoded from the request
 * charset to the configured encoding. A later entry for an address replaces the earlier one when
 * the file is read back.
 */
private void addAbook(String resource,String user, HttpServletRequest req, HttpServletResponse resp)
                     throws IOException
{
String       addr = req.getParameter(ADDR);
String comment    = req.getParameter(COMMENT);
String    f_name  = getUserBase(user) + ABOOK;
String   encoding = (String)cnf.get(ENCODING);

addr     = addr.trim();
comment  = decodeString(comment.trim(), req.getCharacterEncoding(), encoding);
if ((addr.length() > 0))
{
// Seeking to the current length makes the write an append.
RandomAccessFile f =new RandomAccessFile(f_name, "rw");
f.seek(f.length());
f.writeBytes(addr   + NEWLINE);
f.writeBytes(comment  + NEWLINE);
f.close();
}
resp.sendRedirect(resp.encodeRedirectURL(resource + "?" + USER_NAME + "=" + user + "&" +
                                                    ACTION    + "=" + ABOOK ));
}

/**
 * Deletes an entry by appending a marker pair: the address with a leading space, then the word
 * deleted. Readers remove the address when they meet the marker, so appending " bob" and "deleted"
 * hides an earlier bob entry, and adding bob again later brings it back.
 */
private void delAbook(String resource,String user, HttpServletRequest req, HttpServletResponse resp)
                     throws IOException
{
String   addr = req.getParameter(ADDR);
String path   = getUserBase(user) + ABOOK;

RandomAccessFile f =new RandomAccessFile(path, "rw");
f.seek(f.length());
f.writeBytes(" " + addr   + NEWLINE);
f.writeBytes("deleted" + NEWLINE);
f.close();

resp.sendRedirect(resp.encodeRedirectURL(resource + "?" + USER_NAME + "=" + user + "&" +
                                                    ACTION    + "=" + ABOOK ));
}

/**
 * Replays the address book file two lines at a time, address then comment, into a table, and
 * renders one row per surviving address with a Delete button. A missing file throws inside the
 * try, which is caught, so the book shows no rows.
 */
private String abookFile(String user)
{
StringBuffer buffer = new StringBuffer();

String  path = getUserBase(user) + ABOOK;
String  str  = null;
String  str1 = null;
Hashtable hash = new Hashtable();
Enumeration enm = null;

try{
     BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
     while ((str = rd.readLine())!=null)
     {
       str1 = rd.readLine(); 
       // A leading space marks a deletion written by delAbook; the rest of the line is the address
       // to drop.
       if (str.charAt(0) == ' ')
       {
         hash.remove(str.substring(1));
         continue;
       }
       if (hash.get(str) != null) hash.remove(str);
       hash.put(str,str1);
     }
     rd.close(); rd = null;
    }
catch (Exception e) {}

enm = hash.keys();
while (enm.hasMoreElements())
{
  str = (String)(enm.nextElement());
  // An empty comment becomes &nbsp; so the cell still renders.
  str1 = (String)(hash.get(str)); if (str1.length()==0) str1 = "&nbsp;";
  buffer.append("<tr><td>" + str + "</td><td>" + str1 + "</td><td><input type=button value=Delete onClick=\"delbook('" + str + "');\"></td></tr>");
}
str = null; hash = null; enm = null;

return buffer.toString();
}

/**
 * Same replay as abookFile, but returns the address-to-comment table for the picker popup instead
 * of HTML.
 */
private Hashtable abookFile1(String user)
{
String  path = getUserBase(user) + ABOOK;
String  str  = null;
String  str1 = null;
Hashtable hash = new Hashtable();

try{
     BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
     while ((str = rd.readLine())!=null)
     {
       str1 = rd.readLine();
       if (str.charAt(0) == ' ')
       {
         hash.remove(str.substring(1));
         continue;
       }
       if (hash.get(str) != null) hash.remove(str);
       hash.put(str,str1);
     }
     rd.close(); rd = null; str = null; str1 = null;
    }
catch (Exception e) {}

return hash;
}

/**
 * Changes the password only when all three fields are non-blank after trimming, new and retyped
 * agree, and the hash of the old password equals the stored one. The table entry is replaced and a
 * new line appended to the password file; since readPasswordFile keeps the last line for a name,
 * the new password also holds after a restart.
 */
private void setNewPassword(String resource,String user, HttpServletRequest req, HttpServletResponse resp)
           throws IOException
{
String  old_pwd  = req.getParameter(PWD);
String  new_pwd  = req.getParameter(PWD1);
String  v_pwd    = req.getParameter(PWD2);
String   style_string = getFont(3);

old_pwd  = old_pwd.trim();
new_pwd  = new_pwd.trim();
v_pwd    = v_pwd.trim();

resp.setContentType("text/html");
PrintWriter out = resp.getWriter();
out.println("<html>");
out.println("<body bgcolor=\"" + cnf.get(BGCOLOR3) + "\">");
out.println(style_string );

if (!((old_pwd.length() == 0)||(new_pwd.length() == 0 )||(v_pwd.length() == 0 )||
    (v_pwd.compareTo(new_pwd) != 0)||((String)passwd.get(user)).compareTo(cryptPassword(old_pwd)) != 0))
{
    String pwd = cryptPassword(new_pwd);
    passwd.remove(user); passwd.put(user, pwd);
    writeUserToFile(user,pwd); pwd = null;
    out.println("<br><br>Password has been changed.");
}
else out.println("<br><br>Can not change password.");

out.println("</font></body>");
out.println("</html>");
out.flush(); out.close(); out = null;
}

/**
 * Writes the change-password form, which posts to act=chpwd1 and so reaches setNewPassword.
 */
private void changePassword(String resource,String user, HttpServletResponse resp)
           throws IOException
{
String   style_string = getFont(3);
StringBuffer buffer   = new StringBuffer();

resp.setContentType("text/html");
PrintWriter out = resp.getWriter();
buffer.append("<html>\n");
buffer.append("<body bgcolor=\"" + cnf.get(BGCOLOR3) + "\">\n");
buffer.append(style_string + NEWLINE);
buffer.append("<br><br><center><b>Change password for " + user + "</b></center>\n");
buffer.append("<br><br><table border=0>\n");

buffer.append( "<form method=post action=\"" +  resource + "?" +
               USER_NAME + "=" + user + "&" +
               ACTION    + "=" + CHPWD1    +
               "\">\n");
buffer.append("<tr><td align=right>Old password:</td><td align=left><input type=text name=\"" + PWD + "\"></td></tr>\n");
buffer.append("<tr><td align=right>New password:</td><td align=left><input type=password name=\"" + PWD1 + "\"></td></tr>\n");
buffer.append("<tr><td align=right>Retype:</td><td align=left><input type=password name=\"" + PWD2 + "\"></td></tr>\n");
buffer.append("<tr><td align=right>&nbsp;</td><td align=left><input type=submit value=" + OK + "></td></tr>\n");
buffer.append("</form>\n");
buffer.append("</table>\n");

buffer.append("</font></body>\n");
buffer.append("</html>\n");

out.println(buffer.toString());
out.flush(); out.close();  buffer = null;
}

/**
 * Applies the list subscription form. Browsers send only checked boxes, each named "_" plus the
 * list name, so every list missing from the request is unsubscribed. The first loop collects the
 * checked names, the second subscribes those not yet in the session set, the third unsubscribes
 * every session entry that was not checked, and both steps update the shared table and the log.
 */
private void makeSubscribtion(String resource,String user,
               HttpServletRequest req, HttpServletResponse resp,
               HttpSession session)
               throws IOException
{
Enumeration      enm = null;
String          name = null;
Hashtable        hash = null;
Hashtable   subscribe = (Hashtable)session.getAttribute(SUBSCRIBTION);

enm = req.getParameterNames();
hash = new Hashtable();

while (enm.hasMoreElements())
{ name = (String)(enm.nextElement());
  if (!name.startsWith("_")) continue;
  hash.put(name.substring(1),"");
}
enm = hash.keys();
while (enm.hasMoreElements())
{
 name = (String)(enm.nextElement());
 // Already subscribed lists are skipped, and the name must resolve inside the user's directory
 // because subscribeUser creates a folder of that name there.
 if ((subscribe.get(name) != null)||(!inside(getUserBase(user), name))) continue;

 subscribe.put(name,"");
 subscribeUser(user,name);
}
enm = subscribe.keys();
while (enm.hasMoreElements())
{
 name = (String)(enm.nextElement());
 if (hash.get(name) != null) continue;

 subscribe.remove(name);
 unsubscribeUser(user,name);
}
hash = null;

// Returns the right frame to the letter listing of the current folder.
resp.sendRedirect(resp.encodeRedirectURL(resource + "?" + ACTION    + "=" + READ +
                                                 "&" + USER_NAME + "=" + user));
}

/**
 * Lists every known list from the shared table, ticking those present in the user's session set.
 * With no lists at all it prints a notice and returns early. The form posts to act=subscribtion in
 * the right frame.
 */
private void showUserLists(String resource,HttpSession session,
                           HttpServletResponse resp,String user)
             throws IOException
{
Enumeration   fld       = null;
String          name = null;
Hashtable hash = (Hashtable)session.getAttribute(SUBSCRIBTION);
fld = subscribe.keys();
    String style_string = getFont(3);

resp.setContentType("text/html");
PrintWriter out = resp.getWriter();
out.println("<html>");
out.println("<body bgcolor=\"" + cnf.get(BGCOLOR3) + "\">");
out.println(style_string);
if ((name = (String)cnf.get(HEADER)) != null) out.println(getBanner(name));
if (!fld.hasMoreElements()) {out.println("<br><br><center>no active mail lists found</center>"); out.println("</font></body></html>"); return;}
out.println("<br><center><h2>Lists subscription</h2></center><br>" + NEWLINE);
out.println("<form method=post action=\"" +  resource + "?"    +
            ACTION    + "=" + SUBSCRIBTION + "&" + USER_NAME + "=" + user + "\" target=right>");
out.println("<table width=100%>");
out.println("<tr bgcolor=\"#666699\"><td nowrap><font color=\"#FFFFFF\"><b>List name</b></font></td><td nowrap><font color=\"#FFFFFF\"><b>Subscribe</b></font></td></tr>");
while(fld.hasMoreElements())
     {
            out.println("<tr>");
            name = (String)(fld.nextElement());
            out.println("<td nowrap>" + name + "</td>");
            out.print("<td nowrap><input type=checkbox name=\"_" + name + "\" value=\"");
            if (hash.get(name) != null) out.println("on\" checked></td>");
            else out.println("off\"></td>");
            out.println("</tr>");
     }
out.println("<tr><td nowrap>&nbsp;</td><td nowrap><input type=submit name=Ok value=\"" + OK + "\"></td></tr>");
out.println("</table></form>");
if ((name = (String)cnf.get(FOOTER)) != null) out.println(getBanner(name)); 
out.println("</font></body></html>");
out.flush(); out.close();
out = null;
}

/**
 * Moves the checked letters to the folder chosen in Folders1 by copying each file line by line to
 * a file of the same name there, appending if one exists, and then deleting the source. Nothing is
 * moved when the target equals the current folder. Checkbox names end in new or old; their values
 * hold the encoded relative path.
 */
private void moveToFolder(String resource,String user, 
              HttpSession session, HttpServletResponse resp,
              HttpServletRequest req)
              throws IOException
{
  String  fl_name = req.getParameter(FOLDERS1);
  String folder  = (String)session.getAttribute(FOLDERS);
  Enumeration         names  = null;
  String base = getUserBase(user);
  if (fl_name.compareTo(folder) != 0)
  {
   String name = "";
   names  = req.getParameterNames();
   while (names.hasMoreElements())
    { name = (String) (names.nextElement());
      if ((!name.endsWith(NEW_EXT))&&(!name.endsWith(OLD_EXT))) continue;
      String ind = restorePath(req.getParameter(name));
      String fnm = base + ind;
      // Source and target must both resolve inside the user's directory. The target is the chosen
      // folder plus the part of the path after its first separator, so Private/bob12345.new moved
      // to work becomes work/bob12345.new.
      if ((!inside(base, ind))||(!inside(base, fl_name + separator + ind.substring(ind.indexOf(separator)+1)))) continue;

      BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(fnm)));
      RandomAccessFile f =new RandomAccessFile(base + fl_name + separator +
                                               ind.substring(ind.indexOf(separator)+1), "rw");
      f.seek(f.length());
      String str = null; File fl = new File(fnm);
      while ((str = rd.readLine())!=null) f.writeBytes(str + NEWLINE);
      rd.close(); rd = null; f.close(); f = null;
      fl.delete(); fl = null;
    }// while
    names = null; name = null;
  }// if
resp.sendRedirect(resp.encodeRedirectURL(resource + "?" + ACTION    + "=" + READ +
                                                 "&" + USER_NAME + "=" + user));
}

/**
 * Switches the session's current folder to the selected one when it differs and resolves inside
 * the user's directory, then shows the listing.
 */
private void gotoFolder(String user, String resource, HttpSession session,
                        HttpServletRequest req, HttpServletResponse resp)
              throws IOException
{
String tofl = req.getParameter(FOLDERS);
if  ((tofl.compareTo((String)session.getAttribute(FOLDERS)) != 0)&&(inside(getUserBase(user), tofl))) session.setAttribute(FOLDERS,tofl);

resp.sendRedirect(resp.encodeRedirectURL(resource + "?" + ACTION    + "=" + READ +
                                                 "&" + USER_NAME + "=" + user));
}

/**
 * Deletes every checked letter, identified by parameter names ending in new or old whose values
 * are encoded relative paths, if it lies inside the user's directory. Deleting a list reference
 * leaves the list message under Lists untouched.
 */
private void deleteLetters(String resource,String user, HttpServletResponse resp,
                           HttpServletRequest req)
              throws IOException
{
Enumeration           names  = null;
names  = req.getParameterNames();
String base = getUserBase(user);

while (names.hasMoreElements())
{
 String name = (String) (names.nextElement());
 if ((!name.endsWith(NEW_EXT))&&(!name.endsWith(OLD_EXT))) continue;
 String ind = restorePath(req.getParameter(name));
 if (inside(base, ind)) new File(base + ind).delete();
}
resp.sendRedirect(resp.encodeRedirectURL(resource + "?" + ACTION    + "=" + READ +
                                                 "&" + USER_NAME + "=" + user));
}

/**
 * Shows one letter with Move, Delete, Forward and Reply buttons. clk posts form mf with the letter
 * path as ind and the chosen action, and the hidden field named after the path makes deleteLetters
 * and moveToFolder pick the letter up just like a checked box.
 */
private void showLetter(String resource,String user,
                        String fnm, HttpSession session, HttpServletResponse resp)
              throws IOException
{
String ind = fnm.substring(getUserBase(user).length());
Enumeration       fld    = null;
String        mystyle    = getFont(3);
Hashtable   subscribe    = (Hashtable)session.getAttribute(SUBSCRIBTION);
fld = subscribe.keys();
StringBuffer   buffer    = new StringBuffer();
String             str   = null;

// displayLetter renames an unread file to .old while this page is built, so the path given to the
// buttons must already carry the new extension.
if (ind.endsWith(NEW_EXT)) ind = ind.substring(0,ind.length()-NEW_EXT.length()) + OLD_EXT;

resp.setContentType("text/html");
PrintWriter out = resp.getWriter();

buffer.append("<html>\n");
buffer.append("<body bgcolor=\"" + cnf.get(BGCOLOR3) + "\">\n");
buffer.append(mystyle + NEWLINE);

if ((str = (String)cnf.get(HEADER)) != null) buffer.append(getBanner(str));

buffer.append("<br>");
buffer.append("<center>\n");
buffer.append("<script language=\"JavaScript\">\n");
buffer.append("function clk(act) {\n");
buffer.append( "document.mf.action='" + resource + "?" +
                                USER_NAME + "=" + user     + "&" +
                                IND       + "=" + URLEncoder.encode(ind) + "&" +
                                ACTION    + "="  + "'+act"  +
                                ";\n");
buffer.append("document.mf.submit();}\n");
buffer.append("</script>\n");

buffer.append("<hr width=95%>\n");
buffer.append("<form name=mf method=post action=\"\" target=right>\n");
buffer.append("<input type=hidden name=\"" + ind + "\" value=\"" + URLEncoder.encode(ind)+ "\">\n");
buffer.append("<table width=90%>\n");
buffer.append("<tr>\n");
buffer.append("<td align=left>\n");
buffer.append("<select name=Folders1>\n");
buffer.append("<option value=" + PRIVATE + ">Private mail</option>\n");
           while(fld.hasMoreElements())
             {
              str = (String)(fld.nextElement());
              buffer.append("<option value=\"");
              buffer.append(str);
              buffer.append("\">");
              buffer.append(str);
              buffer.append("</option>\n");
             }
buffer.append(getUserFolders(user, subscribe));
buffer.append("</select>");
buffer.append("&nbsp;<input type=button name=Moveto onClick=\"clk('" +
                                                       MOVE + "');\" value=\"Move to\">\n");
buffer.append("</td>");
buffer.append("<td align=right><input type=button name=Delete value=Delete onClick=\"clk('" + DELETE + "');\"></td>\n");
buffer.append("<td align=left><input type=button name=Forward value=\"Forward\" onClick=\"clk('" + FORWARD + "');\"></td>\n");
buffer.append("<td align=left><input type=button name=Reply value=\"Reply\" onClick=\"clk('" + REPLY + "');\"></td>\n");

buffer.append("</tr>\n");
buffer.append("</table>\n");

buffer.append("<hr width=95%><br>\n");
buffer.append("</center>\n");
buffer.append(displayLetter(fnm));

buffer.append("\n</form>\n");
buffer.append("<br><br><br>" + CPR + VERSION + NEWLINE);

if ((str = (String)cnf.get(FOOTER)) != null) buffer.append(getBanner(str));

buffer.append("</font></body></html>\n");
out.println(buffer.toString());
out.flush(); out.close();
out = null; subscribe = null;
}

/**
 * Returns the letter's lines, each after a <br>. An empty first line marks a list reference: its
 * second line is a path relative to the Lists directory, and the list message is shown instead.
 * Bodies and subjects were escaped by prepareMsg when they were stored. Any read error ends the
 * text where it happened.
 */
private String displayLetter(String fnm)
{
BufferedReader     rdr    = null;
String             str    = null;
StringBuffer buffer = new StringBuffer ("");

try

{
rdr = new BufferedReader(new InputStreamReader(new FileInputStream(fnm)));
str = rdr.readLine();
if (str.length() == 0)
   { // mail from mailing list
     String fl = rdr.readLine();
     rdr.close(); rdr = null; str = null;
     rdr = new BufferedReader(new InputStreamReader(new FileInputStream(cnf.get(DIR) + LISTS + separator+ fl))); fl = null;
     str = rdr.readLine();
   }

while (str!=null) { buffer.append("<br>"); buffer.append(str); buffer.append(NEWLINE); str = rdr.readLine();}
if (rdr != null) {rdr.close(); rdr = null; }

}

catch (Exception e) {}

// Marks the letter as read by renaming .new to .old; with a list reference only the reference file
// is renamed, so the path inside it stays valid.
if (fnm.endsWith(NEW_EXT))
   {String str1 = fnm.substring(0,fnm.length()-NEW_EXT.length()) + OLD_EXT;
    File fold = new File(fnm); fold.renameTo(new File(str1));
   }
rdr = null; str = null;
return buffer.toString();
}

/**
 * Delivers the composed letter. To and CC are joined and split on commas, so "bob, staff" and an
 * empty CC yield the tokens bob and staff. A token with @ after its first character goes out over
 * SMTP; otherwise passwd decides, a non-empty value meaning a user and an empty value a list. The
 * first unknown name or failed send shows an error and stops, keeping deliveries already made.
 */
private void sendMail1(String resource,HttpSession session,HttpServletResponse resp,
                       HttpServletRequest req, String user)
       throws IOException
{
String            to   = req.getParameter(TO);
String            cc   = req.getParameter(CC);
String       subject   = req.getParameter(SUBJECT);
String          body   = req.getParameter(BODY);
String    style_string = getFont(3);
StringTokenizer to_st  = null;
String     flist       = null;
String     str         = null;
String     pswd        = null;
boolean    done        = false;

if (to    == null) to   = ""; if (cc   == null) cc = "";
if (subject  == null) subject = ""; if (body == null) body = "";

to = to.trim(); cc = cc.trim(); subject = subject.trim(); body = body.trim();
flist = to + "," + cc;

to_st   = new StringTokenizer(flist, ",");
while (to_st.hasMoreTokens())
 {
  str = to_st.nextToken(); str = str.trim();
  if (str.length() <= 0) continue;// next
  // An @ in first position does not count, so such a token is looked up as a local name.
  if (str.indexOf("@") > 0) // send mail to "outside" address
      {
       if (letterToNet(user,str,to,cc,subject, body, req.getCharacterEncoding())) // ok
           { done = true;  continue; } // next
       else // error
           { resp.setContentType("text/html");
             PrintWriter out = resp.getWriter(); out.println("<html>");
             out.println("<body bgcolor=\"" + cnf.get(BGCOLOR3) + "\">");
             out.println(style_string);
             out.println("<br><br>Can not send mail to: " + str); out.println("</font></body></html>");
             out.flush(); out.close();  return;
           }
       }
  else// address is "inside" address or address of the list
       {
  if ((pswd  = (String)passwd.get(str)) != null)
    { done = true;
      if (pswd.length() != 0) //send mail to the user
              letterToUser(user,str,to,cc,subject, body,req.getCharacterEncoding());
      else  //send mail to the list
              letterToList(user,str,to,cc,subject, body,req.getCharacterEncoding());
    }
  else
       {
        resp.setContentType("text/html");
        PrintWriter out = resp.getWriter();
        out.println("<html>");
        out.println("<body bgcolor=\"" + cnf.get(BGCOLOR3) + "\">");
        out.println(style_string);
        out.println("<br><br>Wrong address: " + str);
        out.println("</font></body></html>"); out.flush();  out.close(); return;
   }
  }
 }// while
// The status line is set only when at least one delivery succeeded and no error stopped the loop.
if (done) session.setAttribute(MSG,"Your message has been send");
resp.sendRedirect(resp.encodeRedirectURL(resource + "?" + USER_NAME + "=" + user + "&" +
                                         ACTION    + "=" + READ ));
}

/**
 * Writes the compose page. Form f0 holds To, Subject and CC and is never submitted itself;
 * sendMail copies them into hidden fields of f1, which holds the body and posts to act=send, or
 * writes a prompt into To when it is empty. For a reply or forward fnm names the original, whose
 * text is quoted below a dashed line.
 */
private void sendMail(String resource, HttpSession session, HttpServletResponse resp,
                      String user, boolean reply, String fnm)
        throws IOException
{
String   header[] = {"", ""};
String      font = getFont(3);
String       str = null;

if (fnm != null) 
   { getFromAndSubject(fnm, header, reply); if (reply) header[1]= "Re:" + header[1]; }

resp.setContentType("text/html");
PrintWriter out = resp.getWriter();
out.println("<html>");
out.println("<body bgcolor=\"" + cnf.get(BGCOLOR3) + "\">");
out.println(font);

if ((str = (String)cnf.get(HEADER)) != null) out.println(getBanner(str));

out.println("<script language=\"JavaScript\">");
out.println("function sendMail() {");
out.println("if (document.f0.to.value.length!=0) {");
out.println("document.f1.to.value=document.f0.to.value;");
out.println("document.f1.cc.value=document.f0.cc.value;");
out.println("document.f1.subject.value=document.f0.subject.value;");
out.println("document.f1.submit(); }");
out.println("else");
out.println("document.f0.to.value='Type address here !';");
out.println("}");
out.println("function abook() { window.open('" + resource + "?" +
                                  USER_NAME   + "=" + user  + "&" +
                                  ACTION      + "=" + ABOOK3 +"','abook','width=500,height=400'); }");
out.println("</script>");

out.println("<form name=f0>");
out.println("<br><br><table border=0 width=90%>");

out.println("<tr><td align=right nowrap>From:</td><td nowrap>" + user + "</td><td nowrap>&nbsp;</td></tr>");
out.print("<tr><td align=right nowrap>To:</td><td nowrap><input type=text name=to ");
if ((fnm != null)&&(reply))
  out.print("value=\"" + header[0] + "\"");
out.println(" size=50></td><td align=center nowrap><input type=button value=\"Address book\" onClick=\"abook();\"></td></tr>");

out.print("<tr><td align=right nowrap>Subject:</td><td nowrap><input type=text size=50 ");
if (fnm != null) out.print("value=\"" + header[1] + "\"");
out.println(" name=\"subject\"></td><td nowrap>&nbsp;</td></tr>");
out.println("<tr><td align=right nowrap>CC:</td><td nowrap><input type=text name=cc size=50></td><td nowrap>&nbsp;</td></tr>");
out.println("</table>");
out.println("</form>");

out.println("<form name=f1 method=post action=\"" + resource + "?" +    
                                   ACTION       + "=" + SEND+ "&" +
                                   USER_NAME      + "=" + user + "\">");
out.println("<br><table border=0 width=90%>");
out.println("<tr><td align=center><textarea name=body rows=\"16\" cols=\"74\">");
if (fnm != null) 
             { out.println("");
               out.println("------------------------------");
               writeLetter(fnm, reply, out); 
             }
out.println("</textarea></td></tr>");
out.println("<tr><td align=center><input type=button name=Send value=Send onClick=\"sendMail();\"></td></tr>");
out.println("</table>");

out.println("<input type=hidden name=subject value=\"\">");
out.println("<input type=hidden name=to value=\"\">");
out.println("<input type=hidden name=cc value=\"\">");
out.println("</form>");

if ((str = (String)cnf.get(FOOTER)) != null) out.println(getBanner(str));

out.println("</font></body></html>");
out.flush();out.close();
out = null; header = null;
}

/**
 * Writes the sign-up form, which posts to act=login1 and so reaches createUser.
 */
private void newUser(String resource, HttpServletResponse resp)
        throws IOException
{
String        mystyle = getFont(1);
StringBuffer  buffer  = new StringBuffer();

resp.setContentType("text/html");
PrintWriter out = resp.getWriter();
buffer.append("<html>\n");
buffer.append("<head>\n");
buffer.append("<title>" + cnf.get(TITLE) + "</title>");
buffer.append("</head>\n");
buffer.append("<body bgcolor=\"" + cnf.get(BGCOLOR1) + "\">\n");
buffer.append(mystyle);

buffer.append("\n<br><br>");
buffer.append("<center><h2>" + cnf.get(TITLE) + "</h2></center>\n");

buffer.append("<br><br><form method=post action=\"" +   resource  + "?" +
                            	                ACTION    + "=" + LOGIN1    +
                                    "\">\n");
buffer.append("<center>\n");
buffer.append("<table border=0>\n");
buffer.append("<tr><td align=right>Choose a login name:</td><td><input type=text name=\"" + USER_NAME + "\" value=\"\"></td></tr>\n");
buffer.append("<tr><td align=right>Password:</td><td><input type=password name=\"" + PWD + "\" value=\"\"></td></tr>\n");
buffer.append("<tr><td align=right>Retype Password:</td><td><input type=password name=\"" + PWD1 + "\" value=\"\"></td></tr>\n");
buffer.append("<tr><td>&nbsp;</td><td><input type=submit name=\"" + SIGN + "\" value=\"Sign Up\"></td></tr>\n");
buffer.append("</table>\n");
buffer.append("</center></form>\n");

buffer.append("<br><br><br><br><br>" + CPR + VERSION + NEWLINE);
buffer.append("</font></body></html>\n");
out.println(buffer.toString());
out.flush(); out.close();
out = null;
}

/**
 * Writes the login form, prefilled with the name stored in the wmu cookie at the last successful
 * login, posting to act=login2 for connectUser.
 */
private void oldUser(String resource,HttpServletRequest req,
                     HttpServletResponse resp)
        throws IOException
{
String        user = "";
String        font = getFont(1);
int           i = 0;
Cookie [] cookies = req.getCookies();

StringBuffer  buffer  = new StringBuffer();

if (cookies != null)
{
 try
  {
   // The loop stops either when the cookie is found, by setting i to -1, or when the index runs
   // past the array and the exception is caught, leaving the name empty.
   while (i>=0)
   {
    Cookie cok = cookies[i]; i++;
    if (cok.getName().equals(USER_NAME))
     {
      user = cok.getValue();
      i = -1;
     }
   } //while
  } //try
  catch (Exception e) {}
}

resp.setContentType("text/html");
PrintWriter out = resp.getWriter();
buffer.append("<html>\n");
buffer.append("<head>\n");
buffer.append("<title>" + cnf.get(TITLE) + "</title>\n");
buffer.append("</head>\n");
buffer.append("<body bgcolor=\"" + cnf.get(BGCOLOR1) + "\">\n");
buffer.append( font + NEWLINE);
buffer.append("<br><br>\n");
buffer.append("<center><h2>" + cnf.get(TITLE) + "</h2></center>\n");

buffer.append("<br><br><form method=post action=\"" +  resource  + "?" +
                     	                      ACTION    + "=" + LOGIN2    +
                                      "\">\n");
buffer.append("<center>\n");
buffer.append("<table border=0>\n");
buffer.append("<tr><td align=right>Login name:</td><td><input type=text name=\"" + USER_NAME +
             	"\" value=\"" + user + "\"></td></tr>\n");
buffer.append("<tr><td align=right>Password:</td><td><input type=password name=\"" + PWD +
             	"\" value=\"\"></td></tr>\n");
buffer.append("<tr><td>&nbsp;</td><td><input type=submit name=\"" + SIGN + "\" value=\"Sign Up\"></td></tr>\n");
buffer.append("</table>\n");
buffer.append("</center></form>\n");

buffer.append("<br><br><br><br><br>" + CPR + VERSION + NEWLINE);
buffer.append("</font></body></html>\n");

out.println(buffer.toString());
out.flush(); out.close();
out = null;
}

/**
 * Logs a user in by hashing the trimmed password and comparing it with the stored hash. A list
 * name maps to an empty string, which the 24-character MD5 form never equals, so lists cannot log
 * in while MD5 is available. On success the session gets the user and a copy of the user's
 * subscriptions, a cookie keeps the name, and the bare URL then shows the frameset; on failure the
 * login form returns.
 */
private void connectUser(String resource,HttpSession session,
                         HttpServletRequest req, HttpServletResponse resp)
        throws IOException
{
String      usr   = req.getParameter(USER_NAME);
String      pwd   = req.getParameter(PWD);
String      pwd1  = null;
boolean failed    = false;

if ((usr == null)||(pwd == null)) {usr=""; failed = true; }
else
  {
   usr  = usr.trim();
   pwd  = cryptPassword(pwd.trim());
   if (((pwd1  = (String)passwd.get(usr)) == null)||(!(pwd1.compareTo(pwd)==0)))
      { failed = true; usr = ""; }
  }
pwd = null; pwd1 = null;

if (!failed)
    {
     session.setAttribute(USER_NAME,usr);
     session.setAttribute(SUBSCRIBTION, getSubscribtion(usr));
     resp.addCookie(new Cookie(USER_NAME,usr));
     resp.sendRedirect(resp.encodeRedirectURL(resource));
    }
else resp.sendRedirect(resp.encodeRedirectURL(resource + "?" + ACTION    + "=" + LOGIN ));
}

/**
 * Registers a user after checking that all three fields exist, are non-blank and that both
 * passwords agree. The name is normalised by prepareName before the duplicate test, and passwd
 * also holds list names, so a user cannot take a list's name. The user is logged in at once, the
 * hash is appended to the password file, and Users/<name>/Private is created.
 */
private void createUser(String resource,HttpSession session,
                        HttpServletRequest req, HttpServletResponse resp)
        throws IOException
{
String      usr  = req.getParameter(USER_NAME);
String      pwd  = req.getParameter(PWD);
String      pwd1 = req.getParameter(PWD1);
String       str = getFont(1);

if ((usr == null)||(pwd == null)||(pwd1 == null))
{
  resp.setContentType("text/html");
  PrintWriter out = resp.getWriter();
  out.println("<html>");
  out.println("<body bgcolor=\"" + cnf.get(BGCOLOR1) + "\">");
  out.println(str );
  out.println("<br><br><center>Wrong settings. Please, login again ...</center><br>");
  out.println("</font></body></html>");
  out.flush(); out.close();
  return;
}

usr  = usr.trim();
pwd  = pwd.trim();
pwd1 = pwd1.trim();

if ((usr.length()==0)||(pwd.length()==0)||(pwd1.length()==0))
   {
    resp.setContentType("text/html");
    PrintWriter out = resp.getWriter();
    out.println("<html>");
    out.println("<body bgcolor=\"" + cnf.get(BGCOLOR1) + "\">");
    out.println(str );
    out.println("<br><br><center>Wrong settings. Please, login again ...</center><br>");
    out.println("</font></body></html>");
    out.flush(); out.close();
    return;
   }

if (pwd.compareTo(pwd1) != 0)
   {
    resp.setContentType("text/html");
    PrintWriter out = resp.getWriter();
    out.println("<html>");
    out.println("<body bgcolor=\"" + cnf.get(BGCOLOR1) + "\">");
    out.println(str );
    out.println("<br><br><center>Wrong settings. Please, login again ...</center><br>");
    out.println("</font></body></html>");
    out.flush(); out.close();
    return;
   }
// Normalising first means "john smith" and "john_smith" count as the same name.
usr  = prepareName(usr);
if (passwd.get(usr) != null)
{ resp.setContentType("text/html");
    PrintWriter out = resp.getWriter();
    out.println("<html>");
    out.println("<body bgcolor=\"" + cnf.get(BGCOLOR1) + "\">");
    out.println(str );
    out.println("<br><br><center>Duplicate user name. Please, login again ...</center><br>");
    out.println("</font></body></html>");
    out.flush(); out.close();
    return;
}
pwd  = cryptPassword(pwd);

passwd.put(usr,pwd);

session.setAttribute(USER_NAME,usr); session.setAttribute(SUBSCRIBTION, getSubscribtion(usr));  writeUserToFile(usr,pwd);
pwd  = null; pwd1 = null;

// The user's directory must exist before Private can be created inside it.
str = cnf.get(DIR)+USERS+separator; if (!((new File(str+usr+separator).exists()))) (new File(str,usr)).mkdir();
str = str + usr + separator;
if (!(new File(str+PRIVATE+separator).exists())) (new File(str,PRIVATE)).mkdir();
str = null;
resp.sendRedirect(resp.encodeRedirectURL(resource));
}

/**
 * Writes the menu frame; every link loads into the right frame except Logout, which targets _top
 * so the whole frameset is replaced.
 */
private void showLeftFrame(String resource,HttpSession session,
                           HttpServletResponse resp,String user) throws IOException
{

StringBuffer buffer = new StringBuffer();
String str = getFont(2);

resp.setContentType("text/html");
PrintWriter out = resp.getWriter();
buffer.append("<html>\n");
buffer.append("<body bgcolor=\"" + cnf.get(BGCOLOR2) + "\">\n");
buffer.append(str + NEWLINE);

buffer.append("<br><center><h2>" + user + "</h2></center>\n");
buffer.append("<br><br><center><table>\n");
buffer.append("<tr><td nowrap><a href=\"" + resource + "?" +
                             ACTION    + "=" + READ +
                             "&" + USER_NAME + "=" + user + "\" target=right>" +
                             str + "Read Mail</font></a></td></tr>\n");
buffer.append("<tr><td nowrap><a href=\"" + resource + "?" +
                             ACTION    + "=" + WRITE +
                             "&" + USER_NAME + "=" + user + "\" target=right>" +
                             str + "Write Mail</font></a></td></tr>\n");
buffer.append("<tr><td nowrap>" + str + "&nbsp;</font></td></tr>\n");
buffer.append("<tr><td nowrap><a href=\"" + resource + "?" +
                             ACTION    + "=" + FOLDERS +
                             "&" + USER_NAME + "=" + user + "\" target=right>" +
                             str + "Folders</font></a></td></tr>\n");
buffer.append("<tr><td nowrap><a href=\"" + resource + "?" +
                             ACTION    + "=" + LISTS +
                             "&" + USER_NAME + "=" + user + "\" target=right>" +
                             str + "Lists</font></a></td></tr>\n");
buffer.append("<tr><td nowrap><a href=\"" + resource + "?" +
                             ACTION    + "=" + ABOOK +
                             "&" + USER_NAME + "=" + user + "\" target=right>" +
                             str + "Address book</font></a></td></tr>\n");
buffer.append("<tr><td nowrap><a href=\"" + resource + "?" +
                             ACTION    + "=" + CHPWD +
                             "&" + USER_NAME + "=" + user + "\" target=right>" +
                             str + "Change password</font></a></td></tr>\n");
buffer.append("<tr><td nowrap>" + str + "&nbsp;</font></td></tr>\n");
buffer.append("<tr><td nowrap><a href=\"" + resource + "?" +
                             ACTION    + "=" + LOGOUT + "\" target=_top>" +
                             str + "Logout" + "</font></a></td></tr>\n");

buffer.append("</table></center>\n");

buffer.append("</font></body></html>\n");
out.println(buffer.toString()); out.flush();  out.close(); out = null;
}

/**
 * Stylesheet that removes link underlines in the letter listing.
 */
private String getStyle()
{
  return "<style type=\"text/css\"> a {text-decoration : none} </style>";
}

/**
 * List administration. A submitted name that is non-blank after trimming and prepareName and
 * unused in passwd becomes a new list: a directory under Lists, an empty passwd entry and an empty
 * subscriber table. aact=delete removes a known list's files, its directory and both table
 * entries. Lists are rebuilt from the directories on restart, so only the directory makes a list
 * permanent. The form posts back to the admin URL so doGet routes here again.
 */
private void adminPage(String resource,  HttpServletResponse resp, HttpServletRequest req)
        throws IOException
{
String      str = null;
String     list = null;
Enumeration enm = passwd.keys();
String    style_string = getFont(1);
StringBuffer buffer = new StringBuffer();

if (((req.getParameter(ADDLIST) != null)&&((list = req.getParameter(LISTS)) != null))&&
    (((list = list.trim()).length() !=0)&&((list = prepareName(list)).length() !=0)&&
    ((passwd.get(list)) == null)))
 {
  (new File(cnf.get(DIR) + LISTS + separator, list)).mkdir();
  passwd.put(list,"");
  subscribe.put(list,new Hashtable());
 }
if (((str = req.getParameter(ADMIN_ACTION)) != null)&&
    ((list = req.getParameter(LISTS)) != null))
 {
  if ((str.equals(DELETE)) && ((passwd.get(list)) != null))
      {
        File fl = new File(cnf.get(DIR) + LISTS + separator + list + separator);
        String [] letters = fl.list();
        // The files go first because File.delete removes only empty directories.
        for (int i=0; (letters != null)&&(i<letters.length); i++) (new File(fl, letters[i])).delete();
        fl.delete();
        passwd.remove(list); subscribe.remove(list);
      }
 }

resp.setContentType("text/html");
// The page is marked not to be cached, so it reflects each add or delete.
resp.setHeader("Cache-control", "no-store");
PrintWriter  out = resp.getWriter();
buffer.append("<html>\n");
buffer.append("<head>\n");
buffer.append("<META HTTP-EQUIV=\"Expires\" CONTENT=\"0\">\n");
buffer.append("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\n");
buffer.append("<title>" + cnf.get(TITLE) + "</title>");
buffer.append("</head>\n");
buffer.append("<body bgcolor=\"" + cnf.get(BGCOLOR1) + "\">\n");
buffer.append( style_string + NEWLINE);

if ((str = (String)cnf.get(HEADER)) != null) buffer.append(getBanner(str));

buffer.append("<script language=\"JavaScript\">\n");
buffer.append("function clk(fname) { document.mf.Lists.value=fname;\n");
buffer.append("document.mf.aact.value='delete';\n");
buffer.append("document.mf.submit();}\n");
buffer.append("</script>\n");
buffer.append("<br><h1><center>List management</center></h1>\n");
buffer.append("<br><form name=mf method=post action=\"" + resource + "?" + admin_password + "\">\n");
buffer.append("<input type=\"hidden\" name=\"" + ADMIN_ACTION + "\" value=\"\">\n");
buffer.append("<table width=80%>\n");

while(enm.hasMoreElements())
{
  str = (String)(enm.nextElement());
  // Only entries with an empty value are lists; users have a hash there.
  if (((String)passwd.get(str)).length() == 0)
          {
            buffer.append("<tr>");
            buffer.append("<td>");
            buffer.append(str);
            buffer.append("</td>");
            buffer.append("<td><input type=button name=\"" + DELETE + "\" value=\"Delete\" onClick=\"clk('" +
                 str + "');\"></td>");
            buffer.append("</tr>\n");
          }
}// while
enm = null;
buffer.append("<tr>");
buffer.append("<td><input type=text name=\"" + LISTS + "\"></td>");
buffer.append("<td><input type=submit name=\"" + ADDLIST + "\" value=\"  Add \"></td>");
buffer.append("</tr>\n");
buffer.append("</table>\n");
buffer.append("</form>\n");

buffer.append("<br><br><br><br><br>" + CPR + VERSION + NEWLINE);

if ((str = (String)cnf.get(FOOTER)) != null) buffer.append(getBanner(str));

buffer.append("</font></body></html>\n");

out.println(buffer.toString());
out.flush(); out.close();
out = null;
}

/**
 * Draws the letter listing of the current folder. The pending status line is shown once and
 * cleared. Two selects offer Private, every subscribed list and the user's own folders: Folders
 * for Goto and Folders1 for Move. clk sets the form action with the chosen act and submits form
 * mf, which also carries the checkboxes written by displayMail.
 */
private void showRightFrame(String resource,HttpSession session,
                            HttpServletRequest req, HttpServletResponse resp,
                            String user,String folder, int page) throws IOException
{

String        mystyle = getFont(3);
StringBuffer  buffer  = new StringBuffer();
Hashtable   subscribe = (Hashtable)session.getAttribute(SUBSCRIBTION);
Enumeration      enm  = subscribe.keys();
String           str  = null;

resp.setContentType("text/html");
resp.setHeader("Cache-control", "no-store");
PrintWriter out = resp.getWriter();
buffer.append("<html>\n");
buffer.append("<head>\n");
buffer.append("<META HTTP-EQUIV=\"Expires\" CONTENT=\"0\">\n");
buffer.append("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\n");
buffer.append("</head>\n");
buffer.append("<body bgcolor=\"" + cnf.get(BGCOLOR3) + "\">\n");
buffer.append(mystyle + NEWLINE);

if ((str = (String)cnf.get(HEADER)) != null) buffer.append(getBanner(str));

buffer.append(getStyle());

buffer.append("\n<script language=\"JavaScript\">\n");
buffer.append("function clk(act) {\n");
buffer.append( "document.mf.action='" + resource + "?" +
                                USER_NAME + "=" + user     + "&" +
                                ACTION    + "="  + "'+act"  +
                                ";\n");

buffer.append("document.mf.submit();}\n");
buffer.append("</script>\n");
buffer.append("<br>\n");

if ((str = (String)session.getAttribute(MSG))!=null)
   {
    if (str.length()!=0) buffer.append("<I>" + str + "</I><br>\n");
   }
// Cleared on every listing, so the message appears only once.
session.setAttribute(MSG,"");

buffer.append("<b>Folder:&nbsp;</b>" + prepareMsg(folder) + "<br>\n");
buffer.append("<center>\n");
buffer.append("<hr width=95%>\n");
buffer.append("<form name=mf method=post action=\"\" target=right>\n");
buffer.append("<table width=90%>\n");
buffer.append("<tr>\n");
buffer.append("<td align=left>\n");
buffer.append("<select name=Folders>\n");
buffer.append("<option value=Private>Private mail</option>\n");
           while(enm.hasMoreElements())
             {
              str = (String)(enm.nextElement());
              buffer.append("<option value=\"");
              buffer.append(str);
              buffer.append("\">");
              buffer.append(str);
              buffer.append("</option>\n");
             }
buffer.append(getUserFolders(user, subscribe));
buffer.append("</select>");
buffer.append("&nbsp;<input type=button name=Goto value=Goto onClick=\"clk('" +
                                                       GOTO + "');\">\n");
buffer.append("</td>\n");
buffer.append("<td align=center><input type=button name=Delete value=Delete onClick=\"clk('" + DELETE + "');\"></td>" + NEWLINE);
buffer.append("<td align=right>\n");
buffer.append("<select name=Folders1>\n");
buffer.append("<option value=Private>Private mail</option>\n");
enm = subscribe.keys();
           while(enm.hasMoreElements())
             {
              str = (String)(enm.nextElement());
              buffer.append("<option value=\"");
              buffer.append(str);
              buffer.append("\">");
              buffer.append(str);
              buffer.append("</option>\n");
             }
buffer.append(getUserFolders(user, subscribe));
buffer.append("</select>");
buffer.append("&nbsp;<input type=button name=Move value=\"Move to\" onClick=\"clk('" + MOVE + "');\">");
buffer.append("</td></tr>\n");
buffer.append("</table>\n");
buffer.append("<hr width=95%><br>\n");

buffer.append(displayMail(resource,user,folder, page));

buffer.append("</form>\n");
buffer.append("</center>\n");

buffer.append("<br><br><br>" + CPR + VERSION + NEWLINE);

if ((str = (String)cnf.get(FOOTER)) != null) buffer.append(getBanner(str));

buffer.append("</font></body></html>\n");
out.println(buffer.toString()); out.flush();  out.close();  out = null;
}

/**
 * Returns the table of letters for one page of the folder. Letters are shown with sender, date,
 * subject and size; each checkbox is named after the file, so its name ends in new or old, and
 * holds the encoded relative path for deleteLetters and moveToFolder.
 */
private String displayMail(String resource,String user, String folder, int page)
{
StringBuffer    buffer = new StringBuffer();
String         path    = getUserBase(user) + folder + separator;
String [] tmp_files    = (new File(path)).list();
File              fl   = null;
String           fnm   = null;
String          date_f = (String)cnf.get(DATEFORMAT);
// Pages are slices of the raw directory listing in the order File.list returns, which is not
// guaranteed: page 2 covers entries 15 to 29. Skipped dot files still use up slots, so a page can
// show fewer than 15 letters, and a page below 1 gives a negative start and no rows.
int               n    = (page-1) * PAGE_SIZE;
String [] tmp_arr      = {"",""};
Vector            list = new Vector();

buffer.append("<table cols=5 width=100%>\n");
buffer.append("<tr bgcolor=\"#666699\"><td align=center>&nbsp;</td>\n");
buffer.append("<td align=center nowrap><font color=\"#FFFFFF\"><b>From</b></font></td>\n");
buffer.append("<td align=center nowrap><font color=\"#FFFFFF\"><b>Date</b></font></td>\n");
buffer.append("<td align=center nowrap><font color=\"#FFFFFF\"><b>Subject</b></font></td>\n");
buffer.append("<td align=center nowrap><font color=\"#FFFFFF\"><b>Size</b></font></td></tr>\n");

// new letters go first, read ones after them
while ((n>=0)&&(n<tmp_files.length)&&(n < (page*PAGE_SIZE)))
{
      fnm = tmp_files[n]; n++;
      if(fnm.charAt(0) == '.') continue;
      // Read letters are appended and unread ones inserted at the front, so unread letters come
      // first in reverse listing order.
      if (fnm.endsWith(OLD_EXT)) list.addElement(fnm); else list.insertElementAt(fnm,0);
}// while
for (int j=0; j<list.size(); j++)
{
  fnm = (String)list.elementAt(j);
  fl = new File(path, fnm);
  getFromAndSubject(path+fnm, tmp_arr, false);
  buffer.append("<tr>");
  buffer.append("<td valign=middle nowrap><input type=checkbox name=\"" + fnm + "\" value=\"" +
                 URLEncoder.encode(folder+separator+fnm) + "\"></td>");
  buffer.append("<td nowrap>"); buffer.append("<a href=\"" +
                                resource  + "?" + ACTION        + "=" + LETTER +
                                          "&" + USER_NAME    + "=" + user   +
                                          "&" + IND          + "=" + URLEncoder.encode(folder+separator+fnm) +
                                "\" target=right>");
  if (fnm.endsWith(NEW_EXT)) buffer.append("<B>" + tmp_arr[0] +"</B>"); else buffer.append(tmp_arr[0]);
  buffer.append("</td>\n");


  buffer.append("<td nowrap>" + fileDate(new Date(fl.lastModified()),date_f) + "</td>");
  buffer.append("<td nowrap>" + tmp_arr[1] + "</td>");
  // Integer division plus one: 2500 bytes show as 3K and an empty file as 1K.
  buffer.append("<td nowrap>" + (1+(fl.length() / 1000)) + "K</td>");
  buffer.append("</tr>\n");
}
buffer.append("<tr><td nowrap>&nbsp;</td><td nowrap>&nbsp;</td><td nowrap>&nbsp;</td><td nowrap>&nbsp;</td></tr>\n");
buffer.append("<tr><td nowrap>&nbsp;</td><td>&nbsp;</td><td nowrap>&nbsp;</td>");
if (page > 1)
   buffer.append("<td align=right nowrap><a href=\"" + resource + "?" +
                                                      ACTION    + "=" + READ +
                                                      "&" + USER_NAME + "=" + user  +
                                                      "&" + PAGE_NUMBER + "=" + (page - 1) +
                                                      "\" target=right>&lt;&lt;</a></td>");
else  buffer.append("<td nowrap>&nbsp;</td>");
// n stopped at the end of the page slice, so entries remaining beyond it mean a next page exists.
if (n < tmp_files.length)
   buffer.append("<td align=left nowrap>&nbsp;<a href=\"" + resource + "?" +
                                                ACTION    + "=" + READ +
                                                "&" + USER_NAME + "=" + user  +
                                                "&" + PAGE_NUMBER + "=" + (page + 1) +
                                                "\" target=right>&gt;&gt;</a></td>");
else  buffer.append("<td nowrap>&nbsp;</td>");

buffer.append("</tr>");


buffer.append("</table>");

path=null; tmp_files = null; fl = null; date_f = null;
tmp_arr = null; list = null;

return buffer.toString();
}

/**
 * Writes the two-frame page; the frames request act=1 for the menu and act=2 for the listing. A
 * resize value of "0" stops the user from dragging the border.
 */
private void showMail(String resource,String user,HttpServletResponse resp)
               throws IOException
{
String noresize = "";

if (((String)cnf.get(RESIZE)).equals("0")) noresize = " noresize ";

resp.setContentType("text/html");
PrintWriter out = resp.getWriter();
out.println("<html>");
out.println("<head>");
out.println("<title>" + cnf.get(TITLE) + "</title>");
out.println("</head>");

out.println("<frameset cols=\"" +cnf.get(FRAMES) + "\" border=\"" +
                               cnf.get(BORDER) + "\">");
out.println("<frame name=left " + noresize+
            " src=\"" + resource + "?" +
                         USER_NAME + "=" + user     + "&" +
                         ACTION    + "="  + LEFT_FRAME +
                         "\">");

out.println("<frame name=right " + noresize +
            " src=\"" + resource + "?" +
                         USER_NAME + "=" + user     + "&" +
                         ACTION    + "=" + RIGHT_FRAME        +
                         "\">");

out.println("</frameset>");
out.println("</html>");
out.flush(); out.close();
out = null;
}

/**
 * Copies the original letter into the compose textarea, prefixing each line with ">" for a reply.
 * List references are followed as in displayLetter, but the file is not renamed here. A read error
 * ends the quoted text early.
 */
private void writeLetter(String fnm, boolean reply, PrintWriter out)
{
String str = "";
String prefix = "";

try
{
 BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(fnm)));
 str = rd.readLine();
 if (str.length() == 0)
   { // mail from mailing list
     String fl = rd.readLine();
     rd.close(); rd = null; str = null;
     rd = new BufferedReader(new InputStreamReader(new FileInputStream(cnf.get(DIR) + LISTS +
                                                               separator + fl))); fl = null;
     str = rd.readLine();
   }
   
 if (reply) prefix = ">";
 while (str!=null) { out.println(prefix+str); str = rd.readLine(); }

 if (rd != null) {rd.close(); rd = null; }
}
catch (Exception e) {}
}

/**
 * Start page: shows the logo file when configured, otherwise the title, and posts both buttons to
 * act=login, where doGet tells them apart by the sign field.
 */
private void initScreen(String resource, HttpServletResponse resp)
        throws IOException
{
StringBuffer buffer = new StringBuffer();
String             str = (String)cnf.get(LOGO);
String            font = getFont(1);

resp.setContentType("text/html");
PrintWriter out = resp.getWriter();
buffer.append("<html>\n");
buffer.append("<head>\n");
buffer.append("<title>" + cnf.get(TITLE) + "</title>\n");
buffer.append("</head>\n");
buffer.append("<body bgcolor=\"" + cnf.get(BGCOLOR1) + "\">\n");
buffer.append( font + NEWLINE);

if (str != null) buffer.append(getBanner(str));
else
{
buffer.append("<br><br>");
buffer.append("<center><h2>" + cnf.get(TITLE) + "</h2></center>\n");
}

buffer.append("<br><br><form method=post action=\"" +   resource  + "?" +
                            	                ACTION    + "=" + LOGIN    +
                                    "\">\n");

buffer.append("<center>");
buffer.append("<input type=submit name=\"" + SIGN + "\" value=\"Sign Up\">");
buffer.append("&nbsp;&nbsp;&nbsp;<input type=submit name=login value=\"Login\">");
buffer.append("</center></form>\n");

buffer.append("<br><br><br>" + CPR + VERSION + NEWLINE);
buffer.append("</font></body></html>\n");
out.println(buffer.toString()); out.flush();  out.close();
}

public String getServletInfo()
{ return "WebMail: office mail servlet " + VERSION + " (c) Acmesoft  mailto: info@acmesoft.example";}

/**
 * Hashes the password with MD5 over the platform-default bytes and base64-encodes the 16-byte
 * digest into 24 characters. If MD5 cannot be used, each character gets its low four bits set
 * instead, turning 'a' (0x61) into 'o' (0x6f).
 */
private String cryptPassword( String pwd )
{
   String result;
   try
   {
       MessageDigest md = MessageDigest.getInstance( "MD5" );
       md.update( pwd.getBytes() );
       byte[] pwdDigest = md.digest();
       result = encode( pwdDigest, pwdDigest.length );
   } catch ( Exception unused )
   {
       StringBuffer s = new StringBuffer( pwd );
       for ( int i = 0; i < pwd.length(); i++ ) s.setCharAt( i, ( char ) ( s.charAt( i ) | 0x0f ) );
       result = s.toString();
   }
   return result;
}

/** true when path names a file inside the directory dir **/
private boolean inside(String dir, String path)
{
// Canonical paths resolve ".." and links before the prefix test, so with dir /srv/wm/Users/bob/
// the path ../alice/Private becomes /srv/wm/Users/alice/Private and fails. Because a trailing
// separator is required, a path naming the directory itself also fails, and any IOException counts
// as outside.
try { return (new File(dir, path)).getCanonicalPath().startsWith((new File(dir)).getCanonicalPath() + separator); }
catch (Exception e) { return false; }
}

/**
 * Turns the first %2F in a URLEncoder path back into "/", so Private%2Fbob12345.new becomes
 * Private/bob12345.new; other escapes stay as they are. Values arrive still escaped, either from
 * raw query text or from form values that held URLEncoder output. Where the separator is a
 * backslash, each %5C is replaced as well, recursively.
 */
private String restorePath(String p)
{
int i = -1;
String path = "";
if ((i = p.indexOf("%2F"))<0) path = p;
else { if (i>0) { path = p.substring(0,i); } path = path + "/";  if (p.length()>i+3) { path = path + p.substring(i+3); }}
if (!separator.equals("\\")) return path;
if ((i = path.indexOf("%5C")) < 0) return path;
path =  path.substring(0,i) + separator + restorePath(path.substring(i+3));
return path;
}

/**
 * Formats a modification time without year or seconds; with format "0" March 5 at 9:07 prints as
 * 3/5 9:07, otherwise as 5/3 9:07. Calendar months count from 0, hence the +1; hours are not
 * padded.
 */
private String fileDate(Date fdate, String format)
{
Calendar cal = new GregorianCalendar(); cal.setTime(fdate);
if (format.equals("0")) return ((1+cal.get(Calendar.MONTH)) + "/" + cal.get(Calendar.DAY_OF_MONTH) + " " +
                                 cal.get(Calendar.HOUR_OF_DAY) + ":" + longMinute(cal.get(Calendar.MINUTE)));
return (cal.get(Calendar.DAY_OF_MONTH) + "/" + (1+cal.get(Calendar.MONTH)) + " " +
                                 cal.get(Calendar.HOUR_OF_DAY) + ":" + longMinute(cal.get(Calendar.MINUTE)));
}

/**
 * Pads minutes to two digits, so 7 becomes "07" and 42 stays "42".
 */
private String longMinute(int min)
{
String ss = "" + min;
if (ss.length() == 1) return ("0" + ss);
else return ss;
}

/** reads From and Subject header fields of a stored letter;
 an empty first line means the letter refers to a mail list message **/
private void getFromAndSubject(String fnm, String [] results, boolean reply)
{
 // Header lines are read up to the blank line that ends them, and reading stops as soon as both
 // results are non-empty. For a list reference the list message is read instead, by a recursive
 // call. Any read error leaves whatever was found so far, possibly empty strings, before the
 // length cuts below.
 String str = null; results[0] = ""; results[1] = "";
 try
 {
  BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(fnm)));
  str = rd.readLine();
  if (str.length() == 0)
   { // mail from mailing list
     String fl = rd.readLine();
     rd.close(); rd = null; str = null;
     getFromAndSubject(cnf.get(DIR) + LISTS + separator + fl, results, reply);
     fl = null; rd = null;
     return;
   }
  else
  {
    while ((str!=null)&&(str.length()!=0))
     {
      if (str.startsWith("From:")) results[0] = str.substring(5).trim();
      else if (str.startsWith("Subject:")) results[1] = str.substring(8).trim();
      else if ((str.startsWith("Reply-To:"))&&(reply)) results[0] = str.substring(9).trim();
      str = rd.readLine();
      if ((results[0].length() != 0)&&(results[1].length() != 0)) break;
     }
   }
  if (rd != null) { rd.close(); rd = null; }
 } // try
 catch (Exception e){}

if (results[0].length() > MAX_FROM) results[0] = results[0].substring(0,MAX_FROM) + "...";
if (results[1].length() > MAX_SUBJ) results[1] = results[1].substring(0,MAX_SUBJ) + "...";
}

/**
 * Replaces space, ?, &, dot, comma, the first separator character, <, >, double and single quote
 * with underscores, so "../x" becomes "___x" on a system whose separator is "/".
 */
private String prepareName(String str)
{
return str.replace(' ','_').replace('?','_').replace('&','_').replace('.','_').replace(',','_').replace(separator.charAt(0), '_')
          .replace('<','_').replace('>','_').replace('"','_').replace('\'','_');
}

/**
 * Appends one user=hash line; synchronized on the servlet instance so two appends through this
 * object cannot interleave.
 */
private synchronized void writeUserToFile(String user, String pwd)
      throws IOException
{
RandomAccessFile fl = new RandomAccessFile(cnf.get(DIR) + PASSWORD_FILE, "rw");
fl.seek(fl.length()); fl.writeBytes(user + "=" + pwd + NEWLINE);
fl.close(); fl = null;
}

/**
 * Reads key=value lines, trimmed; lines of three characters or fewer, lines starting with # or //,
 * and lines whose = is first or last are ignored, so "a=b" is skipped. A missing file is caught
 * and the defaults still apply. dir gets a trailing separator, so dir=/srv/wm becomes /srv/wm/,
 * and it is removed when it is not a readable and writable directory.
 */
private void readConfig(String config_file, Hashtable config)
{
BufferedReader rd = null;
int k = 0;
String str = null;

try
{
 rd = new BufferedReader(new InputStreamReader(new FileInputStream(config_file)));
   while ((str = rd.readLine())!=null)
   {
    if ((str = str.trim()).length() <= 3) continue;
    if (((k=str.indexOf("=")) > 0) && (k < (str.length()-1)) && (str.charAt(0)!='#') && (!str.startsWith("//")))
       config.put(str.substring(0,k).trim(),str.substring(k+1).trim());
   }
rd.close(); rd = null;
}
catch (Exception e) {}

if (config.get(FRAMES) == null) config.put(FRAMES,DEFFRAMES);
if (config.get(BORDER) == null) config.put(BORDER,DEFBORDER);
if (config.get(RESIZE) == null) config.put(RESIZE,DEFRESIZE);
if (config.get(BGCOLOR1) == null) config.put(BGCOLOR1,DEFBGCOLOR1);
if (config.get(FGCOLOR1) == null) config.put(FGCOLOR1,DEFFGCOLOR1);
if (config.get(BGCOLOR2) == null) config.put(BGCOLOR2,DEFBGCOLOR2);
if (config.get(FGCOLOR2) == null) config.put(FGCOLOR2,DEFFGCOLOR2);
if (config.get(BGCOLOR3) == null) config.put(BGCOLOR3,DEFBGCOLOR3);
if (config.get(FGCOLOR3) == null) config.put(FGCOLOR3,DEFFGCOLOR3);
if (config.get(TITLE) == null) config.put(TITLE,DEFTITLE);
if (config.get(DATEFORMAT) == null) config.put(DATEFORMAT,DEFDATEFORMAT);
if (config.get(ENCODING) == null) config.put(ENCODING,DEFENCODING);
if (config.get(DOMAIN) == null) config.put(DOMAIN,DEFDOMAIN);
if (config.get(PORT) == null) config.put(PORT,DEFPORT);

String base_dir = (String)config.get(DIR);
if (base_dir != null)
{
 if (!base_dir.endsWith(separator)) {config.remove(DIR); base_dir = base_dir + separator; config.put(DIR, base_dir);}
 File fl = new File(base_dir);
 if ((!fl.isDirectory())||(!fl.canRead())||(!fl.canWrite())) {config.remove(DIR); fl = null;}
}
}

/**
 * Loads user=hash lines with the same skipping rules as readConfig, except that only lines shorter
 * than three characters are skipped. The key ends at the first =, so the "==" that ends every
 * base64 hash stays in the value. A later line for the same name replaces an earlier one.
 */
private void readPasswordFile(String password_file, Hashtable h)
{
BufferedReader rd = null;
int k = 0;
String str = null;
String str1 = null;

try
{
rd = new BufferedReader(new InputStreamReader(new FileInputStream(password_file)));
  while ((str = rd.readLine())!=null)
  {
   if ((str = str.trim()).length() < 3) continue;
   if (((k=str.indexOf("=")) > 0) && (k < (str.length()-1)) && (str.charAt(0)!='#') && (!str.startsWith("//")))
      {str1 = str.substring(0,k).trim();
      if (h.get(str1)!=null) h.remove(str1);
      h.put(str1, str.substring(k+1).trim());
     }
   }
rd.close(); rd = null;
}
catch (Exception e) {}
}

/**
 * Returns the contents of the file named by a header, footer or logo setting, line by line and
 * unescaped, followed by <br>; an unreadable file gives an empty string.
 */
private String getBanner(String logo)
{
StringBuffer buffer = new StringBuffer("");
BufferedReader rd = null; String str;

try
{
 rd = new BufferedReader(new InputStreamReader(new FileInputStream(logo)));
 while ((str = rd.readLine())!=null) {buffer.append(str); buffer.append(NEWLINE);}
 rd.close(); rd = null; buffer.append("<br>");
}
catch (Exception e) {}
return buffer.toString();
}

/**
 * Every subdirectory of Lists that does not start with a dot and is readable and writable becomes
 * a list: an empty subscriber table and a passwd entry with an empty value. A missing Lists
 * directory makes list null, and the resulting exception is caught, leaving no lists.
 */
private void readLists(String dir, Hashtable h, Hashtable subscribe)
{
String [] list = (new File(dir)).list();
int i = 0;
String str = "";
File fl = null;
try

{
// ends when the index runs past the end of the list
for (;i>=0;)
    {
      str = list[i]; i++;
      if (str.charAt(0) == '.') continue;
      if (!((fl=new File(dir + str + separator)).isDirectory()) ||
                 !fl.canRead() || !fl.canWrite()) continue;
      subscribe.put(str,new Hashtable());
      h.put(str,"");
    }//while
}
catch (Exception e) {}
list = null; fl = null;
}

/**
 * Replays "list user flag" lines: flag "0" unsubscribes, any other value subscribes, so "staff bob
 * 1" followed by "staff bob 0" leaves bob out. Lines for lists unknown to readLists are ignored,
 * as are short, comment and malformed lines.
 */
private void readSubscribe(String subscribtion, Hashtable subscribe)
{
BufferedReader rd = null;
int i = -1;
int k = 0;
String str = null;
String str1 = null;
String  str2 = null;
String  str3 = null;
Hashtable hash = null;

try
{
 rd = new BufferedReader(new InputStreamReader(new FileInputStream(subscribtion)));
   while ((str = rd.readLine())!=null)
   {
    if ((str = str.trim()).length() <= 3) continue;
    if (((k=str.indexOf(" ")) > 0) && (k < (str.length()-1)) && (str.charAt(0)!='#') && (!str.startsWith("//")))
      {
       str1 = str.substring(0,k).trim();
       str2 = str.substring(k).trim();
       hash = (Hashtable)subscribe.get(str1);
       if (hash!=null)
              { i = str2.indexOf(" ");
                if (i>0)
                 {
                  str1 = str2.substring(0,i).trim();
                  str3 = str2.substring(i).trim();
                  if (str3.compareTo("0") == 0) hash.remove(str1);
                  else { hash.remove(str1); hash.put(str1,"");}
                 }
              }
      }// if
   }
rd.close(); rd = null; str = null; str1 = null; str2 = null; hash = null;
}
catch (Exception e) {}
}

/**
 * Builds the session's own set of list names whose subscriber table contains the user, all with
 * empty values. It is a copy, which is why makeSubscribtion updates both it and the shared tables.
 */
private Hashtable getSubscribtion(String user)
{
Enumeration    enm = subscribe.keys();
String         str = null;
Hashtable     hash = new Hashtable();
Hashtable temp_hash = null;

while (enm.hasMoreElements())
  { str = (String)(enm.nextElement());
    temp_hash = (Hashtable)(subscribe.get(str));
    if (temp_hash.get(user) != null) hash.put(str, "");
  }
enm = null; temp_hash = null;
return hash;
}

/**
 * Adds the user to the list's shared table when not already there, creates the user's folder named
 * after the list, where list references are delivered, and logs the subscription with flag "1".
 * Errors after the table update are caught and ignored.
 */
private void subscribeUser(String user, String fname)
{
Hashtable hash = (Hashtable)subscribe.get(fname);
String base = getUserBase(user);

if (hash == null)
{hash = new Hashtable(); subscribe.put(fname,hash); }

if (hash.get(user) == null)
   {
    hash.put(user,"");
    try{
        if (!((new File(base + fname + separator)).isDirectory())) (new File(base,fname)).mkdir();
        writeSubscribtion(fname,user,"1");
       }
    catch (Exception e) {}
   }
hash = null;
}

/**
 * Removes the user from the list's table, tries to delete the user's list folder, which
 * File.delete removes only when empty, and logs flag "0".
 */
private void unsubscribeUser(String user, String fname)
{
Hashtable hash = (Hashtable)subscribe.get(fname);
String base = getUserBase(user);

if (hash == null) return;

if (hash.get(user) != null)
   {
    hash.remove(user);
    try{
        File fl = new File(base,fname);
        if (fl.isDirectory()) fl.delete();
        writeSubscribtion(fname,user,"0"); fl = null;
       }
    catch (Exception e) {}
   }
hash = null;
}

/**
 * Appends one line in the "list user flag" form that readSubscribe replays; synchronized on the
 * instance like writeUserToFile.
 */
private synchronized void writeSubscribtion(String fname, String user, String subscr)
throws IOException
{
RandomAccessFile fl = new RandomAccessFile(cnf.get(DIR) + SUBSCRIBTION, "rw");
fl.seek(fl.length()); fl.writeBytes(fname + " " + user + " " + subscr + NEWLINE);
fl.close(); fl = null;
}

/**
 * Returns the raw text after the first occurrence of the given "name=" up to the next &, without
 * URL decoding, or "" when it is missing. For "act=let&ind=Private%2Fa.new" and "ind=" it returns
 * Private%2Fa.new.
 */
private String getFromQuery(String query, String param)
{
if (query==null) return "";
int ind = -1; int ind1 = -1;
String tmp = "";
if ((ind=query.indexOf(param))<0) return ""; else tmp = query.substring(ind + param.length());
if ((ind1=tmp.indexOf("&"))<0) return tmp; else return tmp.substring(0,ind1);
}

/**
 * Stores a letter in the recipient's Private folder under the sender's name plus the current
 * milliseconds and .new, such as bob12345.new. Headers come first, then a blank line, then the
 * body; subject and body are recoded and escaped by prepareMsg. Writing starts at offset 0, so an
 * existing file of the same name is overwritten from its start.
 */
private void letterToUser(String user, String toUser, String to, String cc, String sj, String txt,
                          String charset)
      throws IOException
{
 String        fname = getUserBase(toUser) + PRIVATE + separator + getId(user) + "." + NEW_EXT;
 String encoding     = (String)cnf.get(ENCODING);

 RandomAccessFile f =new RandomAccessFile(fname, "rw");
 f.seek(0);
 f.writeBytes("From:" + user + NEWLINE);
 f.writeBytes("To:" + to + NEWLINE);
 f.writeBytes("Date:" + new Date() + NEWLINE);
 f.writeBytes("Subject:" + prepareMsg(decodeString(sj,charset, encoding)) + NEWLINE);
 f.writeBytes("Reply-To:" + toUser + NEWLINE);
 f.writeBytes(NEWLINE);
 f.writeBytes(prepareMsg(decodeString(txt,charset, encoding)) + NEWLINE);
 f.close();
}

/**
 * Stores the letter once under Lists/<list>/ with the same header layout as letterToUser, then
 * writes a reference into each subscriber's folder named after the list. A reference is an empty
 * line followed by the message path relative to Lists, such as staff/bob12345.new, which
 * displayLetter, writeLetter and getFromAndSubject follow.
 */
private void letterToList(String user, String fname, String to, String cc, String sj, String txt,
                          String charset)
      throws IOException
{
String        lfname = fname + separator + getId(user) + "." + NEW_EXT;
String      encoding = (String)cnf.get(ENCODING);

RandomAccessFile f =new RandomAccessFile(cnf.get(DIR) + LISTS + separator + lfname, "rw");

f.seek(0);
f.writeBytes("From:" + user + NEWLINE);
f.writeBytes("To:" + to + NEWLINE);
f.writeBytes("Date:" + new Date() + NEWLINE);
f.writeBytes("Subject:" + prepareMsg(decodeString(sj,charset, encoding)) + NEWLINE);
f.writeBytes("Reply-To:" + fname + NEWLINE);
f.writeBytes(NEWLINE);
f.writeBytes(prepareMsg(decodeString(txt,charset, encoding)) + NEWLINE);
f.close();

// every subscriber gets a reference to the list message
Hashtable tmp_hash = (Hashtable)(subscribe.get(fname));
String subscriber = null;
String ufname = null;
Enumeration en = tmp_hash.keys();
while (en.hasMoreElements())
{
  subscriber = (String)(en.nextElement());
  // The reference file ends in .new, so it is listed as unread in the subscriber's list folder.
  ufname  = getUserBase(subscriber) + fname + separator + getId(user) + "." + NEW_EXT;
  f =new RandomAccessFile(ufname, "rw");
  f.seek(0);
  f.writeBytes(NEWLINE);
  f.writeBytes(lfname + NEWLINE);
  f.close();
}
tmp_hash = null; en = null;
}

/**
 * Sends one outside letter through smtpMail, treating a return value of 1 from open and transmit
 * as success. It returns false when the port is not a number, no mail host is configured, or
 * opening or transmitting fails. The sender is user@domain, with domain defaulting to localhost,
 * and only the subject header and body are added.
 */
private boolean letterToNet(String user, String address, String to, String cc, String sj, String txt,
                            String charset)
           throws IOException
{
smtpMail mail = new smtpMail();
String host = (String)cnf.get(MAILHOST);
String domain = (String)cnf.get(DOMAIN);
String encoding  = (String)cnf.get(ENCODING);
int port = 0;

try { port = Integer.parseInt((String)cnf.get(PORT));} catch(Exception ee){ return false;}
if (host == null) return false;
if (mail.open(host,port) != 1) return false;
mail.setDomain(domain);
mail.setFrom(user + "@" + domain);
mail.setTo(address);
mail.addHeader("Subject",decodeString(sj,charset, encoding));
mail.addData(decodeString(txt,charset, encoding));
if (mail.transmit() != 1) { mail.close(); return false; }
mail.close();
return true;
}

/**
 * Reinterprets the text's characters: they are encoded with the request charset, or ISO-8859-1
 * when none was given, and the bytes decoded with the configured encoding. Any failure, such as an
 * unknown charset, returns the input unchanged.
 */
private String decodeString(String input, String scharset, String ncharset)
{
String ret = null;

try
{
  ret = new String(input.getBytes(scharset == null ? "ISO-8859-1" : scharset),ncharset);
}
catch(Exception ee) {ret = input;}
return ret;
}

/**
 * Escapes >, <, & and double quotes as HTML entities, so a<b becomes a&lt;b; an empty string is
 * returned as is.
 */
private String prepareMsg(String str)
{
StringBuffer buffer = new StringBuffer("");
char c;

if (str.length() == 0) return "";

for (int i=0; i<str.length(); i++)
 {
  c = str.charAt(i);
  if (c == '>') buffer.append("&gt;");
  else if (c == '<') buffer.append("&lt;");
  else if (c == '&') buffer.append("&amp;");
  else if (c == '"') buffer.append("&quot;");
  else  buffer.append(c);
}
return buffer.toString();
}

/**
 * Letter file names are the sender's name followed by the current time in milliseconds, so bob at
 * 12345 gives bob12345.
 */
private String getId(String user)
{
long id = System.currentTimeMillis();
return (user + String.valueOf(id));
}

/**
 * Builds <dir>Users/<user>/ with a trailing separator, so callers append folder or file names
 * directly; dir already ends with a separator after readConfig.
 */
private String getUserBase(String user)
{
return cnf.get(DIR) + USERS +separator + user + separator;
}

/**
 * Returns an opening font tag for one of three page styles: 1 for the start, login, sign-up and
 * admin pages, 2 for the menu frame, any other value for the right-frame pages. Face and size are
 * added only when configured; the pages close the tag themselves.
 */
private String getFont(int type)
{
String str = "<font color=\""; String str1 = null;
if (type==1) { str = str + cnf.get(FGCOLOR1) + "\"";
               if ((str1 = (String)cnf.get(FACE1))!=null) str = str + " face=\"" + str1 + "\"";
               if ((str1 = (String)cnf.get(SIZE1))!=null) str = str + " size=\"" + str1 + "\"";
             }
else if (type==2) { str = str + cnf.get(FGCOLOR2) + "\"";
               if ((str1 = (String)cnf.get(FACE2))!=null) str = str + " face=\"" + str1 + "\"";
               if ((str1 = (String)cnf.get(SIZE2))!=null) str = str + " size=\"" + str1 + "\"";
             }
else { str = str + cnf.get(FGCOLOR3) + "\"";
               if ((str1 = (String)cnf.get(FACE3))!=null) str = str + " face=\"" + str1 + "\"";
               if ((str1 = (String)cnf.get(SIZE3))!=null) str = str + " size=\"" + str1 + "\"";
   
       }// else
    str1 = null; return (str + ">");
}

// base 64 encoding
	
private String toBinaryString(byte n) {
        // Gives exactly eight binary digits. For a negative byte Integer.toBinaryString shows the
        // 32-bit sign-extended value, so the last eight are kept, making -1 "11111111"; short
        // results are left-padded, making 5 "00000101".
        String s = Integer.toBinaryString(n);
        if(n < 0) {
            s = s.substring(s.length() - 8);
        }
        for(; s.length() < 8; s = "0" + s);
        return s;
    }

    /**
     * Base64-encodes the first len bytes: each full group of three bytes gives four characters,
     * two leftover bytes give three characters and one "=", and one leftover byte gives two
     * characters and "==". A 16-byte MD5 digest thus yields five full groups and one leftover
     * byte, 20 + 4 = 24 characters.
     */
    private String encode(byte bytes[], int len) {
	StringBuffer ret=new StringBuffer();
        for(int j = 0; j < len; j += 3){
            if((j + 2) < len) {
                String s = toBinaryString(bytes[j]) + toBinaryString(bytes[j + 1]) + toBinaryString(bytes[j + 2]);
                // Each 6-bit slice of the 24 bits is parsed as a base-2 number from 0 to 63 and
                // used as an index into cvt.
                ret.append(cvt.charAt(Integer.parseInt("00" + s.substring(0, 6), 2)));
                ret.append(cvt.charAt(Integer.parseInt("00" + s.substring(6, 12), 2)));
                ret.append(cvt.charAt(Integer.parseInt("00" + s.substring(12, 18), 2)));
                ret.append(cvt.charAt(Integer.parseInt("00" + s.substring(18, 24), 2)));
            } else
            if((j + 1) < len) {
                // Two zero bits pad the 16 bits to 18, enough for three full 6-bit slices.
                String s1 = toBinaryString(bytes[j]) + toBinaryString(bytes[j + 1]) + "00";
                ret.append(cvt.charAt(Integer.parseInt("00" + s1.substring(0, 6), 2)));
                ret.append(cvt.charAt(Integer.parseInt("00" + s1.substring(6, 12), 2)));
                ret.append(cvt.charAt(Integer.parseInt("00" + s1.substring(12, 18), 2)));
                ret.append(fillchar);
            } else {
                String s2 = toBinaryString(bytes[j]) + "0000";
                ret.append(cvt.charAt(Integer.parseInt("00" + s2.substring(0, 6), 2)));
                ret.append(cvt.charAt(Integer.parseInt("00" + s2.substring(6, 12), 2)));
                ret.append(fillchar);
                ret.append(fillchar);
            }
        }
	return ret.toString();
    }
}
