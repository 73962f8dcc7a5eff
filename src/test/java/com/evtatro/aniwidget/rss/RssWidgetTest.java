/*
 * Drives the RSS widget type end to end under Robolectric against a feed served by a local
 * StubWebServer. setUp places a widget, waits for its channel row, switches it to the RSS type and
 * turns auto update on. Each test then goes through enterUrl, which types the feed URL into
 * RssPreference, leaves the screen and waits until the loading text gives way. Later assertions
 * therefore read settled widget text. The tests cover the drawn title and posts, paging and
 * refresh, error text for bad feeds, the reader activity, and the rows dropped when the widget is
 * removed.
 */
package com.evtatro.aniwidget.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.WidgetHost;
import com.evtatro.aniwidget.aniWidget;
import com.evtatro.aniwidget.aniWidgetProvider;
import com.evtatro.aniwidget.calendar.AppWidgetShared;
import com.evtatro.aniwidget.stub.StubWebServer;
import com.evtatro.aniwidget.tool.ToolbarService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class RssWidgetTest {
    /**
     * The text the widget draws for the feed's four items, each numbered and newline-terminated;
     * the paging test cuts it at "2)" and "3)" to build the text expected after scrolling down.
     */
    private static final String POSTS = "1) Ferry timetable changes\n2) Lighthouse reopens\n"
            + "3) Fish market moves\n4) Storm warning lifted\n";

    /**
     * A fresh server per test, created in setUp and stopped in tearDown, so a handler added by one
     * test never reaches another.
     */
    private StubWebServer mServer;
    private int mAppWidgetId;

    @Before
    public void setUp() throws Exception {
        mServer = new StubWebServer();
        // The id every later query, click and text read targets.
        mAppWidgetId = WidgetHost.place(aniWidgetProvider.class);
        // placing the widget gives it its channel row
        assertTrue(WidgetHost.waitFor(() -> count(RssProvider.getAppWidgetUri(mAppWidgetId)) == 1));
        // The type and the auto update preference are set before any URL is entered, so each test
        // starts from the same state.
        AppWidgetShared.changeWidget(WidgetHost.app(), mAppWidgetId, AppWidgetShared.WIDGET_RSS);
        WidgetHost.app().getSharedPreferences(aniWidget.SHARED_PREFERENCES, 0).edit()
                .putBoolean(WidgetHost.app().getString(R.string.preference_rss_auto_update), true).commit();
    }

    @After
    public void tearDown() {
        // Stopped after every test, including failed ones, so its listener does not outlive the
        // test.
        mServer.stop();
    }

    /**
     * Counts every row the URI yields, with no projection or filter, and closes the cursor before
     * returning; a null cursor would fail here with a NullPointerException.
     */
    private int count(Uri uri) {
        Cursor cursor = WidgetHost.app().getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private String content() {
        return WidgetHost.text(mAppWidgetId, R.id.rss_content);
    }

    /**
     * The wait passes on any text other than the loading string, so it returns after posts or
     * after the error text; a timeout fails the test through assertTrue.
     */
    private void waitForPosts() {
        final String loading = WidgetHost.app().getString(R.string.rss_loading);
        assertTrue(WidgetHost.waitFor(() -> !content().equals(loading)));
    }

    /** Types the URL into the widget's RSS settings screen and leaves it, as a user does. */
    private void enterUrl(String url) {
        // The data is the widget id followed by " 6", the form RssPreference is given here and in
        // the reader test.
        Intent intent = new Intent().setData(Uri.parse(mAppWidgetId + " 6"));
        ActivityController<RssPreference> controller = Robolectric.buildActivity(RssPreference.class, intent).setup();
        RssPreference activity = controller.get();
        EditTextPreference preference = (EditTextPreference) activity.findPreference(activity.getString(R.string.preference_rss_url));
        // performClick opens the preference's edit dialog; its positive button stores the typed
        // text.
        preference.performClick(activity.getPreferenceScreen());
        preference.getEditText().setText(url);
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work the OK press posted before the activity is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the screen is what starts the reload: straight after destroy the widget must
        // already show the loading text, and only then does the wait for posts begin.
        controller.pause().stop().destroy();
        assertEquals(WidgetHost.app().getString(R.string.rss_loading), content());
        waitForPosts();
    }

    /**
     * The feed path whose items the tests expect as POSTS and whose channel title is "Harbour Town
     * News".
     */
    private String feed() {
        return mServer.getBaseUrl() + "/feeds/harbour.xml";
    }

    @Test
    public void widgetShowsChannelTitleAndNumberedPosts() {
        enterUrl(feed());
        assertEquals("Harbour Town News", WidgetHost.text(mAppWidgetId, R.id.rss_title));
        assertEquals(POSTS, content());
    }

    @Test
    public void pagesStopAtTheEndsAndRefreshReloadsFromTheFirst() {
        enterUrl(feed());
        WidgetHost.click(mAppWidgetId, R.id.rss_page_down);
        assertEquals(POSTS.substring(POSTS.indexOf("2)")), content());
        for (int i = 0; i < 4; i++) {
            WidgetHost.click(mAppWidgetId, R.id.rss_page_down);
        }
        assertEquals("4) Storm warning lifted\n", content());
        WidgetHost.click(mAppWidgetId, R.id.rss_page_up);
        assertEquals(POSTS.substring(POSTS.indexOf("3)")), content());
        for (int i = 0; i < 4; i++) {
            WidgetHost.click(mAppWidgetId, R.id.rss_page_up);
        }
        assertEquals(POSTS, content());

        // refresh: the loading text until RssService has fetched the posts again
        WidgetHost.click(mAppWidgetId, R.id.rss_page_down);
        WidgetHost.view(mAppWidgetId).findViewById(R.id.widget_refresh).performClick();
        // The refresh click only starts ToolbarService; its intent is taken from the shadow
        // application so the service can be run by hand.
        Intent toolbar = shadowOf(WidgetHost.app()).getNextStartedService();
        // called directly, so no redraw still pending from the earlier fetch runs before the check
        Robolectric.buildService(ToolbarService.class, toolbar).create().get().onStart(toolbar, 1);
        assertEquals(WidgetHost.app().getString(R.string.rss_loading), content());
        waitForPosts();
        assertEquals(POSTS, content());
    }

    @Test
    public void feedThatIsMissingOrNotRssLeavesTheErrorText() {
        // A reachable URL that answers 200 with an HTML page, giving a response that is not RSS;
        // the declared length matches the body bytes.
        mServer.handle("/page", exchange -> {
            byte[] body = "<html><head><title>Home</title></head><body>Hello</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Each bad URL follows a good feed, so the error text must replace real posts rather than
        // the previous error. The missing path has no handler; the second path returns HTML.
        for (String url : new String[] { "/feeds/missing.xml", "/page" }) {
            enterUrl(feed());
            assertEquals(POSTS, content());
            enterUrl(mServer.getBaseUrl() + url);
            assertEquals(WidgetHost.app().getString(R.string.rss_loading_error), content());
        }
    }

    @Test
    public void readerListsPostsAndOpensTheTappedLink() {
        enterUrl(feed());
        // Built with the same id-and-" 6" data as the settings screen, so the reader opens on this
        // widget's channel.
        Intent intent = new Intent().setData(Uri.parse(mAppWidgetId + " 6"));
        RssViewActivity activity = Robolectric.buildActivity(RssViewActivity.class, intent).setup().get();
        assertEquals("Harbour Town News", activity.getTitle().toString());
        ListView list = activity.getListView();
        // One list row per feed item.
        assertEquals(4, list.getAdapter().getCount());

        // Position 1 is the second post, so its link is the lighthouse address expected in the
        // started ACTION_VIEW intent.
        shadowOf(list).performItemClick(1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://news.harbour.example/lighthouse", view.getDataString());
    }

    @Test
    public void removingTheWidgetDropsItsChannelAndPosts() {
        enterUrl(feed());
        // Posts for one widget are listed by appending its id to the list URI.
        Uri posts = Uri.withAppendedPath(RssProvider.Posts.CONTENT_URI_LIST, Integer.toString(mAppWidgetId));
        assertEquals(4, count(posts));
        WidgetHost.remove(mAppWidgetId, true);
        // Both the channel row and the four posts must be gone after removal.
        assertEquals(0, count(RssProvider.getAppWidgetUri(mAppWidgetId)));
        assertEquals(0, count(posts));
    }
}
