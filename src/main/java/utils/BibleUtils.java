package utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.Convertfunctions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's shared static helper (once spread over several packages as BibleUtils and
 * ResourceHelper): themes and colours for the "modo" setting (0 default, 1 and 15 dark, others
 * colour themes), book codes "01O".."66N" and names (through Convertfunctions), version
 * languages, the server base URL (Options "server_url"), plan types, dates, links and push topics.
 */
public class BibleUtils {

    /** Host the code names for the content server; Options "server_url" overrides it. */
    private static final String DEFAULT_BASE_URL = "https://cdn.example";
    private static final String TERMS_URL = "https://site.example/terms/";
    private static final String PRIVACY_URL = "https://site.example/privacy/";

    private static final List<String> PORTUGUESE = Arrays.asList("acf", "portuguese", "kja", "ptrecebida",
            "ptantiga", "ntlh", "nvipt", "nvt", "arc", "ara", "naa", "rc69", "msgpt", "a21", "aec", "nbv", "apostolica");
    private static final List<String> SPANISH = Arrays.asList("nvies", "rvr1960", "rvr95", "rvc");
    private static final String[] ENGLISH = {"niv", "kjv", "asv", "basic_english", "darby", "douay_rheims",
            "webster", "weymouth_nt", "web", "ylt"};
    /** Chapters of each book, in book-code order. */
    private static final int[] CHAPTERS = {50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13, 10, 42,
            150, 31, 12, 8, 66, 52, 5, 48, 12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4,
            28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};

    private BibleUtils() {
    }

    /** The running Application, for helpers that callers give no Context (null outside an app). */
    private static Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static int mode(Integer mode) {
        return mode == null ? 0 : mode;
    }

    // ---- themes ----

    /** Style for a theme mode; actionBar false gives the NoActionBar variant (screens with their own toolbar). */
    public static int themeForMode(Integer mode, Boolean actionBar) {
        boolean bar = !Boolean.FALSE.equals(actionBar);
        if (isDarkTheme(mode)) return bar ? R.style.AppTheme_Dark : R.style.AppTheme_Dark_NoActionBar;
        if (mode(mode) >= 1) return bar ? R.style.AppTheme_Color : R.style.AppTheme_Color_NoActionBar;
        return bar ? R.style.AppTheme : R.style.AppTheme_NoActionBar;
    }

    /** Dialog style for a theme mode. */
    public static int getDialogThemeForMode(Integer mode, Boolean actionBar) {
        return isDarkTheme(mode) ? R.style.Theme_AppCompat_Dialog : R.style.Theme_AppCompat_Light_Dialog;
    }

    /** True for every mode other than the default one: its toolbar takes white text and icons. */
    public static boolean lightTema(Integer mode) {
        return mode(mode) >= 1;
    }

    /** True for the dark modes 1 and 15. */
    public static boolean isDarkTheme(Integer mode) {
        return mode(mode) == 1 || mode(mode) == 15;
    }

    // ---- colours ----

    /** Colour an attribute (e.g. R.attr.colorAccent) has in the context's theme. */
    public static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return Color.BLACK;
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** Text colour of the reader panels for a mode. */
    public static int textColor(Context context, Integer mode) {
        return ContextCompat.getColor(context, isDarkTheme(mode) ? R.color.white : R.color.biblia_texto);
    }

    /** Background colour of the reader panels for a mode. */
    public static int backgroundColor(Context context, Integer mode) {
        return ContextCompat.getColor(context, isDarkTheme(mode) ? R.color.black : R.color.white);
    }

    /** Background colour of the notes panel for a mode. */
    public static int secondaryBackgroundColor(Context context, Integer mode) {
        return ContextCompat.getColor(context, isDarkTheme(mode) ? R.color.material_bible_offline_gray_darker : R.color.light_grey_500);
    }

    /** Bordered background drawable of the notes box for a mode. */
    public static int backgroundResource(Context context, Integer mode) {
        return isDarkTheme(mode) ? R.drawable.border_textview_white : R.drawable.border_textview_black;
    }

