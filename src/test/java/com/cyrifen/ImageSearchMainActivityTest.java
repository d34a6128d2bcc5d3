/*
 * Runs an image search in the activity against the local test server and checks that tapping a hit
 * finishes the activity with that image as its result. The "title" extra supplies the search text,
 * and pressing Enter in the search bar starts the search.
 */
package com.cyrifen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import com.cyrifen.services.response.WebImage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageSearchMainActivityTest {
  @Before
  public void setUp() throws Exception {
    TestServers.start();
  }

  @Test
  public void searchShowsHitsAndReturnsTheTappedImage() throws Exception {
    ImageSearchMainActivity activity = Robolectric.buildActivity(ImageSearchMainActivity.class,
        new Intent().putExtra("title", "summer")).setup().get();
    activity.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text)
        .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    RecyclerView results = activity.findViewById(R.id.images_recycler_view);
    // The adapter is only set once the background response arrives. The loop polls up to 200 times
    // at 50 ms, about ten seconds, idling the main looper so posted results run.
    for (int i = 0; i < 200 && results.getAdapter() == null; i++) {
      Thread.sleep(50);
      shadowOf(getMainLooper()).idle();
    }
    assertEquals(2, results.getAdapter().getItemCount());
    // Laying out the RecyclerView creates the child views that can be clicked.
    results.layout(0, 0, 1080, 1800);
    assertEquals(2, results.getChildCount());

    results.getChildAt(1).performClick();
    assertTrue(activity.isFinishing());
    // A tap finishes with result code 111 and the WebImage serialized under "image". Its URL is
    // the pixabay.api.url system property plus the second hit's path.
    assertEquals(111, shadowOf(activity).getResultCode());
    WebImage image = (WebImage) shadowOf(activity).getResultIntent().getSerializableExtra("image");
    assertEquals(System.getProperty("pixabay.api.url") + "/images/sea_640.png", image.getWebformatURL());
  }
}
