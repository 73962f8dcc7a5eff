/*
 * Stores RSS channels and their posts in a SQLite database and serves them through a content
 * provider under AUTHORITY. Each channel row uses a widget id as its _id, and posts point back to
 * it through channelId. As a result, "postlist/<id>" lists one widget's posts, and deleting
 * "channels/<id>" also deletes them. The static helpers read and write a widget's channel row
 * through ContentResolver. buildWidget and getContent turn the post list into widget text, and
 * buildWidget shows a loading message while AppWidgetShared reports a load in progress. Every
 * successful insert, update and delete notifies observers of the URI used.
 */
package com.evtatro.aniwidget.rss;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.evtatro.aniwidget.R;
import com.evtatro.aniwidget.calendar.AppWidgetShared;

/**
 * RSSリーダーの場合は若干特殊で、AppWidgetSharedにはあまり情報をつけず、
 * ContentProviderに情報をためるようにしておく
 */
public class RssProvider extends ContentProvider {

    private static final boolean LOGD = false;

	private static final String TAG = "RssProvider";
	public static final String AUTHORITY = "com.evtatro.aniwidget.rss";

	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "rss.db";

    private static final String TABLE_APPWIDGETS = "appwidgets";
	private static final String TABLE_CHANNELS = "channels";
    private static final String TABLE_POSTS = "posts";

    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int POSTS = 3;
    private static final int POST_ID = 4;
    private static final int CHANNEL_POSTS = 5;
    private static final int CHANNELICON_ID = 6;

    public static Uri getAppWidgetUri(int appWidgetId) {
        return ContentUris.withAppendedId(Channels.CONTENT_URI, appWidgetId);
    }

    public static Uri getAppWidgetsUri() {
        return Channels.CONTENT_URI;
    }

    public static interface ChannelColumns {
        public static final String TITLE = "title";
        public static final String URL = "url";
        public static final String ICON_URL = "iconUrl";
        public static final String ICON = "icon";
        public static final String LOGO = "logo";
        public static final String LAST_UPDATED = "lastUpdated";
        public static final String CONFIGURED = "configured";
        public static final String APPWIDGET_ID = "widgetId";


        public static final String DEFAULT_SORT_ORDER = "title ASC";
    }

