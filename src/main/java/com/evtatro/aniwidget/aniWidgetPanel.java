/*
 * Serves as the control panel that a widget opens when tapped, working on the widget instance
 * named in the launching intent's data URI. onCreate reads the widget id, the current widget type
 * and the large-size flag from that URI, and closes the panel at once if any of them is missing or
 * out of range. It then shows only the buttons that suit the current type and sends every tap to
 * onClick. onClick launches a detail or settings screen, refreshes content, switches the widget
 * type or fires a toolbar action, then always closes the panel. A digital clock widget is
 * deactivated while the panel is open and reactivated in onDestroy.
 */
package com.evtatro.aniwidget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.evtatro.aniwidget.calendar.AgendaService;
import com.evtatro.aniwidget.calendar.AppWidgetShared;
import com.evtatro.aniwidget.rss.RssUpdate;
import com.evtatro.aniwidget.rss.RssViewActivity;
import com.evtatro.aniwidget.tool.FlashlightActivity;
import com.evtatro.aniwidget.tool.NotepadEditActivity;
import com.evtatro.aniwidget.tool.ToolbarService;
import com.evtatro.aniwidget.weather.WeatherForecastsActivity;
import com.evtatro.aniwidget.weather.WeatherUpdate;

public class aniWidgetPanel extends Activity implements View.OnClickListener {
    /**
     * Widget id parsed from the URI; it stays -1 until onCreate passes its checks.
     */
    private int mAppWidgetId = -1;
    /**
     * Index of the widget type shown; it also indexes AppWidgetShared.mPreferenceClass, so it has
     * to stay within 0..WIDGET_LAST.
     */
    private int mCurrentWidget = -1;
    private boolean mbLargeWidget = false;
    /**
     * Passed on unchanged as the data of each widget-bound activity launched from here, so those
     * screens work on the same widget instance.
     */
    private Uri mUri = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mUri = intent.getData();
        // Without data the panel cannot tell which widget opened it, so it closes; the return
        // stops the rest of onCreate from running on a null URI.
        if (mUri == null) {
            finish();
            return;
        }
        mAppWidgetId = AppWidgetShared.getWidgetIdFromUri(mUri);
        if (mAppWidgetId < 0) {
            finish();
            return;
        }
        mCurrentWidget = AppWidgetShared.getCurrentWidgetFromUri(mUri);
        // This range check protects the array lookups into mPreferenceClass in the visibility
        // setup and in onClick.
        if ((mCurrentWidget < 0) || (mCurrentWidget > AppWidgetShared.WIDGET_LAST)) {
            finish();
            return;
        }
        mbLargeWidget = AppWidgetShared.isLargeWidget(mUri);
        // Paired with onDestroy; if the URI or id check fails, mCurrentWidget is still -1, so
        // onDestroy reactivates nothing.
        if (mCurrentWidget == AppWidgetShared.WIDGET_DIGITALCLOCK)
            AppWidgetShared.deactivateDigitalClock(this, mAppWidgetId);

        setContentView(R.layout.panel);
        setTitle(R.string.panel_title);

        ImageButton button;
        // Show only the actions that fit the current widget
        button = (ImageButton) findViewById(R.id.action_google_calendar);
        button.setVisibility((mCurrentWidget == AppWidgetShared.WIDGET_AGENDA) ? View.VISIBLE : View.GONE);
        button = (ImageButton) findViewById(R.id.action_notepad_edit);
        button.setVisibility((mCurrentWidget == AppWidgetShared.WIDGET_NOTEPAD) ? View.VISIBLE : View.GONE);
        button = (ImageButton) findViewById(R.id.action_weather_multidays);
        button.setVisibility((mCurrentWidget == AppWidgetShared.WIDGET_WEATHER) ? View.VISIBLE : View.GONE);
        button = (ImageButton) findViewById(R.id.action_rss_view);
        button.setVisibility((mCurrentWidget == AppWidgetShared.WIDGET_RSS) ? View.VISIBLE : View.GONE);
        button = (ImageButton) findViewById(R.id.action_refresh);
        // Refresh is shown for weather, RSS and twitter, but onClick refreshes only weather and
        // RSS; for twitter a tap just closes the panel.
        button.setVisibility((mCurrentWidget != AppWidgetShared.WIDGET_WEATHER) &&
                 (mCurrentWidget != AppWidgetShared.WIDGET_RSS) &&
                 (mCurrentWidget != AppWidgetShared.WIDGET_TWITTER) ? View.GONE : View.VISIBLE);
        button = (ImageButton) findViewById(R.id.action_preference);
        // The settings button appears only when the widget type has a preference activity
        // registered.
        button.setVisibility((AppWidgetShared.mPreferenceClass[mCurrentWidget] != null) ? View.VISIBLE : View.GONE);

