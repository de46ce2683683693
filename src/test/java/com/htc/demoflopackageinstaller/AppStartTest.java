/*
 * Checks that the dialer secret code broadcast opens the demo activator, which shows its
 * disclaimer first. The test grants the required permissions and builds a demo APK on external
 * storage. It delivers the code through Device.broadcast, resolves the recorded activity start to
 * its class, then builds that activity and reads the latest dialog.
 */
package com.htc.demoflopackageinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void dialerCodeOpensDemoActivatorWithDisclaimer() throws Exception {
        // Every permission in REQUIRED_PERMISSIONS is granted before anything runs, so the path
        // under test is the one where all of them are held.
        shadowOf(Device.app()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        Device.apk(new File(Environment.getExternalStorageDirectory(), "demo/Demo.apk"), "com.htc.demoflo", "com.htc.bg.uid.shared", 1);

        Device.broadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://339999")));

        Intent started = shadowOf(Device.app()).getNextStartedActivity();
        ResolveInfo activity = Device.app().getPackageManager().resolveActivity(started, 0);
        assertEquals(DemoActivator.class.getName(), activity.activityInfo.name);
        Robolectric.buildActivity(DemoActivator.class, started).setup();

        // setup() takes the activity through create, start and resume, so a dialog shown in any of
        // them is the latest one recorded.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Disclaimer", shadowOf(dialog).getTitle().toString());
        assertEquals(Device.app().getString(R.string.disclaimer_page_detail), shadowOf(dialog).getMessage().toString());
        assertEquals("Accept", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
