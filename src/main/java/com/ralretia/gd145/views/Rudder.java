/*
 * Draws two on-screen joystick knobs on a transparent surface and turns touches into knob offsets
 * that it reports to a listener. The attribute constructor sizes everything from the screen width
 * against a 960-pixel reference, and it fixes each stick's center and square travel bounds.
 * surfaceCreated starts a thread that redraws both knobs from the shared static positions every 25
 * ms until surfaceDestroyed stops it and joins it. onTouchEvent binds a pointer ID to a stick on
 * down, moves the knob by the finger's displacement clamped to the square on move, and recenters
 * it on up. Each of these changes is reported to the RudderListener through callback.
 */
package com.ralretia.gd145.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralretia.TachApplication;
import com.ralretia.gd145.R;

public class Rudder extends SurfaceView implements Runnable, SurfaceHolder.Callback {
    
         
    private int mWheelRadius = 200;
    
    /**
     * Set on any pointer down. It is cleared only when the last finger lifts or the gesture is
     * cancelled, so one of several fingers lifting leaves it true.
     */
    public boolean isTouchedDown;
    
    private SurfaceHolder mHolder;   
    private Thread mThread;      
    private Paint mPaint;      
    /**
     * Volatile so the draw thread sees the stop request that surfaceDestroyed writes on the UI
     * thread.
     */
    private volatile boolean isStop = false;
    
    private RudderListener listener = null;

    /**
     * Pointer ID bound to each stick, or -1 when no finger controls it. A stick only accepts the
     * first finger that lands in its area.
     */
    private int mLeftPointID = -1;  
    private int mRightPointID = -1; 
    
    /**
     * Edges of each stick's square travel area, center plus or minus mMaxRange. They serve as the
     * clamp limits, and widened by half the knob width they also form the touch-down hit area.
     */
    private int p_left_bottom = 0;
    private int p_left_left = 0;
    private int p_left_right = 0;
    private int p_left_up = 0;
    private int p_right_bottom = 0;
    private int p_right_left = 0;
    private int p_right_right = 0;
    private int p_right_up = 0;
    
    
    private int mScreenW;  
    private int mScreenH;  

    private Bitmap mRockerBmp;  
    
    
    /**
     * Largest knob offset in pixels along either axis. It is also passed to the listener so
     * offsets can be scaled.
     */
    private int mMaxRange; 
  
    
    /**
     * Static, so every instance shares these positions; the draw thread reads them while the UI
     * thread writes them.
     */
    public static Point sLeftCenterPosition; 
    public static Point sLeftRockerPosition; 
    
    public static Point sRightCenterPosition; 
    public static Point sRightRockerPosition; 
    public static int sStartY;
    
    public TachApplication tachApp;
    
    /**
     * Only calls super. The holder callback, paint, positions and knob bitmap are set up only by
     * the attribute constructor.
     */
    public Rudder(Context context) 
    { 
       
        super(context);  
       
    }  
       
