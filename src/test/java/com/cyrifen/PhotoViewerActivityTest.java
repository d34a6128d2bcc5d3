/*
 * Follows a countdown's photo from the details screen into the photo viewer. A countdown is stored
 * whose photo path points at the local image server, and its details screen is opened. A tap on
 * the photo container must start PhotoViewerActivity with the same path under "CountdownPhoto".
 * The viewer is then built from that very intent, and the test waits until its image view has a
 * drawable.
 */
package com.cyrifen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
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
public class PhotoViewerActivityTest {
  @Before
  public void setUp() throws Exception {
    // Starts the local servers, which also sets the pixabay.api.url property read below.
    TestServers.start();
  }

  @Test
  public void tapOnDetailsPhotoShowsItInTheViewer() throws Exception {
    String photo = System.getProperty("pixabay.api.url") + "/images/sea_640.png";
    Countdown countdown = new Countdown();
    countdown.setTitle("Beach");
    Calendar date = Calendar.getInstance();
    date.add(Calendar.MONTH, 2);
    countdown.setEventDate(date.getTime());
    countdown.setPhotoPath(photo);
    long id = new CountdownDB(RuntimeEnvironment.getApplication()).insertCountdown(countdown);

    // Opens the details screen for the stored row through the "countdown_id" extra.
    EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class,
        new Intent().putExtra("countdown_id", id)).setup().get();
    shadowOf(getMainLooper()).idle();
    details.findViewById(R.id.session_photo_container).performClick();
    Intent started = shadowOf(details).getNextStartedActivity();
    assertEquals(PhotoViewerActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(photo, started.getStringExtra("CountdownPhoto"));

    PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, started).setup().get();
    ImageView image = viewer.findViewById(R.id.photo);
    // The image arrives asynchronously, so this polls up to 200 times at 50 ms each (about 10
    // seconds) and idles the looper each time so the result can reach the view.
    for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
      Thread.sleep(50);
      shadowOf(getMainLooper()).idle();
    }
    assertNotNull(image.getDrawable());
  }
}
