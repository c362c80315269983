package com.evrorex.service.util;

import android.content.Intent;
import android.net.MailTo;

import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.helpers.ConfigHelper;

/**
 * Opens the user's mail app for a mailto: link and logs to analytics whether the mail was sent.
 */
public class MailHelper {

    private static MailHelper instance = new MailHelper();

    /**
     * The recipients of the last mail started; the result callbacks log against it.
     */
    private String lastRecipients = "";

    private MailHelper() {
    }

    public static MailHelper getInstance() {
        return instance;
    }

    /**
     * Turns a mailto: URL (recipients, cc, subject and body) into an ACTION_SEND mail intent and
     * starts the chooser for a result, which BaseActivity hands back under
     * IntentRequestCode.MailTo. Text that is not a mailto: URL is ignored.
     */
    public void sendMailFromMailTo(BaseActivity baseActivity, String mailTo) {
        if (mailTo == null || !MailTo.isMailTo(mailTo)) {
            return;
        }
        MailTo mail = MailTo.parse(mailTo);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if (!ConvertHelper.isEmpty(mail.getTo())) {
            intent.putExtra(Intent.EXTRA_EMAIL, mail.getTo().split("\\s*,\\s*"));
        }
        if (!ConvertHelper.isEmpty(mail.getCc())) {
            intent.putExtra(Intent.EXTRA_CC, mail.getCc().split("\\s*,\\s*"));
        }
        if (mail.getSubject() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, mail.getSubject());
        }
        if (mail.getBody() != null) {
            intent.putExtra(Intent.EXTRA_TEXT, mail.getBody());
        }

        lastRecipients = mail.getTo() != null ? mail.getTo() : "";
        baseActivity.startActivityForResult(Intent.createChooser(intent, ConfigHelper.localize("send_using_message")),
                BaseActivity.IntentRequestCode.MailTo);
        AnalyticsHelper.logEvent(baseActivity, PiwikProvider.PiwikEventCategory.Share,
                PiwikProvider.PiwikEventAction.Initiated, lastRecipients);
    }

    public void intentCompleted(BaseActivity baseActivity) {
        AnalyticsHelper.logEvent(baseActivity, PiwikProvider.PiwikEventCategory.Share,
                PiwikProvider.PiwikEventAction.Completed, lastRecipients);
    }

    public void intentCancelled(BaseActivity baseActivity) {
        AnalyticsHelper.logEvent(baseActivity, PiwikProvider.PiwikEventCategory.Share,
                PiwikProvider.PiwikEventAction.Cancelled, lastRecipients);
    }
}
