/*
 * Keeps the app's local SQLite store of articles, journals and viewed-article markers, opened
 * through the nested SQLiteOpenHelper that creates or upgrades the schema on first access. Callers
 * go through the public methods, which each fetch a database from the shared helper, run
 * bound-parameter SQL, and map cursor rows to ASAPJournal or Journal objects. Write failures are
 * caught and logged rather than thrown, so callers can't tell a failed write from a successful
 * one. Journal list changes run inside transactions, so a batch either fully applies or rolls
 * back.
 */
package org.obvario.pubs.acsmobile.asap.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obvario.pubs.acsmobile.Journal;
import org.obvario.pubs.acsmobile.asap.ASAPJournal;
import org.obvario.pubs.acsmobile.util.Log;

public class DBAdapter 
{
    private static final String TAG = "DBAdapter";
    
    private static final String DATABASE_NAME = "ACSMobile.db";
    /**
     * Raising this number makes the helper call onUpgrade with the old and new numbers on the next
     * open; onUpgrade only handles the step up to 2.
     */
    private static final int DATABASE_VERSION = 2;
    
    /**
     * The UNIQUE constraint on doi means an article can be stored once; a second insert with the
     * same doi fails instead of replacing the row.
     */
    private static final String DATABASE_CREATE_ARTICLES =
    		"CREATE TABLE articles(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"title TEXT," +
				"pubdate TEXT," +
				"doi TEXT NOT NULL," +
				"authors TEXT," +
				"graphic TEXT," +
				"graphic_width NUMERIC," +
				"graphic_height NUMERIC," +
				"name TEXT," +
				"coden TEXT," +
				"abstract_html TEXT NOT NULL," +
				"UNIQUE (doi)" +
			");";
    
    /**
     * coden is the primary key, so inserting a journal whose coden is already stored raises a
     * constraint error.
     */
    private static final String DATABASE_CREATE_JOURNALS = 
    		"CREATE TABLE journals (" +
    			"coden TEXT NOT NULL," +
    			"name TEXT NOT NULL," +
    			"aname TEXT NOT NULL," +
    			"subscribed BOOLEAN DEFAULT false," + 
    			"PRIMARY KEY (coden)" +
    		");";
    
    /**
     * IF NOT EXISTS lets both onCreate and onUpgrade run this statement without failing when the
     * table is already there.
     */
    private static final String DATABASE_CREATE_VIEWED_ARTICLES = 
    		"CREATE TABLE IF NOT EXISTS viewed_articles (" +
    			"doi TEXT NOT NULL," +
    			"pubdate INTEGER," +
    			"PRIMARY KEY (doi)" +
    		");";

	private Context context = null;

    /**
     * Every method gets its database from this one helper, which opens the file lazily and reuses
     * the open connection.
     */
    private DatabaseHelper mOpenHelper;
    
    public DBAdapter(Context context) {
        this.context = context;
        mOpenHelper = new DatabaseHelper(context);
    }
        
    public synchronized void close()
    {
    	SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		db.close();
    }
    
    /**
     * A duplicate doi makes execSQL throw, and the catch only logs it, so the stored row keeps its
     * old values.
     */
    public synchronized void insertArticle(ASAPJournal journal)
    {
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	
		try {
			db.execSQL("insert into articles(" +
								"title," +
								"pubdate," +
								"doi," +
								"authors," +
								"graphic," +
								"graphic_width," +
								"graphic_height," +
								"name," +
								"coden," +
								"abstract_html" +
								") values (?,?,?,?,?,?,?,?,?,?)",
					new Object[] {
							journal.getTitle(),
							journal.getDate(),
							journal.getDoi(),
							journal.getAuthor(),
							journal.getGraphic(),
							journal.getWidth(),
							journal.getHeight(),
							journal.getName(),
							journal.getCoden(),
							journal.getAbstractHtml()});
				} catch (Exception e) {
					Log.e(TAG, "Cannot execute insertArticle, error:" + e.toString());
				}
    }
    
