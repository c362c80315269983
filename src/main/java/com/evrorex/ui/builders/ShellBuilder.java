/*
 * Sets up a shell screen, which is a dual-pane activity with a shell navigation fragment, and
 * fills that shell as either a grid or a sticky-header list, with both backed by ShellAdapter.
 * build chooses the grid or list navigation layout from the module, adds the fragment, and can
 * open a home detail module beside it. executeShellBuilder fills in the views that those layouts
 * inflate. It builds the header, populates the grid or list, and applies the module's background.
 * Both paths read the shared configuration through the Session singleton and find views on the
 * activity by id, so population only works once the matching layout is present.
 */
package com.evrorex.ui.builders;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.ShellAdapter;
import com.evrorex.ui.ads.AdEventListener;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.GenericShellNavigationFragment;
import com.evrorex.ui.framework.ImageNames;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.AdHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.OverscrollAnimationHelper;
import com.evrorex.ui.views.ShellGridView;

import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ShellBuilder implements ImageNames {



	// *************************************************************************
	// Public Methods
	// *************************************************************************
	public static void build ( final BaseActivity 	baseActivity, 		final RequestInfo requestInfo ) {
		// The module may be null. In that case the list layout is used and no home detail module
		// is looked up.
		final Module module = requestInfo.getModule();

		boolean grid = false;

		if ( module != null && module.isShellGridView() )
			grid = true;

		final boolean isGridView = grid;

		// The dual-pane layout is inflated only when no navigation fragment exists yet, so an
		// activity that already shows one keeps its current layout.
		if ( FragmentHelper.getNavigationFragment( baseActivity ) == null )
			baseActivity.setContentView( R.layout.dualpane );

		// Fragment setup is posted to the activity handler instead of running inline, so it runs
		// after the content view set above.
		baseActivity.getHandler().post(new Runnable() {
			public void run() {
				GenericNavigationFragment navigationFragment = new GenericShellNavigationFragment();
				navigationFragment.init( module, requestInfo.getNavLocation(), isGridView ? R.layout.shell_grid_navigation : R.layout.shell_list_navigation );

				Module detailModule = null;
				String homeViewRouteId = null;

				// The home detail screen is named by the "homeViewRouteId" entry in the module's
				// generic dictionary, resolved through Session by route id.
				if ( module != null && module.getGenericDictionary() != null )
					homeViewRouteId = (String) module.getGenericDictionary().get( "homeViewRouteId" );

				if ( ConvertHelper.isEmpty(homeViewRouteId) == false )
					detailModule = Session.getInstance().getModuleByRouteId( homeViewRouteId );

				FragmentHelper.addNavigationFragment( baseActivity, navigationFragment );

				// A request that carries a video URI routes the home module to the video detail
				// screen. Otherwise the home module gets a normal detail fragment tied to the new
				// navigation fragment.
				if ( detailModule != null ) {
					if ( requestInfo.getVideoUri() != null ) {
						VideoDetailBuilder.getInstance().routeTo( baseActivity, detailModule, requestInfo.getVideoUri() );
					} else {
						DetailFragmentBuilder.build( baseActivity, detailModule, navigationFragment );
					}
				}
			}
		});
	}


	/**
	 * Does nothing for a null module. The header is queued on the UI thread, while grid or list
	 * population and the background run straight away on the calling thread.
	 */
	public static void executeShellBuilder ( final BaseActivity baseActivity, final Module module, GenericDetailFragment fragment ) {
		if ( module != null ) {
			baseActivity.runOnUiThread(new Runnable() {
				public void run() {
					HeaderBuilder.build( baseActivity, module, SLNavigationLocation.unknown, module.getTabTitle() );
				}
			});

			boolean grid = module.isShellGridView();

			if ( grid )
				populateShellGrid( baseActivity, module, fragment );
			else
				populateShellList( baseActivity, module, fragment );

			applyBackground(baseActivity, module);
		}
	}


	// *************************************************************************
	// Private Methods
	// *************************************************************************
	private static void populateShellGrid (final BaseActivity baseActivity, 		final Module module, 		GenericDetailFragment fragment ) {
		ShellGridView mGridView = (ShellGridView) baseActivity.findViewById( R.id.shell_GridView );

		// A grid size of zero or less falls back to three columns. For example, 0 gives 3 and 4
		// gives 4.
		mGridView.setNumColumns( (module.getGridSize() > 0) ? module.getGridSize() : 3 );
		// The grid view is handed to the adapter here, while the list path passes null instead.
		ShellAdapter shellAdapter = new ShellAdapter( baseActivity, module, mGridView, fragment );
		mGridView.setAdapter( shellAdapter );

	}


	private static void populateShellList (final BaseActivity baseActivity, 		final Module module, 		final GenericDetailFragment fragment ) {
		Settings settings = Session.getInstance().getConfig().getSettings();
		StickyListHeadersListView stickyListHeadersListView = (StickyListHeadersListView) baseActivity.findViewById( R.id.shell_sticky_header_list );

		OverscrollAnimationHelper.addOverScrollEffect( stickyListHeadersListView.getWrappedList() );
		ShellAdapter shellAdapter = new ShellAdapter( baseActivity, module, null, fragment );

		// An ad footer is added only when "shellAdZone" is present and non-empty and AdHelper
		// finds a zone for that key.
		if ( module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("shellAdZone") )
		{
			String zoneKey = module.getGenericDictionary().get( "shellAdZone" );

			if ( zoneKey != null && zoneKey.length() > 0 )
			{
				AdZone adZone = AdHelper.getInstance().findAdZoneByKey( zoneKey );

				if ( adZone != null )
				{
					final LinearLayout adContainer= new LinearLayout( baseActivity );
					AbsListView.LayoutParams params = new AbsListView.LayoutParams( AbsListView.LayoutParams.FILL_PARENT,
							AbsListView.LayoutParams.WRAP_CONTENT );
					adContainer.setLayoutParams( params );
					adContainer.setGravity( android.view.Gravity.CENTER );
					// The container starts hidden. onLoad shows it and logs an impression, and
					// onFailure hides it again.
					adContainer.setVisibility( View.GONE );
					adContainer.setBackgroundColor( Color.TRANSPARENT );

					// An ad is requested only for an enabled zone. The footer is still added for a
					// disabled zone but stays hidden.
					if ( adContainer.getTag() == null && adZone.isEnabled() )
						AdHelper.getInstance().build( baseActivity, adZone, adContainer, new AdEventListener() {
							@Override public void onLoad( BaseActivity baseActivity, CompactMap<String, String> meta, boolean canClose ) {
								adContainer.setVisibility( View.VISIBLE );
								AdHelper.getInstance().logAdImpression( baseActivity, meta );
							}

							@Override public void onFailure( BaseActivity baseActivity, CompactMap<String, String> meta ) {
								adContainer.setVisibility( View.GONE );
							}
							@Override public void onAction( BaseActivity baseActivity, CompactMap<String, String> meta ) {
								AdHelper.getInstance().logAdClicked( baseActivity, meta );
							}
							@Override public void onClose(BaseActivity baseActivity, CompactMap<String, String> meta) {
								// Closing the ad needs no handling here
							}
						} );



					// The footer is attached before the adapter is set below.
					stickyListHeadersListView.addFooterView( adContainer );
				}
			}
		}

		// When the logo bar color equals the shell background, for example both "#FFFFFF", a light
		// gray divider is used so rows stay visibly separated. Otherwise the divider takes the
		// logo bar color.
		if ( settings.getLogoBarColor().equals(settings.getShellBackgroundColor()) )
			stickyListHeadersListView.setDivider( new ColorDrawable(Color.LTGRAY) );
		else
			stickyListHeadersListView.setDivider( new ColorDrawable(ConvertHelper.hexToDecimal(settings.getLogoBarColor())) );

		stickyListHeadersListView.setDividerHeight( 1 );
		stickyListHeadersListView.setAdapter( shellAdapter );
	}



	/**
	 * Colors the shell_layout view and, if configured, sets a module background image over it.
	 */
	public static void applyBackground(final BaseActivity baseActivity, 		final Module module)
	{
		final View mView = baseActivity.findViewById(R.id.shell_layout);
		Settings settings = Session.getInstance().getConfig().getSettings();
		final CompactMap<String, String> genDic = module.getGenericDictionary();
		// When settings give no shell background color, -1 is used, which as an ARGB int is opaque
		// white.
		int backgroundColor = -1;

		if (settings != null && settings.getShellBackgroundColor() != null)
			backgroundColor = ConvertHelper.hexToDecimal(settings.getShellBackgroundColor());

		// Without a generic dictionary nothing is applied, not even the settings color.
		if (genDic != null)
		{
			if (mView != null)
			{
				// A module-level "backgroundColor" takes priority over the shell background color
				// from settings.
				if (ConvertHelper.isEmpty(genDic.get("backgroundColor")) == false)
				{
					final int bcgColor = ConvertHelper.hexToDecimal(genDic.get("backgroundColor").trim());
					mView.setBackgroundColor( bcgColor );
				}
				else
					mView.setBackgroundColor(backgroundColor);
			}

			if (ConvertHelper.isEmpty(genDic.get("moduleBackgroundImage")) == false)
			{
				// These entries are the template variables that TemplateParser substitutes into
				// the image name, fixing it to the Android portrait variant.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put( "DEVICE_SCREEN_KEY", "android" );
				map.put( "orientation", "portrait" );

				final String fileName = TemplateParser.getInstance().parse(genDic.get("moduleBackgroundImage").trim(), map);

				// The bitmap is loaded and set in a posted runnable, so it replaces the color set
				// above once it runs.
				baseActivity.getHandler().post(new Runnable() {
					public void run() {
						Bitmap bitmap = ImageStatic.getInstance().getOptimizedImage( fileName );
						BitmapDrawable drawable = new BitmapDrawable( null, bitmap );

						ViewCompat.setBackground( mView, drawable );
					}



				});
			}
		}
	}


}
