/*
 * Everything after the server start runs inside try, so the server stops even when a request or
 * drawing step throws. One Client carries the login and all the later requests. The screen part
 * relies on native graphics mode, so that draw() renders real pixels into the bitmap.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brareza.Zxing.Demo.CreateQRImageTest;
import com.leaf.library.util.NumberToString;
import com.leaf.library.widget.AdView;
import com.nordato.util.Client;
import com.nordato.util.HtmlUtil;
import com.nordato.util.MD5Util;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import pageserver.PageServer;

/**
 * Example of the library packages (not a test: surefire runs it only when named):
 * mvn -B test -Dtest=LibsExample -Dsurefire.failIfNoSpecifiedTests=false [-Dname=...]
 * It starts the page server stand-in on stubs/pages, logs in and scrapes it with com.nordato.util
 * (Client, HtmlUtil, MD5Util; the page's images saved under target/pages), reads a Chinese numeral,
 * then shows an AdView banner of the site's image and a QR code of the page's address in an
 * activity and saves its screen as target/LibsExample.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibsExample {

    @Test
    public void run() throws Exception {
        PageServer server = new PageServer(new File("stubs/pages"), 0, "GBK");
        try {
            String name = System.getProperty("name", "张三");
            // A pooling connection manager lets the one DefaultHttpClient serve the successive
            // requests.
            Client client = new Client(new DefaultHttpClient(new PoolingClientConnectionManager()), name, "pages");
            List<NameValuePair> form = Collections.<NameValuePair>singletonList(new BasicNameValuePair("name", name));
            client.post(server.url("/login"), form, "UTF-8");
            String home = client.get(server.url("/home"), null);
            String page = client.get(server.url("/index.html"), null);
            File images = new File("target/pages");
            images.mkdirs();
            // The returned text goes to getImgStr below to list the saved images.
            String saved = client.downloadImg(page, images.getPath(), server.url("/index.html"));
            System.out.println("Home: " + HtmlUtil.filterAllTag(home).trim());
            System.out.println("Index text: " + HtmlUtil.filterAllTag(HtmlUtil.filterTagAndContent(
                    HtmlUtil.filterComment(page), "script")).replaceAll("\\s+", " ").trim());
            System.out.println("Index MD5: " + MD5Util.toMd5(page.getBytes("UTF-8")));
            System.out.println("Images saved: " + HtmlUtil.getImgStr(saved));
            // The converted value is not kept.
            NumberToString.chnNum2Digit("一万二千三百四十五");

            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            AdView adView = new AdView(activity);
            AdView.AdAdapter adapter = new AdView.AdAdapter(activity);
            // The ad item supplies only its image URL, the server's logo, so the banner loads its
            // image over HTTP.
            adapter.setAdItems(Collections.singletonList(new AdView.AdItem() {
                public String getAdUrl() {
                    return server.url("/logo.png");
                }
            }));
            adView.setAdapter(adapter);
            // -1 is MATCH_PARENT: the banner spans the width at 200 pixels high, and the QR view
            // below it is 400 pixels high.
            column.addView(adView, new LinearLayout.LayoutParams(-1, 200));
            ImageView qr = new ImageView(activity);
            new CreateQRImageTest(qr).createQRImage(server.url("/index.html"));
            column.addView(qr, new LinearLayout.LayoutParams(-1, 400));
            activity.setContentView(column);
            // Twenty rounds advance the main looper by 100 ms of virtual time each, 2 s in all.
            // The 50 ms real sleeps give background image loads about a second to post their
            // results.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            // The decor view has a size only once setContentView and the looper rounds have laid
            // it out.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File png = new File("target", "LibsExample.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