    /**
     * The _id column inherited from BaseColumns holds the widget id, because insertChannel writes
     * that id explicitly.
     */
    public static class Channels implements BaseColumns, ChannelColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.rss.channel";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.rss.channel";
    }

    public static interface PostColumns {
        public static final String CHANNEL_ID = "channelId";
        public static final String TITLE = "title";
        public static final String AUTHOR = "author";
        public static final String DATE = "date";
        public static final String BODY = "body";
        public static final String URL = "url";
        public static final String READ = "read";

        public static final String DEFAULT_SORT_ORDER = "date DESC";
    }

    public static class Posts implements BaseColumns, PostColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/posts");
        /**
         * The bare postlist URI has no matcher entry; only with an id appended ("postlist/7") does
         * it match CHANNEL_POSTS, which selects posts whose channelId is 7.
         */
        public static final Uri CONTENT_URI_LIST =
                Uri.parse("content://" + AUTHORITY + "/postlist");
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.rss.post";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.rss.post";
    }

    /**
     * Indexes into PROJECTION_CHANNEL, so they must follow its order: title, url, lastUpdated.
     */
    public static final int COL_CHANNEL_TITLE = 0;
    public static final int COL_CHANNEL_URL = 1;
    public static final int COL_CHANNEL_LAST_UPDATED = 2;

    /**
     * Index into PROJECTION_POSTS (_id, title, url, body, date); its value equals
     * COL_CHANNEL_LAST_UPDATED, but it applies to the other projection.
     */
    public static final int COL_URL = 2;

    private static final int COL_ID = 0;
    private static final int COL_TITLE = 1;

    private static final int COL_BODY = 3;
    private static final int COL_DATE = 4;

    private static final UriMatcher URL_MATCHER;

    //uri を割り当て
    static {
        // "#" matches only a numeric segment, so a URI such as "channels/abc" is NO_MATCH, and
        // every method below rejects it with IllegalArgumentException.
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URL_MATCHER.addURI(AUTHORITY, "channels", CHANNELS);
        URL_MATCHER.addURI(AUTHORITY, "channels/#", CHANNEL_ID);
        URL_MATCHER.addURI(AUTHORITY, "channels/#/icon", CHANNELICON_ID);
        URL_MATCHER.addURI(AUTHORITY, "posts", POSTS);
        URL_MATCHER.addURI(AUTHORITY, "posts/#", POST_ID);
        URL_MATCHER.addURI(AUTHORITY, "postlist/#", CHANNEL_POSTS);
    }

    public static final String[] PROJECTION_CHANNEL = new String[] {
        ChannelColumns.TITLE, ChannelColumns.URL, ChannelColumns.LAST_UPDATED
    };

    public static final String[] PROJECTION_POSTS = new String[] {
    		Posts._ID, Posts.TITLE, Posts.URL, Posts.BODY, Posts.DATE
    };

    private DatabaseHelper mDbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Channels use INTEGER PRIMARY KEY without AUTOINCREMENT, so an explicit widget id
            // supplied on insert becomes the row id.
            db.execSQL("CREATE TABLE " + TABLE_CHANNELS + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + ChannelColumns.TITLE + " TEXT,"
                    + ChannelColumns.URL + " TEXT,"
                    + ChannelColumns.ICON + " TEXT,"
                    + ChannelColumns.ICON_URL + " TEXT,"
                    + ChannelColumns.LOGO + " TEXT,"
                    + ChannelColumns.LAST_UPDATED + " INTEGER,"
                    + ChannelColumns.CONFIGURED + " INTEGER"
                    + ");");

            // Post ids are generated, read defaults to 0, and the channelId index serves postlist
            // queries and the post deletion done when a channel is deleted.
            db.execSQL("CREATE TABLE " + TABLE_POSTS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + PostColumns.CHANNEL_ID + " INTEGER,"
                    + PostColumns.TITLE + " TEXT,"
                    + PostColumns.AUTHOR + " TEXT,"
                    + PostColumns.DATE + " TEXT,"
                    + PostColumns.BODY + " TEXT,"
                    + PostColumns.URL + " TEXT,"
                    + PostColumns.READ + " INTEGER(1) DEFAULT '0'"
                    + ");");

            db.execSQL("CREATE INDEX idx_channel ON " + TABLE_POSTS + " ("
                    + PostColumns.CHANNEL_ID + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only an old version equal to the current one keeps the data; any other drops both
            // tables and rebuilds them, losing every channel and post.
            switch (oldVersion) {
                case DATABASE_VERSION:
                    break;
                default:
                    // Destroy old database:
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNELS);
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_POSTS);

                    // Recreate new database:
                    onCreate(db);
            }
        }

    }

    @Override
    public boolean onCreate() {

        // Only the helper is created here; the database file is opened on the first
        // getReadableDatabase or getWritableDatabase call.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs,
            String sort) {

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String defaultSort;

        // Generate the body of the query
        int match = URL_MATCHER.match(url);
        switch (match) {
          case CHANNELS:
              qb.setTables(TABLE_CHANNELS);
              defaultSort = ChannelColumns.DEFAULT_SORT_ORDER;
              break;
          case CHANNEL_ID:
              qb.setTables(TABLE_CHANNELS);
              // Path segment 1 is the number after "channels"; the "#" pattern guarantees it is
              // digits before it is spliced into the SQL.
              qb.appendWhere(Channels._ID + "=" + url.getPathSegments().get(1));
              defaultSort = null;
              break;
          case POSTS:
              qb.setTables(TABLE_POSTS);
              defaultSort = PostColumns.DEFAULT_SORT_ORDER;
              break;
          case POST_ID:
              qb.setTables(TABLE_POSTS);
              qb.appendWhere(Posts._ID + "=" + url.getPathSegments().get(1));
              defaultSort = null;
              break;
          case CHANNEL_POSTS:
              qb.setTables(TABLE_POSTS);
              qb.appendWhere(PostColumns.CHANNEL_ID + "=" + url.getPathSegments().get(1));
              defaultSort = PostColumns.DEFAULT_SORT_ORDER;
              break;
          default:
              throw new IllegalArgumentException("Unknown URL " + url);
        }

        // If no sort order is specified use the default
        String orderBy;
        // A null or empty sort falls back to the default; single-row URIs have a null default and
        // come back unordered.
        if (TextUtils.isEmpty(sort)) {
            orderBy = defaultSort;
        } else {
            orderBy = sort;
        }

        // Do the query
        Cursor c = qb.query(db, projection, selection, selectionArgs,
                                null, null, orderBy);
        // The cursor watches the queried URI, so a notifyChange from insert, update or delete on
        // that URI reaches its observers.
        c.setNotificationUri(getContext().getContentResolver(), url);
        return c;
    }

    @Override
    public String getType(Uri url) {

        int match = URL_MATCHER.match(url);
        switch (match) {
          case CHANNEL_ID:
              return Channels.CONTENT_ITEM_TYPE;
          case POST_ID:
              return Posts.CONTENT_ITEM_TYPE;
          case POSTS:
          case CHANNEL_POSTS:
              return Posts.CONTENT_TYPE;
          case CHANNELS:
              return Channels.CONTENT_TYPE;
          case CHANNELICON_ID:
              return "image/x-icon";
          default:
              throw new IllegalArgumentException("Unknown URL " + url);
        }
    }

    private long insertChannels(ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // System resources provide the framework's "untitled" string, used when the caller
        // supplies no title.
        Resources r = Resources.getSystem();

        // Make sure that the fields are all set
        if (values.containsKey(ChannelColumns.TITLE) == false) {
            values.put(ChannelColumns.TITLE, r.getString(android.R.string.untitled));
        }

        // Naming TITLE as the null-column hack lets a row be inserted even from empty values.
        long rowId = db.insert(TABLE_CHANNELS, ChannelColumns.TITLE, values);
        return rowId;
    }

    private long insertPosts(ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        long rowId = db.insert(TABLE_POSTS, PostColumns.TITLE, values);
        return rowId;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {

        ContentValues values;
        if (initialValues != null) {
            // Works on a copy, so adding a default title never alters the caller's ContentValues.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        Uri result;
        long rowId;
        switch (URL_MATCHER.match(url)) {
          case CHANNELS: {
            rowId = insertChannels(values);
            result = ContentUris.withAppendedId(Channels.CONTENT_URI, rowId);
            break;
          }
          case POSTS: {
              rowId = insertPosts(values);
              result = ContentUris.withAppendedId(Posts.CONTENT_URI, rowId);
              break;
            }
          // Inserting through postlist/<id> writes exactly as through posts; the id in the URI is
          // not stored, so the caller's values must carry channelId, and the returned URI is
          // posts/<rowId>.
          case CHANNEL_POSTS: {
              rowId = insertPosts(values);
              result = ContentUris.withAppendedId(Posts.CONTENT_URI, rowId);
              break;
            }
          default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }

        // SQLiteDatabase.insert returns -1 on failure; any row id of 0 or less ends in the
        // SQLException below.
        if (rowId > 0) {
            assert result != null;
            getContext().getContentResolver().notifyChange(result, null);
            return result;
        }

        throw new SQLException("Failed to insert row into " + url);
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String myWhere;
        int count;
        long widgetId;

        switch (URL_MATCHER.match(url)) {
          case CHANNELS:
              count = db.delete(TABLE_CHANNELS, where, whereArgs);
              break;
          case CHANNEL_ID:
              // The channel id is also the posts' channelId, so the count adds both deletions; one
              // channel with 20 posts returns 21.
              widgetId = Long.parseLong(url.getPathSegments().get(1));
              myWhere = Channels._ID + "=" + widgetId;
              count = db.delete(TABLE_CHANNELS, myWhere, null);
              myWhere = PostColumns.CHANNEL_ID + "=" + widgetId;
              count += db.delete(TABLE_POSTS, myWhere, null);
              break;
          case POSTS:
              count = db.delete(TABLE_POSTS, where, whereArgs);
              break;
          case POST_ID:
              // The caller's clause is ANDed in parentheses; id 9 with "read=1" becomes "_id=9 AND
              // (read=1)", and whereArgs still bind its placeholders.
              myWhere = new StringBuilder()
                    .append(Posts._ID).append("=").append(url.getPathSegments().get(1))
                    .append(!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "")
                    .toString();
            count = db.delete(TABLE_POSTS, myWhere, whereArgs);
            break;
          case CHANNEL_POSTS:
              myWhere = new StringBuilder()
                    .append(PostColumns.CHANNEL_ID).append("=").append(url.getPathSegments().get(1))
                    .append(!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "")
                    .toString();
            count = db.delete(TABLE_POSTS, myWhere, whereArgs);
            break;
          default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }

        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        String myWhere;
        switch (URL_MATCHER.match(url)) {

          case CHANNELS:
              count = db.update(TABLE_CHANNELS, values, where, whereArgs);
              break;
          case CHANNEL_ID:
              myWhere = new StringBuilder()
                  .append(Channels._ID).append("=").append(url.getPathSegments().get(1))
                  .append(!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "")
                  .toString();
              count = db.update(TABLE_CHANNELS, values, myWhere, whereArgs);
              break;
          case POSTS:
              count = db.update(TABLE_POSTS, values, where, whereArgs);
              break;
          case POST_ID:
              myWhere = new StringBuilder()
                  .append(Posts._ID).append("=").append(url.getPathSegments().get(1))
                  .append(!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "")
                  .toString();
              count = db.update(TABLE_POSTS, values, myWhere, whereArgs);
              break;
          default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        // Notifies even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    /**
     * Falls back to the default-URL string resource when the query returns no row for this widget.
     */
    public static String getChannelUrl(Context context, int appWidgetId) {
    	String url = context.getString(R.string.preference_menu_rss_url_default);
        Uri uri = ContentUris.withAppendedId(Channels.CONTENT_URI, appWidgetId);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, RssProvider.PROJECTION_CHANNEL, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                url = cursor.getString(COL_CHANNEL_URL);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return url;
    }

    /**
     * RssProvider にあったデータを更新。
     */
    public static void setChannelUrl(Context context, int appWidgetId, String url) {
        Uri uri = ContentUris.withAppendedId(Channels.CONTENT_URI, appWidgetId);

        // update the RSS channel table
        ContentValues values = new ContentValues();
        values.clear();
        values.put(ChannelColumns.URL, url);

        ContentResolver resolver = context.getContentResolver();
        // Updates only an existing row; if insertChannel has not created the widget's row, zero
        // rows change and the URL is not stored.
        resolver.update(uri, values, null, null);
    }

    public static String getChannelTitle(Context context, int appWidgetId) {
    	// Falls back to the generic RSS title resource when no channel row exists for this widget.
    	String title = context.getString(R.string.rss_title);
        Uri uri = ContentUris.withAppendedId(Channels.CONTENT_URI, appWidgetId);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, RssProvider.PROJECTION_CHANNEL, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                title = cursor.getString(COL_CHANNEL_TITLE);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return title;
    }

    /**
     * RssProvider にあったデータを更新。
     */
    public static void setChannelTitle(Context context, int appWidgetId, String title) {
        Uri uri = ContentUris.withAppendedId(Channels.CONTENT_URI, appWidgetId);

        // update the RSS channel table
        ContentValues values = new ContentValues();
        values.clear();
        values.put(ChannelColumns.TITLE, title);

        ContentResolver resolver = context.getContentResolver();
        // Like setChannelUrl, this affects nothing until insertChannel has created the row.
        resolver.update(uri, values, null, null);
    }

    /**
     * Creates the channel row whose _id is the widget id, seeded with the default URL and title;
     * the setters above only change a row that exists.
     */
    public static void insertChannel(Context context, int appWidgetId) {
    	Uri uri = Channels.CONTENT_URI;
        ContentValues values = new ContentValues();

        values.clear();
        String url = context.getString(R.string.preference_menu_rss_url_default);
        values.put(Channels._ID, appWidgetId);
        values.put(ChannelColumns.URL, url);
        values.put(ChannelColumns.TITLE, context.getString(R.string.rss_title));
        ContentResolver resolver = context.getContentResolver();
        resolver.insert(uri, values);
    }

    public static RemoteViews buildWidget(Context context, int appWidgetId, RemoteViews views) {
        ContentResolver resolver = context.getContentResolver();

        AppWidgetShared.setRssColor(views);
        Cursor cursor = null;

        try {
	        // The title and background are set whether posts are loading or not, so the header
	        // stays current during a reload.
	        String title = getChannelTitle(context, appWidgetId);
	    	views.setTextViewText(R.id.rss_title, title);
	    	views.setImageViewResource(R.id.rss_background,
	    			(RssPreference.getBackgroundTransparency(context) ?
	    				R.drawable.agenda_background_alpha : R.drawable.agenda_background));

	        // While a load is in progress, the post list is not read and the loading text is shown
	        // instead.
	        if (!AppWidgetShared.isRssLoading()) {
	        	// 通常の処理
		        Uri uri = ContentUris.withAppendedId(Posts.CONTENT_URI_LIST, appWidgetId);
		        cursor = resolver.query(uri, RssProvider.PROJECTION_POSTS, null, null, null);
		        String content = "";
		        boolean isNoError = false;
		        // A null cursor or an empty post list leaves isNoError false, and the error text
		        // is shown further down.
		        if (cursor != null && cursor.moveToFirst()) {
		        	final int count = cursor.getCount();
		        	int pageIndex = AppWidgetShared.getRssPageIndex(context, appWidgetId);

		        	// A stale page index is clamped to the last post and saved; with 5 posts and a
		        	// stored index of 7, it becomes 4.
		        	if (count <= pageIndex) {
		        		pageIndex = count - 1;
		        		AppWidgetShared.setRssPageIndex(context, appWidgetId, pageIndex);
		        	}

		        	// Posts before the page index are skipped, but numbering stays absolute; with
		        	// index 2 and 5 posts, the lines read "3) ", "4) ", "5) ".
		        	int index = 0;
		        	do {
		        		if (pageIndex <= index) {
		        			content += new StringBuilder().append(Integer.toString(index + 1)).append(") ")
		        			.append(cursor.getString(COL_TITLE))
		        			.append("\n")
		        			.toString();
		        		}
		        		++index;
		        	} while (cursor.moveToNext());
			        views.setTextViewText(R.id.rss_content, content);
			        isNoError = true;
		        }

		        // The cursor is closed here and nulled so the finally block does not close it a
		        // second time.
		        if (cursor != null) {
		        	cursor.close();
		        	cursor = null;
		        }

		        if (!isNoError) {
			        views.setTextViewText(R.id.rss_content, context.getString(R.string.rss_loading_error));
		        }
	        } else {
	        	// Loading中の処理
	        	views.setTextViewText(R.id.rss_content, context.getString(R.string.rss_loading));
	        }
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
        return views;
    }

    /**
     * Builds plain text of every post: its title, URL, body and date each on its own line, with a
     * blank line between posts. A null column appears as "null" because StringBuilder.append
     * writes that for a null String.
     */
    public static String getContent(Context context, int appWidgetId) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        String content = "";
        boolean isNoError = false;
        try {
	        Uri uri = ContentUris.withAppendedId(Posts.CONTENT_URI_LIST, appWidgetId);
	        cursor = resolver.query(uri, RssProvider.PROJECTION_POSTS, null, null, null);

	        if (cursor != null && cursor.moveToFirst()) {
	        	int index = 0;
	        	do {
	        		content += new StringBuilder().append(cursor.getString(COL_TITLE))
	        			.append("\n")
	        			.toString();
	        		content += new StringBuilder().append(cursor.getString(COL_URL))
	        			.append("\n")
	        			.toString();
	        		content += new StringBuilder().append(cursor.getString(COL_BODY))
	        			.append("\n")
	        			.toString();
	        		content += new StringBuilder().append(cursor.getString(COL_DATE))
	        			.append("\n\n")
	        			.toString();

	        		++index;
	        	} while (cursor.moveToNext());
		        isNoError = true;
	        }
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }

        // No cursor or no posts gives the loading-error string instead of an empty text.
        if (!isNoError) {
	        content = context.getString(R.string.rss_loading_error);
        }
        return content;
    }

    /**
     * Returns the raw post cursor for the widget without closing it, so the caller owns it and
     * must close it; it may be null.
     */
    public static Cursor getRssCursor(Context context, int appWidgetId) {
        ContentResolver resolver = context.getContentResolver();

        Uri uri = ContentUris.withAppendedId(Posts.CONTENT_URI_LIST, appWidgetId);
        return (resolver.query(uri, RssProvider.PROJECTION_POSTS, null, null, null));
    }
}
