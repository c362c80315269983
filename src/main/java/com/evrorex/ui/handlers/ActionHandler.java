package com.evrorex.ui.handlers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.evrorex.R;
import com.evrorex.auth.AuthHelper;
import com.evrorex.consent.ConsentHelper;
import com.evrorex.consent.ConsentScope;
import com.evrorex.custommap.map.MapUtil;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.ActionItemInfo;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLFormModel;
import com.evrorex.service.config.transfer.SLSurveyModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.SLStartingViewType;
import com.evrorex.service.config.transfer.enums.SLViewTransitionOption;
import com.evrorex.service.mediaplayer.MediaPlaybackController;
import com.evrorex.service.util.ABUrlEncoder;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CalendarHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.FeedSliderHelper;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.LogHelper;
import com.evrorex.service.util.MailHelper;
import com.evrorex.service.util.NoteHelper;
import com.evrorex.service.util.PollHelper;
import com.evrorex.service.util.PresetHelper;
import com.evrorex.service.util.ShareHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.parser.CrudeJsonParser;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.GenericFeedListAdapter;
import com.evrorex.ui.adapters.PromptOptionAdapter;
import com.evrorex.ui.builders.ChatBuilder;
import com.evrorex.ui.builders.EarthmapBuilder;
import com.evrorex.ui.builders.GenericFeedListBuilder;
import com.evrorex.ui.builders.ModuleBuilder;
import com.evrorex.ui.builders.ScannerBuilder;
import com.evrorex.ui.builders.StoryEditorBuilder;
import com.evrorex.ui.builders.VideoDetailBuilder;
import com.evrorex.ui.controllers.ABSideMenuController;
import com.evrorex.ui.fragments.ConsentFragment;
import com.evrorex.ui.fragments.EarthmapFragment;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.NoteDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.PdfViewerHelper;
import com.evrorex.ui.helpers.RouteHelper;
import com.evrorex.ui.helpers.SurveyHelper;
import com.evrorex.ui.listeners.FragmentHelperListener;
import com.evrorex.ui.tasks.FileDownloadAsyncTask;
import com.evrorex.ui.views.ABWebViewClient;
import com.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Holds no state of its own besides the lazily built lookup tables and the pull worker thread;
 * instance methods are reached through getInstance, while promptOptions and updateHTMLEvents are
 * public static and can be called directly.
 */
public class ActionHandler {

    /**
     * Actions that isSupported reports as not supported even though they have a lookup entry;
     * handleAction still runs PRINT_PDF through the same branch as EMAIL_PDF.
     */
    private static final GenericAction[] UNSUPPORTED_ACTIONS = new GenericAction[]{GenericAction.PRINT_PDF};
    public static final String EVROREX_PUSHMODULE = "evrorex://pushModule";
    public static final String EVROREX_OPEN_SIDE_NAVIGATION = "evrorex://opensidenavigation";
    public static final String EVROREX_CLOSE_SIDE_NAVIGATION = "evrorex://closesidenavigation";
    public static final String EVROREX_TOGGLE_SIDE_NAVIGATION = "evrorex://togglesidenavigation";
    public static final String EVROREX_TOGGLE_BOOKMARK = "evrorex://toggleBookmark";
    public static final String EVROREX_TCTMD_COMMENT = "evrorex://viewComments/tctmdCommentProvider";
    public static final String MODULE_PREVIOUS_NOTE = "module://previousNote";
    public static final String MODULE_NEXT_NOTE = "module://nextNote";
    public static final String MODULE_PREVIOUS_ITEM = "module://previousItem";
    public static final String MODULE_NEXT_ITEM = "module://nextItem";
    public static final String MODULE_TOGGLE_LIST_VIEW_MODE = "module://toggleListViewMode";
    public static final String MODULE_TCTMD_COMMENT = "module://viewComments/tctmdCommentProvider";
    public static final String MODULE_REMOTE_BOOKMARK_SYNC = "module://remoteBookmarkSync";
    /**
     * Module type value, compared without regard to case, that marks a module which opens in the
     * map activity for the map-switching and map-item cases.
     */
    public static final String CUSTOMMAP = "custommap";
    /**
     * Eagerly created single instance; the private constructor leaves getInstance as the only way
     * to reach the instance methods.
     */
    private static ActionHandler instance = new ActionHandler();
    /**
     * Worker of the most recent pullFromModule call, kept so that a new pull can interrupt the
     * previous one before replacing this reference.
     */
    private static Thread pullFromModuleThread;
    /**
     * Lookup tables from lower-case scheme and action names to enum values; each is filled on
     * first use by its lookup method and reused afterward.
     */
    private HashMap<String, GenericActionProtocol> _genericActionProtocols;
    private HashMap<String, GenericAction> _genericActions;

    private ActionHandler() {

    }

    private GenericActionProtocol genericActionProtocolFromString(String action) {
        if (_genericActionProtocols == null) {
            _genericActionProtocols = new HashMap<String, GenericActionProtocol>();
            _genericActionProtocols.put("unknown", GenericActionProtocol.UNKNOWN);
            _genericActionProtocols.put("evrorex", GenericActionProtocol.EVROREX);
            _genericActionProtocols.put("module", GenericActionProtocol.MODULE);
            _genericActionProtocols.put("http", GenericActionProtocol.HTTP);
            _genericActionProtocols.put("https", GenericActionProtocol.HTTPS);
            _genericActionProtocols.put("ftp", GenericActionProtocol.FTP);
            _genericActionProtocols.put("mailto", GenericActionProtocol.MAILTO);
            _genericActionProtocols.put("tel", GenericActionProtocol.TEL);
        }
        GenericActionProtocol response = GenericActionProtocol.UNKNOWN;
        if (action != null && action.length() >= 1) {
            if (_genericActionProtocols.containsKey(action.trim().toLowerCase())) {
                response = _genericActionProtocols.get(action.trim().toLowerCase());
            }
            // Reached only for text the table did not know; the prefix test uses the untrimmed
            // lower-cased string, so leading spaces keep it from matching.
            if (response == GenericActionProtocol.UNKNOWN) {
                if (action.toLowerCase().startsWith("mailto")) {
                    response = GenericActionProtocol.MAILTO;
                } else if (action.toLowerCase().startsWith("tel")) {
                    response = GenericActionProtocol.TEL;
                }
            }
        }
        return response;
    }

