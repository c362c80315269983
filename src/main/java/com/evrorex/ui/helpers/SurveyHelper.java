/*
 * Keeps a feed of saved form entries as JSON in shared preferences, and builds two kinds of
 * question dialogs from server-supplied models. Surveys are posted straight to the survey endpoint
 * from the dialog's own submit icon. Forms hand submission to OnSurveySubmitListener. Both
 * builders walk the question list, skip disabled questions, put default answers into an answers
 * map and call assembleQuestion, which picks a QuestionHelper builder by question type and passes
 * it the same map. Form editing looks up a stored story whose instanceId matches and reuses that
 * story's data map as the answers map.
 */
package com.evrorex.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.FormResults;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLFormModel;
import com.evrorex.service.config.transfer.SLSurveyModel;
import com.evrorex.service.config.transfer.SLSurveyQuestionModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.UUIDGenerator;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.OnSurveySubmitListener;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SurveyHelper
{
    /**
     * Key under which a story's data map holds its entry id; buildForm compares it
     * case-insensitively as a String, while findStory compares it with equals.
     */
    private static final String INSTANCE_ID = "instanceId";
    /**
     * Shared-preferences key holding the whole serialized feed.
     */
    private static final String FORM_FEED = "FORM_FEED";
    /**
     * Evaluated once, when the class is first initialized, so it keeps the API URL of that moment
     * and does not follow later configuration changes.
     */
    public static final String STORY_EDITOR_URL = ConfigHelper.getApiUrl(Session.getInstance().getApplicationContext()) + "/content/savecontentitem";

    /**
     * Reads the feed fresh from preferences and adds each story's data map to the results in feed
     * order; an empty or unreadable feed yields empty results.
     */
    public static FormResults getFormFeedDataResults()
    {
        FormResults results = new FormResults();
        for(FeedStoryModel model: getFormFeed().getStories())
        {
            results.getResults().add(model.getData());
        }

        return results;
    }

    public static FeedInfo getFormFeedData()
    {
        // When nothing is stored, the empty-string default is handed to the parser; that case and
        // any corrupt stored text end up in the catch below.
        String bookmarkData = IOHelper.getSharedPreferences(FORM_FEED, "");
        FeedInfo formFeed = new FeedInfo();
        try
        {
            // The anonymous TypeReference subclass carries the generic type FeedInfo to Jackson at
            // run time.
            formFeed = ParserHelper.getObjectMapper().readValue(bookmarkData, new TypeReference<FeedInfo>()
            {
            });
        }
        catch (IOException exception)
        {
            Log.e("BookmarkHelper", "Cannot deserialize form feed.");
            // formFeed is still the empty FeedInfo here, because the assignment never completed.
            // Writing it back replaces the unreadable stored text, so later reads parse cleanly,
            // and the caller receives an empty feed.
            saveFormFeedData(formFeed);
        }

        return formFeed;
    }

    /**
     * A serialization failure is only logged, and the previously stored value stays in place.
     */
    public static void saveFormFeedData(FeedInfo feedInfo)
    {
        try
        {
            String bookmarkData = ParserHelper.getObjectMapper().writeValueAsString(feedInfo);
            IOHelper.writeSharedPreferences(FORM_FEED, bookmarkData);
        }
        catch (JsonProcessingException e)
        {
            Log.e("BookmarkHelper", "Cannot serialize form feed.");
        }
    }

    /**
     * Builds a horizontal row: cancel icon, title and submit icon. The title has zero width and
     * weight 1, so it fills whatever space the two wrap-content icons leave. The tags "cancel" and
     * "submit" are how buildSurvey finds the icons with findViewWithTag to attach its handlers.
     */
    public static LinearLayout getCustomSurveyTitleView(Context context, String text)
    {
        LinearLayout customLayout = new LinearLayout(context);
        Settings settings = Session.getInstance().getConfig().getSettings();
        // Converts 20 dp to pixels; at density 2.0 this gives 40 px, and the bottom padding below
        // is halved to 20 px.
        int paddingPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        TextView title = new TextView(context);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, paddingPX, 0, paddingPX / 2);
        title.setText(text);
        title.setTag("titleText");
        // hexToDecimal takes the configured logo-bar text colour, with the colour resource as its
        // second argument; the same colour is applied to the title and both icon tints.
        title.setTextColor(ConvertHelper.hexToDecimal(settings.getLogoBarTextColor(), R.color.u_blue_darker));
        // Grows the text by 20 percent of its current pixel size, for example 42 px becomes 50.4
        // px; the unit must be PX because getTextSize returns pixels.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * 1.2f);

        ImageView cancelButton = new ImageView(context);
        cancelButton.setTag("cancel");
        cancelButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cancelButton.setPadding(paddingPX, paddingPX, paddingPX, paddingPX / 2);
        cancelButton.setImageDrawable(context.getResources().getDrawable(R.drawable.custom_x));
        cancelButton.setColorFilter(ConvertHelper.hexToDecimal(settings.getLogoBarTextColor(), R.color.u_blue_darker));
        cancelButton.setScaleX(0.75f);
        cancelButton.setScaleY(0.75f);
        cancelButton.setBackground(null);

        ImageView submitButton = new ImageView(context);
        submitButton.setTag("submit");
        submitButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        submitButton.setPadding(paddingPX, paddingPX, paddingPX, paddingPX / 2);
        submitButton.setImageDrawable(context.getResources().getDrawable(R.drawable.custom_check));
        submitButton.setColorFilter(ConvertHelper.hexToDecimal(settings.getLogoBarTextColor(), R.color.u_blue_darker));
        submitButton.setScaleX(0.6f);
        submitButton.setScaleY(0.6f);
        submitButton.setBackground(null);

        customLayout.addView(cancelButton);
        customLayout.addView(title);
        customLayout.addView(submitButton);
        customLayout.setGravity(Gravity.CENTER);

        return customLayout;
    }

    /**
     * Builds a scrolling survey inside an AlertDialog whose custom title carries the cancel and
     * submit icons. Answers accumulate in one map that the question builders receive and the
     * submit handler reads. Submission posts the answers and closes the dialog only when the
     * server reports success.
     */
    public static void buildSurvey(final Context context, SLSurveyModel surveyModel, String title, final String instanceId, String[] collectorCodes)
    {
        CompactMap<String, String> localizations = Session.getInstance().getLocalization().getValues();
        ScrollView scrollView = new ScrollView(context);
        OverscrollAnimationHelper.addOverScrollEffect(scrollView);
        scrollView.setPadding(5, 5, 5, 5);
        final LinearLayout view = new LinearLayout(context);
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.addView(view);
        final TextView captionView = new TextView(context);
        // The caption comes from the title argument, while the dialog's custom title uses the
        // survey model's own title; both pass through the template parser with the session
        // localizations.
        String fname = TemplateParser.getInstance().parse(title, localizations);
        captionView.setText(fname);
        captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, captionView.getTextSize() * 1.2f);
        Resources res = context.getResources();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());
        captionView.setPadding(padding, padding, padding, padding);
        view.addView(captionView);
        View horizontalBreak = new View(context);
        horizontalBreak.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics())));
        horizontalBreak.setBackgroundColor(Color.LTGRAY);
        view.addView(horizontalBreak);

        // The analytics label is the survey id, with "|" and the localized title appended when the
        // title is non-empty; for example "s12|Feedback", or just "s12".
        String temp = surveyModel.getSurveyId();

        final String surveyTitle = TemplateParser.getInstance().parse(surveyModel.getTitle(), localizations);
        if (!ConvertHelper.isEmpty(surveyTitle)) temp += "|" + surveyTitle;

        final String analyticName = temp;

        view.setOrientation(LinearLayout.VERTICAL);

        // Final so the submit listener can read it; question builders receive this same map and
        // may change its entries before submit.
        final Map<String, Object> answers = new CompactMap<>();
        // Only the first visible question row gets no top padding, so the gray one-pixel
        // separators appear between rows and not above the first.
        boolean first = true;
        for (SLSurveyQuestionModel question : surveyModel.getSurveyQuestions())
        {
            if (question.isDisabled()) continue;

            LinearLayout questionView = null;
            // Hidden questions skip the default-answer step below and get no row; only
            // buildHiddenInput handles them, with a null view.
            if (question.getQuestionType() == 10)
            {
                // Hidden inputs only contribute an answer, no view
                assembleQuestion(context, question, answers, null, false);
                continue;
            }
            else
            {
                String defaultAnswer = TemplateParser.getInstance().parse(question.getDefaultAnswer(), localizations);
                // The default goes in before the builder runs, keyed by question id, so a question
                // the user never touches is still submitted with its default.
                answers.put(question.getQuestionId(), defaultAnswer);
                questionView = new LinearLayout(context);
                questionView.setBackgroundColor(Color.WHITE);
                questionView.setFocusable(true);
                questionView.setFocusableInTouchMode(true);
                TextView textView = new TextView(context);
                String textViewText = TemplateParser.getInstance().parse(question.getText(), localizations);
                textView.setText(textViewText);
                textView.setTextColor(Color.BLACK);
                padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics());
                textView.setPadding(padding, padding, padding, padding);
                // Per assembleQuestion, 4, 8 and 7 are the short-answer, number and date/time
                // builders, and 6 is the switch. The first three place the label beside or above
                // the input according to the layout setting. The switch's label gets full weight
                // so it fills the row beside the control. All other types stack label and input
                // vertically.
                switch (question.getQuestionType())
                {
                    case 4:
                    case 8:
                    case 7:
                        LinearLayout.LayoutParams textLayoutParams = null;
                        if(question.getExtraSettings() != null && question.getExtraSettings().containsKey("layout"))
                        {
                            // Matching is case-insensitive; "toptobottom" stacks the label above
                            // the input, and any other value behaves like a missing key: a
                            // horizontal row in which the zero-width label takes a 0.5 weight
                            // share.
                            switch (question.getExtraSettings().get("layout").toLowerCase())
                            {
                                case "toptobottom":
                                    questionView.setOrientation(LinearLayout.VERTICAL);
                                    textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    break;
                                case "lefttoright":
                                default:
                                    questionView.setOrientation(LinearLayout.HORIZONTAL);
                                    textLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
                                    break;
                            }
                        }
                        else
                        {
                            questionView.setOrientation(LinearLayout.HORIZONTAL);
                            textLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
                        }

                        questionView.setVerticalGravity(Gravity.CENTER);
                        textView.setLayoutParams(textLayoutParams);
                        break;
                    case 6:
                        questionView.setOrientation(LinearLayout.HORIZONTAL);
                        questionView.setVerticalGravity(Gravity.CENTER);
                        textLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        textView.setLayoutParams(textLayoutParams);
                        break;
                    default:
                        questionView.setOrientation(LinearLayout.VERTICAL);
                        questionView.setHorizontalGravity(Gravity.CENTER);
                }
                questionView.addView(textView);
                assembleQuestion(context, question, answers, questionView, false);

                questionView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Each question sits in a light-gray wrapper. On every row after the first, the 1
                // dp top padding set below uncovers that gray above the white question view and
                // reads as a divider line.
                RelativeLayout rlOut = new RelativeLayout(context);

                rlOut.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                rlOut.addView(questionView);
                padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, res.getDisplayMetrics());
                questionView.setPadding(0, padding, 0, padding);
                padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
                int left_right_padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());

                // These params replace the ones set on rlOut a few lines earlier and add 10 dp
                // side margins.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                lp.setMargins(left_right_padding, 0, left_right_padding, 0);

                rlOut.setLayoutParams(lp);

                if (!first)
                    rlOut.setPadding(0, padding, 0, 0);

                first = false;
                rlOut.setBackgroundColor(Color.LTGRAY);
                view.addView(rlOut);

            }
        }

        // Adds 70 dp of empty space after the last question, so it can scroll up away from the
        // bottom edge.
        View spacerView = new View(context);
        spacerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, res.getDisplayMetrics())));
        view.addView(spacerView);

        AlertDialog.Builder builder;
        // Screens whose size class is large or above get a normal dialog; normal, small and
        // undefined sizes fall to the full-screen style, so a typical phone shows the survey full
        // screen.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            builder = new AlertDialog.Builder(context);
        }
        else
        {
            builder = new AlertDialog.Builder(context, R.style.FullScreenDialogStyle);
        }

        LinearLayout customTitle = SurveyHelper.getCustomSurveyTitleView(context, TemplateParser.getInstance().parse(surveyModel.getTitle(), Session.getInstance().getLocalization().getValues()));

        builder.setView(scrollView);
        builder.setCustomTitle(customTitle);
        AlertDialog alertDialog = builder.create();

        // Final alias so the anonymous click handlers and the HTTP callback can reach the dialog.
        final AlertDialog _this = alertDialog;

        View cancelView = customTitle.findViewWithTag("cancel");
        cancelView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The dismiss is queued on the main looper and runs after this click returns; the
                // "Cancelled" event below is logged before it runs.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _this.dismiss();
                    }
                });
                AnalyticsHelper.logEvent(context, "Survey", "Cancelled", analyticName);
            }
        });

        View submitView = customTitle.findViewWithTag("submit");
        submitView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The same shared client is searched below when the progress dialog is cancelled,
                // so its dispatcher must be the one running this request.
                final OkHttpClient client = HttpClientHelper.getClient();

                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setTitle(ConfigHelper.localize("working_prompt_message"));
                progressDialog.setCancelable(true);
                progressDialog.setIndeterminate(true);
                if (progressDialog.getWindow() != null)
                {
                    progressDialog.getWindow().setGravity(Gravity.CENTER);
                }
                // Cancelling the progress dialog cancels every queued or running call tagged
                // "survey" on the shared client, not just this one. OkHttp then reports the
                // cancelled call through onFailure, which shows the error toast.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        for (Call call : client.dispatcher().queuedCalls())
                        {
                            if ("survey".equals(call.request().tag())) call.cancel();
                        }

                        for (Call call : client.dispatcher().runningCalls())
                        {
                            if ("survey".equals(call.request().tag())) call.cancel();
                        }
                    }
                });
                if (!progressDialog.isShowing())
                {
                    progressDialog.show();
                }

                // The installation id travels with the answers, together with the instance id,
                // external app id, caption text and survey id.
                final String installationId = UUIDGenerator.getInstallationId();

                CompactMap<String, String> params = new CompactMap<>();
                params.add("instanceId", instanceId);
                params.add("appId", Session.getInstance().getConfig().getSettings().getExternalAppId());
                params.add("friendlyName", title);
                params.add("surveyId", surveyModel.getSurveyId());
                params.add("installationId", installationId);

                // Answers are flattened into indexed pairs in the map's key order; for example
                // {q1: "yes", q2: null} becomes answers[0].Key=q1, answers[0].Value=yes,
                // answers[1].Key=q2, answers[1].Value=.
                int counter = 0;
                for (String key : answers.keySet())
                {
                    params.add("answers[" + counter + "].Key", key);
                    // A null value is sent as an empty string; any other value is sent through
                    // toString, so a Boolean true becomes "true".
                    params.add("answers[" + counter + "].Value", answers.containsKey(key) && answers.get(key) != null ? answers.get(key).toString() : "");
                    ++counter;
                }

                String url = ConfigHelper.getApiUrl(Session.getInstance().getApplicationContext()) + "/survey/submitSurvey";

                Request.Builder builder = HttpClientHelper.getInstance().getRequestBuilder(url, params);
                builder.post(HttpClientHelper.buildRequestBody(params));
                // This tag is the value the progress dialog's cancel listener matches on.
                builder.tag("survey");
                Request request = builder.build();

                // enqueue runs the call asynchronously, and both callbacks arrive on an OkHttp
                // worker thread rather than the main thread.
                client.newCall(request).enqueue(new Callback()
                {
                    @Override
                    public void onFailure(Call call, IOException e)
                    {
                        NotificationHelper.shortToast(ConfigHelper.localize("survey_error_message"));
                        if (progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException
                    {
                        // This status is a constant on HttpClientHelper's interceptor. The body is
                        // not read on this branch, so the response is closed here explicitly.
                        if (response.code() == HttpClientHelper.ABPostCancelInterceptor.SC_DATA_COLLECTION_DISABLED)
                        {
                            response.close();
                            NotificationHelper.shortToast(ConfigHelper.localize("data_collection_disabled"));
                            if (progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                            }
                        }
                        else
                        {
                            if (response.body() == null)
                            {
                                NotificationHelper.shortToast(ConfigHelper.localize("survey_error_message"));
                                if (progressDialog.isShowing())
                                {
                                    progressDialog.dismiss();
                                }
                            }
                            else
                            {
                                // Success needs a JSON object whose "success" member is boolean
                                // true. Text that is not a JSON object, or that lacks "success",
                                // throws a RuntimeException that is treated as failure;
                                // {"success":true} succeeds, {"ok":true} does not.
                                Boolean successful = false;
                                try
                                {
                                    JsonObject jsonElement = (JsonObject) new JsonParser().parse(response.body().string());
                                    successful = jsonElement.get("success").getAsBoolean();
                                }
                                catch (RuntimeException exception)
                                {
                                    successful = false;
                                }

                                // Only on success is the survey dialog itself closed; on any
                                // failure it stays open with the answers intact, so the user can
                                // resubmit.
                                if (successful)
                                {
                                    NotificationHelper.shortToast(ConfigHelper.localize("survey_thank_you_message"));
                                    AnalyticsHelper.logEvent(context, "Survey", "Completed", analyticName);
                                    if (progressDialog.isShowing())
                                    {
                                        progressDialog.dismiss();
                                    }
                                    if (_this.isShowing())
                                    {
                                        _this.dismiss();
                                    }
                                }
                                else
                                {
                                    NotificationHelper.shortToast(ConfigHelper.localize("survey_error_message"));
                                    if (progressDialog.isShowing())
                                    {
                                        progressDialog.dismiss();
                                    }
                                }

                            }
                        }
                    }
                });

            }
        });

        // The animation helper is set up only when a window exists; the "Initiated" event is
        // logged after the dialog is shown.
        if (alertDialog.getWindow() != null)
        {
            DialogAnimationHelper.setdialogWindow(alertDialog.getWindow());
            DialogAnimationHelper.enableDialogAnimation();
        }
        alertDialog.show();
        AnalyticsHelper.logEvent(context, "Survey", "Initiated", analyticName);
    }

    /**
     * Same as the full overload with no story supplied, so the entry comes only from the stored
     * feed or starts new.
     */
    public static void buildForm(final Context context, Module module, SLFormModel form, String friendlyName, final String instanceId, final boolean ownsCurrentContentItem)
    {
        buildForm(context, module, form, friendlyName, instanceId, ownsCurrentContentItem, null);

    }
    /**
     * Builds a form dialog. For an existing entry, answers start from a saved story's data map;
     * for a new one, they are seeded with template-expanded defaults. Submission is handed to
     * OnSurveySubmitListener along with each question's view.
     */
    public static void buildForm(final Context context, Module module, SLFormModel form, String friendlyName, final String instanceId, final boolean ownsCurrentContentItem, FeedStoryModel storyModel)
    {
        final ScrollView scrollView = new ScrollView(context);
        scrollView.setPadding(5, 5, 5, 5);

        scrollView.setBackgroundColor(Color.WHITE);

        final LinearLayout view = new LinearLayout(context);
        scrollView.addView(view);

        // The scroll view takes focus before its children. The window below is set to resize for
        // the keyboard, which needs context to be an Activity; any other Context fails the cast
        // with ClassCastException.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // A touch moves focus to the scroll view, pulling it away from an edited field; returning
        // false leaves normal scrolling and touch handling intact.
        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                v.requestFocusFromTouch();
                return false;
            }
        });

        // The caption is shown only for a non-blank friendly name, and its text is enlarged by 2
        // px.
        if (friendlyName != null && friendlyName.trim().length() > 0)
        {
            final TextView captionView = new TextView(context);
            captionView.setText(friendlyName);
            captionView.setPadding(5, 5, 5, 5);
            captionView.setTypeface(null, Typeface.BOLD);
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, captionView.getTextSize() + 2);
            view.addView(captionView);
        }

        view.setOrientation(LinearLayout.VERTICAL);

        // This starts as a new map, but may be replaced below by a story's own data map, in which
        // case the builders read and write that story's map in place.
        Map<String, Object> answers = new CompactMap();
        FeedStoryModel savedStory = null;
        // With an instance id, the stored feed is searched case-insensitively, and the first story
        // whose id matches is the one being edited.
        if (instanceId != null && instanceId.trim().length() > 0)
        {
            for (FeedStoryModel model : getFormFeed().getStories())
            {
                String instanceIdValue = (String) model.getData().get(INSTANCE_ID);
                if (instanceId.equalsIgnoreCase(instanceIdValue))
                {
                    savedStory = model;
                    answers = model.getData();
                    break;
                }
            }
        }

        // A story passed in by the caller is used only when the stored feed had no match.
        if(savedStory == null && storyModel != null)
        {
            savedStory = storyModel;
            answers = storyModel.getData();
        }

        // This applies only to a new item the user owns, with no stored or supplied story, so
        // answers is still the fresh map here.
        if(savedStory == null && ownsCurrentContentItem  && storyModel == null)
        {
            answers.put("isNewContentItem","true");
        }

        final FeedStoryModel finalSavedStory = savedStory;

        View firstView = null;
        final HashMap<SLSurveyQuestionModel, LinearLayout> questionViews = new HashMap<>();
        for (SLSurveyQuestionModel question : form.getFormQuestions())
        {
            if (question.isDisabled()) continue;
            // Overwrites the shared question model's id with its key, so every answer in this form
            // is keyed by question key.
            question.setQuestionId(question.getQuestionKey());
            // Put inside the loop, so a form whose questions are all disabled gets neither formId
            // nor formKey in its answers.
            answers.put("formId", form.getFormId());
            answers.put("formKey", form.getFormKey());
            // Defaults are applied only to new entries; an edited entry keeps the values already
            // in its story's data. The instance id stored here is a UUID object, not a String.
            if (instanceId == null || instanceId.trim().length() == 0)
            {
                answers.put(INSTANCE_ID, UUID.randomUUID());
                String defaultAnswer = question.getDefaultAnswer();
                // When the user owns the current content item and a current story exists, defaults
                // are expanded against that story's data; otherwise they use the configured
                // generic dictionary. The expanded value is also stored on the question.
                if(ownsCurrentContentItem && Session.getInstance().getCurrentStory() != null)
                {
                    defaultAnswer = TemplateParser.getInstance().parse(defaultAnswer, Session.getInstance().getCurrentStory().getData());
                    question.setCurrentDefaultAnswer(defaultAnswer);
                }
                else
                {
                    defaultAnswer = TemplateParser.getInstance().parse(defaultAnswer, Session.getInstance().getConfig().getSettings().getGenericDictionary());
                    question.setCurrentDefaultAnswer(defaultAnswer);
                }
                answers.put(question.getQuestionId(), defaultAnswer);
            }

            final LinearLayout questionView = new LinearLayout(context);
            // Each question's view is recorded so the submit listener can reach it through its
            // question.
            questionViews.put(question, questionView);
            questionView.setHorizontalGravity(Gravity.CENTER);
            questionView.setOrientation(LinearLayout.VERTICAL);
            questionView.setFocusable(true);
            TextView textView = new TextView(context);
            textView.setText(question.getText());
            textView.setPadding(5, 5, 5, 5);
            textView.setTextColor(Color.BLACK);
            questionView.addView(textView);
            if (firstView == null)
            {
                firstView = questionView;
            }
            // showRichText follows ownsCurrentContentItem here; assembleQuestion passes it to the
            // long-answer, short-answer and number builders.
            assembleQuestion(context, question, answers, questionView, ownsCurrentContentItem);
            view.addView(questionView);
        }



        view.scrollTo(0, 0);
        view.setScrollY(0);
        // The positive button's label is fixed text while the negative one is localized; the real
        // submit handler replaces this one after show.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setPositiveButton("Submit", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Do nothing here because we override this button later to change the close behaviour.
            }
        }).setNegativeButton(ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The negative button logs the cancel with the form's analytics id and then
                // dismisses the dialog.
                AnalyticsHelper.logEvent(context, "Form", "Cancelled", getFormAnalyticsId(form));
                dialog.dismiss();
            }
        });

        if (firstView != null)
        {
            scrollView.scrollTo(0, firstView.getTop());
        }

        builder.setView(scrollView);

        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(form.getTitle());
        // show must come before getButton below, because an AlertDialog creates its buttons only
        // when shown; setting the listener on the button itself keeps the dialog from closing on
        // its own.
        alertDialog.show();

        AnalyticsHelper.logEvent(context, "Form", "Initiated", getFormAnalyticsId(form));
        // The listener receives the same answers map the builders wrote into, along with the saved
        // story, which is null for a new entry.
        OnSurveySubmitListener listener = new OnSurveySubmitListener(context, alertDialog, form, module, finalSavedStory, questionViews, answers, ownsCurrentContentItem);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(listener);
    }

    /**
     * Chooses a QuestionHelper builder by type code. Codes outside 1 to 10 add nothing and leave
     * the view with just its label. Type 10 is the only case that ignores questionView, which is
     * why buildSurvey can pass null for it.
     */
    private static void assembleQuestion(final Context context, SLSurveyQuestionModel question, Map<String, Object> answers, LinearLayout questionView, boolean showRichText)
    {
        switch (question.getQuestionType())
        {
            case 1:
                QuestionHelper.buildLongAnswer(context, answers, question, questionView, showRichText);
                break;
            case 2:
                QuestionHelper.buildStars(context, answers, question, questionView);
                break;
            case 3:
                QuestionHelper.buildSeekBarSelection(context, answers, question, questionView);
                break;
            case 4:
                QuestionHelper.buildShortAnswer(context, answers, question, questionView, false, showRichText);
                break;
            case 5:
                QuestionHelper.buildDropDownList(context, answers, question, questionView);
                break;
            case 6:
                QuestionHelper.buildSwitch(context, answers, question, questionView);
                break;
            case 7:
                QuestionHelper.buildDateTimePicker(context, answers, question, questionView);
                break;
            case 8:
                QuestionHelper.buildNumberAnswer(context, answers, question, questionView, showRichText);
                break;
            case 9:
                QuestionHelper.buildRadioSelection(context, answers, question, questionView);
                break;
            case 10:
                QuestionHelper.buildHiddenInput(answers, question);
                break;
        }
    }

    /**
     * Returns "" when the form id is empty, even if a title exists; otherwise the id alone or
     * id|title, for example "f7|Contact".
     */
    public static String getFormAnalyticsId(SLFormModel form)
    {
        String name = "";
        if (!ConvertHelper.isEmpty(form.getFormId()))
        {
            name = form.getFormId();
            if(!ConvertHelper.isEmpty(form.getTitle())) name += "|" + form.getTitle();
        }

        return name;
    }

    /**
     * Returns the feed's own story object whose instanceId equals the saved story's, or null when
     * savedStory, its data or its id is null, or no story matches. Unlike buildForm, this match is
     * case- and type-sensitive.
     */
    public static FeedStoryModel findStory(FeedInfo feedInfo, FeedStoryModel savedStory)
    {
        FeedStoryModel returnValue = null;
        if (savedStory != null)
        {
            for (FeedStoryModel model : feedInfo.getStories())
            {
                if (savedStory.getData() != null && savedStory.getData().get(INSTANCE_ID) != null && savedStory.getData().get(INSTANCE_ID).equals(model.getData().get(INSTANCE_ID)))
                {
                    returnValue = model;
                    break;
                }
            }
        }

        return returnValue;
    }

    /**
     * Every call parses preferences anew, so stories returned by separate calls are distinct
     * objects, and changes to them are not stored until saveFormFeedData is called.
     */
    public static com.evrorex.service.config.transfer.FeedInfo getFormFeed()
    {
        return getFormFeedData();
    }
}
