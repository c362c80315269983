/*
 * Builds Android input widgets for survey questions and keeps one shared answers map, keyed by
 * question id, in step with what the user enters. Each build method adds a widget to the
 * question's LinearLayout and tags it with the question id. It seeds the answer from the
 * question's current default, its plain default or an earlier answer, then attaches one of the
 * nested listeners. Each listener writes the new value into the same map and then calls
 * updateDisplayFilters. That method re-evaluates every "key == value" display filter of the form
 * named by the map's "formId" entry and shows or hides the tagged widgets to match.
 */
package com.evrorex.ui.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.SLFormModel;
import com.evrorex.service.config.transfer.SLSurveyQuestionModel;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.ABDatePickerFragment;
import com.evrorex.ui.fragments.ABTimePickerFragment;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.views.ABSlider;
import com.evrorex.ui.views.ABSwitchCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.helper.StringUtil;

/**
 * Stateless holder of static builders; all state lives in the caller's answers map and in the
 * listeners and Calendar captured per widget.
 */
public class QuestionHelper {
    /**
     * Serves as both the text watcher and the editor action listener of one text field, so typing
     * and the keyboard action button update the same answer entry.
     */
    public static class QuestionTextListener implements TextWatcher, TextView.OnEditorActionListener {
        private EditText editText;
        /**
         * The form-wide answers map shared with the builders and every other listener; writes here
         * are seen by updateDisplayFilters and by any later builder that reads earlier answers.
         */
        private Map<String,Object> answers;
        private LinearLayout questionView;
        private SLSurveyQuestionModel question;
        /**
         * Passed in by the builder: the password builder always passes false, while the long,
         * short and number builders forward their caller's flag.
         */
        private boolean editMode;

