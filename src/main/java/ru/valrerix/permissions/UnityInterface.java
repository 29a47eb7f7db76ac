/*
 * Static helpers that wrap Android permission checks, toasts, the app-settings screen and
 * configurable dialogs, and report back to Unity by sending messages to the "AndroidBuddy" game
 * object. requestPermission uses request code 999, which MainActivity.onRequestPermissionsResult
 * recognises and answers through METHOD_PERMISSION_CALLBACK. showToast and showAlert post their
 * work to the activity's UI thread. showAlert reports the user's choice through
 * METHOD_ALERT_CALLBACK as "positive" or "negative".
 */
package ru.valrerix.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityInterface {

    public static final String NOTIF_EXTRA_ICON_RESOURCE_NAME = "NENotifIconResouceName";
    public static final String NOTIF_EXTRA_SOUND_RESOURCE_NAME = "NENotifSoundResouceName";
    /**
     * UnitySendMessage calls a method by name on the receiving object, so these strings must match
     * the method names used there.
     */
    public static final String METHOD_PERMISSION_CALLBACK = "AndroidPermissionCallback";
    public static final String METHOD_ALERT_CALLBACK = "AlertCallback";
    public static final String METHOD_GCM_REGISTRATION_COMPLETE = "GCMRegistrationCallback";

    /**
     * Status codes returned by getPermissionStatus: 0 means granted, 1 means a rationale should be
     * shown, and 2 means the permission can be requested.
     */
    public static final int PERMISSION_RESPONSE_GRANTED = 0;
    private static final int PERMISSION_RESPONSE_PROVIDE_RATIONALE = 1;
    private static final int PERMISSION_RESPONSE_CAN_REQUEST = 2;


    /**
     * The message reaches Unity as a single string argument.
     */
    public static void sendUnityMessage(String method, String text) {
        UnityPlayer.UnitySendMessage("AndroidBuddy", method, text);
    }

    /**
     * Returns the raw PackageManager value (0 granted, -1 denied), not the codes used by
     * getPermissionStatus.
     */
    public static int checkSelfPermission(Activity act, String permission) {
        return ContextCompat.checkSelfPermission(act, permission);
    }


    public static boolean shouldShowRequestPermissionRationale(Activity act, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(act, permission);
    }

    /**
     * The grant check comes first, so the rationale check is consulted only for a permission that
     * is not granted. When it returns false, the result is 2.
     */
    public static int getPermissionStatus(Activity act, String permission) {
        if (ContextCompat.checkSelfPermission(act, permission) == PackageManager.PERMISSION_GRANTED)
            return PERMISSION_RESPONSE_GRANTED;
        else if (ActivityCompat.shouldShowRequestPermissionRationale(act, permission))
            return PERMISSION_RESPONSE_PROVIDE_RATIONALE;
        else
            return PERMISSION_RESPONSE_CAN_REQUEST;
    }


    /**
     * 999 must match the code checked in MainActivity.onRequestPermissionsResult. The result is
     * delivered to act, so it is forwarded to Unity only when act is that activity.
     */
    public static void requestPermission(Activity act, String[] permissions) {
        Log.d(UnityInterface.class.getName(), "Starting permission request for " + Arrays.toString(permissions));
        ActivityCompat.requestPermissions(act, permissions, 999);
    }

    /**
     * duration is passed straight to Toast.makeText, which expects Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void showToast(final Activity act, final String text, final int duration) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(act, text, duration);
                toast.show();
            }
        });
    }

    /**
     * Opens the system details screen for this app, using a "package:<name>" URI.
     */
    public static void gotoAppSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no-history the settings screen is removed once the user leaves it, and with
        // exclude-from-recents it does not appear in the recent-apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }


    /**
     * jsonConfig needs the keys title, message, pos_btn_label and neg_btn_label. getString throws
     * JSONException for a missing key, which is caught below, and then no dialog is shown.
     */
    public static void showAlert(final Activity activity, final String jsonConfig) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject config = new JSONObject(jsonConfig);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle(config.getString("title"))
                            .setMessage(config.getString("message"));

                    // An empty label leaves that button out. For example,
                    // {"title":"T","message":"M","pos_btn_label":"Yes","neg_btn_label":""} shows
                    // only a "Yes" button.
                    if (config.getString("pos_btn_label") != null && !config.getString("pos_btn_label").isEmpty())  {
                        builder.setPositiveButton(config.getString("pos_btn_label"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendUnityMessage(METHOD_ALERT_CALLBACK, "positive");
                                dialog.dismiss();
                            }
                        });
                    }

                    if (config.getString("neg_btn_label") != null && !config.getString("neg_btn_label").isEmpty())  {
                        builder.setNegativeButton(config.getString("neg_btn_label"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendUnityMessage(METHOD_ALERT_CALLBACK, "negative");
                                dialog.dismiss();
                            }
                        });
                    }

                    // A cancel is reported as "negative", the same message the negative button
                    // sends, so Unity cannot tell the two apart.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                                sendUnityMessage(METHOD_ALERT_CALLBACK, "negative");
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (JSONException ex) {
                    Log.d(getClass().getCanonicalName(), "Could not show rating dialog: " + ex.toString());
                }
            }
        });
    }
}
