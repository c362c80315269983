/*
 * Streams JSON with Jackson and picks out each object that is an element of an array reached while
 * scanning tokens. parseAndStore writes these objects as rows of the SQLite LOOKUP table, each
 * tagged with a key taken from a path in the object, the feed id, the lookup name and its parse
 * position. parse collects them into in-memory maps instead. DatabaseHelper is a process-wide
 * singleton over the LOOKUPS database that owns the table and serves reads by feed or name plus
 * key, row counts, and filtered story lists.
 */
package com.evrorex.service.util.parser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.DataHelper;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class CrudeJsonParser 
{
	/**
	 * Marks the feed offloaded, then replaces all of this feed's LOOKUP rows with the objects in
	 * the reader. The returned list stays empty because the objects go only to the table. Errors
	 * after the transaction begins are logged, not thrown.
	 */
	public static ArrayList<Map<String, Object>> parseAndStore(SLFeedModel feedModel, BufferedReader result) throws JsonParseException, IOException
    {	
		feedModel.setOffloaded(true);
		
		ArrayList<Map<String, Object>> crudes = new ArrayList<Map<String, Object>>();
		
        JsonFactory f = new MappingJsonFactory();

        JsonParser jp = f.createParser(result);
            
        DatabaseHelper db = DatabaseHelper.getInstance();
        
        try
        {
        	// With synchronous off, SQLite does not wait for each write to reach disk, which
        	// speeds up the many inserts. A failure here is only logged.
        	db.getWritableDatabase().execSQL("PRAGMA synchronous=OFF");
        }
        catch(Throwable ex)
        {
        	Log.e("PRAGMA synchronous=OFF", ex.getMessage(), ex);
        }

        try
        {
        	// Brings the table back if clear() dropped it, because onCreate runs only when the
        	// database file is first created.
        	db.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS LOOKUP (KEY STRING, NAME STRING, BODY TEXT, FEEDID STRING, POSITION INT)");
        }
        catch(Exception ex)
        {
        	Log.e("Parse", ex.getMessage(), ex);
        }
        
	    // Compiled once and rebound for each object, so every insert reuses this one prepared
	    // statement.
	    SQLiteStatement stmt = db.getWritableDatabase().compileStatement("INSERT INTO LOOKUP (KEY, NAME, BODY, FEEDID, POSITION) VALUES (?,?,?,?,?) ");
        
	    
	    Set<String> filters = Session.getInstance().getFeedFilters(feedModel.getFeedId());
    	
    	ArrayList<StoryFilter> storyFilters = new ArrayList<StoryFilter>();
    	
    	for(String filter : filters)
    	{
    		// A filter string that getSimpleFilter turns into null is dropped.
    		StoryFilter storyFilter = StoryParser.getSimpleFilter(filter);
    		
    		if(storyFilter != null)
    		{
    			storyFilters.add(storyFilter);
    		}
    	}
    	
        SQLiteDatabase database = null;
        
        long millis = System.currentTimeMillis();
        
        try
        {
       		database = db.getWritableDatabase();
       		// The delete of the feed's old rows and all inserts share one transaction. Any throw
       		// skips setTransactionSuccessful, so endTransaction rolls back every row of this parse
       		// and the old rows stay.
       		database.beginTransaction();
        	database.execSQL("DELETE FROM LOOKUP WHERE FEEDID=?", new Object[] { String.valueOf(feedModel.getFeedId()) });
       		
	        // Zero-based position in parse order, counted across all arrays: the first stored
	        // object gets 0, the next 1, and so on.
	        int counter = 0;
	        
	        //Loop until end of the array
	        Log.e("Parse", "Started parsing " + (feedModel.getLookupName() == null ? feedModel.getFeedId() : feedModel.getLookupName()));
	        
	        while (jp.nextToken() != null) 
	        {
	        	
	        	if(jp.getCurrentToken() == JsonToken.START_ARRAY)
	        	{
		        	//Enter the array level
		            while(jp.nextToken() != JsonToken.END_ARRAY)
		            {
		            	// readValueAsTree consumes the whole object, nested arrays included, so
		            	// only direct elements are stored. Scalar elements are passed over.
		            	if(jp.getCurrentToken() == JsonToken.START_OBJECT)
		            	{
		            		//Store each object
		            		
		            		JsonNode node = jp.readValueAsTree();
		            		
		            		String key = DataHelper.getNestedValue(node, feedModel.getKeyPath());
		            		
		            		stmt.clearBindings();
		            		// Android's bindString throws on null, so a key path that yields null
		            		// aborts the loop and the whole parse is rolled back.
		            		stmt.bindString(1, key);
		            		stmt.bindString(2, (feedModel.getLookupName() == null ? "" : feedModel.getLookupName()));
		            		stmt.bindString(3, node.toString());
		            		stmt.bindString(4, feedModel.getFeedId());
		            		stmt.bindLong(5, counter);
		            		
		            		stmt.execute();
		            		
		            		counter++;
		            	}
		            }
	        	}

	        }	           
	        
       		// Reached only when the token loop ends without throwing.
       		database.setTransactionSuccessful();

        }
        catch(Throwable ex)
        {
        	// Throwable is caught, so the caller returns normally even when every row of this
        	// parse was rolled back.
        	Log.e("SQLLiteDB", ex.getMessage(), ex);
        }
        finally
        {
        	if(database != null)
        	{
        		// Commits if setTransactionSuccessful ran; otherwise rolls back, and the feed
        		// keeps its old rows.
        		database.endTransaction();
        	}
        	stmt.close();
        	
        	// Logs the feed's row count after the commit or rollback.
        	Log.d("Size", "Feed size: " + ((DatabaseHelper) db).feedSize(feedModel.getFeedId()));
        }
        
        Log.e("Parse", "Done parsing " + (feedModel.getLookupName() == null ? feedModel.getFeedId() : feedModel.getLookupName()) + " in " + ((System.currentTimeMillis() - millis)) + " ms");
        
    	return crudes;
    }
	
	/**
	 * Runs the same array scan as parseAndStore but converts each object into a map and returns
	 * them in document order. Nothing is written to the database, and Jackson errors reach the
	 * caller.
	 */
	public static ArrayList<Map<String, Object>> parse(BufferedReader result) throws JsonParseException, IOException
    {
		
		ArrayList<Map<String, Object>> crudes = new ArrayList<Map<String, Object>>();
		
        JsonFactory f = new MappingJsonFactory();

        JsonParser jp = f.createParser(result);
        
    	int counter = 0;
    	

        //Loop until end of the array
        long millis = System.currentTimeMillis();
        
        Log.e("Parse", "Started parsing");
        
        while (jp.nextToken() != null) 
        {
        	
        	if(jp.getCurrentToken() == JsonToken.START_ARRAY)
        	{
	        	//Enter the array level
	            while(jp.nextToken() != JsonToken.END_ARRAY)
	            {
	            	if(jp.getCurrentToken() == JsonToken.START_OBJECT)
	            	{
	            		// Used only for the progress line printed below.
	            		counter++;
	            		//Convert the incoming object to a map
	                    Map<String,Object> lookup = jp.readValueAs(new TypeReference<CompactMap<String, Object>>(){});
	                    
	            		//Add to the result list
	                    crudes.add(lookup);
	                    
	                    System.out.println("Parsed " + counter);
	            		
	            	}
	            }

        	}
            
        }
        
        Log.e("Parse", "Done parsing in " + ((System.currentTimeMillis() - millis)) + " ms" );
        
    	return crudes;
    }
	
	/**
	 * Helper over the database named LOOKUPS at schema version 1. Every method reads and writes
	 * through the single shared instance.
	 */
	static public class DatabaseHelper extends SQLiteOpenHelper 
	{
		private SQLiteDatabase mDatabase;
	
		/**
		 * Created when the class loads, using the session's application context. The Session must
		 * therefore hold a context before DatabaseHelper is first used.
		 */
		private static DatabaseHelper instance = new DatabaseHelper();
		
		public static DatabaseHelper getInstance()
		{
			return instance;
		}
		
		private DatabaseHelper()
        {
			  this(Session.getInstance().getApplicationContext());
        }
		
		private DatabaseHelper(Context context) 
		{
		    super(context, "LOOKUPS", null, 1);
		}
		
		/**
		 * Drops the table and swallows any error. parseAndStore's CREATE TABLE IF NOT EXISTS
		 * recreates it before its next insert.
		 */
		public void clear()
		{
			try
			{
			getWritableDatabase().execSQL("DROP TABLE IF EXISTS LOOKUP");			
			}
			catch(Exception ex)
			{
			}
		}
	
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			mDatabase = db;
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS LOOKUP (KEY STRING, NAME STRING, BODY TEXT, FEEDID STRING, POSITION INT)");						
			
		}     
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Any version change throws away every stored row and rebuilds an empty table.
			db.execSQL("DROP TABLE IF EXISTS LOOKUP");
			onCreate(db);
		}
		
		/**
		 * LOOKUP has no unique column, so replace never meets a conflict, and each call adds a new
		 * row, even for a key that already exists.
		 */
		public void addLookup(String key, String name, String feedId, int position, String body)
		{
			ContentValues lookupValues = new ContentValues();
			
			lookupValues.put("KEY", key);
			lookupValues.put("NAME", name);
			lookupValues.put("BODY", body);
			lookupValues.put("FEEDID", feedId);
			lookupValues.put("POSITION", position);
			
			getWritableDatabase().replace("LOOKUP", null, lookupValues);
			
			lookupValues.clear();
		}
	
		/**
		 * Returns the BODY of the first row matching the feed id and key, parsed into a map.
		 * Returns null if no row matches or the JSON fails to parse. With duplicate keys, the
		 * query has no ORDER BY, so which row comes first is not fixed.
		 */
		public Map<String, Object> lookup(SLFeedModel feed, String key)
		{
		    String selectQuery = "SELECT BODY FROM LOOKUP WHERE FEEDID=? AND KEY=?";
		     
		    SQLiteDatabase db = getInstance().getReadableDatabase();
		   
		    Cursor cursor = db.rawQuery(selectQuery, new String[] { feed.getFeedId(), key });
	
		    cursor.moveToFirst();
		    
		    // The result of moveToFirst is ignored; the row count alone decides whether column 0
		    // is read.
		    if(cursor.getCount() > 0)
		    {
			    try
			    {
			    	Map<String, Object> lookup = ParserHelper.getObjectMapper().readValue(cursor.getString(0), new TypeReference<CompactMap<String, Object>>() {});
	
			    	cursor.close();
			    	return lookup;
			    }
			    catch(Exception ex)
			    {
			    	Log.e("lookup", ex.getMessage(), ex);
			    }
		    }
		    
		    cursor.close();
		    db.close();
		    
		    return null;
		}

		/**
		 * Works the same as the feed-based lookup, but matches on the NAME column, which
		 * parseAndStore fills with the lookup name or an empty string.
		 */
		public Map<String, Object> lookup(String name, String key)
		{
		    String selectQuery = "SELECT BODY FROM LOOKUP WHERE NAME=? AND KEY=?";
		     
		    SQLiteDatabase db = getInstance().getReadableDatabase();
		   
		    Cursor cursor = db.rawQuery(selectQuery, new String[] { name, key });
	
		    cursor.moveToFirst();
		    
		    if(cursor.getCount() > 0)
		    {
			    try
			    {
			    	Map<String, Object> lookup = ParserHelper.getObjectMapper().readValue(cursor.getString(0), new TypeReference<CompactMap<String, Object>>() {});
	
			    	cursor.close();
			    	return lookup;
			    }
			    catch(Exception ex)
			    {
			    	Log.e("lookup", ex.getMessage(), ex);
			    }
		    }
		    
		    cursor.close();
		    db.close();
		    
		    return null;
		}
		
		public int lookupSize(String name)
		{
		    String selectQuery = "SELECT COUNT(*) FROM LOOKUP WHERE NAME=?";
		     
		    SQLiteDatabase db = getInstance().getReadableDatabase();
		   
		    // String.valueOf turns a null name into the text "null", so a null name matches only
		    // rows stored with that exact text.
		    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(name) });
	
		    cursor.moveToFirst();
		    
		    // COUNT always returns exactly one row, so this read is valid even when nothing
		    // matches; the count is then 0.
		    int count = cursor.getInt(0);
		    
		    cursor.close();
		    db.close();
		    
		    return count;
		}
	
		public int feedSize(String feedId)
		{
		    // COUNT(BODY) counts only rows whose BODY is not null. Rows from parseAndStore always
		    // have a BODY.
		    String selectQuery = "SELECT COUNT(BODY) FROM LOOKUP WHERE FEEDID=?";
		     
		    SQLiteDatabase db = getInstance().getReadableDatabase();
		   
		    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(feedId) });
	
		    cursor.moveToFirst();
		    
		    int count = cursor.getInt(0);
		    
		    cursor.close();
		    db.close();
		    
		    return count;
		}

		/**
		 * Parses BODY for every row of the feed and wraps each kept row as a story. A filter that
		 * getSimpleFilter cannot parse (null) keeps every row. Otherwise the row must pass
		 * isStoryMatch with the filter's key, op and value and taggedFieldId. Rows that fail to
		 * parse are logged and skipped.
		 */
		public FeedInfo filterStories(SLFeedModel feedModel, String filter, int taggedFieldId)
		{
			FeedInfo feedInfo = new FeedInfo();
			
			StoryFilter storyFilter = StoryParser.getSimpleFilter(filter);
			
			String selectQuery = "SELECT BODY FROM LOOKUP WHERE FEEDID=?";
		     
		    SQLiteDatabase db = getInstance().getReadableDatabase();
		   
		    Cursor cursor = db.rawQuery(selectQuery, new String[] { feedModel.getFeedId() });
		    
		    TypeReference<CompactMap<String,Object>> typeRef = new TypeReference<CompactMap<String,Object>>() {}; 
		    
		    // An empty result makes moveToFirst false, so a FeedInfo with no stories is returned.
		    if (cursor.moveToFirst()) 
		    {
		        do 
		        {
				    try
				    {
				    	JsonNode node = ParserHelper.getObjectMapper().readTree(cursor.getString(0));
				    	
				    	if(storyFilter == null)
				    	{
				    		FeedStoryModel story = new FeedStoryModel();
				    		
				    		// The tree is converted to a map only after it is known to be kept, so
				    		// rejected rows skip this conversion.
				    		story.setData(ParserHelper.getObjectMapper().<CompactMap<String,Object>>convertValue(node, typeRef));
				    								    		
					    	feedInfo.getStories().add(story);
				    	}
				    	else
				    	{
				    		
				    		if(StoryParser.isStoryMatch(node, storyFilter.getKey(), storyFilter.getOp(), storyFilter.getVal(), taggedFieldId))
				    		{
					    		FeedStoryModel story = new FeedStoryModel();
					    		
					    		story.setData(ParserHelper.getObjectMapper().<CompactMap<String,Object>>convertValue(node, typeRef));
					    								    		
						    	feedInfo.getStories().add(story);
				    		}
				    		
				    	}
	        	    }
				    catch(Throwable ex)
				    {
				    	Log.e("lookup", ex.getMessage(), ex);
				    }
		        } 
		        while (cursor.moveToNext());
		    }

		    cursor.close();
		    db.close();
		   
		    return feedInfo;
		}
	}
}
