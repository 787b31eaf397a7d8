/*
 * Checks NetworkTool against the host: availability is compared with a value recomputed from the
 * JVM's own network interfaces, and getContent is run against a JDK HttpServer bound to an
 * ephemeral loopback port.
 */
package com.nordato.util;

import static org.junit.Assert.*;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Network state from this machine's interfaces, and a page fetched from a server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkToolTest {

    @Test
    public void networkAvailableFollowsInterfaces() throws Exception {
        // Expected value is true when any interface that is up and not loopback carries an address
        // that is not link-local, so the test holds on connected and offline machines alike.
        boolean up = false;
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (n.isUp() && !n.isLoopback())
                for (InetAddress a : Collections.list(n.getInetAddresses())) up |= !a.isLinkLocalAddress();
        assertEquals(up, NetworkTool.isNetworkAvailable(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void getContentUsesServerCharset() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", ex -> {
            byte[] body = "页面内容\n第二行".getBytes("GBK");
            ex.getResponseHeaders().add("Content-Type", "text/plain; charset=GBK");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
            // The body is GBK and the header says so while the caller passes UTF-8; the expected
            // text shows the response charset wins and that every line, the last included, comes
            // back ending in a newline.
            assertEquals("页面内容\n第二行\n", NetworkTool.getContent(url, "UTF-8"));
        } finally {
            server.stop(0);
        }
    }
}
