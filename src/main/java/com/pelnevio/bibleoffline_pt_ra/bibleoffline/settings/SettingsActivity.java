/*
 * Hosts the app's preference screen and mirrors each bound setting into a separate "Options"
 * SharedPreferences file, while the framework keeps the NEW_* widget values in the default
 * preferences. The activity, its GeneralPreferenceFragment and one static change listener share
 * three static fields: prefs, editor and backupManager. Each of them re-creates these fields
 * before use, and every write is followed by commit and a BackupManager.dataChanged call. On first
 * run the fragment copies legacy values from "Options" into the NEW_* keys before inflating the
 * preference XML, so the widgets start in the old state. The fragment also manages a banner ad,
 * Play Billing purchase queries and Firebase Messaging topic subscriptions.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.CustomListPreference;
import com.pelnevio.bibleoffline_pt_ra.android.resources.SeekBarPreference;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import utils.BibleUtils;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import compat.AppCompatPreferenceActivity;

import java.util.List;
import java.util.Locale;

public class SettingsActivity extends AppCompatPreferenceActivity {


    /**
     * One listener shared by every preference passed to bindPreference. It first branches on the
     * key string to write the legacy "Options" value. It then branches on the preference type to
     * refresh the summary. It returns true in every case, so the framework also stores newValue
     * under the NEW_* key in the default preferences.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {


        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The font, spacing and list branches parse this string. The toggle branches cast
            // newValue to Boolean instead, so each toggle key must be bound to a two-state
            // preference, or the cast throws ClassCastException.
            String stringValue = newValue.toString();

            // The statics are rebuilt from this preference's context, so the handler does not
            // depend on the activity or fragment having set them first.
            setBackupManager(new BackupManager(preference.getContext()));
            setPrefs(preference.getContext().getSharedPreferences("Options", MODE_PRIVATE));
            setEditor(getPrefs().edit());
            SharedPreferences.Editor editor2;
            // prefs2 is the default preferences file that holds the NEW_* widget values. Only the
            // push-hour list branch below reads it.
            SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
            editor2 = prefs2.edit();

            // Turning NEW_modo on forces "modo" to 1. Turning it off restores the value kept in
            // "modo2", which defaults to 0. Example: with modo2 = 3, switching off sets modo to 3.
            if (preference.getKey().contentEquals("NEW_modo")) {
                Log.v("SettingsActivity", "TAG Antigo = " + getPrefs().getInt("modo", 0));
                if ((Boolean) newValue == true) {
                    Log.v("SettingsActivity", "Sou true");
                    getEditor().putInt("modo", 1);
                } else {
                    Log.v("SettingsActivity", "Sou false");
                    int savedmode = getPrefs().getInt("modo2", 0);
                    getEditor().putInt("modo", savedmode);
                }
                // commit writes synchronously, so the restart below and any later reads of
                // "Options" see the new mode.
                getEditor().commit();
                // dataChanged asks the Android backup service to schedule a backup of the app's
                // data. Every write in this listener ends with the same commit and dataChanged
                // pair.
                getBackupManager().dataChanged();

                // Both menu layouts ("escolheumenu") open YourAppMainActivity.
                Intent intent = new Intent(preference.getContext(), YourAppMainActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the existing back stack, including this
                // settings screen, before the main activity opens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                preference.getContext().startActivity(intent);
            }

            // The sort, power, full, rtitulos and rfab toggles all follow one mapping: true
            // becomes 1 and false becomes 0, stored in "Options" under the key without the NEW_
            // prefix.
            if (preference.getKey().contentEquals("NEW_sort")) {
                Log.v("SettingsActivity", "TAG Antigo = " + getPrefs().getInt("sort", 0));
                if ((Boolean) newValue == true) {
                    Log.v("SettingsActivity", "Sou true");
                    getEditor().putInt("sort", 1);
                } else {
                    Log.v("SettingsActivity", "Sou false");
                    getEditor().putInt("sort", 0);
                }
                getEditor().commit();
                getBackupManager().dataChanged();
                Log.v("SettingsActivity", "TAG Novo = " + getPrefs().getInt("sort", 0));
            }

            if (preference.getKey().contentEquals("NEW_power")) {
                Log.v("SettingsActivity", "TAG Antigo = " + getPrefs().getInt("power", 0));
                if ((Boolean) newValue == true) {
                    Log.v("SettingsActivity", "Sou true");
                    getEditor().putInt("power", 1);
                } else {
                    Log.v("SettingsActivity", "Sou false");
                    getEditor().putInt("power", 0);
                }
                getEditor().commit();
                getBackupManager().dataChanged();
                Log.v("SettingsActivity", "TAG Novo = " + getPrefs().getInt("power", 0));
            }

            if (preference.getKey().contentEquals("NEW_full")) {
                Log.v("SettingsActivity", "TAG Antigo = " + getPrefs().getInt("full", 0));
                if ((Boolean) newValue == true) {
                    Log.v("SettingsActivity", "Sou true");
                    getEditor().putInt("full", 1);
                } else {
                    Log.v("SettingsActivity", "Sou false");
                    getEditor().putInt("full", 0);
                }
                getEditor().commit();
                getBackupManager().dataChanged();
                Log.v("SettingsActivity", "TAG Novo = " + getPrefs().getInt("full", 0));
            }

            // Turning on the daily verse push cancels any pending schedule and then schedules a
            // push at the hour BibleUtils.toPushHour returns for NEW_verseday_times. That value is
            // read as a string defaulting to "14" and parsed with Integer.valueOf, which throws
            // NumberFormatException if the stored text is not numeric. Turning it off only
            // cancels.
            if (preference.getKey().contentEquals("NEW_pushdayF")) {
                Log.v("SettingsActivity", "TAG Antigo = " + getPrefs().getInt("pushdayF", 0));
                if ((Boolean) newValue == true) {
                    Log.v("SettingsActivity", "Sou true");
                    BibleUtils.cancelPush();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                    BibleUtils.schedulePush(BibleUtils.toPushHour(Integer.valueOf(prefs.getString("NEW_verseday_times", "14"))));
                    getEditor().putInt("pushdayF", 1);
                } else {
                    Log.v("SettingsActivity", "Sou false");
                    BibleUtils.cancelPush();
                    getEditor().putInt("pushdayF", 0);
                }
                getEditor().commit();
                getBackupManager().dataChanged();
                Log.v("SettingsActivity", "TAG Novo = " + getPrefs().getInt("pushdayF", 0));
            }


            // Topic prefix comes from the device language. Any language code containing "pt" gives
            // "pt", any other gives "en", and an exception falls back to "pt". Example: "pt" gives
            // pt, while "es" gives en. It is computed on every change, including for non-push
            // keys.
            String topico;
            try {
                if (Locale.getDefault().getLanguage() != null && !Locale.getDefault().getLanguage().contains("pt")) {
                    topico = "en";
                } else {
                    topico = "pt";
                }
            } catch (Exception e) {
                topico = "pt";
            }


            // All five topic toggles (plano, data, domingo, news, blog) follow one pattern.
            // Turning one on subscribes to the topic for the current language and unsubscribes
            // from the other language's topic. Turning it off unsubscribes from both. The matching
            // int flag in "Options" records 1 or 0.
            if (preference.getKey().contentEquals("NEW_pushplanoF")) {
                Log.v("SettingsActivity", "TAG Antigo pushplano = " + getPrefs().getInt("pushplanoF", 0));
                if ((Boolean) newValue == true) {
                    Log.v("SettingsActivity", "Sou true");
                    if (topico.contentEquals("pt")) {
                        FirebaseMessaging.getInstance().subscribeToTopic("PTplano");
                        // descadastrar o outro topico em ingles
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("ENplano");
                    } else {
                        FirebaseMessaging.getInstance().subscribeToTopic("ENplano");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("PTplano");
                    }
                    getEditor().putInt("pushplanoF", 1);
                } else {
                    Log.v("SettingsActivity", "Sou false");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("PTplano");
                    // descadastrar o outro topico em ingles
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("ENplano");
                    getEditor().putInt("pushplanoF", 0);
                }
                getEditor().commit();
                getBackupManager().dataChanged();
                Log.v("SettingsActivity", "TAG Novo = " + getPrefs().getInt("pushplanoF", 0));
            }
            // Same subscribe and unsubscribe pattern for the PTdata and ENdata pair, recorded as
            // "pushdataF".
            if (preference.getKey().contentEquals("NEW_pushdataF")) {
                Log.v("SettingsActivity", "TAG Antigo pushdata = " + getPrefs().getInt("pushdataF", 0));
                if ((Boolean) newValue == true) {
                    Log.v("SettingsActivity", "Sou true");
                    if (topico.contentEquals("pt")) {
                        FirebaseMessaging.getInstance().subscribeToTopic("PTdata");
                        // descadastrar o outro topico em ingles
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("ENdata");
                    } else {
                        FirebaseMessaging.getInstance().subscribeToTopic("ENdata");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("PTdata");
                    }
                    getEditor().putInt("pushdataF", 1);
                } else {
                    Log.v("SettingsActivity", "Sou false");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("PTdata");
                    // descadastrar o outro topico em ingles
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("ENdata");
                    getEditor().putInt("pushdataF", 0);
                }
                getEditor().commit();
                getBackupManager().dataChanged();
                Log.v("SettingsActivity", "TAG Novo = " + getPrefs().getInt("pushdataF", 0));
            }
            // Same pattern for the domingo topics, recorded as "pushdomingoF".
            if (preference.getKey().contentEquals("NEW_pushdomingoF")) {
                Log.v("SettingsActivity", "TAG Antigo pushdomingo = " + getPrefs().getInt("pushdomingoF", 0));
                if ((Boolean) newValue == true) {
                    Log.v("SettingsActivity", "Sou true");
                    if (topico.contentEquals("pt")) {
                        FirebaseMessaging.getInstance().subscribeToTopic("PTdomingo");
                        // descadastrar o outro topico em ingles
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("ENdomingo");
                    } else {
                        FirebaseMessaging.getInstance().subscribeToTopic("ENdomingo");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("PTdomingo");
                    }
                    getEditor().putInt("pushdomingoF", 1);
                } else {
                    Log.v("SettingsActivity", "Sou false");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("PTdomingo");
                    // descadastrar o outro topico em ingles
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("ENdomingo");
                    getEditor().putInt("pushdomingoF", 0);
                }
                getEditor().commit();
                getBackupManager().dataChanged();
                Log.v("SettingsActivity", "TAG Novo = " + getPrefs().getInt("pushdomingoF", 0));
            }

            // Same pattern for the news topics, recorded as "pushnewsF".
            if (preference.getKey().contentEquals("NEW_pushnewsF")) {
                Log.v("SettingsActivity", "TAG Antigo pushnews = " + getPrefs().getInt("NEW_pushnewsF", 0));
                if ((Boolean) newValue == true) {
                    Log.v("SettingsActivity", "Sou true");
                    if (topico.contentEquals("pt")) {
                        FirebaseMessaging.getInstance().subscribeToTopic("PTnews");
                        // descadastrar o outro topico em ingles
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("ENnews");
                    } else {
                        FirebaseMessaging.getInstance().subscribeToTopic("ENnews");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("PTnews");
                    }
                    getEditor().putInt("pushnewsF", 1);
                } else {
                    Log.v("SettingsActivity", "Sou false");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("PTnews");
                    // descadastrar o outro topico em ingles
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("ENnews");
                    getEditor().putInt("pushnewsF", 0);
                }
                getEditor().commit();
                getBackupManager().dataChanged();
                Log.v("SettingsActivity", "TAG Novo = " + getPrefs().getInt("pushnewsF", 0));
            }

            // Same pattern for the blog topics, recorded as "pushblogF".
            if (preference.getKey().contentEquals("NEW_pushblogF")) {
                Log.v("SettingsActivity", "TAG Antigo pushblog = " + getPrefs().getInt("NEW_pushblogF", 0));
                if ((Boolean) newValue == true) {
                    Log.v("SettingsActivity", "Sou true");
                    if (topico.contentEquals("pt")) {
                        FirebaseMessaging.getInstance().subscribeToTopic("PTblog");
                        // descadastrar o outro topico em ingles
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("ENblog");
                    } else {
                        FirebaseMessaging.getInstance().subscribeToTopic("ENblog");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("PTblog");
                    }
                    getEditor().putInt("pushblogF", 1);
                } else {
                    Log.v("SettingsActivity", "Sou false");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("PTblog");
                    // descadastrar o outro topico em ingles
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("ENblog");
                    getEditor().putInt("pushblogF", 0);
                }
                getEditor().commit();
                getBackupManager().dataChanged();
                Log.v("SettingsActivity", "TAG Novo = " + getPrefs().getInt("pushblogF", 0));
            }


            // rtitulos uses the same 1/0 mapping as the sort and power toggles.
            if (preference.getKey().contentEquals("NEW_rtitulos")) {
                Log.v("SettingsActivity", "TAG Antigo = " + getPrefs().getInt("rtitulos", 0));
                if ((Boolean) newValue == true) {
                    Log.v("SettingsActivity", "Sou true");
                    getEditor().putInt("rtitulos", 1);
                } else {
                    Log.v("SettingsActivity", "Sou false");
                    getEditor().putInt("rtitulos", 0);
                }
                getEditor().commit();
                getBackupManager().dataChanged();
                Log.v("SettingsActivity", "TAG Novo = " + getPrefs().getInt("rtitulos", 0));
            }
            // The red-letter and reels toggles store real booleans instead of 1/0 ints. Their
            // legacy default is true, which matches the migration in onCreate.
            if (preference.getKey().contentEquals("NEW_rjesus")) {
                boolean teste2 = getPrefs().getBoolean("jesus_red", true);
                if ((Boolean) newValue == true) {
                    Log.v("SettingsActivity", "Sou true");
                    getEditor().putBoolean("jesus_red", true);
                } else {
                    Log.v("SettingsActivity", "Sou false");
                    getEditor().putBoolean("jesus_red", false);
                }

                getEditor().commit();
                getBackupManager().dataChanged();
            }
            if (preference.getKey().contentEquals("NEW_rreels")) {
                boolean teste2 = getPrefs().getBoolean("rreels", true);
                if ((Boolean) newValue == true) {
                    Log.v("SettingsActivity", "Sou true");
                    getEditor().putBoolean("rreels", true);
                } else {
                    Log.v("SettingsActivity", "Sou false");
                    getEditor().putBoolean("rreels", false);
                }

                getEditor().commit();
                getBackupManager().dataChanged();
            }
            // rfab follows the 1/0 int mapping again.
            if (preference.getKey().contentEquals("NEW_rfab")) {
                Log.v("SettingsActivity", "TAG Antigo = " + getPrefs().getInt("rfab", 0));
                if ((Boolean) newValue == true) {
                    Log.v("SettingsActivity", "Sou true");
                    getEditor().putInt("rfab", 1);
                } else {
                    Log.v("SettingsActivity", "Sou false");
                    getEditor().putInt("rfab", 0);
                }

                getEditor().commit();
                getBackupManager().dataChanged();
                Log.v("SettingsActivity", "TAG Novo = " + getPrefs().getInt("rfab", 0));
            }
            // The summary shows the chosen size, and "fonte" is stored as a float parsed by
            // Float.valueOf. Example: newValue 20 gives the summary "<fontem text>: 20" and fonte
            // = 20.0.
            if (preference.getKey().contentEquals("NEW_fonte")) {
                preference.setSummary(preference.getContext().getString(R.string.fontem) + ": " + stringValue);
                Log.v("SettingsActivity", "TAG Mudando Fonte = " + stringValue);
                getEditor().putFloat("fonte", Float.valueOf(stringValue));
                getEditor().commit();
                getBackupManager().dataChanged();
            }
            // Spacing is stored as an int. Integer.valueOf throws NumberFormatException on a
            // decimal string such as "2.5".
            if (preference.getKey().contentEquals("NEW_espac")) {
                preference.setSummary(preference.getContext().getString(R.string.config_espac_m) + ": " + stringValue);
                Log.v("SettingsActivity", "TAG Mudando Espaço = " + stringValue);
                getEditor().putInt("espac", Integer.valueOf(stringValue));
                getEditor().commit();
                getBackupManager().dataChanged();
            }

            // Type-based second pass. List preferences get the label of the chosen entry as their
            // summary. The font type and speed are also saved here, because the key blocks above
            // do not handle them.
            if (preference instanceof ListPreference) {
                Log.v("SettingsActivity", "Entrei na ListPreference");
                ListPreference listPreference = (ListPreference) preference;
                if (preference.getKey().contentEquals("NEW_fonte_tipo")) {
                    // findIndexOfValue returns -1 when the value is not among the entry values;
                    // the summary is then cleared and nothing is written. Otherwise the index is
                    // stored, not the value. The migration in onCreate writes
                    // String.valueOf(fonte_tipo) back as the value, so the round trip holds only
                    // when each entry's value is its own index.
                    int modoescolhido2 = listPreference.findIndexOfValue(stringValue);
                    preference.setSummary(
                            modoescolhido2 >= 0
                                    ? listPreference.getEntries()[modoescolhido2]
                                    : null);
                    if (modoescolhido2 >= 0) {
                        getEditor().putInt("fonte_tipo", modoescolhido2);
                        getEditor().commit();
                        getBackupManager().dataChanged();
                    }
                } else if (preference.getKey().contentEquals("NEW_speed_tipo")) {
                    Log.v("SettingsActivity", "Entrei na Speed " + newValue);
                    int modoescolhido2 = listPreference.findIndexOfValue(stringValue);
                    preference.setSummary(
                            modoescolhido2 >= 0
                                    ? listPreference.getEntries()[modoescolhido2]
                                    : null);
                    if (modoescolhido2 >= 0) {
                        // Speed stores the chosen value itself as a float, not its index.
                        // Float.parseFloat throws NumberFormatException if an entry value is not
                        // numeric.
                        getEditor().putFloat("speed_tipo", Float.parseFloat(newValue.toString()));
                        getEditor().commit();
                        getBackupManager().dataChanged();
                    }
                } else {
                    // This branch serves the other bound list, NEW_verseday_times. Its index goes
                    // through toPushHour, and the push is rescheduled only while NEW_pushdayF is
                    // on. The NEW_pushdayF branch above parses the stored value instead of using
                    // an index, so both give the same hour only when each entry value equals its
                    // index.
                    int apos3 = listPreference.findIndexOfValue(stringValue);
                    int aposbox = BibleUtils.toPushHour(apos3);
                    Log.v("SettingsActivity", "No push horario " + apos3 + " " + BibleUtils.toPushHour(apos3));
                    // The framework saves the new list value only after this listener returns
                    // true. That is why the hour is taken from newValue while prefs2 is used just
                    // for the switch state.
                    if (prefs2.getBoolean("NEW_pushdayF", false)) {
                        BibleUtils.cancelPush();
                        BibleUtils.schedulePush(BibleUtils.toPushHour(apos3));
                    }
                    preference.setSummary(
                            apos3 >= 0
                                    ? listPreference.getEntries()[apos3]
                                    : null);
                }
            } else if (preference instanceof RingtonePreference) {
                // An empty ringtone value means silent. An unparsable or unknown URI gives a null
                // Ringtone and an empty summary.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        preference.setSummary(null);
                    } else {
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else if (preference instanceof CustomListPreference) {
                // For this type only the summary is updated; nothing is written to "Options".
                ListPreference listPreference = (CustomListPreference) preference;
                int modoescolhido2 = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(
                        modoescolhido2 >= 0
                                ? listPreference.getEntries()[modoescolhido2]
                                : null);
            }
            return true;
        }


    };


    /**
     * These statics are shared by the activity, the fragment and the static listener. Each user
     * overwrites them before use, so the most recent setter decides which context and editor are
     * in play.
     */
    private static BackupManager backupManager;

    private static SharedPreferences prefs;

    private static SharedPreferences.Editor editor;

    /**
     * The getters return null until onCreate or a setter has run. Every caller in this file sets
     * them first.
     */
    static SharedPreferences getPrefs() { return prefs; }

    static SharedPreferences.Editor getEditor() { return editor; }

    static BackupManager getBackupManager() { return backupManager; }

    static void setPrefs(SharedPreferences prefs) { SettingsActivity.prefs = prefs; }

    static void setEditor(SharedPreferences.Editor editor) { SettingsActivity.editor = editor; }

    static void setBackupManager(BackupManager backupManager) { SettingsActivity.backupManager = backupManager; }

    /**
     * screenLayout is masked down to its size bits and compared with XLARGE, so only xlarge
     * screens report multi-pane.
     */
    private static boolean isXLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Binding only attaches the shared listener. It does not fire for the current value, so list
     * summaries are not refreshed until the user changes them.
     */
    static void bindPreference(Preference preference) {
        attachChangeListener(preference);
    }

    private static void attachChangeListener(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
    }

    Integer mode;

    /**
     * PreferenceActivity checks this before it loads a fragment named in a header or intent. Only
     * the base PreferenceFragment and GeneralPreferenceFragment pass; any other name is refused.
     */
    @Override
    protected  boolean isValidFragment(String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * The Up item starts the main activity instead of finishing this one. It still calls super so
     * the default handling runs, and returns true to mark the event as consumed.
     */
    @Override
    public boolean onMenuItemSelected (int featureId, MenuItem item) {
        int id = item.getItemId();
        Log.v("AndroidO 2", id + " - " + android.R.id.home);
        if (id == android.R.id.home ) {
            // Both menu layouts ("escolheumenu") open YourAppMainActivity.
            Intent intent = new Intent(this, YourAppMainActivity.class);
            startActivity(intent);
            super.onMenuItemSelected(featureId, item);
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Shows the Up arrow whose taps reach onMenuItemSelected. This is skipped when the theme
     * provides no action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Headers come from pref_headers, and their fragments must pass isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment sets the same statics again in its own callbacks. Both point at "Options",
        // so the order between them does not change which file is written.
        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", MODE_PRIVATE);
        editor = prefs.edit();

        mode = prefs.getInt("modo",0);

        setupActionBar();
    }

    @Override
    public boolean onIsMultiPane() {
        // The two-pane header layout is used only on xlarge screens.
        return isXLargeScreen(this);
    }

    /**
     * Builds the general settings screen. onCreate migrates legacy values and inflates the XML,
     * and onCreateView looks up and binds the preferences, starts billing and prepares the banner.
     * The pause, resume and destroy callbacks manage the ad and the billing connection.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        SeekBarPreference fontSizePref;
        SeekBarPreference spacingPref;
        CustomListPreference modePref;
        ListPreference versedayTimesPref;

        View rootView;
        private FrameLayout adContainer;
        /**
         * Guards loadBannerOnce, because a global layout listener fires on every layout pass.
         */
        private Boolean adRequested = false;
        /**
         * Values cached from "Options". noAdsPurchased decides whether an AdView is created at
         * all, and the two Done flags gate the one-time migrations in onCreate.
         */
        Boolean noAdsPurchased;
        Boolean restoreChecked;
        Boolean newPushDone;
        Boolean newConfigDone;
        private AdView adView;
        BillingClient billingClient;
        /**
         * This listener is passed to the BillingClient builder and forwards purchase updates to
         * the static onPurchasesUpdated, which receives no fragment reference.
         */
        private PurchasesUpdatedListener purchasesListener = (billingResult, purchases) -> GeneralPreferenceFragment.onPurchasesUpdated(billingResult, purchases);

        // Entry points for PurchaseStatusListener
        static void restoreNoAdsFor(GeneralPreferenceFragment fragment) {
            fragment.markNoAdsPurchased();
        }

        static void restoreMsgFor(GeneralPreferenceFragment fragment) {
            fragment.markMsgPurchased();
        }

        static void restoreNivFor(GeneralPreferenceFragment fragment) {
            fragment.markNivPurchased();
        }

        /**
         * Lets PurchaseStatusListener start a store query on a fragment it holds, because
         * queryInAppPurchases is private.
         */
        static void queryPurchasesFor(GeneralPreferenceFragment fragment, Context context) {
            fragment.queryInAppPurchases(context);
        }

        private static void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        }

        /**
         * A signed-in user triggers a one-shot read of users/<uid> in the Firebase database,
         * handled by PurchaseStatusListener, which then queries the store. A signed-out user goes
         * straight to the store query. Any exception is ignored, and true marks the click as
         * handled.
         */
        private boolean onRestorePurchaseClicked(Preference preference) {
            try {
                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                if(firebaseUser!=null){
                    FirebaseDatabase.getInstance().getReference().child("users").child(firebaseUser.getUid()).addListenerForSingleValueEvent(
                            new PurchaseStatusListener(this));
                }else {
                    queryInAppPurchases(this.getActivity());
                }
            } catch (Exception ignored) {}
            return true;
        }

        /**
         * Opens the store's subscription page through ACTION_VIEW. An exception, such as no app
         * handling the intent, is ignored.
         */
        private boolean onManageSubscriptionClicked(Preference p) {
            try {
                Intent BUY = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account/subscriptions"));
                this.getActivity().startActivity(BUY);
            } catch (Exception ignored) {}
            return true;
        }

        /**
         * Runs from the layout listener. The first pass loads the ad, and later passes do nothing
         * because adRequested stays true for the life of this fragment instance.
         */
        private void loadBannerOnce() {
            if (!this.adRequested) {
                this.adRequested = true;
                loadBannerAd();
            }
        }

        /**
         * Each product id found in a purchase sets its flag. One purchase may list several
         * products, and each match is marked and shows its own Snackbar. An empty list does
         * nothing.
         */
        private void handlePurchases(BillingResult billingResult, List purchases) {
            if (purchases.size() > 0) {
                for (Object o : purchases) {
                    Purchase purchase = (Purchase) o;
                    if (purchase.getProducts().contains("com.pelnevio.bibleoffline_pt_ra.item.msgpt")) {
                        markMsgPurchased();
                    }
                    if (purchase.getProducts().contains("com.pelnevio.bibleoffline_pt_ra.item.nivlive")) {
                        markNivPurchased();
                    }
                    if (purchase.getProducts().contains("com.pelnevio.bibleoffline_pt_ra.item.noads")) {
                        markNoAdsPurchased();
                    }
                }
            }
        }

        /**
         * Records the purchase in "Options" and shows a Snackbar. Snackbar.make needs a non-null
         * getView(), so this may only run while the fragment's view exists. noAdsPurchased is read
         * only when the view is created, so an AdView already shown stays until the view is
         * rebuilt.
         */
        private void markNoAdsPurchased() {
            SettingsActivity.getEditor().putBoolean("compra_noads", true);
            SettingsActivity.getEditor().commit();
            SettingsActivity.getBackupManager().dataChanged();
            Snackbar.make(this.getView(), this.getString(R.string.restore_purchase_config), Snackbar.LENGTH_LONG).show();
        }

        /**
         * Same write-and-notify steps for the "compra_msg" flag.
         */
        private void markMsgPurchased() {
            SettingsActivity.getEditor().putBoolean("compra_msg", true);
            SettingsActivity.getEditor().commit();
            SettingsActivity.getBackupManager().dataChanged();
            Snackbar.make(this.getView(), this.getString(R.string.restore_purchase_config), Snackbar.LENGTH_LONG).show();
        }

        /**
         * Same write-and-notify steps for the "compra_niv" flag.
         */
        private void markNivPurchased() {
            SettingsActivity.getEditor().putBoolean("compra_niv", true);
            SettingsActivity.getEditor().commit();
            SettingsActivity.getBackupManager().dataChanged();
            Snackbar.make(this.getView(), this.getString(R.string.restore_purchase_config), Snackbar.LENGTH_LONG).show();
        }

        /**
         * The unit id and size must be set before loadAd. The AdView is created in onCreateView
         * only when no-ads was not bought, and this is only reached from that path.
         */
        private void loadBannerAd() {
            AdSize adSize = getAdSize();
            this.adView.setAdUnitId(this.getString(R.string.banner_opcoes));
            this.adView.setAdSize(adSize);
            AdRequest adRequest = new AdRequest.Builder().build();
            this.adView.loadAd(adRequest);
        }

        /**
         * Converts the display width from pixels to dp for the adaptive banner. Example: 1080 px
         * at density 2.625 gives 411.4, which the int cast truncates to 411 dp.
         */
        private AdSize getAdSize() {
            Display display = GeneralPreferenceFragment.this.getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float density = outMetrics.density;
            float adWidthPixels = outMetrics.widthPixels;
            int adWidth = (int) (adWidthPixels / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.getActivity(), adWidth);
        }

        /**
         * Asynchronous query of the in-app purchases owned by the account, with results passed to
         * handlePurchases. It uses the billingClient created in onCreateView, so it must not run
         * before that view exists.
         */
        private void queryInAppPurchases(final Context context) {
            this.billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) ->
                    GeneralPreferenceFragment.this.handlePurchases(billingResult, purchases));

        }

        /**
         * The migration runs before addPreferencesFromResource so that the inflated widgets pick
         * up the copied NEW_* values.
         */
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setBackupManager(new BackupManager(this.getActivity()));
            setPrefs(getActivity().getSharedPreferences("Options", MODE_PRIVATE));
            setEditor(getPrefs().edit());

            SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor2 = prefs2.edit();

            this.noAdsPurchased = getPrefs().getBoolean("compra_noads", false);
            this.newConfigDone = getPrefs().getBoolean("nova_config", false);
            this.newPushDone = getPrefs().getBoolean("novo_push", false);
            // One-time copy of the push int flags into NEW_* booleans: 0 becomes false and any
            // other value true. pushblogF defaults to 1, so with no stored value the blog toggle
            // starts on.
            if(!newPushDone){
                Integer configmododefault= getPrefs().getInt("pushdayF", 0);
                Log.v("SettingsActivity", "Modo Push default = "+ configmododefault);
                if (configmododefault == 0){
                    editor2.putBoolean("NEW_pushdayF", false);
                }else{
                    editor2.putBoolean("NEW_pushdayF", true);
                }
                configmododefault= getPrefs().getInt("pushplanoF", 0);
                Log.v("SettingsActivity", "Modo pushplano default = "+ configmododefault);
                if (configmododefault == 0){
                    editor2.putBoolean("NEW_pushplanoF", false);
                }else{
                    editor2.putBoolean("NEW_pushplanoF", true);
                }
                configmododefault= getPrefs().getInt("pushdataF", 0);
                Log.v("SettingsActivity", "Modo pushdata default = "+ configmododefault);
                if (configmododefault == 0){
                    editor2.putBoolean("NEW_pushdataF", false);
                }else{
                    editor2.putBoolean("NEW_pushdataF", true);
                }
                configmododefault= getPrefs().getInt("pushdomingoF", 0);
                Log.v("SettingsActivity", "Modo pushdomingo default = "+ configmododefault);
                if (configmododefault == 0){
                    editor2.putBoolean("NEW_pushdomingoF", false);
                }else{
                    editor2.putBoolean("NEW_pushdomingoF", true);
                }
                configmododefault= getPrefs().getInt("pushnewsF", 0);
                Log.v("SettingsActivity", "Modo pushnews default = "+ configmododefault);
                if (configmododefault == 0){
                    editor2.putBoolean("NEW_pushnewsF", false);
                }else{
                    editor2.putBoolean("NEW_pushnewsF", true);
                }
                configmododefault= getPrefs().getInt("pushblogF", 1);
                Log.v("SettingsActivity", "Modo pushblog default = "+ configmododefault);
                if (configmododefault == 0){
                    editor2.putBoolean("NEW_pushblogF", false);
                }else{
                    editor2.putBoolean("NEW_pushblogF", true);
                }
                // The default preferences are committed before the novo_push marker is set. A
                // failure between the two steps repeats the copy next time instead of skipping it.
                editor2.commit();
                getEditor().putBoolean("novo_push", true);
                getEditor().commit();
                getBackupManager().dataChanged();
            }
            // Second one-time migration, for the display settings. NEW_modo becomes true only when
            // modo is exactly 1, so any other mode number maps to false.
            if(!newConfigDone){
                Log.v("SettingsActivity", "Sou nova config");
                Integer configmododefault= getPrefs().getInt("modo", 0);
                if (configmododefault == 1){
                    editor2.putBoolean("NEW_modo", true);
                }else{
                    editor2.putBoolean("NEW_modo", false);
                }
                configmododefault= getPrefs().getInt("sort", 0);
                if (configmododefault == 0){
                    editor2.putBoolean("NEW_sort", false);
                }else{
                    editor2.putBoolean("NEW_sort", true);
                }
                configmododefault= getPrefs().getInt("power", 0);
                Log.v("SettingsActivity", "Modo Power default = "+ configmododefault);
                if (configmododefault == 0){
                    editor2.putBoolean("NEW_power", false);
                }else{
                    editor2.putBoolean("NEW_power", true);
                }
                configmododefault= getPrefs().getInt("full", 0);
                Log.v("SettingsActivity", "Modo full screen default = "+ configmododefault);
                if (configmododefault == 0){
                    editor2.putBoolean("NEW_full", false);
                }else{
                    editor2.putBoolean("NEW_full", true);
                }
                configmododefault= getPrefs().getInt("rtitulos", 0);
                Log.v("SettingsActivity", "Modo Rtitles default = "+ configmododefault);
                if (configmododefault == 0){
                    editor2.putBoolean("NEW_rtitulos", false);
                }else{
                    editor2.putBoolean("NEW_rtitulos", true);
                }
                // jesus_red and rreels are copied as booleans that default to true.
                boolean teste3 = getPrefs().getBoolean("jesus_red", true);
                if (teste3==false) {
                    editor2.putBoolean("NEW_rjesus", false);
                }else{
                    editor2.putBoolean("NEW_rjesus", true);
                }
                boolean teste4 = getPrefs().getBoolean("rreels", true);
                if (teste4==false) {
                    editor2.putBoolean("NEW_rreels", false);
                }else{
                    editor2.putBoolean("NEW_rreels", true);
                }
                configmododefault= getPrefs().getInt("rfab", 0);
                Log.v("SettingsActivity", "Modo Button Rfab default = "+ configmododefault);
                if (configmododefault == 0){
                    editor2.putBoolean("NEW_rfab", false);
                }else{
                    editor2.putBoolean("NEW_rfab", true);
                }
                // The font type index is written as a string because list preferences hold string
                // values. The check skips negative values.
                configmododefault= getPrefs().getInt("fonte_tipo", 0);
                Log.v("SettingsActivity", "Modo Fonte Tipo default = "+ configmododefault);
                if (configmododefault >= 0){
                    editor2.putString("NEW_fonte_tipo",String.valueOf(configmododefault));
                }
                // The float size is truncated to an int for the seek bar, with a default of 18.
                // Example: 18.7 becomes 18.
                float configmododefaultfloat = getPrefs().getFloat("fonte", 18);
                Log.v("SettingsActivity", "Modo Fonte Size default = "+ configmododefaultfloat);
                editor2.putInt("NEW_fonte",(int)configmododefaultfloat);
                // Spacing is copied unchanged, defaulting to 0.
                configmododefault= getPrefs().getInt("espac", 0);
                Log.v("SettingsActivity", "Modo Fonte Espaco default = "+ configmododefault);
                editor2.putInt("NEW_espac", configmododefault);
                editor2.commit();
                // nova_config is written to "Options" only after the default-preference copy has
                // been committed.
                getEditor().putBoolean("nova_config", true);
                getEditor().commit();
                getBackupManager().dataChanged();
            }
            addPreferencesFromResource(R.xml.pref_general);
            // Needed for this fragment to receive onOptionsItemSelected for the Up item.
            setHasOptionsMenu(true);
        }

        /**
         * Up from the fragment opens the main activity and consumes the event. Unlike the
         * activity's handler, it does not call super.
         */
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            Log.v("AndroidO", id + " - " + android.R.id.home);
            if (id == android.R.id.home) {
                // Both menu layouts ("escolheumenu") open YourAppMainActivity.
                Intent intent = new Intent(getActivity(), YourAppMainActivity.class);
                startActivity(intent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }


        /**
         * Runs after onCreate, so the pref_general preferences already exist. Each findPreference
         * result is used without a null check, so every key named here must be in that XML.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            setBackupManager(new BackupManager(this.getActivity()));
            setPrefs(getActivity().getSharedPreferences("Options", MODE_PRIVATE));
            setEditor(getPrefs().edit());

            SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor2 = prefs2.edit();

            this.noAdsPurchased = getPrefs().getBoolean("compra_noads", false);
            this.newConfigDone = getPrefs().getBoolean("nova_config", false);

            this.restoreChecked = false;
            // rootView is the ad_config layout that this method returns as the fragment's view.
            // The ad container is later looked up inside it.
            this.rootView = inflater.inflate(R.layout.ad_config, container, false);
            fontSizePref = (SeekBarPreference) findPreference("NEW_fonte");
            // Seek bar values come from the default preferences, where the migration and the
            // framework store them. NEW_fonte defaults to 18 and NEW_espac to 0.
            int textSize = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getInt("NEW_fonte", 18);
            fontSizePref.setSummary(getString(R.string.fontem) + ": " + textSize);
            fontSizePref.setDefaultValue(textSize);
            fontSizePref.setValue(textSize);

            spacingPref = (SeekBarPreference) findPreference("NEW_espac");
            int espac = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getInt("NEW_espac", 0);
            spacingPref.setSummary(getString(R.string.config_espac_m) + ": " + espac);
            spacingPref.setDefaultValue(espac);
            spacingPref.setValue(espac);

            // The summary is the colour name whose matching temaValores entry equals the current
            // "modo". The two arrays are matched by position, so they must have the same length.
            // Example: modo 2 with temaValores[2] = "2" gives temaCores[2]. If nothing matches,
            // the summary is left unchanged, and parseInt throws on a non-numeric value.
            modePref = (CustomListPreference) findPreference("NEW_modo2");
            int modeFont = SettingsActivity.getPrefs().getInt("modo", 0);
            String[] temaCores = getResources().getStringArray(R.array.temaCores);
            String[] temaValores = getResources().getStringArray(R.array.temaValores);
            int cont = 0;
            for (String temaValor : temaValores) {
                int temaValorInt = Integer.parseInt(temaValor);
                if (temaValorInt == modeFont) {
                    modePref.setSummary(temaCores[cont]);
                }
                cont++;
            }

            versedayTimesPref = (ListPreference) findPreference("NEW_verseday_times");

            // Only the keys bound here reach preferenceChangeListener.
            bindPreference(findPreference("NEW_modo"));
            bindPreference(findPreference("NEW_sort"));
            bindPreference(findPreference("NEW_power"));
            bindPreference(findPreference("NEW_full"));
            bindPreference(findPreference("NEW_pushdayF"));
            bindPreference(findPreference("NEW_pushplanoF"));
            bindPreference(findPreference("NEW_pushdataF"));
            bindPreference(findPreference("NEW_pushdomingoF"));
            bindPreference(findPreference("NEW_pushnewsF"));
            bindPreference(findPreference("NEW_pushblogF"));
            bindPreference(findPreference("NEW_rtitulos"));
            bindPreference(findPreference("NEW_rjesus"));
            bindPreference(findPreference("NEW_rreels"));
            bindPreference(findPreference("NEW_fonte_tipo"));
            bindPreference(findPreference("NEW_fonte"));
            bindPreference(findPreference("NEW_espac"));
            bindPreference(findPreference("NEW_speed_tipo"));
            bindPreference(findPreference("NEW_verseday_times"));

            // Opens the main activity with the extra classw = "lang".
            findPreference("NEW_versoes").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {

                public boolean onPreferenceClick(Preference preference)
                {

                    Intent intent = new Intent(getActivity(), YourAppMainActivity.class);
                    intent.putExtra("classw","lang");

                    getActivity().startActivity(intent);
                    return true;
                }
            });

            // Removes the plan start and end dates, chapter, book, selection, duration and
            // config_first in one commit, then opens the main activity with classw = "plano".
            findPreference("NEW_zeraplano").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                public boolean onPreferenceClick(Preference preference)
                {
                    getEditor().remove("plano_inicial_dia");
                    getEditor().remove("plano_inicial_mes");
                    getEditor().remove("plano_inicial_ano");
                    getEditor().remove("plano_final_dia");
                    getEditor().remove("plano_final_mes");
                    getEditor().remove("plano_final_ano");
                    getEditor().remove("plano_cap");
                    getEditor().remove("plano_livro");
                    getEditor().remove("i_plano_r_sel");
                    getEditor().remove("config_first");
                    getEditor().remove("plano_duracao");
                    getEditor().commit();
                    getBackupManager().dataChanged();
                    Intent intent = new Intent(getActivity(), YourAppMainActivity.class);
                    intent.putExtra("classw","plano");

                    getActivity().startActivity(intent);
                    return true;
                }
            });
            findPreference("NEW_restore_purchase").setOnPreferenceClickListener(this::onRestorePurchaseClicked);
            findPreference("NEW_manage_subscription").setOnPreferenceClickListener(this::onManageSubscriptionClicked);
            // A client is built each time the view is created, with pending purchases enabled.
            // startConnection only begins connecting, and onDestroy ends the connection.
            this.billingClient = BillingClient.newBuilder(this.getActivity()).setListener(this.purchasesListener).enablePendingPurchases().build();
            this.billingClient.startConnection(new BillingClientStateListener() {

            public void onBillingSetupFinished(BillingResult billingResult) {

            }

            public void onBillingServiceDisconnected() {
                }
            });

            // Opens EscolherVersaoActivity with no extras.
            findPreference("NEW_layout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {

                public boolean onPreferenceClick(Preference preference)
                {
                    Intent intent = new Intent(getActivity(), EscolherVersaoActivity.class);

                    getActivity().startActivity(intent);
                    return true;
                }
            });
            // Below API 23 the speed list is removed from its audio category, and that category is
            // removed from the screen. The speed setting is therefore shown only on Android 6.0
            // and later.
            PreferenceScreen ps = (PreferenceScreen) findPreference("preferenceScreen");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ListPreference velocidade1 = (ListPreference) findPreference("NEW_speed_tipo");
                PreferenceCategory dialogAudio = (PreferenceCategory) findPreference("category_audio");
                dialogAudio.removePreference(velocidade1);
                ps.removePreference(dialogAudio);
            }
            // When compra_noads is set no AdView is created, adView stays null, and the lifecycle
            // callbacks below skip it.
            this.adContainer = (FrameLayout) this.rootView.findViewById(R.id.ad_view_container);
            if (!this.noAdsPurchased) {
                this.adView = new AdView(getActivity());
                this.adContainer.addView(this.adView);
                this.adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // The container background changes only after an ad has loaded.
                        GeneralPreferenceFragment.this.adContainer.setBackgroundColor(-16777216);
                    }
                });
                // The load waits for a layout pass. The listener is never removed, so the
                // adRequested flag is what stops repeat loads.
                this.adContainer.getViewTreeObserver().addOnGlobalLayoutListener(()->loadBannerOnce());
            }
            return this.rootView;
        }


        /**
         * The AdView is paused with the fragment and resumed in onResume.
         */
        @Override
        public void onPause() {
            super.onPause();
            if (this.adView != null) {
                this.adView.pause();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (this.adView != null) {
                this.adView.resume();
            }
        }

        /**
         * Destroys the AdView and ends the billing connection opened in onCreateView. The null
         * checks cover the no-ads case and a view that was never created.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (this.adView != null) {
                this.adView.destroy();
            }
            if (this.billingClient != null) {
                this.billingClient.endConnection();
            }
        }

    }
}
