/*
 * Base activity whose onDestroy only hands off to the superclass.
 */
package com.pelrolio.app;

import android.support.v7.app.AppCompatActivity;

public class BaseAppCompatActivity extends AppCompatActivity {
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
