package android.lionebra.carrr_matey;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Wraps the SQLite table "location", which stores latitude and longitude as text plus an address.
 * open() must succeed before any other call.
 */
public class GpsDbAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_ADDRESS = "address";

    private static final String TAG = "GpsDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Database creation sql statement
     */
    private static final String DATABASE_CREATE =
        "create table location (" +
        		"_id integer primary key autoincrement, " +
        		"latitude text not null, " + 
        		"longitude text not null, " +
        		"address text not null);";
    // Keeps only the most recent rows after each insert
    private static final String SET_DB_FIFO =
    	"create trigger location_limit after insert on location \n" +
    	"begin \n" +
    	"delete from location where _id <= (select max(_id) from location) - 5; \n" +
    	"end;";

    private static final String DATABASE_NAME = "data";
    private static final String DATABASE_TABLE = "location";
    /**
     * Raising this version makes onUpgrade drop and recreate the table, losing every stored
     * location.
     */
    private static final int DATABASE_VERSION = 5;

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DATABASE_CREATE);
            // The trigger deletes rows with _id <= max(_id) - 5 after each insert. With max 12,
            // rows up to 7 go and 8..12 stay, so at most the five newest remain.
            db.execSQL(SET_DB_FIFO);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Dropping the table also drops its trigger; onCreate recreates both.
            db.execSQL("DROP TABLE IF EXISTS location");
            onCreate(db);
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public GpsDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the locations database, creating it if needed. An SQLException
     * while opening is swallowed.
     *
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     */
    public GpsDbAdapter open() throws SQLException {
    	// If this fails, mDb keeps its previous value (null on the first open) and later calls
    	// fail on it.
    	try{
    		mDbHelper = new DatabaseHelper(mCtx);
    		mDb = mDbHelper.getWritableDatabase();
    		return this;
    	} catch (SQLException e){
    	}
    	return this;
    }

    public void close() {
        // Requires a prior open(); mDbHelper is null until then. Cursors handed out earlier must
        // be closed by their callers.
        mDbHelper.close();
    }


    /**
     * Store a new location. If the row is successfully created return the
     * new rowId, otherwise return a -1 to indicate failure.
     *
     * @param latitude the latitude of the location
     * @param longitude the longitude of the location
     * @param address the address of the location
     * @return rowId or -1 if failed
     */
    public long storeLocation(String latitude, String longitude, String address) {
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(KEY_LATITUDE, latitude);
        initialValues.put(KEY_LONGITUDE, longitude);
        initialValues.put(KEY_ADDRESS, address);

        // The columns are NOT NULL, so a null argument makes insert return -1 instead of throwing.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }


    /**
     * Delete the location with the given rowId
     *
     * @param rowId id of location to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteLocation(long rowId) {

        // rowId is a long concatenated into the clause, so no quoting is involved.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over all stored locations, newest first
     *
     * @return Cursor over all locations
     */
    public Cursor fetchAllLocations() {

        // Autoincrement ids only grow, so descending _id means newest first.
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, 
        		KEY_LATITUDE, KEY_LONGITUDE, KEY_ADDRESS}, 
        		null, 
        		null, 
        		null, 
        		null, 
        		KEY_ROWID + " DESC");
    }

    /**
     * Return a Cursor positioned at the location that matches the given rowId
     *
     * @param rowId id of location to retrieve
     * @return Cursor positioned to matching location, if found
     * @throws SQLException if the query fails
     */
    public Cursor fetchLocation(long rowId) throws SQLException {

        Cursor mCursor =

                mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,KEY_LATITUDE, 
                		KEY_LONGITUDE, KEY_ADDRESS 
                		}, KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        // moveToFirst returns false when no row matches. getString on that cursor then throws.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    public double fetchLatitude(long rowId) throws SQLException{
    	Cursor c = this.fetchLocation(rowId);
    	// Stored text is parsed back. Non-numeric text throws NumberFormatException.
    	try{
    		return Double.parseDouble(c.getString(c.getColumnIndexOrThrow(KEY_LATITUDE)));
    	}finally{
    		c.close();
    	}
    }
    
    public double fetchLongitude(long rowId) throws SQLException{
    	Cursor c = this.fetchLocation(rowId);
    	try{
    		return Double.parseDouble(c.getString(c.getColumnIndexOrThrow(KEY_LONGITUDE)));
    	}finally{
    		c.close();
    	}
    }

    /**
     * Update the location with the given rowId
     *
     * @param rowId id of location to update
     * @param latitude latitude value to store
     * @param longitude longitude value to store
     * @param address address value to store
     * @return true if the location was successfully updated, false otherwise
     */
    public boolean updateLocation(long rowId, String latitude, String longitude, String address) {
        ContentValues args = new ContentValues();
        args.put(KEY_LATITUDE, latitude);
        args.put(KEY_LONGITUDE, longitude);
        args.put(KEY_ADDRESS, address);

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public void clearTable(){
    	// Removes every row. AUTOINCREMENT keeps the id sequence, so new ids continue above the
    	// old maximum.
    	mDb.execSQL("delete from " + DATABASE_TABLE);
    }
    
    public double returnLastLatitude(){
        Cursor c = fetchAllLocations();
        // On an empty table moveToFirst fails and getString throws
        // CursorIndexOutOfBoundsException.
        c.moveToFirst();
        try {
            return Double.parseDouble(c.getString(c.getColumnIndexOrThrow(KEY_LATITUDE)));
        } finally {
            c.close();
        }
    }
    
    public double returnLastLongitude(){
        Cursor c = fetchAllLocations();
        c.moveToFirst();
        try {
            return Double.parseDouble(c.getString(c.getColumnIndexOrThrow(KEY_LONGITUDE)));
        } finally {
            c.close();
        }
    }

}