    /**
     * Rows come newest first by pubdate, compared as text, and abstract_html is not loaded;
     * getArticlebyDoi reads it.
     */
    public List<ASAPJournal> getArticles() {    	
    	List<ASAPJournal> articleList = new ArrayList<ASAPJournal>();
    	
    	SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		String query="SELECT title,pubdate,doi,authors,graphic,graphic_width,graphic_height,name,coden " +
				"FROM articles order by pubdate DESC";
		
		Cursor cursor = db.rawQuery(query, null);
		if(cursor != null){
			Log.d(TAG, "Total records:" + cursor.getCount());
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// runs zero times and an empty list is returned.
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()) {
				ASAPJournal journal = new ASAPJournal();
				journal.setTitle(cursor.getString(0));
				journal.setDate(cursor.getString(1));
				journal.setDoi(cursor.getString(2));
				journal.setAuthor(cursor.getString(3));
				journal.setGraphic(cursor.getString(4));
				journal.setWidth(cursor.getInt(5));
				journal.setHeight(cursor.getInt(6));
				journal.setName(cursor.getString(7));
				journal.setCoden(cursor.getString(8));
				articleList.add(journal);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return articleList;
    }
    
    /**
     * Because doi is unique the count is 0 or 1, so exactly 1 means the article is stored.
     */
    public boolean articleExists(String doi) {
    	if (doi == null)
    		return false;
    	
    	boolean ret = false;
    	SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		String query="SELECT doi FROM articles where doi = ?";
		
		Cursor cursor = db.rawQuery(query, new String[] {doi});
		if(cursor != null){
			if (cursor.getCount() ==  1)
				ret = true;		
			cursor.close();
		}
    	return ret;
    }
    
    /**
     * Returns null for a null doi or when no row matches, otherwise one fully populated article
     * including its abstract HTML.
     */
    public ASAPJournal getArticlebyDoi(String doi) {    	
    	if (doi == null)
    		return null;
    	
    	
		ASAPJournal journal = null;
    	SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		String query="SELECT title,pubdate,doi,authors,graphic," +
				"graphic_width,graphic_height,name,coden,abstract_html " +
				"FROM articles where doi = ?";
		
		Cursor cursor = db.rawQuery(query, new String[] {doi});
		if(cursor != null){
			// no matching row leaves journal null
			if (cursor.moveToFirst()) {
				journal = new ASAPJournal();
				journal.setTitle(cursor.getString(0));
				journal.setDate(cursor.getString(1));
				journal.setDoi(cursor.getString(2));
				journal.setAuthor(cursor.getString(3));
				journal.setGraphic(cursor.getString(4));
				journal.setWidth(cursor.getInt(5));
				journal.setHeight(cursor.getInt(6));
				journal.setName(cursor.getString(7));
				journal.setCoden(cursor.getString(8));
				journal.setAbstractHtml(cursor.getString(9));
			}
			cursor.close();
		}
    	return journal;
    }
    
    public synchronized void deleteArticle(String doi) {
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	
		try {
			db.execSQL("delete from articles where doi = ?",
					new Object[] {doi});
				} catch (Exception e) {
					Log.e(TAG, "Cannot execute deleteArticle, error:" + e.toString());
				}
    }
    
    /**
     * True as soon as the journals table holds at least one row, whatever its subscription flag.
     */
    public boolean hasJournals() {
    	
    	boolean ret = false;
    	SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		String query="SELECT coden FROM journals";
		
		Cursor cursor = db.rawQuery(query, null);
		if(cursor != null){
			if (cursor.getCount() > 0)
				ret = true;		
			cursor.close();
		}
    	return ret;
    }
    
    /**
     * A null or empty list returns without opening the database for writing.
     */
    public void journalsBulkInsert(List<Journal> journals) {
    	if (journals == null)
    		return;
    	
    	if (journals.size() == 0)
    		return;
    	
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	try {
    		// All inserts share one transaction: if any coden is already stored, the SQLException
    		// skips setTransactionSuccessful and endTransaction rolls back every insert of this
    		// call.
    		db.beginTransaction();

	    	Iterator<Journal> journalIter = journals.iterator();
	    	while (journalIter.hasNext()) {
	    		Journal journal = journalIter.next();
	    		// The boolean from isSubscribed() is bound as 1 or 0, matching the values
	    		// getSubscribedJournals filters on.
	    		db.execSQL("insert into journals(" +
					"coden," +
					"name," +
					"aname," +
					"subscribed" +
					") values (?,?,?,?)",
					new Object[] {
						journal.getCoden(),
						journal.getName(),
						journal.getAbbreviatedName(),
						journal.isSubscribed()
					});
	    	}
	    	db.setTransactionSuccessful();
    	}
    	catch(SQLException e) {
    		Log.e(TAG, "Cannot execute journalsBulkInsert: ", e);
    	}
    	finally {
    		db.endTransaction();
    	}
    }
    
    /**
     * Unlike journalsBulkInsert, a null list is rejected with an exception, while an empty list is
     * a no-op.
     */
    public void journalsBulkDelete(List<Journal> deletedJournals) {
    	if (deletedJournals == null) {
    		throw new NullPointerException("deletedJournals may not be null");
    	}
    	
    	if (deletedJournals.size() == 0)
    		return;
    	
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	try {
    		db.beginTransaction();
	    	
	    	Iterator<Journal> journalIter = deletedJournals.iterator();
	    	while (journalIter.hasNext()) {
	    		Journal journal = journalIter.next();
	    		db.execSQL("delete from journals where coden = ?",
    				new Object[] {journal.getCoden()});
	    	}
	    	
	    	db.setTransactionSuccessful();
    	} 
    	catch(SQLException e) {
    		Log.e(TAG, "Cannot execute journalsBulkDelete: ", e);
    	}
    	finally {
    		db.endTransaction();
    	}
    }
    
    /**
     * Both lists must be non-null; the call returns early only when both are empty, and all
     * inserts and deletes commit or roll back together.
     */
    public void journalsUpdate(List<Journal> newJournals,
    		List<Journal> deletedJournals) {
    	if (newJournals == null) {
    		throw new NullPointerException("newJournals may not be null");
    	}
    	if (deletedJournals == null) {
    		throw new NullPointerException("deletedJournals may not be null");
    	}
    	
    	if (newJournals.size() == 0 && deletedJournals.size() == 0)
    		return;
    	
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	try {
    		db.beginTransaction();
	    	
	    	Iterator<Journal> journalIter = newJournals.iterator();
	    	while (journalIter.hasNext()) {
	    		Journal journal = journalIter.next();
	    		db.execSQL("insert into journals(" +
					"coden," +
					"name," +
					"aname," +
					"subscribed" +
					") values (?,?,?,?)",
					new Object[] {
						journal.getCoden(),
						journal.getName(),
						journal.getAbbreviatedName(),
						journal.isSubscribed()
					});
	    	}
	    	
	    	// Deletes run after inserts, so a journal present in both lists ends up removed.
	    	journalIter = deletedJournals.iterator();
	    	while (journalIter.hasNext()) {
	    		Journal journal = journalIter.next();
	    		db.execSQL("delete from journals where coden = ?",
    				new Object[] {journal.getCoden()});
	    	}
	    	
	    	db.setTransactionSuccessful();
    	} 
    	catch(SQLException e) {
    		Log.e(TAG, "Cannot execute journalsUpdate: ", e);
    	}
    	finally {
    		db.endTransaction();
    	}
    }
    
    public List<Journal> getJournals() {    	
    	List<Journal> journals = new ArrayList<Journal>();
    	
    	SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		String query="SELECT coden, name, aname, subscribed " +
				"FROM journals order by aname";
		
		Cursor cursor = db.rawQuery(query, null);
		if(cursor != null){
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()) {
				Journal journal = new Journal();
				journal.setCoden(cursor.getString(0));
				journal.setName(cursor.getString(1));
				journal.setAbbreviatedName(cursor.getString(2));
				// Any stored value above 0 is read as subscribed; 0 or NULL reads as not
				// subscribed.
				journal.setSubscribed((cursor.getInt(3) > 0) ? true : false);
				journals.add(journal);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return journals;
    }
    
    public List<Journal> getSubscribedJournals() {
    	List<Journal> journals = new ArrayList<Journal>();
    	
    	SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// Matches only the exact value 1, which both the bulk inserts and
		// updateJournalSubscription write for subscribed journals.
		String query="SELECT coden, name, aname, subscribed " +
				"FROM journals WHERE subscribed = 1 ORDER BY aname";
		
		Cursor cursor = db.rawQuery(query, null);
		if(cursor != null){
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()) {
				Journal journal = new Journal();
				journal.setCoden(cursor.getString(0));
				journal.setName(cursor.getString(1));
				journal.setAbbreviatedName(cursor.getString(2));
				journal.setSubscribed((cursor.getInt(3) > 0) ? true : false);
				journals.add(journal);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return journals;
    }
    
    public boolean hasSubscribedJournals()
    {
    	// Loads and maps every subscribed journal just to test whether the list is empty.
    	List<Journal> journals = getSubscribedJournals();
    	return (journals != null) && !journals.isEmpty();
    }
    
    public void addJournalSubscription(String coden) {
    	updateJournalSubscription(coden, true);
    }
    
    public void removeJournalSubscription(String coden) {
    	updateJournalSubscription(coden, false);
    }
    
    /**
     * An unknown coden updates no rows and raises no error, so the call silently does nothing.
     */
    private void updateJournalSubscription(String coden, boolean isSubscribed) {
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	// Only the literal 1 or 0 is concatenated into the SQL; the caller-supplied coden stays a
    	// bound parameter.
    	String subscribedVal = (isSubscribed) ? "1" : "0";
    	try {
    		db.execSQL("update journals set subscribed =" + 
    			subscribedVal + " where coden = ?", new Object[] {coden});
    	}
    	catch(SQLException e) {
    		Log.e(TAG, "Cannot execute updateJournalSubscription: " + e.getMessage());
    	}
    }
    
    /**
     * pubdate is stored as epoch milliseconds so deleteViewedArticles can compare it with a cutoff
     * from currentTimeMillis; a repeated doi fails the primary key and the first pubdate is kept.
     */
    public synchronized void insertViewedArticle(String doi, long pubdate) {
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	
		try {
			db.execSQL("insert into viewed_articles (doi, pubdate) values (?,?)",
					new Object[] {doi, pubdate});
				} catch (Exception e) {
					Log.e(TAG, "Cannot execute insertViewedArticle, error:" + e.toString());
				}
    }
    
    public synchronized void deleteViewedArticles(int cleanupInDays) {
    	// The long literals keep the product in long arithmetic: 30 days gives 2,592,000,000 ms,
    	// which would overflow int; 7 days gives a cutoff 604,800,000 ms before now.
    	long pubdate = System.currentTimeMillis() - (cleanupInDays*24L*60L*60L*1000L);
    	
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	
		try {
			// Removes only markers older than the cutoff; a cleanupInDays of 0 makes the cutoff
			// now and clears everything stored before this moment.
			db.execSQL("delete from viewed_articles where pubdate < ?",
					new Object[] {pubdate});
				} catch (Exception e) {
					Log.e(TAG, "Cannot execute deletePreviouslyViewedArticles, error:" + e.toString());
				}
    }
    
    /**
     * doi is the primary key of viewed_articles, so a count of 1 means the article has been marked
     * viewed.
     */
    public boolean viewedArticleExists(String doi) {
    	if (doi == null)
    		return false;
    	
    	boolean ret = false;
    	SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		String query="SELECT doi FROM viewed_articles where doi = ?";
		
		Cursor cursor = db.rawQuery(query, new String[] {doi});
		if(cursor != null){
			if (cursor.getCount() ==  1)
				ret = true;		
			cursor.close();
		}
    	return ret;
    }
    
    /*
     * Get all viewed articles.
     * @return map of the doi of each viewed article to its stored pubdate
     */
    public Map<String, Long> getViewedArticles() {
    	Log.d(TAG, "start getViewedArticles()");
    	
    	Map<String, Long>viewedArticles = new HashMap<String, Long>();
    	
    	SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		String query="SELECT doi, pubdate FROM viewed_articles";
		
		Cursor cursor = db.rawQuery(query, null);
		if (cursor != null) {
			Log.d(TAG, "Total records:" + cursor.getCount());
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()) {
				// The doi primary key guarantees no two rows share a key, so no map entry is
				// overwritten.
				viewedArticles.put(cursor.getString(0), cursor.getLong(1));
				cursor.moveToNext();
			}
			cursor.close();
		}
    	
    	Log.d(TAG, "end getViewedArticles()");
    	
    	return viewedArticles;
    }
    
    /**
     * Creates all three tables on a fresh install; on upgrade it only adds viewed_articles,
     * leaving existing article and journal rows in place.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.w(TAG, "Creating new ACSMobile database");
			db.execSQL(DATABASE_CREATE_ARTICLES);
			db.execSQL(DATABASE_CREATE_JOURNALS);
			db.execSQL(DATABASE_CREATE_VIEWED_ARTICLES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);
			// Only an upgrade whose target is version 2 adds the table; any other version change
			// just logs.
			if ((newVersion > oldVersion)&&(newVersion == 2)) {
				Log.d(TAG, "Upgrading schema to version 2");
				db.execSQL(DATABASE_CREATE_VIEWED_ARTICLES);
			}
		}
	}
}
