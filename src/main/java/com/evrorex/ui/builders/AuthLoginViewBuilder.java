/*
 * Builds a login form in code as a vertical LinearLayout holding an optional logo, a prompt, an
 * email row, a password row and a Login button, with one-pixel gray dividers between them. getView
 * creates each child, gives the key views resource ids so the caller can find them later, and
 * returns the root without attaching it anywhere. Sizes come from ConvertHelper's density scaling
 * and screen size. getColor reads colors through Session's application context, so Session must be
 * set up before getView is called.
 */
package com.evrorex.ui.builders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.framework.Session;

public class AuthLoginViewBuilder {

    @SuppressLint("SetTextI18n")
    public static LinearLayout getView(Context context,
                                       GenericDetailFragment fragment) {

        int margin = ConvertHelper.densityFactoredDimension(10);
        int verticalMargin = ConvertHelper.densityFactoredDimension(5);
        // Each input row is one fifteenth of the longest screen side in integer pixels, so a
        // 1920-pixel screen gives rows 128 pixels tall.
        int height = ConvertHelper.longestScreenDimension() / 15;

        // This one params object is set on both authLabel and submitButton, so a change to its
        // margins moves both views.
        final LinearLayout.LayoutParams fullWidth_ContentHeight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fullWidth_ContentHeight.setMargins(0, verticalMargin, 0, verticalMargin);

        // Shared by all four divider views: full width, exactly one pixel tall, with the vertical
        // margin above and below.
        final LinearLayout.LayoutParams fullWidth_1Height = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        fullWidth_1Height.setMargins(0, verticalMargin, 0, verticalMargin);

        // An ARGB value of 0 is fully transparent, so using this as the background tint hides the
        // edit fields' default underline.
        final ColorStateList colorList = ColorStateList.valueOf(0);

        //Setup Logo IMAGE if it exists
        ImageView companyLogo = new ImageView(context);
        // getImage can return null when there is no logo. getHeight then throws, the catch logs
        // it, and the logo keeps the parent's default layout params with an empty image.
        Bitmap companyBMP = ImageStatic.getInstance().getImage("company_logo.png");
        try {
            // The logo box height is the bitmap's own height run through the density scaling. Its
            // width fills the parent, and FIT_CENTER scales the image inside that box.
            int alternateWidth = ConvertHelper.densityFactoredDimension(companyBMP.getHeight());
            final LinearLayout.LayoutParams processParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, alternateWidth);
            processParams.setMargins(margin, verticalMargin, margin, verticalMargin);
            companyLogo.setLayoutParams(processParams);
        } catch (NullPointerException e) {
            Log.d(AuthLoginViewBuilder.class.getName(), "Failed to load Logo..." + e.getMessage());
        }
        companyLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // These ids are how code outside this builder finds the logo, the fields, the button and
        // the root after the view is returned.
        companyLogo.setId(R.id.auth_login_view_builder_app_logo_image);
        companyLogo.setImageBitmap(companyBMP);

        TextView authLabel = new TextView(context);
        authLabel.setLayoutParams(fullWidth_ContentHeight);
        authLabel.setText("Please login to your account");

        final View sumbitUnderline1 = new View(context);
        sumbitUnderline1.setBackgroundColor(getColor(R.color.main_color_gray));
        sumbitUnderline1.setLayoutParams(fullWidth_1Height);


        final LinearLayout.LayoutParams forUserEmail = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        forUserEmail.setMargins(0, verticalMargin, 0, verticalMargin);

        //User Email Row
        final LinearLayout.LayoutParams label = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        // The width is 0, so the row is split by weight alone: 1.5 to 5 gives the label about 23
        // percent of the row and the field about 77 percent.
        label.weight = 1.5f;
        final LinearLayout.LayoutParams userEmailPassword = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        userEmailPassword.weight = 5;

        LinearLayout userEmail = new LinearLayout(context);
        userEmail.setOrientation(LinearLayout.HORIZONTAL);
        userEmail.setLayoutParams(forUserEmail);

        TextView userEmailLabel = new TextView(context);
        userEmailLabel.setGravity(Gravity.CENTER_VERTICAL);
        userEmailLabel.setTypeface(null, Typeface.BOLD);
        userEmailLabel.setTextColor(Color.BLACK);
        userEmailLabel.setText("Email");
        userEmailLabel.setLayoutParams(label);

