/*
 * Common superclass that sets context to the activity itself in onCreate, so subclasses can use it
 * only after calling super.onCreate.
 */
package com.privaria;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: keeps the activity as {@link #context} for its subclasses.
 */
public class BaseActivity extends AppCompatActivity {
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }
}