        // Action
        findViewById(R.id.action_google_calendar).setOnClickListener(this);
        findViewById(R.id.action_notepad_edit).setOnClickListener(this);
        findViewById(R.id.action_weather_multidays).setOnClickListener(this);
        findViewById(R.id.action_rss_view).setOnClickListener(this);
        findViewById(R.id.action_refresh).setOnClickListener(this);
        findViewById(R.id.action_preference).setOnClickListener(this);
        findViewById(R.id.action_help).setOnClickListener(this);
        // Select widget
        findViewById(R.id.widget_analog_clock).setOnClickListener(this);
        findViewById(R.id.widget_digital_clock).setOnClickListener(this);
        findViewById(R.id.widget_calendar).setOnClickListener(this);
        findViewById(R.id.widget_agenda).setOnClickListener(this);
        findViewById(R.id.widget_notepad).setOnClickListener(this);
        findViewById(R.id.widget_weather).setOnClickListener(this);
        findViewById(R.id.widget_rss).setOnClickListener(this);
        // Tools
        findViewById(R.id.tool_flashlight).setOnClickListener(this);
        findViewById(R.id.tool_silent).setOnClickListener(this);
        findViewById(R.id.tool_wifi).setOnClickListener(this);
        findViewById(R.id.tool_airplane).setOnClickListener(this);

        // Empty space
        findViewById(R.id.ani_panel).setOnClickListener(this);
    }

    /**
     * Dispatches on the tapped view's id; every branch, including unknown ids, falls through to
     * finish(), so the panel handles a single tap.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
        case R.id.action_google_calendar:
            // The agenda launch intent comes from AgendaService, and the widget URI is added to it
            // here.
            intent = AgendaService.getGoogleCalendarLaunchIntent(this);
            intent.setData(mUri);
            startActivity(intent);
            break;
        case R.id.action_notepad_edit:
            intent = new Intent(this, NotepadEditActivity.class);
            // NEW_TASK starts each screen in its own task, since the panel finishes right after
            // launching it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(mUri);
            startActivity(intent);
            break;
        case R.id.action_weather_multidays:
            intent = new Intent(this, WeatherForecastsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(mUri);
            startActivity(intent);
            break;
        case R.id.action_rss_view:
            intent = new Intent(this, RssViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(mUri);
            startActivity(intent);
            break;
        case R.id.action_refresh:
            // mbLargeWidget, read from the URI, is passed so that the refresh targets the same
            // widget size.
            if (mCurrentWidget == AppWidgetShared.WIDGET_WEATHER) {
                WeatherUpdate.refresh(this, mAppWidgetId, mbLargeWidget);
            }
            else if (mCurrentWidget == AppWidgetShared.WIDGET_RSS) {
                RssUpdate.refresh(this, mAppWidgetId, mbLargeWidget);
            }
            break;
        case R.id.action_preference:
            Class<?> cls = AppWidgetShared.mPreferenceClass[mCurrentWidget];
            // Repeats the visibility rule, so a type without a preference activity launches
            // nothing.
            if (cls != null) {
                intent = new Intent(this, cls);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(mUri);
                startActivity(intent);
            }
            break;
        case R.id.action_help:
            intent = new Intent(this, aniWidget.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(mUri);
            startActivity(intent);
            break;
        // Select widget
        case R.id.widget_analog_clock:
            // Switching the type goes through AppWidgetShared with this widget's id; the panel
            // then closes.
            AppWidgetShared.changeWidget(this, mAppWidgetId, AppWidgetShared.WIDGET_ANALOGCLOCK);
            break;
        case R.id.widget_digital_clock:
            AppWidgetShared.changeWidget(this, mAppWidgetId, AppWidgetShared.WIDGET_DIGITALCLOCK);
            break;
        case R.id.widget_calendar:
            AppWidgetShared.changeWidget(this, mAppWidgetId, AppWidgetShared.WIDGET_CALENDAR);
            break;
        case R.id.widget_agenda:
            AppWidgetShared.changeWidget(this, mAppWidgetId, AppWidgetShared.WIDGET_AGENDA);
            break;
        case R.id.widget_notepad:
            AppWidgetShared.changeWidget(this, mAppWidgetId, AppWidgetShared.WIDGET_NOTEPAD);
            break;
        case R.id.widget_weather:
            AppWidgetShared.changeWidget(this, mAppWidgetId, AppWidgetShared.WIDGET_WEATHER);
            break;
        case R.id.widget_rss:
            AppWidgetShared.changeWidget(this, mAppWidgetId, AppWidgetShared.WIDGET_RSS);
            break;
        // Tools
        case R.id.tool_flashlight:
            // The flashlight is not tied to a widget, so no URI is attached.
            intent = new Intent(this, FlashlightActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            break;
        case R.id.tool_silent:
            // The silent, wifi and airplane tools get only a Context, with no widget id.
            ToolbarService.updateToolbarSilent(this);
            break;
        case R.id.tool_wifi:
            ToolbarService.updateToolbarWifi(this);
            break;
        case R.id.tool_airplane:
            ToolbarService.updateToolbarAirplane(this);
            break;
        default:
            break;
        }
        finish();
    }

    /**
     * Runs however the panel closes, from onClick or a back press, and reactivates the digital
     * clock that onCreate deactivated.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mCurrentWidget == AppWidgetShared.WIDGET_DIGITALCLOCK)
            AppWidgetShared.activateDigitalClock(this, mAppWidgetId);
    }
}
