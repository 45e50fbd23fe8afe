package com.veltazo.wheellauncher.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * AppCompat base of the editor screens.
 */
public class BaseActivity extends AppCompatActivity {
}
