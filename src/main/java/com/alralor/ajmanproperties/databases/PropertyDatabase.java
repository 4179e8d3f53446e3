/*
 * Keeps a local SQLite copy of the user's favourite properties in the "properties" table, reached
 * through the shared SqliteProperty helper and a single lazily created instance. addProperty
 * flattens a PropertyModel into one row and stores its image list as JSON text. getAllProperties
 * reads every row back through cursorToProperty, which finds columns by enum position. Each public
 * method except isFavProperty opens a writable database first and closes the helper afterwards, so
 * no connection stays open between calls.
 */
package com.alralor.ajmanproperties.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alralor.ajmanproperties.models.PropertyModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PropertyDatabase
{
	/**
	 * Built by the first getInstance call and reused afterwards; the Context given to later calls
	 * is ignored.
	 */
	public static PropertyDatabase instance = null;
	
	private SqliteProperty dbHelper;
    private SQLiteDatabase database;

    /**
     * Constants follow the exact order of propertyColumns, so ordinal() is the cursor column
     * index; for example IAMGES has ordinal 4, which is "images_list". Adding or reordering a
     * column means changing both lists together.
     */
    private enum propertyEnum
    {
    	ID, PROPERTYID, TITLE, CREATED_TIME, IAMGES, PRICE, PRICE_DURATION, AGENT_ID, AGENT_NAME, AGENCY_NAME, AGENT_IMAGE, AGENT_NUM, AGENT_EMAIL, AGENT_DESIGNATION, AGENCY_LOCATION, PROPERTY_ADDRESS, NO_OF_BEDS, NO_OF_BATHS, PROPERTY_TYPE, PROPERTY_AREA, AVAILABLE_DATE, PROPERTY_SUMMARY, CATEGORY, PROPERTY_LATITUDE, PROPERTY_LONGITUDE, PROPERTY_DURATION, TYPE, UNIT_TYPE, CITY, COUNTRY
    }

    /**
     * Projection used by getAllProperties; its order defines the column indexes that
     * cursorToProperty reads through propertyEnum.
     */
    private String[] propertyColumns = {"id", "property_id", "title", "created_time", "images_list", "price", "price_duration", "agent_id", "agent_name", "agency_name", "agent_img", "agent_num", "agent_email", "agent_designation", "agency_location",
    		"address", "no_of_beds", "no_of_baths", "property_type", "area", "available_date", "summary", "category", "latitude", "longitude", "property_duration", "type", "unit_type", "property_city", "property_country"};

    private PropertyDatabase(Context context)
    {
        dbHelper = SqliteProperty.getInstance(context);
    }
    
    public static PropertyDatabase getInstance(Context context)
    {
    	if(instance == null)
    		instance = new PropertyDatabase(context);
    	
    	return instance;
    }

    /**
     * Assigns the shared field that the other methods use, so it must run before any query or
     * write.
     */
    private void open() throws SQLException
    {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closing the helper also closes the database that open() returned, so the next call has to
     * reopen it.
     */
    private void close()
    {
        dbHelper.close();
    }

    /**
     * Synchronized so concurrent writes through this instance don't interleave open and close. No
     * unique constraint exists on property_id, so adding the same property twice stores two rows.
     */
    public synchronized void addProperty(PropertyModel property)
    {
        open();
        if(database.isOpen())
        {
	        try
	        {
	            ContentValues values = new ContentValues();
	            // The model id goes into property_id; the table's own id column is left out so
	            // AUTOINCREMENT assigns it.
	            values.put("property_id", property.getId());
	            values.put("title", property.getTitle());
	            values.put("created_time", property.getCreatedTime());

	            // Images are saved as {"uniqueArrays":[...]} text, and cursorToProperty reads that
	            // same key back.
	            JSONObject imgJson = new JSONObject();
	            JSONArray imgArray = new JSONArray(property.getImagesList());
	            imgJson.put("uniqueArrays", imgArray);
	            values.put("images_list", imgJson.toString());

	            values.put("price", property.getPrice());
	            values.put("price_duration", property.getPriceDuration());
	            values.put("agent_id", property.getAgentId());
	            values.put("agent_name", property.getAgentName());
	            values.put("agency_name", property.getAgencyName());
	            values.put("agent_img", property.getAgentImg());
	            values.put("agent_num", property.getAgentNumber());
	            values.put("agent_email", property.getAgentEmail());
	            values.put("agent_designation", property.getAgentDesignation());
	            values.put("agency_location", property.getAgencyLocation());
	            values.put("address", property.getPopertyAddress());
	            values.put("no_of_beds", property.getNoOfBeds());
	            values.put("no_of_baths", property.getNoOfWashrooms());
	            values.put("property_type", property.getPropertyType());
	            values.put("area", property.getPropertyArea());
	            values.put("available_date", property.getAvailabilityDate());
	            values.put("summary", property.getPropertySummary());
	            values.put("category", property.getCategory());
	            values.put("latitude", property.getPropertyLatitude());
	            values.put("longitude", property.getPropertyLongitude());
	            values.put("property_duration", property.getPropertyDuration());
	            values.put("type", property.getType());
	            values.put("unit_type", property.getUnitType());
	            values.put("property_city", property.getPropertyCity());
	            values.put("property_country", property.getPropertyCountry());

	            // insert returns the new row's id, or -1 if the insert fails, and that value is
	            // what gets logged.
	            long insertId = database.insert("properties", null, values);
	            Log.i("Property Database", "No of rows inserted: " +insertId);
	        }
	        catch(Exception ex)
	        {
	            ex.printStackTrace();
	        }
	        close();
        }
    }

    /**
     * Returns an empty list when the table has no rows.
     */
    public List<PropertyModel> getAllProperties()
    {
    	open();
        List<PropertyModel> favProperties = new ArrayList<PropertyModel>();
        
        if(database.isOpen())
        {
	        Cursor cursor = database.query("properties", propertyColumns, null, null, null, null, null);
	        while(cursor.moveToNext())
	        {
	        	PropertyModel favProperty = cursorToProperty(cursor);
	            favProperties.add(favProperty);
	        }
	        cursor.close();
        }
        close();
        return favProperties;
    }

    /**
     * Image JSON is parsed before any setter runs, so an unparsable images_list leaves a model
     * with only default values. setFavourite(true) is reached only when every read succeeds, and
     * the model is returned either way.
     */
    private PropertyModel cursorToProperty(Cursor cursor)
    {
    	PropertyModel favProperty = new PropertyModel();
        try
        {
        	JSONObject imgsJsonObj = new JSONObject(cursor.getString(propertyEnum.IAMGES.ordinal()));
            // optJSONArray gives null when the key is absent, and toStringArray then turns that
            // into a null images list.
            JSONArray imgsArray = imgsJsonObj.optJSONArray("uniqueArrays");

	        // Reads the stored property_id column, not the autoincrement row id in column 0.
	        favProperty.setId(cursor.getInt(propertyEnum.PROPERTYID.ordinal()));
	        favProperty.setTitle(cursor.getString(propertyEnum.TITLE.ordinal()));
	        favProperty.setCreatedTime(cursor.getString(propertyEnum.CREATED_TIME.ordinal()));

	        favProperty.setImagesList(toStringArray(imgsArray));

	        favProperty.setPrice(cursor.getString(propertyEnum.PRICE.ordinal()));
	        favProperty.setPriceDuration(cursor.getString(propertyEnum.PRICE_DURATION.ordinal()));
	        favProperty.setAgentId(cursor.getInt(propertyEnum.AGENT_ID.ordinal()));
	        favProperty.setAgentName(cursor.getString(propertyEnum.AGENT_NAME.ordinal()));
	        favProperty.setAgencyName(cursor.getString(propertyEnum.AGENCY_NAME.ordinal()));
	        favProperty.setAgentImg(cursor.getString(propertyEnum.AGENT_IMAGE.ordinal()));
	        favProperty.setAgentNumber(cursor.getString(propertyEnum.AGENT_NUM.ordinal()));
	        favProperty.setAgentEmail(cursor.getString(propertyEnum.AGENT_EMAIL.ordinal()));
	        favProperty.setAgentDesignation(cursor.getString(propertyEnum.AGENT_DESIGNATION.ordinal()));

	        favProperty.setAgencyLocation(cursor.getString(propertyEnum.AGENCY_LOCATION.ordinal()));
	        favProperty.setPopertyAddress(cursor.getString(propertyEnum.PROPERTY_ADDRESS.ordinal()));
	        favProperty.setNoOfBeds(cursor.getString(propertyEnum.NO_OF_BEDS.ordinal()));
	        favProperty.setNoOfWashrooms(cursor.getString(propertyEnum.NO_OF_BATHS.ordinal()));
	        favProperty.setPropertyType(cursor.getString(propertyEnum.PROPERTY_TYPE.ordinal()));
	        favProperty.setPropertyArea(cursor.getString(propertyEnum.PROPERTY_AREA.ordinal()));
	        favProperty.setAvailabilityDate(cursor.getString(propertyEnum.AVAILABLE_DATE.ordinal()));
	        favProperty.setPropertySummary(cursor.getString(propertyEnum.PROPERTY_SUMMARY.ordinal()));

	        favProperty.setCategory(cursor.getString(propertyEnum.CATEGORY.ordinal()));
	        favProperty.setPropertyLatitude(cursor.getString(propertyEnum.PROPERTY_LATITUDE.ordinal()));
	        favProperty.setPropertyLongitude(cursor.getString(propertyEnum.PROPERTY_LONGITUDE.ordinal()));
	        favProperty.setPropertyDuration(cursor.getString(propertyEnum.PROPERTY_DURATION.ordinal()));
	        favProperty.setType(cursor.getString(propertyEnum.TYPE.ordinal()));
	        favProperty.setUnitType(cursor.getString(propertyEnum.UNIT_TYPE.ordinal()));
	        favProperty.setPropertyCity(cursor.getString(propertyEnum.CITY.ordinal()));
	        favProperty.setPropertyCountry(cursor.getString(propertyEnum.COUNTRY.ordinal()));
	        favProperty.setFavourite(true);
        }
        catch(Exception e)
        {
			e.printStackTrace();
		}
        return favProperty;
    }

    public synchronized void deleteProperty(int itemId)
    {
        open();
        // Removes every row whose property_id matches, including duplicates; the int is passed as
        // a string selection argument.
        database.delete("properties", "property_id=?", new String[]{"" +itemId});
        close();
    }

    public synchronized void deleteAllFavProperties()
    {
        open();
        // A null where clause deletes all rows in the table.
        database.delete("properties", null, null);
        close();
    }

    public synchronized boolean isFavProperty(int itemId) 
    {
        // Counts matching rows on the helper's readable database without calling close(). Any
        // count of 1 or more means the property is a favourite.
        long num = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "properties", "property_id = ?", new String[]{"" +itemId});
        return num > 0;
    }
    
	/**
	 * Null input gives null output; otherwise each element is converted with optString, so
	 * ["a","b"] becomes {"a","b"}.
	 */
	public static String[] toStringArray(JSONArray array)
	{
		if(array==null)
			return null;

		String[] arr=new String[array.length()];
		for(int i=0; i<arr.length; i++)
			arr[i]=array.optString(i);

		return arr;
	}
}
