/*
 * Hosts a CountdownWidgetConfigureFragment for one countdown. onCreate reads the widget id, the
 * fromWidget flag and the countdown id from the launching intent, then adds the fragment. Back
 * presses go to the fragment first, and searchImage starts an image search that expects a result.
 */
package com.cyrifen;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

public class CountdownWidgetConfigure extends AppCompatActivity {
  public static final int WEB_IMAGE_REQUEST_CODE = 111;
  private int mAppWidgetId;
  private long countdownId;
  private boolean editMode;
  private boolean fromWidget;
  private CountdownWidgetConfigureFragment fragment;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Because the result starts as RESULT_CANCELED, the caller sees a cancel unless a later
    // setResult replaces it.
    setResult(RESULT_CANCELED);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    if (extras != null) {
      mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
      fromWidget = extras.getBoolean("fromWidget", true);
      countdownId = extras.getLong(CountdownConstants.KEY_COUNTDOWN_ID);
      // A missing countdown id reads as 0, so only a positive id turns on edit mode.
      if (countdownId > 0L) {
        editMode = true;
      }
    }

    setContentView(R.layout.activity_event_details);

    fragment = CountdownWidgetConfigureFragment.newInstance(countdownId);
    // The fragment is added only on a first creation, so recreation does not stack a second copy
    // on the restored one.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    } else {
      fragment = (CountdownWidgetConfigureFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    }
  }

  public void searchImage(View view) {
    Intent intent = new Intent(this, ImageSearchMainActivity.class);
    startActivityForResult(intent, WEB_IMAGE_REQUEST_CODE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d("resultCode", "" + resultCode);
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // The fragment gets first say, and the default back handling runs only when it returns false.
    if (!fragment.onBackPressed()) {
      super.onBackPressed();
    }
  }
}
