package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.firebase.ui.auth.StandInSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SalIntroActivityTest {

    private static Intent signInThroughTheIntro(SalIntroActivity intro) {
        intro.findViewById(R.id.registerButton).performClick();
        Intent signIn = shadowOf(intro).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(StandInSignInActivity.class,
                new Intent(signIn).putExtra(StandInSignInActivity.EXTRA_EMAIL, "paulo@local.example")).setup().get();
        shadowOf(intro).receiveResult(signIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        for (int i = 0; i < 100 && shadowOf(intro).peekNextStartedActivity() == null && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(intro).getNextStartedActivity();
    }

    /** The signed-in user's node, once the intro has written it. */
    private static Map<?, ?> storedUser() throws InterruptedException {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> user = null;
        for (int i = 0; i < 100 && user == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            user = (Map<?, ?>) CourseData.read(null, "users/" + uid);
        }
        return user;
    }

    @Test
    public void signIn_opensTheQualificationForm() throws Exception {
        CourseData.deviceHasPushToken("fcm-token-of-this-device-0001");
        SalIntroActivity intro = Robolectric.buildActivity(SalIntroActivity.class).setup().get();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        Intent next = signInThroughTheIntro(intro);

        assertEquals(SalFormActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("paulo@local.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void signIn_registersTheDeviceToken() throws Exception {
        CourseData.deviceHasPushToken("fcm-token-of-this-device-0001");
        SalIntroActivity intro = Robolectric.buildActivity(SalIntroActivity.class).setup().get();
        signInThroughTheIntro(intro);
        Map<?, ?> user = storedUser();
        assertEquals("paulo", user.get("username"));
        assertEquals("paulo@local.example", user.get("email"));
        assertEquals("fcm-token-of-this-device-0001", user.get("tokenid"));
        assertEquals("true", ((Map<?, ?>) user.get("notificationTokens")).get("fcm-token-of-this-device-0001"));
        assertEquals("acf", user.get("version"));
        assertEquals("true", ((Map<?, ?>) user.get("versions")).get("acf"));
        assertEquals("android", user.get("os"));
    }

    @Test
    public void signedInUser_isRoutedByTheStoredQualification() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("paulo@local.example", "");
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putInt("salqualificado", 2).commit();
        SalIntroActivity intro = Robolectric.buildActivity(SalIntroActivity.class).setup().get();

        intro.findViewById(R.id.nextFrame).performClick();

        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(LeadNEvanActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("naoevan", next.getStringExtra("tipo"));
    }

    @Test
    public void signIn_withoutAPushToken_stillRegistersTheUser() throws Exception {
        // No token stored: the token task fails, as offline
        SalIntroActivity intro = Robolectric.buildActivity(SalIntroActivity.class).setup().get();
        signInThroughTheIntro(intro);
        Map<?, ?> user = storedUser();
        assertEquals("paulo@local.example", user.get("email"));
        assertEquals("android", user.get("os"));
        assertNull(user.get("tokenid"));
    }
}
