/*
 * Robolectric tests, with a paused main looper, for app start and the HTTPS scheme. The first test
 * walks splash → TestLoginActivity (the permission gate) → LoginActivity. Each started intent is
 * built into the next activity, the way the system would. The last test takes the gate's refusal
 * path into the EasyPermissions settings dialog. The middle test checks the hostname verifier that
 * HttpsUtil's scheme carries.
 */
package com.android.isale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.isale.common.HttpsUtil;
import com.android.isale.common.ShApplication;
import com.android.isale.common.ShUtil;
import com.android.isale.domain.LocalUserDomain;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.SSLException;

/** The app starts through splash and permission gate to the login screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {

    @Test
    public void splashThenPermissionGateThenLoginWithLastUser() {
        // The test needs ShApplication to be the running application. It then stores a last user,
        // account zs001, which the login screen is expected to prefill.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ShApplication);
        LocalUserDomain user = new LocalUserDomain();
        user.setAccount("zs001");
        user.setLastLoginDate(new Date());
        assertTrue(ShUtil.updateNowUser(user));

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Under the paused looper nothing starts at once, so the splash has not moved on yet.
        assertEquals(null, shadowOf(start).getNextStartedActivity());
        // Advancing looper time by 1000 ms releases the splash delay. The splash must then have
        // started the gate and be finishing, so its delay has to be at most one second.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent gate = shadowOf(start).getNextStartedActivity();
        assertEquals(TestLoginActivity.class.getName(), gate.getComponent().getClassName());
        assertTrue(start.isFinishing());

        TestLoginActivity test = Robolectric.buildActivity(TestLoginActivity.class, gate).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(test).getLastRequestedPermission();
        // The gate is expected to request eight permissions in one call. Granting them in the
        // shadow application and then calling onRequestPermissionsResult with all-granted codes
        // replays what the system does after its dialog.
        assertEquals(8, request.requestedPermissions.length);
        shadowOf(test.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        test.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        // After a full grant, the gate must start LoginActivity for a result. That intent is built
        // directly here.
        Intent login = shadowOf(test).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        IsaleTestSupport.timerService();
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertNotNull(loginActivity.findViewById(R.id.login_btn));
        // The account field must show zs001, the user saved at the start of the test.
        assertEquals("zs001", ((EditText) loginActivity.findViewById(R.id.account)).getText().toString());
    }

    @Test
    public void httpsSchemeAcceptsOnlyTheHostsOfServerCer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The certificate is read from the server.cer asset. The verifier comes from the socket
        // factory of the scheme HttpsUtil builds, and the cast expects an Apache SSLSocketFactory.
        X509Certificate cer = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(app.getAssets().open("server.cer"));
        X509HostnameVerifier verifier = ((SSLSocketFactory) HttpsUtil.getHttpsCerScheme(app)
                .getSocketFactory()).getHostnameVerifier();
        verifier.verify("127.0.0.1", cer);
        try {
            verifier.verify("www.example.org", cer);
            fail("a host the certificate does not name");
        } catch (SSLException expected) {
        }
    }

    @Test
    public void deniedPermissionsOpenTheSettingsDialog() {
        TestLoginActivity test = Robolectric.buildActivity(TestLoginActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(test).getLastRequestedPermission();
        // Every requested permission is denied. The gate must toast a message starting with the
        // CAMERA refusal and start the settings request for a result.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        test.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已拒绝权限android.permission.CAMERA"));

        Intent settings = shadowOf(test).getNextStartedActivityForResult().intent;
        // The settings intent is built into AppSettingsDialogHolderActivity, which shows the
        // dialog. Its message must start with the CAMERA text, and the gate must stay open.
        Robolectric.buildActivity(AppSettingsDialogHolderActivity.class, settings).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.startsWith("此功能需要android.permission.CAMERA"));
        assertTrue(!test.isFinishing());
    }
}
