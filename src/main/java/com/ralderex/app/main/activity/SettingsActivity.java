/*
 * Builds a single-choice list of languages in code, marks the one stored under "lion_language" and
 * saves a new choice on every tap. Back always reopens the main screen rather than returning to
 * whatever came before.
 */
package com.ralderex.app.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralderex.app.R;
import com.ralderex.app.common.activity.BaseActivity2;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.main.model.adapter.LanguageAdapter;

import java.util.Locale;

/**
 * Settings: the app language (setting "lion_language", "DEFAULT" follows the device). The main screen finished itself when this opened, so leaving
 * starts it again with "from" = "setting".
 */
public class SettingsActivity extends BaseActivity2 {
    private static final String[] LANGUAGES = {"DEFAULT", "en", "zh", "ja", "ko", "es", "pt", "fr", "de", "ru"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_settings);
        String current = PreferenceUtils.getLocalSettingShared(this).getString("lion_language", "DEFAULT");
        String[] names = new String[LANGUAGES.length];
        // Stays at the first entry when the stored value is not one of LANGUAGES.
        int selected = 0;
        for (int i = 0; i < LANGUAGES.length; i++) {
            Locale locale = new Locale(LANGUAGES[i]);
            // Each language is named in itself through its own locale, e.g. "de" shows its German
            // name; the first entry, "DEFAULT", takes its label from resources instead.
            names[i] = i == 0 ? getString(R.string.label_language_default) : locale.getDisplayLanguage(locale);
            if (LANGUAGES[i].equals(current)) {
                selected = i;
            }
        }
        final ListView list = new ListView(this);
        final LanguageAdapter adapter = new LanguageAdapter(this, names, selected);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The stored code is LANGUAGES[position], so the adapter's rows must keep the same
                // order as that array.
                PreferenceUtils.getLocalSettingShared(SettingsActivity.this).edit().putString("lion_language", LANGUAGES[position]).apply();
                adapter.setSelectIndex(position);
                adapter.notifyDataSetChanged();
            }
        });
        setContentView(list);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, NewMainActivity.class);
        intent.putExtra("from", "setting");
        intent.putExtra("Splash", false);
        // Removes the screens above an existing main screen in this task before it is shown again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
