package com.valmelio.fanfiction.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.valmelio.fanfiction.reference_objects.Chapter;
import com.valmelio.fanfiction.reference_objects.ChapterSimple;
import com.valmelio.fanfiction.reference_objects.Movella;
import com.valmelio.fanfiction.reference_objects.UserSimple;

import java.util.ArrayList;

/**
 * Stores downloaded valmelio in the single table valmelio. Chapter arrays and the author are kept
 * as Gson JSON strings.
 */
public class DatabaseHelper extends SQLiteOpenHelper{

	// Database Version
    private static final int DATABASE_VERSION = 2;
 
    // Database Name
    private static final String DATABASE_NAME = "valmelio.db";
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		/*
		 * id -> id
		 * title -> TITLE
		 * cover -> COVER
		 * simple_chapters -> json string for ChapterSimple[]
		 * favourited -> bool (this is set when user favourite a movella)
		 * chapters -> json string for Chapter[]
		 * liked -> bool (this is set when the user liked a movella)
		 * */
		
		String CREATE_TABLE_MOVELLA =
		        "CREATE TABLE valmelio (id INTEGER PRIMARY KEY, title TEXT, cover BINARY, simple_chapters TEXT, favourited INTEGER, chapters TEXT, liked INTEGER, currentChapter INTEGER, author TEXT, numfavourites INTEGER, numcomments INTEGER, numlikes INTEGER, numviews INTEGER, synopsis TEXT, rating TEXT)";
		
