/*
 * A finger-drawing surface: touch strokes become smoothed paths drawn into an offscreen bitmap,
 * and every touch sample is also logged as an x,y pair plus its action code in two parallel lists.
 * save() writes those lists and their totals to three SharedPreferences files. A later instance
 * reads the totals in its constructor, and restorePoints() then feeds the stored samples back
 * through the same touch_start/touch_move/touch_up handlers to redraw the strokes. clear() wipes
 * the bitmap, the lists and the saved points.
 */
package android.lionebra.carrr_matey;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

public class MyView extends View{
	 
    /**
     * Holds every finished stroke; it is sized to the whole display in the constructor, not to the
     * view.
     */
    private Bitmap  mBitmap;
    private Canvas  mCanvas;
    /**
     * The stroke in progress, drawn live by onDraw until touch_up copies it into mBitmap.
     */
    private Path    mPath;
    private Paint   mBitmapPaint;
    private Paint   myPaint;
    
    /**
     * Last accepted touch point, which is the control point of the next curve segment.
     */
    private float mX, mY;
    /**
     * Movement below 4 pixels on both axes adds no segment, so jitter does not add tiny curves.
     */
    private static final float TOUCH_TOLERANCE = 4.0f;
    
    private static final float MAXP = 0.75f;
    private static final float MINP = 0.25f;
    
    /**
     * Next free slot in pointAL, which stores x and y interleaved, so it is twice the sample
     * count; after 3 samples it is 6.
     */
    private int pointTotal = 0;
    private int pointIndex = 0;
    private ArrayList<Float> pointAL = new ArrayList<Float>();
    private ArrayList <Integer> eventAL = new ArrayList<Integer>();
    /**
     * Index of the last recorded event, so it is one less than the sample count; it starts at -1
     * so the first event lands at 0.
     */
    private int eventTotal = -1;
    /**
     * Replay cursors kept across restorePoints calls so a later call resumes where the last one
     * stopped.
     */
    private int eventIndex = 0;
    
    private SharedPreferences savedPointsPref, pointTotalAndBoolPref, savedEventsPref;
    /**
     * Read from preferences at construction; restorePoints replays only while this is true.
     */
    private boolean isGarageSaved = false;
    
    /**
     * The value returned by mCanvas.save() at the last save, stored so the constructor can pass it
     * to restoreToCount.
     */
    private int canvasLevel = 1;
 
    /**
     * Built from code: allocates the bitmap, opens the three preference files, sets the stroke
     * paint and loads the saved totals.
     */
    public MyView(Context c) {
        super(c);
        // get the screen width/height
        WindowManager w = ((WindowManager)c.getSystemService(Context.WINDOW_SERVICE));
        Display d = w.getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();
        pointAL.clear();
        
        // ARGB_8888 keeps an alpha channel, so areas cleared with PorterDuff CLEAR become
        // transparent and onDraw's grey shows through.
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        
        savedPointsPref = c.getSharedPreferences("savedPoints", Context.MODE_PRIVATE);
        pointTotalAndBoolPref = c.getSharedPreferences("savedTotal", Context.MODE_PRIVATE);
        savedEventsPref = c.getSharedPreferences("savedEvents", Context.MODE_PRIVATE);
        
        myPaint = new Paint();
        myPaint.setAntiAlias(true);
        myPaint.setDither(true);
        // Black at alpha 0x99, so strokes are partly see-through and overlaps look darker.
        myPaint.setColor(0x99000000);
        myPaint.setStyle(Paint.Style.STROKE);
        myPaint.setStrokeJoin(Paint.Join.ROUND);
        myPaint.setStrokeCap(Paint.Cap.ROUND);
        myPaint.setStrokeWidth(8);
        
        
        // Only the totals are read here; the points and events stay in preferences until
        // restorePoints pulls them in.
        isGarageSaved = pointTotalAndBoolPref.getBoolean("isGarageSaved", false);
        if(isGarageSaved){
        	pointTotal = pointTotalAndBoolPref.getInt("pointTotal", -1);
        	eventTotal = pointTotalAndBoolPref.getInt("eventTotal", -1);
        	canvasLevel = pointTotalAndBoolPref.getInt("canvasLevel", 1);
        	mCanvas.restoreToCount(canvasLevel);
        }
    }
    