    private static boolean marked(String cores) {
        return cores != null && !cores.isEmpty() && !cores.equals("transparent") && !cores.equals("null");
    }

    /** Highlight colour of a verse's stored "cores_" value: a marker name or a hex code without '#'. */
    public static int bookmarkBackground(String cores, Context context) {
        int color = R.color.anotacoes_bible_offline_transparent;
        if (marked(cores)) {
            switch (cores) {
                case "amarelo": color = R.color.anotacoes_bible_offline_amarelo; break;
                case "azul": color = R.color.anotacoes_bible_offline_azul; break;
                case "verde": color = R.color.anotacoes_bible_offline_verde; break;
                case "vermelho": color = R.color.anotacoes_bible_offline_vermelho; break;
                case "laranja": color = R.color.anotacoes_bible_offline_laranja; break;
                case "rosa": color = R.color.anotacoes_bible_offline_rosa; break;
                case "roxo": color = R.color.anotacoes_bible_offline_roxo; break;
                default:
                    try {
                        return Color.parseColor("#" + cores);
                    } catch (IllegalArgumentException e) {
                        break;
                    }
            }
        }
        return ContextCompat.getColor(context, color);
    }

    /** Verse text colour: black on a highlight, else the mode's text colour. */
    public static int textColor(String cores, Context context, Integer mode) {
        return marked(cores) ? ContextCompat.getColor(context, R.color.black) : textColor(context, mode);
    }

    /** "#RRGGBB" colour for the words of Jesus in a mode. */
    public static String highlightColor(Context context, Integer mode) {
        int color = ContextCompat.getColor(context, isDarkTheme(mode) ? R.color.anotacoes_bible_offline_vermelho : R.color.primary_red);
        return String.format("#%06X", 0xFFFFFF & color);
    }

    // ---- URLs and links ----

    /** Content server base URL (no trailing '/'), from Options "server_url" or the default host. */
    public static String getBaseUrl() {
        Context context = app();
        String url = context == null ? null
                : context.getSharedPreferences("Options", Context.MODE_PRIVATE).getString("server_url", null);
        if (url == null || url.trim().isEmpty()) url = DEFAULT_BASE_URL;
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getTosUrl() {
        return TERMS_URL;
    }

    public static String getPrivacyPolicyUrl() {
        return PRIVACY_URL;
    }

    /** Opens a link with ACTION_VIEW; when nothing can open it, shows the title (or the link). */
    public static void openLink(Context context, String url, String title) {
        if (context == null || url == null || url.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra(Intent.EXTRA_TITLE, title);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, title != null ? title : url, Toast.LENGTH_LONG).show();
        }
    }

    // ---- books ----

    /** Book names of a version, in book-code order. */
    public static String[] getBookNames(String version, Context context) {
        return Convertfunctions.langlivros(version == null ? "" : version, context);
    }

    /** Array resource with the book names of a version. */
    public static int getBookArray(String version) {
        return Convertfunctions.langlivrosint(version == null ? "" : version);
    }

    /** Book abbreviations: Portuguese for Portuguese versions, English otherwise. */
    public static String[] getBookAbbreviations(String version, Context context) {
        return context.getResources().getStringArray(isPortuguese(version) ? R.array.ablivros_pt : R.array.ablivros_en);
    }

    /** Zero-based index of a book code ("01O" gives 0); unknown codes give 0. */
    public static int getBookIndex(String code) {
        return Convertfunctions.getIndexBible(code);
    }

    /** Book code of a zero-based index (0 gives "01O"). */
    public static String getBookCode(Integer index) {
        return Convertfunctions.getIndexBibleR(index == null ? 0 : index);
    }

    /** Book code of the first book named in a Portuguese reference text ("Gênesis 1:1" gives "01O"). */
    public static String bookCode(String text) {
        return text == null ? "01O" : Convertfunctions.getLivroDic(text);
    }