    /**
     * Maps the first path segment of an action string to an action, trimmed and case-insensitive,
     * so "PushModule" and "pushmodule" both give PUSH_MODULE. Null, empty or unlisted names give
     * UNKNOWN, which handleAction treats as a no-op. A new action needs an enum value, an entry
     * here and a case in handleAction's switch.
     */
    private GenericAction genericActionFromString(String action) {
        if (_genericActions == null) {
            _genericActions = new HashMap<String, GenericAction>();
            _genericActions.put("addcalendarevent", GenericAction.ADD_CALENDAR_EVENT);
            _genericActions.put("alert", GenericAction.ALERT);
            _genericActions.put("audioplaypause", GenericAction.AUDIO_PLAY_PAUSE);
            _genericActions.put("audiostop", GenericAction.AUDIO_STOP);
            _genericActions.put("audiofast", GenericAction.AUDIO_FAST);
            _genericActions.put("audionext", GenericAction.AUDIO_NEXT);
            _genericActions.put("audioprev", GenericAction.AUDIO_PREVIOUS);
            _genericActions.put("audioplay", GenericAction.AUDIO_PLAY);
            _genericActions.put("audioexit", GenericAction.AUDIO_EXIT);
            _genericActions.put("createnewmodule", GenericAction.CREATE_NEW_MODULE);
            _genericActions.put("createnote", GenericAction.CREATE_NOTE);
            _genericActions.put("closesidemenu", GenericAction.CLOSE_SIDE_NAVIGATION);
            _genericActions.put("deletenote", GenericAction.DELETE_NOTE);
            _genericActions.put("downloaddocandopenexternally", GenericAction.DOWNLOAD_DOC_AND_OPEN_EXTERNALLY);
            _genericActions.put("emailcsv", GenericAction.EMAIL_CSV);
            _genericActions.put("emailpdf", GenericAction.EMAIL_PDF);
            _genericActions.put("executejavascript", GenericAction.EXECUTE_JAVASCRIPT);
            _genericActions.put("executeurl", GenericAction.EXECUTE_URL);
            _genericActions.put("findme", GenericAction.FIND_ME);
            _genericActions.put("fliptomap", GenericAction.FLIP_TO_MAP);
            _genericActions.put("jumptomapitem", GenericAction.JUMP_TO_MAPITEM);
            _genericActions.put("launchchat", GenericAction.LAUNCH_CHAT);
            _genericActions.put("launchbarcodescanner", GenericAction.LAUNCH_BARCODE_SCANNER);
            _genericActions.put("launchexternalbrowser", GenericAction.LAUNCH_EXTERNAL_BROWSER);
            _genericActions.put("launchfeedsliderconfig", GenericAction.LAUNCH_FEED_SLIDER_CONFIG);
            _genericActions.put("launchform", GenericAction.LAUNCH_FORM);
            _genericActions.put("launchmodalmodule", GenericAction.LAUNCH_MODAL_MODULE);
            _genericActions.put("launchpoll", GenericAction.LAUNCH_POLL);
            _genericActions.put("launchreviewprompt", GenericAction.LAUNCH_REVIEW_PROMPT);
            _genericActions.put("launchstorycreator", GenericAction.LAUNCH_STORY_CREATOR);
            _genericActions.put("launchstoryeditor", GenericAction.LAUNCH_STORY_EDITOR);
            _genericActions.put("launchsurvey", GenericAction.LAUNCH_SURVEY);
            _genericActions.put("launchtutorial", GenericAction.LAUNCH_TUTORIAL);
            _genericActions.put("launchupdateprompt", GenericAction.LAUNCH_UPDATE_PROMPT);
            _genericActions.put("newnote", GenericAction.NEW_NOTE);
            _genericActions.put("newtweet", GenericAction.NEW_TWEET);
            _genericActions.put("nextitem", GenericAction.NEXT_ITEM);
            _genericActions.put("notification", GenericAction.NOTIFICATION);
            _genericActions.put("nextnote", GenericAction.NEXT_NOTE);
            _genericActions.put("opensidenavigation", GenericAction.OPEN_SIDE_NAVIGATION);
            _genericActions.put("playandroidvideo", GenericAction.PLAY_ANDROID_VIDEO);
            _genericActions.put("playaudio", GenericAction.PLAY_AUDIO);
            _genericActions.put("playaudioforuiaction", GenericAction.PLAY_AUDIO_FOR_UIACTION);
            _genericActions.put("playmedia", GenericAction.PLAY_MEDIA);
            _genericActions.put("previousitem", GenericAction.PREVIOUS_ITEM);
            _genericActions.put("previousnote", GenericAction.PREVIOUS_NOTE);
            _genericActions.put("popovermodule", GenericAction.POP_OVER_MODULE);
            _genericActions.put("popstack", GenericAction.POP_STACK);
            _genericActions.put("printpdf", GenericAction.PRINT_PDF);
            _genericActions.put("promptoptions", GenericAction.PROMPT_OPTIONS);
            _genericActions.put("pullfrommodule", GenericAction.PULL_FROM_MODULE);
            _genericActions.put("pushdetail", GenericAction.PUSH_DETAIL);
            _genericActions.put("pushmodule", GenericAction.PUSH_MODULE);
            _genericActions.put("remotebookmarksync", GenericAction.REMOTE_BOOKMARK_SYNC);
            _genericActions.put("savestorytoglobaldictionary", GenericAction.SAVE_STORY_TO_GLOBAL_DICTIONARY);
            _genericActions.put("savevaluetoglobaldictionary", GenericAction.SAVE_VALUE_TO_GLOBAL_DICTIONARY);
            _genericActions.put("sendnoteasattachment", GenericAction.SEND_NOTE_AS_ATTACHMENT);
            _genericActions.put("sendnoteasinlinetext", GenericAction.SEND_NOTE_AS_INLINE_TEXT);
            _genericActions.put("setbodyfontsize", GenericAction.SET_BODY_FONT_SIZE);
            _genericActions.put("sharearticle", GenericAction.SHARE_ARTICLE);
            _genericActions.put("showlist", GenericAction.SHOW_LIST);
            _genericActions.put("showmap", GenericAction.SHOW_MAP);
            _genericActions.put("switchtodetail", GenericAction.SWITCH_TO_DETAIL);
            _genericActions.put("switchtomap", GenericAction.SWITCH_TO_MAP);
            _genericActions.put("switchtomodule", GenericAction.SWITCH_TO_MODULE);
            _genericActions.put("toast", GenericAction.TOAST);
            _genericActions.put("togglebookmark", GenericAction.TOGGLE_BOOKMARK);
            _genericActions.put("togglelistviewmode", GenericAction.TOGGLE_LIST_VIEW_MODE);
            _genericActions.put("togglepdfviewmode", GenericAction.TOGGLE_PDF_VIEW_MODE);
            _genericActions.put("togglefacilities", GenericAction.TOGGLEFACILITIES);
            _genericActions.put("toggleresource2", GenericAction.TOGGLERESOURCE2);
            _genericActions.put("toggleresource3", GenericAction.TOGGLERESOURCE3);
            _genericActions.put("toggleresource4", GenericAction.TOGGLERESOURCE4);
            _genericActions.put("toggleterrain", GenericAction.TOGGLETERRAIN);
            _genericActions.put("toggleterritory", GenericAction.TOGGLETERRITORY);
            _genericActions.put("togglesidenavigation", GenericAction.TOGGLE_SIDE_NAVIGATION);
            _genericActions.put("tweetmessagewithprompt", GenericAction.TWEET_MESSAGE_WITH_PROMPT);
            _genericActions.put("twitterfollow", GenericAction.TWITTER_FOLLOW);
            _genericActions.put("twitterreply", GenericAction.TWITTER_REPLY);
            _genericActions.put("twitterretweet", GenericAction.TWITTER_RETWEET);
            _genericActions.put("viewcomments", GenericAction.VIEW_COMMENTS);
        }
        GenericAction response = GenericAction.UNKNOWN;
        if (action != null && action.length() >= 1) {
            if (_genericActions.containsKey(action.trim().toLowerCase())) {
                response = _genericActions.get(action.trim().toLowerCase());
            }
        }
        return response;
    }

    private GenericAction actionFromActionString(String actionString) {
        GenericAction action = GenericAction.UNKNOWN;

        if (actionString != null && actionString.trim().length() >= 1) {
            String[] strings = actionString.split("://");
            if (strings.length < 2) {
                return GenericAction.UNKNOWN;
            }
            strings = strings[1].split("/");
            // Arrays.copyOf truncates to the first segment; an empty tail splits to [""], so one
            // element is always there to read.
            strings = Arrays.copyOf(strings, 1);
            String actionStr = strings[0];
            action = genericActionFromString(actionStr);
        }

        return action;
    }

    public static ActionHandler getInstance() {
        return instance;
    }

    /**
     * Runs a module's configured "doInitialActionOnlyOnFirstLoad" action once per module id,
     * remembered across launches in shared preferences. For module id 42 the flag key is
     * "MODULE_42_FIRST_LOAD_ACTION_EXECUTED". Any stored value other than "false" (case ignored)
     * skips the action. A null module does nothing.
     */
    public void handleFirstLoadActionForModule(BaseActivity baseActivity, Module module) {

        if (module == null) return;

        String executedPrefKey = "MODULE_" + module.getModuleId() + "_FIRST_LOAD_ACTION_EXECUTED";

        String actionAlreadyExecuted = IOHelper.getSharedPreferences(executedPrefKey, "false");

        if (!actionAlreadyExecuted.equalsIgnoreCase("false")) return;

        if (module.getGenericDictionary() != null) {
            if (module.getGenericDictionary().get("doInitialActionOnlyOnFirstLoad") != null) {
                String action = (String) module.getGenericDictionary().get("doInitialActionOnlyOnFirstLoad");

                // The flag is written only after handleAction returns and only for a non-blank
                // action, so a blank or missing action leaves the module eligible on later loads.
                // Actions that complete asynchronously, such as login-gated or threaded ones, are
                // marked done once started.
                if (action != null && action.trim().length() != 0) {
                    handleAction(baseActivity, module, action);
                    IOHelper.writeSharedPreferences(executedPrefKey, "true");
                }
            }
        }
    }

    public void handleAction(final BaseActivity baseActivity, Module module, String actionString) {
        if (actionString != null && actionString.trim().length() != 0) {
            String[] items = actionString.split("://");
            GenericActionProtocol protocol = genericActionProtocolFromString(items[0]);
            String actionText;
            String[] itemsForActionString;

            // Three tail choices. With no "://" and an unrecognised scheme, the whole string is a
            // bare action path. With "://", the tail is what follows the first "://". Otherwise
            // (mailto: or tel: without "://") the tail is again the whole string, which those
            // branches ignore because they use actionString directly.
            if (items.length < 2 && protocol == GenericActionProtocol.UNKNOWN) {
                protocol = GenericActionProtocol.EVROREX;
                itemsForActionString = items[0].split("/");
            } else if (items.length >= 2) {
                itemsForActionString = items[1].split("/");
            } else {
                itemsForActionString = items[0].split("/");
            }
            // params drops the action name; actionText rejoins the parameters with "/" and leaves
            // them encoded, and actionTextDecoded is the decoded copy. For "promptoptions/T/a/b",
            // params is ["T","a","b"] and actionText is "T/a/b". Each case picks the form it
            // needs, and some decode single parameters themselves.
            String[] params = Arrays.copyOfRange(itemsForActionString, 1, itemsForActionString.length);
            actionText = StringUtils.join(params, "/");
            String actionTextDecoded = ABUrlEncoder.decode(actionText);

            if (module == null) {
                module = Session.getInstance().getCurrentModule();
            }

            // Snapshot of the current story taken before the switch; cases that move the session
            // to another story do not change this local unless they assign it.
            FeedStoryModel story = Session.getInstance().getCurrentStory();

            // Only the evrorex and module schemes reach the action switch. mailto goes to the mail
            // helper, and tel opens the dialer with the full string as its URI; http, https and
            // ftp strings return here without any effect.
            if (protocol != GenericActionProtocol.EVROREX && protocol != GenericActionProtocol.MODULE) {
                if (protocol == GenericActionProtocol.MAILTO) {
                    MailHelper.getInstance().sendMailFromMailTo(baseActivity, actionString);
                } else if (protocol == GenericActionProtocol.TEL) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(actionString));
                    baseActivity.startActivity(intent);
                }
                return;
            }

            // The action name is the first segment of the tail, matched case-insensitively;
            // UNKNOWN falls into the empty case group further down.
            GenericAction action = genericActionFromString(itemsForActionString[0]);