    /**
     * The constructor used when the view is inflated from layout XML; it runs the same setup as
     * the one above.
     */
    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        
        // get the screen width/height
        WindowManager w = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
        Display d = w.getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();
        pointAL.clear();
        
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        savedPointsPref = context.getSharedPreferences("savedPoints", Context.MODE_PRIVATE);
        pointTotalAndBoolPref = context.getSharedPreferences("savedTotal", Context.MODE_PRIVATE);
        savedEventsPref = context.getSharedPreferences("savedEvents", Context.MODE_PRIVATE);
        
        
        myPaint = new Paint();
        myPaint.setAntiAlias(true);
        myPaint.setDither(true);
        myPaint.setColor(0x99000000);
        myPaint.setStyle(Paint.Style.STROKE);
        myPaint.setStrokeJoin(Paint.Join.ROUND);
        myPaint.setStrokeCap(Paint.Cap.ROUND);
        myPaint.setStrokeWidth(8);
        
        
        isGarageSaved = pointTotalAndBoolPref.getBoolean("isGarageSaved", false);
        if(isGarageSaved){
        	pointTotal = pointTotalAndBoolPref.getInt("pointTotal", -1);
        	eventTotal = pointTotalAndBoolPref.getInt("eventTotal", -1);
        	canvasLevel = pointTotalAndBoolPref.getInt("canvasLevel", 1);
        	mCanvas.restoreToCount(canvasLevel);
        }
    }
 
    @Override 
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Layer order: grey background, then committed strokes, then the stroke still being drawn
        // on top.
        canvas.drawColor(0xFFAAAAAA);

        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, myPaint);
    }
    
    /**
     * Resets the counters and lists, writes the unsaved state and a canvas level of 1 to
     * preferences, drops every saved point, then erases the bitmap.
     */
    protected void clear(){
    	isGarageSaved = false;
    	pointTotal = 0;
    	// Back to -1, as at the start, so the next stroke's events are stored from index 0. The
    	// erased strokes leave the in-memory lists too, so the next save holds only new ones.
    	eventTotal = -1;
    	pointAL.clear();
    	eventAL.clear();
    	SharedPreferences.Editor ed = pointTotalAndBoolPref.edit();
        ed.putBoolean("isGarageSaved", isGarageSaved);
        ed.putInt("pointTotal", pointTotal);
        ed.putInt("canvasLevel", 1);
        ed.commit();
    	ed = savedPointsPref.edit();
        ed.clear();
        ed.commit();
    	
    	// CLEAR mode sets every covered pixel to transparent instead of painting a colour over it.
    	Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mCanvas.drawRect(0, 0, mCanvas.getWidth(), mCanvas.getHeight(), clearPaint);
    }
 
    /**
     * Starts a new stroke at the touch point and records it as the first control point.
     */
    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Example: from (10,10) a touch at (20,14) has dx=10, so quadTo(10,10,15,12) runs; a touch
        // at (12,11) is skipped.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Ending each curve at the midpoint and using the previous touch as the control point
            // gives a smooth line through the samples.
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
        }
    }
    private void touch_up() {
        // Closes the stroke at the last accepted point, which covers the last stretch that a
        // midpoint curve left out.
        mPath.lineTo(mX, mY);
        // commit the path to our offscreen
        mCanvas.drawPath(mPath, myPaint);
        // kill this so we don't double draw
        mPath.reset();
    }
    
    /**
     * Must run before saveEvent for the same touch: it advances eventTotal to the slot saveEvent
     * then fills.
     */
    private void savePoints(float pointX, float pointY){
    	eventTotal++;
    	pointAL.add(pointTotal++, pointX);    	
    	pointAL.add(pointTotal++, pointY);
    }
    
    private void saveEvent(int event){
    	try{
    		// ArrayList.add(index, …) throws when index exceeds the size, and the catch would drop
    		// this event without notice. Every touch action saves its event, so the index stays in range.
    		eventAL.add(eventTotal, event);
    	}
    	catch(Exception e){}	
    }
    
    /**
     * Keys are the decimal list indices "0", "1", …, so x sits at an even key and y at the next
     * odd key.
     */
    protected void storePoints(){
    	SharedPreferences.Editor ed = savedPointsPref.edit();
    	for(int i = 0; i < pointAL.size(); ++i){
    		ed.putFloat( Integer.toString(i), pointAL.get(i));
    	}
    	ed.commit();
    }
    
    protected void storeEvents(){
    	SharedPreferences.Editor ed = savedEventsPref.edit();
    	for(int i = 0; i < eventAL.size(); ++i){
    		ed.putInt( Integer.toString(i), eventAL.get(i));
    	}
    	ed.commit();
    }
    
    /**
     * Example with pointTotal 6 and eventTotal 2: passes run with event indices 0, 1 and 2, and
     * the event bound then ends the loop, giving 3 samples.
     */
    protected void restorePoints(){
    	
    	if(isGarageSaved){
    		// The saved codes are MotionEvent actions, so saved gestures replay through the same
    		// handlers. The indices are fields, so a second call continues rather than replaying
    		// again. Missing keys read as -1.
    		while(pointIndex <= pointTotal && eventIndex <= eventTotal ){	
    			float x = savedPointsPref.getFloat(Integer.toString(pointIndex), -1);
    			// Put back into the in-memory lists at the same indices so a later save writes
    			// them again along with new strokes.
    			pointAL.add(pointIndex++, x);
    			float y = savedPointsPref.getFloat(Integer.toString(pointIndex), -1);
    			pointAL.add(pointIndex++, y);
    			int event = savedEventsPref.getInt(Integer.toString(eventIndex), -1);
    			eventAL.add(eventIndex++, event);
    			
    			switch(event){
        		case MotionEvent.ACTION_DOWN:
        			touch_start(x, y);
        			invalidate();
        			break;
        		case MotionEvent.ACTION_UP:
        			touch_up();
        			invalidate();
        			break;
        		case MotionEvent.ACTION_MOVE:
        			touch_move(x, y);
        			invalidate();
        			break;
        		}
    		}
    	}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each touch, whatever its action, first records its coordinates, keeping pointAL and
        // eventAL in step.
        float x = event.getX();
        float y = event.getY();
        savePoints(x,y);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	saveEvent(MotionEvent.ACTION_DOWN);
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
            	saveEvent(MotionEvent.ACTION_MOVE);
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            	saveEvent(MotionEvent.ACTION_UP);
                touch_up();
                invalidate();
                break;
            default:
            	// Kept so points and events stay in step; the replay skips it.
            	saveEvent(event.getAction());
            	break;
        }
        // Returning true claims the gesture, so the MOVE and UP events that follow the DOWN are
        // sent here.
        return true;
    }
    
    /**
     * Saves the flag and totals first, then rewrites every point and event key from the in-memory
     * lists.
     */
    public void save(){
    	isGarageSaved = true;
    	
    	SharedPreferences.Editor ed = pointTotalAndBoolPref.edit();
        ed.putBoolean("isGarageSaved", isGarageSaved);
        ed.putInt("pointTotal", pointTotal);
        ed.putInt("eventTotal", eventTotal);
        // Canvas.save() returns the count that restoreToCount needs to undo this save, and that
        // count is what gets stored.
        ed.putInt("canvasLevel", mCanvas.save());
        ed.commit();
    	storePoints();
    	storeEvents();
    }
}
