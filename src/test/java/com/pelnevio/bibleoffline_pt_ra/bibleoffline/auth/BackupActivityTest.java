package com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    private SharedPreferences options;
    private String uid;

    @Before
    public void signIn() {
        uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@local.example", "").getResult().getUser().getUid();
        options = RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
    }

    private void restoreFromAFreshScreen() throws InterruptedException {
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) backup.findViewById(R.id.profile_last_backup)).getText().toString().startsWith("Último backup:\n"));
        restore(backup);
    }

    private void restore(BackupActivity backup) throws InterruptedException {
        backup.findViewById(R.id.restore_button).performClick();
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue("restore asks first", asked instanceof AlertDialog && asked.isShowing());
        ((AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the restore runs in an AsyncTask on a background thread; it ends by dismissing its progress dialog
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
    }

    @Test
    public void backupUploadsEverySetting_restoreBringsThemBackWithTheirTypes() throws Exception {
        options.edit().putInt("readtotal_01O", 50).putString("cores_01O_1_1", "amarelo")
                .putBoolean("read_01O_1", true).putLong("nt90day_date", 1700000000000L)
                .putStringSet("coresCustom", new HashSet<>(Arrays.asList("#FF0000", "#00FF00"))).commit();
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Último backup:\nnenhum", ((TextView) backup.findViewById(R.id.profile_last_backup)).getText().toString());

        backup.findViewById(R.id.backup_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String saved = new String(FirebaseStorage.getInstance().getReference()
                .child("MySharedPreferences/" + uid + "/MySharedPreferences.txt").getBytes(1 << 20).getResult());
        assertTrue(saved, saved.contains("\"readtotal_01O\":\"50\"") && saved.contains("\"nt90day_date\""));

        options.edit().clear().commit();
        restoreFromAFreshScreen();

        assertEquals(50, options.getInt("readtotal_01O", 0));
        assertEquals("amarelo", options.getString("cores_01O_1_1", null));
        assertTrue(options.getBoolean("read_01O_1", false));
        assertEquals(1700000000000L, options.getLong("nt90day_date", 0));
        assertEquals(new HashSet<>(Arrays.asList("#FF0000", "#00FF00")), options.getStringSet("coresCustom", null));
    }

    @Test
    public void restoreOfABadNumber_writesNothing_andUnknownKeysAreDropped() throws Exception {
        options.edit().putString("readtotal_01O", "muitos").putString("cores_01O_1_1", "azul")
                .putString("chave_desconhecida", "x").commit();
        Robolectric.buildActivity(BackupActivity.class).setup().get().findViewById(R.id.backup_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        options.edit().clear().commit();

        restoreFromAFreshScreen();

        assertFalse(options.contains("cores_01O_1_1"));
        assertFalse(options.contains("chave_desconhecida"));
    }

    @Test
    public void firstBackup_thenRestoreOnTheSameScreen_bringsTheSettingsBack() throws Exception {
        options.edit().putInt("readtotal_01O", 7).commit();
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Último backup:\nnenhum", ((TextView) backup.findViewById(R.id.profile_last_backup)).getText().toString());
        backup.findViewById(R.id.backup_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        options.edit().clear().commit();

        restore(backup);

        assertEquals(7, options.getInt("readtotal_01O", 0));
    }
}
