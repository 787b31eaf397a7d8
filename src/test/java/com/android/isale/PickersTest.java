/*
 * Robolectric tests, run with a paused main looper, for four screens: the Bluetooth reader picker,
 * the picture picker with its image viewer, the user picker and the test screen. Each test builds
 * an activity and plays the system's part through shadows: bonded and found devices, broadcasts,
 * and the results of activities it started. It then asserts what the activity shows or hands back
 * as its result. The helpers idle and text come from MainTabsTest.
 */
package com.android.isale;

import static com.android.isale.MainTabsTest.idle;
import static com.android.isale.MainTabsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.isale.entity.UserLoginEntity;
import com.android.isale.test.TestActivity;
import com.valvanex.android.util.HcUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;

/** The reader picker, pictures, user picker, the test screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PickersTest {

    /**
     * Builds a shadow Bluetooth device with a chosen name, address and bond state. This lets a
     * test decide which devices count as paired and which as newly found. The address is what the
     * picker is expected to return.
     */
    private static BluetoothDevice device(String name, String address, int bond) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(bond);
        return d;
    }

    @Test
    public void readerPickerListsPairedAndFoundDevicesOfTheChosenMake() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The SR machine is saved before the activity is built. The found list below is expected
        // to hold SR-F2 but not ST-01, so this choice decides which devices pass.
        HcUtils.saveMachine(MachineListActivity.SR);
        // Bonded devices are set before setup because the paired list is read right after
        // creation. Each row is expected to be the name, a newline, then the address.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(
                device("KT-8000", "00:11:22:33:44:01", BluetoothDevice.BOND_BONDED)));
        DeviceListActivity a = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView paired = (ListView) a.findViewById(R.id.paired_devices);
        assertEquals("KT-8000\n00:11:22:33:44:01", paired.getItemAtPosition(0));

        // The scan button must start discovery. Devices then arrive as ACTION_FOUND broadcasts,
        // one per device, as the adapter would send them.
        a.findViewById(R.id.button_scan).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Three devices: SR-F2, ST-01, and SR-F2 again with the same address. The found list is
        // expected to drop the other make and the repeat, so three in gives one out.
        for (BluetoothDevice d : new BluetoothDevice[]{device("SR-F2", "00:11:22:33:44:02", BluetoothDevice.BOND_NONE),
                device("ST-01", "00:11:22:33:44:03", BluetoothDevice.BOND_NONE),
                device("SR-F2", "00:11:22:33:44:02", BluetoothDevice.BOND_NONE)}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        // The discovery-finished broadcast ends the scan. idle then runs the work held on the
        // paused looper before the list is read.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        ListView found = (ListView) a.findViewById(R.id.new_devices);
        assertEquals(1, found.getCount()); // only the SR make, once
        // Tapping row 0 must end the picker with RESULT_OK and the tapped device's address. The
        // name extra is expected as "SR-F2\n", trailing newline included.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("00:11:22:33:44:02", shadowOf(a).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        assertEquals("SR-F2\n", shadowOf(a).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME));
    }

    @Test
    public void pictureFromCameraOrGalleryIsShown() throws Exception {
        SelectPicDialogActivity a = Robolectric.buildActivity(SelectPicDialogActivity.class).setup().get();
        // The gallery button must start an ACTION_GET_CONTENT request with the return-data extra
        // set to true.
        a.findViewById(R.id.selectlocalPicBtn).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertTrue(gallery.intent.getBooleanExtra("return-data", false));
        // a gallery that answers with only a content URI: no picture to show, the choice stays open
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertTrue(!a.isFinishing());
        a.findViewById(R.id.takePicBtn).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A 160×120 bitmap under the data extra stands for the camera thumbnail. Receiving it must
        // finish the picker and start ShowImageActivity.
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertTrue(a.isFinishing());
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), show.getComponent().getClassName());
        // The started intent feeds a fresh ShowImageActivity. The check 160 × height == 120 ×
        // width holds only for a 4:3 bitmap. For example, 480×360 passes because 160×360 = 120×480
        // = 57600.
        ShowImageActivity shown = Robolectric.buildActivity(ShowImageActivity.class, show).setup().get();
        Bitmap scaled = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals(160 * scaled.getHeight(), 120 * scaled.getWidth()); // scaled to the screen, aspect kept
    }

    @Test
    public void userPickerReturnsTheTappedUser() throws Exception {
        // Two users are built from (atype, aliasType) pairs and passed as the serializable "user"
        // list extra.
        ArrayList<UserLoginEntity> users = new ArrayList<UserLoginEntity>();
        for (String[] u : new String[][]{{"营业员", "zs001"}, {"店长", "zs002"}}) {
            UserLoginEntity e = new UserLoginEntity();
            e.setAtype(u[0]);
            e.setAliasType(u[1]);
            users.add(e);
        }
        UserDialogActivity a = Robolectric.buildActivity(UserDialogActivity.class,
                new Intent().putExtra("user", users)).setup().get();
        ListView list = (ListView) a.findViewById(R.id.userList);
        assertEquals("店长", text(list.getChildAt(1), R.id.aType));
        // Position 1 and id 1 stand for a tap on the second row. The result's "user" extra must be
        // that entry, which is checked by its alias zs002.
        list.performItemClick(list.getChildAt(1), 1, 1);
        UserLoginEntity picked = (UserLoginEntity) shadowOf(a).getResultIntent().getSerializableExtra("user");
        assertEquals("zs002", picked.getAliasType());
    }

    @Test
    public void testScreenOpens() {
        // This is only an opening check: the screen builds, the openmap click runs, and the
        // address field reads empty afterwards.
        TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
        a.findViewById(R.id.openmap).performClick();
        assertEquals("", text(a, R.id.tvaddress));
    }
}
