/*
 * Builds pie-shaped popup menus, draws them inside a dialog fragment and opens them from an image
 * button placed over the window's top-right corner. attach must run first, because it creates the
 * fragment and the map from menu id to RadialView that every add and toggle call reads. Items go
 * into a RadialView, which lays them out as wedges on its first open draw and turns touches into
 * presses by angle and distance from the center. A selected item either calls its listener, which
 * dismisses the dialog by returning true, or swaps the fragment to the RadialView registered under
 * its submenu id; selectedId tracks which menu id is showing so a second toggle hides it.
 */
package com.telvatec.radialmenu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RadialMenu {
	/**
	 * Returning true dismisses the dialog after the callback; false leaves the menu open.
	 */
	public interface ItemSelectedListener {
		public boolean onItemSelected(int itemId);
	}

	/**
	 * One menu page: its items share the circle as equal wedges, and closed views neither draw nor
	 * consume touches.
	 */
	public class RadialView extends View {		
		public int alpha = 0;
		public boolean open;
		private int pressedColor;
		
		public ArrayList<MenuItem2> items;
		/**
		 * Set after the first open draw; later draws reuse the bounds and angles computed then.
		 */
		private boolean laidOut;
		private float left;
		private float top;
		private float right;
		private float bottom;
		public float density;
		private float innerRadius;
		private float centerX;
		private float centerY;
		public float padding;
		public float radius;

		public RadialView(Context context) {
			// Defaults: padding 3 and radius 95, both multiplied by the display density before
			// use.
			this(context, 3.0f, 95.0f);
		}

		public RadialView(Context context, float padding, float radius) {
			super(context);

			this.padding = padding;
			this.radius = radius;
			density = context.getResources().getDisplayMetrics().density;
			innerRadius = 0;
			centerX = 0;
			centerY = 0;
			right = 0;
			bottom = 0;
			top = 0;
			left = 0;
			laidOut = false;
			open = false;
			// Passed to each item as its fill color while pressed.
			pressedColor = context.getResources().getColor(R.color.menuPressed);
			items = new ArrayList<>();
		}
		
		public int getItemCount() {
			return items.size();
		}
		
		public void addItem(String text, Drawable image, int id, int subMenuId) {
			MenuItem2 item = new MenuItem2(text, image, id, subMenuId, pressedColor);
			items.add(item);
		}
		
		public void addItemWithListener(String text, Drawable image, int id, ItemSelectedListener listener) {
			MenuItem2 item = new MenuItem2(text, image, id, listener, pressedColor);
			items.add(item);
		}
		
		public void open() {
			open = true;
			invalidate();
		}
		
		public void close() {
			open = false;
			invalidate();
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			if (!open) {
				return;
			}
			
			// Wedge layout example with 4 items: 90 degrees each, start 270-45=225, then 135, 45,
			// and 45-90 wrapped to 315, so the first item is centered at 270 (straight up, since
			// canvas angles run clockwise with y down) and each next item sits one wedge
			// counterclockwise.
			if (!laidOut) {
				left = padding * density;
				top = padding * density;
				right = canvas.getWidth() - padding * density;
				bottom = canvas.getHeight() - padding * density;
				centerX = right / 2.0f;
				centerY = bottom / 2.0f;			
				// The center disc below is the bounds shrunk by innerRadius on every side, so
				// innerRadius sets how far the disc sits inside the outer edge.
				innerRadius = radius * density;
				
				float degreesPerItem = 360.0f / (float)items.size();
				// The floor keeps each wedge at least 30 degrees, so thirteen or more items cover
				// more than 360 degrees in total.
				if (degreesPerItem < 30.0f) {
					degreesPerItem = 30.0f;
				}
				
				float curAngle = 270.0f - (degreesPerItem/2.0f);
				if (curAngle > 360.0f) {
					curAngle -= 360.0f;
				}
				
				for (MenuItem2 item : items) {
					item.startAngle = curAngle;
					item.sweepAngle = degreesPerItem;
					
					curAngle -= degreesPerItem;
					if (curAngle < 0.0f) {
						curAngle += 360.0f;
					}
				}
				
				laidOut = true;
			}			
			
			// Draw.
			for (MenuItem2 item : items) {
				item.draw(left, top, right, bottom, innerRadius, density, true, canvas);			
			}

			// Draw the center circle.
			RectF ovalRect = new RectF(left + innerRadius, top + innerRadius, right - innerRadius, bottom - innerRadius);
	    	// Drawn after the wedges so it covers their inner part and leaves a ring.
	    	Paint careTakerPaint = new Paint();
	    	careTakerPaint.setARGB(255, 222, 222, 222);    	
			canvas.drawOval(ovalRect, careTakerPaint);
		}		
	    
		@Override
		public boolean onTouchEvent(MotionEvent ev) {	    	
	    	if (!open) {
	    		return false;
	    	}
	    	
	    	int action = ev.getAction();
	    	
	    	// Only down, up and move are handled; other actions return false so the event is not
	    	// consumed.
	    	if (((action & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN) &&
	    		((action & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP) &&
	    		((action & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_MOVE)) {
	    		return false;
	    	}
	    	
	    	// Angle of the touch around the center, in the range 0 to 360 degrees.
			double degreesFromCenter = Math.toDegrees(Math.atan2(ev.getY() - centerY, ev.getX() - centerX));
			if (degreesFromCenter < 0.0) {
				degreesFromCenter += 360.0;
			}
			
			// A wedge may end past 360, e.g. start 315 sweep 90 ends at 405; a touch at 10 degrees
			// becomes 370 here and still matches it.
			double degreesFromCenter_ = degreesFromCenter + 360.0; // Just offset this always, so we can deal with circular selections.
			
			// Distance of the touch from the center.
			double radiusPress = Math.sqrt(Math.pow(ev.getX() - centerX, 2) + Math.pow(ev.getY() - centerY, 2));

	    	if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) { 
	    		// Counts only touches in a band of width innerRadius just inside centerX: with
	    		// centerX 150 and innerRadius 60, distances above 90 and below 150 qualify.
	    		if ((radiusPress > 0) && (radiusPress < centerX) && ((centerX - radiusPress) < innerRadius)) {
	    			for (MenuItem2 item : items) {
	    				if (((degreesFromCenter >= item.startAngle) && (degreesFromCenter <= item.startAngle + item.sweepAngle))
	    					|| ((degreesFromCenter_ >= item.startAngle) && (degreesFromCenter_ <= item.startAngle + item.sweepAngle))) {
	    					item.pressed = true;
	    				}
	    			}
	    		} 
	    	} else if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
	    		// Up selects only an item already pressed whose wedge still holds the touch angle;
	    		// distance is not checked here, so lifting beyond the ring in the same direction
	    		// still selects.
	    		for (MenuItem2 item : items) {
	    			if (item.pressed) {
	        			item.pressed = false;

	    				if (((degreesFromCenter >= item.startAngle) && (degreesFromCenter <= item.startAngle + item.sweepAngle))
	    				   	|| ((degreesFromCenter_ >= item.startAngle) && (degreesFromCenter_ <= item.startAngle + item.sweepAngle))) {
	    					item.select();
	    				}
	    			}
	    		}
	    	} else if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
	    		// First unpresses items whose wedge the finger has left, then presses whichever
	    		// wedge lies under the finger if it is inside the ring, so a drag can move the
	    		// press between items.
	    		for (MenuItem2 item : items) {
	    			if (!item.pressed || (!((degreesFromCenter >= item.startAngle) && (degreesFromCenter <= item.startAngle + item.sweepAngle))
							    		  && !((degreesFromCenter_ >= item.startAngle) && (degreesFromCenter_ <= item.startAngle + item.sweepAngle)))) {
	    				item.pressed = false;
	    			}

					if ((radiusPress > 0) && (radiusPress < centerX) && ((centerX - radiusPress) < innerRadius)) {
	    				if (((degreesFromCenter >= item.startAngle) && (degreesFromCenter <= item.startAngle + item.sweepAngle))
	    					|| ((degreesFromCenter_ >= item.startAngle) && (degreesFromCenter_ <= item.startAngle + item.sweepAngle))) {
	    					item.pressed = true;
		        		}
	    			}
	    		}

	    	}
	    		    	
	    	// Redraws so press colors update, and returns true so the view keeps receiving the
	    	// rest of the gesture.
	    	invalidate();
			return true;		
		}
	}
	
	/**
	 * One wedge of a RadialView; it either carries a listener or names a submenu id to switch to.
	 */
	public class MenuItem2 {

		private int pressedColor;
		public float sweepAngle;
		public float startAngle;
		private boolean pressed;
		private int menuId;
		private ItemSelectedListener listener;
		private Drawable icon;
		private String label;
		private int itemId;

		public MenuItem2(String label, Drawable icon, int itemId, int menuId, int highlightColor) {
			init(label, icon, itemId, null, menuId, highlightColor);

		}
		
		public MenuItem2(String label, Drawable icon, int itemId, ItemSelectedListener listener, int highlightColor) {
			// menuId -1 marks an item with no submenu.
			init(label, icon, itemId, listener, -1, highlightColor);
		}
		
		private void init(String label, Drawable icon, int itemId, ItemSelectedListener listener, int menuId, int highlightColor) {
			this.label = label;
			this.icon = icon;
			this.itemId = itemId;
			this.listener = listener;
			this.menuId = menuId;
			pressed = false;
            pressedColor = highlightColor;
            // Placeholder angles; RadialView.onDraw overwrites both on its first open draw.
            sweepAngle = 45f;
            startAngle = 212;
		}

		/**
		 * Uses the enclosing RadialMenu's fragment and map; a submenu id with no registered view
		 * does nothing, and the dialog stays open.
		 */
		public void select() {
			if (listener != null) {
				// Callback.
				if (listener.onItemSelected(itemId)) {
					fragment.dismiss();
				}
			} else {
				if (radialViews.containsKey(menuId)) {
					fragment.showView(radialViews.get(menuId));
				}
			}
		}
		
		/**
		 * Fills the wedge, draws a divider along its closing edge, then places the icon and label
		 * at the wedge's middle angle.
		 */
		public void draw( float left, float top, float right, float bottom, float innerRadius, float density, boolean drawLine, Canvas canvas) {
			Paint paint = new Paint();
			RectF ovalRect = new RectF(left, top, right, bottom);
			
			// Draw filled.
			if (pressed) {
				paint.setColor(pressedColor);
			} else {
				paint.setARGB(255, 245, 245, 245);
			}
			paint.setStyle(Paint.Style.FILL);
			// useCenter true draws a pie slice from the center rather than a bare arc.
			canvas.drawArc(ovalRect, startAngle, sweepAngle, true, paint);

			if (drawLine) {
				// Draw divider.
				final float dividerRadiansOffset = 0.09f;
				double lineEnd;
				
				// The divider lies at the wedge's end angle around the point ((left+right)/2,
				// (top+bottom)/2), running from bottom/2-innerRadius to bottom/2-left, each end
				// pulled in by 9% of innerRadius.
				lineEnd = (Math.PI/180.0)*(startAngle + sweepAngle);
	    		int x1 = (int)(((bottom/2.0f - innerRadius + (innerRadius * dividerRadiansOffset)) * Math.cos(lineEnd)) + (right/2.0f) + (left/2.0f));
	    		int y1 = (int)(((bottom/2.0f - innerRadius + (innerRadius * dividerRadiansOffset)) * Math.sin(lineEnd)) + (bottom/2.0f) + (top/2.0f));
				int x2 = (int)(((bottom/2.0f - left - (innerRadius * dividerRadiansOffset)) * Math.cos(lineEnd)) + (right/2.0f) + (left/2.0f));
	    		int y2 = (int)(((bottom/2.0f - left - (innerRadius * dividerRadiansOffset)) * Math.sin(lineEnd)) + (bottom/2.0f) + (top/2.0f));
	    		
	    		paint.setARGB(210, 175, 183, 184);
	    		paint.setStrokeWidth(1.5f * density);
	    		paint.setAntiAlias(true);
	    		canvas.drawLine(x1, y1, x2, y2, paint);
			}
			
			double centerRadians = (Math.PI/180.0)*(startAngle + (sweepAngle/2.0f));
			// Icon distance from center is right/4 plus half of right/2-innerRadius: with right
			// 300 and innerRadius 60, 75+45 = 120 pixels; the 5-density lift leaves room for the
			// label underneath.
			float centerOffset = ((right/2.0f) - innerRadius)/2.0f;
    		int x = (int)((((right/4.0f) + centerOffset) * Math.cos(centerRadians)) + (right/2.0f));
    		int y = (int)((((right/4.0f) + centerOffset) * Math.sin(centerRadians)) + (bottom/2.0f) - (5.0f * density));
			
    		// Icon is a square 48% of innerRadius wide; the label wraps within 56%.
    		int width = (int)(0.48f * innerRadius);
			int tWidth = (int)(0.56f * innerRadius);
    		icon.setBounds(x - width/2, y - width/2, x + width/2, y + width/2);
    		icon.draw(canvas);        		
    		
    		paint.setARGB(255, 66, 66, 66);
    		paint.setTextSize(9.5f * density);
    		paint.setAntiAlias(true);
    		TextPaint texPaint = new TextPaint(paint);
    		
    		// Wraps the label to tWidth, centered, with 1.2x line spacing plus 1 pixel extra.
    		StaticLayout staticLayout = new StaticLayout(
    				label,
    				texPaint,
    				tWidth,
    				Layout.Alignment.ALIGN_CENTER,
    				1.2f,
    				1.0f,
    				false);        		

    		// save and restore confine the translation to the label, placed 2 density units below
    		// the icon.
    		canvas.save();
    		canvas.translate(x - tWidth/2 - (1 * density), y + width/2 + (2 * density));
    		staticLayout.draw(canvas);
    		canvas.restore();
		}
	}

	/**
	 * Static, since the support library refuses to show a non-static inner fragment. menu is the
	 * RadialMenu that made it.
	 */
	public static class RadialMenuFragment extends DialogFragment {
		/**
		 * Must be set before the dialog is created, since onCreateDialog reads menu.menuLayoutId.
		 */
		RadialMenu menu;
		private Dialog dialog = null;		
		public RadialView radialView;
		
        /**
         * Passing null keeps the current view or creates an empty one when none exists, then
         * attaches and opens it.
         */
        public void ensureView() {
        	showView(null);
        }
        
        /**
         * Closes the current view; a null argument keeps it as the current, now closed, view.
         */
        public void replaceView(RadialView mView) {
        	if (radialView != null) {
        		close();
        	}
        	
        	if (mView != null) {
        		radialView = mView;
        	}
        }
        
        public void close() {
        	if (radialView != null) {
        		radialView.close();
        	}
        }
        
        /**
         * A view replaced here is only closed, not removed from the layout; a closed view draws
         * nothing and returns false from touches, so the new view added on top receives input.
         */
        public void showView(RadialView toView) {
        	if (toView == null && radialView == null) {
        		radialView = menu.new RadialView(getActivity());
        	} else if (radialView != null && !radialView.equals(toView)) {
        		// If new view is not the same as current view, close prior one.
        		close();
        	}
        	
        	if (toView != null) {
        		radialView = toView;
        	}

    		// Needs the dialog built by onCreateDialog, since the view is added to its
    		// radial_layout frame.
    		if (radialView.getParent() == null ) {
    			// Attach the view to the dialog's layout.
    			FrameLayout relative = (FrameLayout) dialog.findViewById(R.id.radial_layout);
    			FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT);
    			relative.addView(radialView, parms);
    		}
    		
    		if (!radialView.open) {
           		radialView.open();    			
    		}
        }
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// setRetainInstance keeps this fragment and its dialog field across activity
			// recreation, so later calls reuse the same dialog and content.
			if (dialog == null) {
				// Make a dialog for the first time
				dialog = new Dialog(getActivity(), R.style.RadialMenu_Dialog);			
				dialog.setContentView(menu.menuLayoutId);			
				setRetainInstance(true);
			}

			ensureView();
			return dialog;
		}

		@Override
	    public void onDestroyView() {
	        // Clearing the listener stops the retained dialog's teardown from reaching the
	        // fragment's dismiss handling.
	        if (getDialog() != null && getRetainInstance())
	            getDialog().setOnDismissListener(null);
	    	
			super.onDestroyView();

	        // Reset so the next toggle of any menu id shows it instead of hiding.
	        menu.selectedId = -1;
	    }
	}

	/**
	 * Keyed by menu id; created in attach, so adding items before attach fails.
	 */
	private Map<Integer, RadialView> radialViews;
	private int menuLayoutId;
	private RadialMenuFragment fragment;
	/**
	 * Id of the menu last toggled open, or -1 when none is showing.
	 */
	private int selectedId;
	
	/**
	 * Replaces any view already registered under menuId, dropping its items.
	 */
	public void addMenu(Context context, int menuId) {
		RadialView radialView = new RadialView(context);
		radialViews.put(menuId, radialView);
	}
	
	public void addMenuScaled(Context context, int menuId, float radiusPadding, float radius){
		RadialView radialView;
		radialView = new RadialView(context, radiusPadding, radius);
		radialViews.put(menuId, radialView);
	}

	/**
	 * Add item to the radial menu with a submenu.
	 * 
	 * @param context
	 * 	Context.
	 * @param label
	 * 	Label to provide w/item.
	 * @param image
	 * 	Image to draw w/item.
	 * @param itemId
	 * 	Internal Id for the item.
	 * @param menuId
	 * 	Id of the menu this item is part of.
	 * @param subMenuId
	 * 	Id of the submenu this item contains.
	 */
	public void addItem(Context context, String label, Drawable image, int itemId, int menuId, int subMenuId) {
		addItemInternal(context, label, image, itemId, menuId, null, subMenuId);
	}

	/**
	 * Add item to the radial menu with a listener (callback).
	 * 
	 * @param context
	 * 	Context.
	 * @param label
	 * 	Label to provide w/item.
	 * @param image
	 * 	Image to draw w/item.
	 * @param itemId
	 * 	Internal Id for the item.
	 * @param menuId
	 * 	Id of the menu this item is part of.
	 * @param listener
	 * 	Listener to callback with Id of selected item.
	 */
	public void addItemWithListener(Context context, String label, Drawable image, int itemId, int menuId, ItemSelectedListener listener) {
		addItemInternal(context, label, image, itemId, menuId, listener, -1);
	}

	/**
	 * subMenuId -1 selects the listener path, so addItem with subMenuId -1 yields a listener item
	 * whose listener is null; with a null context, an unknown menuId drops the item silently.
	 */
	private void addItemInternal(Context context, String label, Drawable image, int itemId, int menuId, ItemSelectedListener listener, int subMenuId) {
		RadialView radialView;
		
		if (!radialViews.containsKey(menuId)) {
			if (context != null) {
				// We'll create a menu on the fly...
				addMenu(context, menuId);
			} else {
				return;
			}
				
		}

		radialView = radialViews.get(menuId);
		
		if (subMenuId == -1) {
			radialView.addItemWithListener(label, image, itemId, listener);
		} else {
			radialView.addItem(label, image, itemId, subMenuId);
		}
	}
	
	/**
	 * Any exception from dismiss is ignored, and selectedId is reset either way.
	 */
	public void hide() {
		try {
			if (fragment != null) {
				fragment.dismiss();
			}
		} catch (Exception e) { }

    	selectedId = -1;
	}
	
	public void showDefaultMenu(ActionBarActivity context) {
		attach(context, R.layout.radialdialog, R.drawable.radialbuttoncircle);
	}
	
	/**
	 * Calling twice with the same id toggles: the first call shows menu 0 and records 0, the
	 * second dismisses and records -1.
	 */
	public void toggleMenu(final ActionBarActivity context, int menuId) {
		if (selectedId == menuId) {
			// Hide if it is the same
			if ((fragment != null) && fragment.isVisible()) {
				fragment.dismiss();
			}
			selectedId = -1;
			return;
		}
		
		if (menuId > -1) {
			if (fragment == null) {
	        	fragment = new RadialMenuFragment();
	        	fragment.menu = this;
			}
        	RadialView radialView = null;
        	if (radialViews.containsKey(menuId)) {
        		radialView = radialViews.get(menuId);
	        }

			// An unregistered id passes null, which keeps the previous view as current.
			fragment.replaceView(radialView);

			if (!fragment.isVisible()) {
				FragmentManager fm = context.getSupportFragmentManager();

        		fragment.show(fm, "");
			}		
		}
        
        selectedId = menuId;
	}
	
	/**
	 * Creates a new fragment and an empty map, so menus added before a repeated attach are lost.
	 */
	public void attach(final ActionBarActivity context, int layoutId, int resId) {
        fragment = new RadialMenuFragment();
        fragment.menu = this;

    	selectedId = -1;
    	menuLayoutId = layoutId;
    	radialViews = new HashMap<Integer, RadialView>();
		
    	// Shows the custom view slot and hides the home element.
    	context.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);

        ImageButton imageButton = new ImageButton(context);
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setImageResource(resId);
        imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toggleDefaultMenu(context);
			}
		});
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
    	float scale = context.getResources().getDisplayMetrics().density;	
        p.setMargins(0, (int)(4.0f*scale), (int)(-26.0f*scale), 0);
        // Added to the window's decor view, so the button floats over the action bar area; the
        // negative right margin pushes it 26 density units past the right edge.
        View rootView = context.getWindow().getDecorView();
        ((ViewGroup)rootView).addView(imageButton, p);        	        
    }

	/**
	 * With no context, the menu must already exist through addMenu, addMenuScaled or an earlier
	 * item with a context.
	 */
	public void addDefaultItem(String label, Drawable image, int itemId, int menuId, int subMenuId) {
		addItemInternal(null, label, image, itemId, menuId, null, subMenuId);
	}

	public void addDefaultItemWithListener(String label, Drawable image, int itemId, int menuId, ItemSelectedListener listener) {
		addItemInternal(null, label, image, itemId, menuId, listener, -1);
	}

	/**
	 * Menu id 0 is the one the attached button opens.
	 */
	public void toggleDefaultMenu(ActionBarActivity context) {
		toggleMenu(context, 0);
	}
}
