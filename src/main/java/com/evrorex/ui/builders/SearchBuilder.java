package com.evrorex.ui.builders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateOptionsModel;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.SearchHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.GenericFeedListAdapter;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.listeners.SearchListener;
import com.evrorex.ui.listeners.SearchLocationButtonListener;
import com.evrorex.ui.listeners.SearchRemoteOnKeyListener;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Builds the feed search UI: the search box above a feed list, and the prompt the search key
 * toggles. Remote searches go through SearchHelper; local ones filter the list as text is typed.
 */
public class SearchBuilder {
	private static final String LOCATION_BUTTON_TAG = "searchLocationButton";
	private static final String SHOULD_SUPPORT_LOCATION = "shouldSupportLocation";

	private static SearchBuilder instance = new SearchBuilder();

	/**
	 * The prompt currently shown, if any; a second toggle closes it.
	 */
	private AlertDialog searchPrompt;

	private SearchBuilder() {
	}

	public static SearchBuilder getInstance() {
		return instance;
	}

	/**
	 * Wires the search box of searchLayout: remote modules search when Enter is pressed, others
	 * filter the list as text is typed. With "shouldSupportLocation" a location button is added that
	 * searches near the device.
	 */
	public void build(GenericFeedListAdapter genericFeedAdaptor, BaseActivity baseActivity, Module module, SLTemplateOptionsModel templateOptions, LinearLayout searchLayout) {
		if (searchLayout == null) {
			return;
		}
		EditText searchText = (EditText) searchLayout.findViewById(R.id.genericfeed_searchBox);
		if (searchText == null) {
			return;
		}
		searchText.setVisibility(View.VISIBLE);
		setupSearchText(searchText, templateOptions);

		if (SearchHelper.isRemoteSearch(module)) {
			searchText.setOnKeyListener(new SearchRemoteOnKeyListener(baseActivity, module));
		} else {
			// A local feed search starts with an empty list; its box searches the whole feed the
			// module loaded, shown in the list once text is typed.
			FeedInfo feed = Session.getInstance().getUnfilteredFeedInfo();
			for (FeedStoryModel story : feed.getStories()) {
				TemplateBuilder.getInstance().fillStory(story, module.getTemplate());
			}
			wireLocalFilter(new GenericFeedListAdapter(baseActivity, module, feed, false, genericFeedAdaptor.getNavLocation(), null),
					baseActivity, searchText);
		}

		// The list may be built again into the same layout, so the button is added only once.
		if (ConvertHelper.stringToBoolean(module.getGenericDictionary().get(SHOULD_SUPPORT_LOCATION), false)
				&& searchLayout.findViewWithTag(LOCATION_BUTTON_TAG) == null) {
			ImageButton locationButton = new ImageButton(baseActivity);
			locationButton.setTag(LOCATION_BUTTON_TAG);
			locationButton.setImageResource(R.drawable.gps_locator_icon);
			locationButton.setBackgroundColor(Color.TRANSPARENT);
			locationButton.setOnClickListener(new SearchLocationButtonListener(baseActivity, module));
			searchLayout.addView(locationButton, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Search prompt of a feed search module: the term is sent with Enter or OK.
	 */
	public void buildPrompt(final BaseActivity baseActivity, final Module module) {
		if (dismissPrompt()) {
			return;
		}
		final EditText searchText = createPromptText(baseActivity, module);
		showPrompt(baseActivity, module, searchText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SearchHelper.executeRemoteSearch(baseActivity, module, searchText.getText().toString(), false);
			}
		});
	}

	/**
	 * Filter prompt over the feed list of the navigation fragment: the list is filtered as text is
	 * typed. Without such a list there is nothing to filter and no prompt is shown.
	 */
	public void buildFilterPrompt(BaseActivity baseActivity, Module module, GenericNavigationFragment sidelistFragment) {
		if (dismissPrompt()) {
			return;
		}
		if (sidelistFragment == null || sidelistFragment.getView() == null) {
			return;
		}
		View list = sidelistFragment.getView().findViewById(R.id.generic_feed_list_view);
		if (!(list instanceof StickyListHeadersListView)
				|| !(((StickyListHeadersListView) list).getAdapter() instanceof GenericFeedListAdapter)) {
			return;
		}
		GenericFeedListAdapter adapter = (GenericFeedListAdapter) ((StickyListHeadersListView) list).getAdapter();

		EditText searchText = createPromptText(baseActivity, module);
		wireLocalFilter(adapter, baseActivity, searchText);
		showPrompt(baseActivity, module, searchText, null);
	}

	private void setupSearchText(EditText searchText, SLTemplateOptionsModel templateOptions) {
		// A search IME action makes the keyboard send Enter, which the key listener acts on.
		searchText.setSingleLine(true);
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		if (templateOptions != null && !ConvertHelper.isEmpty(templateOptions.getSearchTitle1())) {
			searchText.setHint(templateOptions.getSearchTitle1());
		}
	}

	/**
	 * Enter runs the remote search, or for a local search toggles the prompt closed; a remote
	 * search closes the prompt too.
	 */
	private EditText createPromptText(BaseActivity baseActivity, Module module) {
		EditText searchText = new EditText(baseActivity);
		setupSearchText(searchText, module.getTemplate() != null ? module.getTemplate().getOptions() : null);
		searchText.setOnKeyListener(new SearchRemoteOnKeyListener(baseActivity, module) {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = super.onKey(v, keyCode, event);
				if (handled) {
					dismissPrompt();
				}
				return handled;
			}
		});
		return searchText;
	}

	/**
	 * The list is redrawn after each change that SearchListener has filtered, and shows the
	 * filtered adapter if it showed another. A box wired before, for an earlier adapter, drops
	 * that listener first.
	 */
	private void wireLocalFilter(final GenericFeedListAdapter adapter, final BaseActivity baseActivity, EditText searchText) {
		if (searchText.getTag() instanceof SearchListener) {
			searchText.removeTextChangedListener((SearchListener) searchText.getTag());
		}
		SearchListener searchListener = new SearchListener(adapter, searchText, baseActivity) {
			@Override
			public void afterTextChanged(Editable text) {
				View list = baseActivity.findViewById(R.id.generic_feed_list_view);
				if (list instanceof StickyListHeadersListView && ((StickyListHeadersListView) list).getAdapter() != adapter) {
					((StickyListHeadersListView) list).setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		};
		searchText.setTag(searchListener);
		searchText.addTextChangedListener(searchListener);
		searchText.setOnFocusChangeListener(searchListener);
	}

	private void showPrompt(BaseActivity baseActivity, Module module, EditText searchText, DialogInterface.OnClickListener onSearch) {
		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity)
				.setTitle(module.getTabTitle())
				.setView(searchText)
				.setPositiveButton(ConfigHelper.localize("button_ok_message"), onSearch)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (searchPrompt == dialog) {
							searchPrompt = null;
						}
					}
				});
		if (onSearch != null) {
			builder.setNegativeButton(ConfigHelper.localize("button_cancel_message"), null);
		}
		searchPrompt = builder.create();
		if (searchPrompt.getWindow() != null) {
			searchPrompt.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		searchPrompt.show();
		searchText.requestFocus();
	}

	/**
	 * Closes the prompt; true when one was showing.
	 */
	private boolean dismissPrompt() {
		AlertDialog prompt = searchPrompt;
		searchPrompt = null;
		if (prompt != null && prompt.isShowing()) {
			prompt.dismiss();
			return true;
		}
		return false;
	}
}
