/*
 * Opens the help-center page in a viewing app, choosing the Korean page when the device language
 * is Korean and the English page for every other language.
 */
package com.evvolia.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

public class Zendesk {
    public static void openZendesk(Activity activity) {
        Uri uri;
        String language = Locale.getDefault().getLanguage();
        if (language.equals("ko")) {
            uri = Uri.parse("https://support.example/hc/ko");
        } else {
            uri = Uri.parse("https://support.example/hc/en-us");
        }
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(it);
    }
}
