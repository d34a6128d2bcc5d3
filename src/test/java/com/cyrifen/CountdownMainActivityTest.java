/*
 * Checks that the main screen lists stored countdowns under headings, and that tapping a row or
 * the add button starts the right screen with the right extras. Countdowns are written straight
 * into CountdownDB before the activity is built, so the list reads them when the activity is set
 * up.
 */
package com.cyrifen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.cyrifen.main.EventDetailsActivity;
import com.cyrifen.objects.Countdown;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountdownMainActivityTest {
  @Before
  public void setUp() throws Exception {
    TestServers.start();
  }

  /**
   * Stores a countdown for tomorrow at the given hour and returns the row id from insertCountdown.
   * Only the hour is set, so minutes and seconds keep their current values.
   */
  private static long insert(String title, int hour, boolean highlight) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_YEAR, 1);
    c.set(Calendar.HOUR_OF_DAY, hour);
    Countdown countdown = new Countdown();
    countdown.setTitle(title);
    countdown.setEventDate(c.getTime());
    countdown.highlight = highlight;
    return new CountdownDB(RuntimeEnvironment.getApplication()).insertCountdown(countdown);
  }

  /**
   * A hidden TextView gives null. This lets a row whose heading is not shown compare equal to null
   * in the expected table.
   */
  private static String text(View row, int id) {
    TextView view = row.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  @Test
  public void listsCountdownsUnderHeadingsAndOpensDetailsAndEditor() {
    insert("Dentist", 9, false);
    long lunch = insert("Lunch", 12, false);
    insert("Wedding", 15, true);
    CountdownMainActivity activity = Robolectric.buildActivity(CountdownMainActivity.class).setup().get();
    ListView list = activity.findViewById(R.id.countdown_list);
    // ListView only creates its child rows during layout, so without this getChildCount would be
    // 0.
    list.layout(0, 0, 1080, 1800);
    assertEquals(3, list.getChildCount());
    // The highlighted Wedding comes first under its own heading, even though it is the latest.
    // Dentist and Lunch share the "Tomorrow" group, and only the first row of that group shows the
    // heading.
    String[][] expected = {{"Highlight", "Wedding"}, {"Tomorrow", "Dentist"}, {null, "Lunch"}};
    for (int i = 0; i < 3; i++) {
      assertEquals(expected[i][0], text(list.getChildAt(i), R.id.heading));
      assertEquals(expected[i][1], text(list.getChildAt(i), R.id.title));
    }

    // Position 2 is the Lunch row, so the details intent must carry the id that insert returned
    // for Lunch.
    list.performItemClick(list.getChildAt(2), 2, 0);
    Intent details = shadowOf(activity).getNextStartedActivity();
    assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
    assertEquals(lunch, details.getLongExtra("countdown_id", 0));

    activity.findViewById(R.id.add_button).performClick();
    Intent editor = shadowOf(activity).getNextStartedActivity();
    assertEquals(CountdownWidgetConfigure.class.getName(), editor.getComponent().getClassName());
    // The default passed is true, so this only passes if the extra is explicitly set to false.
    assertEquals(false, editor.getBooleanExtra("fromWidget", true));
  }
}
