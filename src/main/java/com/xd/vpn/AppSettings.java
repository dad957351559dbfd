/*
 * Wraps the app's private "settings" preferences and an in-memory language table. loadLanguage
 * replaces the table, translate looks a text up in it, and translateViews walks a view tree and
 * sets each text view to its lookup. showLanguageDialog builds one row per entry of the stored
 * lang_list. A tap on a row stores that symbol as lang and starts MainActivity anew, finishing the
 * current activity when the context is one. The table starts empty, so until loadLanguage runs
 * every text translates to itself.
 */
package com.xd.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;

import ne.virtuals.network.R;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's preferences, its hidden values and the language table from initialize.
 */
public class AppSettings {
    public final SharedPreferences prefs;
    /**
     * One editor is shared by every caller of this instance, and each put is only written once
     * apply or commit runs, as chooseLanguage does.
     */
    public final SharedPreferences.Editor editor;
    public final Secrets secrets = new Secrets();
    private final Context context;
    private JSONObject language = new JSONObject();

    public AppSettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Takes the chosen language's texts, keyed by the English text.
     */
    public void loadLanguage(JSONObject content) {
        // Replaces the whole table, so keys that are missing from the new content fall back to
        // themselves in translate.
        language = content;
    }

    /**
     * Returns the table's text for the key, or the key itself when the table has none.
     */
    public String translate(String key) {
        // With a table of {"Connect":"Verbinden"}, translate("Connect") gives "Verbinden" and
        // translate("Exit") gives "Exit".
        return language.optString(key, key);
    }

    /**
     * Sets every TextView (and so Button) under the group to its translation.
     */
    public void translateViews(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                // Recursing into every nested group means a text view at any depth is reached.
                translateViews((ViewGroup) child);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                // The shown text is the key, so a second pass over the same views looks up the
                // already translated text rather than the English one.
                textView.setText(translate(textView.getText().toString()));
            }
        }
    }

    /**
     * Lists lang_list in a bottom sheet. A choice is stored as lang and MainActivity restarts, so
     * that initialize brings that language's content.
     */
    public void showLanguageDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.SheetDialog_dark);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_language);
        LinearLayout list = dialog.findViewById(R.id.language_list);
        try {
            // A missing lang_list gives an empty array and an empty sheet. An entry without symbol
            // or img throws, which ends the loop and keeps only the rows built before it.
            JSONArray languages = new JSONArray(prefs.getString("lang_list", "[]"));
            for (int i = 0; i < languages.length(); i++) {
                JSONObject entry = languages.getJSONObject(i);
                String symbol = entry.getString("symbol");
                LinearLayout row = new LinearLayout(context);
                row.setPadding(24, 24, 24, 24);
                ImageView image = new ImageView(context);
                // The bundled flag shows until Picasso's download of img replaces it, resized to
                // 48x48.
                image.setImageResource(R.drawable.language_flag);
                Picasso.get().load(entry.getString("img")).resize(48, 48).into(image);
                TextView name = new TextView(context);
                // An entry without a name is labelled with its symbol.
                name.setText(entry.optString("name", symbol));
                name.setPadding(24, 0, 0, 0);
                row.addView(image);
                row.addView(name);
                // Each row's lambda captures its own symbol, so every row stores the language it
                // shows.
                row.setOnClickListener(view -> chooseLanguage(dialog, symbol));
                list.addView(row);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the rows are added, so row names under parent are looked up along with the
        // layout's own texts.
        translateViews(dialog.findViewById(R.id.parent));
        dialog.show();
    }

    private void chooseLanguage(BottomSheetDialog dialog, String symbol) {
        dialog.dismiss();
        // The choice is stored before the restart so that the new MainActivity reads the chosen
        // lang.
        editor.putString("lang", symbol).apply();
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
        // A context that is not an activity can't be finished, so in that case only the new screen
        // is started.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
