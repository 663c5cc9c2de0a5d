/*
 * Shows the stored push channel as a checked radio button and writes the index of whichever button
 * the user checks back to the same preference. A button's position in BUTTONS is the value stored,
 * so the array order and the stored numbers must stay in step.
 */
package com.privaria;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelvevan.veyes.R;

/**
 * Chooses which push channel's token is kept and uploaded, stored as the "pushtype" preference:
 * 0 Google (FCM), 1 Huawei, 2 Xiaomi, 3 OPPO, 4 vivo. Unset (-1) counts like 0. The choice
 * applies to the next token a channel delivers.
 */
public class PushManageActivity extends BaseActivity {

    private static final int[] BUTTONS = {R.id.push_type_fcm, R.id.push_type_huawei,
            R.id.push_type_xiaomi, R.id.push_type_oppo, R.id.push_type_vivo};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_manage);

        findViewById(R.id.push_manage_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int pushtype = sharedPreferences.getInt("pushtype", -1);
        // Unset or out-of-range values, such as -1 or a 5 from a longer list, fall back to index
        // 0, so one button is always checked.
        if (pushtype < 0 || pushtype >= BUTTONS.length)
            pushtype = 0;
        ((RadioButton) findViewById(BUTTONS[pushtype])).setChecked(true);

        RadioGroup group = (RadioGroup) findViewById(R.id.push_type_group);
        // The listener is attached after the initial setChecked, so showing the stored value does
        // not write it back.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < BUTTONS.length; i++) {
                    if (BUTTONS[i] == checkedId) {
                        // commit() writes synchronously. The stored value is the index i, not the
                        // view id, so a checkedId that matches no entry stores nothing.
                        sharedPreferences.edit().putInt("pushtype", i).commit();
                    }
                }
            }
        });
    }
}
