/*
 * Shows the stored parking locations as a list of addresses, newest first, and lets the user pick
 * one as the new destination. Picking a row asks for confirmation. On yes, itemClicked reads that
 * row's latitude and longitude and returns them with the row id as RESULT_OK extras to the caller.
 * The database is opened and the list built in onResume; onPause closes both and finishes the
 * activity, so each visit starts fresh. An options menu entry deletes every stored location.
 */
package android.lionebra.carrr_matey;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.flurry.android.FlurryAgent;

public class GpsListActivity extends ListActivity{
	
	private static final int CLEAR_TABLE = Menu.FIRST;
	private GpsDbAdapter mDbHelper;
    private Cursor myCursor;
    private long myPosition;
	 
	 @Override
     public void onCreate(Bundle savedInstanceState) {
       // Asked for before super.onCreate: the platform installs the window's decor as onCreate returns.
       requestWindowFeature(Window.FEATURE_LEFT_ICON);
       super.onCreate(savedInstanceState);
    }
	 @Override
	 public void onPause(){
		 super.onPause();
		 this.mDbHelper.close();
		 // Finishing here means the screen never returns from the background; the next visit opens
		 // a new instance.
		 this.myCursor.close();
		 this.finish();
	 }
	 
	@Override
	public void onResume(){
		super.onResume();
		
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.location_list);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.anchor35);
		setTitle(R.string.recent_doc_loc);
		setTitleColor(0xFFF6E7D0);
		
		// A new adapter and connection are made on every resume, matching the close in onPause.
		mDbHelper = new GpsDbAdapter(this);
        mDbHelper.open();
        
		fillData();
	}
	private void fillData() {
        myCursor = mDbHelper.fetchAllLocations();
        startManagingCursor(myCursor);

        // Only the address column is displayed, but the cursor also carries _id.
        // SimpleCursorAdapter needs that column, and its value becomes the id passed to
        // onListItemClick.
        String[] from = new String[] { GpsDbAdapter.KEY_ADDRESS };
        int[] to = new int[] { R.id.text1 };
      
        SimpleCursorAdapter locations =
            new SimpleCursorAdapter(this, R.layout.list_layout, myCursor, from, to);
        setListAdapter(locations);
        
    }
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        
		// myPosition holds the row's _id, not its list position, so itemClicked can fetch that row
		// directly.
		this.myPosition = id;
		new AlertDialog.Builder(this)
        .setIcon(R.drawable.anchor35)
        .setTitle(R.string.set_new_dest)
        .setMessage(R.string.replace_park_loc)
        .setPositiveButton(R.string.pop_up_yes, new DialogInterface.OnClickListener() {
            
        	public void onClick(DialogInterface dialog, int whichButton) {
        		itemClicked();
             }
        })
        .setNegativeButton(R.string.pop_up_cancel, new DialogInterface.OnClickListener() {


        	public void onClick(DialogInterface dialog, int whichButton) {
        		// Cancel closes the whole list without setting a result.
        		finish();
            }
        })
       .show();
		    
	super.onListItemClick(l, v, position, id);
    }
	
	protected void itemClicked(){
		Cursor c = this.mDbHelper.fetchLocation(this.myPosition);
        this.startManagingCursor(c);
        
     Bundle bundle = new Bundle();
     // Coordinates are stored as text, so they are parsed back to double here; a non-numeric value
     // would throw NumberFormatException.
     bundle.putDouble("latitude", Double.parseDouble(c.getString(c.getColumnIndexOrThrow(GpsDbAdapter.KEY_LATITUDE))));
     bundle.putDouble("longitude", Double.parseDouble(c.getString(c.getColumnIndexOrThrow(GpsDbAdapter.KEY_LONGITUDE))));
     bundle.putLong("rowId", myPosition);

     Intent mIntent = new Intent();
     mIntent.putExtras(bundle);
     // The caller receives these extras in its onActivityResult, and the result must be set before
     // finish.
     setResult(RESULT_OK, mIntent);

     this.mDbHelper.close();
     c.close();
     this.finish(); 
	}
	
	@Override
	   public boolean onCreateOptionsMenu(Menu menu) {
	      boolean result = super.onCreateOptionsMenu(menu);
	      menu.add(0, CLEAR_TABLE, 0, R.string.clear_table);
	      return result;
	}
	
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	      boolean result = true;
	      switch (item.getItemId()) {
	      case CLEAR_TABLE: {
	    	  // Opens the database again before clearing. The table is emptied and the screen
	    	  // closed without setting a result, so the caller gets RESULT_CANCELED.
	    	  this.mDbHelper.open();
	         this.mDbHelper.clearTable();
	         this.mDbHelper.close();
	         finish();
	         break;
	      }
	      default:
	         result = super.onOptionsItemSelected(item);
	      }
	      return result;
	}
	  
	  @Override
	    public void onStart() {
	      super.onStart();
	      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    }
	    
	    @Override
	    public void onStop() {
	      super.onStop();
	      FlurryAgent.onEndSession(this);
	    }
}
