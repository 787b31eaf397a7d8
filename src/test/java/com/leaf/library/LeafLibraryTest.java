/*
 * Robolectric tests that drive the library's dialog fragments, auto-advancing ad banner,
 * annotation-mapped DAO, HTTP request builders, view-keeping base fragment, pop-button animations,
 * converters, Chinese numeral parser and QR image writer through a real FragmentActivity. JUnit
 * builds a fresh instance for each test, so every test gets its own activity and an empty events
 * list. Callbacks append short strings to events, and each test compares the whole list, which
 * checks both which callbacks fired and in what order. Dialog fragments are shown asynchronously,
 * so tests call idle() to run the posted work on the main looper before they look at a dialog.
 */
package com.leaf.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareza.Zxing.Demo.CreateQRImageTest;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.leaf.library.db.SmartDBHelper;
import com.leaf.library.db.TemplateDAO;
import com.leaf.library.db.annotation.Column;
import com.leaf.library.db.annotation.Key;
import com.leaf.library.db.annotation.Table;
import com.leaf.library.effect.popbutton.InOutImageButton;
import com.leaf.library.effect.popbutton.animation.AbstractInOutAnimationSet.Direction;
import com.leaf.library.effect.popbutton.animation.AnimationControlUtils;
import com.leaf.library.effect.popbutton.animation.PopupButtonAnimationSet;
import com.leaf.library.fragment.AlertDialogFragment;
import com.leaf.library.fragment.ConfirmDialogFragment;
import com.leaf.library.fragment.DatePickDialogFragment;
import com.leaf.library.http.HttpHelper;
import com.leaf.library.util.NumberToString;
import com.leaf.library.util.convert.DateToString;
import com.leaf.library.util.convert.LongToDate;
import com.leaf.library.widget.AdView;
import com.valvanex.android.base.BaseFragment;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import pageserver.PageServer;

@RunWith(RobolectricTestRunner.class)
public class LeafLibraryTest {
    private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
    /**
     * Collects callback results in the order they arrive; assertions compare the entire list, so a
     * missing or extra call both fail.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Runs every task queued on the main looper without advancing the clock; show() only queues
     * its fragment commit, so without this no dialog exists yet.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the alert's positive button and the confirm's negative button are pressed, so exactly
     * one "ok" should be recorded and the confirm dialog should close without firing its listener.
     */
    @Test public void alertAndConfirmDialogs() {
        AlertDialogFragment.newInstance(android.R.string.ok, new AlertDialogFragment.AlertDialogClickListener() {
            public void doPositiveClick(AlertDialogFragment dialog) { events.add("ok"); }
        }).show(activity.getSupportFragmentManager(), "alert");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ConfirmDialogFragment.newInstance("删除吗？", new ConfirmDialogFragment.ConfirmDialogClickListener() {
            public void doPositiveClick(ConfirmDialogFragment dialog) { events.add("yes"); }
        }).show(activity.getSupportFragmentManager(), "confirm");
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("删除吗？", shadowOf(confirm).getTitle().toString());
        // No negative callback is registered, so this click must add nothing to events.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("ok"), events);
        assertTrue(!confirm.isShowing());
    }

    /**
     * DatePicker months are zero-based, so "2020-02-29" should open at (2020, 1, 29), and a pick
     * of (2021, 11, 31) should come back as "2021-12-31", prefixed with the tag given to show().
     */
    @Test public void datePickerStartsAtTheDateAndHandsBackTheFormattedPick() {
        DatePickDialogFragment picker = new DatePickDialogFragment().newInstance("2020-02-29", "yyyy-MM-dd");
        picker.setOnDatePicked(new DatePickDialogFragment.OnDatePicked() {
            public void onDatePicked(String tag, String date) { events.add(tag + "=" + date); }
        });
        picker.show(activity.getSupportFragmentManager(), "birthday");
        idle();
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        assertEquals(Arrays.asList(2020, 1, 29), Arrays.asList(dialog.getDatePicker().getYear(),
                dialog.getDatePicker().getMonth(), dialog.getDatePicker().getDayOfMonth()));
        dialog.updateDate(2021, 11, 31);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("birthday=2021-12-31"), events);

