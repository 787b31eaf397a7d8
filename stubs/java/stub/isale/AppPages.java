/*
 * Stand-in pages of the iSale app server (outside code that can't be had), added to
 * stub.isale.AppServer: the web pages the app opens in WebActivity (module pages from the modules
 * of data.txt, the fixed pages of pages.txt), the module icons (a PNG drawn per module), the
 * version check of MobileUpdateUtil (terminalServer/szf/checkVersion) and the fir.im-style version
 * answer of FirUtil (api/v2/app/version/<appid>?token=). Every answer follows from the request, the
 * session and the data files; a page without a session redirects to the session-timeout page.
 */
package stub.isale;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class AppPages {

    private static final String TIMEOUT_PAGE = "/user/sessionTimeout";

    private final AppServer server;
    /** path to {title, "open"|"page"} */
    private final Map<String, String[]> pages = new HashMap<String, String[]>();
    /** icon path to module id */
    private final Map<String, String> icons = new HashMap<String, String>();
    private final Map<String, String[]> apps = new HashMap<String, String[]>();
    private final Map<String, String[]> firApps = new HashMap<String, String[]>();

    public static void register(AppServer server, File dataDir) throws IOException {
        AppPages p = new AppPages(server, new File(dataDir, "pages.txt"));
        server.handle("/", p::page);
        server.handle("/icons/", p::icon);
        server.handle("/terminalServer/szf/checkVersion", p::checkVersion);
        server.handle("/api/v2/app/version/", p::firVersion);
    }

    private AppPages(AppServer server, File pagesFile) throws IOException {
        this.server = server;
        Pattern url = Pattern.compile("\"url\":\"([^\"]*)\"");
        Pattern cname = Pattern.compile("\"cname\":\"([^\"]*)\"");
        Pattern icon = Pattern.compile("\"icon\":\"([^\"]*)\"");
        for (Map.Entry<String, String> module : server.getModules().entrySet()) {
            Matcher u = url.matcher(module.getValue()), c = cname.matcher(module.getValue()),
                    i = icon.matcher(module.getValue());
            if (u.find() && c.find() && u.group(1).startsWith("/")) {
                pages.put(u.group(1), new String[]{c.group(1), "page"});
            }
            if (i.find()) {
                icons.put(i.group(1), module.getKey());
            }
        }
        for (String line : Files.readAllLines(pagesFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("#") || f.length < 3) {
                continue;
            }
            if (f[0].equals("page") || f[0].equals("open")) {
                pages.put(f[1], new String[]{f[2], f[0]});
            } else if (f[0].equals("app")) {
                apps.put(f[1], f);
            } else if (f[0].equals("fir")) {
                firApps.put(f[1], f);
            }
        }
    }

    private void page(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] page = pages.get(path);
        if (page == null) {
            AppServer.send(ex, 404, "text/html;charset=UTF-8", html("404", "页面不存在：" + path));
            return;
        }
        String account = server.sessionAccount(ex);
        if (account == null && page[1].equals("page")) {
            ex.getResponseHeaders().set("Location", server.getUrl() + TIMEOUT_PAGE + "?from=" + path);
            AppServer.send(ex, 302, "text/html;charset=UTF-8", new byte[0]);
            return;
        }
        AppServer.User user = account == null ? null : server.getUsers().get(account);
        String body = user == null ? page[0] : page[0] + "：" + user.name + "（" + user.account + "，" + user.c5Name + "）";
        AppServer.send(ex, 200, "text/html;charset=UTF-8", html(page[0], body));
    }

    private static byte[] html(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>"
                + body + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** A 48x48 icon: a square in a colour taken from the module id, on white. */
    private void icon(HttpExchange ex) throws IOException {
        String id = icons.get(ex.getRequestURI().getPath());
        if (id == null) {
            AppServer.send(ex, 404, "text/plain", "no icon".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 48, 48);
        g.setColor(new Color(0xFF000000 | (id.hashCode() * 0x9E3779B1 & 0xFFFFFF), true));
        g.fillRect(4, 4, 40, 40);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        AppServer.send(ex, 200, "image/png", png.toByteArray());
    }

    private void checkVersion(HttpExchange ex) throws IOException {
        String[] app = apps.get(AppServer.form(ex).get("bundleId"));
        String json = app == null ? "{\"code\":1,\"msg\":\"未知应用\"}"
                : "{\"code\":0,\"body\":{\"version\":" + AppServer.str(app[2]) + ",\"url\":"
                        + AppServer.str(server.getUrl() + app[3]) + "}}";
        AppServer.send(ex, 200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void firVersion(HttpExchange ex) throws IOException {
        String appId = ex.getRequestURI().getPath().substring("/api/v2/app/version/".length());
        String[] app = firApps.get(appId);
        if (app == null || !app[2].equals(AppServer.form(ex).get("token"))) {
            AppServer.send(ex, 401, "application/json;charset=UTF-8",
                    "{\"code\":100020,\"errors\":{\"exception\":[\"api_token not found\"]}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String json = "{\"name\":" + AppServer.str(app[3]) + ",\"version\":" + Integer.parseInt(app[4])
                + ",\"versionShort\":" + AppServer.str(app[5]) + ",\"changelog\":" + AppServer.str(app[6])
                + ",\"installUrl\":" + AppServer.str(server.getUrl() + app[7]) + "}";
        AppServer.send(ex, 200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
