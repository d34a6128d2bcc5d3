/*
 * Drives the reminder settings screen. It expects one row per reminder, with daily checked and
 * monthly unchecked by default. A tap on the row and a click on its checkbox both toggle the same
 * stored preference. Turning a reminder on arms its alarm at once, and turning it off cancels it.
 */
package com.cyrifen;

import static com.cyrifen.CountdownUtilTest.alarms;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingActivityTest {
  @Before
  public void servers() throws Exception {
    TestServers.start();
  }

  @Test
  public void tappingAReminderRowStoresItAndArmsIt() {
    NotificationSettingActivity activity = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
    // Idles the main looper so that queued work has filled the list before its rows are read.
    shadowOf(Looper.getMainLooper()).idle();
    ListView list = activity.findViewById(android.R.id.list);
    assertEquals(3, list.getChildCount());
    CompoundButton monthly = list.getChildAt(2).findViewById(R.id.check1);
    assertTrue(((CompoundButton) list.getChildAt(0).findViewById(R.id.check1)).isChecked());
    assertFalse(monthly.isChecked());

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    // Clicks the row rather than the box; both position and id are 2, which is the monthly row.
    list.performItemClick(list.getChildAt(2), 2, 2);
    assertTrue(monthly.isChecked());
    assertTrue(prefs.getBoolean("reminder_monthly", false));
    assertEquals(Arrays.asList("NotificationService:reminder_monthly"), alarms(activity));

    // A click on the box must have the same effect as a tap on the row, in both directions.
    monthly.performClick(); // the box itself
    assertFalse(monthly.isChecked());
    assertFalse(prefs.getBoolean("reminder_monthly", true));
    // a reminder turned off is cancelled at once
    assertFalse(alarms(activity).contains("NotificationService:reminder_monthly"));
    monthly.performClick();
    assertTrue(prefs.getBoolean("reminder_monthly", false));
  }
}
