/*
 * Builds an invite message and hands it to an SMS app for one phone number. The text is a string
 * resource, plus a referral sentence with the signed-in account's display name when there is one,
 * plus a fixed link. Sending tries a direct SMS view intent first, then a chooser over a second
 * SMS intent, and finally shows a short error toast.
 */
package com.ixvaza.android.invite;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.model.DalAccount;

public class ContactHelper {

    public static String buildInviteText(Context context) {

        String inviteMsg = context.getString(R.string.invite_msg);

        DalAccount account = DalSessionManager.getInstance(context).getAccount();
        // The referral clause needs both a signed-in account and a non-empty display name;
        // otherwise the base message is sent without it.
        if (account != null && !TextUtils.isEmpty(account.getCustomerDisplayName())) {
            inviteMsg = inviteMsg + " " + context.getString(R.string.invite_msg_referral,
                    account.getCustomerDisplayName());
        }

        // The link is appended last, so it ends the message whether or not the referral clause was
        // added.
        inviteMsg += " http://invite.example/app";

        return inviteMsg;
    }

    public static void shareInvite (String appName, final Context context, String mobileNumber) {

        Intent intent;
        String inviteMessage = buildInviteText(context);

        intent = DalSessionManager.createSmsViewIntent(mobileNumber, inviteMessage);
        try {
            // startActivity throws ActivityNotFoundException when no app handles the intent, which
            // sends control to the chooser fallback below.
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            // Nothing handled the intent directly, so try a generic chooser
            intent = DalSessionManager.createSmsIntent(mobileNumber, inviteMessage);
            Intent chooserIntent = Intent.createChooser(intent,
                    context.getText(R.string.invite_to_ixvaza));
            try {
                context.startActivity(chooserIntent);
            } catch (ActivityNotFoundException ex2) {
                // Reached only when even the chooser finds no handler, so no message is sent and
                // the user just sees the toast.
                Toast.makeText(context, context.getString(R.string.invite_error_msg),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
