package com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.storage.FirebaseStorage;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.android.services.MyUploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoginProfileActivityTest {

    private Context app;
    private FirebaseUser user;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        user = FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@local.example", "").getResult().getUser();
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Ana").build());
    }

    private static EditText field(Activity activity, int row) {
        RecyclerView form = activity.findViewById(R.id.recyclerView);
        form.measure(0, 0);
        form.layout(0, 0, 1000, 2000);
        return (EditText) ((LinearLayout) form.findViewHolderForAdapterPosition(row).itemView).getChildAt(1);
    }

    static Object stored(String url, String path) {
        return CourseData.read(url, path);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nameAndEmailSaved_photoUploaded_logout_deleteAccount() throws Exception {
        LoginProfileActivity profile = Robolectric.buildActivity(LoginProfileActivity.class).setup().get();
        assertEquals("Ana", field(profile, 0).getText().toString());
        assertEquals("ana@local.example", field(profile, 1).getText().toString());

        field(profile, 0).setText("Ana Maria");
        field(profile, 1).setText("anamaria@local.example");
        profile.findViewById(R.id.salvar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ana Maria", user.getDisplayName());
        assertEquals("anamaria@local.example", user.getEmail());
        assertEquals("Ana Maria", stored(null, "users/" + user.getUid() + "/username"));

        File photo = new File(app.getCacheDir(), "foto.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        profile.findViewById(R.id.fotoEdit).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyUploadService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(MyUploadService.class, upload).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        String path = "profile/" + user.getUid() + "/foto.jpg";
        assertEquals("gs://local/" + path, user.getPhotoUrl().toString());
        assertEquals(3, FirebaseStorage.getInstance().getReference().child(path).getBytes(100).getResult().length);

        shadowOf(profile).clickMenuItem(R.id.logout);
        confirm();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(profile.isFinishing());

        user = FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@local.example", "").getResult().getUser();
        LoginProfileActivity again = Robolectric.buildActivity(LoginProfileActivity.class).setup().get();
        again.findViewById(R.id.delete_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void professorCode_onlyACampaignKeyGrantsTeacherStatus() {
        LoginProfileActivity profile = Robolectric.buildActivity(LoginProfileActivity.class).setup().get();
        android.content.SharedPreferences options = app.getSharedPreferences("Options", Context.MODE_PRIVATE);

        field(profile, 2).setText("chute");
        assertFalse(options.getBoolean("sal_professor", false));

        field(profile, 2).setText("professor");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(options.getBoolean("sal_professor", false));
        assertEquals(user.getUid(), options.getString("sal_professor_key", null));
        assertEquals(Boolean.TRUE, stored(null, "users/" + user.getUid() + "/professor"));
        assertEquals("professor", stored("https://app-records.example/", "gep/users/" + user.getUid() + "/codigo"));
    }

    @Test
    public void failedPhotoUpload_keepsTheCurrentPhoto() {
        user.updateProfile(new UserProfileChangeRequest.Builder().setPhotoUri(Uri.parse("gs://local/profile/old.jpg")).build());
        LoginProfileActivity profile = Robolectric.buildActivity(LoginProfileActivity.class).setup().get();

        LocalBroadcastManager.getInstance(profile).sendBroadcast(new Intent("upload_error"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gs://local/profile/old.jpg", String.valueOf(user.getPhotoUrl()));
    }
}
