package com.pelnevio.bibleoffline_pt_ra.bibleoffline.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private static final String SPLASH = "com.pelnevio.bibleoffline_pt_ra.bibleoffline.splash.Splash";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** The configure screen as the widget host opens it; the user picks a background and confirms. */
    private Activity configure(Class<? extends Activity> screen, int widgetId, int background) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        activity.findViewById(background).performClick();
        activity.findViewById(R.id.confirm_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        return activity;
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private Intent tap(View widget, int id) {
        widget.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void randomVerseWidget_showsAVerseOnTheChosenBackground_tapOpensSplashAtIt() {
        int id = widgets.createWidget(TelaWidget.class, R.layout.new_app_widget);
        configure(TelaWidget3ConfigureActivity.class, id, R.id.fundopreto);

        View widget = widgets.getViewFor(id);
        assertEquals(0xFF000000, ((ColorDrawable) widget.findViewById(R.id.widgetFull).getBackground()).getColor());
        String title = text(widget, R.id.w_title_verse);
        assertTrue(title, title.matches("\\S+ - \\d+\\.\\d+"));
        assertTrue(text(widget, R.id.w_verse).length() > 10);

        Intent opened = tap(widget, R.id.widgetFull);
        assertEquals(SPLASH, opened.getComponent().getClassName());
        assertEquals(title.substring(title.indexOf(" - ") + 3), opened.getStringExtra("capw") + "." + opened.getStringExtra("verw"));
        assertTrue(opened.getStringExtra("livrow").matches("\\d\\d[ON]"));
    }

    @Test
    public void dayVerseWidget_showsTodaysVerse_shareButtonsReachSplashWithTheirClass() {
        int id = widgets.createWidget(VersiculoDiaWidget.class, R.layout.versiculo_dia_widget);
        configure(VersiculoDiaWidgetConfigureActivity.class, id, R.id.fundobranco);

        String[] verses = app.getResources().getStringArray(R.array.verseswidget);
        int day = Integer.parseInt(new SimpleDateFormat("D", Locale.US).format(new Date()));
        String[] today = verses[(day - 1) % verses.length].split("\\|");
        View widget = widgets.getViewFor(id);
        assertTrue(text(widget, R.id.w_title_verse).endsWith(" " + today[1] + "." + today[2]));
        assertEquals(0xFF000000, ((TextView) widget.findViewById(R.id.w_verse)).getCurrentTextColor());

        Intent verse = tap(widget, R.id.w_verse);
        assertEquals(today[0], verse.getStringExtra("livrow"));
        assertEquals("versedayshare", tap(widget, R.id.share).getStringExtra("classw"));
        Intent image = tap(widget, R.id.imageshare);
        assertEquals(SPLASH, image.getComponent().getClassName());
        assertEquals("versedayimgshare", image.getStringExtra("classw"));
    }

    @Test
    public void configureWithoutWidgetId_cancels_andDeletingAWidgetForgetsItsBackground() {
        Activity noId = Robolectric.buildActivity(TelaWidget3ConfigureActivity.class).setup().get();
        assertTrue(noId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());

        int id = widgets.createWidget(TelaWidget2.class, R.layout.new_app_widget);
        configure(TelaWidget3ConfigureActivity.class, id, R.id.fundobranco);
        new TelaWidget2().onDeleted(app, new int[]{id});
        Activity again = Robolectric.buildActivity(TelaWidget3ConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        assertEquals(R.id.fundocinza, ((android.widget.RadioGroup) again.findViewById(R.id.fundoradio)).getCheckedRadioButtonId());
    }
}
