/*
 * Speaks SMTP over one socket. open() connects and waits for the 220 greeting, and the setters
 * collect sender, recipient, headers and body. transmit() walks HELO, MAIL FROM, RCPT TO and DATA
 * before sending the letter, and close() says QUIT. Every step runs through command() and reply(),
 * which use the streams open() sets, so without a successful open() transmit() answers 0.
 */
package com.lanbetra.webmail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.util.Vector;

/*
 *  SMTP client: sends one letter to a mail host.
 *  open() and transmit() answer 1 when the server took what was sent.
 */
public class smtpMail
{
private static final String CRLF = "\r\n";

private Socket         socket = null;
private BufferedReader     in = null;
private OutputStream      out = null;
private String         domain = "localhost";
private String           from = "";
private String             to = "";
private Vector        headers = new Vector();
private StringBuffer     data = new StringBuffer();

public int open(String host, int port)
{
try
{
  socket = new Socket(host, port);
  in  = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
  out = socket.getOutputStream();
  if (reply() == 220) return 1;
}
catch (Exception e) {}
// Reached on any failure, so a half-made connection is closed and its streams cleared.
close();
return 0;
}

public void setDomain(String domain) { this.domain = domain; }
public void setFrom(String from) { this.from = from; }
public void setTo(String to) { this.to = to; }
public void addHeader(String name, String value) { headers.addElement(name + ": " + value); }
public void addData(String text) { data.append(text); }

public int transmit()
{
try
{
  if (command("HELO " + domain) != 250) return 0;
  if (command("MAIL FROM:<" + from + ">") != 250) return 0;
  int code = command("RCPT TO:<" + to + ">");
  // 251 also counts, since the server then forwards to the recipient.
  if ((code != 250)&&(code != 251)) return 0;
  if (command("DATA") != 354) return 0;

  StringBuffer msg = new StringBuffer();
  msg.append("From: " + from + CRLF);
  msg.append("To: " + to + CRLF);
  for (int i=0; i<headers.size(); i++) msg.append(headers.elementAt(i) + CRLF);
  msg.append(CRLF);
  BufferedReader rd = new BufferedReader(new StringReader(data.toString()));
  String str = null;
  while ((str = rd.readLine())!=null)
  { if (str.startsWith(".")) str = "." + str;
    msg.append(str + CRLF);
  }
  // command() adds CRLF after the final '.', which gives the CRLF.CRLF end of data.
  if (command(msg.toString() + ".") != 250) return 0;
  return 1;
}
catch (Exception e) {}
return 0;
}

public void close()
{
try { if ((out != null)&&(in != null)) command("QUIT"); } catch (Exception e) {}
try { if (socket != null) socket.close(); } catch (Exception e) {}
socket = null; in = null; out = null;
}

// sends one line (or the letter's data ended by its last line) and reads the answer
private int command(String line) throws Exception
{
out.write((line + CRLF).getBytes("ISO-8859-1"));
out.flush();
return reply();
}

// reads a reply, all of its lines, and answers its code
private int reply() throws Exception
{
String str = null;
do { str = in.readLine(); if (str == null) return -1; }
while ((str.length() > 3)&&(str.charAt(3) == '-'));
return Integer.parseInt(str.substring(0,3));
}
}
