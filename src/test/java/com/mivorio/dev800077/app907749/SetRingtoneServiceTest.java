/*
 * Runs SetRingtoneService synchronously on an asset and checks the outcome. A found asset becomes
 * a ringtone through the media store and a success broadcast is sent. A missing asset leaves no
 * default and sends an error broadcast carrying a message. setAsSound registers a local receiver,
 * builds the intent from the P-prefixed extras and idles the main looper, so broadcasts reach
 * received before the assertions.
 */
package com.mivorio.dev800077.app907749;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action names and extra names.
     */
    private static final String P = "com.mivorio.dev800077.app907749.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every RINGTONE_SET or ERROR broadcast, in the order it arrived.
     */
    private final List<Intent> received = new ArrayList<>();

    private void setAsSound(String asset, int type) {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(asset, "Chime", "", AudioItem.Source.ASSET))
                .putExtra(P + "AUDIO_FOLDER", "Audio574448")
                .putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs onHandleIntent on this thread, so the service's work is finished when
        // it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so received holds them only
        // after this idle.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void assetBecomesTheRingtone() throws Exception {
        setAsSound("chime.ogg", RingtoneManager.TYPE_RINGTONE);

        // The default ringtone points at a media row marked as a ringtone and not as an alarm,
        // stored under the Ringtones directory.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        assertEquals(0, row.getInt(1));
        assertTrue(row.getString(2).startsWith(Environment.DIRECTORY_RINGTONES));
        row.close();
        // The asset is read from the folder given as AUDIO_FOLDER, and the stored copy must match
        // it byte for byte.
        try (InputStream asset = app.getAssets().open("Audio574448/chime.ogg");
             InputStream copy = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // Exactly one broadcast arrives, and it is the success one.
        assertEquals(1, received.size());
        assertEquals(P + "RINGTONE_SET", received.get(0).getAction());
    }

    @Test
    public void missingAssetIsAnError() {
        setAsSound("missing.ogg", RingtoneManager.TYPE_ALARM);

        // A failed copy leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(P + "ERROR", received.get(0).getAction());
        assertNotNull(received.get(0).getStringExtra("com.mivorio.dev800077.app907749.extra.ERROR_MESSAGE"));
    }
}
