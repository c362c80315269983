/*
 * Shows an exhibition floor plan as a zoomable tiled map, with exhibitor booths that can be tapped
 * and an optional booth to focus on. onCreate reads the map size, tile folder and tile format from
 * the module, sets up the TileView and its top bar, and starts MapAsyncTask with a weak reference
 * to this activity. callBack then takes the loaded ExhibitionConfig and adds a CustomMapView
 * overlay plus one hot spot per exhibitor. When a booth is passed in, callBack also zooms to it,
 * drops a marker on it and opens its popover. Popover choices go through handleAction, which
 * updates bookmarks and then redraws the overlay through invalidateScalingLayout.
 */
package com.evrorex.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.custommap.map.CustomMapView;
import com.evrorex.custommap.map.ExhibitionConfig;
import com.evrorex.custommap.map.Exhibitor;
import com.evrorex.custommap.map.MapAsyncTask;
import com.evrorex.custommap.map.MapUtil;
import com.evrorex.custommap.view.ActionButtonAdapter;
import com.evrorex.custommap.view.ActionButtonInfo;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.framework.IntentExtraCodes;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.qozix.tileview.TileView;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.hotspots.HotSpot;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapActivity extends BaseActivity implements IntentExtraCodes  
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        RequestInfo requestInfo = new RequestInfo();
        
        // Get the Intent that started this activity
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("requestInfo"))
        {
        	requestInfo = (RequestInfo)getIntent().getExtras().get("requestInfo");
        }
        
		if(requestInfo != null)
		{
			this.module = requestInfo.getModule();
		}
        
		// Map width and height default to 0 when the module does not define them; every detail
		// level and the hot-spot clipping region use these sizes.
		int mapW = MapUtil.getInt(this.module, "mapW", 0);
		int mapH = MapUtil.getInt(this.module, "mapH", 0);
		String mapDirectory = MapUtil.getString(this.module, "mapDirectory");
		
		// Strips one leading slash so the directory works as a relative prefix, e.g. "/maps/hall"
		// becomes "maps/hall"; a lone "/" is left as it is.
		if(mapDirectory.startsWith("/"))
		{
			if(mapDirectory.length() > 1)
			{
				mapDirectory = mapDirectory.substring(1);
			}
		}
		
		String tileExtension = (String)module.getGenericDictionary().get("tileExtension");
		
		// A missing or whitespace-only extension falls back to "png".
		if(tileExtension == null || tileExtension.trim().length() == 0)
			tileExtension = "png";
		
		int tileSize = MapUtil.getInt(module, "tileSize", 256);
		tileView = new TileView(this);
		tileView.setSize(mapW, mapH);
        // Each pattern keeps two %d placeholders that BitmapProviderCache fills with the tile's
        // column and row, e.g. column 3 and row 7 at the 0.25 level give map_250_3_7 plus the
        // extension.
        tileView.addDetailLevel(0.125f, mapDirectory + "\\map_125_%d_%d." + tileExtension, tileSize, tileSize);
        tileView.addDetailLevel(0.25f, mapDirectory + "\\map_250_%d_%d." + tileExtension, tileSize, tileSize);
        tileView.addDetailLevel(0.5f, mapDirectory + "\\map_500_%d_%d." + tileExtension, tileSize, tileSize);
        tileView.setBitmapProvider( new BitmapProviderCache() );
        tileView.setShouldScaleToFit(true);
        // Starts centred on the map at the smallest detail level, 0.125, with zoom limited to the
        // range 0 to 3.
        tileView.scrollToAndCenter(mapW/2, mapH/2);
        tileView.setScale(.125f);
        tileView.setScaleLimits(0, 3);
        tileView.addZoomPanListener(new ZoomPanLayout.ZoomPanListener() 
		{

			@Override
			public void onPanBegin(int x, int y, ZoomPanLayout.ZoomPanListener.Origination origin) 
			{
			}

			@Override
			public void onPanUpdate(int x, int y, ZoomPanLayout.ZoomPanListener.Origination origin) 
			{
			}

			@Override
			public void onPanEnd(int x, int y, ZoomPanLayout.ZoomPanListener.Origination origin) 
			{
			}

			@Override
			public void onZoomBegin(float scale, ZoomPanLayout.ZoomPanListener.Origination origin) 
			{
			}

			@Override
			public void onZoomUpdate(float scale, ZoomPanLayout.ZoomPanListener.Origination origin) 
			{
				// Pushes every zoom step to each CustomMapView child of the scaling layout, so
				// booth overlays are redrawn at the same scale as the tiles; children of other
				// types are skipped.
				if(tileView!= null && tileView.getScalingLayout() != null && tileView.getScalingLayout().getChildCount() > 0)
		        {
		        	for(int i = 0; i < tileView.getScalingLayout().getChildCount(); i++)
		        	{
		        		View v = tileView.getScalingLayout().getChildAt(i);
		        		
		        		if(v instanceof CustomMapView)
		        		{
		        			CustomMapView mapView = (CustomMapView)v;
		        			mapView.setMapScale(scale);
		        		}
		        	}
		        }
			}

			@Override
			public void onZoomEnd(float scale, ZoomPanLayout.ZoomPanListener.Origination origin) 
			{
			}
		});
        
        LinearLayout layoutMain = new LinearLayout(this);
        layoutMain.setOrientation(LinearLayout.VERTICAL);
        // The title bar sits above the map in a vertical layout, so the TileView gets only the
        // height the bar leaves.
        LinearLayout topBar = getTitleView(this, MapUtil.getString(module, "navBarTitle"));
        layoutMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        tileView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        layoutMain.addView(topBar);
        layoutMain.addView(tileView);
        
		setContentView(layoutMain);
		
		String booth = "";
		
		if(requestInfo != null)
		{
			booth = (String)requestInfo.getExtras().get("booth");
		}

		// The task holds only a weak reference, so it does not keep this activity reachable after
		// it finishes; the booth id from the request is passed along so the loaded result can name
		// a booth to focus on.
		new MapAsyncTask(new WeakReference<>(this), module, module.getFeedUrl(), module.getFeedFormat(), new CacheSettings(module.getCacheId(), module.getCacheTime()), booth).execute();
    }
	
	/**
	 * Holds the popover currently shown, so createPopover can dismiss it before it opens another
	 * one.
	 */
	private AlertDialog dialog;
    private TileView tileView;
    private Module module;
    /**
     * Last config handed to callBack; only set when it has at least one exhibitor.
     */
    ExhibitionConfig config;
    
    @Override
    public void finish()
    {
    	super.finish();
    	// No enter animation; the closing map slides out toward the bottom.
    	overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }
    
    /**
     * Builds the action list in a fixed order: details (2), add or remove favourite (3 or 4,
     * chosen from the stored bookmark), mark or unmark visited (5 or 6), and cancel (1); a null
     * exhibitor shows nothing.
     */
    private void createPopover(final Exhibitor exhibitor)
	{
    	if(exhibitor != null)
    	{
			final List<ActionButtonInfo> buttonItems = new ArrayList<ActionButtonInfo>();

			String details = ConfigHelper.localize("button_information_message");

			ActionButtonInfo detailsInfo = new ActionButtonInfo(this, exhibitor, details, 2);
			buttonItems.add(detailsInfo);

			if (BookmarkHelper.isBookmarked(exhibitor.getStory(), exhibitor.getModule(), BookmarkType.bookmark))
			{
				String removeFav = ConfigHelper.localize("button_un_bookmark_message");
				ActionButtonInfo infoFavRemove = new ActionButtonInfo(this, exhibitor, removeFav, 4);
				buttonItems.add(infoFavRemove);
			}
			else
			{
				String addFav = ConfigHelper.localize("button_bookmark_message") + " (\u2605)";
				ActionButtonInfo infoFavAdd = new ActionButtonInfo(this, exhibitor, addFav, 3);
				buttonItems.add(infoFavAdd);
			}

			if (BookmarkHelper.isBookmarked(exhibitor.getStory(), exhibitor.getModule(), BookmarkType.booth_visited))
			{
				String removeVisit = ConfigHelper.localize("button_un_visit_message");
				ActionButtonInfo infoVisitRemove = new ActionButtonInfo(this, exhibitor, removeVisit, 6);
				buttonItems.add(infoVisitRemove);
			}
			else
			{
				String addVisit = ConfigHelper.localize("visited_message") + " (\u2713)";
				ActionButtonInfo infoVisitAdd = new ActionButtonInfo(this, exhibitor, addVisit, 5);
				buttonItems.add(infoVisitAdd);
			}

			String cancel = ConfigHelper.localize("button_cancel_message");
			ActionButtonInfo infoCancel = new ActionButtonInfo(this, exhibitor, cancel, 1);
			buttonItems.add(infoCancel);

			// Only one popover is kept open; the earlier one is dismissed and dropped before the
			// new one is built.
			if (dialog != null)
			{
				dialog.dismiss();
				dialog = null;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(exhibitor.getBoothTitle());
			builder.setSingleChoiceItems(new ActionButtonAdapter(this, android.R.layout.select_dialog_item, buttonItems), -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, final int index)
				{
					// The tapped index maps straight into buttonItems because the adapter is built
					// from the same list in the same order; the dialog closes before the action
					// runs.
					ActionButtonInfo button = buttonItems.get(index);
					dialog.dismiss();
					handleAction(button);
				};
			});

			dialog = builder.create();
			dialog.show();
    	}
	}
	
	 /**
	  * Overlay and hot spots are added only when the config has exhibitors, but the booth focus
	  * below runs either way; the overlay starts at the TileView's current scale so it matches the
	  * tiles at once.
	  */
	 public void callBack(Module module, ExhibitionConfig config, Exhibitor booth) 
	 {
		 if(config.getExhibitors() != null && config.getExhibitors().size() > 0)
		 {
			 this.config = config;
			 CustomMapView mapLevelOne = new CustomMapView(this, config, 1);
			 mapLevelOne.setMapScale(tileView.getScale());
			 tileView.addScalingViewGroup(mapLevelOne);
			 
			 int mapW = MapUtil.getInt(module, "mapW", 0);
			 int mapH = MapUtil.getInt(module, "mapH", 0);
			 // Each exhibitor path is clipped to the whole map rectangle, e.g. 0..4000 by 0..3000
			 // for a 4000 by 3000 map.
			 Region region = new Region(0, 0, mapW, mapH);
			 
			 for(Exhibitor exhibitor : config.getExhibitors())
			 {
				 HotSpot hotSpot = new HotSpot();
				 hotSpot.setTag(this);
				 hotSpot.setPath(exhibitor.getPath(), region);
				 hotSpot.setHotSpotTapListener( new HotSpot.HotSpotTapListener() 
					{
						@Override
						public void onHotSpotTap(HotSpot hotspot, int x, int y) 
						{
							// Tap coordinates are divided by the current scale to get map
							// coordinates, and the exhibitor is found by location rather than by
							// which hot spot fired, e.g. a tap at (300, 150) at scale 0.5 looks up
							// (600, 300).
							Exhibitor selectedExhibitor = config.locate(Math.round(x/tileView.getScale()), Math.round(y/tileView.getScale()));
							createPopover(selectedExhibitor);
						}
						
					});
				 tileView.addHotSpot(hotSpot);
	        }
			 
		 }
		 
		 if(booth != null)
		 {
			 // The booth's size is compared with fractions of the view's size to choose a zoom:
			 // three quarters of the view or more gives 0.5, over half gives 1, over a quarter
			 // gives 1.5, anything smaller gives 2.
			 int boothWidth = booth.getRight() - booth.getLeft();
			 int boothHeight = booth.getBottom() - booth.getTop();
			 
			 float midX = (booth.getLeft() + booth.getRight())/2.0f;
			 float midY = (booth.getTop() + booth.getBottom())/2.0f;
			 
			 int scale1Width = tileView.getWidth()/2;
			 int scale1Height = tileView.getHeight()/2;
			 
			 int scale3QWidth = (int)(tileView.getWidth()*0.75);
			 int scale3QHeight = (int)(tileView.getHeight()*0.75);
			 // One third of the three-quarter size, i.e. a quarter of the view; for a 1000 by 800
			 // view the limits are 750x600, 500x400 and 250x200, so a booth 300 wide and 100 high
			 // is zoomed to 1.5.
			 int scale1QWidth = (int)(scale3QWidth/3);
			 int scale1QHeight = (int)(scale3QHeight/3);
			 
			 // Zoom, centring and the marker are skipped when the booth midpoint is negative, but
			 // the popover below still opens.
			 if(midX >= 0 && midY >= 0)
			 {
				
				 if(boothWidth >= scale3QWidth || boothHeight >= scale3QHeight)
				 {
					 tileView.setScale(0.5f);
				 }
				 else if(boothWidth > scale1Width || boothHeight > scale1Height)
				 {
					 
					 tileView.setScale(1);
				 }
				 else if(boothWidth > scale1QWidth || boothHeight > scale1QHeight)
				 {
					 tileView.setScale(1.5f);
				 }
				 else 
				 {
					 tileView.setScale(2);
				 }
				 
				 tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT);
				 tileView.scrollToAndCenter(midX, midY);
	        	 View marker = new View(this);
	        	 // Up to and including Lollipop the Resources.getDrawable and
	        	 // setBackgroundDrawable calls are used; later versions use Context.getDrawable
	        	 // and setBackground.
	        	 if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
	        	 {
	        		 Drawable drawable = Session.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.map_marker_512);
	    			 marker.setBackgroundDrawable(drawable);
	        	 }
    			 else
    			 {
    				 Drawable drawable = Session.getInstance().getApplicationContext().getDrawable(R.drawable.map_marker_512);
	        		 marker.setBackground(drawable);
    			 }
	        	 
	        	 ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(100, 100);
				 marker.setLayoutParams(params);
	        	 // The anchor offsets of -0.5 and -1.0 move the 100x100 marker left by half its
	        	 // width and up by its full height, so its bottom centre sits on the booth's
	        	 // midpoint.
	        	 tileView.addMarker( marker , midX, midY, -0.5f, -1.0f );
			 }
			 
			 createPopover(booth);
		 }
	     
		 // Redraws the map and the overlay children after hot spots, scale and marker have
		 // changed.
		 tileView.invalidate();
		 invalidateScalingLayout();
	}
	
	private void handleAction(final ActionButtonInfo button)
	{
		// Cancel (1) and any other code have no case, so choosing them only closes the dialog.
		switch (button.getAction())
		{
			case 2:
				handleDetails(button.getExhibitor());
				break;
			case 3:
				handleAddFavorite(button.getExhibitor());
				break;
			case 4:
				handleRemoveFavorite(button.getExhibitor());
				break;
			case 5:
				handleVisited(button.getExhibitor());
				break;
			case 6:
				handleRemoveVisited(button.getExhibitor());
				break;
		}
	}
	
	private void handleDetails(final Exhibitor exhibitor)
	{
		// Marks the exhibitor's story as current and points its module's route at "mapdetails"
		// before the detail request is made.
		Session.getInstance().setCurrentStory(exhibitor.getIndex(), exhibitor.getStory());
		exhibitor.getModule().setRouteId("mapdetails");
		finish();
		// The detail request goes to the main activity, not to this one, which is already
		// finishing, and it is posted 1000 ms after finish is called.
		getHandler().postDelayed(new Runnable(){
			@Override
			public void run()
			{
				RequestProcessor.request(ABApplication.getMainActivity(), new RequestInfo(exhibitor.getModule(), SLNavigationLocation.detail));
			}
			
		}, 1000);
	}
	
    /**
     * Each bookmark handler follows the same steps: persist through BookmarkHelper, show a toast,
     * set the matching flag on the in-memory exhibitor, then redraw the overlay so the popover and
     * the map agree.
     */
    private void handleVisited(final Exhibitor exhibitor)
    {
    	BookmarkHelper.addBookmark(exhibitor.getStory(), exhibitor.getModule(), BookmarkType.booth_visited);
        NotificationHelper.shortToast("Marked as visited...");
        exhibitor.setVisited(true);
        invalidateScalingLayout();
    }
    
    private void handleRemoveVisited(final Exhibitor exhibitor)
    {
    	BookmarkHelper.removeBookmark(exhibitor.getStory(), exhibitor.getModule(), BookmarkType.booth_visited);
        NotificationHelper.shortToast("No longer marked as visited...");
        exhibitor.setVisited(false);
        invalidateScalingLayout();
    }
    
    private void handleAddFavorite(final Exhibitor exhibitor)
    {
    	BookmarkHelper.addBookmark(exhibitor.getStory(), exhibitor.getModule(), BookmarkType.bookmark);
        NotificationHelper.shortToast("Favorite added...");
        exhibitor.setBookmarked(true);
        invalidateScalingLayout();
    }
    
    private void handleRemoveFavorite(final Exhibitor exhibitor)
    {
    	BookmarkHelper.removeBookmark(exhibitor.getStory(), exhibitor.getModule(), BookmarkType.bookmark);
        NotificationHelper.shortToast("Favorite removed...");
        exhibitor.setBookmarked(false);
        invalidateScalingLayout();
    }
    
    /**
     * Sets the scaling layout to its current scale again, then invalidates each child over its
     * full bounds, so overlay views redraw after exhibitor flags change.
     */
    private void invalidateScalingLayout()
    {
    	 if(tileView!= null && tileView.getScalingLayout() != null)
    	 {
    		 tileView.getScalingLayout().setScale(tileView.getScalingLayout().getScale());
	         
	         if(tileView.getScalingLayout().getChildCount() > 0)
	         {
	         	for(int i = 0; i < tileView.getScalingLayout().getChildCount(); i++)
	         	{
	         		View child = tileView.getScalingLayout().getChildAt(i);
	         		child.invalidate(0, 0, child.getWidth(), child.getHeight());
	         	}
	         }
    	 }
    }
    
	public LinearLayout getTitleView(Context context, String title)
    {
		// 20 dp is turned into pixels for the current screen density, with half of it as bottom
		// padding, e.g. density 2.0 gives 40 px and 20 px.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
		int bottomPadding = padding/2;
        TextView titleText = new TextView(context);
        // Zero width with weight 1 lets the title take all the width left by the two icons.
        titleText.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        titleText.setGravity(Gravity.CENTER);
		titleText.setPadding(0, padding, 0, bottomPadding);
        titleText.setText(title);
        titleText.setTag("titleText");
        titleText.setTextColor(context.getResources().getColor(R.color.u_blue_darker));
        // Scales the TextView's default pixel size by 1.2.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleText.getTextSize() * 1.2f);
        
        ImageView buttonClose = new ImageView(context);
        buttonClose.setTag("cancel");
        buttonClose.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        buttonClose.setPadding(padding, padding, padding, bottomPadding);
        buttonClose.setImageDrawable(context.getResources().getDrawable(R.drawable.custom_x));
        buttonClose.setColorFilter(context.getResources().getColor(R.color.u_blue_darker));
        buttonClose.setScaleX(0.75f);
        buttonClose.setScaleY(0.75f);
        buttonClose.setBackground(null);
        buttonClose.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View view) 
        	{
        		finish();
        	}
        });
        
        // An invisible copy of the close icon with the same padding and scale keeps its space on
        // the right, balancing the close button so the title stays centred.
        ImageView image2 = new ImageView(context);
        image2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        image2.setPadding(padding, padding, padding, bottomPadding);
        image2.setImageDrawable(context.getResources().getDrawable(R.drawable.custom_x));
        image2.setScaleX(0.75f);
        image2.setScaleY(0.75f);
        image2.setVisibility(View.INVISIBLE);
 
        LinearLayout titleBar = new LinearLayout(context);
        titleBar.addView(buttonClose);
        titleBar.addView(titleText);
        titleBar.addView(image2);
        titleBar.setGravity(Gravity.CENTER);
        return titleBar;
    }

    /**
     * Supplies tile bitmaps from the app's local image cache instead of loading them itself, using
     * the file pattern set on each detail level.
     */
    private class BitmapProviderCache implements BitmapProvider 
    {
        private final BitmapFactory.Options OPTIONS;
        
        BitmapProviderCache() 
        {
            OPTIONS = new BitmapFactory.Options();
            OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;

        }

        @Override
        public Bitmap getBitmap( final Tile tile, final Context context ) 
        {
        	Bitmap bmp = null;
        	Object object = tile.getData();
        	if(object instanceof String)
        	{
        		// get the unformatted filename from the tiles data
        		String unformattedFileName = (String) tile.getData();
        		// Locale.US keeps the column and row digits in ASCII no matter what the device
        		// locale is; the column fills the first placeholder and the row the second.
        		String formattedFileName = String.format(Locale.US, unformattedFileName, tile.getColumn(), tile.getRow());
        		// look up the tile image in the local image cache
        		bmp = ImageStatic.getInstance().getImage(formattedFileName);
        	}
        	
            // Stays null when the tile's data is not a String; otherwise it is whatever
            // ImageStatic returns for the formatted name.
            return bmp;
        }
    }
}
