/*
 * Builds a chooser Intent that shares a plain-text subject and body, titling the chooser in
 * Japanese or Korean when the device language matches and in English otherwise; the caller must
 * start it.
 */
package com.evvolia.plugins;

import android.content.Intent;

import java.util.Locale;

public class Share {
    public static Intent showShareList(String title, String text) {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_SUBJECT, title);
        it.putExtra(Intent.EXTRA_TEXT, text);
        String language = Locale.getDefault().getLanguage();
        if (language.equals("ja")) {
            return Intent.createChooser(it, "共有");
        }
        if (language.equals("ko")) {
            return Intent.createChooser(it, "공유");
        }
        return Intent.createChooser(it, "Share via");
    }
}