		db.execSQL(CREATE_TABLE_MOVELLA);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Any version change drops the table and every stored movella. No rows are migrated.
		db.execSQL("DROP TABLE IF EXISTS valmelio");
		onCreate(db);
	}
	
	/**
	 * Recreates the database from scratch
	 */
	public void recreateDB(){
		
		Helper.Log("Recreating DB");
	      SQLiteDatabase db = this.getWritableDatabase();
	      db.execSQL("DROP TABLE IF EXISTS valmelio");
	      onCreate(db);
	}
	
	/**
	 * Adds the Movella passed in parameter in the database. If table doesn't exist recreates it and adds it
	 * @param movella
	 */
	public void addMovella(Movella movella){

		SQLiteDatabase db = this.getWritableDatabase();

		try{
			ContentValues values = fillUpContentWithMovella(movella);
			db.insert("valmelio", null, values);
		}catch(Exception e){
			// Any exception while building or inserting the row wipes the whole table, then the
			// insert is retried. SQLiteDatabase.insert reports a conflict such as a duplicate id
			// by returning -1, not by throwing, so a duplicate does not reach this block.
			Helper.Log("Recreating DB");
			recreateDB();
			addMovella(movella);
		}
		finally{
			db.close();
		}
	}
	
	/**
	 * Find a specific Movella in the database
	 * @param id of the movella
	 * @return Movella or null if not found
	 */
	public Movella findMovella(long id){
		
	   // Columns are read by position, so the column order in onCreate must not change: 0 id, 1
	   // title, 2 cover, 3 simple_chapters, 4 favourited, 5 chapters, 6 liked, 7 currentChapter, 8
	   // author, 9-12 numfavourites/numcomments/numlikes/numviews, 13 synopsis, 14 rating.
	   String selectQuery = "SELECT  * FROM valmelio WHERE id="+id;
		   SQLiteDatabase db = this.getReadableDatabase();
		   Cursor cursor = db.rawQuery(selectQuery, null);
		   Movella movella = null;
		   try{
			   if (cursor.getCount() > 0) {
			        cursor.moveToFirst();
			        Gson gson = new Gson();
			        
			        Chapter[] chapters = gson.fromJson(cursor.getString(5), Chapter[].class);
			        ChapterSimple[] simpleChapters = gson.fromJson(cursor.getString(3), ChapterSimple[].class);
			        UserSimple author = gson.fromJson(cursor.getString(8), UserSimple.class);
			        // The constructor takes liked (6) before favourited (4). Booleans come back as
			        // 1 or 0. The flag after synopsis is always true for rows built here.
			        movella = new Movella(cursor.getString(0), cursor.getString(1), cursor.getBlob(2), cursor.getInt(6) == 1, cursor.getInt(4) == 1, chapters, simpleChapters, cursor.getInt(7), author, cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), cursor.getInt(12), cursor.getString(13), true, cursor.getString(14));
			    }
		   }
		   finally{
			   
			   cursor.close();
			   // Each method opens and closes the database itself, so it holds no connection
			   // between calls.
			   db.close();
		   }
		   
		   return movella;
	}
	
	/**
	 * Deletes a specific Movella from the database
	 * @param id of the movella to delete
	 */
	public void deleteMovella(long id){
		
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			db.delete("valmelio", "id = ?",
		            new String[] { ""+id });
		}
		finally{
			
			db.close();
		}
	}
	
	/**
	 * Find all Valmelio in the database
	 * @return an ArrayList of Valmelio
	 */
	public ArrayList<Movella> findAllValmelio(){
		
		ArrayList<Movella> valmelio = new ArrayList<Movella>();
		
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM valmelio";
		  Cursor cursor = db.rawQuery(selectQuery, null);
		try {
		 
		        if (cursor.moveToFirst()) {
		            do {
		            	
		        	    Gson gson = new Gson();
		        		Chapter[] chapters = gson.fromJson(cursor.getString(5), Chapter[].class);
		        		ChapterSimple[] simpleChapters = gson.fromJson(cursor.getString(3), ChapterSimple[].class);
		        		UserSimple author = gson.fromJson(cursor.getString(8), UserSimple.class);
		        		
		        		// Rows without a cover are left out of this list, though findMovella still
		        		// returns them.
		        		if (cursor.getBlob(2) != null){
		        			Movella movella = new Movella(cursor.getString(0), cursor.getString(1), cursor.getBlob(2), cursor.getInt(6) == 1, cursor.getInt(4) == 1, chapters, simpleChapters, cursor.getInt(7), author, cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), cursor.getInt(12), cursor.getString(13), true, cursor.getString(14));
		                
		        			valmelio.add(movella);
		        		}
		            } while (cursor.moveToNext());
		        }
		 
		 
		}
		finally {
			
			 cursor.close();
			 db.close();
		}
		return valmelio;
	}
	
	/**
	 * Replaces the stored movella with the passed one. (WARNING. Make sure this makes sense.)
	 * @param movella
	 */
	public void replaceMovella(Movella movella){
		
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			ContentValues values = fillUpContentWithMovella(movella);
			
			// Matches on id only. If no row has that id, nothing is inserted and nothing changes.
			db.update("valmelio", values, "id = ?", new String[] { String.valueOf(movella.getId()) });
		}
		finally{
			
			db.close();
		}
	}
	
	/**
	 * Keys must match the column names in onCreate. The like and favourite booleans are stored as
	 * 1 or 0, matching the getInt()==1 reads.
	 */
	public ContentValues fillUpContentWithMovella(Movella movella){
		
		Gson gson = new Gson();
		String chapters = gson.toJson(movella.getFullChapters(), Chapter[].class).toString();
		String simpleChapters = gson.toJson(movella.getChapters(), ChapterSimple[].class).toString();
		String author = gson.toJson(movella.getAuthor(), UserSimple.class).toString();
		ContentValues values = new ContentValues();
        values.put("id", movella.getId());
        values.put("chapters", chapters);
        values.put("simple_chapters", simpleChapters);
        values.put("cover", movella.getCoverData());
        values.put("liked", movella.like);
        values.put("favourited", movella.favourite);
        values.put("title", movella.getTitle());
        values.put("currentChapter", movella.getCurrentChapterIndex());
        values.put("author", author);
        values.put("numfavourites", movella.getNumfavourites());
        values.put("numcomments", movella.getNumcomments());
        values.put("numlikes", movella.getNumlikes());
        values.put("numviews", movella.getNumviews());
        values.put("synopsis", movella.getSynopsis());
        values.put("rating", movella.getRating());
        
        return values;
		
	}
}
