/*
 * Robolectric tests of the static UnityInterface calls against a started MainActivity. Storage is
 * granted before each start so no startup dialog opens. This keeps the latest-dialog lookups and
 * the Unity message log limited to what each test causes. The alert helper is shared by the dialog
 * tests and returns whatever dialog is newest after showAlert.
 */
package ru.valrerix.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valrerix.permissions.MainActivityTest.grant;
import static ru.valrerix.permissions.MainActivityTest.unityMessages;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityInterfaceTest {

    MainActivity activity;

    @Before
    public void startGranted() {
        // Must come before start, since the activity decides at startup whether to prompt.
        grant(MainActivityTest.STORAGE);
        activity = MainActivityTest.start();
    }

    AlertDialog alert(String json) {
        UnityInterface.showAlert(activity, json);
        // Drained so any work showAlert posted has run before the newest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void permissionStatusIsGrantedRationaleOrCanRequest() {
        String camera = Manifest.permission.CAMERA;
        // 2 means neither granted nor needing a rationale; the status drops to 1 once a rationale
        // is due and to 0 once granted, so granted wins over rationale.
        assertEquals(2, UnityInterface.getPermissionStatus(activity, camera));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        assertTrue(UnityInterface.shouldShowRequestPermissionRationale(activity, camera));
        assertEquals(1, UnityInterface.getPermissionStatus(activity, camera));
        grant(camera);
        assertEquals(0, UnityInterface.checkSelfPermission(activity, camera));
        assertEquals(0, UnityInterface.getPermissionStatus(activity, camera));
    }

    @Test
    public void requestPermissionAsksWithCode999() {
        UnityInterface.requestPermission(activity, new String[]{Manifest.permission.CAMERA});
        assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void toastShowsTextForDuration() {
        UnityInterface.showToast(activity, "Saved", Toast.LENGTH_LONG);
        shadowOf(Looper.getMainLooper()).idle();
        // The text and duration given are passed straight to the toast.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void appSettingsOpenThisPackageOutsideHistory() {
        UnityInterface.gotoAppSettings(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names this app's own package.
        assertEquals("package:norules.survival.battlegrounds", intent.getDataString());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        // Masking lets the intent carry further flags while still requiring all three.
        assertEquals(flags, intent.getFlags() & flags);
    }

    @Test
    public void alertButtonsAndCancelEachReportOnce() {
        String both = "{\"title\":\"Rate\",\"message\":\"Like it?\",\"pos_btn_label\":\"Yes\",\"neg_btn_label\":\"No\"}";
        AlertDialog dialog = alert(both);
        assertEquals("Rate", shadowOf(dialog).getTitle().toString());
        assertEquals("Like it?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each call opens a fresh dialog; the negative button and cancel both report negative, and
        // no dialog reports twice.
        alert(both).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        alert(both).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("AndroidBuddy.AlertCallback: positive", "AndroidBuddy.AlertCallback: negative",
                "AndroidBuddy.AlertCallback: negative"), unityMessages());

        // An empty negative label leaves the negative button hidden while the positive one stays
        // visible.
        dialog = alert("{\"title\":\"t\",\"message\":\"m\",\"pos_btn_label\":\"OK\",\"neg_btn_label\":\"\"}");
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void alertWithMissingKeyShowsAndSendsNothing() {
        alert("{\"title\":\"t\",\"message\":\"m\",\"pos_btn_label\":\"OK\"}");
        // No dialog at all was shown, since storage was granted and the JSON lacks neg_btn_label.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertTrue(unityMessages().isEmpty());
    }
}
