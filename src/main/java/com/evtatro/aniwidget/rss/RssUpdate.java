package com.evtatro.aniwidget.rss;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TimeFormatException;

import com.evtatro.aniwidget.calendar.AppWidgetShared;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fetches a widget's RSS feed over HTTP and stores its posts through RssProvider. Parsing uses an
 * XmlPullParser, not the SAX callbacks of DefaultHandler.
 */
public class RssUpdate extends DefaultHandler{
	private static final String TAG = "RssUpdate";
	private static final boolean LOGD = false;	
	
	/** One channel element's data */
	private static class ChannelPost
	{
		public String title;
		public String desc;
		public String link;
		public String author;	
		public String date;
	}
	
	private static final String TAG_CHANNEL = "channel";
	private static final String TAG_ITEM = "item";
	private static final String TAG_TITLE = "title";
	private static final String TAG_LINK = "link";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_PUBDATE = "pubDate";
	
	/**
	 * Moves the widget back to page 0 and marks a forced refresh as loading. It then queues this
	 * widget id for RssService, starts the service, and redraws the widget at once.
	 */
	public static final void refresh(Context context, int appWidgetId, boolean bLargeWidget){
		// set force refresh and reset to page index 0
		int[] appWidgetIds = {appWidgetId};
		AppWidgetShared.setRssPageIndex(context, appWidgetId, 0);
		AppWidgetShared.setRssForceRefreshing( true );
		AppWidgetShared.setRssLoading( true );
		
		// update data
		RssService.requestUpdate(appWidgetIds);
		context.startService(new Intent(context, RssService.class));
		AppWidgetShared.updateAppWidget( context, appWidgetIds, bLargeWidget);
	}
	
	/**
	 * Fetch the channel's posts and store them in the database
	 * 	@param context
	 * 	@param appWidgetId
	 */
	public static void updatePosts(Context context, int appWidgetId) 
	{
		// clear database
		Uri uri = ContentUris.withAppendedId(RssProvider.Posts.CONTENT_URI_LIST, appWidgetId);
		ContentResolver resolver = context.getContentResolver();
		// Old posts are deleted before the fetch. Any failure below therefore leaves this widget
		// with no posts.
		resolver.delete(uri, null, null);
		
		// Get channel list
		List<ChannelPost> posts = null;
		try{
			posts = queryChannel(RssProvider.getChannelUrl(context, appWidgetId));

			// Convert to standard format post
			// Insert to database
			int index = 0;
			// The first entry is the <channel> element itself and only supplies the channel title;
			// every later entry is an <item>. A null list throws here, is caught below and leaves
			// the posts empty.
			for(ChannelPost post : posts){
				if(index == 0){
					// set channel title
					RssProvider.setChannelTitle(context, appWidgetId, post.title);

				} else {
					ContentValues values = new ContentValues();
					values.clear();
					values.put("channelId", appWidgetId);
					values.put("title", post.title);
					values.put("url", post.link);
					values.put("body", post.desc);
					values.put("date", post.date);
					resolver.insert(uri, values);
				}
				index++;
			}
		}catch(Exception e){
			// ignore, leave the posts empty
		}
	}	
		
	/**
	 * Any failure while sending the request or opening the body is wrapped in one Exception. The
	 * result is null only when no reader was created.
	 */
	private static List<ChannelPost> queryChannel(String url) throws Exception
	{
		List<ChannelPost> listRet = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpEntity httpEntity = null;
		Reader instream = null;
		// Perform HTTP get of RSS XML
		// Get the input stream and ready it
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			httpResponse.getStatusLine();
			httpEntity = httpResponse.getEntity();
			instream = new InputStreamReader(httpEntity.getContent());
		} catch (Exception e1) {
			throw new Exception("Problem calling RSS url", e1);
		}
		
		if(instream != null){
			listRet = parsePostResponse(instream);
		}
		return listRet;
	}
	
	/**
	 * Parse the Rss channel's XML format
	 * 
	 * @param response
	 *  @return The Rss post retrieved as an array list of post. Null if a post field appears before any channel or item.
	 * @throws Exception 
	 */
	private static List<ChannelPost> parsePostResponse(Reader response) throws Exception
	{
		List<ChannelPost> listRet = new ArrayList<ChannelPost>();
		ChannelPost post = null;
		
		try {
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        XmlPullParser xpp = factory.newPullParser();

	        // We will get the XML from an input stream
	        xpp.setInput(response);
	        
	        /* We will parse the XML:
	         *  <channel>
	         *  	<title>channel title</title>
	         *  	...
	         *  	<item>
	         *  		<title>item post title</title>
	         *  		<description>item post body</description>
	         *  		<link>item post url</link>
	         *  		<pubDate>item post date</pubDate>
	         *  	</item>
	         *  </channel>
	         */
	        String thisTag = null;
	        int eventType = xpp.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	            // Only the tag names are compared, so namespaced or differently cased tags are
	            // ignored.
	            if (eventType == XmlPullParser.START_TAG) {
	            	// check tag
	                thisTag = xpp.getName();
	                if(TAG_CHANNEL.equals(thisTag)){
	                    post = new ChannelPost();	
	                    listRet.add(post);                	
	                }else if(TAG_ITEM.equals(thisTag)){
	                    post = new ChannelPost();	
	                    listRet.add(post);                	
	                }
	                
	            } else if (eventType == XmlPullParser.END_TAG) {
	            	// check tag
	                thisTag = null;        
	                
	            } else if (eventType == XmlPullParser.TEXT) {
	                String str = xpp.getText();
	                if(TAG_TITLE.equals(thisTag)){
	                	// Returning null here makes updatePosts throw on the null list, so no
	                	// posts are stored.
	                	if(post == null){
	                		// handle title tag before channel.
	                		return null;
	                	}                    
	                    post.title = str;              	
	                	
	                } else if(TAG_LINK.equals(thisTag)){
	                	if(post == null){
	                		// handle link tag before channel.
	                		return null;
	                	}                     
	                    post.link = str;
	                	
	                } else if(TAG_DESCRIPTION.equals(thisTag)){
	                	if(post == null){
	                		// handle description tag before channel.
	                		return null;
	                	} 
	                    // The parser hands escaped markup over as literal text, so the description
	                    // is cut at the first '<'. For example, "Sale now<br/>more" becomes "Sale
	                    // now".
	                    int endIndex = str.indexOf("<");
	                    if(endIndex >= 0){
	                        str = str.substring(0, endIndex);
	                    }
	                    post.desc = str;
	                    
	                	
	                }else if(TAG_PUBDATE.equals(thisTag)){
	                	if(post == null){
	                		// handle pubDate tag before channel.
	                		return null;
	                	}                      
	                    post.date = str;                	
	                } 
	            }
	            
	            eventType = xpp.next();
	        }
		} catch (IOException e) {
	        throw new Exception("Problem parsing XML forecast", e);
		} catch (XmlPullParserException e) {
	        throw new Exception("Problem parsing XML forecast", e);
		} catch (TimeFormatException e) {
	        throw new Exception("Problem parsing XML forecast", e);
		}
		return listRet;
	}	
}
