/*
 * Shows a server-backed poll in a full-screen Dialog. The public buildPoll(Context, String) finds
 * the configured SLPollModel whose code matches, caches a Poll per pollId in the static pollMap,
 * and starts PollBuildDialogTask behind a progress dialog. The task fetches the poll status over
 * HTTP in the background and derives a status from the start and stop timestamps and a voted flag
 * kept in shared preferences. Back on the UI thread it builds the dialog skeleton and then fills
 * the container for that status: open polls get question and answer buttons, while closed or voted
 * polls get a results WebView. Tapping an answer posts it; on success the poll is marked voted and
 * the results replace the buttons, and dismissing the dialog drops the cache entry.
 */
package com.evrorex.service.util;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.BaseHttpAsyncTask;
import com.evrorex.service.config.transfer.PollStatusModel;
import com.evrorex.service.config.transfer.SLPollAnswerModel;
import com.evrorex.service.config.transfer.SLPollModel;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.WebViewHelper;
import com.evrorex.ui.views.ABWebView;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PollHelper {
    /**
     * Eagerly created singleton. The progress dialog field and the static pollMap are shared by
     * every build that goes through it.
     */
    private static PollHelper instance = new PollHelper();

    /**
     * Maps pollId to its live Poll. Entries are added in buildPoll and removed only by the
     * dialog's dismiss listener.
     */
    private static CompactMap<String, Poll> pollMap = new CompactMap<>();

    /**
     * setCloseButtonVisible uses this tag to find the close button from the dialog's decor view,
     * so it needs no stored reference.
     */
    private static String CLOSE_BTN_TAG = "dialogCloseBtn";

    /**
     * Replaced on each buildPoll and dismissed by whichever state builder or results animation
     * finishes. A build that is still running therefore dismisses the most recently created
     * instance.
     */
    private ProgressDialog progressDialog;

    private PollHelper() {
    }

    public static PollHelper getInstance() {
        return instance;
    }


    /**
     * Joins id, code and question text with "|", skipping empty parts. For example, id "42", code
     * "abc" and an empty question give "42|abc". It returns an empty string when the model is null
     * or has no id.
     */
    private String getAnalyticsId(SLPollModel pollModel) {
        String pollId = "";

        if (pollModel == null || ConvertHelper.isEmpty(pollModel.getPollId())) {
            return pollId;
        }

        pollId = pollModel.getPollId();

        if (!ConvertHelper.isEmpty(pollModel.getPollCode())) {
            pollId += "|" + pollModel.getPollCode();
        }

        if (!ConvertHelper.isEmpty(pollModel.getQuestionText())) {
            pollId += "|" + pollModel.getQuestionText();
        }

        return pollId;
    }

    // Build Dialog
    public void buildPoll(Context context, String pollCode) {
        // Linear search of the configured polls. The first loop pass re-reads index 0, and each
        // pass then advances i. For codes [a, b, c] and pollCode "b", index 0 fails, the next pass
        // loads a (i=1), then loads b (i=2), and the loop stops on the match. For "z" the loop
        // ends at i=3 holding c, which the check below rejects. matches() treats pollCode as a
        // regular expression, not a literal string.
        if (Session.getInstance().getConfig().getPolls() != null && (Session.getInstance().getConfig().getPolls().size() >= 1)) {
            int count = Session.getInstance().getConfig().getPolls().size();
            int i = 0;

            SLPollModel pollModel = (SLPollModel) Session.getInstance().getConfig().getPolls().getValue(i);

            while (!pollModel.getPollCode().matches(pollCode) && i < count) {
                String key = (String) Session.getInstance().getConfig().getPolls().getKey(i);
                pollModel = (SLPollModel) Session.getInstance().getConfig().getPolls().get(key);
                i++;
            }

            // Only a poll whose code matched is used
            if (pollModel.getPollId() != null && pollModel.getPollCode().matches(pollCode)) {
                // Goes through the private overload, which handles caching and starts the
                // asynchronous build.
                PollHelper.getInstance().buildPoll(context, pollModel);
            }
        }
    }

    /**
     * Poll objects are cached by pollId in a static map until their dialog is dismissed. A later
     * call while cached reuses the dialog holder and answer state but refreshes the model. The
     * cached Poll keeps the context it was first built with.
     */
    private void buildPoll(Context context, SLPollModel pollModel) {
        Poll poll;
        if (pollMap.containsKey(pollModel.getPollId())) {
            poll = pollMap.get(pollModel.getPollId());
        } else {
            poll = new Poll(context, pollModel);
            pollMap.put(pollModel.getPollId(), poll);
        }

        // Even a cached Poll gets the newly passed model, so the status request uses the current
        // poll code.
        poll.setPollModel(pollModel);

        // Created here but shown in the task's onPreExecute. It is dismissed only once a state
        // builder has filled the dialog.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(ConfigHelper.localize("working_prompt_message"));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setGravity(Gravity.CENTER);
        }

        // setup must run before execute, because it creates the Dialog the task later fills. The
        // context is cast to Activity there, so a non-Activity context fails.
        PollBuildDialogTask task = new PollBuildDialogTask();
        task.setup(context, poll);
        task.execute();
    }

    /**
     * Builds the shared skeleton for every status: a transparent RelativeLayout holding a padded
     * ScrollView with a white vertical LinearLayout, plus a 32dp close button in the top-right
     * corner. The state builders later fill that LinearLayout via poll.getViewContainer(). It also
     * registers the back-key logging, the cache cleanup on dismiss and the close-button click.
     */
    private void buildDialog(final Context context, final Poll poll) {

        // Base view - The first View added to the Dialog
        RelativeLayout innerView = new RelativeLayout(context);
        innerView.setBackground(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout.LayoutParams innerViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        innerView.setLayoutParams(innerViewParams);


        // Scrolling View container for Poll Results
        ScrollView scrollView = new ScrollView(context);
        // Converts 16dp to pixels so the padding is the same physical size on every screen
        // density.
        int scrollViewPadding = ConvertHelper.pixelsFromDip(16, context);
        scrollView.setPadding(scrollViewPadding, scrollViewPadding, scrollViewPadding, scrollViewPadding);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setHorizontalFadingEdgeEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollView.setBackground(new ColorDrawable(Color.TRANSPARENT));
        scrollView.setLayoutParams(scrollViewParams);

        // Main layout of the poll
        LinearLayout view = new LinearLayout(context);
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(viewParams);
        view.setBackgroundColor(Color.WHITE);
        view.setOrientation(LinearLayout.VERTICAL);

        // add the main view to the container
        scrollView.addView(view);

        // Poll close button
        Button closeButton = new Button(context);
        // The close icon is looked up by resource name in the app's own package rather than by a
        // generated id.
        int drawableId = context.getResources().getIdentifier("btn_close", "drawable", context.getPackageName());
        closeButton.setBackground(context.getResources().getDrawable(drawableId));
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                ConvertHelper.pixelsFromDip(32, context),
                ConvertHelper.pixelsFromDip(32, context));
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setLayoutParams(closeButtonParams);
        closeButton.setTag(CLOSE_BTN_TAG);
        // Stays hidden until a state builder calls setCloseButtonVisible after its content is in
        // place.
        closeButton.setVisibility(View.GONE);


        // Build view hierarchy
        innerView.addView(scrollView);
        innerView.addView(closeButton);

        // Add view to the dialog itself
        Dialog dialog = poll.getDialog();
        // Uses the Dialog created in PollBuildDialogTask.setup. That Dialog must already exist
        // when onPostExecute calls this method.
        dialog.setContentView(innerView);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Force dialog to fill screen
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // If the key pressed is the Back button on a Poll dialog
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only the key-down of Back is logged, so one press produces one Cancelled
                    // event, not two.
                    AnalyticsHelper.logEvent(context, "Poll", "Cancelled", getAnalyticsId(poll.getPollModel()));
                }
                // Returning false leaves the key unconsumed, so the Dialog's default Back handling
                // still runs.
                return false;
            }
        });

        // Drop the cached poll once its dialog is dismissed, so it no longer holds the activity
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                String pollId = poll.getPollModel().getPollId();
                // The identity check means a dismissed dialog removes only its own Poll, never a
                // different object cached under the same pollId.
                if (pollMap.containsKey(pollId) && pollMap.get(pollId) == poll) {
                    pollMap.remove(pollId);
                }
            }
        });

        // Save the references into the poll object for later use
        poll.setDialog(dialog);
        // State builders add their views here. buildResults relies on this LinearLayout's parent
        // being the ScrollView built above.
        poll.setViewContainer(view);

        // Add listeners
        PollCloseButtonListener closeButtonListener = new PollCloseButtonListener(dialog, poll);
        // Each dialog gets its own listener bound to that dialog and poll, so closing always
        // targets the right pair.
        closeButton.setOnClickListener(closeButtonListener);

    }

    // Build-Poll-States
    private void buildUnknownState(Context context, Poll poll) {
        // Replaces any content with a single text line, then hides the progress dialog and reveals
        // the close button. The Pending and Cancelled builders follow the same steps.
        ViewGroup view = poll.getViewContainer();
        TextView text = new TextView(context);
        text.setText(R.string.unknown);
        view.removeAllViews();
        view.addView(text);

        progressDialog.dismiss();

        setCloseButtonVisible(poll);
    }

    private void buildPendingState(Context context, Poll poll) {
        ViewGroup view = poll.getViewContainer();
        TextView text = new TextView(context);
        text.setText(R.string.pending);
        view.removeAllViews();
        view.addView(text);

        progressDialog.dismiss();

        setCloseButtonVisible(poll);
    }

    private void buildClosedState(Context context, Poll poll) {
        // Shows the results page. The progress dialog is dismissed and the close button shown only
        // after the page loads and fades in.
        buildResults(context, poll);
    }

    private void buildCancelledState(Context context, Poll poll) {
        ViewGroup view = poll.getViewContainer();
        TextView text = new TextView(context);
        text.setText(R.string.cancelled);
        view.removeAllViews();
        view.addView(text);

        progressDialog.dismiss();

        setCloseButtonVisible(poll);
    }

    /**
     * Appends the question and, for supported answer types, the answer buttons under it. It does
     * not clear the container first; it relies on the fresh empty container from buildDialog.
     */
    private void buildOpenState(Context context, Poll poll) {
        // Poll Question
        int padding = ConvertHelper.pixelsFromDip(5, context);
        TextView txtCaption = new TextView(context);
        txtCaption.setText(poll.getPollModel().getQuestionText());
        txtCaption.setPadding(padding, padding, padding, padding);
        txtCaption.setTypeface(null, Typeface.BOLD);
        float size = txtCaption.getTextSize();
        // getTextSize returns pixels, so the caption is scaled in pixel units. A default of 20px,
        // for example, becomes 36px.
        txtCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 1.8f);
        poll.getViewContainer().addView(txtCaption);

        // Poll answers
        switch (poll.getPollModel().getAnswerType()) {
            // Answer types 9 and 3 both get the button list. Any other type shows only the
            // question, though the close button still appears.
            case 9:
            case 3:
                buildMultpleChoice(context, poll);
                break;

            default:
                break;
        }

        progressDialog.dismiss();
        setCloseButtonVisible(poll);
    }

    /**
     * Builds one full-width button per answer in a vertical LinearLayout, each tagged with its
     * answer id and wired to submit that answer. An empty answer list adds an empty layout.
     */
    private void buildMultpleChoice(Context context, Poll poll) {
        View view = poll.getViewContainer();

        if (view != null) {
            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ll.setLayoutParams(llParams);

            if (poll.getPollModel().getPollAnswers().size() > 0) {

                int count = poll.getPollModel().getPollAnswers().size();

                for (int i = 0; i < count; i++) {
                    SLPollAnswerModel answer = (SLPollAnswerModel) poll.getPollModel().getPollAnswers().get(i);
                    Button button = new Button(context);
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int margin = ConvertHelper.pixelsFromDip(5, context);

                    // Every button gets a 5dp top margin and only the last gets a bottom one, so
                    // gaps are never doubled. With three answers, buttons 0 and 1 get (5,5,5,0)
                    // and button 2 gets (5,5,5,5).
                    if (i + 1 == count) {
                        buttonParams.setMargins(margin, margin, margin, margin);
                    } else {
                        buttonParams.setMargins(margin, margin, margin, 0);
                    }
                    button.setLayoutParams(buttonParams);
                    // Concatenating with "" makes a null answer text show as "null" instead of
                    // throwing.
                    String temp = "" + answer.getText();
                    button.setText(temp);
                    button.setTag(answer.getAnswerId());
                    PollAnswerButtonListener pabl = new PollAnswerButtonListener(context, poll, answer);
                    button.setOnClickListener(pabl);
                    ll.addView(button);
                }
            }

            // The container set by buildDialog is a LinearLayout, so the answer list is normally
            // appended below the question.
            if (view instanceof LinearLayout) {
                ((LinearLayout) view).addView(ll);
            }
        }
    }

    /**
     * Loads the results page for the poll code into an ABWebView. The container is hidden first;
     * when the page finishes, its content is swapped for the WebView and faded back in. The
     * progress dialog and close button are handled when that fade ends, so the user never sees a
     * blank or half-loaded page.
     */
    private void buildResults(final Context context, final Poll poll) {
        // Poll Results
        final ABWebView webview = new ABWebView(context);

        // Fixes the minimum height at the current measured height so swapping content does not
        // shrink the container. Before the first layout pass this is 0, so it matters only when
        // results replace a question already on screen.
        final int minHeight = poll.getViewContainer().getHeight();
        poll.getViewContainer().setMinimumHeight(minHeight);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Removes the question and buttons, if any, and puts the loaded WebView in their
                // place.
                poll.getViewContainer().removeAllViews();
                poll.getViewContainer().addView(view);
                view.setVisibility(View.VISIBLE);
                view.setVerticalScrollBarEnabled(false);
                view.setHorizontalScrollBarEnabled(false);
                view.setScrollbarFadingEnabled(true);

                // The cast holds because buildDialog placed the container directly inside a
                // ScrollView.
                final ScrollView scrollView = (ScrollView) poll.getViewContainer().getParent();
                scrollView.setVerticalScrollBarEnabled(false);
                scrollView.setHorizontalScrollBarEnabled(false);

                // Scrollbars stay disabled during the fade and are turned back on only when it
                // ends, so they do not flash in while content appears.
                final Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVerticalScrollBarEnabled(true);
                        view.setHorizontalScrollBarEnabled(true);
                        view.setScrollbarFadingEnabled(false);
                        scrollView.setVerticalScrollBarEnabled(true);
                        scrollView.setHorizontalScrollBarEnabled(true);

                        progressDialog.dismiss();
                        setCloseButtonVisible(poll);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                };
                // Waits 500ms and then fades in over 200ms. A page finishing at time t is
                // therefore fully visible at t+700ms. The delay is posted through the main
                // activity's handler.
                ABApplication.getMainActivity().handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        poll.getViewContainer().animate().setListener(listener).alpha(1f).setDuration(200);
                    }
                }, 500);
            }
        });
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setDatabaseEnabled(false);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Set before loadUrl so the container is already invisible when onPageFinished swaps
        // content.
        poll.getViewContainer().setAlpha(0);

        WebViewHelper.clearCache(webview);
        webview.setFadingEdgeLength(0);
        // With endpoint E and poll code abc, the page loaded is E/show/abc.
        String pollsShowUrl = String.format("%s/show/", context.getString(R.string.polls_endpoint));
        webview.loadUrl(pollsShowUrl + poll.getPollModel().getPollCode());
    }

    /**
     * Runs in doInBackground because it makes a network call. Server results, when present,
     * replace the model and the times. Otherwise the times from the Poll constructor are used. The
     * checks run in order: no start time gives Unknown, a stored vote gives Voted, and a current
     * time before start gives Pending. After that, with a stop time, the poll is Open strictly
     * between start and stop and Closed after stop; with no stop time it is Open.
     */
    private int getPollStatus(Poll poll) {
        int status;

        status = PollStatus.Unknown;

        PollStatusModel statusModel = getPollStatusFromServer(poll);
        if (statusModel != null && statusModel.getSuccess() != null && statusModel.getSuccess().equalsIgnoreCase("true")) {
            if (statusModel.getResults() != null) {
                poll.setPollModel(statusModel.getResults());
                // Timestamps are seconds. Unlike the constructor, a zero start here gives the epoch
                // rather than null, so a returned start of 0 leaves the poll not Unknown. A stop
                // time of zero or less leaves the poll open-ended.
                poll.setStartTimeFromTimestamp(statusModel.getResults().getStartTime());
                if (statusModel.getResults().getStopTime() > 0) {
                    poll.setStopTimeFromTimestamp(statusModel.getResults().getStopTime());
                } else {
                    poll.setStopTime(null);
                }
            }
        }

        if (poll == null || poll.getStartTime() == null) {
            status = PollStatus.Unknown;
        } else {
            // getVoted reads shared preferences, so a vote made in an earlier session still gives
            // Voted.
            if (poll.getVoted()) {
                status = PollStatus.Voted;
            } else {
                Date today = new Date();

                if (today.before(poll.getStartTime())) {
                    status = PollStatus.Pending;
                } else {
                    if (poll.getStopTime() != null) {
                        // Both comparisons are strict. With start 1000s and stop 2000s, a current
                        // time of 1500s gives Open and 2500s gives Closed. A time exactly equal to
                        // start or stop matches neither branch and leaves status Unknown.
                        if (today.after(poll.getStartTime()) && today.before(poll.getStopTime())) {
                            status = PollStatus.Open;
                        } else if (today.after(poll.getStopTime())) {
                            status = PollStatus.Closed;
                        }
                    } else {
                        // No stop time: the poll stays open
                        status = PollStatus.Open;
                    }
                }
            }
        }

        return status;
    }

    /**
     * Sends a GET to the API base URL plus /polls/status?pollcode=<code> and parses the JSON into
     * a PollStatusModel. It returns null for a null poll, a null model, an empty code, a failed
     * parse or an unparseable body.
     */
    private PollStatusModel getPollStatusFromServer(Poll poll) {
        PollStatusModel pollStatusModel = null;

        if (poll == null || poll.getPollModel() == null) {
            return null;
        }

        String pollCode = poll.getPollModel().getPollCode();

        if (pollCode == null || pollCode.length() == 0) {
            return null;
        }

        // Cleared first so that a failed request returns null rather than a status left over from
        // an earlier call.
        poll.setStatusModel(null);

        String pollUrl = ConfigHelper.getApiUrl(Session.getInstance().getApplicationContext());
        pollUrl += "/polls/status?pollcode=" + pollCode;
        String data = HttpClientHelper.getInstance().getDataAsString(pollUrl);
        try {
            // An IOException from the parser is swallowed and leaves pollStatusModel null.
            // getPollStatus then falls back to the times it already has.
            pollStatusModel = ParserHelper.getObjectMapper().readValue(data, PollStatusModel.class);
        } catch (IOException e) {
            // Do nothing
        }

        if (pollStatusModel != null) {
            poll.setStatusModel(pollStatusModel);
        }

        return poll.getStatusModel();
    }

    /**
     * new Handler() binds to the looper of the calling thread, so the results build is posted to
     * whichever thread runs the submit completion handler. Any exception from buildResults shows
     * an error toast instead of the thank-you toast.
     */
    private void showResults(final Context context, final Poll poll) {
        Handler mHandler = new Handler();
        Runnable mRunner = new Runnable() {

            @Override
            public void run() {
                try {
                    buildResults(context, poll);
                    NotificationHelper.shortToast(ConfigHelper.localize("poll_thank_you_message"));
                } catch (Exception e) {
                    Log.e("Poll", e.getMessage(), e);
                    NotificationHelper.shortToast(ConfigHelper.localize("poll_error_message"));
                }
            }
        };
        mHandler.post(mRunner);
    }


    // Private Methods
    private void submitPoll(final Context context, final Poll poll, SLPollAnswerModel answer) {
        if (poll.getAnswerState() != null) {
            AnswerState answerState = poll.getAnswerState();
            // setAnswer clears earlier answers first, so each tap replaces the previous choice
            // rather than adding to it.
            answerState.setAnswer(answer.getAnswerId(), answer.getText());
            final String installationId = UUIDGenerator.getInstallationId();
            String contentGroupId = "";

            // contentGroupId stays an empty string when the settings dictionary is missing or
            // lacks that key.
            if (Session.getInstance().getConfig().getSettings().getGenericDictionary() != null
                    && Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("contentGroupId")) {
                contentGroupId = (String) Session.getInstance().getConfig().getSettings().getGenericDictionary().get("contentGroupId");
            }

            CompactMap<String, String> map = new CompactMap<>();
            map.add("pollId", poll.getPollModel().getPollId());
            map.add("contentGroupId", contentGroupId);
            map.add("installationId", installationId);

            String pollIds = "";
            if (answerState.getAnswerIds() != null && answerState.getAnswerIds().size() > 0) {
                // Joins the answer ids with commas. Because setAnswer keeps one entry, this is a
                // single id such as "7". Entries added through addAnswer would produce values like
                // "7,9".
                pollIds = StringUtils.join(answerState.getAnswerIds().keySet(), ",");
            }
            map.add("pollAnswerId", pollIds);
            HttpPostAsyncTask task = new HttpPostAsyncTask((BaseActivity) context, ConfigHelper.getApiUrl(Session.getInstance().getApplicationContext()) + "/polls/submit", map, "pollSubmit");
            task.setCompletionHandler(new BaseHttpAsyncTask.CompletionHandler() {
                @Override
                public void completed(String data) {
                    // Only this exact response body is treated as a refusal. Any other body,
                    // including an empty one, marks the poll voted, logs Completed and shows the
                    // results.
                    if (data.equals("Data Collection Restricted")) {
                        NotificationHelper.shortToast(ConfigHelper.localize("data_collection_disabled"));
                    } else {
                        poll.setVoted(true);
                        AnalyticsHelper.logEvent(context, "Poll", "Completed", getAnalyticsId(poll.getPollModel()));
                        showResults(context, poll);
                    }
                }
            });
            task.execute();
        }
    }

    /**
     * Posts the dismiss to the main looper so it can be called from any thread. The dismissal also
     * fires the listener that removes the poll from pollMap, and the Cancelled event is logged
     * with the application context.
     */
    private void closeDialog(final Dialog dialog, final Poll poll) {
        if (dialog != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    AnalyticsHelper.logEvent(Session.getInstance().getApplicationContext(), "Poll", "Cancelled", getAnalyticsId(poll.getPollModel()));
                }
            });
        }
    }

    /**
     * Posts show() to the main looper. By then onPostExecute has already filled the dialog, so it
     * appears with its content in place.
     */
    private void openDialog(final Dialog dialog) {
        if (dialog != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
    }

    /**
     * Searches the whole dialog window by tag. Nothing happens if the window or the button is
     * missing.
     */
    private void setCloseButtonVisible(Poll poll) {
        // Show close button
        if (poll.getDialog().getWindow() != null) {
            View btn = poll.getDialog().getWindow().getDecorView().findViewWithTag(CLOSE_BTN_TAG);
            if (btn != null) {
                btn.setVisibility((View.VISIBLE));
            }
        }
    }

    // Private Inner Classes
    private class PollBuildDialogTask extends AsyncTask<String, String, Boolean> {
        /**
         * pollStatus is written in doInBackground and read in onPostExecute, while context and
         * poll are set once by setup.
         */
        private Context context;
        private Poll poll;
        private int pollStatus;

        /**
         * Must be called before execute. When called on the UI thread, runOnUiThread runs the
         * block at once, so the Dialog is on the poll before onPostExecute needs it.
         */
        public void setup(final Context context, final Poll poll) {
            this.context = context;
            this.poll = poll;
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    poll.setDialog(dialog);
                }
            });
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Network and time checks run here, off the UI thread. The result is always true and
            // is not used.
            pollStatus = getPollStatus(poll);

            return true;
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before the background work, so the spinner covers the whole
            // status request.
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // buildDialog must run first: it sets the view container that every state builder
            // below writes into.
            buildDialog(context, poll);
            switch (pollStatus) {
                // A poll already voted on shows the same results page as a closed one.
                case PollStatus.Voted:
                    // Already voted: show the results
                    buildClosedState(context, poll);
                    break;

                // Any unlisted value, including NoInternet, falls through to the Unknown text.
                case PollStatus.Unknown:
                default:
                    buildUnknownState(context, poll);
                    break;

                case PollStatus.Pending:
                    buildPendingState(context, poll);
                    break;

                case PollStatus.Closed:
                    buildClosedState(context, poll);
                    break;

                case PollStatus.Open:
                    buildOpenState(context, poll);
                    break;

                case PollStatus.Cancelled:
                    buildCancelledState(context, poll);
                    break;
            }

            // Initiated is logged for every status, not only for open polls.
            if (poll.getDialog() != null) {
                openDialog(poll.getDialog());
                AnalyticsHelper.logEvent(context, "Poll", "Initiated", getAnalyticsId(poll.getPollModel()));
            }
        }
    }

    /**
     * Closes the dialog it was built with and logs Cancelled for that poll.
     */
    public class PollCloseButtonListener implements View.OnClickListener {
        private Dialog dialog;
        private Poll poll;

        public PollCloseButtonListener(Dialog dialog, Poll poll) {
            this.dialog = dialog;
            this.poll = poll;
        }

        @Override
        public void onClick(View v) {
            closeDialog(dialog, poll);
        }
    }

    /**
     * Each answer button gets its own listener holding that answer, so a tap submits exactly that
     * choice.
     */
    public class PollAnswerButtonListener implements View.OnClickListener {
        private Context context;
        private Poll poll;
        private SLPollAnswerModel answer;

        public PollAnswerButtonListener(Context context, Poll poll, SLPollAnswerModel answer) {
            this.context = context;
            this.poll = poll;
            this.answer = answer;
        }

        @Override
        public void onClick(View v) {
            submitPoll(context, poll, answer);
        }
    }

    // Public Inner Classes
    public class Poll {
        /**
         * Per-poll state shared between the builders: the dialog and its content container, the
         * latest model and status response, the single-answer state, and start and stop times
         * converted from seconds.
         */
        private Dialog dialog;
        private PollStatusModel statusModel;
        private ViewGroup viewContainer;
        private Context context;
        private SLPollModel pollModel;
        private Boolean voted;
        private AnswerState answerState;
        private Date startTime;
        private Date stopTime;

        /**
         * Timestamps are in seconds and are multiplied as longs. For example, 60 becomes 60000ms,
         * and the long cast keeps large second counts from overflowing int. A start or stop of
         * zero or less leaves that time null, so the poll is Unknown until the server returns a
         * start time.
         */
        public Poll(Context context, SLPollModel pollModel) {
            this.context = context;
            this.pollModel = pollModel;
            this.voted = false;
            this.answerState = new AnswerState();

            if (pollModel.getStartTime() > 0) {
                startTime = new Date((long) pollModel.getStartTime() * 1000L);
            }

            if (pollModel.getStopTime() > 0) {
                stopTime = new Date((long) pollModel.getStopTime() * 1000L);
            }
        }

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public SLPollModel getPollModel() {
            return pollModel;
        }

        private void setPollModel(SLPollModel pollModel) {
            this.pollModel = pollModel;
        }

        public AnswerState getAnswerState() {
            return answerState;
        }

        public void setAnswerState(AnswerState answerState) {
            this.answerState = answerState;
        }

        public ViewGroup getViewContainer() {
            return viewContainer;
        }

        public void setViewContainer(ViewGroup viewContainer) {
            this.viewContainer = viewContainer;
        }

        public Dialog getDialog() {
            return dialog;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public void setStartTimeFromTimestamp(int t) {
            startTime = new Date((long) t * 1000L);
        }

        public Date getStopTime() {
            return stopTime;
        }

        public void setStopTime(Date stopTime) {
            this.stopTime = stopTime;
        }

        public void setStopTimeFromTimestamp(int t) {
            stopTime = new Date((long) t * 1000L);
        }

        /**
         * While a model is set, the shared preference "poll_<pollId>" decides the result and the
         * voted field is ignored. That way a vote survives restarts and new Poll objects.
         */
        public Boolean getVoted() {
            if (pollModel != null) {
                String temp = IOHelper.getSharedPreferences("poll_" + pollModel.getPollId(), "false");
                return "true".equalsIgnoreCase(temp);
            } else {
                return voted;
            }
        }

        /**
         * Writes the flag under the same key getVoted reads, then mirrors it in the field, which
         * getVoted uses only when there is no model.
         */
        public void setVoted(Boolean voted) {
            if (pollModel != null) {
                IOHelper.writeSharedPreferences("poll_" + pollModel.getPollId(), voted.toString());
            }

            this.voted = voted;
        }

        public PollStatusModel getStatusModel() {
            return statusModel;
        }

        public void setStatusModel(PollStatusModel statusModel) {
            this.statusModel = statusModel;
        }
    }

    /**
     * Holds the selected answers, keyed by answer id with the answer text as the value.
     */
    public class AnswerState {
        private SLPollModel poll;
        private CompactMap<String, String> currentAnswers;

        public AnswerState() {
            currentAnswers = new CompactMap<>();
        }

        /**
         * The argument is used as a map key, and the map is keyed by answer id. A key that is not
         * present returns null.
         */
        public String getAnswer(String questionId) {
            if (currentAnswers.containsKey(questionId)) {
                return currentAnswers.get(questionId);
            } else {
                return null;
            }
        }

        /**
         * Clearing before adding keeps at most one entry, which gives single-choice behaviour.
         * Concatenating with "" stores a null text as "null".
         */
        public void setAnswer(String answerId, String value) {
            this.currentAnswers.clear();
            this.currentAnswers.add(answerId, "" + value);
        }

        /**
         * Adds without clearing, so several answers can accumulate. submitPoll then joins all of
         * their ids.
         */
        public void addAnswer(String answerId, String value) {
            this.currentAnswers.add(answerId, "" + value);
        }

        public void removeAnswer(String answerId) {
            if (currentAnswers.containsKey(answerId)) {
                currentAnswers.remove(answerId);
            }
        }

        /**
         * Returns the backing map itself, so changes made through it alter this state directly.
         */
        public Map<String, String> getAnswerIds() {
            return this.currentAnswers;
        }
    }

    /**
     * Plain int codes used as switch labels in onPostExecute. Voted and NoInternet sit outside the
     * 0-4 run, so the values are not contiguous.
     */
    public static class PollStatus {
        public static final int Unknown = 0;
        public static final int Pending = 1;
        public static final int Open = 2;
        public static final int Closed = 3;
        public static final int Cancelled = 4;
        public static final int NoInternet = 101;
        public static final int Voted = 100;
    }
}
