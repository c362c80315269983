/*
 * Turns server-defined templates into Android views for feed stories, and writes template-derived
 * fields back onto stories. Each template component has a frame in a design space 320 units wide.
 * getScale maps that space onto the parent's real width, less optional side paddings, and
 * getParamsFromTemplate turns frames into RelativeLayout sizes and margins with it. buildListRow
 * parses each component's data field against the story data and adds a label, an asynchronously
 * loaded image or a background frame to one row. buildGridItem picks one thumbnail URL per grid
 * cell. Sizing reads parent.getWidth(), which is zero before layout, so every size then comes out
 * as zero.
 */
package com.evrorex.ui.builders;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateComponentModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.SLTemplateOptionsModel;
import com.evrorex.service.config.transfer.enums.SLComponentType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.LoadImagesAsyncTask;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.GenericFeedListAdapter;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.views.ScaleImageView;
import com.evrorex.ui.views.SquareImageView;

import java.util.ArrayList;
import java.util.Map;

public class TemplateBuilder {
	
	/**
	 * Eagerly created shared instance; the protected constructor still allows subclasses, but
	 * callers in this code go through getInstance.
	 */
	private static TemplateBuilder instance = new TemplateBuilder();
	
	protected TemplateBuilder() {
		
	}
	
	public static TemplateBuilder getInstance() {
		return instance;
	}
	
