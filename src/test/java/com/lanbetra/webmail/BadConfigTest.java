package com.lanbetra.webmail;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanbetra.webmail.WebMailHarness.Browser;

/** In a JVM of its own (surefire reuseForks=false): a good start before it would leave the servlet configured. */
class BadConfigTest
{
  @Test void everyPageSaysWrongConfiguration(@TempDir Path root) throws Exception
  {
    Path noDir = Files.write(root.resolve("webmail.conf"), ("dir=" + root.resolve("none") + "\n").getBytes());
    for (String config : new String[] { noDir.toString(), null })
    {
      WebMailHarness web = new WebMailHarness(config);
      Browser b = new Browser(web.url);
      for (String query : new String[] { "", "?act=login", "?act=2", "?" + WebMailHarness.ADMIN })
        assertTrue(b.get(web.url + query).contains("wrong configuration file"), query);
      web.stop();
    }
  }
}
