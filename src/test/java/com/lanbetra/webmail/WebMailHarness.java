package com.lanbetra.webmail;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** Starts WebMailServlet in an embedded Jetty on loopback with the init-params of web.xml. */
class WebMailHarness
{
  static final String ADMIN = "secret";
  private final Server server;
  final String url;

  WebMailHarness(String config) throws Exception { this(config, ADMIN); }

  WebMailHarness(String config, String admin) throws Exception
  {
    server = new Server(new InetSocketAddress("localhost", 0));
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    ServletHolder holder = context.addServlet(WebMailServlet.class, "/webmail");
    if (config != null) holder.setInitParameter("config", config);
    if (admin != null) holder.setInitParameter("admin", admin);
    holder.setInitOrder(1);
    server.setHandler(context);
    server.start();
    url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/webmail";
  }

  void stop() throws Exception { server.stop(); }

  /** writes root/webmail.conf with dir=root/data and the given lines; answers its path */
  static String config(Path root, String... lines) throws Exception
  {
    Files.createDirectories(root.resolve("data"));
    Path conf = root.resolve("webmail.conf");
    Files.write(conf, ("dir=" + root.resolve("data") + "\n" + String.join("\n", lines) + "\n").getBytes());
    return conf.toString();
  }

  /** group 1 of the first match of regex in text */
  static String find(String text, String regex)
  {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), "no " + regex + " in:\n" + text);
    return m.group(1);
  }

  static int count(String text, String part) { return text.split(Pattern.quote(part), -1).length - 1; }

  /** a browser: keeps cookies, follows redirects, posts the forms that the pages print */
  static class Browser
  {
    static final String ACTION = "method=post action=\"([^\"]+)\"";
    private final HttpClient client = HttpClient.newBuilder()
        .cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
        .followRedirects(HttpClient.Redirect.NORMAL).build();
    final String home;

    Browser(String home) { this.home = home; }

    String get(String url) throws Exception
    { return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body(); }

    String post(String url, String... fields) throws Exception
    {
      StringBuilder form = new StringBuilder();
      for (int i = 0; i < fields.length; i += 2)
        form.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8))
            .append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
      return client.send(HttpRequest.newBuilder(URI.create(url))
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** the start page's form, as its Sign Up button posts it */
    String signUp(String name, String pwd, String pwd1) throws Exception
    {
      String form = post(find(get(home), ACTION), "sign", "Sign Up");
      return post(find(form, ACTION), "wmu", name, "pwd", pwd, "pwd1", pwd1, "sign", "Sign Up");
    }

    String login(String name, String pwd) throws Exception
    { return post(find(post(home + "?act=login", "login", "Login"), ACTION), "wmu", name, "pwd", pwd); }

    /** follows the left frame's link for act */
    String page(String act) throws Exception
    {
      String left = get(find(get(home), "<frame name=left\\s+src=\"([^\"]+)\""));
      return get(find(left, "href=\"([^\"]*act=" + act + "(&[^\"]*)?)\""));
    }

    String send(String to, String cc, String subject, String body) throws Exception
    { return post(find(page("write"), "<form name=f1 " + ACTION), "body", body, "subject", subject, "to", to, "cc", cc); }

    /** adds a mail list on the admin page */
    String addList(String list) throws Exception
    { return post(find(get(home + "?" + ADMIN), ACTION), "Lists", list, "alist", "  Add "); }

    /** ticks the list alone on the Lists page */
    String subscribe(String list) throws Exception
    { return post(find(page("Lists"), ACTION), "_" + list, "on", "Ok", "Ok"); }

    /** posts the form of a message list or a letter as its button act does */
    String click(String page, String act, String... fields) throws Exception
    { return post(find(page, "document.mf.action='([^']+)'") + act, fields); }
  }
}