    /** Book code from a link segment: a code or number ("43N", "43") or a short name ("joa", "João"). */
    public static String bookFromLink(String token) {
        if (token == null || token.trim().isEmpty()) return "01O";
        String t = token.trim();
        if (t.matches("\\d{1,2}[ONon]?")) {
            int n = Integer.parseInt(t.replaceAll("\\D", ""));
            if (n >= 1 && n <= 66) return Convertfunctions.getIndexBibleR(n - 1);
        }
        return Convertfunctions.getLivroDicAppIndex(t);
    }

    /** Number of chapters of a book code. */
    public static int getChapterCount(String code) {
        return CHAPTERS[getBookIndex(code)];
    }

    // ---- versions ----

    /** "pt", "es" or "en" for a version code, "" for other languages. */
    private static String lang(String version) {
        if (version == null) return "";
        if (PORTUGUESE.contains(version) || version.contains("sqlite")) return "pt";
        if (SPANISH.contains(version) || version.startsWith("spanish")) return "es";
        for (String en : ENGLISH) if (version.contains(en)) return "en";
        return "";
    }

    public static boolean isPortuguese(String version) {
        return lang(version).equals("pt");
    }

    public static boolean isSpanish(String version) {
        return lang(version).equals("es");
    }

    /** True when the version is in the language "pt", "es" or "en", or is the version named. */
    public static boolean checkLingua(String version, String language) {
        if (language == null) return false;
        return lang(version).equals(language) || language.equals(version);
    }

    /** Language code ("pt", "es", "en") of a version; other languages use "en". */
    public static String getLanguageCode(String version) {
        String lang = lang(version);
        return lang.isEmpty() ? "en" : lang;
    }

    /** Lesson node for a version and device language: the base name in Portuguese, else base_<lang>. */
    public static String checkLinguaGEP(String version, String language, String base) {
        String lang = isPortuguese(version) ? "pt" : isSpanish(version) ? "es" : language == null ? "en" : language;
        return lang.equals("pt") ? base : base + "_" + lang;
    }

    /** Label of a version code, e.g. "sqlite_acf" gives "ACF". */
    public static String convertSQL(String version) {
        if (version == null) return "";
        String label = version.startsWith("sqlite_") ? version.substring(7) : version;
        return label.replace('_', ' ').toUpperCase(Locale.ROOT);
    }

    /** Versions whose audio has a background-music track (Remote Config "bgmusic", {"video":[...]}). */
    public static List<String> versionsWithBackground() {
        List<String> versions = new ArrayList<>();
        try {
            JSONArray list = new JSONObject(FirebaseRemoteConfig.getInstance().getString("bgmusic")).optJSONArray("video");
            for (int i = 0; list != null && i < list.length(); i++) versions.add(list.getString(i));
        } catch (Exception e) {
            // no or malformed value: no version has the track
        }
        return versions;
    }

    /** Copyright notice of a version: string "copyright_<version>", "" when there is none. */
    public static String copyrightText(String version, Context context) {
        return namedString(context, "copyright_" + version);
    }

    /** Copyright notice of a version's audio: string "audiocopyright_<version>", "" when there is none. */
    public static String audioCopyright(String version, Context context) {
        return namedString(context, "audiocopyright_" + version);
    }

    private static String namedString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /** Apostolica notes are open to buyers of the Apostolica purchase. */
    public static boolean hasApostolicaAccess(String book, Boolean purchased) {
        return Boolean.TRUE.equals(purchased);
    }

    /** Song lyrics as the HTML text the detail screen shows. */
    public static String toVerses(String lyrics) {
        return lyrics == null ? "" : lyrics.replace("\r\n", "\n").replace("\n", "<br>");
    }

    // ---- reading plans ----

