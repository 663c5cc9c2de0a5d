/*
 * Shows the member detail layout; the activity has no logic beyond inflating it.
 */
package com.privaria.ai;

import android.app.Activity;
import android.os.Bundle;

import com.pelvevan.veyes.R;

public class MemberDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_detail);
    }
}