        AppCompatEditText userEmailEdit = new AppCompatEditText(context);
        userEmailEdit.setHint("name@example.com");
        ViewCompat.setBackgroundTintList(userEmailEdit, colorList);
        userEmailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Moving focus down from the email field goes to the password field, whose id is assigned
        // further down; both views are added to the same root.
        userEmailEdit.setNextFocusDownId(R.id.auth_login_view_builder_user_password);
        userEmailEdit.setId(R.id.auth_login_view_builder_user_email);
        userEmailEdit.setLayoutParams(userEmailPassword);

        userEmail.addView(userEmailLabel);
        userEmail.addView(userEmailEdit);

        final View sumbitUnderline2 = new View(context);
        sumbitUnderline2.setBackgroundColor(getColor(R.color.main_color_gray));
        sumbitUnderline2.setLayoutParams(fullWidth_1Height);


        // The password row gets its own params objects, so changing the email row's sizing leaves
        // this row alone.
        final LinearLayout.LayoutParams forPasswordEmail = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        forPasswordEmail.setMargins(0, verticalMargin, 0, verticalMargin);

        //User Password Row
        final LinearLayout.LayoutParams passwordLabel = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        passwordLabel.weight = 1.5f;
        final LinearLayout.LayoutParams userEmailPassword2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        userEmailPassword2.weight = 5;

        LinearLayout userPassword = new LinearLayout(context);
        userPassword.setOrientation(LinearLayout.HORIZONTAL);
        userPassword.setLayoutParams(forPasswordEmail);

        TextView userPasswordLabel = new TextView(context);
        userPasswordLabel.setGravity(Gravity.CENTER_VERTICAL);
        userPasswordLabel.setTypeface(null, Typeface.BOLD);
        userPasswordLabel.setTextColor(Color.BLACK);
        userPasswordLabel.setText("Password");
        userPasswordLabel.setLayoutParams(passwordLabel);

        AppCompatEditText userPasswordEdit = new AppCompatEditText(context);
        ViewCompat.setBackgroundTintList(userPasswordEdit, colorList);
        userPasswordEdit.setHint("secret!");
        // The password variation masks the typed characters.
        userPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        userPasswordEdit.setId(R.id.auth_login_view_builder_user_password);
        userPasswordEdit.setLayoutParams(userEmailPassword2);

        userPassword.addView(userPasswordLabel);
        userPassword.addView(userPasswordEdit);

        final View sumbitUnderline3 = new View(context);
        sumbitUnderline3.setBackgroundColor(getColor(R.color.main_color_gray));
        sumbitUnderline3.setLayoutParams(fullWidth_1Height);


        //Login
        Button submitButton = new Button(context);
        // Together with the transparent background, these settings make the button look like plain
        // blue text, with no box and no forced capitals.
        submitButton.setAllCaps(false);
        submitButton.setBackgroundColor(Color.TRANSPARENT);
        submitButton.setTextColor(getColor(R.color.blue));
        submitButton.setTextSize(18);
        submitButton.setText("Login");
        submitButton.setLayoutParams(fullWidth_ContentHeight);
        submitButton.setId(R.id.auth_login_view_builder_login_button);

        final View sumbitUnderline4 = new View(context);
        sumbitUnderline4.setBackgroundColor(getColor(R.color.main_color_gray));
        sumbitUnderline4.setLayoutParams(fullWidth_1Height);

        LinearLayout content = new LinearLayout(context);
        content.setBackgroundColor(Color.WHITE);
        // The root fills its parent, and its white background sits behind the whole form.
        content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.setOrientation(LinearLayout.VERTICAL);
        content.setId(R.id.auth_login_view_builder_content_layout);


        // The views appear top to bottom in the order they are added, so each divider line sits
        // under the element added just before it.
        content.addView(companyLogo);
        content.addView(authLabel);
        content.addView(sumbitUnderline1);
        content.addView(userEmail);
        content.addView(sumbitUnderline2);
        content.addView(userPassword);
        content.addView(sumbitUnderline3);
        content.addView(submitButton);
        content.addView(sumbitUnderline4);
        // The padding is set on the root, so every child is inset by the horizontal margin and the
        // smaller vertical margin.
        content.setPadding(margin, verticalMargin, margin, verticalMargin);

        return content;
    }

    /**
     * On API 23 and later this calls the overload that takes a theme, passing null. Older devices
     * use the single-argument call. Both read the resource through Session's application context,
     * not the Context given to getView.
     */
    private static int getColor(@ColorRes int id) {
        int version = Build.VERSION.SDK_INT;
        return version >= Build.VERSION_CODES.M ? Session.getInstance().getApplicationContext().getResources().getColor(id, null) : Session.getInstance().getApplicationContext().getResources().getColor(id);
    }
}