    public Rudder(Context context, AttributeSet attrs) 
    {  
        super(context, attrs);
        this.setKeepScreenOn(true); 

        DisplayMetrics dm = context.getResources().getDisplayMetrics();  
        mScreenW = dm.widthPixels;  
        mScreenH = dm.heightPixels;
        
        mHolder = getHolder();  
        mHolder.addCallback(this);  
        mPaint = new Paint();  
        mPaint.setAntiAlias(true);  
          
        super.setFocusable(true);  
        super.setFocusableInTouchMode(true);  
        // The layout editor preview skips the z-order change.
        if(!this.isInEditMode())
        {
            this.setZOrderOnTop(true);
        }

        
        mHolder.setFormat(PixelFormat.TRANSPARENT);  
        
         
        // Layout scales with screen width against a 960-pixel reference. At width 960 this gives a
        // 280 band, radius 115 and travel 100; at 1920 every value doubles.
        int svHeight = mScreenW * 280 / 960;
        mWheelRadius = mScreenW * 115 / 960;
        
        mMaxRange = mScreenW * 100 / 960;
        
        /**
         * Center Position
         * 
        */
        sLeftCenterPosition = new Point();
        // At width 960 and height 540 the left center is x 140+72=212 and y
        // 140+(540-280+50)/2=295, so its square runs x 112..312 and y 195..395.
        sLeftCenterPosition.x = svHeight / 2 + mScreenW * 72 / 960;
        
        sLeftCenterPosition.y = svHeight / 2 + (mScreenH - svHeight + 50)/ 2;
        
        
          
        sLeftRockerPosition = new Point(sLeftCenterPosition); 
        
        // Copying the left point gives the right stick the same y. Only x changes, to 140+610=750
        // at width 960.
        sRightCenterPosition = new Point(sLeftCenterPosition);
        
        sRightCenterPosition.x = svHeight / 2 + mScreenW * 610 / 960;
        
        sRightRockerPosition = new Point(sRightCenterPosition); 
         
        sLeftRockerPosition.y = sLeftCenterPosition.y;
 
        mRockerBmp = BitmapFactory.decodeResource(getResources(), R.drawable.rd_rocker);

        
        // Scales the knob so its width becomes about one fourteenth of the screen width, about 68
        // pixels at width 960, whatever the resource's pixel size.
        float scale = (float) mScreenW / (mRockerBmp.getWidth() * 14);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        mRockerBmp = Bitmap.createBitmap(mRockerBmp, 0, 0, 
                mRockerBmp.getWidth(), mRockerBmp.getHeight(), matrix, true);
        
        p_left_up = sLeftCenterPosition.y - mMaxRange;
        p_left_bottom = sLeftCenterPosition.y + mMaxRange;
        p_left_left = sLeftCenterPosition.x - mMaxRange;
        p_left_right = sLeftCenterPosition.x + mMaxRange;
        
        p_right_up = sRightCenterPosition.y - mMaxRange;
        p_right_bottom = sRightCenterPosition.y + mMaxRange;
        p_right_left = sRightCenterPosition.x - mMaxRange;
        p_right_right = sRightCenterPosition.x + mMaxRange;

        tachApp = TachApplication.getInstance();
    }  
    
    
    
