/*
 * Shows the guide page under the art screen title with a start button that opens
 * MagicLocalActivity, marking the start with "from" = "magic_guide".
 */
package com.ralderex.app.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralderex.app.R;
import com.ralderex.app.common.activity.BaseActivity2;
import com.ralderex.app.magic.activity.MagicLocalActivity;

/**
 * Introduces the art styles and leads into the art screen.
 */
public class MagicGuideActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magic_guide);
        setTitle(R.string.magic_text);
        findViewById(R.id.btn_magic_guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MagicGuideActivity.this, MagicLocalActivity.class);
                intent.putExtra("from", "magic_guide");
                startActivity(intent);
                // Closing the guide means going back from the art screen skips it.
                finish();
            }
        });
    }
}
