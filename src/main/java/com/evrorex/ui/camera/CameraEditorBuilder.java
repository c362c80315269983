/*
 * Builds and shows a modal dialog for editing one camera's connection settings, and writes the
 * user's entries straight into the caller's answers map. It first groups a looked-up feed of
 * camera model stories into a map from vendor to a sorted list of models. It then describes each
 * form field as a question model and renders the enabled ones through QuestionHelper, passing it
 * the shared answers map keyed by question id. The vendor and model drop-downs are linked so that
 * choosing a new vendor reloads the model list. Done checks the required fields before handing
 * answers and uniqueId to OnComplete, and Delete appears only for an existing id.
 */
package com.evrorex.ui.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.SLSurveyQuestionModel;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.QuestionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraEditorBuilder {
    /**
     * These keys serve both as question ids and as keys in the answers map; HOST and PORT are
     * private but are still read from and written into the caller's map.
     */
    private static final String HOST = "host";
    private static final String PORT = "port";
    /**
     * Key of the lookup feed whose stories each carry VENDOR and MODEL values in their data.
     */
    public static final String FEED_CAMERA_MODELS = "cameraModels";
    public static final String NAME = "name";
    public static final String MODEL = "model";
    public static final String VENDOR = "vendor";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    /**
     * Called from Done only after validation passes; it receives the same answers map passed to
     * showEditDialog, now holding the edited values.
     */
    public interface OnComplete {
        void complete(BaseActivity baseActivity, Map<String, Object> answers, String uniqueId);
    }

    /**
     * Called from the Delete button, which is offered only when uniqueId is non-blank and a
     * callback is given.
     */
    public interface OnDelete {
        void delete(BaseActivity baseActivity, String uniqueId);
    }

    /**
     * answers must be non-null and mutable, because it is read for defaults and then written in
     * place. A null or blank uniqueId means no Delete button. A null onComplete makes Done only
     * validate and dismiss, and a null onDelete hides Delete.
     */
    public static void showEditDialog(final BaseActivity baseActivity, final Map<String, Object> answers, final String uniqueId, final OnComplete onComplete, final OnDelete onDelete) {

        // A missing feed leaves cameras empty, so the vendor list is empty and the model field
        // ends up disabled.
        FeedInfo feed = (FeedInfo) Session.getInstance().getLookupFeedInfo().get(FEED_CAMERA_MODELS);
        final HashMap<String, ArrayList<String>> cameras = new HashMap<>();
        if (feed != null) {
            for (FeedStoryModel story : feed.getStories()) {
                // Stories with a null or blank vendor or model are skipped. The vendor key is
                // trimmed but the model is added as-is, so stories (A, X), (A, B), (C, "") give
                // {A: [X, B]}.
                if (story.getData().get(VENDOR) != null && story.getData().get(VENDOR).toString().trim().length() != 0 && story.getData().get(MODEL)  != null && story.getData().get(MODEL).toString().trim().length() != 0) {
                    String vendor = story.getData().get(VENDOR).toString().trim();
                    ArrayList<String> models = cameras.get(vendor);
                    if (models == null) {
                        models = new ArrayList<>();
                        cameras.put(vendor, models);
                    }
                    models.add(story.getData().get(MODEL).toString());
                }
            }
        }
        // Each vendor's models are sorted in natural, case-sensitive String order.
        for (String vendor : cameras.keySet()) {
            Collections.sort(cameras.get(vendor));
        }
        // Vendor order: two specific names, when present, are removed, the rest are sorted, and
        // the two are then reinserted at the front. Because the second name is inserted first and
        // the first name then goes to index 0, keys {C, A, first, second} become [first, second,
        // A, C].
        final ArrayList<String> vendors = new ArrayList<>(cameras.keySet());
        // These indexes are used only as present/absent flags; positions in the unsorted key list
        // do not matter.
        int vivotekIndex = vendors.indexOf("Vivotek");
        int zavioIndex = vendors.indexOf("Zavio");
        if (vivotekIndex != -1) {
            vendors.remove("Vivotek");
        }
        if (zavioIndex != -1) {
            vendors.remove("Zavio");
        }
        Collections.sort(vendors);
        if (zavioIndex != -1) {
            vendors.add(0, "Zavio");
        }
        if (vivotekIndex != -1) {
            vendors.add(0, "Vivotek");
        }

        // The scroll view wraps a vertical LinearLayout, so a long form stays reachable inside the
        // dialog.
        ScrollView scrollView = new ScrollView(baseActivity);
        scrollView.setPadding(5, 5, 5, 5);
        LinearLayout loginLayout = new LinearLayout(baseActivity);
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.addView(loginLayout);
        loginLayout.setOrientation(LinearLayout.VERTICAL);
        // The order of this list fixes both the on-screen order and the order in which required
        // fields are checked on Done.
        final List<SLSurveyQuestionModel> formFields = new ArrayList<>();

        // The question type number selects the widget builder in the switch below: 4 is short
        // text, 8 is a number, 100 is a password and 5 is a drop-down. Defaults come from existing
        // answers, or an empty string when absent.
        SLSurveyQuestionModel host = new SLSurveyQuestionModel();
        host.setCurrentDefaultAnswer(answers.get(NAME) == null ? "" : answers.get(NAME).toString());
        host.setQuestionId(NAME);
        host.setQuestionType(4);
        host.setDisabled(false);
        host.setText("Name");
        host.setRequired(true);
        formFields.add(host);

        SLSurveyQuestionModel ipAddress = new SLSurveyQuestionModel();
        ipAddress.setCurrentDefaultAnswer(answers.get(HOST) == null ? "" : answers.get(HOST).toString());
        ipAddress.setQuestionId(HOST);
        ipAddress.setQuestionType(4);
        ipAddress.setDisabled(false);
        ipAddress.setText("Host or IP Address");
        ipAddress.setRequired(true);
        formFields.add(ipAddress);

        SLSurveyQuestionModel port = new SLSurveyQuestionModel();
        port.setCurrentDefaultAnswer(answers.get(PORT) == null ? "" : answers.get(PORT).toString());
        port.setQuestionId(PORT);
        port.setQuestionType(8);
        port.setDisabled(false);
        port.setText("Port");
        port.setRequired(true);
        formFields.add(port);

        SLSurveyQuestionModel uName = new SLSurveyQuestionModel();
        uName.setCurrentDefaultAnswer(answers.get(USERNAME) == null ? "" : answers.get(USERNAME).toString());
        uName.setQuestionId(USERNAME);
        uName.setQuestionType(4);
        uName.setDisabled(false);
        uName.setText("Username");
        uName.setRequired(false);
        formFields.add(uName);

        SLSurveyQuestionModel pWord = new SLSurveyQuestionModel();
        pWord.setCurrentDefaultAnswer(answers.get(PASSWORD) == null ? "" : answers.get(PASSWORD).toString());
        pWord.setQuestionId(PASSWORD);
        pWord.setQuestionType(100);
        pWord.setDisabled(false);
        pWord.setText("Password");
        pWord.setRequired(false);
        formFields.add(pWord);

        // The default vendor is the existing answer if there is one, even if it is not in the
        // list; otherwise the first vendor after ordering; otherwise an empty string.
        String defaultVendor;
        if (answers.get(VENDOR) == null) {
            if (vendors.size() > 0) {
                defaultVendor = vendors.get(0);
            } else {
                defaultVendor = "";
            }
        } else {
            defaultVendor = answers.get(VENDOR).toString();
        }

        SLSurveyQuestionModel vendor = new SLSurveyQuestionModel();
        vendor.setCurrentDefaultAnswer(defaultVendor);
        vendor.setQuestionId(VENDOR);
        vendor.setQuestionType(5);
        vendor.setDisabled(false);
        vendor.setText("Vendor");
        vendor.setRequired(true);
        vendor.setValidAnswers(vendors);
        formFields.add(vendor);

        // Model starts disabled and is enabled only when the default vendor has at least one
        // model. A disabled question is neither rendered nor validated, so with an empty feed the
        // form shows no model field. A blank saved model falls back to the vendor's first model,
        // e.g. [M1, M2] gives M1.
        SLSurveyQuestionModel model = new SLSurveyQuestionModel();
        model.setCurrentDefaultAnswer(answers.get(MODEL) == null ? "" : answers.get(MODEL).toString());
        model.setQuestionId(MODEL);
        model.setQuestionType(5);
        model.setDisabled(true);
        if (defaultVendor.trim().length() > 0 && cameras.get(defaultVendor) != null && cameras.get(defaultVendor).size() > 0) {
            model.setDisabled(false);
            model.setValidAnswers(cameras.get(defaultVendor));
            if (model.getCurrentDefaultAnswer().trim().length() == 0) {
                model.setCurrentDefaultAnswer(cameras.get(defaultVendor).get(0));
            }
        }
        model.setText("Model");
        model.setRequired(true);
        formFields.add(model);

        final HashMap<SLSurveyQuestionModel, LinearLayout> questionViews = new HashMap<>();
        Spinner vendorSpinner = null;
        Spinner modelSpinner = null;
        SLSurveyQuestionModel vendorQuestion = null;
        SLSurveyQuestionModel modelQuestion = null;
        // Disabled questions are skipped entirely: they get no view and no entry in answers.
        for (SLSurveyQuestionModel question : formFields) {
            if (question.isDisabled()) {
                continue;
            }
            // Seeding answers with each field's default lets untouched fields pass the required
            // check. It also overwrites the caller's entries with their string forms, e.g. a
            // numeric PORT becomes text.
            answers.put(question.getQuestionId(), question.getCurrentDefaultAnswer());
            LinearLayout nested = new LinearLayout(baseActivity);
            // Kept so that Done can move focus to the container of the first missing field.
            questionViews.put(question, nested);
            nested.setHorizontalGravity(Gravity.CENTER);

            nested.setOrientation(LinearLayout.VERTICAL);
            final TextView value = new TextView(baseActivity);
            value.setText(question.getText());
            value.setPadding(5, 5, 5, 5);
            value.setTextColor(Color.BLACK);
            nested.addView(value);

            // Only types 4, 5, 8 and 100 are created above. A type without a case gets only its
            // label.
            switch (question.getQuestionType()) {
                case 1:
                    QuestionHelper.buildLongAnswer(baseActivity, answers, question, nested, false);
                    break;
                case 2:
                    QuestionHelper.buildStars(baseActivity, answers, question, nested);
                    break;
                case 3:
                    QuestionHelper.buildSeekBarSelection(baseActivity, answers, question, nested);
                    break;
                case 4:
                    QuestionHelper.buildShortAnswer(baseActivity, answers, question, nested, true, false);
                    break;
                case 5:
                    // The vendor and model spinners are remembered so they can be linked after the
                    // loop; they are matched by question id, ignoring case.
                    Spinner view = QuestionHelper.buildDropDownList(baseActivity, answers, question, nested);
                    if (VENDOR.equalsIgnoreCase(question.getQuestionId())) {
                        vendorSpinner = view;
                        vendorQuestion = question;
                    } else if (MODEL.equalsIgnoreCase(question.getQuestionId())) {
                        modelSpinner = view;
                        modelQuestion = question;
                    }
                    break;
                case 6:
                    QuestionHelper.buildSwitch(baseActivity, answers, question, nested);
                    break;
                case 7:
                    QuestionHelper.buildDateTimePicker(baseActivity, answers, question, nested);
                    break;
                case 8:
                    QuestionHelper.buildNumberAnswer(baseActivity, answers, question, nested, false);
                    break;
                case 9:
                    QuestionHelper.buildRadioSelection(baseActivity, answers, question, nested);
                    break;
                case 11:
                    QuestionHelper.buildMultipleChoice(baseActivity, answers, question, nested);
                    break;
                case 100:
                    QuestionHelper.buildPassword(baseActivity, answers, question, nested);
                    break;
            }
            loginLayout.addView(nested);
        }

        // Effectively-final copies so the anonymous listeners below can capture them.
        final Spinner finalVendorSpinner = vendorSpinner;
        final Spinner finalModelSpinner = modelSpinner;
        final List<SLSurveyQuestionModel> finalFormFields = formFields;
        final SLSurveyQuestionModel finalModelQuestion = modelQuestion;
        final SLSurveyQuestionModel finalVendorQuestion = vendorQuestion;
        // The spinners are linked only when both exist. If the default vendor had no models, the
        // model field was never rendered, and vendor changes rebuild nothing.
        if (vendorSpinner != null && modelSpinner != null) {
            vendorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // This also fires for the initial selection; comparing against the stored
                    // vendor answer skips that call, so a saved model is not replaced. On a real
                    // change, the model adapter gets the new vendor's list, its first model
                    // becomes the answer, and the vendor answer is taken from validAnswers at
                    // position i.
                    String selectedVendor = (String) finalVendorSpinner.getSelectedItem();
                    if (!selectedVendor.equalsIgnoreCase((String) answers.get(finalVendorQuestion.getQuestionId()))) {
                        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(baseActivity, android.R.layout.simple_spinner_dropdown_item, cameras.get(selectedVendor));
                        finalModelSpinner.setAdapter(dataAdapter);
                        finalModelSpinner.setEnabled(true);
                        finalModelQuestion.setValidAnswers(cameras.get(selectedVendor));
                        answers.put(finalModelQuestion.getQuestionId(), cameras.get(selectedVendor).get(0));
                        answers.put(finalVendorQuestion.getQuestionId(), finalVendorQuestion.getValidAnswers().get(i));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // With nothing selected, the model list is cleared and disabled and its answer
                    // blanked, so Done will report Model as required.
                    final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(baseActivity, android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>());
                    finalModelSpinner.setAdapter(dataAdapter);
                    finalModelSpinner.setEnabled(false);
                    finalModelQuestion.setValidAnswers(new ArrayList<String>());
                    answers.put(MODEL, "");
                }
            });
        }

        // Hides the keyboard, then walks formFields in order and stops at the first enabled,
        // required field whose answer is missing, null or blank after trimming. It then shows a
        // toast, focuses that field and leaves the dialog open. On success it calls onComplete
        // before dismissing.
        final DialogInterface.OnClickListener onDone = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        baseActivity.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        boolean success = true;
                        for (SLSurveyQuestionModel q : finalFormFields) {
                            if (!q.isDisabled()
                                    && q.isRequired()
                                    && (!answers.containsKey(q.getQuestionId())
                                    || answers.get(q.getQuestionId()) == null || answers.get(q
                                    .getQuestionId()).toString().trim().length() == 0)) {
                                success = false;
                                NotificationHelper.shortToast("Field " + q.getText() + " is required");
                                if (questionViews.get(q) != null) {
                                    questionViews.get(q).requestFocus();
                                }
                                break;
                            }
                        }
                        if (success) {
                            if (onComplete != null) {
                                onComplete.complete(baseActivity, answers, uniqueId);
                            }
                            dialog.dismiss();
                        }
                    }
                };
        // Cancel only dismisses; answers still holds the seeded defaults and any vendor or model
        // changes, and nothing restores them.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(baseActivity)
                .setPositiveButton("Done", onDone)
                .setNegativeButton(ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        // Delete needs a non-blank id and a callback, and it runs without validating the form.
        if (uniqueId != null && uniqueId.trim().length() > 0 && onDelete != null) {
            alertDialogBuilder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onDelete.delete(baseActivity, uniqueId);
                    dialogInterface.dismiss();
                }
            });
        }
        alertDialogBuilder.setView(scrollView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // By default an AlertDialog button dismisses the dialog after its click handler runs.
        // Replacing the positive button's listener once the dialog is shown routes Done through
        // onDone alone, so a failed check keeps the dialog open. getButton is only usable after
        // show, hence the show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDone.onClick(alertDialog, AlertDialog.BUTTON_POSITIVE);
                    }
                });
            }
        });

        // Resize mode lets the soft keyboard shrink the dialog so the scroll view can reach the
        // lower fields.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            alertDialog.setTitle("Configure Camera");
        }
        alertDialog.show();
    }


}
