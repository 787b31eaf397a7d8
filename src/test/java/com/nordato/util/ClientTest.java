/*
 * Tests the scraping client and its helpers against a local PageServer that serves stubs/pages and
 * is started fresh before each test with "GBK" as its charset, then stopped afterwards. Clients
 * built with a user and site name are expected to share saved cookies with any later client built
 * with the same pair. Clients built with false are expected to keep their cookies to themselves.
 * The remaining tests check MD5 hex output and the HTML and regex helpers on fixed strings.
 */
package com.nordato.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import pageserver.PageServer;

public class ClientTest {
    /**
     * Gives each test a new directory that JUnit deletes afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final File pages = new File("stubs/pages");
    private PageServer server;

    @Before public void start() throws Exception {
        server = new PageServer(pages, 0, "GBK");
    }

    @After public void stop() {
        server.stop();
    }

    /**
     * Each client gets its own pooled connection manager, so any state two clients share can only
     * come from cookies saved under the same user and site.
     */
    private static Client client(String user) {
        return new Client(new DefaultHttpClient(new PoolingClientConnectionManager()), user, "site");
    }

    @Test public void logsInKeepsTheCookieAndReadsTheServersCharset() throws Exception {
        Client client = client("login");
        List<NameValuePair> form = Collections.<NameValuePair>singletonList(new BasicNameValuePair("name", "张三"));
        client.post(server.url("/login"), form, "UTF-8");
        assertTrue(client.getCookieMap().containsKey("sid"));
        assertTrue(client.get(server.url("/home"), "UTF-8").contains("欢迎, 张三"));
        // a new Client of the same user and site takes the saved cookies on
        assertTrue(client("login").get(server.url("/home"), null).contains("张三"));
        // A different user has no saved session cookie, so it gets the login form instead of the
        // greeting.
        assertTrue(client("other").get(server.url("/home"), null).contains("<form"));
        // a client that saves no cookies lists its own
        Client unsaved = new Client(new DefaultHttpClient(new PoolingClientConnectionManager()), false);
        unsaved.post(server.url("/login"), form, "UTF-8");
        assertTrue(unsaved.getCookieMap().containsKey("sid"));
    }

    @Test public void gzipAndHeaderlessCharset() throws Exception {
        HttpGet get = new HttpGet(server.url("/index.html"));
        // The gzip header is set by hand, so Client must decompress the body itself and pick the
        // GBK charset up from the response.
        get.setHeader("Accept-Encoding", "gzip");
        assertTrue(client("gzip").get(get, null).contains("今日新闻"));
        server.stop();
        // Reassigning server lets @After stop the new one; this server announces no charset, so
        // the caller passes "UTF-8".
        server = new PageServer(pages, 0, null);
        assertTrue(client("plain").get(server.url("/index.html"), "UTF-8").contains("今日新闻"));
    }

    @Test public void followsARelativeRedirectItselfAndRefusesErrors() throws Exception {
        Client client = client("manual");
        // With automatic redirects off, the redirect from /home to the login form must be followed
        // by Client itself.
        HttpClientParams.setRedirecting(client.getHttpclient().getParams(), false);
        assertTrue(client.get(server.url("/home"), null).contains("<form"));
        try {
            client.get(server.url("/missing.html"), null);
            fail();
        } catch (Exception e) {
            assertEquals("HTTP状态返回异常", e.getMessage());
        }
        // with a single pooled connection the redirect is followed once the first answer gave it back
        PoolingClientConnectionManager one = new PoolingClientConnectionManager();
        one.setDefaultMaxPerRoute(1);
        Client single = new Client(new DefaultHttpClient(one), "single", "site");
        HttpClientParams.setRedirecting(single.getHttpclient().getParams(), false);
        // With one connection per route, the redirect can only proceed once the first response has
        // released its connection; otherwise the lease waits and fails after 2000 ms.
        HttpClientParams.setConnectionManagerTimeout(single.getHttpclient().getParams(), 2000);
        assertTrue(single.get(server.url("/home"), null).contains("<form"));
        // a failure while posting reaches the caller as itself
        try {
            // A host-less URL makes HttpClient throw IllegalStateException, and Client must
            // rethrow that same exception rather than wrap it.
            client.post("/login", null, "UTF-8");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Target host is null", e.getMessage());
        }
    }

    @Test public void downloadsImagesAndPointsThemAtTheFiles() throws Exception {
        Client client = client("img");
        String page = client.get(server.url("/news/list.html"), null);
        File dir = tmp.newFolder();
        // Every image in the page should be saved under dir, its src rewritten to the local file
        // path, and relative links made absolute against the page URL.
        String html = client.downloadImg(page, dir.getPath(), server.url("/news/list.html"));
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(html.contains("src=\"" + saved[0].getPath() + "\""));
        assertTrue(html.contains("href=\"" + server.url("/index.html") + "\""));
        byte[] logo = Files.readAllBytes(new File(pages, "logo.png").toPath());
        assertArrayEquals(logo, Files.readAllBytes(saved[0].toPath()));
        // the saved image's file is closed again
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse("still open: " + saved[0], saved[0].getCanonicalFile().equals(fd.getCanonicalFile()));
        }
        assertArrayEquals(logo, client.getByteArray(server.url("/logo.png")));
    }

    @Test public void md5KeepsLeadingZeros() {
        // The MD5 of "a" starts with a zero nibble, which must be kept in the 32-character output.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5Util.toMd5("a".getBytes(StandardCharsets.UTF_8)));
        // The separator follows every byte, including the last.
        assertEquals("0f:00:", MD5Util.toHexString(new byte[]{15, 0}, ":"));
    }

    @Test public void htmlAndRegexUtils() throws Exception {
        String url = "http://h.example/a/b/page.html";
        // "/x.png" resolves from the host root, "../c.html" from the parent of /a/b/, "./d.html"
        // within /a/b/, and the fragment-only "#top" stays as it is; the original quote characters
        // are kept.
        assertEquals("<img src=\"http://h.example/x.png\"><a href='http://h.example/a/c.html'>"
                        + "<a href=\"http://h.example/a/b/d.html\"><a href=\"#top\">",
                HtmlUtil.replaceNoFullUrl("<img src=\"/x.png\"><a href='../c.html'><a href=\"./d.html\"><a href=\"#top\">", url));
        assertEquals("ab", HtmlUtil.filterAllTag(HtmlUtil.filterTagAndContent(HtmlUtil.filterComment(
                "<p>a<!-- x --><script>var s;</script>b</p>"), "script")));
        // Matches an element even when it has attributes; getXmlValue returns the first match,
        // while getXmlGroup returns all of them.
        assertEquals("1", RegexUtil.getXmlValue("<r><v id=\"k\">1</v><v>2</v></r>", "v"));
        assertEquals(2, RegexUtil.getXmlGroup("<r><v id=\"k\">1</v><v>2</v></r>", "v").size());
        assertEquals("text", HtmlUtil.filterCDATA("<![CDATA[text]]>"));
        // Generated image names must be seventeen digits followed by .jpg.
        assertTrue(HtmlUtil.getImgName().matches("\\d{13}\\d{4}\\.jpg"));
        // "12a" contains digits yet fails, so the whole string must match the pattern.
        assertFalse(RegexUtil.isValidRegex("12a", "\\d+"));
        try {
            // Empty input must cause an exception.
            RegexUtil.getMatchedList("", "\\d");
            fail();
        } catch (Exception expected) {
        }
    }
}