    /**
     * 1 devotional (array devocional_<plan> has an entry per day), 2 intro (a single entry), 3 weekly
     * (an entry per week), 0 when the plan has no devotional array.
     */
    private static int planType(String plan) {
        Context context = app();
        if (context == null || plan == null) return 0;
        Resources res = context.getResources();
        int days = res.getIdentifier(plan, "array", context.getPackageName());
        int devotionals = res.getIdentifier("devocional_" + plan, "array", context.getPackageName());
        if (days == 0 || devotionals == 0) return 0;
        int dayCount = length(res, days);
        int devotionalCount = length(res, devotionals);
        if (devotionalCount >= dayCount) return 1;
        return devotionalCount == 1 ? 2 : 3;
    }

    private static int length(Resources res, int id) {
        TypedArray array = res.obtainTypedArray(id);
        int length = array.length();
        array.recycle();
        return length;
    }

    public static boolean isDevotionalPlan(String plan) {
        return planType(plan) == 1;
    }

    public static boolean isIntroPlan(String plan) {
        return planType(plan) == 2;
    }

    public static boolean isWeeklyPlan(String plan) {
        return planType(plan) == 3;
    }

    // ---- dates ----

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date == null ? new Date() : date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** The date at midnight. */
    public static Date stripTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date == null ? new Date() : date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Whole days from start to end (rounded, so a daylight-saving hour does not matter). */
    public static int daysBetween(Date start, Date end) {
        return (int) Math.round((end.getTime() - start.getTime()) / 86400000.0);
    }

    public static boolean isSameDay(Date a, Date b) {
        return isSameMonth(a, b) && field(a, Calendar.DAY_OF_MONTH) == field(b, Calendar.DAY_OF_MONTH);
    }

    public static boolean isSameMonth(Date a, Date b) {
        return field(a, Calendar.YEAR) == field(b, Calendar.YEAR) && field(a, Calendar.MONTH) == field(b, Calendar.MONTH);
    }

    private static int field(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }

    // ---- push topics ----

    /** UTC hour of a local hour of the day: the daily-verse topics are per UTC hour. */
    public static int toPushHour(int localHour) {
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
        return Math.floorMod(localHour - offset, 24);
    }

    /** Subscribes the daily verse at a UTC hour (topic "verseday<hour>"), dropping any other hour. */
    public static void schedulePush(int hour) {
        cancelPush();
        FirebaseMessaging.getInstance().subscribeToTopic("verseday" + Math.floorMod(hour, 24));
    }

    /** Unsubscribes the daily verse topics. */
    public static void cancelPush() {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.unsubscribeFromTopic("verseday");
        for (int h = 0; h < 24; h++) messaging.unsubscribeFromTopic("verseday" + h);
    }

    /**
     * Renews the topic subscriptions from the stored switches (1 = on): the language topics
     * PT|EN + domingo, data, plano, news, the "apostolica" topic for buyers and the daily verse
     * at the "NEW_verseday_times" hour.
     */
    public static void updatePushSettings(Context context, String language, Boolean apostolica, int pushSunday,
                                          int pushDate, int pushPlan, int pushNews, int pushDay, int pushDayF) {
        String lang = language != null && !language.isEmpty() ? language.toUpperCase(Locale.ROOT)
                : Locale.getDefault().getLanguage().contains("pt") ? "PT" : "EN";
        String other = lang.equals("PT") ? "EN" : "PT";
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        String[] topics = {"domingo", "data", "plano", "news"};
        int[] flags = {pushSunday, pushDate, pushPlan, pushNews};
        for (int i = 0; i < topics.length; i++) {
            messaging.unsubscribeFromTopic(other + topics[i]);
            if (flags[i] == 1) messaging.subscribeToTopic(lang + topics[i]);
            else messaging.unsubscribeFromTopic(lang + topics[i]);
        }
        if (Boolean.TRUE.equals(apostolica)) messaging.subscribeToTopic("apostolica");
        else messaging.unsubscribeFromTopic("apostolica");
        if (pushDay == 1 && pushDayF == 1) {
            String hour = PreferenceManager.getDefaultSharedPreferences(context).getString("NEW_verseday_times", "14");
            schedulePush(toPushHour(Integer.parseInt(hour)));
        } else {
            cancelPush();
        }
    }
}
