/*
 * Builds the shell screen's rows, either as a categorized list or as a grid of icons, from the
 * visible sub-modules of one shell module. The constructor keeps only the tab-bar sub-modules that
 * AuthHelper allows to be seen. In list mode it fills in missing categories, groups modules by
 * category and reorders them, so item positions follow category order and the count includes one
 * header per category. getCategoryView builds the headers and getListItemView builds each row or
 * cell: a template row, or an inflated layout with click handling routed through AuthHelper, then
 * title, icon and size. Grid cells get either a tinted icon over a drawn, shaped background or, in
 * custom grids, the configured icon untinted.
 */
package com.evrorex.ui.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.auth.AuthHelper;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.ShellType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.LabelBuilder;
import com.evrorex.ui.builders.TemplateBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.OverscrollAnimationHelper;
import com.evrorex.ui.views.ABWebViewClient;
import com.evrorex.ui.views.ColorFilterStateDrawable;
import com.evrorex.ui.views.ShellGridView;
import com.evrorex.ui.views.ShellGridViewItemLayout;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The Class ShellAdapter.
 */
public class ShellAdapter extends CategorizedAdapter {
    /**
     * The is categories enabled.
     */
    private boolean isCategoriesEnabled = false;
    /**
     * The categories.
     */
    private ArrayList<String> categories = new ArrayList<String>();
    /**
     * The grouped modules.
     */
    private List<List<Module>> groupedModules = new ArrayList<List<Module>>();
    /**
     * The list size.
     */
    private int listSize = 0;

    /**
     * Column count taken from the module; getListItemView replaces 0 with 3 in this field, so the
     * default sticks for later calls.
     */
    private int gridSize = 1;

    /**
     * From module.isShellGridView(); picks the layout, the sizing rules and whether the
     * constructor builds categories at all.
     */
    private boolean isGridView = false;

    /**
     * True for the customgrid shell type; together with a sub-module's gridIcon entry it selects
     * the untinted icon path in getListItemView.
     */
    private boolean isCustomGridView = false;

    /**
     * Filtered sub-modules; in list mode this is replaced by the category-ordered list, so
     * positions line up with groupedModules.
     */
    private List<Module> subModules;

    /**
     * The shell grid.
     */
    private ShellGridView shellGrid;

