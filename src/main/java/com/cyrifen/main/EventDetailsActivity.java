package com.cyrifen.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cyrifen.CountdownDB;
import com.cyrifen.R;
import com.cyrifen.objects.Countdown;
import com.cyrifen.views.fragment.EventDetailsFragment;

/**
 * Shows one countdown in an EventDetailsFragment, built from the intent's countdown_id,
 * darkMutedColor and mutedColor extras, and loads and stores it for the fragment in CountdownDB.
 */
public class EventDetailsActivity extends AppCompatActivity implements EventDetailsFragment.CountdownLoader {

    /**
     * Result of an editor that changed the countdown; passed on to the caller of this screen.
     */
    public static final int RESULT_UPDATED = 2;

    private EventDetailsFragment fragment;
    private CountdownDB countdownDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countdownDB = new CountdownDB(this);
        setContentView(R.layout.activity_event_details);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            fragment = EventDetailsFragment.newInstance(intent.getLongExtra("countdown_id", 0),
                    intent.getIntExtra("darkMutedColor", 0), intent.getIntExtra("mutedColor", 0));
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        } else {
            fragment = (EventDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    /**
     * The intent's local extra (false for a countdown shared by someone else) overrides the
     * stored countdown's.
     */
    @Override
    public Countdown loadCountdown(long countdownId) {
        Countdown countdown = countdownDB.findCountdownById(countdownId);
        countdown.local = getIntent().getBooleanExtra("local", countdown.local);
        return countdown;
    }

    /**
     * A countdown this screen shows is stored already (a calendar or Facebook event removed here
     * has id 0), and keeps its id.
     */
    @Override
    public long insertCountdown(Countdown countdown) {
        return countdown.id > 0 ? countdown.id : countdownDB.insertCountdown(countdown);
    }

    @Override
    public void deleteCountdown(long countdownId) {
        countdownDB.deleteCountdown(countdownId, null);
    }

    @Override
    public void updateCountdown(long id, String eventId, String url, String publicId) {
        countdownDB.updateSyncedCountdown(id, eventId, url, publicId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_UPDATED) {
            fragment.refresh();
            setResult(RESULT_UPDATED);
        }
    }

    @Override
    public void onBackPressed() {
        if (!fragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }
}