        QuestionTextListener(SLSurveyQuestionModel question, Map<String, Object> answers, LinearLayout questionView, EditText editText, boolean editMode) {
            this.editText = editText;
            this.answers=answers;
            this.questionView=questionView;
            this.question=question;
            this.editMode = editMode;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Also fires when a builder calls setText after attaching this listener, so seeding a
         * default runs this method and a filter update before the builder's own put.
         */
        @Override
        public void afterTextChanged(Editable s) {
            // Stored text is trimmed, so "  abc " is saved as "abc"; text that is only whitespace
            // counts as empty and takes the branch below.
            if (editText.getText() != null && editText.getText().toString().trim().length()>0) {
                answers.put(question.getQuestionId(), editText.getText().toString().trim());
            } else {
                //Empty text: clear the answer in edit mode, otherwise fall back to the current default answer
                if (editMode)
                    answers.put(question.getQuestionId(), "");
                else
                    answers.put(question.getQuestionId(), question.getCurrentDefaultAnswer());
            }
            // Re-evaluated on every keystroke, so dependent questions appear or disappear while
            // the user types.
            updateDisplayFilters(answers, questionView);
        }

        /**
         * Stores the trimmed text for any editor action, not only Done.
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            answers.put(question.getQuestionId(), editText.getText().toString().trim());
            updateDisplayFilters(answers, questionView);
            // Only the Done action drops focus and hides the soft keyboard; for Next or other
            // actions false is returned so the platform's default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus();
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Maps slider positions to answer strings: progress i stores options.get(i), which relies on
     * the bar's max being options.size()-1.
     */
    public static class QuestionSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private Map<String,Object> answers;
        private SLSurveyQuestionModel question;
        private LinearLayout questionView;
        /**
         * The question's valid answers, in slider order; index 0 is the leftmost stop.
         */
        private ArrayList<String> options;

        QuestionSeekBarListener(SLSurveyQuestionModel question, Map<String, Object> answers, LinearLayout questionView, ArrayList<String> options) {
            this.answers = answers;
            this.question = question;
            this.questionView = questionView;
            this.options = options;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d(getClass().getName(),"Progress update! ->> "+progress);
            // Runs for programmatic progress changes as well as user drags, since fromUser is not
            // checked.
            answers.put(question.getQuestionId(),options.get(progress));
            updateDisplayFilters(answers, questionView);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Records star ratings as text; a half step is kept, so 3.5 stars becomes "3.5".
     */
    public static class QuestionStarListener implements RatingBar.OnRatingBarChangeListener {
        private Map<String,Object> answers;
        private SLSurveyQuestionModel question;
        private LinearLayout questionView;

        QuestionStarListener(SLSurveyQuestionModel question, Map<String, Object> answers, LinearLayout questionView) {
            this.answers = answers;
            this.question = question;
            this.questionView = questionView;
        }

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // Reads the rating from the bar rather than the parameter and stores it as a String,
            // whereas buildStars seeds an Integer, so the value's type depends on whether the user
            // has touched the bar.
            answers.put(question.getQuestionId(), ""+ratingBar.getRating());
            updateDisplayFilters(answers, questionView);
        }
    }

    /**
     * Translates the checked radio button id back to its answer text using the id-to-answer map
     * built in buildRadioSelection.
     */
    public static class QuestionRadioSelectionListener implements RadioGroup.OnCheckedChangeListener {
        private Map<String,Object> answers;
        private SLSurveyQuestionModel question;
        private LinearLayout questionView;
        private RadioGroup radioGroup;
        /**
         * Button view id to answer text, filled in the order buttons were added to the group.
         */
        private CompactMap<Integer,String> radios;

        QuestionRadioSelectionListener(SLSurveyQuestionModel question, Map<String, Object> answers, LinearLayout questionView, RadioGroup radioGroup, CompactMap<Integer,String> radios) {
            this.answers = answers;
            this.question = question;
            this.questionView = questionView;
            this.radioGroup = radioGroup;
            this.radios = radios;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The id comes from the group's current state instead of checkedId, and the looked-up
            // answer is concatenated into a String.
            answers.put(question.getQuestionId(), "" + radios.get(radioGroup.getCheckedRadioButtonId()));
            updateDisplayFilters(answers, questionView);
        }
    }

    /**
     * One instance per checkbox: each knows only its own answer and merges it into or out of the
     * shared ";"-joined selection string.
     */
    public static class QuestionMultipleChoiceListener implements CompoundButton.OnCheckedChangeListener {
        private Map<String,Object> answers;
        private SLSurveyQuestionModel question;
        private LinearLayout questionView;
        /**
         * The answer text of the single checkbox this listener serves.
         */
        private String answer;

        QuestionMultipleChoiceListener(SLSurveyQuestionModel question, Map<String, Object> answers, LinearLayout questionView, String answer) {
            this.answers=answers;
            this.question=question;
            this.questionView=questionView;
            this.answer = answer;
        }

        /**
         * Example: stored "A;B" and checkbox "C" checked gives the set {A, B, C}; unchecking "A"
         * afterwards leaves {B, C}.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String selection = "";
            // A missing key and a null value are both treated as no selection yet.
            if (answers.containsKey(question.getQuestionId())) {
                selection = (String) answers.get(question.getQuestionId());
                if (selection == null)
                    selection = "";
            }

            //Selections are stored with a ";" delimiter.
            String[] splitSelections = selection.split(";");
            // The HashSet drops duplicates, so checking an already stored answer does not repeat
            // it, but the original order of the selections is not kept.
            HashSet<String> set = new HashSet<>();
            set.addAll(Arrays.asList(splitSelections));
            if (isChecked) {
                set.add(answer);
            } else {
                set.remove(answer);
            }

            // The set is joined back with ";" in HashSet iteration order, so "A;B" may be
            // rewritten as "B;A".
            StringBuilder sb = new StringBuilder();
            for (String uniqueAnswer : set) {
                if (sb.length() > 0)
                    sb.append(";");
                sb.append(uniqueAnswer);
            }
            answers.put(question.getQuestionId(), sb.toString());

            updateDisplayFilters(answers, questionView);
        }
    }

    /**
     * Stores the spinner entry at the selected position, indexed into the question's valid
     * answers, which are also the adapter's items.
     */
    public static class QuestionDropDownListener implements Spinner.OnItemSelectedListener {
        private Map<String,Object> answers;
        private SLSurveyQuestionModel question;
        private LinearLayout questionView;

        QuestionDropDownListener(SLSurveyQuestionModel question, Map<String, Object> answers, LinearLayout questionView) {
            this.answers = answers;
            this.question=question;
            this.questionView=questionView;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes validAnswers directly, which holds because the adapter in
            // buildDropDownList is built from that same list.
            answers.put(question.getQuestionId(), question.getValidAnswers().get(position));
            updateDisplayFilters(answers, questionView);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    /**
     * Stores the switch state as the text "true" or "false", the same two values
     * initializeSwitchValues writes.
     */
    public static class QuestionSwitchListener implements SwitchCompat.OnCheckedChangeListener {
        private SLSurveyQuestionModel question;
        private Map<String,Object> answers;
        private LinearLayout questionView;

        QuestionSwitchListener(SLSurveyQuestionModel question, Map<String, Object> answers, LinearLayout questionView) {
            this.question = question;
            this.answers = answers;
            this.questionView = questionView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // buttonView.isChecked() matches the isChecked parameter here; the value is
            // concatenated into a String.
            answers.put(question.getQuestionId(), "" + buttonView.isChecked());
            updateDisplayFilters(answers, questionView);
        }
    }

    /**
     * Multi-line free-text field with a rounded border; the seed value prefers the question's
     * current default and otherwise keeps an answer already present in the map.
     */
    public static void buildLongAnswer(final Context context, final Map<String,Object> answers, final SLSurveyQuestionModel question, LinearLayout questionView, boolean editMode) {
        LinearLayout.LayoutParams viewGroupLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are given in dp and converted to pixels for this display, e.g. 2dp becomes 6px
        // at 3x density after truncation.
        int marginPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        int marginPX_10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        viewGroupLayoutParams.setMargins(marginPX, 0, marginPX, marginPX_10);

        // The ContextThemeWrapper applies the app's edit-text style to a view created in code
        // rather than inflated.
        EditText textEdit = new EditText(new ContextThemeWrapper(context, R.style.ABEditTextStyle));
        textEdit.setText("");
        textEdit.setTag(question.getQuestionId());
        textEdit.setLayoutParams(viewGroupLayoutParams);
        textEdit.setSingleLine(false);
        textEdit.setGravity(Gravity.TOP | Gravity.START);
        textEdit.setMinLines(3);
        questionView.addView(textEdit);
        // Disabled questions still get a listener and a seeded answer; they only refuse user
        // edits.
        textEdit.setEnabled(!question.isDisabled());

        // The listener is attached before the seed text is set, so the setText calls below pass
        // through afterTextChanged and trigger a filter update.
        QuestionTextListener listener = new QuestionTextListener(question, answers, questionView, textEdit, editMode);
        textEdit.addTextChangedListener(listener);
        textEdit.setOnEditorActionListener(listener);

        int paddingPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        textEdit.setBackground(context.getResources().getDrawable(R.drawable.rounded_boarder));
        textEdit.setPadding(paddingPX, paddingPX, paddingPX, paddingPX);

        // Reads any answer already recorded for this question, e.g. from an earlier build, turning
        // a null entry into "" so the blank test below works.
        String defaultAnswer = answers.get(question.getQuestionId()) == null ? "" : ""+answers.get(question.getQuestionId());
        // The current default wins over a prior answer; the untrimmed default is then written over
        // the trimmed value the listener stored from setText.
        if (!StringUtil.isBlank(question.getCurrentDefaultAnswer())) {
            textEdit.setText(question.getCurrentDefaultAnswer());
            answers.put(question.getQuestionId(), question.getCurrentDefaultAnswer());
        } else if (!StringUtil.isBlank(defaultAnswer)) {
            textEdit.setText(defaultAnswer);
            answers.put(question.getQuestionId(), defaultAnswer);
        }
    }

    /**
     * Single-line text field using the question's layout setting; seeding follows the same order
     * as buildLongAnswer: current default, then a prior answer in the map.
     */
    public static void buildShortAnswer(final Context context, final Map<String,Object> answers,final SLSurveyQuestionModel question, LinearLayout questionView, Boolean showDefaultText, Boolean editMode) {
        // Width and weight come from the question's "layout" extra setting, so the field can share
        // a horizontal row with other fields.
        LinearLayout.LayoutParams viewGroupLayoutParams = getLayoutParams(question);
        int marginPX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        viewGroupLayoutParams.setMargins(marginPX, 0, marginPX, 0);

        AppCompatEditText textEdit = new AppCompatEditText(new ContextThemeWrapper(context, R.style.ABEditTextStyle));
        textEdit.setTag(question.getQuestionId());

        textEdit.setLayoutParams(viewGroupLayoutParams);
        textEdit.setSingleLine(true);
        questionView.addView(textEdit);
        textEdit.setEnabled(!question.isDisabled());
        QuestionTextListener listener = new QuestionTextListener(question, answers, questionView, textEdit, editMode);
        textEdit.addTextChangedListener(listener);
        textEdit.setOnEditorActionListener(listener);

        // A value already in the map is only used when the question has no non-blank current
        // default.
        String defaultAnswer = answers.get(question.getQuestionId()) == null ? "" : ""+answers.get(question.getQuestionId());
        if (!StringUtil.isBlank(question.getCurrentDefaultAnswer())) {
            textEdit.setText(question.getCurrentDefaultAnswer());
            answers.put(question.getQuestionId(), question.getCurrentDefaultAnswer());
        } else if (!StringUtil.isBlank(defaultAnswer)) {
            textEdit.setText(defaultAnswer);
            answers.put(question.getQuestionId(), defaultAnswer);
        }
    }

    /**
     * Five-star rating in half-star steps, tinted with the configured heading color; it always
     * stores an answer, 0 when no default parses.
     */
    public static void buildStars(final Context context, final Map<String,Object> answers, final SLSurveyQuestionModel question, LinearLayout questionView) {
        RatingBar ratingBar = (RatingBar)LayoutInflater.from(context).inflate(R.layout.ab_star_bar, questionView, false);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(0.5f);

        ratingBar.setEnabled(!question.isDisabled());
        ratingBar.setTag(question.getQuestionId());

        String colorStr = Session.getInstance().getConfig().getSettings().getHeadingColor();
        // The hex heading color is applied with SRC_ATOP to layer 2 of the bar's progress
        // LayerDrawable, the filled-star layer, leaving empty stars unchanged.
        int color = ConvertHelper.hexToDecimal(colorStr);
        ((LayerDrawable) ratingBar.getProgressDrawable()).getDrawable(2).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        questionView.addView(ratingBar);

        QuestionStarListener listener = new QuestionStarListener(question, answers, questionView);
        ratingBar.setOnRatingBarChangeListener(listener);

        // Defaults are parsed as whole numbers with 0 as the fallback, so stars seeded from a
        // default are whole; a default of "4" gives four stars.
        if (!StringUtil.isBlank(question.getCurrentDefaultAnswer())) {
            int value = ConvertHelper.stringToInt(question.getCurrentDefaultAnswer(), 0);
            // setRating notifies the listener attached above when the value changes; that
            // listener's String entry is then replaced by the Integer put on the next line.
            ratingBar.setRating(value);
            answers.put(question.getQuestionId(),value);
        } else if (!StringUtil.isBlank(question.getDefaultAnswer())) {
            int value = ConvertHelper.stringToInt(question.getDefaultAnswer(), 0);
            ratingBar.setRating(value);
            answers.put(question.getQuestionId(),value);
        } else {
            ratingBar.setRating(0);
            answers.put(question.getQuestionId(),0);
        }
    }

    /**
     * Discrete slider with one stop per valid answer and a label under each; built only when there
     * are at least two answers, otherwise nothing is added and no answer is stored.
     */
    public static void buildSeekBarSelection(final Context context, final Map<String,Object> answers,final SLSurveyQuestionModel question, LinearLayout questionView) {
        Resources r = context.getResources();
        int marginPX_10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        int paddingPX_15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics());

        // With a single answer a slider would have max 0 and no range to move through, so one or
        // zero answers build nothing.
        if (question.getValidAnswers().size()>1) {
            ABSlider slider = new ABSlider(context);

            String colorStr = Session.getInstance().getConfig().getSettings().getHeadingColor();
            int color = ConvertHelper.hexToDecimal(colorStr);
            DrawableCompat.setTint(slider.getSeekbar().getThumb(), color);
            // Max is size-1 so progress doubles as an index: five answers give max 4 and positions
            // 0 to 4.
            slider.getSeekbar().setMax(question.getValidAnswers().size()-1);
            slider.getSeekbar().setKeyProgressIncrement(1);
            slider.setLabels(question.getValidAnswers().toArray(new String[0]));

            // The plain default is consulted only when the current default is blank; a non-blank
            // current default that matches no option falls through to the first option below.
            boolean defaultFound = false;
            if (!StringUtil.isBlank(question.getCurrentDefaultAnswer())) {
                for (int i = 0; i < question.getValidAnswers().size(); i++) {
                    if (question.getValidAnswers().get(i).equals(question.getCurrentDefaultAnswer())) {
                        answers.put(question.getQuestionId(), question.getValidAnswers().get(i));
                        slider.getSeekbar().setProgress(i);
                        defaultFound = true;
                        break;
                    }
                }
            } else if (!StringUtil.isBlank(question.getDefaultAnswer())) {
                for (int i = 0; i < question.getValidAnswers().size(); i++) {
                    if (question.getValidAnswers().get(i).equals(question.getDefaultAnswer())) {
                        answers.put(question.getQuestionId(), question.getValidAnswers().get(i));
                        slider.getSeekbar().setProgress(i);
                        defaultFound = true;
                        break;
                    }
                }
            }

            // Every built slider ends with an answer: with no match, option 0 is stored and the
            // thumb is placed at the left end.
            if (!defaultFound) {
                answers.put(question.getQuestionId(),question.getValidAnswers().get(0));
                slider.getSeekbar().setProgress(0);
            }

            slider.setEnabled(true);
            slider.setTag(question.getQuestionId());
            // The track is drawn light gray with SRC_OVER, while the thumb keeps the heading-color
            // tint set earlier.
            slider.getSeekbar().getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_OVER);

            // The listener is attached after setProgress, so seeding the position above does not
            // trigger a callback or a filter update.
            QuestionSeekBarListener listener = new QuestionSeekBarListener(question, answers, questionView, question.getValidAnswers());
            slider.getSeekbar().setOnSeekBarChangeListener(listener);

            LinearLayout.LayoutParams sliderlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The bottom margin is half of 10dp, i.e. 5dp expressed in pixels.
            sliderlp.setMargins(paddingPX_15,0,paddingPX_15,marginPX_10/2);
            slider.setLayoutParams(sliderlp);
            questionView.addView(slider);
        }
    }

    /**
     * One radio button per valid answer in a vertical group; nothing is built when the question
     * has no valid answers.
     */
    @SuppressLint("RestrictedApi")
    public static void buildRadioSelection(final Context context, final Map<String,Object> answers, final SLSurveyQuestionModel question, LinearLayout questionView) {
        if (question.getValidAnswers().size() > 0) {
            RadioGroup radioGroup = new RadioGroup(context);
            radioGroup.setOrientation(RadioGroup.VERTICAL);
            radioGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            radioGroup.setEnabled(!question.isDisabled());

            //Heading color for the checked and pressed states, light gray when unchecked.
            String colorStr = Session.getInstance().getConfig().getSettings().getHeadingColor();
            int color = ConvertHelper.hexToDecimal(colorStr);

            ColorStateList colorStateList = null;
            // The tint list is only built on API 21 and above; on older versions the buttons keep
            // their default look.
            if (Build.VERSION.SDK_INT>=21) {
                int[][] states = new int[][] {
                        new int[] { -android.R.attr.state_checked }, // unchecked
                        new int[] {  android.R.attr.state_checked }, // checked
                        new int[] {  android.R.attr.colorPressedHighlight }, // ripple
                        new int[] {  android.R.attr.colorControlHighlight } // ripple
                };

                int[] colors = new int[] {
                        Color.LTGRAY,
                        color,
                        color,
                        color
                };
                colorStateList = new ColorStateList(states, colors);
            }
            int paddingPX_15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
            radioGroup.setPadding(paddingPX_15,0,paddingPX_15,0);

            radioGroup.setTag(question.getQuestionId());
            // -1 marks that no matching button was found; the checks below use > 0 because a real
            // button id is positive.
            int defaultRadioId = -1;
            int currentDefaultRadioId = -1;
            CompactMap<Integer,String> radios = new CompactMap<>();
            for (String answer : question.getValidAnswers()) {
                AppCompatRadioButton radioButton = new AppCompatRadioButton(context);
                radioButton.setText(answer);
                radioButton.setPadding(0,paddingPX_15,0,paddingPX_15);

                if (Build.VERSION.SDK_INT>=21) {
                    radioButton.setSupportButtonTintList(colorStateList);
                }
                // RadioGroup gives an id to a child that has none when it is added, so getId is
                // read only after addView for the matches and the radios map.
                radioGroup.addView(radioButton);
                // Matching ignores case, and if several answers match, the last matching button
                // wins.
                if (answer.equalsIgnoreCase(question.getCurrentDefaultAnswer())) {
                    currentDefaultRadioId = radioButton.getId();
                }
                if (answer.equalsIgnoreCase(question.getDefaultAnswer())) {
                    defaultRadioId = radioButton.getId();
                }
                radios.put(radioButton.getId(),answer);
            }
            // The current default takes priority over the plain default; with neither matching, no
            // button is checked and no answer is written.
            if (currentDefaultRadioId >0) {
                radioGroup.check(currentDefaultRadioId);
                answers.put(question.getQuestionId(), radios.get(currentDefaultRadioId));
            } else if (defaultRadioId > 0) {
                radioGroup.check(defaultRadioId);
                answers.put(question.getQuestionId(), radios.get(defaultRadioId));
            }

            // The group is checked before the listener is attached, so the initial selection fires
            // no callback.
            questionView.addView(radioGroup);

            //Listener updates the display filters after change of selection
            QuestionRadioSelectionListener listener = new QuestionRadioSelectionListener(question,answers, questionView,radioGroup,radios);
            radioGroup.setOnCheckedChangeListener(listener);
        }
    }

    /**
     * Hidden questions get no view; the plain default is copied into the answers map as is, even
     * when it is null.
     */
    public static void buildHiddenInput(final Map<String,Object> answers,final SLSurveyQuestionModel question) {
        answers.put(question.getQuestionId(), question.getDefaultAnswer());
    }

    /**
     * Vertical list of checkboxes, one per valid answer, whose answer is a ";"-joined selection
     * string; an empty answer list hides the whole question view instead.
     */
    @SuppressLint("RestrictedApi")
    public static void buildMultipleChoice(final Context context, final Map<String,Object> answers,final SLSurveyQuestionModel question, LinearLayout questionView) {
        if (question.getValidAnswers().size() > 0) {
            LinearLayout checkboxGroup = new LinearLayout(context);
            checkboxGroup.setOrientation(LinearLayout.VERTICAL);
            checkboxGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            checkboxGroup.setEnabled(!question.isDisabled());

                int paddingPX_15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());

            //Heading color for the checked and pressed states, light gray when unchecked.
            String colorStr = Session.getInstance().getConfig().getSettings().getHeadingColor();
            int color = ConvertHelper.hexToDecimal(colorStr);

            ColorStateList colorStateList = null;
            if (Build.VERSION.SDK_INT>=21) {
                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_checked}, // checked
                        new int[]{android.R.attr.colorPressedHighlight}, // ripple
                        new int[]{android.R.attr.colorControlHighlight} // ripple
                };

                int[] colors = new int[]{
                        Color.LTGRAY,
                        color,
                        color,
                        color
                };
                colorStateList = new ColorStateList(states, colors);
            }

            checkboxGroup.setPadding(paddingPX_15,0,paddingPX_15,0);
            checkboxGroup.setTag(question.getQuestionId());
            // Answer text to checkbox, used below to tick each entry of a stored default
            // selection.
            CompactMap<String, CheckBox> lookupMap = new CompactMap<>();
            for (String answer : question.getValidAnswers()) {
                AppCompatCheckBox checkBox = new AppCompatCheckBox(context);
                checkBox.setText(answer);
                checkBox.setPadding(paddingPX_15,0,paddingPX_15,paddingPX_15);

                if (Build.VERSION.SDK_INT>=21) {
                    checkBox.setSupportButtonTintList(colorStateList);
                }
                checkboxGroup.addView(checkBox);
                // Compares the whole current default against one answer, so only a single-answer
                // default is ticked here; multi-value defaults are handled after the loop.
                if (answer.equalsIgnoreCase(question.getCurrentDefaultAnswer())) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }

                lookupMap.put(answer,checkBox);

                // Each checkbox gets its own listener bound to its answer text; it is attached
                // after the initial setChecked so that first call fires nothing.
                QuestionMultipleChoiceListener listener = new QuestionMultipleChoiceListener(question, answers, questionView, answer);
                checkBox.setOnCheckedChangeListener(listener);
            }
            questionView.addView(checkboxGroup);
            // The answer is written before boxes are ticked, because each setChecked(true) below
            // fires a listener that merges into the stored selection.
            if(!StringUtil.isBlank(question.getCurrentDefaultAnswer())) {
                // Commas are normalised to ";" so the stored form matches what
                // QuestionMultipleChoiceListener splits on; "A,B" is stored as "A;B".
                answers.put(question.getQuestionId(), question.getCurrentDefaultAnswer().replace(",", ";"));
                // Either separator is accepted: "A,B" and "A;B" both split to A and B, and each is
                // ticked if a checkbox has exactly that text.
                String[] splitSelections = question.getCurrentDefaultAnswer().split("[;,]");
                for (String splitSelection : splitSelections) {
                    // Pieces that match no checkbox are skipped, though they remain in the stored
                    // answer written above.
                    CheckBox checkBox = lookupMap.get(splitSelection);
                    if (checkBox!=null) checkBox.setChecked(true);
                }
            } else if (!StringUtil.isBlank(question.getDefaultAnswer())) {
                answers.put(question.getQuestionId(), question.getDefaultAnswer().replace(",", ";"));
                String[] splitSelections = question.getDefaultAnswer().split("[;,]");
                for (String splitSelection : splitSelections) {
                    CheckBox checkBox = lookupMap.get(splitSelection);
                    if (checkBox!=null) checkBox.setChecked(true);
                }
            }
        } else {
            // Hiding the whole question view removes its label as well, not only the missing
            // input.
            questionView.setVisibility(View.GONE);
        }
    }

    /**
     * Read-only field showing a date and time; tapping it opens a date picker and then a time
     * picker, and the answer is stored as whole seconds since the epoch in text form.
     */
    public static void buildDateTimePicker(final Context context, final Map<String,Object> answers, final SLSurveyQuestionModel question, LinearLayout questionView) {
        LinearLayout.LayoutParams viewGroupLayoutParams = getLayoutParams(question);
        int marginPX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        viewGroupLayoutParams.setMargins(marginPX, 0, marginPX, 0);

        EditText textEdit = new EditText(new ContextThemeWrapper(context, R.style.ABEditTextStyle));
        textEdit.setTag(question.getQuestionId());
        textEdit.setLayoutParams(viewGroupLayoutParams);
        textEdit.setSingleLine(true);
        questionView.addView(textEdit);
        textEdit.setEnabled(!question.isDisabled());
        // Not focusable, so a tap reaches the click listener instead of opening the keyboard.
        textEdit.setFocusable(false);

        // This Calendar is captured by every callback below, so it carries the chosen date into
        // the time picker and each edit starts from the last chosen value.
        final Calendar c = Calendar.getInstance();
        // Defaults are rendered with the device's default locale for the AM/PM marker.
        final SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyy hh:mm a", Locale.getDefault());

        if (!StringUtil.isBlank(question.getCurrentDefaultAnswer())) {
            // The default is read as seconds and multiplied by 1000L before the Calendar gets it;
            // "90" gives 90000 ms, i.e. 90 seconds past the epoch.
            c.setTimeInMillis(ConvertHelper.stringToInt(question.getCurrentDefaultAnswer(), 0) * 1000L);
            answers.put(question.getQuestionId(), "" + (int) (c.getTimeInMillis() / 1000));
            textEdit.setText(formatter.format(c.getTime()));
        } else if(!StringUtil.isBlank(question.getDefaultAnswer())) {
            c.setTimeInMillis(ConvertHelper.stringToInt(question.getDefaultAnswer(), 0)*1000L);
            answers.put(question.getQuestionId(), "" + (int) (c.getTimeInMillis() / 1000));
            textEdit.setText(formatter.format(c.getTime()));
        } else {
            answers.put(question.getQuestionId(), "" + (int) (c.getTimeInMillis() / 1000));
            textEdit.setText(formatter.format(c.getTime()));
        }

        //Seperate date and time pickers
        textEdit.setOnClickListener(new View.OnClickListener() {
            // Nothing happens on a tap when the context is not a BaseActivity, since the pickers
            // need its fragment manager.
            public void onClick(View v) {
                //The pickers are shown through the fragment manager of the hosting BaseActivity.
                if (context instanceof BaseActivity) {
                    // The picker opens on the Calendar's current day; Calendar months start at 0,
                    // which the picker receives and returns unchanged.
                    ABDatePickerFragment datePicker = new ABDatePickerFragment();
                    datePicker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    datePicker.setListener(new ABDatePickerFragment.ABDatePickerListener() {
                        @Override
                        public void onDateSet(int year, int month, int dayOfMonth) {
                            // Keeps the previously chosen hour and minute while changing the date,
                            // and saves and refreshes filters right away in case the time picker
                            // is dismissed.
                            c.set(year, month, dayOfMonth, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                            answers.put(question.getQuestionId(), "" + (int) (c.getTimeInMillis() / 1000));
                            textEdit.setText(formatter.format(c.getTime()));
                            updateDisplayFilters(answers, questionView);

                            // The time picker is chained from the date callback, so the user
                            // always picks the date first.
                            ABTimePickerFragment timePicker = new ABTimePickerFragment();
                            timePicker.setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                            timePicker.setListener(new ABTimePickerFragment.ABTimePickerListener() {
                                @Override
                                public void onTimeSet(int hourOfDay, int minute) {
                                    // Only hour and minute change here; the date stays what
                                    // onDateSet just set.
                                    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                                    answers.put(question.getQuestionId(), "" + (int) (c.getTimeInMillis() / 1000));
                                    textEdit.setText(formatter.format(c.getTime()));
                                    updateDisplayFilters(answers, questionView);
                                }
                            });
                            timePicker.show(((BaseActivity) context).getFragmentManager(), "ABTimePicker");
                        }
                    });
                    // The time picker is shown only after a date is set, so cancelling the date
                    // picker leaves the answer unchanged.
                    datePicker.show(((BaseActivity) context).getFragmentManager(), "ABDatePicker");
                }
            }
        });
    }

    /**
     * Numeric single-line field; unlike the other text builders it seeds from the question's
     * defaults only and never reuses an answer already in the map.
     */
    public static void buildNumberAnswer(final Context context, final Map<String,Object> answers,final SLSurveyQuestionModel question, LinearLayout questionView, boolean editMode) {
        LinearLayout.LayoutParams viewGroupLayoutParams = getLayoutParams(question);
        int marginPX =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        viewGroupLayoutParams.setMargins(marginPX, 0, marginPX, 0);

        EditText textEdit = new EditText(new ContextThemeWrapper(context, R.style.ABEditTextStyle));
        textEdit.setLayoutParams(viewGroupLayoutParams);
        textEdit.setSingleLine(true);
        textEdit.setTag(question.getQuestionId());
        questionView.addView(textEdit);
        // TYPE_CLASS_NUMBER limits the soft keyboard to digits; the value is still stored as text
        // by the shared listener.
        textEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        textEdit.setEnabled(!question.isDisabled());

        QuestionTextListener listener = new QuestionTextListener(question, answers, questionView, textEdit, editMode);
        textEdit.addTextChangedListener(listener);
        textEdit.setOnEditorActionListener(listener);

        // The listener is already attached, so setText also triggers a filter update before the
        // put stores the untrimmed default.
        if (!StringUtil.isBlank(question.getCurrentDefaultAnswer())) {
            textEdit.setText(question.getCurrentDefaultAnswer());
            answers.put(question.getQuestionId(), question.getCurrentDefaultAnswer());
        } else if(!StringUtil.isBlank(question.getDefaultAnswer())) {
            textEdit.setText(question.getDefaultAnswer());
            answers.put(question.getQuestionId(), question.getDefaultAnswer());
        }
    }

    /**
     * Spinner over the valid answers, returned so the caller can keep a reference; with no
     * matching default, no answer is written here.
     */
    public static Spinner buildDropDownList(final Context context, final Map<String,Object> answers, final SLSurveyQuestionModel question, LinearLayout questionView) {
        Spinner spinner = new Spinner(context);
        spinner.setPrompt("Select...");

        ArrayAdapter<String> spinnerAdapter  = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, question.getValidAnswers());
        spinner.setAdapter(spinnerAdapter);
        spinner.setTag(question.getQuestionId());
        questionView.addView(spinner);

        // indexOf compares exactly, including case, so a default differing only in case selects
        // nothing here.
        int currentDefaultIndex = question.getValidAnswers().indexOf(question.getCurrentDefaultAnswer());
        int defaultIndex = question.getValidAnswers().indexOf(question.getDefaultAnswer());
        // The current default beats the plain default; the listener is attached only afterwards.
        if (currentDefaultIndex>-1) {
            spinner.setSelection(currentDefaultIndex);
            answers.put(question.getQuestionId(), question.getValidAnswers().get(currentDefaultIndex));
        } else if (defaultIndex>-1) {
            spinner.setSelection(defaultIndex);
            answers.put(question.getQuestionId(), question.getValidAnswers().get(defaultIndex));
        }

        spinner.setEnabled(!question.isDisabled());
        QuestionDropDownListener listener = new QuestionDropDownListener(question, answers, questionView);
        spinner.setOnItemSelectedListener(listener);

        // The spinner has already been added to questionView; the return value is extra.
        return spinner;
    }

    /**
     * On/off switch whose answer is always the text "true" or "false".
     */
    public static void buildSwitch(final Context context, final Map<String,Object> answers,final SLSurveyQuestionModel question, LinearLayout questionView) {
        ABSwitchCompat toggleButton = new ABSwitchCompat(context);
        toggleButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        toggleButton.setEnabled(!question.isDisabled());
        toggleButton.setTag(question.getQuestionId());
        questionView.addView(toggleButton);
        QuestionSwitchListener listener = new QuestionSwitchListener(question, answers, questionView);
        // The listener is attached before seeding, so setting the switch to checked fires it and
        // updates the filters.
        toggleButton.setOnCheckedChangeListener(listener);

        // A non-blank current default wins; the text is interpreted by initializeSwitchValues, and
        // with no default the switch starts off.
        if(!StringUtil.isBlank(question.getCurrentDefaultAnswer())) {
            initializeSwitchValues(answers, question, toggleButton, question.getCurrentDefaultAnswer());
        } else if(!StringUtil.isBlank(question.getDefaultAnswer())) {
            initializeSwitchValues(answers, question, toggleButton, question.getDefaultAnswer());
        } else {
            // The new switch is already unchecked, so this setChecked(false) changes nothing and
            // the answer is written explicitly.
            toggleButton.setChecked(false);
            answers.put(question.getQuestionId(), "false");
        }
    }

    /**
     * Masked single-line text field; the listener runs with editMode false, so clearing the field
     * stores the question's current default answer.
     */
    public static void buildPassword(final Context context, final Map<String,Object> answers,final SLSurveyQuestionModel question, LinearLayout questionView) {
        ViewGroup.LayoutParams viewGroupLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        EditText textEdit = new EditText(context);
        textEdit.setText(question.getCurrentDefaultAnswer());
        textEdit.setTag(question.getQuestionId());
        textEdit.setLayoutParams(viewGroupLayoutParams);
        textEdit.setSingleLine(true);
        textEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        textEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        questionView.addView(textEdit);
        textEdit.setEnabled(!question.isDisabled());

        // editMode is fixed to false here, unlike the other text builders that forward their
        // caller's flag.
        QuestionTextListener listener = new QuestionTextListener(question, answers,questionView, textEdit, false);
        textEdit.addTextChangedListener(listener);
        textEdit.setOnEditorActionListener(listener);

        // A value already recorded for the question is reused only when the current default is
        // blank.
        String defaultAnswer = answers.get(question.getQuestionId()) == null ? "" : ""+answers.get(question.getQuestionId());
        if (!StringUtil.isBlank(question.getCurrentDefaultAnswer())) {
            textEdit.setText(question.getCurrentDefaultAnswer());
            answers.put(question.getQuestionId(), question.getCurrentDefaultAnswer());
        } else if (!StringUtil.isBlank(defaultAnswer)) {
            textEdit.setText(defaultAnswer);
            answers.put(question.getQuestionId(), defaultAnswer);
        }

    }
    //Update the display filters for views based on current selections in list.
    private static void updateDisplayFilters(Map<String,Object> answers, LinearLayout questionView) {
        // Filters are evaluated only when the map carries a "formId" entry naming a form in the
        // session config.
        if (answers.containsKey("formId")) {
            String formId = answers.get("formId").toString();
            // The search starts at the parent of this question's view, so matching widgets
            // anywhere in the surrounding form can be found.
            ViewGroup viewGroup = (ViewGroup)questionView.getParent();
            // The form is looked up in the session config each time an answer changes.
            SLFormModel form = (SLFormModel) Session.getInstance().getConfig().getForms().get(formId);

            // Questions are indexed by question key, the name used on the left of a filter, while
            // answers and view tags use question id.
            CompactMap<String,SLSurveyQuestionModel> questionModels = new CompactMap<>();
            for (SLSurveyQuestionModel question : form.getFormQuestions()) {
                questionModels.add(question.getQuestionKey(),question);
            }

            for (SLSurveyQuestionModel question : form.getFormQuestions()) {
                // A filter has the form "key == value"; filters without "==" are skipped, and
                // those questions are never changed here.
                if (question.getDisplayFilter()!=null && question.getDisplayFilter().length()>=1 && question.getDisplayFilter().contains("==")) {
                    String[] split = question.getDisplayFilter().split("==");
                    // Anything other than exactly two parts, such as "a==b==c", is ignored.
                    if (split.length==2) {
                        String matchKey = split[0].trim();
                        String matchValue = split[1].trim();
                        SLSurveyQuestionModel matchModel = questionModels.get(matchKey);
                        if (matchModel!=null) {
                            // A question whose controlling question has no answer yet keeps its
                            // current visibility.
                            Object matchAnswer = answers.get(matchModel.getQuestionId());
                            if (matchAnswer!=null) {
                                Boolean hideView = false;
                                // Comparison is exact after trimming: with filter "color == Red"
                                // the view shows only when the answer for "color" is "Red", and
                                // "red" hides it.
                                if (!matchAnswer.toString().trim().equals(matchValue)) {
                                    hideView = true;
                                }

                                // Only the first match is changed; descendants of a child group
                                // are listed before the group itself, so the innermost tagged view
                                // comes first.
                                List<View> viewList = findViewWithTagRecursively(viewGroup, question.getQuestionId());
                                if (viewList.size() >= 1) {
                                    // Hiding with GONE also removes the view's space from the
                                    // layout.
                                    View view  = viewList.get(0);
                                    if (view != null) {
                                        if (hideView) {
                                            view.setVisibility(View.GONE);
                                        } else {
                                            view.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth-first collection of every descendant of Root, not Root itself, whose tag equals tag; a
     * null Root gives an empty list.
     */
    private static List<View> findViewWithTagRecursively(ViewGroup Root, Object tag) {
        List<View> allViews = new ArrayList<>();
        if (Root != null) {
            int childCount = Root.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = Root.getChildAt(i);
                // Recursing before the tag test puts a group's matching children ahead of the
                // group in the result.
                if (childView instanceof ViewGroup) {
                    allViews.addAll(findViewWithTagRecursively((ViewGroup) childView, tag));
                }

                // equals is used, so any String tag with the same text as the question id matches.
                Object tagView = childView.getTag();
                if (tagView!=null && tagView.equals(tag)) {
                    allViews.add(childView);
                }
            }
        }
        return allViews;
    }

    /**
     * Maps default text to the switch state: "true" or "yes" in any case checks it, and any other
     * text, such as "1", leaves it off.
     */
    private static void initializeSwitchValues(Map<String, Object> answers, SLSurveyQuestionModel question, SwitchCompat toggleButton, String s) {
        // toLowerCase makes "YES" and "True" match; a null s would throw, but both callers pass
        // only non-blank strings.
        switch (s.toLowerCase()) {
            case "true":
            case "yes":
                toggleButton.setChecked(true);
                answers.put(question.getQuestionId(), "true");
                break;
            default:
                toggleButton.setChecked(false);
                answers.put(question.getQuestionId(), "false");
                break;
        }
    }

    /**
     * Zero width with weight 1 lets fields share a horizontal row equally, while "toptobottom"
     * gives a full-width field; a new object is returned each time because callers change its
     * margins.
     */
    @NonNull
    private static LinearLayout.LayoutParams getLayoutParams(SLSurveyQuestionModel question) {
        LinearLayout.LayoutParams viewGroupLayoutParams;
        // The "layout" setting is read case-insensitively and must be a String, because of the
        // cast below.
        if (question.getExtraSettings() != null && question.getExtraSettings().containsKey("layout")) {
            String layout = (String) question.getExtraSettings().get("layout");
            // Only "toptobottom" changes the result; "lefttoright" and any other value give the
            // same weighted params as the case with no setting.
            switch (layout.toLowerCase()) {
                case "toptobottom":
                    viewGroupLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    break;
                case "lefttoright":
                    viewGroupLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    break;
                default:
                    viewGroupLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    break;
            }
        } else {
            // Without a "layout" setting, the field takes an equal share of its parent's width by
            // weight.
            viewGroupLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        }
        return viewGroupLayoutParams;
    }


}