    /**
     * Instantiates a new shell adapter.
     *
     * @param baseActivity the base activity
     * @param module       the module
     */
    public ShellAdapter(BaseActivity baseActivity, Module module, ShellGridView shellGrid, GenericDetailFragment genericDetailFragment) {
        // The base class stores the activity, the module and the fragment, and the code below
        // reads them from there.
        super(baseActivity, module, genericDetailFragment);
        // Done before anything else, so every later step works only on visible tab-bar modules.
        this.subModules = populateSubModules(module);
        this.isGridView = module.isShellGridView();
        this.isCustomGridView = module.getShellType() == ShellType.customgrid;
        this.gridSize = this.module.getGridSize();
        this.shellGrid = shellGrid;
        // Starts empty, so a leading module without a category gets "" and each later one without
        // a category inherits the category of the module before it.
        String lastShellCategory = "";
        // Grid mode skips categories entirely: categories and groupedModules stay empty and
        // subModules keeps its filtered order.
        if (!isGridView) {
            for (Module subModule : subModules) {
                if (subModule.getShellCategory() == null)
                    subModule.setShellCategory(lastShellCategory);
                if (subModule.getShellCategory() != null) {
                    lastShellCategory = subModule.getShellCategory();
                    isCategoriesEnabled = true;
                    // Categories are kept in first-seen order with no duplicates; this order
                    // drives both the headers and the reordered module list.
                    if (!categories.contains(subModule.getShellCategory()))
                        categories.add(subModule.getShellCategory());
                }
            }
            // Modules are regrouped by category, for example m1:A, m2:B, m3:A gives categories [A,
            // B], arranged [m1, m3, m2] and groups [[m1, m3], [m2]].
            ArrayList<Module> arrangedModules = new ArrayList<Module>();
            for (String cat : categories) {
                List<Module> categorizedModules = new ArrayList<Module>();
                for (Module subModule : subModules) {
                    if (subModule.getShellCategory() != null && subModule.getShellCategory().equals(cat)) {
                        categorizedModules.add(subModule);
                        arrangedModules.add(subModule);
                    }
                }
                groupedModules.add(categorizedModules);
            }
            this.subModules = arrangedModules;
        }
        // With categories each header takes a list slot as well, so 3 modules in 2 categories give
        // a count of 5.
        listSize = isCategoriesEnabled ? subModules.size() + categories.size() : subModules.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return listSize;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Module getItem(int position) {
        // Indexes the arranged sub-module list directly; getListItemView passes its itemPosition
        // here.
        return subModules.get(position);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are only stable while the list is unchanged.
        return position;
    }

    @Override
    public boolean isCategoriesEnabled() {
        return isCategoriesEnabled;
    }

    @Override
    public int itemsInSection(int catIndex) {
        // Size of one category group; groupedModules is only filled in list mode.
        return groupedModules.get(catIndex).size();
    }

    /**
     * Gets the category view.
     *
     * @param convertView the convert view
     * @param catPosition the cat position
     * @return the category view
     */
    @Override
    public View getCategoryView(View convertView, int catPosition) {
        // clear the children of a recycled view
        if (convertView != null && convertView instanceof ViewGroup) {
            ((ViewGroup) convertView).removeAllViews();
        }
        // Either the inflated heading or an empty LinearLayout when the category text is blank.
        ViewGroup group;
        Settings settings = Session.getInstance().getConfig().getSettings();

        // A blank or whitespace-only category, such as the "" given to leading uncategorized
        // modules, gets an empty header view instead of a heading.
        if (categories.get(catPosition) != null && categories.get(catPosition).trim().length() > 0) {
            group = (ViewGroup) View.inflate(baseActivity, R.layout.sub_heading, null);
            // The whole header row takes the heading colour from settings, while the module's
            // headerColor below colours only the text view's background.
            group.setBackgroundColor(ConvertHelper.hexToDecimal(settings.getHeadingColor()));
            TextView t = (TextView) group.findViewById(R.id.subHeadingTextView);
            if (t != null) {
                t.setTextColor(ConvertHelper.hexToDecimal(settings.getHeadingTextColor()));
                String text = "";
                // Guards the index, so an out-of-range position leaves the text empty.
                if (catPosition < categories.size()) {
                    text = ConfigHelper.localize(categories.get(catPosition));
                }
                t.setText(text);

                CompactMap<String, String> genericDictionary = this.module.getGenericDictionary();
                if (genericDictionary.containsKey("headerColor")) {
                    int textBGColor = ConvertHelper.hexToDecimal(genericDictionary.get("headerColor"));
                    t.setBackgroundColor(textBGColor);
                }

                Typeface typeface = ABActivity.getTypeFace();
                if (typeface != null) {
                    t.setTypeface(typeface);
                }
            }
        } else {
            group = new LinearLayout(baseActivity);
        }
        return group;
    }

    /**
     * Width ratio against a reference width of 320, or 480 for a grid in landscape on a non-wide
     * screen; for example, a 960 px container gives 3.0, or 2.0 in the landscape phone grid case.
     */
    private static float getScale(BaseActivity activity, Module module) {
        int containerWidth = activity.getWindow().getDecorView().getWidth();

        // The navigation fragment's width replaces the window width once that fragment has been
        // laid out with a non-zero width.
        Fragment f = FragmentHelper.getNavigationFragment(activity);
        if (f != null && f.getView() != null && f.getView().getWidth() > 0) {
            containerWidth = f.getView().getWidth();
        }

        boolean isWideScreen = FragmentHelper.isWideScreen();
        boolean isGridView = module.isShellGridView();
        // is this a grid view in landscape, smartphone mode
        float scaleFloat = isGridView && ABApplication.isLandscape() && !isWideScreen ? (containerWidth * 1.0f) / 480.0f : (containerWidth * 1.0f) / 320.0f;

        return scaleFloat;
    }

    /**
     * Same width choice as getScale, but returned in raw pixels without scaling.
     */
    private static int getContainerWidth(BaseActivity activity) {
        int containerWidth = activity.getWindow().getDecorView().getWidth();
        Fragment f = FragmentHelper.getNavigationFragment(activity);
        // Once the navigation fragment's view has been laid out, its width is preferred over the
        // window's decor view width.
        if (f != null && f.getView() != null && f.getView().getWidth() > 0) {
            containerWidth = f.getView().getWidth();
        }
        return containerWidth;
    }

    @Override
    public View getListItemView(View convertView, int itemPosition, int catPosition) {
        // Only the default is applied here, so until the first item view is built gridSize can
        // still read 0.
        if (gridSize == 0) {
            gridSize = 3; // if it's not set, default to three columns
        }

        final Module subModule = getItem(itemPosition);


        final Settings settings = Session.getInstance().getConfig().getSettings();
        boolean isTemplateView = false;

        View view = null;

        boolean isModuleTemplateView = this.module.isTemplateShell();

        // Template shells in list mode build the row from the module's template, with the
        // sub-module's template variables copied into a fresh story's data; such rows skip all of
        // the styling further down.
        if (!isGridView && isModuleTemplateView) {
            int templateId = this.module.getTemplateId();
            SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates().get(templateId);

            FeedStoryModel story = new FeedStoryModel();
            story.setData(new CompactMap<String, Object>());
            story.getData().putAll(subModule.getTemplateVariables());
            isTemplateView = true;
            view = TemplateBuilder.getInstance().buildListRow(baseActivity, templateModel, story, this.module, convertView);

        } else {
            // Non-template views are inflated anew on every call, so convertView is only reused by
            // the template builder.
            view = View.inflate(baseActivity, isGridView ? R.layout.shell_grid_item : R.layout.shell_row, null);
        }

        view.setSoundEffectsEnabled(false);

        boolean usingAuthListener = false;

        // set up the auth helper listener if present
        if (subModule.getRequiresAuth() && AuthHelper.SharedInstance().isAuthEnabled()) {
            // Offsets are cleared before AuthHelper takes over the view, just as the default click
            // listener clears them.
            ABWebViewClient.clearOffsets();
            // When AuthHelper installs its own handling on the view and returns true, the default
            // click listener below is not attached.
            usingAuthListener = AuthHelper.SharedInstance().setupButtonViewForModuleAuth(baseActivity, view, subModule);
        }
        if (!usingAuthListener) {
            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // clear any stored offsets
                    ABWebViewClient.clearOffsets();

                    // An auth sub-module acts as a login/logout toggle: logged out with auth
                    // enabled shows a toast and opens login tagged with this shell module's id,
                    // otherwise it logs out.
                    if ("auth".equalsIgnoreCase(subModule.getModuleType())) {
                        if (!AuthHelper.isLoggedIn() && AuthHelper.SharedInstance().isAuthEnabled()) {
                            NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));

                            AuthHelper.SharedInstance().showAuth(baseActivity, "login", "module:" + module.getModuleId());
                        } else {
                            // Runs when logout completes: it either opens the route named by
                            // onLogOutSwitchToRoute or drops the cached item views and refreshes,
                            // so titles such as authedTitle are rebuilt.
                            Runnable doneRunnable = new Runnable() {
                                public void run() {
                                    Module loggedOutModule = module;
                                    if (subModule.getGenericDictionary().containsKey("onLogOutSwitchToRoute")) {
                                        String routeId = (String) subModule.getGenericDictionary().get("onLogOutSwitchToRoute");
                                        loggedOutModule = Session.getInstance().getModuleByRouteId(routeId);

                                        RequestProcessor.request(baseActivity, new RequestInfo(loggedOutModule, SLNavigationLocation.unknown));
                                    } else {
                                        getItemViews().clear();
                                        notifyDataSetChanged();
                                    }
                                }
                            };

                            AuthHelper.SharedInstance().logOut(doneRunnable);
                            // Setting this adapter again on the grid or the sticky list found in
                            // the activity forces every view to be rebuilt; the list also gets its
                            // overscroll effect added again.
                            if (ShellAdapter.this.isGridView) {
                                final ShellGridView mGridView = (ShellGridView) baseActivity.findViewById(R.id.shell_GridView);
                                if (mGridView != null) {
                                    mGridView.setAdapter(ShellAdapter.this);
                                }
                            } else {
                                final StickyListHeadersListView mListView = (StickyListHeadersListView) baseActivity.findViewById(R.id.shell_sticky_header_list);
                                if (mListView != null) {
                                    OverscrollAnimationHelper.addOverScrollEffect(mListView.getWrappedList());
                                    mListView.setAdapter(ShellAdapter.this);
                                }
                            }
                        }
                    } else {
                        // Every other sub-module is opened by ActionHandler, but only through
                        // AuthHelper.getAuthWithModule, which receives the opening step as its
                        // success callback.
                        Runnable successRunnable = new Runnable() {
                            public void run() {
                                RequestInfo requestInfo = new RequestInfo();
                                requestInfo.setModule(subModule);

                                ActionHandler.getInstance().handle(baseActivity, requestInfo);
                            }
                        };

                        // start the auth helper
                        AuthHelper.SharedInstance().getAuthWithModule(subModule, successRunnable);
                    }
                }
            });
        }

        // Template rows were fully built by TemplateBuilder, so title, icon and sizing apply only
        // to inflated layouts.
        if (!isTemplateView) {
            // Both values are in pixels at this point; the branches below either drop the scale or
            // convert both to dp.
            float scale = getScale(baseActivity, module);
            float containerWidth = getContainerWidth(baseActivity);

            // List rows get a pressed/unpressed background from the shell colours, and scale is
            // reset to 1 so list text and icons do not grow with the width.
            if (!isGridView) {
                StateListDrawable bg = new StateListDrawable();
                ColorDrawable cd = new ColorDrawable(ConvertHelper.hexToDecimal(settings.getShellBackgroundColor()));
                ColorDrawable cdHighlighted = new ColorDrawable(ConvertHelper.hexToDecimal(settings.getShellSelectedBackgroundColor()));
                bg.addState(new int[]{android.R.attr.state_pressed}, cdHighlighted);
                bg.addState(new int[]{-android.R.attr.state_pressed}, cd);

                view.setBackground(bg);
                scale = 1.0f;
            } else {
                // Grid values are turned into dp, for example a 1080 px container at density 3
                // gives 360 dp and a scale of 3.375 / 3 = 1.125.
                Display display = baseActivity.getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                scale = scale / outMetrics.density;
                containerWidth = containerWidth / outMetrics.density;
            }


            // Grid labels use this one colour for both the normal and the selected state.
            String gividviewcolor = String.valueOf(module.getGenericDictionary().get("gridIconLabelColor"));

            String normalTextColor = isGridView ? gividviewcolor : settings.getShellTextColor();
            String selectedTextColor = isGridView ? gividviewcolor : settings.getShellSelectedTextColor();
            // The label is found by R.id.shell_title inside the view and styled with the chosen
            // colours and scale.
            TextView t = LabelBuilder.getInstance().getTextView(baseActivity, view, R.id.shell_title, "", "", "", normalTextColor, selectedTextColor, scale);

            // should we hide the title?
            if (isGridView && module.getGenericDictionary() != null && "true".equalsIgnoreCase(module.getGenericDictionary().get("disableGridTitles"))) {
                t.setVisibility(View.GONE);
                t.setPadding(0, 0, 0, 0);
                t.setHeight(0);
            } else {
                t.setText(subModule.getTabTitle());

                // With shouldWrapTitles titles may wrap to at most four lines.
                if (module.getGenericDictionary() != null && "true".equalsIgnoreCase(module.getGenericDictionary().get("shouldWrapTitles"))) {
                    t.setMaxLines(4);
                }

                // When logged in, an auth sub-module shows its localized authedTitle instead of
                // its tab title.
                if ("auth".equalsIgnoreCase(subModule.getModuleType())) {
                    if (AuthHelper.isLoggedIn()) {
                        t.setText(ConfigHelper.localize((String) subModule.getGenericDictionary().get("authedTitle")));
                    }
                }
                Typeface typeface = ABActivity.getTypeFace();
                if (typeface != null) {
                    t.setTypeface(typeface);
                }
            }

            ImageView ibv = (ImageView) view.findViewById(R.id.shell_image);

            String fileName = subModule.getTabIcon();


            // An empty active icon falls back to the normal icon, so the highlighted state still
            // shows an image.
            String fileNameActive = subModule.getTabIconActive();
            if (ConvertHelper.isEmpty(fileNameActive)) {
                fileNameActive = fileName;
            }

            if (isGridView) {
                // Grid label size starts at 10, or 70% of gridIconLabelFontSize, and falls back to
                // 10 when that is not a number; 4 is then added, so "20" gives 18 dip and the
                // default gives 14 dip.
                float mFloat = 10;
                if (module.getGenericDictionary() != null && module.getGenericDictionary().get("gridIconLabelFontSize") != null) {
                    try {
                        mFloat = Float.parseFloat((String) module.getGenericDictionary().get("gridIconLabelFontSize")) * .7f;
                    } catch (NumberFormatException e) {
                        mFloat = 10;
                    }
                }

                t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFloat + 4);
            }

            // In a custom grid a non-blank gridIcon replaces both icons with gridIcon and
            // gridIconSelected and routes the cell to the untinted branch below.
            boolean mustUseDisplayForActiveIcon = false;
            if (isGridView && isCustomGridView) {
                if (subModule.getGenericDictionary().get("gridIcon") != null && ((String) subModule.getGenericDictionary().get("gridIcon")).trim().length() > 0) {
                    fileName = (String) subModule.getGenericDictionary().get("gridIcon");
                    fileNameActive = (String) subModule.getGenericDictionary().get("gridIconSelected");
                    mustUseDisplayForActiveIcon = true;
                }
            }


            // Both bitmaps come from ImageStatic; a null result counts as size 0 in the
            // springboard sizing.
            Bitmap bmp = ImageStatic.getInstance().getOptimizedImage(fileName);

            Bitmap bmpHighlighted = ImageStatic.getInstance().getOptimizedImage(fileNameActive);

            // Plain grids, and custom grid cells without a gridIcon, get the springboard
            // treatment.
            if (isGridView && (!isCustomGridView || !mustUseDisplayForActiveIcon)) {
                // springboard: tinted icon drawn over a shaped, tinted background
                int defaultIconFGColor = Color.WHITE;
                int defaultIconBGColor = Color.BLACK;

                int defaultIconFGHightlightedColor = Color.BLACK;
                int defaultIconBGHightlightedColor = Color.LTGRAY;

                // Each of the four icon colours is read from the module's dictionary first, then
                // from the settings' dictionary, otherwise the default is kept; the default is
                // also passed to hexToDecimal as its second argument.
                if (module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("springboardIconFgColor")) {
                    defaultIconFGColor = ConvertHelper.hexToDecimal((String) module.getGenericDictionary().get("springboardIconFgColor"), defaultIconFGColor);
                } else if (Session.getInstance().getConfig().getSettings().getGenericDictionary() != null && Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("springboardIconFgColor")) {
                    defaultIconFGColor = ConvertHelper.hexToDecimal((String) Session.getInstance().getConfig().getSettings().getGenericDictionary().get("springboardIconFgColor"), defaultIconFGColor);
                }

                if (module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("springboardIconBgColor")) {
                    defaultIconBGColor = ConvertHelper.hexToDecimal((String) module.getGenericDictionary().get("springboardIconBgColor"), defaultIconBGColor);
                } else if (Session.getInstance().getConfig().getSettings().getGenericDictionary() != null && Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("springboardIconBgColor")) {
                    defaultIconBGColor = ConvertHelper.hexToDecimal((String) Session.getInstance().getConfig().getSettings().getGenericDictionary().get("springboardIconBgColor"), defaultIconBGColor);
                }

                if (module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("springboardIconFgHighlightedColor")) {
                    defaultIconFGHightlightedColor = ConvertHelper.hexToDecimal((String) module.getGenericDictionary().get("springboardIconFgHighlightedColor"), defaultIconFGHightlightedColor);
                } else if (Session.getInstance().getConfig().getSettings().getGenericDictionary() != null && Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("springboardIconFgHighlightedColor")) {
                    defaultIconFGHightlightedColor = ConvertHelper.hexToDecimal((String) Session.getInstance().getConfig().getSettings().getGenericDictionary().get("springboardIconFgHighlightedColor"), defaultIconFGHightlightedColor);
                }

                if (module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("springboardIconBgHighlightedColor")) {
                    defaultIconBGHightlightedColor = ConvertHelper.hexToDecimal((String) module.getGenericDictionary().get("springboardIconBgHighlightedColor"), defaultIconBGHightlightedColor);
                } else if (Session.getInstance().getConfig().getSettings().getGenericDictionary() != null && Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("springboardIconBgHighlightedColor")) {
                    defaultIconBGHightlightedColor = ConvertHelper.hexToDecimal((String) Session.getInstance().getConfig().getSettings().getGenericDictionary().get("springboardIconBgHighlightedColor"), defaultIconBGHightlightedColor);
                }

                int drawableWidth = bmp != null ? bmp.getWidth() : 0;
                int drawableHeight = bmp != null ? bmp.getHeight() : 0;

                // The background is wider and taller than the icon's longest edge, for example a
                // 100x80 icon gives a 150x130 canvas.
                int backgroundImageDrawableEdge = Math.max(drawableWidth, drawableHeight);
                int outputWidth = backgroundImageDrawableEdge + 50;
                int outputHeight = backgroundImageDrawableEdge + 30;


                Bitmap output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, outputWidth, outputHeight);
                final RectF rectF = new RectF(rect);

                paint.setAntiAlias(true);

                // The shape is drawn in black and then wrapped in a ColorFilterStateDrawable with
                // the background normal and highlighted colours.
                paint.setColor(Color.BLACK);
                String style = "roundedsquare";

                if (module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("springboardIconStyle")) {
                    style = (String) module.getGenericDictionary().get("springboardIconStyle");
                }

                // Any unknown style falls to the rounded square with a 20% corner radius (30 px on
                // a 150 px canvas); circle uses half the width, which gives a pill shape when the
                // canvas is not square.
                switch (style.toLowerCase()) {
                    case "square":
                        canvas.drawRect(rectF, paint);
                        break;

                    case "circle":
                        final float roundCircle = outputWidth * .5f;
                        canvas.drawRoundRect(rectF, roundCircle, roundCircle, paint);
                        break;
                    case "roundedsquare":
                    default:
                        final float roundPx = outputWidth * .2f;
                        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
                        break;
                }


                ColorFilterStateDrawable drawableStateBackground = new ColorFilterStateDrawable(output, defaultIconBGColor, defaultIconBGHightlightedColor);
                ColorFilterStateDrawable drawableStateImage = new ColorFilterStateDrawable(bmp, bmpHighlighted, defaultIconFGColor, defaultIconFGHightlightedColor);
                // Equal insets center the icon on the background; with a 150x130 canvas and a
                // 100x80 icon both insets are 25, using integer division.
                int left = Math.round(outputWidth / 2 - (drawableWidth / 2));
                int down = Math.round(outputHeight / 2 - (drawableHeight / 2));
                LayerDrawable drawable = new LayerDrawable(new Drawable[]{drawableStateImage});
                drawable.setLayerInset(0, left, down, left, down);

                // Sizes here are in dp: the column is containerWidth / gridSize and the padding is
                // 6% of it, for example 360 / 3 = 120 and a padding of 7.
                int columnWidth = (int) (((double) containerWidth) / gridSize);
                int finalPaddingSize = (int) (columnWidth * .06d);
                int outerPaddingSize = 0;

                // Any padding of 1 or more sets the outer padding to half of it; a padding below 2
                // (0 or 1) becomes 2 with an outer padding of 1; a column narrower than 4 gets no
                // inner padding, while the outer padding stays.
                final boolean isPaddingBig = finalPaddingSize > 0;
                final boolean isPaddingSmall = finalPaddingSize < 2;
                final boolean isWidthTooPuny = columnWidth < 4; // too narrow to afford any padding

                if (isPaddingBig) {
                    outerPaddingSize = finalPaddingSize / 2;
                }

                if (isPaddingSmall) {
                    finalPaddingSize = 2;
                    outerPaddingSize = 1;
                }

                if (isWidthTooPuny) {
                    finalPaddingSize = 0;
                }

                int outerPixels = ConvertHelper.pixelsFromDip(outerPaddingSize, baseActivity);
                // The shared grid's padding is reset on every cell built, always to the same value
                // for a given width.
                if (shellGrid != null) {
                    shellGrid.setPadding(outerPixels, outerPixels, outerPixels, outerPixels);
                }

                // Only the outer padding is divided by gridSize, so 120 - 2 * 7 - 3 / 3 gives 105.
                columnWidth = columnWidth - 2 * finalPaddingSize - outerPaddingSize / gridSize;

                int finalPaddingPixels = ConvertHelper.pixelsFromDip(finalPaddingSize, baseActivity);
                ibv.setPadding(finalPaddingPixels, finalPaddingPixels, finalPaddingPixels, finalPaddingPixels);

                // The image view is made square at the final column width, converted from dp to
                // pixels.
                int height = ConvertHelper.pixelsFromDip(columnWidth, baseActivity);
                int width = ConvertHelper.pixelsFromDip(columnWidth, baseActivity);

                ibv.getLayoutParams().height = height;
                ibv.getLayoutParams().width = width;
                // The centered, inset icon is the foreground and the tinted shape is the
                // background, and each has its own normal and highlighted colour.
                ibv.setImageDrawable(drawable);
                ibv.setBackground(drawableStateBackground);
            } else if (!isGridView) {
                // list row: icon and chevron tinted with the shell text colors
                int normalColor = ConvertHelper.hexToDecimal(normalTextColor);
                int selectedColor = ConvertHelper.hexToDecimal(selectedTextColor);

                // A chevron is shown only for sub-modules with a shellType entry, tinted with the
                // same colours as the text.
                if (subModule.getGenericDictionary().containsKey("shellType")) {
                    ImageView chevron = (ImageView) view.findViewById(R.id.chevron);
                    Bitmap bChevron = BitmapFactory.decodeResource(Session.getInstance().getABApplicationContext().getResources(), R.drawable.right_arrow);
                    ColorFilterStateDrawable chevronDrawable = new ColorFilterStateDrawable(bChevron, normalColor, selectedColor);
                    chevron.setImageDrawable(chevronDrawable);
                    chevron.setVisibility(View.VISIBLE);
                }

                ColorFilterStateDrawable d = new ColorFilterStateDrawable(bmp, bmpHighlighted, normalColor, selectedColor);
                ibv.setImageDrawable(d);
                // Scale was forced to 1 for list rows, so the icon is always 45 dp square.
                ibv.getLayoutParams().height = ConvertHelper.pixelsFromDip(45 * scale, baseActivity);
                ibv.getLayoutParams().width = ConvertHelper.pixelsFromDip(45 * scale, baseActivity);
            } else {
                // custom grid icon: shown as is, without tinting
                int columnWidth = (int) (((double) containerWidth) / gridSize);
                // Custom grid padding is 2% of the column with a minimum of 2, and 0 when the
                // column is narrower than 4; for example, 120 gives a padding of 2 and a column of
                // 116.
                int initPaddingSize = (int) (columnWidth * .02d);
                int paddingSize = initPaddingSize < 2 ? 2 : initPaddingSize;
                if (columnWidth < 4) {
                    paddingSize = 0;
                }

                columnWidth -= paddingSize * 2;
                ibv.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
                ibv.getLayoutParams().height = ConvertHelper.pixelsFromDip(columnWidth, baseActivity);
                ibv.getLayoutParams().width = ConvertHelper.pixelsFromDip(columnWidth, baseActivity);

                ColorFilterStateDrawable d = new ColorFilterStateDrawable(bmp, bmpHighlighted);
                ibv.setImageDrawable(d);
            }
            // FIT_CENTER keeps the icon's aspect ratio inside the square view.
            ibv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        return view;
    }

    /**
     * Gets the categories.
     *
     * @return the categories
     */
    public ArrayList<String> getCategories() {
        // Returns the adapter's own list, so changes made by callers show up in the headers.
        return this.categories;
    }

    /**
     * Keeps non-null tab-bar sub-modules that AuthHelper allows to be seen, in their original
     * order.
     */
    private ArrayList<Module> populateSubModules(Module module) {
        ArrayList<Module> subModules = new ArrayList<Module>();
        for (Module subModule : module.getSubModules()) {
            if (subModule != null && subModule.getIsTabBarModule() && AuthHelper.SharedInstance().isModuleAuthorizedToBeVisible(subModule)) {
                subModules.add(subModule);
            }
        }
        return subModules;
    }


    /**
     * Inflates one grid item layout and measures it at exactly moreWidth with an unconstrained
     * height, once per cached item view, after setting its position to j + i (category index plus
     * index in category).
     */
    public void measureItems(int moreWidth) {
        ShellGridViewItemLayout l = (ShellGridViewItemLayout) LayoutInflater.from(baseActivity).inflate(R.layout.shell_grid_item, null);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(moreWidth, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        ArrayList<ArrayList<View>> listItems = super.getItemViews();
        for (int i = 0; i < listItems.size(); i++) {
            ArrayList<View> categoryItems = listItems.get(i);
            for (int j = 0; j < categoryItems.size(); j++) {
                l.setPosition(j + i);
                l.requestLayout();
                l.measure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
