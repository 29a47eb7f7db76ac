/*
 * Checks the external-storage write permission when the activity is created and, if it is not
 * granted, shows an explanation dialog on the UI thread that leads into the system permission
 * prompt. The dialog text follows the device language. Permission results with request code 999,
 * the code UnityInterface.requestPermission uses, are turned into pipe-separated JSON objects and
 * sent to Unity through UnityInterface.sendUnityMessage. Results with other codes go to the
 * superclass. The static activity field is set in onCreate and read by the dialog callbacks.
 */
package ru.valrerix.permissions;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Holds the most recently created instance; it is null until onCreate runs.
     */
    public static MainActivity activity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before the permission check and the dialog callbacks below, because they
        // read this field rather than this.
        activity = this;


        // Runs on every onCreate, so the dialog can appear again after each recreation while the
        // permission is still missing.
        if (ContextCompat.checkSelfPermission(MainActivity.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // English text is the default and stays in use for any language not matched
                    // below; each branch compares only the language part, so "es" matches whatever
                    // the country.
                    Locale locale = Locale.getDefault();

                    String title = "Permission required";
                    String msg = "Dear users, you are about to see a screen that will ask you to allow games files access permissions on your device. It is highly recommended for correct game performance. Thank you!";
                    String pos = "OK";

                    if (locale != null) {
                        if (locale.getLanguage().equals(new Locale("en").getLanguage())) {
                            title = "Permission required";
                            msg = "Dear users, you are about to see a screen that will ask you to allow games files access permissions on your device. It is highly recommended for correct game performance. Thank you!";
                            pos = "OK";
                        }
                        if (locale.getLanguage().equals(new Locale("es").getLanguage())) {
                            title = "Se necesita des permiso";
                            msg = "Estimado/a usuario/a: A continuación verás una pantalla donde se te solicitará que des permiso al juego para acceder a archivos en tu dispositivo. Te recomendamos encarecidamente que aceptes para que el juego funcione correctamente. ¡Gracias!";
                            pos = "VALE";
                        }
                        // The German and Russian branches leave pos unchanged, so their button
                        // reads "OK".
                        if (locale.getLanguage().equals(new Locale("de").getLanguage())) {
                            title = "Zugriff auf Spieldateien";
                            msg = "Liebe Nutzer, ihr seht gleich einen Bildschirm, auf dem ihr gebeten werdet, den Zugriff auf Spieldateien für euer Gerät zu erlauben. Dies wird nachdrücklich empfohlen, damit das Spiel richtig funktioniert. Vielen Dank!";
                        }
                        if (locale.getLanguage().equals(new Locale("ru").getLanguage())) {
                            title = "Необходимо разрешение доступа";
                            msg = "Уважаемые игроки, сейчас появится окно с сообщением о разрешении доступа к игровым файлам на вашем устройстве. Рекомендуется дать это разрешение для корректной работы игры. Спасибо!";
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.activity);

                    builder.setTitle(title)
                            .setMessage(msg);

                    // The button asks for the permission with request code 1.
                    // onRequestPermissionsResult only handles code 999, so this result goes to the
                    // superclass and is not sent to Unity.
                    builder.setPositiveButton(pos, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);

                            dialog.dismiss();
                        }
                    });

                    // Dismissing the dialog without the button also triggers the request, so the
                    // system prompt appears either way.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ActivityCompat.requestPermissions(MainActivity.activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

        }
    }


    /**
     * Forwards results of requests started by UnityInterface.requestPermission to Unity as one
     * string; all other request codes keep the inherited handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 999 is the request code used by UnityInterface.requestPermission
        if (requestCode == 999) {
            Log.d(this.getClass().getName(), "Permission request result callback...");

            // index keeps each permission paired with the grant result at the same position in
            // grantResults.
            int index = 0;
            StringBuilder permsBuilder = new StringBuilder();

            for (String perm : permissions) {
                // Adds a separator before every entry except the first. For example, two
                // permissions produce
                // {"Permission":"a","RawStatus":0}|{"Permission":"b","RawStatus":-1}, where 0 and
                // -1 are PackageManager's granted and denied values.
                if (permsBuilder.length() > 0)
                    permsBuilder.append("|");

                JSONObject js = new JSONObject();
                try {
                    js.put("Permission", perm);
                    js.put("RawStatus", grantResults[index]);

                    permsBuilder.append(js.toString());
                } catch (JSONException ex){
                    // When building an entry fails, the error is logged and that permission's JSON
                    // is left out, while index still advances.
                    Log.w(this.getClass().getName(), ex.getMessage());
                }

                index += 1;
            }

            // An empty permissions array sends an empty string.
            UnityInterface.sendUnityMessage(UnityInterface.METHOD_PERMISSION_CALLBACK, permsBuilder.toString());
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
