/*
 * Runs as an accessibility service that keeps a draggable overlay window on screen and turns taps
 * on it into global actions such as home, recents, notifications and back. buildOverlay decodes a
 * packed button order into either one standalone button or a launcher icon plus a hidden panel of
 * buttons; tapping the icon calls expand, and a touch outside the window or a panel click calls
 * collapse. Dragging moves the window through the shared layoutParams, and on release it snaps to
 * the left or right edge and records savedY. Settings are read from shared preferences in
 * onCreate, local broadcasts later change color, layout, size and order, and onDestroy writes
 * side, orientation and size back.
 */
package wq.myhomebutton;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * API 16 is the level at which AccessibilityService.performGlobalAction and the global actions
 * used here became available.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class FloatingNotRootService extends AccessibilityService {
	
	/**
	 * Used when no "color" preference is stored; its alpha channel becomes iconAlpha and the color
	 * itself is then forced opaque.
	 */
	public static int defaultColor = Color.parseColor("#ff04aeda");
	
	/**
	 * Re-snaps the window to the remembered edge using the current iconSize and reorients the
	 * panel; it is called after the orientation preference changes, once the window is attached.
	 */
	private void applyLayout(){
		
    	layoutParams.x = leftSide ? 0 : screenWidth - iconSize;
        
        // Single-button mode has no panel to turn.
        if(buttonPanel != null)
        	buttonPanel.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        
        windowManager.updateViewLayout(rootLayout, layoutParams); 
        
        
    }
	
	/**
	 * Each octal digit of reOrder, lowest first, names one button (1 to 6). For example 401 = 1 +
	 * 2*8 + 6*64 yields the list [1, 2, 6] and buttonCount 3. A zero order yields no digits and
	 * falls through to the default set below.
	 */
	private void buildOverlay(int reOrder){
		List<Integer> list = new ArrayList<Integer>();
        
        int buttonOrder = reOrder;
        
        // each group of 3 bits selects one button
        while(buttonOrder > 0){
        	
        	list.add(buttonOrder & 7);
        	
        	buttonOrder >>= 3;
        	
        }
        
        
        buttonCount = list.size();
        
        // The default set is 1, 2, 3, 5, 6, with 4 inserted only on API 21 and up, matching
        // createButton, which builds button 4 only there; buttonCount is set to the list size by
        // hand.
        if(buttonCount == 0){
        	list.add(1);
        	list.add(2);
        	list.add(3);
        	if (Build.VERSION.SDK_INT >= 21) {
        		list.add(4);
        	    buttonCount = 6;
            }
        	else
        		buttonCount = 5;
        	list.add(5);
        	list.add(6);
        	
        }
        
        rootLayout = new FrameLayout(this);
        rootLayout.setContentDescription(getString(R.string.float_title));
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        rootLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        
        // With one button there is no launcher icon or panel: the button itself is dragged and
        // triggered through a ButtonTouchListener, and createButton may return null here, hence
        // the check.
        if (buttonCount == 1) {
        	
        	ImageView button = createButton(list.get(0), true);
        	
        	if(button != null) 
        		rootLayout.addView(button);
        	
		}else{
			
	        
	        // ACTION_OUTSIDE arrives because the window sets FLAG_WATCH_OUTSIDE_TOUCH, so a touch
	        // anywhere else closes an open panel; returning false leaves the event unconsumed.
	        rootLayout.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
						collapse(); 
					return false;
				}
			});
	        
	        FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	        flParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
	        floatingIcon = new ImageView(this);
	        floatingIcon.setContentDescription(getString(R.string.float_title));
	        floatingIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        floatingIcon.setImageResource(R.drawable.ic_floating_launcher);
	        
	        rootLayout.addView(floatingIcon, flParams);
	        
	        // A press with fewer than two MOVE events counts as a tap and expands the panel;
	        // otherwise the window follows the finger and is snapped to an edge on release.
	        floatingIcon.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:{
						fadeHandler.resetAlpha();
						
						moveCount = 0;
						
						touchDownX = event.getX();
						touchDownY = event.getY();
						
						break;
					}
					case MotionEvent.ACTION_UP:{
						
						// The MOVE handler ignores the first move, so a single jitter event still
						// counts as a tap.
						if(moveCount < 2)
							expand();
						else{
							// The window snaps to whichever half of the screen the finger was
							// released in, and leftSide remembers it for later re-snaps.
							if(event.getRawX() < screenWidth / 2){
								layoutParams.x = 0;
								windowManager.updateViewLayout(rootLayout, layoutParams);
								leftSide = true;
							}
							else{
								layoutParams.x = screenWidth - iconSize;
								windowManager.updateViewLayout(rootLayout, layoutParams);
								leftSide = false;
							}
							
							// This is the window top in screen coordinates. Above the top, y is
							// clamped to (barOffset + iconSize - screenHeight) / 2, computed in
							// int after the cast; with barOffset 75, iconSize 144 and height 1920
							// that is -1701 / 2 = -850. Past the bottom it becomes +850.
							float offsetY = event.getRawY() - touchDownY;
							
							if(offsetY < 0){
								layoutParams.y = (int) (barOffset + iconSize - screenHeight) / 2;
								windowManager.updateViewLayout(rootLayout, layoutParams);
							}
							else{
								if(offsetY + iconSize > screenHeight){
									layoutParams.y = (int) (screenHeight - barOffset - iconSize) / 2;
									windowManager.updateViewLayout(rootLayout, layoutParams);
								}
							}
							
							// savedY is the resting position restored by collapse and rescaled on
							// rotation.
							savedY = layoutParams.y;
							
							moveCount = 0;
							
							// The fade is scheduled FADE_DELAY after each interaction; every DOWN and
							// broadcast first calls resetAlpha.
							fadeHandler.sendEmptyMessageDelayed(FloatingService.WHAT_FADE, FloatingService.FADE_DELAY);
							
						}
						break;
					}
					case MotionEvent.ACTION_MOVE:{
						
						moveCount ++;
						
						if(moveCount > 1){
							// touchDownX is the touch offset inside the view, so subtracting it
							// keeps the grabbed point under the finger.
							layoutParams.x = (int) (event.getRawX() - touchDownX);
							// y is measured from the vertical centre because of CENTER_VERTICAL
							// gravity, so half of the usable height is subtracted. For example
							// rawY 600, touchDownY 40, height 1920 and barOffset 75 give (int)(560
							// - 922.5) = -362.
							layoutParams.y = (int) (event.getRawY() - touchDownY - (screenHeight - barOffset) / 2);
							windowManager.updateViewLayout(rootLayout, layoutParams);
						}
						break;
					}
					}
					return true;
				}
			});
	        
	        buttonPanel = new LinearLayout(this);
	        buttonPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        buttonPanel.setOrientation(LinearLayout.VERTICAL);
	        
	        buttonPanel.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
	        
			for(int i = 0; i < buttonCount; i++){
				ImageView button;
				
				button = createButton(list.get(i), false);
				
				buttonPanel.addView(button);
			}
			
			// The panel starts hidden; expand shows it and hides the icon in its place.
			buttonPanel.setVisibility(View.GONE);
	        rootLayout.addView(buttonPanel);
		}
        
        applyTint();
        
        resizeIcons(true);
        
        windowManager.addView(rootLayout, layoutParams);
        
	}
	
	/**
	 * Used only in single-button mode, where one view must both drag the window and fire its
	 * action; buttonType selects the action with the same numbers as createButton.
	 */
	private class ButtonTouchListener implements View.OnTouchListener{
		
		private int buttonType;

		public void setButtonType(int type){
			buttonType = type;
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:{
				fadeHandler.resetAlpha();
				moveCount = 0;
				
				touchDownX = event.getX();
				touchDownY = event.getY();
				
				// The highlight shows while pressed and is cleared on ACTION_UP whether or not the
				// press was a drag.
				view.setBackgroundColor(getResources().getColor(R.color.holo_blue_dark));
				break;
			}
			case MotionEvent.ACTION_MOVE:{
				
				moveCount ++;
				
				if(moveCount > 1){
					layoutParams.x = (int) (event.getRawX() - touchDownX);
					layoutParams.y = (int) (event.getRawY() - touchDownY - (screenHeight - barOffset) / 2);
					windowManager.updateViewLayout(rootLayout, layoutParams);
				}
				break;
			}
			case MotionEvent.ACTION_UP:{
				
				view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				
				// Fewer than two moves means a tap; the action chain mirrors the click listeners
				// built in createButton for the panel.
				if(moveCount < 2){
					if(buttonType == 1)
						performGlobalAction(GLOBAL_ACTION_HOME);
					else if(buttonType == 2)
						performGlobalAction(GLOBAL_ACTION_RECENTS);
					else if(buttonType == 3)
						performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
					else if(buttonType == 4){
                    	// The overlay is hidden before FloatingActivity starts; screenshotReceiver
                    	// makes it visible again when the "screenshot_finish" broadcast arrives.
                    	rootLayout.setVisibility(View.GONE);
                    	
                    	Intent intent = new Intent(FloatingNotRootService.this, FloatingActivity.class);
        				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        				startActivity(intent);
					}
					else if(buttonType == 5){
						// sendBroadcast goes through the system, unlike the LocalBroadcastManager
						// receivers registered in onCreate.
						Intent intent = new Intent("wq.mylockscreen.lockscreen");
						sendBroadcast(intent);
					}
					else if(buttonType == 6)
						performGlobalAction(GLOBAL_ACTION_BACK);
				}
				else{
				
					// Same edge snapping and vertical clamping as the launcher icon's release
					// handler.
					if(event.getRawX() < screenWidth / 2){
						layoutParams.x = 0;
						windowManager.updateViewLayout(rootLayout, layoutParams);
						leftSide = true;
					}
					else{
						layoutParams.x = screenWidth - iconSize;
						windowManager.updateViewLayout(rootLayout, layoutParams);
						leftSide = false;
					}
					
					float offsetY = event.getRawY() - touchDownY;
					
					if(offsetY < 0){
						layoutParams.y = (int) (barOffset + iconSize - screenHeight) / 2;
						windowManager.updateViewLayout(rootLayout, layoutParams);
					}
					else{
						if(offsetY + iconSize > screenHeight){
							layoutParams.y = (int) (screenHeight - barOffset - iconSize) / 2;
							windowManager.updateViewLayout(rootLayout, layoutParams);
						}
					}
					
					savedY = layoutParams.y;
					
					moveCount = 0;
					
					fadeHandler.sendEmptyMessageDelayed(FloatingService.WHAT_FADE, FloatingService.FADE_DELAY);
				}
				break;
			}
			}
			
			return true;
		}
		
	}

	/**
	 * Builds the view for one button number, stores it in that button's field so applyTint,
	 * resizeIcons and removeViews can reach it, and wires either a ButtonTouchListener (single
	 * mode) or a click listener that acts and then collapses. It returns null for numbers outside
	 * 1 to 6 and for 4 below API 21.
	 */
	private ImageView createButton(int buttonNum, boolean isSingle){
		ImageView button = null;
		ButtonTouchListener buttonTouch;
		final LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		if(buttonNum == 1){
			
			homeButton = new ImageView(this);
			homeButton.setLayoutParams(imageViewParams);
			homeButton.setImageResource(R.drawable.ic_home_launcher);
			homeButton.setBackgroundResource(R.drawable.combined_notification_press);
			homeButton.setContentDescription(getString(R.string.toHome));
			homeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			if(isSingle){
				buttonTouch = new ButtonTouchListener();
				buttonTouch.setButtonType(buttonNum);
				homeButton.setOnTouchListener(buttonTouch);
			}
			else{
				// In the panel the window is dragged by the launcher icon, so the buttons only
				// need a click.
				homeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						performGlobalAction(GLOBAL_ACTION_HOME);
						collapse();
					}
				});
			}
			
			button = homeButton;
			
			
			
		}
		else if(buttonNum == 2){
			longHomeButton = new ImageView(this);
			longHomeButton.setContentDescription(getString(R.string.longPressHome));
			longHomeButton.setLayoutParams(imageViewParams);
			longHomeButton.setImageResource(R.drawable.ic_longhome_launcher);
			longHomeButton.setBackgroundResource(R.drawable.combined_notification_press);
			
			if(isSingle){
				buttonTouch = new ButtonTouchListener();
				buttonTouch.setButtonType(buttonNum);
				longHomeButton.setOnTouchListener(buttonTouch);
			}
			else{
				longHomeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						performGlobalAction(GLOBAL_ACTION_RECENTS);
						collapse();
					}
				});
			}
				
			button = longHomeButton;

		}
		else if(buttonNum == 3){
			statusBarButton = new ImageView(this);
			statusBarButton.setContentDescription(getString(R.string.dropDownStatusBar));
			statusBarButton.setLayoutParams(imageViewParams);
			statusBarButton.setImageResource(R.drawable.ic_dropdown);
			statusBarButton.setBackgroundResource(R.drawable.combined_notification_press);
			
			if(isSingle){
				buttonTouch = new ButtonTouchListener();
				buttonTouch.setButtonType(buttonNum);
				statusBarButton.setOnTouchListener(buttonTouch);
			}
			else{
				statusBarButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
						collapse();
					}
				});
			}
			
			button = statusBarButton;

		}
		else if(buttonNum == 4){
			if (Build.VERSION.SDK_INT >= 21) {
				screenshotButton  = new ImageView(this);
				screenshotButton.setContentDescription(getString(R.string.take_screenshot));
				screenshotButton.setLayoutParams(imageViewParams);
				screenshotButton.setImageResource(R.drawable.ic_screenshot);
				screenshotButton.setBackgroundResource(R.drawable.combined_notification_press);
				
				if(isSingle){
					buttonTouch = new ButtonTouchListener();
					buttonTouch.setButtonType(buttonNum);
					screenshotButton.setOnTouchListener(buttonTouch);
				}
				else{
					screenshotButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							// Hiding the whole root also hides the panel while FloatingActivity
							// runs; collapse afterwards restores the icon state for when the
							// overlay is shown again.
							rootLayout.setVisibility(View.GONE);
			        		
			        		Intent intent = new Intent(FloatingNotRootService.this, FloatingActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
			        		
			        		collapse();
						}
					});
				}
				
				button = screenshotButton;
				
			}
			
		}
		else if(buttonNum == 5){
			lockButton = new ImageView(this);
			lockButton.setContentDescription(getString(R.string.lock_title));
			lockButton.setLayoutParams(imageViewParams);
			lockButton.setImageResource(R.drawable.ic_lock_launcher);
			lockButton.setBackgroundResource(R.drawable.combined_notification_press);
			
			if(isSingle){
				buttonTouch = new ButtonTouchListener();
				buttonTouch.setButtonType(buttonNum);
				lockButton.setOnTouchListener(buttonTouch);
			}
			else{
				lockButton.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View view) {
						Intent intent = new Intent("wq.mylockscreen.lockscreen");
						sendBroadcast(intent);
						collapse();
					}
				});
			}
			
			button = lockButton;
		}
		else if(buttonNum == 6){
			backButton = new ImageView(this);
			backButton.setContentDescription("Back");
			backButton.setLayoutParams(imageViewParams);
			backButton.setImageResource(R.drawable.ic_back_launcher);
			backButton.setBackgroundResource(R.drawable.combined_notification_press);
			
			if(isSingle){
				buttonTouch = new ButtonTouchListener();
				buttonTouch.setButtonType(buttonNum);
				backButton.setOnTouchListener(buttonTouch);
			}
			else{
				// Unlike the other panel buttons, back does not call collapse, so the panel stays
				// open after it.
				backButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						performGlobalAction(GLOBAL_ACTION_BACK);
					}
				});
			}
			
			// Set in both modes; a long press asks to stop this service, and returning false does
			// not consume the long press.
			backButton.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View view) {
					stopService(new Intent(getApplicationContext(), FloatingNotRootService.class));
					return false;
				}
			});
			
			button = backButton;
		}
		
		return button;
	}
	
	/**
	 * Sets every existing view to iconSize by iconSize. beforeAttach skips updateViewLayout, which
	 * the window manager rejects for a view not yet added; after attach the x is re-snapped
	 * because a right-edge window's x depends on iconSize.
	 */
	private void resizeIcons(boolean beforeAttach){
    	
		if(floatingIcon != null){
			ViewGroup.LayoutParams currentParams = floatingIcon.getLayoutParams();
			currentParams.width = iconSize;
			currentParams.height = iconSize;
			
			floatingIcon.setLayoutParams(currentParams);
		}
    	
    	if(homeButton != null){
    		ViewGroup.LayoutParams currentParams = homeButton.getLayoutParams();
			currentParams.width = iconSize;
			currentParams.height = iconSize;
			
			homeButton.setLayoutParams(currentParams);
    	}
    	
    	if(longHomeButton != null){
    		ViewGroup.LayoutParams currentParams = longHomeButton.getLayoutParams();
			currentParams.width = iconSize;
			currentParams.height = iconSize;
			
			longHomeButton.setLayoutParams(currentParams);
    	}
    	
    	if(statusBarButton != null){
    		ViewGroup.LayoutParams currentParams = statusBarButton.getLayoutParams();
			currentParams.width = iconSize;
			currentParams.height = iconSize;
			
			statusBarButton.setLayoutParams(currentParams);
    	}
    	
    	if(screenshotButton != null){
    		ViewGroup.LayoutParams currentParams = screenshotButton.getLayoutParams();
			currentParams.width = iconSize;
			currentParams.height = iconSize;
			
			screenshotButton.setLayoutParams(currentParams);
    	}
    	
    	if(lockButton != null){
    		ViewGroup.LayoutParams currentParams = lockButton.getLayoutParams();
			currentParams.width = iconSize;
			currentParams.height = iconSize;
			
			lockButton.setLayoutParams(currentParams);
    	}
    	
    	if(backButton != null){
    		ViewGroup.LayoutParams currentParams = backButton.getLayoutParams();
			currentParams.width = iconSize;
			currentParams.height = iconSize;
			
			backButton.setLayoutParams(currentParams);
    	}
    	
    	
    	if(!beforeAttach){
    		layoutParams.x = leftSide ? 0 : screenWidth - iconSize;
            windowManager.updateViewLayout(rootLayout, layoutParams); 
    	}
    }
    
    /**
     * iconColor is kept opaque, so transparency comes only from setAlpha with iconAlpha in the 0
     * to 255 range.
     */
    private void applyTint(){
        
		if(floatingIcon != null){
			floatingIcon.setColorFilter(iconColor);
			floatingIcon.setAlpha(iconAlpha);
		}
    	
    	if(homeButton != null){
    		
    		homeButton.setColorFilter(iconColor);
    		homeButton.setAlpha(iconAlpha);
    	}
    	
    	if(longHomeButton != null){
    		
    		longHomeButton.setColorFilter(iconColor);
    		longHomeButton.setAlpha(iconAlpha);
    	}
    	
    	if(statusBarButton != null){
    		
    		statusBarButton.setColorFilter(iconColor);
    		statusBarButton.setAlpha(iconAlpha);
    	}
    	
    	if(screenshotButton != null){
    		
    		screenshotButton.setColorFilter(iconColor);
    		screenshotButton.setAlpha(iconAlpha);
    	}
    	
    	if(lockButton != null){
    		lockButton.setColorFilter(iconColor);
    		lockButton.setAlpha(iconAlpha);
    	}
    	
    	if(backButton != null){
    		
    		backButton.setColorFilter(iconColor);
    		backButton.setAlpha(iconAlpha);
    	}
    	
    }
	
	/**
	 * Clearing the fields makes applyTint and resizeIcons skip old views, and removing rootLayout
	 * from the window manager must happen before buildOverlay adds a new one.
	 */
	private void removeViews(){
    	if(homeButton != null)
    		homeButton = null;
    	if(longHomeButton != null)
    		longHomeButton = null;
    	if(statusBarButton != null)
    		statusBarButton = null;
    	if(screenshotButton != null)
    		screenshotButton = null;
    	if(lockButton != null)
    		lockButton = null;
    	if(backButton != null)
    		backButton = null;
    	if(floatingIcon != null)
    		floatingIcon = null;
    	if(buttonPanel != null){
    		buttonPanel.removeAllViews();
    		buttonPanel = null;
    	}
    	if(rootLayout != null){
    		rootLayout.removeAllViews();
			windowManager.removeView(rootLayout);
			rootLayout = null;
    	}
    }
	
	private WindowManager windowManager;
	/**
	 * Shared by every move, snap, expand and collapse; x counts from the left edge and y from the
	 * vertical centre, per the gravity set in onCreate.
	 */
	private android.view.WindowManager.LayoutParams layoutParams;
	private SharedPreferences preferences;
	/**
	 * unitSize is 48 dp in pixels and the base icon size; barOffset is 25 dp in pixels, subtracted
	 * from the usable height in every vertical clamp.
	 */
	private float density, unitSize, barOffset;
	private FrameLayout rootLayout;
	private LinearLayout buttonPanel;
	private int buttonCount;
	private ImageView floatingIcon, homeButton, longHomeButton, statusBarButton, screenshotButton, lockButton, backButton;
	
	/**
	 * touchDownX and touchDownY are the press point inside the touched view; savedY is the y
	 * before expanding or after the last drop.
	 */
	private float touchDownX, touchDownY, savedY;
	/**
	 * moveCount counts MOVE events since the last DOWN and is what separates a tap from a drag.
	 */
	private int screenWidth, screenHeight, iconSize, iconColor, iconAlpha, moveCount;
	private boolean leftSide, horizontal;
	
	private FloatingService.FadeHandler fadeHandler;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver colorReceiver, orientationReceiver, sizeReceiver, reorderReceiver, screenshotReceiver;
    private final int maxButtons = 5;

	/**
	 * No events are handled; the service exists for performGlobalAction.
	 */
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {

	}

	@Override
	public void onInterrupt() {
		
		
	}
	
	@Override
    protected void onServiceConnected() {
        super.onServiceConnected();

       
    }
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			
        	
        	screenHeight = getResources().getDisplayMetrics().heightPixels;
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            
            layoutParams.x = leftSide ? 0 : screenWidth - iconSize;
            
            // After a rotation the new width is the old height, so this scales y by new height
            // over old height: 400 in a 1080 by 1920 portrait becomes 400 * 1080 / 1920 = 225 in
            // landscape. It is then clamped to the top at -height/2 and at the bottom to height/2
            // - iconSize.
            int nY = (int) (savedY * screenHeight / screenWidth);
            
            if(nY < -screenHeight / 2)
            	layoutParams.y = -screenHeight / 2;
            else{
            	if(iconSize + nY > screenHeight / 2)
            		layoutParams.y = screenHeight / 2 - iconSize;
            	else
                    layoutParams.y = nY;
            }
            
      
            savedY = layoutParams.y;
            
            windowManager.updateViewLayout(rootLayout, layoutParams);
        	
        }
	}
	
	@Override  
	public void onCreate() {
		
		super.onCreate();
		
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		density = getResources().getDisplayMetrics().density;
		
		
		// For example density 3 gives a unitSize of 144 px.
		unitSize = Math.round(48 * density);
		
		barOffset = 50 * density / 2;
		
		windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new WindowManager.LayoutParams();
		
		// A system alert window draws over other apps; FLAG_NOT_FOCUSABLE sends key input and
		// touches outside the window to what lies behind, FLAG_LAYOUT_NO_LIMITS lets it extend
		// past the screen, and FLAG_WATCH_OUTSIDE_TOUCH feeds the outside-touch collapse.
		layoutParams.type = android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		layoutParams.format = PixelFormat.RGBA_8888;
		
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		
		layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		leftSide = preferences.getBoolean("isLeft2", false);
		iconColor = preferences.getInt("color", defaultColor);
		horizontal = preferences.getBoolean("orientation", false);
		// The stored size is a step where 10 means 1x and each step adds 5%: size 14 at unitSize
		// 144 gives (int)(1.2 * 144) = 172.
		iconSize = (int) ((1 + 0.05f * (preferences.getInt("size", 10) - 10)) * unitSize);
		// The alpha is split off and the color made opaque so tinting and fading can handle
		// transparency separately.
		iconAlpha = Color.alpha(iconColor);
    	iconColor |= 0xff000000;

		layoutParams.x = leftSide ? 0 : screenWidth - iconSize;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        
        int buttonOrder = preferences.getInt("notRootOrder", 0);
        
        buildOverlay(buttonOrder);
        
        colorReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				fadeHandler.resetAlpha();
				
				iconColor = preferences.getInt("color", defaultColor);
            	iconAlpha = Color.alpha(iconColor);
            	iconColor |= 0xff000000;
            	
            	applyTint();
				
				fadeHandler.setAlpha(iconAlpha);
	        	fadeHandler.sendEmptyMessageDelayed(FloatingService.WHAT_FADE, FloatingService.FADE_DELAY);
				
			}
		};
		
        orientationReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				fadeHandler.resetAlpha();
				
				horizontal = preferences.getBoolean("orientation", false);
				
				applyLayout();
				
				fadeHandler.sendEmptyMessageDelayed(FloatingService.WHAT_FADE, FloatingService.FADE_DELAY);
			}
		};
		
		sizeReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				fadeHandler.resetAlpha();
				
				// The extra is a direct multiplier of unitSize, unlike the stored step; 1.25 at
				// unitSize 144 gives 180.
				iconSize = (int) (unitSize * intent.getFloatExtra("size", 1.0F));
				resizeIcons(false);
				
				fadeHandler.sendEmptyMessageDelayed(FloatingService.WHAT_FADE, FloatingService.FADE_DELAY);
			}
		};
		
		screenshotReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				rootLayout.setVisibility(View.VISIBLE);
				
				fadeHandler.resetAlpha();
				
				fadeHandler.sendEmptyMessageDelayed(FloatingService.WHAT_FADE, FloatingService.FADE_DELAY);
				
			}
		};
		
		reorderReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				fadeHandler.resetAlpha();
				
				// The old window must go before buildOverlay attaches a new root, and the fade
				// handler is then re-pointed at the newly created icon.
				removeViews();
				
				int buttonOrder = intent.getIntExtra("reOrder", 0);
				
				buildOverlay(buttonOrder);
				fadeHandler.setView(floatingIcon);
				
				fadeHandler.sendEmptyMessageDelayed(FloatingService.WHAT_FADE, FloatingService.FADE_DELAY);
				
			}
		};
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.registerReceiver(colorReceiver, new IntentFilter("wq.myhomebutton.colorchanged"));
		localBroadcastManager.registerReceiver(orientationReceiver, new IntentFilter("wq.myhomebutton.orientation_changed"));
		localBroadcastManager.registerReceiver(sizeReceiver, new IntentFilter("wq.myhomebutton.size_changed"));
		localBroadcastManager.registerReceiver(screenshotReceiver, new IntentFilter("wq.myhomebutton.screenshot_finish"));
		localBroadcastManager.registerReceiver(reorderReceiver, new IntentFilter("wq.myhomebutton.reorder.notRoot"));
		
		// The handler starts at the stored alpha, fades floatingIcon after FADE_DELAY, and every
		// interaction calls resetAlpha first.
		fadeHandler = new FloatingService.FadeHandler();
		fadeHandler.setAlpha(iconAlpha);
    	fadeHandler.setView(floatingIcon);
    	fadeHandler.sendEmptyMessageDelayed(FloatingService.WHAT_FADE, FloatingService.FADE_DELAY);

	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// Pending fades are dropped before the window is removed.
		fadeHandler.removeMessages(FloatingService.WHAT_FADE);
		windowManager.removeView(rootLayout);
		
		preferences.edit()
		.putBoolean("isLeft2", leftSide)
		.putBoolean("orientation", horizontal)
		.putInt("size", Math.round((iconSize / unitSize - 1) * 20 + 10))
		.commit();
		
		localBroadcastManager.unregisterReceiver(colorReceiver);
		localBroadcastManager.unregisterReceiver(orientationReceiver);
		localBroadcastManager.unregisterReceiver(sizeReceiver);
		localBroadcastManager.unregisterReceiver(screenshotReceiver);
		localBroadcastManager.unregisterReceiver(reorderReceiver);
		
	}
	
	/**
	 * It only acts while the icon is hidden, which means the panel is open, so extra outside
	 * touches do nothing; y returns to savedY and a horizontal panel on the right is moved back to
	 * the icon's x.
	 */
	private void collapse(){
		
		if(buttonCount != 1){
			if(floatingIcon.getVisibility() == View.GONE){
			
				buttonPanel.setVisibility(View.GONE);
				
				layoutParams.y = (int) savedY;
	            
				if(horizontal && !leftSide){
	        		layoutParams.x = screenWidth - iconSize;
	        	}
	        	
				windowManager.updateViewLayout(rootLayout, layoutParams);
	            
	            floatingIcon.setVisibility(View.VISIBLE);
	            
	            fadeHandler.sendEmptyMessageDelayed(FloatingService.WHAT_FADE, FloatingService.FADE_DELAY);
			}
		}
	}
	
	/**
	 * savedY captures the icon position so collapse can return to it after the clamping below.
	 */
	private void expand(){
		
		if(buttonCount != 1){
			floatingIcon.setVisibility(View.GONE);
			
			savedY = layoutParams.y;
			
			if(!horizontal){
				// The panel is centred on y, so expandedHeight is half its height: half an icon per
				// button. E.g. with five 144 px icons, 1920 px height and barOffset 75, the bottom
				// clamp gives (int)(922.5 - 360 + 0.5) = 563.
				float expandedHeight = iconSize * buttonCount / 2f;
				
				if(layoutParams.y + expandedHeight > (screenHeight - barOffset) / 2)
					layoutParams.y = (int) ((screenHeight - barOffset) / 2 - expandedHeight + 0.5);
				else{
					if(layoutParams.y - expandedHeight < (-screenHeight + barOffset) / 2)
						layoutParams.y = (int) ((-screenHeight + barOffset) / 2 + expandedHeight + 0.5);
				}
			}
			else{
				if(!leftSide){
					// The row ends at the right edge: five 144 px buttons on a 1080 px width start
					// at 1080 - 720 = 360.
					layoutParams.x = screenWidth - iconSize * buttonCount;
				}
			}
			
			windowManager.updateViewLayout(rootLayout, layoutParams);
    		 
			buttonPanel.setVisibility(View.VISIBLE);
		}
	}
	

}
