/*
 * Owns the "gab_database" SQLite file at schema version 4 as a single shared SQLiteOpenHelper.
 * onCreate builds the properties table whose column names PropertyDatabase writes and reads.
 * onUpgrade drops the table and recreates it, so raising the version erases every stored
 * favourite.
 */
package com.alralor.ajmanproperties.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SqliteProperty extends SQLiteOpenHelper
{
	/**
	 * Created from the application context, so the singleton does not keep an activity alive.
	 */
	private static SqliteProperty instance = null;
	
    private static final int DATABASE_VERSION = 4;	// remember to increment DATABASE_VERSION if SQL schema changed.
    private static final String DATABASE_NAME = "gab_database";

    public static SqliteProperty getInstance(Context context)
    {
    	if(instance == null)
    	{
    		instance = new SqliteProperty(context.getApplicationContext());
    	}
    	
    	return instance;
    }
    
    
    private SqliteProperty(Context context)
    {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Column names must match the keys used in PropertyDatabase's ContentValues and its
        // projection. Almost every field is stored as text even when it looks numeric, and only
        // property_id and agent_id are integers.
        String Create_Table_Properties = "CREATE TABLE IF NOT EXISTS properties(id INTEGER PRIMARY KEY AUTOINCREMENT" +
        		", property_id integer" +
        		", title text" +
        		", created_time text" +
        		", images_list text" +
        		", price text" +
        		", price_duration text" +
        		", agent_id integer" +
        		", agent_name text" +
        		", agency_name text" +
        		", agent_img text" +
        		", agent_num text" +
        		", agent_email text" +
        		", agent_designation text" +
        		", agency_location text" +
        		", address text" +
        		", no_of_beds text" +
        		", no_of_baths text" +
        		", property_type text" +
        		", area text" +
        		", available_date text" +
        		", summary text" +
        		", category text" +
        		", latitude text" +
        		", longitude text" +
        		", property_duration text" +
        		", type text" +
        		", unit_type text" +
        		", property_city text" +
        		", property_country text" +
        		");";
        db.execSQL(Create_Table_Properties);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.i("SqliteProperty Upgrade", SqliteProperty.class.getName() + " Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // oldVersion is not consulted, so every upgrade path drops the table and rebuilds it
        // empty.
        db.execSQL("DROP TABLE IF EXISTS properties;");
        onCreate(db);
    }
}