        // a date that does not fit the pattern starts at today
        DatePickDialogFragment bad = new DatePickDialogFragment().newInstance("29.02.2020", "yyyy-MM-dd");
        bad.show(activity.getSupportFragmentManager(), "bad");
        idle();
        // Only the year is compared, which keeps the check stable when today's month or day
        // differs from whatever the fragment computes.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), ((DatePickerDialog) bad.getDialog()).getDatePicker().getYear());
    }

    @Test public void adViewAdvancesLoadsItsImagesAndCloses() throws Exception {
        // Serves the files under stubs/pages over HTTP for the banner images; the finally block
        // stops it even when an assertion fails.
        PageServer server = new PageServer(new File("stubs/pages"), 0, null);
        try {
            AdView adView = new AdView(activity, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.adSpeed, "1000").addAttribute(R.attr.closeAble, "true").build());
            activity.setContentView(adView, new ViewGroup.LayoutParams(400, 200));
            AdView.AdAdapter adapter = new AdView.AdAdapter(activity);
            // Four items are given but one has an empty URL, and the next assertion expects a
            // count of 3, so that item must not become a page.
            adapter.setAdItems(Arrays.asList(ad(server.url("/logo.png")), ad(""), ad(server.url("/logo.png?2")), ad(server.url("/logo.png?3"))));
            adapter.setOnAdClickListener(new AdView.OnAdClickListener() {
                public void OnAdClick(int i) { events.add("ad" + i); }
            });
            adView.setAdapter(adapter);
            assertEquals(3, adapter.getCount());
            ViewPager pager = (ViewPager) adView.findViewById(R.id.viewPaper);
            adView.startMove();
            List<Integer> pages = new ArrayList<Integer>();
            // Moves virtual time forward 100 ms at a time for at most 5000 ms and records the page
            // index each time it changes, stopping after three changes; the expected 1, 2, 0 shows
            // the banner wrapping from the last page back to the first.
            for (int t = 0; t < 5000 && pages.size() < 3; t += 100) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                pager.computeScroll(); // what drawing a frame does; the host draws none
                // Before any change is recorded the reference page is 0, the starting item.
                if (pager.getCurrentItem() != (pages.isEmpty() ? 0 : pages.get(pages.size() - 1))) {
                    pages.add(pager.getCurrentItem());
                }
            }
            assertEquals(Arrays.asList(1, 2, 0), pages);
            shadowOf(Looper.getMainLooper()).idleFor(700, TimeUnit.MILLISECONDS);
            // The image is fetched off the main looper, so this waits in real time, up to 50
            // rounds of 100 ms, idling the looper each round so the loaded drawable can be posted
            // to the view.
            for (int i = 0; i < 50 && !(pager.getChildAt(0) instanceof ImageView && ((ImageView) pager.getChildAt(0)).getDrawable() != null); i++) {
                Thread.sleep(100);
                idle();
            }
            ImageView first = (ImageView) pager.getChildAt(0);
            // The served logo.png is 32 pixels wide, so this proves the bitmap came from the
            // server.
            assertEquals(32, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
            first.performClick();
            // The expected click index is the child's page position: with the pager 400 wide, a
            // child whose left edge is at 400 should report "ad1".
            assertEquals(Arrays.asList("ad" + first.getLeft() / pager.getWidth()), events);

            adView.findViewById(R.id.adCloseBtn).performClick();
            assertEquals(View.GONE, adView.getVisibility());
            // After the close button hides the banner, three more seconds of virtual time must
            // leave the pager on page 0, so closing also stops the auto-advance.
            shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
            assertEquals(0, pager.getCurrentItem());

            // new items replace the pages, and a banner taken off the screen stops moving
            adapter.setAdItems(Arrays.asList(ad(server.url("/logo.png?4")), ad(server.url("/logo.png?5"))));
            events.clear();
            for (int i = 0; i < pager.getChildCount(); i++) pager.getChildAt(i).performClick();
            // The TreeSet sorts the events and drops duplicates, so the check does not depend on
            // child order; it only requires both positions to be reported.
            assertEquals(Arrays.asList("ad0", "ad1"), new ArrayList<String>(new TreeSet<String>(events)));
            assertEquals(2, pager.getChildCount());
            adView.startMove();
            ((ViewGroup) adView.getParent()).removeView(adView);
            shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
            assertEquals(0, pager.getCurrentItem());
        } finally {
            server.stop();
        }
    }

    /**
     * Wraps a URL in an anonymous AdItem; the parameter is final so the anonymous class can
     * capture it.
     */
    private static AdView.AdItem ad(final String url) {
        return new AdView.AdItem() {
            public String getAdUrl() { return url; }
        };
    }

    /**
     * Maps to the "photo" table; id is an auto-increment key, so it can stay null on insert, and
     * data checks how a byte array round-trips.
     */
    @Table(name = "photo")
    public static class Photo {
        @Key(autoIncrease = true) @Column public Integer id;
        @Column public byte[] data;
    }

    /**
     * Exists only to pin TemplateDAO's entity type to Photo and its key type to Integer.
     */
    static class PhotoDao extends TemplateDAO<Photo, Integer> {
        PhotoDao(SQLiteOpenHelper helper) { super(helper); }
    }

    @Test public void daoStoresAndLoadsBytes() {
        PhotoDao dao = new PhotoDao(new SmartDBHelper(activity, "leaf.db", null, 1, new Class<?>[]{Photo.class}));
        Photo photo = new Photo();
        // Includes a zero byte and a byte with the high bit set, so both must survive storage and
        // come back unchanged.
        photo.data = new byte[]{0, 1, (byte) 0xff};
        dao.insert(photo);
        List<Photo> found = dao.find();
        assertEquals(1, found.size());
        assertArrayEquals(photo.data, found.get(0).data);
    }

    /**
     * A JSON body holding non-ASCII text must decode as UTF-8 into exactly the compact JSON text,
     * and a file upload with no parameters and an empty file map must still carry a 10000 ms
     * connect timeout and a 20000 ms socket timeout.
     */
    @Test public void httpHelperRequestsSendUtf8JsonAndUploadsKeepTheirTimeouts() throws Exception {
        HttpRequestBase json = HttpHelper.createPostRequest("http://127.0.0.1/", new JSONObject().put("name", "张三"), null);
        assertEquals("{\"name\":\"张三\"}", EntityUtils.toString(((HttpPost) json).getEntity(), "UTF-8"));
        HttpRequestBase upload = HttpHelper.createPostFileRequest("http://127.0.0.1/", null, new HashMap<String, File>(), null);
        assertEquals(10000, HttpConnectionParams.getConnectionTimeout(upload.getParams()));
        assertEquals(20000, HttpConnectionParams.getSoTimeout(upload.getParams()));
    }

    /**
     * Public and static so the fragment manager can recreate it through its no-argument
     * constructor; it returns a bare FrameLayout as its view.
     */
    public static class Page extends BaseFragment {
        public View onInitView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }
    }

    /**
     * commitNow runs each transaction at once, so no idle() is needed; detach normally destroys a
     * fragment's view, yet the same root object must come back after attach.
     */
    @Test public void fragmentKeepsItsViewAcrossDetachAndAttach() {
        Page page = new Page();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        View root = page.getView();
        assertSame(root, page.getRootView());
        activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        assertSame(root, page.getView());
    }

    /**
     * Three 40×40 buttons share the same margins (left 100, bottom 50), and a plain TextView is
     * added as a fourth child that must get no animation.
     */
    @Test public void popButtonsComeOutFromTheirCornerStaggered() {
        FrameLayout group = new FrameLayout(activity);
        for (int i = 0; i < 3; i++) {
            InOutImageButton button = new InOutImageButton(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(40, 40);
            params.leftMargin = 100;
            params.bottomMargin = 50;
            group.addView(button, params);
        }
        group.addView(new TextView(activity));
        AnimationControlUtils.startAnimations(group, Direction.IN);
        // the stagger counts every child, so with four children the buttons start at 0, 33 and 66 ms
        assertEquals(Arrays.asList(0L, 33L, 66L), offsets(group));
        assertNull(group.getChildAt(3).getAnimation());
        Animation in = group.getChildAt(0).getAnimation();
        assertTrue(in instanceof PopupButtonAnimationSet);
        // At time 0 the IN animation must be fully transparent and translated to the corner.
        Transformation start = transformationAt(in, 0);
        assertEquals(0f, start.getAlpha(), 0.001f);
        float[] m = new float[9];
        start.getMatrix().getValues(m);
        // shrunk to a point at its centre (20, 20) moved by the margins to the corner
        assertEquals(-80f, m[2], 0.001f);
        assertEquals(70f, m[5], 0.001f);

        AnimationControlUtils.startAnimations(group, Direction.OUT);
        // OUT reverses the stagger, so the first button starts last at 100 ms and the third starts
        // at 33 ms.
        assertEquals(Arrays.asList(100L, 66L, 33L), offsets(group));
        Animation out = group.getChildAt(2).getAnimation();
        // fillAfter keeps the final faded state once the animation ends, and alpha must still be 0
        // long after it finishes.
        assertTrue(out.getFillAfter());
        assertEquals(0f, transformationAt(out, 10000).getAlpha(), 0.001f);
    }

    /**
     * Reads only the first three children, the buttons; the TextView has no animation and would
     * throw here.
     */
    private static List<Long> offsets(ViewGroup group) {
        List<Long> offsets = new ArrayList<Long>();
        for (int i = 0; i < 3; i++) offsets.add(group.getChildAt(i).getAnimation().getStartOffset());
        return offsets;
    }

    /**
     * Sets up the animation for a 40×40 view in a 400×400 parent and fixes its start at 0, so time
     * is milliseconds since start; getTransformation then fills t for that moment.
     */
    private static Transformation transformationAt(Animation animation, long time) {
        animation.initialize(40, 40, 400, 400);
        animation.setStartTime(0);
        Transformation t = new Transformation();
        animation.getTransformation(time, t);
        return t;
    }

    @Test public void convertersAndChineseNumerals() throws Throwable {
        DateToString dateToString = new DateToString();
        assertSame(java.util.Date.class, dateToString.getFromCls());
        assertSame(String.class, dateToString.getToCls());
        // GregorianCalendar months are zero-based, so (2020, 1, 29, 13, 5, 9) is 29 February, and
        // the expected text uses 24-hour time.
        assertEquals("2020-02-29 13:05:09", dateToString.doCovert(new GregorianCalendar(2020, 1, 29, 13, 5, 9).getTime()));
        // The long is read as epoch milliseconds, so 5 becomes the Date five milliseconds after
        // the epoch.
        assertEquals(new java.util.Date(5L), new LongToDate().doCovert(5L));
        assertSame(Long.class, new LongToDate().getFromCls());

        assertEquals(Arrays.asList(35L, 123456L, 150000L, 30000000L, 10005L, 1000000000000L, 120000000L),
                Arrays.asList(chn("三十五"), chn("一十二万三千四百五十六"), chn("十五万"), chn("三千万"),
                        chn("一万零五"), chn("一万亿"), chn("一亿二千万")));
    }

    /**
     * The parser's return value is not used; its result is read from what it prints to System.out,
     * which is redirected to a buffer with auto-flush and restored in finally so a thrown error
     * cannot leave output captured.
     */
    private static long chn(String numeral) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            NumberToString.chnNum2Digit(numeral);
        } finally {
            System.setOut(out);
        }
        // Only the last printed line is parsed, so earlier lines the parser prints do not affect
        // the result.
        String[] lines = printed.toString().trim().split("\n");
        return Long.parseLong(lines[lines.length - 1].trim());
    }

    @Test public void qrCodeGoesToTheImageViewAndReadsBack() throws Exception {
        ImageView view = new ImageView(activity);
        CreateQRImageTest qr = new CreateQRImageTest(view);
        // An empty string should leave the view without a drawable.
        qr.createQRImage("");
        assertNull(view.getDrawable());
        qr.createQRImage("http://127.0.0.1/订单/42");
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Copies the 200×200 bitmap's ARGB pixels so ZXing can binarize them and decode the text
        // back, including the non-ASCII path.
        int[] pixels = new int[200 * 200];
        bitmap.getPixels(pixels, 0, 200, 0, 0, 200, 200);
        assertNotNull(bitmap);
        assertEquals("http://127.0.0.1/订单/42", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)))).getText());
    }
}
