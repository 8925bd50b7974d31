/*
 * Common base of the app's screens: an AppCompatActivity, so the screens can use the androidx
 * dialogs and the AppCompat theme.
 */
package com.alronia.gogogo;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