            switch (action) {
                case ADD_CALENDAR_EVENT:
                    addCalendarEvent(baseActivity, actionText);
                    break;
                case ALERT:
                    showAlert(baseActivity, actionTextDecoded);
                    break;
                case AUDIO_PLAY_PAUSE:
                    // The current story's "link" may be a plain string or a map whose "value"
                    // entry holds the URL; either form becomes the URL whose playback is toggled.
                    // A missing or null link, or no current story, does nothing.
                    if (story != null) {
                        Map<String, Object> storyData = story.getData();
                        if (storyData.containsKey("link") && storyData.get("link") != null) {
                            String url = "";
                            if (storyData.get("link") instanceof String) {
                                url += storyData.get("link");
                            } else if (storyData.get("link") instanceof Map<?, ?>) {
                                url += ((Map<?, ?>) storyData.get("link")).get("value");
                            }
                            MediaPlaybackController.togglePlayback(url);
                        }
                    }
                    break;
                case AUDIO_PLAY:
                    // With feed info in the session, the whole story list is queued and playback
                    // starts at the decoded URL; without it, the first parameter is played as it
                    // is, undecoded.
                    if (params.length >= 1) {
                        if (Session.getInstance().getFeedInfo() != null) {
                            MediaPlaybackController.enqueue(Session.getInstance().getFeedInfo().getStories(), ABUrlEncoder.decode(params[0]));
                        } else {
                            MediaPlaybackController.play(params[0]);
                        }
                    }
                    break;
                case AUDIO_EXIT:
                    MediaPlaybackController.stop();
                    break;
                case AUDIO_NEXT:
                    MediaPlaybackController.forward();
                    break;
                case AUDIO_PREVIOUS:
                    MediaPlaybackController.rewind();
                    break;
                case AUDIO_STOP:
                    MediaPlaybackController.stop();
                    break;
                case TOGGLE_SIDE_NAVIGATION:
                    ABSideMenuController.toggleMenu(baseActivity);
                    break;
                case OPEN_SIDE_NAVIGATION:
                    ABSideMenuController.openMenu(baseActivity);
                    break;
                case CLOSE_SIDE_NAVIGATION:
                    ABSideMenuController.closeMenu(baseActivity);
                    break;
                case FLIP_TO_MAP:
                // Both names open the map activity, and only when the current module's type is
                // custommap. The module travels as a RequestInfo in the intent extras, and the
                // slide transition replaces the default activity animation.
                case SWITCH_TO_MAP: {
                    Module currentModule = Session.getInstance().getCurrentModule();
                    if (CUSTOMMAP.equalsIgnoreCase(currentModule.getModuleType())) {
                        Intent intent = IntentFactory.getMapActivity();
                        intent.putExtra("requestInfo", new RequestInfo(currentModule, SLNavigationLocation.detail));
                        baseActivity.startActivity(intent);
                        baseActivity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
                    }
                    break;
                }
                case SWITCH_TO_MODULE: {
                    if (params.length > 0) {
                        String routeId = ABUrlEncoder.decode(params[0]);
                        Module switchToModule = null;

                        /* Special case 'Welcome' routeId to select first module */
                        if ("welcome".equalsIgnoreCase(routeId)) {
                            if (Session.getInstance().getConfig().getModules().size() > 0)
                                switchToModule = Session.getInstance().getConfig().getModules().get(0);
                        } else {
                            switchToModule = Session.getInstance().getModuleByRouteId(routeId);
                        }
                        if (switchToModule != null) {
                            ABSideMenuController.syncronizeMenuSelection(baseActivity, switchToModule);
                            RequestProcessor.request(baseActivity, new RequestInfo(switchToModule, SLNavigationLocation.unknown));
                        } else {
                            NotificationHelper.longToast("Module " + routeId + " is not defined.");
                        }
                    }
                    break;
                }
                case PULL_FROM_MODULE:
                case SWITCH_TO_DETAIL: {
                    // Runs after authentication succeeds, possibly off the UI thread, so the work
                    // is posted back with runOnUiThread. It needs routeId, key and value, and it
                    // skips the pull when the session already shows that module with a current
                    // story whose data holds that key with an equal value. Example:
                    // "pullfrommodule/speakers/id/17" does nothing while "speakers" is current and
                    // its current story's id equals "17".
                    Runnable sguccessRunnable = new Runnable() {
                        @Override
                        public void run() {
                            baseActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Module currModule = Session.getInstance().getCurrentModule();
                                    FeedStoryModel currStory = Session.getInstance().getCurrentStory();
                                    if (params.length >= 3) {
                                        String routeId = params[0];
                                        String key = params[1];
                                        String val = params[2];
                                        if (!currModule.getRouteId().equals(routeId) || currStory == null ||
                                                !currStory.getData().containsKey(key) || !val.equals(currStory.getData().get(key)))
                                            pullFromModule(baseActivity, params, false);
                                    }
                                }
                            });
                        }
                    };
                    AuthHelper.SharedInstance().authBeforeAction(sguccessRunnable);
                    break;
                }
                // Same checks as the pull case, but pullFromModule is told to request the module
                // itself before showing its detail.
                case PUSH_DETAIL: {
                    Runnable sguccessRunnable = new Runnable() {
                        @Override
                        public void run() {
                            baseActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Module currModule = Session.getInstance().getCurrentModule();
                                    FeedStoryModel currStory = Session.getInstance().getCurrentStory();
                                    if (params.length >= 3) {
                                        String routeId = params[0];
                                        String key = params[1];
                                        String val = params[2];
                                        if (!currModule.getRouteId().equals(routeId) || currStory == null ||
                                                !currStory.getData().containsKey(key) || !val.equals(currStory.getData().get(key)))
                                            pullFromModule(baseActivity, params, true);
                                    }
                                }
                            });
                        }
                    };
                    AuthHelper.SharedInstance().authBeforeAction(sguccessRunnable);
                    break;
                }
                case PUSH_MODULE:
                case LAUNCH_MODAL_MODULE: {
                    // The module parameter may have been reassigned above, so it is copied into a
                    // final local that the anonymous Runnable can capture.
                    final Module targetModule = module;
                    Runnable sguccessRunnable = new Runnable() {
                        @Override
                        public void run() {
                            baseActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The push is skipped when the first parameter names the
                                    // module that is already current. With no parameters the route
                                    // id is "", and pushModule falls back to the captured module.
                                    String routeId = params.length > 0 ? params[0] : "";
                                    if (!Session.getInstance().getCurrentModule().getRouteId().equals(routeId)) {
                                        pushModule(baseActivity, params, targetModule);
                                    }
                                }
                            });
                        }
                    };

                    AuthHelper.SharedInstance().authBeforeAction(sguccessRunnable);
                    break;
                }
                case LAUNCH_EXTERNAL_BROWSER:
                    if (params.length > 0) {
                        launchExternalBrowser(baseActivity, params[0]);
                    }
                    break;
                case LAUNCH_CHAT:
                    if (params.length > 0) {
                        // Copied to a final local for the same capture reason as in the push case.
                        // Once chat consent is granted, the chat builder gets "id" from the first
                        // parameter and, when there is one, "name" from the second. The consent
                        // check and its error dialog use the app's main activity, not the calling
                        // one.
                        final Module moduleFinal = module;
                        ConsentHelper.checkConsent(ABApplication.getMainActivity(), ConsentScope.CHAT.toString(), new ConsentFragment.ConsentCallback() {
                            @Override
                            public void hasConsent() {
                                RequestInfo ri = new RequestInfo(moduleFinal, SLNavigationLocation.unknown);
                                ri.setExtraValue("id", params[0]);
                                if (params.length > 1) {
                                    ri.setExtraValue("name", params[1]);
                                }
                                ChatBuilder.getInstance().build(baseActivity, ri);
                            }

                            @Override
                            public void deniedConsent() {
                                ConsentHelper.showError(ABApplication.getMainActivity());
                            }
                        });
                    }
                    break;
                case LAUNCH_BARCODE_SCANNER:
                    if (params.length > 0) {
                        // The decoded first parameter goes to the scanner builder under
                        // "scannerRouteId", together with the module.
                        String routeId = ABUrlEncoder.decode(params[0]);
                        RequestInfo ri = new RequestInfo(module, SLNavigationLocation.unknown);
                        ri.setExtraValue("scannerRouteId", routeId);

                        ScannerBuilder.getInstance().build(baseActivity, ri);
                    }
                    break;
                case LAUNCH_FEED_SLIDER_CONFIG:
                    FeedSliderHelper.showDialog(baseActivity);
                    break;
                case LAUNCH_STORY_EDITOR:
                    // The editor opens on the current story at its session position; the creator
                    // variant below passes no story and position 0.
                    StoryEditorBuilder.getInstance().build(baseActivity, module, story, Session.getInstance().getStoryPosition());
                    break;
                case LAUNCH_STORY_CREATOR:
                    StoryEditorBuilder.getInstance().build(baseActivity, module, null, 0);
                    break;
                case LAUNCH_POLL:
                    if (params.length > 0) {
                        PollHelper.getInstance().buildPoll(baseActivity, params[0]);
                    }
                    break;
                // For the three Twitter actions, actionText only has to be non-blank; the text and
                // user name come from the current story, not from the parameters.
                case TWITTER_FOLLOW:
                    twitterFollow(baseActivity, actionText);
                    break;
                case TWITTER_REPLY:
                    twitterReply(baseActivity, actionText);
                    break;
                case TWITTER_RETWEET:
                    twitterRetweet(baseActivity, actionText);
                    break;
                case PLAY_ANDROID_VIDEO:
                    if (!ConvertHelper.isEmpty(actionText))
                        playAndroidVideo(baseActivity, actionText);
                    break;
                // NOTIFICATION shows the whole decoded tail, while TOAST shows only the first
                // decoded parameter: "notification/a/b" shows "a/b", and "toast/a/b" shows "a".
                case NOTIFICATION:
                    NotificationHelper.longToast(actionTextDecoded);
                    break;
                case TOAST:
                    if (params.length > 0) {
                        NotificationHelper.longToast(ABUrlEncoder.decode(params[0]));
                    }
                    break;
                case LAUNCH_FORM:
                    // actionText is passed still encoded; launchForm decodes only the friendly
                    // name.
                    launchForm(baseActivity, module, actionText);
                    break;
                case PLAY_AUDIO:
                case PLAY_MEDIA:
                    if (params.length >= 1) {
                        if (Session.getInstance().getFeedInfo() != null) {
                            MediaPlaybackController.enqueue(Session.getInstance().getFeedInfo().getStories(), ABUrlEncoder.decode(params[0]));
                        } else {
                            MediaPlaybackController.play(params[0]);
                        }
                    }
                    break;

                case EMAIL_PDF:
                case PRINT_PDF:

                    // Without a current story, a placeholder story is built from the module's feed
                    // URL and title so the PDF share has something to render; with one, the story
                    // itself is shared. Both paths ask for a ".pdf" attachment.
                    if (story == null) {
                        story = new FeedStoryModel();
                        story.setDetailWebUrl(module.getFeedUrl());
                        story.setTitle(module.getFeedTitle());

                        ShareHelper shareHelper = new ShareHelper(baseActivity, module);
                        shareHelper.doShareAttachment(baseActivity, story, ".pdf");
                    } else {
                        ShareHelper shareHelper = new ShareHelper(baseActivity, module);
                        shareHelper.doShareAttachment(baseActivity, story, ".pdf");
                    }
                    break;

                case CREATE_NEW_MODULE:
                    // Expects moduleType, then feed URL segments, then
                    // title/subHeading/cacheTime/feedFormat/templateId, so at least six
                    // parameters. The feed URL is rebuilt from params[1] up to, but not including,
                    // the last five. For params [t,a,b,T,S,60,json,3], the loop joins i=1 and i=2
                    // into "a/b". With exactly six parameters the loop does not run and the URL is
                    // empty.
                    if (params.length > 5) {
                        StringBuilder feedUrl = new StringBuilder();

                        for (int i = 1; i < (params.length - 5); i++) {
                            if (i > 1) {
                                feedUrl.append("/");
                            }
                            feedUrl.append(params[i]);
                        }

                        String url = feedUrl.toString();
                        // When the third parameter is "Twitter", the URL is instead everything in
                        // the decoded tail after its first "/", meaning every decoded parameter
                        // but the module type, the trailing five included. Otherwise the rebuilt
                        // URL is decoded and its spaces become "+".
                        if ("Twitter".equals(params[2])) {
                            url = actionTextDecoded.substring(actionTextDecoded.indexOf("/") + 1);
                        } else {
                            url = ABUrlEncoder.decode(url);
                            url = url.replace(' ', '+');
                        }

                        createNewModule(baseActivity, params[0], url, params[params.length - 5], params[params.length - 4],
                                params[params.length - 3], params[params.length - 2], params[params.length - 1]);
                    }
                    break;
                case LAUNCH_UPDATE_PROMPT: {
                    // The update prompt opens the store listing for this app's package; the review
                    // prompt action further down has an empty case.
                    launchReviewPrompt(baseActivity);
                    break;
                }
                // Both send variants hand the current module and story to NoteHelper, either as an
                // attachment or as inline text.
                case SEND_NOTE_AS_ATTACHMENT:
                    NoteHelper.shareNoteAttachment(baseActivity, module, story);
                    break;
                case SEND_NOTE_AS_INLINE_TEXT:
                    NoteHelper.shareNote(baseActivity, module, story);
                    break;
                case NEW_NOTE: {
                    // A new note opens the editor with no story, while CREATE_NOTE below opens the
                    // same editor on the current story.
                    RequestInfo info = new RequestInfo();
                    info.setModule(module);
                    NoteDetailFragment noteDetailFragment = new NoteDetailFragment();
                    noteDetailFragment.init(module, SLNavigationLocation.detail, R.layout.noteedit);
                    noteDetailFragment.setStory(null);
                    FragmentHelper.addDetailFragment(baseActivity, noteDetailFragment, info);
                    break;
                }
                case DELETE_NOTE:
                    handleNoteRemove(baseActivity, module, story);
                    break;
                case CREATE_NOTE: {
                    RequestInfo requestInfo = new RequestInfo();
                    requestInfo.setModule(module);
                    NoteDetailFragment noteDetailFragment = new NoteDetailFragment();
                    noteDetailFragment.init(module, SLNavigationLocation.detail, R.layout.noteedit);
                    noteDetailFragment.setStory(story);
                    FragmentHelper.addDetailFragment(baseActivity, noteDetailFragment, requestInfo);
                    break;
                }
                case PREVIOUS_NOTE: {
                    // Steps back one note. The session's current story and position move first,
                    // and then the editor fragment is added with a POP transition. At position 0 a
                    // localised toast reports the start instead.
                    int index = Session.getInstance().getStoryPosition();
                    FeedInfo feedinfo = Session.getInstance().getFeedInfo();
                    if (index > 0) {
                        index--;
                        story = feedinfo.getStory(index);

                        Session.getInstance().setCurrentStory(index, story);
                        RequestInfo requestInfo = new RequestInfo();
                        requestInfo.setModule(module);
                        requestInfo.addTransitionOption(SLViewTransitionOption.POP);
                        NoteDetailFragment noteDetailFragment = new NoteDetailFragment();
                        noteDetailFragment.init(module, SLNavigationLocation.detail, R.layout.noteedit);
                        noteDetailFragment.setStory(story);

                        FragmentHelper.addDetailFragment(baseActivity, noteDetailFragment, requestInfo);
                    } else {
                        Toast.makeText(baseActivity, ConfigHelper.localize("notes_begining_reached"), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case NEXT_NOTE: {
                    int index = Session.getInstance().getStoryPosition();
                    FeedInfo feedinfo = Session.getInstance().getFeedInfo();
                    // Mirrors the previous-note case and moves forward unless the position is
                    // already the last index, size minus one. An empty list gives -1, so any
                    // position shows the end toast.
                    if (index < feedinfo.getStories().size() - 1) {
                        index++;
                        FeedStoryModel newStory = feedinfo.getStory(index);

                        Session.getInstance().setCurrentStory(index, newStory);

                        RequestInfo info = new RequestInfo();
                        info.setModule(module);
                        info.addTransitionOption(SLViewTransitionOption.POP);

                        NoteDetailFragment noteDetailFragment = new NoteDetailFragment();
                        noteDetailFragment.init(module, SLNavigationLocation.detail, R.layout.noteedit);
                        noteDetailFragment.setStory(newStory);
                        FragmentHelper.addDetailFragment(baseActivity, noteDetailFragment, info);
                    } else {
                        Toast.makeText(baseActivity, ConfigHelper.localize("notes_ending_reached"), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case PREVIOUS_ITEM: {
                    // Unlike the note cases, reaching either end here is silent; showStory
                    // refreshes and stores the story and then requests the detail view.
                    int currentIndex = Session.getInstance().getStoryPosition();
                    FeedInfo feedInfo = Session.getInstance().getFeedInfo();
                    if (currentIndex > 0) {
                        currentIndex--;
                        showStory(baseActivity, module, currentIndex, feedInfo);
                    }
                    break;
                }
                case NEXT_ITEM: {
                    int currentIndex = Session.getInstance().getStoryPosition();
                    FeedInfo feedInfo = Session.getInstance().getFeedInfo();
                    if (currentIndex < feedInfo.getStories().size() - 1) {
                        currentIndex++;
                        showStory(baseActivity, module, currentIndex, feedInfo);
                    }
                    break;
                }
                case TOGGLE_BOOKMARK:
                    // The toast is shown before the bookmark changes. invalidateOptionsMenu makes
                    // the activity rebuild its menu so a bookmark item can reflect the new state.
                    if (BookmarkHelper.isBookmarked(story, module, BookmarkType.bookmark)) {
                        NotificationHelper.shortToast(ConfigHelper.localize("removing_a_bookmark_message"));
                        BookmarkHelper.removeBookmark(story, module, BookmarkType.bookmark);
                    } else {
                        NotificationHelper.shortToast(ConfigHelper.localize("adding_a_bookmark_message"));
                        BookmarkHelper.addBookmark(story, module, BookmarkType.bookmark);
                    }
                    baseActivity.invalidateOptionsMenu();
                    break;
                case REMOTE_BOOKMARK_SYNC:
                    // Sync needs a login only when auth is enabled; otherwise, or once logged in,
                    // bookmarks sync right away. The login screen receives the original action
                    // string.
                    if (!AuthHelper.isLoggedIn() && AuthHelper.SharedInstance().isAuthEnabled()) {
                        NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
                        AuthHelper.SharedInstance().showAuth(baseActivity, "login", actionString);
                    } else {
                        BookmarkHelper.syncBookmarks();
                    }
                    break;
                case TWEET_MESSAGE_WITH_PROMPT:
                case NEW_TWEET:
                case TOGGLERESOURCE2:
                case TOGGLERESOURCE3:
                case TOGGLERESOURCE4:
                // These actions are recognised but have no effect here; UNKNOWN lands here too, so
                // unrecognised names fail silently.
                case UNKNOWN:
                case CAMERA_FLASH:
                case AUDIO_FAST:
                case TOGGLEFACILITIES:
                case TOGGLETERRITORY:
                    break;
                case TOGGLETERRAIN: {
                    // The terrain toggle and find-me below act only when the detail pane holds an
                    // EarthmapFragment; instanceof is also false for null.
                    Fragment detailFragment = FragmentHelper.getDetailFragment(baseActivity);
                    if (detailFragment != null && detailFragment instanceof EarthmapFragment) {
                        ((EarthmapFragment) detailFragment).toggleTerrain();
                    }
                    break;
                }
                case FIND_ME: {
                    Fragment detailFragment = FragmentHelper.getDetailFragment(baseActivity);
                    if (detailFragment != null && detailFragment instanceof EarthmapFragment) {
                        ((EarthmapFragment) detailFragment).findMeWithCheck();
                    }
                    break;
                }
                case POP_OVER_MODULE:
                    // Needs at least two parameters, though only the first, the route id, is used.
                    if (params.length >= 2) {
                        popoverModule(baseActivity, params[0]);
                    }
                    break;
                case EXECUTE_JAVASCRIPT: {
                    // Runs params[1], undecoded, as JavaScript in the view with id webview;
                    // params[0] is not used. Nothing happens when the layout has no such view.
                    WebView webView = (WebView) baseActivity.findViewById(R.id.webview);
                    if (webView != null && params.length > 1) {
                        webView.loadUrl("javascript:" + params[1]);
                    }
                    break;
                }
                case PROMPT_OPTIONS:
                    // The decoded tail is "title/option/option...", with each option made of three
                    // '|'-separated parts; see buildOptions.
                    if (actionTextDecoded != null && actionTextDecoded.trim().length() > 0) {
                        promptOptions(baseActivity, actionTextDecoded);
                    }
                    break;
                case EMAIL_CSV:
                    // Exports the session feed as CSV. params[2] decodes to comma-separated field
                    // names that form both the header and the column order; params[0] and
                    // params[1] are not read. For fields "title,date", a story with only a title
                    // yields the row [title, ""].
                    if (params.length > 2) {
                        String str = ABUrlEncoder.decode(params[2]);
                        String[] fields = str.split(",");

                        StringWriter stringOutStringOutput = new StringWriter();
                        CSVWriter csvWriter = new CSVWriter(stringOutStringOutput);

                        csvWriter.writeNext(fields);
                        // Each story becomes one row: a missing field becomes an empty cell, and a
                        // present value is written with toString.
                        for (FeedStoryModel item : Session.getInstance().getFeedInfo().getStories()) {
                            List<String> renderedFields = new ArrayList<>();
                            Map<String, Object> itemData = item.getData();
                            for (String field : fields) {
                                if (itemData.containsKey(field)) {
                                    renderedFields.add(itemData.get(field).toString());
                                } else {
                                    renderedFields.add("");
                                }
                            }
                            csvWriter.writeNext(renderedFields.toArray(new String[0]));
                        }
                        String output = stringOutStringOutput.toString();

                        // The CSV goes to export.csv in the app's external files directory,
                        // replacing any earlier export. It is shared through a file provider URI
                        // in an ACTION_SEND chooser.
                        File outputFile = new File(baseActivity.getBaseContext().getExternalFilesDir(null), "export.csv");
                        IOHelper.writeStorage(outputFile.getAbsolutePath(), output);
                        Uri path = ShareHelper.getFileProviderPath(baseActivity, outputFile);

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/csv");
                        intent.putExtra(Intent.EXTRA_STREAM, path);

                        baseActivity.startActivity(Intent.createChooser(intent, ConfigHelper.localize("send_using_message")));
                    }
                    break;

                case SHOW_LIST:
                    // Shows the list by replacing the detail pane with an empty detail fragment.
                    FragmentHelper.addDetailFragment(baseActivity, new EmptyDetailFragment());
                    break;
                case SHOW_MAP: {
                    /* Attempt to update earthmap with a list of stories. */
                    Fragment earthNavFrag = FragmentHelper.getNavigationFragment(baseActivity);
                    // Acts only when the navigation fragment is the generic list and the list
                    // view's adapter is the generic feed adapter. An empty feed is passed as null,
                    // so the map builder gets either stories or nothing.
                    if (earthNavFrag instanceof GenericNavigationFragment) {
                        StickyListHeadersListView genList = (StickyListHeadersListView) baseActivity.findViewById(R.id.generic_feed_list_view);
                        if (genList.getAdapter() instanceof GenericFeedListAdapter) {
                            FeedInfo info = ((GenericFeedListAdapter) genList.getAdapter()).getFeedInfo().getStories().size() > 0 ? ((GenericFeedListAdapter) genList.getAdapter()).getFeedInfo() : null;
                            RequestInfo earthFragRequestInfo = ((GenericNavigationFragment) earthNavFrag).getRequestInfo();
                            EarthmapBuilder.getInstance().navigateTo(baseActivity, earthFragRequestInfo, null, info);
                        }
                    }
                    break;
                }
                case JUMP_TO_MAPITEM: {
                    if (params.length > 0) {
                        // The first parameter names the map module. The current story's value
                        // under the module's "idKey" setting is passed as "booth" when it is
                        // non-empty, and only a custommap module opens the map activity.
                        String routeId = ABUrlEncoder.decode(params[0]);
                        String idKey = MapUtil.getString(module, "idKey");
                        String boothId = (String) Session.getInstance().getCurrentStory().getData().get(idKey);
                        CompactMap<String, String> extras = new CompactMap<>();
                        if (!ConvertHelper.isEmpty(boothId)) {
                            extras.put("booth", boothId);
                        }
                        Module mapModule = Session.getInstance().getModuleByRouteId(routeId);
                        if (mapModule != null && CUSTOMMAP.equalsIgnoreCase(mapModule.getModuleType())) {
                            Intent intent = IntentFactory.getMapActivity();
                            intent.putExtra("requestInfo", new RequestInfo(mapModule, SLNavigationLocation.detail, extras));
                            baseActivity.startActivity(intent);
                        }
                    }
                    break;
                }
                case SHARE_ARTICLE: {
                    // Shares the current article through ShareHelper for the given module.
                    ShareHelper shareHelper = new ShareHelper(baseActivity, module);
                    shareHelper.doShare();
                    break;
                }
                case EXECUTE_URL: {
                    // executeUrl reads the parameters as url, start message, sent message and
                    // error message.
                    executeUrl(params);
                    break;
                }
                case LAUNCH_SURVEY: {
                    if (actionTextDecoded != null && actionTextDecoded.trim().length() > 0) {
                        launchSurvey(baseActivity, actionTextDecoded);
                    }
                    break;
                }
                case LAUNCH_TUTORIAL: {
                    // Survey and tutorial both take the whole decoded tail and do nothing when it
                    // is blank.
                    if (actionTextDecoded != null && actionTextDecoded.trim().length() > 0) {
                        launchTutorial(baseActivity, actionTextDecoded);
                    }
                    break;
                }
                case DOWNLOAD_DOC_AND_OPEN_EXTERNALLY:
                    // Needs url, extension and filename, each non-empty after decoding; the
                    // filename is only checked, not used afterward. Nothing happens when no MIME
                    // type can be found.
                    if (params.length > 2) {
                        final String url = ABUrlEncoder.decode(params[0]);
                        final String extension = ABUrlEncoder.decode(params[1]);
                        String filename = ABUrlEncoder.decode(params[2]);
                        if (url.length() >= 1 && extension.length() >= 1 && filename.length() >= 1) {
                            // A URL without a file extension takes the type of the extension given.
                            String urlExtension = MimeTypeMap.getFileExtensionFromUrl(url);
                            // Example: for a URL ending in "/file" with extension ".pdf", the URL
                            // yields no extension, so lastIndexOf('.') + 1 gives "pdf". With
                            // extension "pdf", lastIndexOf is -1 and the whole string is kept.
                            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(urlExtension.isEmpty() ? extension.substring(extension.lastIndexOf('.') + 1) : urlExtension);

                            if (mimeType != null && mimeType.length() >= 1) {
                                FileDownloadAsyncTask downloadFile = new FileDownloadAsyncTask(baseActivity, url, extension, new OnEndProgressCallBackListener() {
                                    @Override
                                    public void onProgressEnd() {
                                        // Runs when the download ends, and opens the file only if
                                        // it exists and is current. The read-permission flag
                                        // together with ClipData carries the URI grant to
                                        // whichever app is picked in the chooser.
                                        String path = ShareHelper.getDownloadedPath(baseActivity, url, extension);
                                        if (ShareHelper.fileExistsAndCurrent(path)) {
                                            Uri uri = ShareHelper.getFileProviderPath(baseActivity, url, extension);
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.setDataAndType(uri, mimeType);
                                            ClipData clipData = ClipData.newUri(baseActivity.getContentResolver(), "", uri);
                                            intent.setClipData(clipData);

                                            baseActivity.startActivity((Intent.createChooser(intent, ConfigHelper.localize("open_using_message"))));
                                        }
                                    }
                                });
                                downloadFile.execute();
                            }
                        }
                    }
                    break;
                case SAVE_STORY_TO_GLOBAL_DICTIONARY:
                    if (params.length > 0) {
                        // Stores the current story's data map under the first parameter in the
                        // configuration's global generic dictionary.
                        Session.getInstance().getConfig().getSettings().getGenericDictionary().put(params[0], Session.getInstance().getCurrentStory().getData());
                    }
                    break;
                case SAVE_VALUE_TO_GLOBAL_DICTIONARY:
                    if (params.length >= 2) {
                        // Hands the first two parameters, undecoded, to PresetHelper as its two
                        // arguments.
                        PresetHelper.getInstance().addPreset(params[0], params[1]);
                    }
                    break;

                case SET_BODY_FONT_SIZE:
                    // Three tail segments mean at least two parameters. The size in params[1] may
                    // contain only letters, digits, '-', '%' or '.', for example "120%" or
                    // "1.2em", which keeps quotes out of the single-quoted JavaScript argument.
                    // Because the pattern uses *, an empty size also passes. The HTML cache is
                    // cleared before the call.
                    if (itemsForActionString.length >= 3 && Pattern.matches("[a-zA-Z0-9\\-%.]*", params[1])) {
                        String js = "setBodyFontSize('" + params[1] + "')";

                        IOHelper.clearHtmlCache();

                        WebView webView = (WebView) baseActivity.findViewById(R.id.webview);
                        if (webView != null && params.length > 1) {
                            webView.loadUrl("javascript:" + js);
                        }
                    }
                    break;

                case PLAY_AUDIO_FOR_UIACTION:
                    break;

                case POP_STACK:
                    break;
                case TOGGLE_LIST_VIEW_MODE: {
                    // Flips the current module between grid and list, then rebuilds the list in
                    // place. The flag suppresses the next navigation animation, and the top back
                    // stack entry is popped synchronously before the builder runs. baseActivity
                    // must be an ABActivity, or the cast fails.
                    Module currentModule = Session.getInstance().getCurrentModule();
                    if (currentModule.getStartingViewType() == SLStartingViewType.grid) {
                        currentModule.setStartingViewType(SLStartingViewType.list);
                    } else {
                        currentModule.setStartingViewType(SLStartingViewType.grid);
                    }

                    ABActivity abActivity = (ABActivity) baseActivity;

                    FragmentHelper.disableNextNavTransitionAnimation = true;
                    baseActivity.getSupportFragmentManager().popBackStackImmediate();

                    GenericFeedListBuilder.build(baseActivity, new RequestInfo(currentModule, SLNavigationLocation.unknown), abActivity.getCurrentFragment());
                    break;
                }
                case TOGGLE_PDF_VIEW_MODE:
                    View viewContainer;
                    // PdfViewerHelper.pdfViewerLayout, when set, holds the PDF views; otherwise
                    // they are looked up under content_view. The toggle is the last item of the
                    // toolbar menu.
                    if (PdfViewerHelper.pdfViewerLayout != null) {
                        viewContainer = PdfViewerHelper.pdfViewerLayout;
                    } else {
                        viewContainer = baseActivity.findViewById(R.id.content_view);
                    }

                    Toolbar toolbar = (Toolbar) viewContainer.findViewById(R.id.navbar);

                    View pdfGridViewContainer = viewContainer.findViewById(R.id.pdfGridViewContainer);
                    PDFView pdfView = (PDFView) viewContainer.findViewById(R.id.pdfView);
                    View pdfThumbnailBarContainer = viewContainer.findViewById(R.id.pdfThumbnailBarContainer);
                    TextView pageNumTextView = (TextView) viewContainer.findViewById(R.id.pageNumTextView);

                    Menu menu = toolbar.getMenu();
                    MenuItem toggleItem = menu.getItem(menu.size() - 1);

                    // Icons are tinted with the configured logo bar text colour, or black when it
                    // cannot be converted. Before Lollipop the drawables come from Resources,
                    // because Context.getDrawable needs API 21.
                    int logoBarTextColor = ConvertHelper.hexToDecimal(Session.getInstance().getConfig().getSettings().getLogoBarTextColor(), Color.BLACK);

                    Drawable presenterDrawable;
                    Drawable dialPadDrawable;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        presenterDrawable = Session.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.presentation);
                        presenterDrawable.setColorFilter(logoBarTextColor, PorterDuff.Mode.SRC_ATOP);
                        dialPadDrawable = Session.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.dial_pad);
                        dialPadDrawable.setColorFilter(logoBarTextColor, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        presenterDrawable = Session.getInstance().getApplicationContext().getDrawable(R.drawable.presentation);
                        presenterDrawable.setColorFilter(logoBarTextColor, PorterDuff.Mode.SRC_ATOP);
                        dialPadDrawable = Session.getInstance().getApplicationContext().getDrawable(R.drawable.dial_pad);
                        dialPadDrawable.setColorFilter(logoBarTextColor, PorterDuff.Mode.SRC_ATOP);
                    }

                    // A visible PDF view means switching to the page grid and offering "Show
                    // Viewer". Otherwise the viewer, thumbnails and page number come back and the
                    // item offers "Show Grid". INVISIBLE keeps layout space reserved for the
                    // hidden views.
                    if (pdfView.getVisibility() == View.VISIBLE) {
                        toggleItem.setTitle("Show Viewer");
                        toggleItem.setIcon(presenterDrawable);
                        pdfView.setVisibility(View.INVISIBLE);
                        pdfThumbnailBarContainer.setVisibility(View.INVISIBLE);
                        pageNumTextView.setVisibility(View.INVISIBLE);
                        pdfGridViewContainer.setVisibility(View.VISIBLE);
                    } else {
                        toggleItem.setTitle("Show Grid");
                        toggleItem.setIcon(dialPadDrawable);
                        pdfView.setVisibility(View.VISIBLE);
                        pdfThumbnailBarContainer.setVisibility(View.VISIBLE);
                        pageNumTextView.setVisibility(View.VISIBLE);
                        pdfGridViewContainer.setVisibility(View.INVISIBLE);
                    }
                    break;
                case LAUNCH_REVIEW_PROMPT:
                    break;
            }
        }
    }

    /**
     * Builds a temporary module from the CREATE_NEW_MODULE parameters and navigates to it. The
     * feed URL is expanded as a template against the current module's dictionary. A non-numeric
     * cache time or template id becomes 0, and the feed format is matched case-insensitively,
     * defaulting to JSON when nothing matches.
     */
    private static void createNewModule(BaseActivity activity, String sModuleType, String feedUrl, String feedTitle, String subHeading, String sCacheTime, String sFeedFormat, String sTemplateId) {
        subHeading = ABUrlEncoder.decode(subHeading);
        String parsedFeedUrl = TemplateParser.getInstance().parse(feedUrl, Session.getInstance().getCurrentModule().getGenericDictionary());
        int cacheTime = ConvertHelper.stringToInt(sCacheTime, 0);
        SLFeedFormat feedFormat = SLFeedFormat.JSON;
        for (SLFeedFormat format : EnumUtils.getEnumList(SLFeedFormat.class)) {
            if (format.toString().equalsIgnoreCase(sFeedFormat)) {
                feedFormat = format;
                break;
            }
        }
        int templateId = ConvertHelper.stringToInt(sTemplateId, 0);


        // Module id -1 and cache id "tempmodule" mark it as the temporary module; the loop below
        // removes an earlier module with the same cache id, so only the newest one stays listed.
        Module module = new Module();
        module.setModuleId(-1);
        module.setCacheId("tempmodule");
        module.setModuleType(sModuleType);
        module.setFeedUrl(parsedFeedUrl);
        module.setFeedFormat(feedFormat);
        module.setCacheTime(cacheTime);
        module.setSubHeading(subHeading);
        module.setTemplateId(templateId);

        // clean any previous instances
        for (Module mod : Session.getInstance().getConfig().getModules()) {
            if (module.getCacheId().equals(mod.getCacheId())) {
                Session.getInstance().getConfig().getModules().remove(mod);
                // Breaking right after remove ends the for-each before its iterator is used again,
                // which would otherwise throw ConcurrentModificationException.
                break;
            }
        }

        Session.getInstance().getConfig().getModules().add(module);

        RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
        RequestProcessor.request(activity, requestInfo);
    }

    /**
     * param is "surveyId/.../instanceId/friendlyName". The id is lower-cased and trimmed before
     * lookup, the third segment is the instance id and the fourth, decoded, is the friendly name;
     * both are "" when missing. The second segment is not read here, but every segment is passed
     * on to buildSurvey. An unknown survey id does nothing, and a survey with a consent purpose is
     * built only after consent is granted.
     */
    private static void launchSurvey(final BaseActivity baseActivityFinal, String param) {
        String instanceId;
        String friendlyName;

        if (param != null && param.trim().length() > 0) {
            final String[] params = param.split("/");
            if (params.length >= 1) {
                String surveyId = params[0].toLowerCase().trim();
                if (params.length > 3) {
                    friendlyName = ABUrlEncoder.decode(params[3].trim());
                } else {
                    friendlyName = "";
                }
                if (params.length > 2) {
                    instanceId = params[2].trim();
                } else {
                    instanceId = "";
                }
                if (Session.getInstance().getConfig().getSurveys().containsKey(surveyId)) {
                    final SLSurveyModel survey = Session.getInstance().getConfig().getSurveys().get(surveyId);
                    if (survey.getConsentPurposeId() != null) {
                        final String friendlyNameFinal = friendlyName;
                        final String instanceIdFinal = instanceId;
                        ConsentHelper.checkConsent(baseActivityFinal, survey.getConsentPurposeId(), new ConsentFragment.ConsentCallback() {
                            @Override
                            public void hasConsent() {
                                SurveyHelper.buildSurvey(baseActivityFinal, survey, friendlyNameFinal, instanceIdFinal, params);
                            }

                            @Override
                            public void deniedConsent() {
                                ConsentHelper.showError(baseActivityFinal);
                            }
                        });
                    } else {
                        SurveyHelper.buildSurvey(baseActivityFinal, survey, friendlyName, instanceId, params);
                    }
                }
            }
        }
    }

    /**
     * Routes the decoded first segment of the tail to the video builder within the current module.
     * A param of just "/" splits to an empty array, which the length check catches.
     */
    private static void playAndroidVideo(final BaseActivity baseActivity, String param) {
        final String url;

        if (param != null && param.trim().length() > 0) {
            String[] params = param.split("/");

            if (params.length > 0) {
                url = ABUrlEncoder.decode(params[0].trim());

                VideoDetailBuilder.getInstance().routeTo(baseActivity, Session.getInstance().getCurrentModule(), url);
            }
        }
    }

    /**
     * Needs a title and at least one option: "Pick/a/b" gives the title "Pick" and the options
     * ["a","b"].
     */
    private void promptOptions(BaseActivity baseActivity, String param) {
        String promptTitle;
        ArrayList<String> options;

        if (param != null && param.trim().length() > 0) {
            final String[] params = param.split("/");

            if (params.length > 1) {
                promptTitle = params[0].trim();
                options = new ArrayList<>();
                options.addAll(Arrays.asList(params).subList(1, params.length));
                buildOptions(baseActivity, promptTitle, options);
            }
        }
    }

    /**
     * Each option is decoded and split on '|'. Only options with exactly three parts become
     * ActionItemInfo entries, and each part is decoded again; all others are dropped, so the
     * dialog may show fewer items than were given, or none.
     */
    private static void buildOptions(BaseActivity baseActivity, String promptTitle, ArrayList<String> options) {
        ArrayList<ActionItemInfo> promptOptions = new ArrayList<>();
        ActionItemInfo actionItemInfo;

        for (String option : options) {
            String parts[] = ABUrlEncoder.decode(option).split("\\|");

            if (parts.length == 3) {
                actionItemInfo = new ActionItemInfo(ABUrlEncoder.decode(parts[0]), ABUrlEncoder.decode(parts[1]), ABUrlEncoder.decode(parts[2]));
                promptOptions.add(actionItemInfo);
            }
        }

        promptOptions(baseActivity, promptTitle, promptOptions);
    }

    private static void promptOptions(BaseActivity baseActivity, String promptTitle, final List<ActionItemInfo> items) {
        promptOptions(baseActivity, Session.getInstance().getCurrentModule(), promptTitle, items);
    }

    /**
     * Shows the options in a list dialog with a cancel button. Picking an item dismisses the
     * dialog and runs that item's action string through handleAction with the given module, so an
     * option can trigger any action, another prompt included.
     */
    public static void promptOptions(final BaseActivity baseActivity, final Module module, String promptTitle, final List<ActionItemInfo> items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity)
                .setNegativeButton(ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        final PromptOptionAdapter adapter = new PromptOptionAdapter(baseActivity, items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActionItemInfo option = items.get(which);
                dialog.dismiss();
                ActionHandler.getInstance().handleAction(baseActivity, module, option.getAction());
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(promptTitle);
        alertDialog.show();
    }

    /**
     * Resolves the first parameter to a module, falling back to targetModule when the route is
     * empty or unknown; params[2], when present, holds transition options. The menu is
     * synchronised with targetModule, not with the resolved module.
     */
    private static void pushModule(final BaseActivity baseActivity, final String[] params, final Module targetModule) {
        String routeId = params.length > 0 ? params[0] : "";
        Module module = Session.getInstance().getModuleByRouteId(routeId);
        if (module == null) {
            module = targetModule;
        }

        final RequestInfo requestInfo = new RequestInfo();
        requestInfo.setModule(module);
        requestInfo.setNavLocation(SLNavigationLocation.unknown);
        if (params.length > 2) {
            requestInfo.addTransitionOptionsFromString(params[2]);
        }
        final ProgressDialog progressDialog = new ProgressDialog(baseActivity);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setGravity(Gravity.CENTER);
        }
        progressDialog.setMessage(ConfigHelper.localize("retrieving_information_message"));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        // Posted to the main looper. The progress dialog is shown only if it is not already
        // showing and its owner activity has window focus; the request then runs, and the dialog
        // is dismissed within the same message.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing()
                        && progressDialog.getOwnerActivity() != null
                        && progressDialog.getOwnerActivity().hasWindowFocus()) {
                    progressDialog.show();
                }
                RequestProcessor.request(baseActivity, requestInfo);
                ABSideMenuController.syncronizeMenuSelection(baseActivity, targetModule);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Finds the story whose field key equals val in the module with route params[0] and opens its
     * detail, working on a background thread behind a progress dialog. params[3], when present,
     * carries transition options for the detail request. Too few parameters or an unknown route
     * only log an error.
     */
    private static void pullFromModule(final BaseActivity baseActivity, final String[] params, final boolean shouldPushModule) {
        if (params.length < 3) {
            Log.e(LogHelper.getLogTag(), "Not enough parameters to pull from module");
            return;
        }
        String routeId = params[0];
        final String key = params[1];
        final String val = params[2];
        final String stackOption;
        if (params.length > 3) {
            stackOption = params[3];
        } else {
            stackOption = "";
        }

        final Module module = Session.getInstance().getModuleByRouteId(routeId);
        if (module == null) {
            Log.e(LogHelper.getLogTag(), "Module to pull from not found.");
        } else {
            final CacheSettings cacheSettings = new CacheSettings(module.getCacheId(), module.getCacheTime());

            // Only one pull is tracked: a new call interrupts the previous worker before replacing
            // the reference, and the run body does not test the interrupt flag itself.
            if (pullFromModuleThread != null) {
                pullFromModuleThread.interrupt();
            }

            pullFromModuleThread = new Thread(new Runnable() {
                // Created when the Runnable is built, that is, on the calling thread; show and
                // dismiss are posted to the main looper.
                private final ProgressDialog progressDialog = new ProgressDialog(baseActivity);

                @Override
                public void run() {
                    progressDialog.setMessage(ConfigHelper.localize("retrieving_information_message"));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    if (progressDialog.getWindow() != null) {
                        progressDialog.getWindow().setGravity(Gravity.CENTER);
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.show();
                        }
                    });

                    FeedInfo feedInfo;
                    FeedStoryModel foundStory = null;

                    SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(module.getCacheId());
                    // An offloaded feed is searched in its database by val alone, and key is not
                    // used on this path. The found data becomes a new story, with template fields
                    // added.
                    if (feed != null && feed.isOffloaded()) {
                        Map<String, Object> data = CrudeJsonParser.DatabaseHelper.getInstance().lookup(feed, val);
                        if (data != null) {
                            foundStory = new FeedStoryModel();
                            foundStory.setData(data);
                            StoryParser.addAdditionalFieldsFromTemplate(foundStory, Session.getInstance().getConfig().getTemplates().get(module.getTemplateId()));
                        }
                    } else {
                        // Otherwise the feed is fetched through ConfigService with the module's
                        // cache settings and scanned. Each value is compared as text with case
                        // ignored, so a missing key compares as "null". pos counts only
                        // non-matching stories, so with a single match it equals that story's
                        // position. The loop does not stop, and a later match replaces an earlier
                        // one.
                        feedInfo = ConfigService.getInstance().getFeed(module.getFeedUrl(), module.getCacheId(), module.getFeedFormat(), cacheSettings, false, module.getFeedElementPath());
                        int pos = 0;
                        for (FeedStoryModel story : feedInfo.getStories()) {
                            Map<String, Object> data = story.getData();
                            String sVal = "" + data.get(key);
                            if (sVal.equalsIgnoreCase(val)) {
                                foundStory = story;
                                foundStory.setIndex(pos);
                            } else {
                                pos++;
                            }
                        }
                        if (foundStory != null) {
                            // The found story gets its template fields and is then passed through
                            // getFeedStory, whose result replaces it.
                            StoryParser.addAdditionalFieldsFromTemplate(foundStory, Session.getInstance().getConfig().getTemplates().get(module.getTemplateId()));
                            foundStory = ConfigService.getInstance().getFeedStory(foundStory, module);
                        }
                    }
                    if (foundStory != null) {
                        // When pushing, the module itself is requested first, with transition
                        // options parsed from params[2], the match value.
                        if (shouldPushModule) {
                            RequestInfo requestInfo = new RequestInfo();
                            requestInfo.setModule(module);
                            requestInfo.setNavLocation(SLNavigationLocation.unknown);
                            requestInfo.addTransitionOptionsFromString(params[2]);
                            RequestProcessor.request(baseActivity, requestInfo);
                        }
                        // The story becomes current and its saved web scroll offset is reset to 0
                        // before the detail request, so the detail opens at its top.
                        Session.getInstance().setCurrentStory(foundStory.getIndex(), foundStory);
                        ABWebViewClient.saveOffset(ABWebViewClient.getStoryKey(), 0);

                        RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.detail, foundStory.getIndex(), foundStory);
                        requestInfo.setNavLocation(SLNavigationLocation.detail);
                        requestInfo.addTransitionOptionsFromString(stackOption);

                        RequestProcessor.request(baseActivity, requestInfo);
                    }
                    // The dismiss is posted whether or not a story was found.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            });
            pullFromModuleThread.start();
        }
    }


    /**
     * Entry point for a navigation request. A "genericaction" module whose dictionary has
     * "genericAction" runs that action, after template expansion against the same dictionary,
     * instead of navigating. If the expanded action is blank, or the module is of any other type,
     * the request is processed normally with an unknown nav location.
     */
    public void handle(BaseActivity baseActivity, RequestInfo requestInfo) {
        Module module = requestInfo.getModule();
        if ("genericaction".equalsIgnoreCase(module.getModuleType()) && module.getGenericDictionary().containsKey("genericAction")) {
            String action = (String) module.getGenericDictionary().get("genericAction");
            action = TemplateParser.getInstance().parse(action, module.getGenericDictionary());
            if (action != null && action.trim().length() > 0) {
                handleAction(baseActivity, module, action);
                return;
            }
        }
        requestInfo.setNavLocation(SLNavigationLocation.unknown);
        RequestProcessor.request(baseActivity, requestInfo);
    }

    /**
     * Hands the decoded tail to RouteHelper as the tutorial route.
     */
    private void launchTutorial(BaseActivity baseActivity, String finalAction) {
        RouteHelper.routeToTutorial(baseActivity, finalAction, null);
    }

    /**
     * Decodes the parameter and opens it as a URI with ACTION_VIEW.
     */
    private void launchExternalBrowser(BaseActivity baseActivity, String finalAction) {
        String decoded = ABUrlEncoder.decode(finalAction);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(decoded));
        baseActivity.startActivity(browserIntent);
    }

    /**
     * Asks for confirmation in a non-cancelable dialog. On OK the note is deleted through the
     * detail pane's NoteDetailFragment, and only when that pane holds one. On narrow screens the
     * detail slides out before the back stack pops; on wide screens it pops at once.
     */
    private void handleNoteRemove(final BaseActivity baseActivity, final Module module, final FeedStoryModel story) {
        AlertDialog ad = new AlertDialog.Builder(baseActivity).create();
        ad.setCancelable(false);
        ad.setMessage(ConfigHelper.localize("prompt_remove_note_message"));
        ad.setButton(DialogInterface.BUTTON_POSITIVE, ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RequestInfo requestInfo = new RequestInfo();
                requestInfo.setModule(module);
                requestInfo.setNavLocation(SLNavigationLocation.unknown);

                Fragment detailFrag = FragmentHelper.getDetailFragment(baseActivity);
                if (detailFrag instanceof NoteDetailFragment) {
                    ((NoteDetailFragment) detailFrag).deleteNote();
                    if (!FragmentHelper.isWideScreen()) {
                        FragmentHelper.slideDetailOutRight(baseActivity, new FragmentHelperListener() {
                            @Override
                            public void navigationFinished() {
                                baseActivity.getSupportFragmentManager().popBackStack();
                            }
                        });
                    } else {
                        baseActivity.getSupportFragmentManager().popBackStack();
                    }
                }
            }
        });
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        ad.show();
    }

    public boolean isSupported(String actionString) {
        boolean response = false;
        if (actionString != null && actionString.trim().length() != 0) {
            GenericAction action = actionFromActionString(actionString);
            for (GenericAction item : UNSUPPORTED_ACTIONS) {
                if (item == action) {
                    return response;
                }
            }
            response = action != GenericAction.UNKNOWN;
        }
        return response;
    }

    /**
     * Refreshes the story at currentIndex through ConfigService before storing it as current, then
     * requests the detail view for the module.
     */
    private void showStory(final BaseActivity baseActivity, final Module module, int currentIndex, FeedInfo feedInfo) {
        FeedStoryModel story = feedInfo.getStory(currentIndex);
        story = ConfigService.getInstance().getFeedStory(story, module);
        Session.getInstance().setCurrentStory(currentIndex, story);

        RequestProcessor.request(baseActivity, new RequestInfo(module, SLNavigationLocation.detail));
    }

    /**
     * param is "formId/friendlyName/instanceId", and at least the id and friendly name are
     * required. The id is lower-cased and trimmed, the friendly name is decoded, and the instance
     * id is kept as it is, or "" when missing. An unknown form id does nothing.
     */
    private static void launchForm(final BaseActivity baseActivity, final Module module, String param) {
        final String instanceId;
        final String friendlyName;

        if (param != null && param.trim().length() > 0) {
            final String[] params = param.split("/");

            if (params.length > 1) {
                String formId = params[0].toLowerCase().trim();
                if (params.length > 1) {
                    friendlyName = ABUrlEncoder.decode(params[1].trim());
                } else {
                    friendlyName = "";
                }
                if (params.length > 2) {
                    instanceId = params[2].trim();
                } else {
                    instanceId = "";
                }
                if (Session.getInstance().getConfig().getForms().containsKey(formId)) {
                    SLFormModel survey = Session.getInstance().getConfig().getForms().get(formId);

                    SurveyHelper.buildForm(baseActivity, module, survey, friendlyName, instanceId, false);
                }
            }
        }
    }

    /**
     * Opens the module for the route id in the popover location; an unknown route does nothing.
     */
    private static void popoverModule(BaseActivity baseActivity, String routeId) {
        Module module = Session.getInstance().getModuleByRouteId(routeId);
        if (module != null) {
            RequestInfo requestInfo = new RequestInfo();
            requestInfo.setModule(module);
            requestInfo.setNavLocation(SLNavigationLocation.popover);
            ModuleBuilder.build(baseActivity, requestInfo, null);
        }
    }

    public static String updateHTMLEvents(String html) {
        if (html != null && html.length() >= 1) {
            Document doc = Jsoup.parse(html);

            Elements hrefs = doc.select("a");

            for (Element href : hrefs) {
                if (href.hasAttr("href")) {
                    String link = href.attr("href").trim();
                    if (link.toLowerCase().indexOf("evrorex://") == 0 ||
                            link.toLowerCase().indexOf("module://") == 0) {
                        link = link.replace("\"", "\\\"");
                        link = "javascript:evrorex.performAction(\"" + ABUrlEncoder.encode(link) + "\")";
                        href.attr("href", link);
                    }
                }
            }
            // The output is the full Jsoup document, so a fragment comes back wrapped in html,
            // head and body elements; confirm calls are also redirected to evrorex.confirm.
            html = doc.html().replace("javascript:confirm(", "javascript:evrorex.confirm(");
        }
        return html;
    }

    private static void twitterRetweet(BaseActivity baseActivity, String param) {
        String text;

        if (param != null && param.trim().length() > 0) {
            FeedStoryModel story = Session.getInstance().getCurrentStory();
            String usetName = TemplateParser.getInstance().parse("{{user.screen_name}}", story.getData());
            text = story.getSearchField1();
            twitterFunction(baseActivity, "RT @" + usetName + " " + text);
        }
    }

    /**
     * Queries the activities that accept plain-text ACTION_SEND and returns an intent bound to the
     * first one whose package name starts with an entry of twitterApps, checked in that array's
     * order. Returns null when none is installed.
     */
    private static Intent findTwitterClient(BaseActivity baseActivity) {
        final String[] twitterApps = {
                "com.twitter.android", "com.twidroid",
                "com.handmark.tweetcaster", "com.thedeck.android"
        };
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.setType("text/plain");

        List<ResolveInfo> list = baseActivity.getPackageManager().queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (String twitterApp : twitterApps) {
            for (ResolveInfo resolveInfo : list) {
                String p = resolveInfo.activityInfo.packageName;
                if (p != null && p.startsWith(twitterApp)) {
                    tweetIntent.setPackage(p);
                    return tweetIntent;
                }
            }
        }
        return null;
    }

    /**
     * Opens the given URL with ACTION_VIEW; if no activity can handle it, the exception is logged
     * and a localised toast is shown.
     */
    private static void intentMarket(BaseActivity baseActivity, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri u = Uri.parse(url);
        i.setData(u);
        try {
            baseActivity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            LogHelper.logException(e);
            NotificationHelper.longToast(ConfigHelper.localize("cannot_launch_google_play_message"));
        }
    }

    /**
     * Sends the text to a found client; without one, a dialog offers a store search.
     */
    private static void twitterFunction(final BaseActivity baseActivity, String text) {
        Intent intentTwitter = findTwitterClient(baseActivity);

        if (intentTwitter != null) {
            intentTwitter.putExtra(Intent.EXTRA_TEXT, text);
            baseActivity.startActivity(intentTwitter);
        } else {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    intentMarket(baseActivity, "market://search?q=twitter");
                }
            };

            new AlertDialog.Builder(baseActivity)
                    .setTitle("Twitter client")
                    .setMessage(ConfigHelper.localize("no_twitter_client_installed_message"))
                    .setNegativeButton(ConfigHelper.localize("button_cancel_message"), null)
                    .setPositiveButton(ConfigHelper.localize("button_ok_message"), onClickListener)
                    .show();
        }
    }

    private static void twitterReply(BaseActivity baseActivity, String param) {
        String text;

        if (param != null && param.trim().length() > 0) {
            FeedStoryModel story = Session.getInstance().getCurrentStory();
            String usetName = TemplateParser.getInstance().parse("{{user.screen_name}}", story.getData());
            text = story.getSearchField1();
            twitterFunction(baseActivity, "@" + usetName + " " + text);
        }
    }

    /**
     * Opens the web follow intent for the current story's screen name; the parameter only has to
     * be non-blank.
     */
    private static void twitterFollow(BaseActivity baseActivity, String param) {
        if (param != null && param.trim().length() > 0) {
            FeedStoryModel story = Session.getInstance().getCurrentStory();
            String username = TemplateParser.getInstance().parse("{{user.screen_name}}", story.getData());

            Intent followIntent = new Intent(Intent.ACTION_VIEW);

            String url = "https://twitter.com/intent/follow?screen_name=" + username;
            followIntent.setData(Uri.parse(url));

            baseActivity.startActivity(followIntent);
        }
    }

    /**
     * The parameters are url, initMessage, sentMessage and errorMessage, each decoded, with each
     * message "" when absent. The GET runs on a new thread: the start toast comes first if
     * non-empty. An empty response then shows the error toast, even when that message is empty; a
     * non-empty one shows the sent toast if it is set.
     */
    private static void executeUrl(String[] params) {
        if (params.length >= 1) {
            final String url = ABUrlEncoder.decode(params[0]);
            String initMessage;
            String sentMessage;
            final String errorMessage;

            if (params.length > 1) {
                initMessage = ABUrlEncoder.decode(params[1]);
            } else {
                initMessage = "";
            }

            if (params.length > 2) {
                sentMessage = ABUrlEncoder.decode(params[2]);
            } else {
                sentMessage = "";
            }

            if (params.length > 3) {
                errorMessage = ABUrlEncoder.decode(params[3]);
            } else {
                errorMessage = "";
            }

            final String initMessageFinal = initMessage;
            final String sentMessageFinal = sentMessage;
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    if (initMessageFinal.length() > 0) {
                        NotificationHelper.shortToast(initMessageFinal);
                    }

                    String response = HttpClientHelper.getInstance().getDataAsString(url);

                    if (response.length() == 0) {
                        NotificationHelper.shortToast(errorMessage);
                    } else {
                        if (sentMessageFinal.length() > 0) {
                            NotificationHelper.shortToast(sentMessageFinal);
                        }
                    }
                }
            })).start();
        }
    }

    /**
     * Opens the store listing for this app's own package id.
     */
    private static void launchReviewPrompt(BaseActivity baseActivity) {
        baseActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=" + baseActivity.getPackageName())));
    }

    /**
     * Passes the still encoded actionText to CalendarHelper.
     */
    private static void addCalendarEvent(BaseActivity baseActivity, String request) {
        CalendarHelper.addCalendarEvent(baseActivity, request);
    }

    /**
     * A plain message dialog with a localised OK button that dismisses it.
     */
    private static void showAlert(BaseActivity baseActivity, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);

        builder.setMessage(text)
                .setPositiveButton(ConfigHelper.localize("alert_ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Schemes that genericActionProtocolFromString can recognise; Safari has no table entry, so
     * parsing never yields it.
     */
    private enum GenericActionProtocol {
        UNKNOWN, EVROREX, MODULE, HTTP, HTTPS, FTP, MAILTO, Safari, TEL
    }

    /**
     * Actions the dispatcher can recognise. CAMERA_FLASH has no lookup string, and VIEW_COMMENTS
     * parses but has no case in handleAction's switch, so it has no effect.
     */
    private enum GenericAction {
        UNKNOWN, ADD_CALENDAR_EVENT, ALERT,
        AUDIO_PLAY_PAUSE, AUDIO_PLAY, AUDIO_STOP,
        AUDIO_FAST, AUDIO_NEXT, AUDIO_PREVIOUS, AUDIO_EXIT, CAMERA_FLASH, CLOSE_SIDE_NAVIGATION, CREATE_NEW_MODULE,
        CREATE_NOTE, DELETE_NOTE, DOWNLOAD_DOC_AND_OPEN_EXTERNALLY, EMAIL_PDF, EMAIL_CSV, EXECUTE_JAVASCRIPT,
        EXECUTE_URL, FIND_ME, FLIP_TO_MAP, JUMP_TO_MAPITEM, LAUNCH_BARCODE_SCANNER, LAUNCH_CHAT,
        LAUNCH_EXTERNAL_BROWSER, LAUNCH_FEED_SLIDER_CONFIG, LAUNCH_FORM, LAUNCH_MODAL_MODULE, LAUNCH_POLL,
        LAUNCH_REVIEW_PROMPT, LAUNCH_STORY_CREATOR, LAUNCH_STORY_EDITOR, LAUNCH_SURVEY, LAUNCH_TUTORIAL,
        LAUNCH_UPDATE_PROMPT, NEW_NOTE, NEW_TWEET, NEXT_ITEM, NEXT_NOTE, NOTIFICATION, OPEN_SIDE_NAVIGATION,
        PLAY_ANDROID_VIDEO, PLAY_AUDIO, PLAY_AUDIO_FOR_UIACTION, PLAY_MEDIA, POP_OVER_MODULE, POP_STACK, PREVIOUS_ITEM,
        PREVIOUS_NOTE, PRINT_PDF, PROMPT_OPTIONS, PULL_FROM_MODULE, PUSH_DETAIL, PUSH_MODULE, REMOTE_BOOKMARK_SYNC,
        SAVE_STORY_TO_GLOBAL_DICTIONARY, SAVE_VALUE_TO_GLOBAL_DICTIONARY, SEND_NOTE_AS_ATTACHMENT, SEND_NOTE_AS_INLINE_TEXT,
        SET_BODY_FONT_SIZE, SHARE_ARTICLE, SHOW_LIST, SHOW_MAP, SWITCH_TO_DETAIL, SWITCH_TO_MAP, SWITCH_TO_MODULE, TOAST,
        TOGGLEFACILITIES, TOGGLE_LIST_VIEW_MODE, TOGGLE_PDF_VIEW_MODE, TOGGLERESOURCE2, TOGGLERESOURCE3,
        TOGGLERESOURCE4, TOGGLETERRAIN, TOGGLETERRITORY, TOGGLE_BOOKMARK, TOGGLE_SIDE_NAVIGATION,
        TWEET_MESSAGE_WITH_PROMPT, TWITTER_FOLLOW, TWITTER_REPLY, TWITTER_RETWEET, VIEW_COMMENTS
    }
}