	/**
	 * Shows a search feature only when the module's generic dictionary has a "feedSearchUrl" key.
	 * Otherwise it hides the search box, if the layout and box exist. A null template model passes
	 * null options to SearchBuilder rather than failing.
	 */
	void buildHeader(GenericFeedListAdapter genericFeedAdaptor, BaseActivity baseActivity, Module module, SLTemplateModel templateModel, LinearLayout searchLayout) {
		if (module.getGenericDictionary().containsKey("feedSearchUrl")){
			SearchBuilder.getInstance().build(genericFeedAdaptor, baseActivity, module, 
					templateModel == null ? null : templateModel.getOptions(), searchLayout);
		} else if (searchLayout != null){
			EditText searchEditText = (EditText) searchLayout.findViewById(R.id.genericfeed_searchBox);
			if (searchEditText != null){
				searchEditText.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Converts a component frame from 320-unit design space to pixels. With scale 2.0, a 100x50
	 * frame at (10,20) becomes a 200x100 view with left and top margins of 20 and 40. A null X or
	 * Y gives a zero margin, but a null width or height is unboxed directly.
	 */
	private LayoutParams getParamsFromTemplate(BaseActivity baseActivity, SLTemplateComponentModel tc, Module module, View parent, float additionalScale) {
		double wscale = getScale(baseActivity, module, parent, additionalScale);
		int w = (int) Math.round(tc.getFrameW() * wscale);
		int h = (int) Math.round(tc.getFrameH() * wscale);
		
		int x = (int) Math.round(tc.getFrameX() != null ? tc.getFrameX() * wscale : 0);
		int y = (int) Math.round(tc.getFrameY() != null ? tc.getFrameY() * wscale : 0);
		LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		params.leftMargin = x;
		params.topMargin = y;
		
		return params;
	}
	
	/**
	 * Builds the background layers for a component: at most one colour layer, then an optional
	 * image layer. Because LayerDrawable draws later entries on top, the image covers the colour.
	 */
	private ArrayList<Drawable> getBackgroundDrawablesFromTemplate(BaseActivity baseActivity, SLTemplateComponentModel tc, float scale) {
		ArrayList<Drawable> drawables = new ArrayList<Drawable>();
		
		Drawable bgColor = null;
		Drawable selectedBgColor = null;
		
		int color;
		if (tc.getBackgroundColor() != null && tc.getBackgroundColor().trim().length() > 0) {
			color = ConvertHelper.hexToDecimal(tc.getBackgroundColor());
			
			// The alpha string multiplies the colour's existing alpha instead of replacing it. For
			// example, alpha 255 with "0.5" gives Math.round(127.5) = 128. An unparsable string
			// falls back to 1, which leaves the colour unchanged.
			if (tc.getBackgroundColorAlpha() != null && tc.getBackgroundColorAlpha().trim().length() > 0){
				float alpha = ConvertHelper.stringToFloat(tc.getBackgroundColorAlpha(), 1f);
				color = Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
			}
			
			// Any non-null corner radius, even zero, switches to a GradientDrawable. The radius is
			// multiplied by the caller's density-adjusted scale.
			if (tc.getCornerRadius() != null) {
				bgColor = new GradientDrawable();
				((GradientDrawable) bgColor).setColor(color);
				((GradientDrawable) bgColor).setCornerRadius(ConvertHelper.doubleToFloat(tc.getCornerRadius() * scale, 0f));
			} else {
				bgColor = new ColorDrawable(color);
			}
		}
		
		if (tc.getSelectedBackgroundColor() != null && tc.getSelectedBackgroundColor().trim().length() > 0) {
			
			color = ConvertHelper.hexToDecimal(tc.getSelectedBackgroundColor());
			
			if (tc.getSelectedBackgroundColorAlpha() != null && tc.getSelectedBackgroundColorAlpha().trim().length() > 0){
				float alpha = ConvertHelper.stringToFloat(tc.getSelectedBackgroundColorAlpha(), 1f);
				color = Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
			}				
			
			if (tc.getCornerRadius() != null) {
				selectedBgColor = new GradientDrawable();
				((GradientDrawable) selectedBgColor).setColor(color);
				((GradientDrawable) selectedBgColor).setCornerRadius(ConvertHelper.doubleToFloat(tc.getCornerRadius() * scale, 0f));
			} else {
				selectedBgColor = new ColorDrawable(color);
			}
		}
		// Both colours present gives a normal colour plus a pressed colour. Only a selected colour
		// registers just the pressed state, so nothing is drawn while the view is not pressed.
		// Only a normal colour is added as a plain drawable.
		if (bgColor != null && selectedBgColor != null) {
			StateListDrawable d = new StateListDrawable();
			d.addState(new int[]{-android.R.attr.state_pressed}, bgColor);
			d.addState(new int[]{android.R.attr.state_pressed}, selectedBgColor);
			drawables.add(d);
		}
		
		else if (selectedBgColor != null) {
			StateListDrawable d = new StateListDrawable();
			d.addState(new int[]{android.R.attr.state_pressed}, selectedBgColor);
			drawables.add(d);
		}
		
		else if (bgColor != null) {
			drawables.add(bgColor);
		}
		
		
		
		// The image layer is also split into pressed and unpressed states. Both bitmaps are looked
		// up whenever a background image is set, including the selected one.
		if (tc.getBackgroundImage() != null) {
			
			Bitmap b1 = ImageStatic.getInstance().getImage(tc.getBackgroundImage());
			Bitmap b2 = ImageStatic.getInstance().getImage(tc.getSelectedBackgroundImage());
			Drawable bgInactive = new BitmapDrawable(baseActivity.getResources(), b1);
			Drawable bg  = new BitmapDrawable(baseActivity.getResources(), b2);
			StateListDrawable d = new StateListDrawable();
			d.addState(new int[]{-android.R.attr.state_pressed}, bgInactive);
			d.addState(new int[]{android.R.attr.state_pressed}, bg);
			drawables.add(d);
		}
	
		return drawables;
	}
	
	

	// Scale of the parent width (minus side paddings) relative to a 320-unit layout width
	private float getScale(BaseActivity baseActivity, Module module, View parent, float additionalScale) {
		int dW = parent.getWidth();
		int xPadding = 0;
		int yPadding = 0;
		
		if (FragmentHelper.isWidePortrait(baseActivity)) {
			Point paddings = ABApplication.getLeftRightPadding(module);
			xPadding = paddings.x;
			yPadding = paddings.y;
		}
		
		double iW = 320;
		// Side paddings are also in 320-unit design space, so they are scaled to pixels first.
		// With width 640 and paddings 10 and 10, padding = 20 * 640 / 320 = 40 px, and the scale
		// is (640 - 40) / 320 = 1.875, times additionalScale.
		int padding = (int) (((xPadding + yPadding) * 1f) * dW / iW);
		return (float) (((dW - padding) * 1f)/iW) * additionalScale;
	}
	
	
	/**
	 * Full-width list row; additionalScale 1 makes the row match the parent's width.
	 */
	public ViewGroup buildListRow(BaseActivity baseActivity, SLTemplateModel templateModel, FeedStoryModel story, Module module, View parent) {
		return buildListRow(baseActivity, templateModel, story, module, parent, 1.0f);
	}
	
	/**
	 * Creates a new RelativeLayout per call, with no view recycling. Components are added in
	 * template order, so later components draw over earlier ones where frames overlap.
	 */
	ViewGroup buildListRow(BaseActivity baseActivity, SLTemplateModel templateModel, FeedStoryModel story, Module module, View parent, float additionalScale) {
		ViewGroup layout = new RelativeLayout(baseActivity);
		layout.removeAllViews();
		layout.setDrawingCacheEnabled(false);
		layout.setPadding(0,0,0,0);

		layout.setBackground(null);

		// Any scale other than 1 wraps the row's width to its content instead of filling the
		// parent, for example when a row is shown at reduced size.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(additionalScale == 1f ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		layout.setFocusable(false);
		layout.setFocusableInTouchMode(false);
		
		// The feed is looked up by the story's feed id and passed to the parser; the lookup result
		// is not null-checked here.
		SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(story.getFeedId());
		Display display = baseActivity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		// Dividing by scaledDensity gives a value that LabelBuilder and the corner radii treat as
		// already density-scaled. Font sizes use the same value shrunk by a further 5%.
		float scale = getScale(baseActivity, module, parent, additionalScale);
		scale = scale / metrics.scaledDensity;
		
		float fontScale = getScale(baseActivity,module, parent, additionalScale);
		fontScale = 0.95f * fontScale / metrics.scaledDensity;
		
		if (templateModel != null) {
			for (SLTemplateComponentModel templateComponentModel : templateModel.getListComponents()) {
				// Each component gets a fresh copy of the story data, so nothing the parser does
				// to the map carries over to the next component.
				Map<String, Object> map = new CompactMap<String, Object>();
				if (story.getData() != null) {
					map.putAll(story.getData());	
				}
				// Parsed output is treated as HTML, and only its plain text is kept, with tags
				// removed and entities decoded.
				String data = Html.fromHtml(TemplateParser.getInstance().parse(feed, templateModel, templateComponentModel.getDataField(), map)).toString();
				
				int lineCount = 1;
				
				switch (templateComponentModel.getComponentType()) {
				
				case Label: {
						TextView textView = LabelBuilder.getInstance().getTextView(baseActivity, templateComponentModel, fontScale);
						
						LayoutParams params1 = getParamsFromTemplate(baseActivity, templateComponentModel, module, parent, additionalScale);
						
						ArrayList<Drawable> bgDrawables = getBackgroundDrawablesFromTemplate(baseActivity, templateComponentModel, scale);
						if (bgDrawables != null && bgDrawables.size() > 0) {
							LayerDrawable layerDrawable = new LayerDrawable(bgDrawables.toArray(new Drawable[bgDrawables.size()]));
							textView.setBackground(layerDrawable);
						}
						
						int horizontalAlign;
						// Unknown or unlisted alignments fall back to start (horizontal) and top
						// (vertical).
						switch (templateComponentModel.getAlignX()) {
							case unknown:
							default:	horizontalAlign = Gravity.START;		break;
							case left:	horizontalAlign = Gravity.START;		break;
							case center:horizontalAlign = Gravity.CENTER_HORIZONTAL;	break;
							case right:	horizontalAlign = Gravity.END;	break;
						}
						
						int verticalAlign;
						switch (templateComponentModel.getAlignY()) {
							case unknown:
							default:	verticalAlign = Gravity.TOP;		break;
							case top:	verticalAlign = Gravity.TOP;		break;
							case middle:verticalAlign = Gravity.CENTER_VERTICAL;		break;
							case bottom:verticalAlign = Gravity.BOTTOM;		break;
						}
						
						textView.setGravity(horizontalAlign | verticalAlign);
						textView.setText(data);
						// params1 is the same object the view is attached with, so the height
						// change below still applies to this label.
						layout.addView(textView, params1);
						
						Typeface typeface = ABActivity.getTypeFace();
						if(typeface != null) {
							textView.setTypeface(typeface);
						}
						
						textView.setPadding(0, 0, 0, 0);
						
						// Fits as many whole lines as the frame height allows, with at least one.
						// A 100 px frame with 30 px text gives floor(3.33) = 3 lines, ending in an
						// ellipsis.
						lineCount = (int) Math.max(1, Math.floor(params1.height / textView.getTextSize()));
						textView.setMaxLines(lineCount);
						textView.setEllipsize(TextUtils.TruncateAt.END);
						
						double wscale = getScale(baseActivity, module, parent, additionalScale);
						// Adds 4 design units of height per line to make room for line spacing.
						// With 3 lines and scale 2.0, the 100 px height grows to 124.
						params1.height = (int) (params1.height + lineCount * wscale * 4);
						
					}
					
					break;
					
				// The image sits inside a LinearLayout container so the container keeps the
				// frame's size and position while the scaled image fits within it.
				case RemoteImage: {		
						
						RelativeLayout.LayoutParams layoutParamsForLayout = getParamsFromTemplate(baseActivity, templateComponentModel, module, parent, additionalScale);
						
						int width = layoutParamsForLayout.width;
						int height = layoutParamsForLayout.height;
						ScaleImageView imageView = new ScaleImageView(baseActivity);
						imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						imageView.setAdjustViewBounds(true);
						
						
						LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(width,height);
						LinearLayout imageContainer = new LinearLayout(baseActivity);
						imageContainer.addView(imageView, imageViewLayoutParams);
						layout.addView(imageContainer,layoutParamsForLayout);
						
						// Unlike labels, the image's corner radius uses the plain layout scale,
						// without the density division.
						int cornerRadius = templateComponentModel.getCornerRadius() != null ? (int) Math.round(templateComponentModel.getCornerRadius()*getScale(baseActivity, module, parent, additionalScale)) : 0;
						// Loads the image from the parsed data string asynchronously; the row is
						// returned before the image appears.
						new LoadImagesAsyncTask(baseActivity, imageView, 0, cornerRadius, false).execute(new String[]{data});
						
					}
					break;
					
				// A section frame sizes the whole row, and its drawables become the row's own
				// background rather than a child's.
				case SectionFrame: {	
						RelativeLayout.LayoutParams lp = getParamsFromTemplate(baseActivity, templateComponentModel, module, parent, additionalScale);
						layout.getLayoutParams().width = additionalScale == 1f ? LayoutParams.MATCH_PARENT : lp.width;
						layout.getLayoutParams().height = lp.height;
						
						View backLayout = new View(baseActivity);
						
						int xPadding = 0;
						int yPadding = 0;
						if (FragmentHelper.isWidePortrait(baseActivity)) {
							Point paddings = ABApplication.getLeftRightPadding(module);
							xPadding = paddings.x;
							yPadding = paddings.y;
						}
						
						// Converts the side paddings from design units to pixels. With a 640 px
						// parent and padding 10, lpd = 640 * 10 / 320 = 20 px.
						int lpd = Math.round((parent.getWidth() * xPadding * 1f * additionalScale / 320));
						int rpd = Math.round((parent.getWidth() * yPadding * 1f * additionalScale / 320));
						
						if (additionalScale == 1f)
							backLayout.setLayoutParams(new RelativeLayout.LayoutParams(lp.width - lpd - rpd, lp.height));
						else
							backLayout.setLayoutParams(new RelativeLayout.LayoutParams(lp.width - lpd - rpd, lp.height));
						
						backLayout.setLeft(lpd);
						// Row padding keeps components added later inside the padded area.
						layout.setPadding(lpd, 0, rpd, 0);
						layout.addView(backLayout);
						
						ArrayList<Drawable> drawables = getBackgroundDrawablesFromTemplate(baseActivity, templateComponentModel, scale);
						LayerDrawable layerDrawable = new LayerDrawable(drawables.toArray(new Drawable[drawables.size()]));
						
						layout.setBackground(layerDrawable);
					}
					break;
					
				default:
					
					break;
				}
				
			}	
		}
		
		return layout;
	}
	
	/**
	 * Builds the thumbnail view for a grid cell. The returned view is the SquareImageView itself.
	 */
	public View buildGridItem(BaseActivity baseActivity, SLTemplateModel templateModel, FeedStoryModel story) {
		LinearLayout linearLayout = new LinearLayout(baseActivity);
		linearLayout.setBackground(new ColorDrawable(ConvertHelper.hexToDecimal("CCCCCC")));
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linearLayout.setLayoutParams(lp);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		SquareImageView imageView = new SquareImageView(baseActivity);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setLayoutParams(lp);
		
		SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(story.getFeedId());
		CompactMap<String, Object> map = new CompactMap<String, Object>();
		if (story.getData() != null) {
			map.putAll(story.getData());	
		}
		
		String thumbUrl = "";
		
		// Prefers the template's gridThumbUrl option. Its parsed result is used without the HTML
		// decoding that component data gets.
		if (!ConvertHelper.isEmpty(templateModel.getOptions().getGridThumbUrl())) {
			String data = TemplateParser.getInstance().parse(feed, templateModel, templateModel.getOptions().getGridThumbUrl(), map); 
			if (!ConvertHelper.isEmpty(data)) {
				thumbUrl = data;
			}
		}
		
		// Fallback: uses the first RemoteImage or LocalImage component whose parsed data is not
		// empty. If none matches, an empty URL is handed to the loader.
		if (ConvertHelper.isEmpty(thumbUrl))
			for (SLTemplateComponentModel tc : templateModel.getListComponents()) {
				if (tc.getComponentType() == SLComponentType.RemoteImage || tc.getComponentType() == SLComponentType.LocalImage) {
					String data = Html.fromHtml(TemplateParser.getInstance().parse(feed, templateModel, tc.getDataField(), map)).toString();
					if (!ConvertHelper.isEmpty(data)) {
						thumbUrl = data;
						break;
					}
				}
			}
		
		new LoadImagesAsyncTask(baseActivity, imageView, 0, 0, false).execute(new String[]{thumbUrl});
		
		return imageView;
	}
	
	/**
	 * Derives summary fields from the template's options and stores them on the story, for example
	 * for search and detail screens. It does nothing when either argument is null.
	 */
	public void fillStory(FeedStoryModel story, SLTemplateModel templateModel) {

		if (story == null || templateModel == null) {
			return;
		}
		
		Map<String, Object> storyData = story.getData();
		SLTemplateOptionsModel template = templateModel.getOptions();
		TemplateParser parser = TemplateParser.getInstance();
		// Removes keys listed as template variables from the story's own data map, not a copy.
		// Those entries are gone for every later reader, and the parser cannot see them.
		for(String key : story.getTemplateVariables().keySet()) {
			storyData.remove(key);
		}

		// The title is set every time, even when the title field is empty. Every other field is
		// set only when its template field is not empty, so the story keeps its existing value
		// otherwise.
		story.setTitle(parser.quickParse(template.getTitleField(), storyData));

		if (!ConvertHelper.isEmpty(template.getSearchField1()))
			story.setSearchField1(parser.quickParse(template.getSearchField1(), storyData));

		if (!ConvertHelper.isEmpty(template.getSearchField2()))
			story.setSearchField2(parser.quickParse(template.getSearchField2(), storyData));

		if (!ConvertHelper.isEmpty(template.getSearchField3()))
			story.setSearchField3(parser.quickParse(template.getSearchField3(), storyData));

		if (!ConvertHelper.isEmpty(template.getSearchField4()))
			story.setSearchField4(parser.quickParse(template.getSearchField4(), storyData));

		if (!ConvertHelper.isEmpty(template.getSearchField5()))
			story.setSearchField5(parser.quickParse(template.getSearchField5(), storyData));


		if (!ConvertHelper.isEmpty(template.getListAction()))
			story.setListAction(parser.quickParse(template.getListAction(), storyData));

		if (!ConvertHelper.isEmpty(template.getGridThumbUrl()))
			story.setGridThumbUrl(parser.quickParse(template.getGridThumbUrl(), storyData));

		if (!ConvertHelper.isEmpty(template.getDetailPicUrl()))
			story.setDetailPicUrl(parser.quickParse(template.getDetailPicUrl(), storyData));

		if (!ConvertHelper.isEmpty(template.getDetailPicTitle()))
			story.setDetailPicTitle(parser.quickParse(template.getDetailPicTitle(), storyData));

		if (!ConvertHelper.isEmpty(template.getDetailPicDescription()))
			story.setDetailPicDescription(parser.quickParse(template.getDetailPicDescription(), storyData));

		if (!ConvertHelper.isEmpty(template.getIdentifier()))
			story.setIdentifier(parser.quickParse(template.getIdentifier(), storyData));

		// The content type is copied as is; it is not parsed against the story data.
		if (!ConvertHelper.isEmpty(template.getContentType()))
			story.setContentType(template.getContentType());

		if (!ConvertHelper.isEmpty(template.getDetailWebUrl())) {
			String url = parser.quickParse(template.getDetailWebUrl(), storyData);
			// Decodes HTML entities in the parsed URL, e.g. "&amp;" becomes "&".
			url = Html.fromHtml(url).toString();
			story.setDetailWebUrl(url);
		}
	}
}