    /**
     * The listener may be null, in which case callback reports nothing.
     */
    public void setRudderListener(RudderListener rockerListener)
    {
        listener = rockerListener;
    }
      
    
    /**
     * Recenters the left knob horizontally only, keeping its current y, but recenters the right
     * knob on both axes. It reports each stick to the listener.
     */
    public void resetToHorizonal()
    {
        
        sLeftRockerPosition.x = sLeftCenterPosition.x;
        callback(false);
        
        sRightRockerPosition.x = sRightCenterPosition.x;
        sRightRockerPosition.y = sRightCenterPosition.y;
        callback(true);
        
    }   
    
    
	@Override
	public void run() 
	{
        
        Canvas canvas = null;
        // Each pass clears the whole surface and redraws both knobs centered on their positions.
        // The transparent format and z-order on top let the views underneath show around them.
        while(!isStop) {
        	
            try{  
                 
                // If lockCanvas yields null, the draw call throws and the exception is printed.
                // The loop then tries again after the sleep.
                canvas = mHolder.lockCanvas(); 
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);  
                mPaint.setColor(0xFF0000FF);  
                canvas.drawBitmap(mRockerBmp, sLeftRockerPosition.x - mRockerBmp.getWidth()/2, sLeftRockerPosition.y - mRockerBmp.getHeight()/2, mPaint);  
                canvas.drawBitmap(mRockerBmp, sRightRockerPosition.x - mRockerBmp.getWidth()/2, sRightRockerPosition.y - mRockerBmp.getHeight()/2, mPaint);  

            }catch(Exception e){  
                e.printStackTrace();  
            }finally{  
                // Only a canvas that was actually locked is posted back.
                if(canvas != null)  
                    mHolder.unlockCanvasAndPost(canvas);  
            }  
            
            try{  
                // Gives roughly 40 frames per second, plus drawing time.
                Thread.sleep(25);  //sleep 25 ms
            }catch(InterruptedException e){  
                e.printStackTrace();  
            }  
        }  
        
        
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
		
	}


	
	 @Override  
	 public void surfaceCreated(SurfaceHolder holder)
	 {  
		 
        // Resets the flag left true by the previous surfaceDestroyed; otherwise the new thread
        // would exit at once. A fresh thread is started for every created surface.
        isStop = false;  
       
        mThread = new Thread(this);  
        mThread.start();  
          
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
        // The draw loop exits after finishing its current frame, before the surface goes.
        isStop = true;  
        try {
            // Join blocks the UI thread for at most one frame and one sleep. Once it returns, no
            // lockCanvas call can reach the destroyed surface.
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
		
	}
	
	/**
	 * Finger position at touch-down for each stick. Moves are measured from here, so the knob
	 * starts from its center without jumping to the finger.
	 */
	float p_left_start_x;  
    float p_left_start_y; 
    
    float p_left_startMove_y;
    
    float p_right_start_x;  
    float p_right_start_y; 
	 

   
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
     
        // The pointer index is taken from the action bits. It is 0 for ACTION_DOWN. The sticks
        // keep the pointer ID found at that index, which stays the same while other fingers come
        // and go.
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;  
               
        switch (event.getAction() & MotionEvent.ACTION_MASK) 
        {
        
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: 
            {    
                // Only the finger that just went down is handled, using the coordinates at its own
                // index rather than index 0.
                downEventHandler(event.getX(pointerIndex), event.getY(pointerIndex), event.getPointerId(pointerIndex));
                isTouchedDown = true;
                break;  
            }
            
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {  
                // ACTION_UP means the last finger left the screen, and ACTION_CANCEL that the
                // gesture was taken away, so every stick still bound is released and springs back
                // to center.
                if(mLeftPointID != -1)  
                {
                	// upEventHandler ignores these coordinates; only the pointer ID decides which
                	// stick recenters.
                	upEventHandler(mLeftPointID, event.getX(), event.getY());
                }
                if(mRightPointID != -1)  
                {
                	upEventHandler(mRightPointID, event.getX(), event.getY());
                }
                isTouchedDown = false;
                break;  
            }   
            
            case MotionEvent.ACTION_POINTER_UP:
            {  
                // A lifted finger that is bound to neither stick changes nothing.
                upEventHandler(event.getPointerId(pointerIndex), event.getX(pointerIndex), event.getY(pointerIndex));
                break;  
            }
            
            case MotionEvent.ACTION_MOVE:
            { 
                
                // Each move event carries every active pointer, so all of them are scanned and
                // matched to the sticks by ID.
                if(mLeftPointID != -1 || mRightPointID != -1)  
                {  
                  
                    for(int index = 0; index < event.getPointerCount(); index++)  
                    {  
                        int x = (int) event.getX(index);  
                        int y = (int) event.getY(index);  
                        if(mLeftPointID == event.getPointerId(index))  
                        {
                            // The knob target is center plus finger displacement. A finger pressed
                            // at (200,300) and now at (260,180) gives (272,175) on the left stick
                            // before clamping.
                            y=(int) (sLeftCenterPosition.y + (y - p_left_start_y));
                            x=(int) (sLeftCenterPosition.x + (x - p_left_start_x));
                        	if (rudderEventHandler(event.getAction(), x, y, sLeftCenterPosition, sLeftRockerPosition))
                        	{
                        		callback(false);  
                        	}
                        
                        }  
                        else if(mRightPointID == event.getPointerId(index) && !tachApp.isGSensorOn)  
                        {
                        	// Reached only while the application's isGSensorOn flag is false.
                        	// While it is set, the right finger stays bound but its moves are
                        	// skipped, so the right knob holds its last position.
                        	x=(int) (sRightCenterPosition.x + (x - p_right_start_x));
                        	y=(int) (sRightCenterPosition.y + (y - p_right_start_y));
                        	
                        	if (rudderEventHandler(event.getAction(),  x, y, sRightCenterPosition, sRightRockerPosition))
                            {
                                callback(true);  
                            }
                            
                        }  
                        
                    }  
                    
                       
                }
                
                break;  
            }
            
        }  
        return true;  
      
    }
	
	
	
	
	
    private void downEventHandler(float x, float y, int pid)
    { 
        

        // The hit area is the travel square grown by half the knob width, about 34 pixels at width
        // 960, so the left stick accepts downs in x 78..346.
        if( isLeftDownRange(x, y, mRockerBmp.getWidth()/2))
        {
        	
            // A second finger in an already bound stick's area is ignored, leaving the first
            // finger in control.
            if(mLeftPointID == -1)  
            {
            	mLeftPointID = pid; 
            	p_left_start_x=x;
        		p_left_start_y=y;
        		p_left_startMove_y = sLeftRockerPosition.y;
            	
            }
        }
        
        if( isRightDownRange(x, y, mRockerBmp.getWidth()/2))
        {
        	
            if(mRightPointID == -1)  
            {
            	mRightPointID = pid; 
            	p_right_start_x=x;
            	p_right_start_y=y;
            	
            }
        }
        
      
    }
    
    
    private void upEventHandler(int pid, float x, float y)
    {
      
           
        // The left knob is recentered in place, while the right stick gets a fresh Point copied
        // from its center.
        if(pid == mLeftPointID)  
        {  
        	mLeftPointID = -1;
            
            sLeftRockerPosition.y = sLeftCenterPosition.y;
            sLeftRockerPosition.x = sLeftCenterPosition.x;
                
            callback(false);
            
            
        }
        else if(pid == mRightPointID)  
        {
            mRightPointID = -1;
            sRightRockerPosition = new Point(sRightCenterPosition);
            
            callback(true);
            
            
            
        }
        
       
    
    }
    
    /**
     * Bounds are inclusive on all sides.
     */
    private boolean isLeftDownRange(float x, float y, int d)
    {
        return ( x >= (p_left_left - d) && x <= (p_left_right + d) 
            
              && y >= (p_left_up - d) && y <= (p_left_bottom + d) );
    }
    
    private boolean isRightDownRange(float x, float y, int d)
    {
        return ( x >= (p_right_left - d) && x <= (p_right_right + d) 
            
              && y >= (p_right_up - d) && y <= (p_right_bottom + d) );
    }
    
    
    // Clamps the rocker position to its square range around the center
    private boolean rudderEventHandler(int action, float x, float y, Point centerPoint, Point rockerPoint)  
    {  
        
       
    	// Sticks are told apart by reference, so this branch is taken only when the caller passes
    	// sRightCenterPosition itself.
    	if (centerPoint == sRightCenterPosition)
    	{
    	 
    		if (x < p_right_left )  
            {
                x = p_right_left ;
            }  
            else if(x > p_right_right)  
            {
                x = p_right_right;
            }
             
            if (y > p_right_bottom)  
            { 
            	
                y = p_right_bottom;    
            }
            else if (y < p_right_up)  
            {  
                y = p_right_up;
            }
    		
    		
    	}
    	else
    	{
        
    		
    		
    		if (x < p_left_left )  
            {
                x = p_left_left;
            }  
            else if(x > p_left_right)  
            {
                x = p_left_right;
            }
             
       
         
            if (y > p_left_bottom)  
            { 
            	
                y = p_left_bottom;    
            }
            else if (y < p_right_up)  
            {  
                y = p_left_up;
            }
    		
    	}
    	
    	// Rounds the clamped values into the caller's point in place. Continuing the example,
    	// (272,175) becomes (272,195). It returns true every time, so every matched move fires the
    	// listener.
    	rockerPoint.set(Math.round(x), Math.round(y));
        return true;  
         

      
    }
    
    
  
 
    /**
     * Offsets are knob minus center in pixels, with x positive to the right and y positive
     * downward. After clamping each lies within plus or minus maxRange; the example above reports
     * (60,-100,100).
     */
    private void callback(boolean isRight)
    {
        if(listener != null)
        {
            if(isRight)
            {
                int offsetX = sRightRockerPosition.x - sRightCenterPosition.x;
                int offsetY = sRightRockerPosition.y - sRightCenterPosition.y;
                listener.onRightRocker(offsetX, offsetY, mMaxRange);
            }
            else
            {
                int offsetX = sLeftRockerPosition.x - sLeftCenterPosition.x;
                int offsetY = sLeftRockerPosition.y - sLeftCenterPosition.y;
                listener.onLeftRocker(offsetX, offsetY, mMaxRange);
            }

        }
    }
    
    
    /**
     * Called synchronously from touch handling or resetToHorizonal, never from the draw thread.
     */
    public interface RudderListener
    {
        /**
         * Dividing an offset by maxRange gives a value from -1 to 1, for example 60/100 = 0.6.
         */
        public void onLeftRocker(int offsetX, int offsetY, int maxRange);
        public void onRightRocker(int offsetX, int offsetY, int maxRange);
    }
}
