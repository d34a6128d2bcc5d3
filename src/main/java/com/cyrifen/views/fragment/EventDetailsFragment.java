/*
 * Shows one countdown in detail: a photo header with parallax, a ticking
 * days/hours/minutes/seconds display, the notes, location and friends, and actions to edit, add,
 * join, sync or share the countdown. The countdown comes from the host activity through
 * CountdownLoader, keyed by an id taken from the arguments or the saved state. populateView binds
 * the views, then a one-shot layout listener measures them and calls updatePhotoView, which sizes
 * the header, loads the photo with Glide and extracts palette colours. onScrollChanged then
 * repositions the header pieces on every scroll. While resumed, a one-second Timer drives
 * updateCountdown and a broadcast receiver reloads recurring countdowns. Server calls go through
 * ServicesHandler with Retrofit callbacks, and the deferSync flag holds back a sync while a photo
 * is still loading.
 */
package com.cyrifen.views.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.cyrifen.CapturePhotoUtils;
import com.cyrifen.CountdownConstants;
import com.cyrifen.CountdownDB;
import com.cyrifen.CountdownMainActivity;
import com.cyrifen.CountdownUser;
import com.cyrifen.CountdownUtil;
import com.cyrifen.CountdownWidgetConfigure;
import com.cyrifen.FacebookLoginCallback;
import com.cyrifen.LoginHandler;
import com.cyrifen.PhotoViewerActivity;
import com.cyrifen.R;
import com.cyrifen.RecurrenceService;
import com.cyrifen.main.AppContext;
import com.cyrifen.objects.Countdown;
import com.cyrifen.services.ServicesHandler;
import com.cyrifen.services.response.NewCountdownResponse;
import com.cyrifen.services.response.User;
import com.cyrifen.views.ObservableScrollView;
import com.cyrifen.views.anim.CountdownAnim;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.velterio.FlowLayout;
import com.rey.material.widget.FloatingActionButton;
import com.rey.material.widget.ImageButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import it.sephiroth.android.library.tooltip.TooltipManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ObservableScrollView.Callbacks so the details scroll view reports scrolls to
 * onScrollChanged, and LoginHandler so FacebookLoginCallback can report a completed login, a
 * failed registration and retrieved events back to this fragment.
 */
public class EventDetailsFragment extends Fragment implements
        ObservableScrollView.Callbacks, LoginHandler {

    /**
     * Dividing the photo view's width by this ratio gives the header height. For example, a 1080
     * px wide photo view gives 1080 / 1.7777777 ≈ 607 px, before updatePhotoView caps it at two
     * thirds of the scroll view's height.
     */
    private static final float PHOTO_ASPECT_RATIO = 1.7777777f;

    /**
     * Set in onAttach by casting the host activity, so the activity must implement CountdownLoader
     * or that cast throws. Every load, insert, delete and update of the countdown goes through it.
     */
    CountdownLoader countdownLoader;
    /**
     * Read by initCountdownId before anything is loaded, and written back in onSaveInstanceState
     * so that a recreated fragment reloads the same countdown.
     */
    long countdownId;
    /**
     * Replaced by refresh() and by the broadcast receiver when they reload. Listeners and
     * callbacks read this field when they run, so they always see the latest loaded object.
     */
    private Countdown countdown;

    private ObservableScrollView mScrollView;
    private View mDetailsContainer;
    private View mTitleContainer;
    private View mCountdownContainer;
    private View photoContainer;
    private View mToolbarBackground;
    private TextView mLocationTextView;
    private ImageView photo;
    private ImageView mFriendPhoto;
    private ImageView openInNewImage;
    private ImageView mLocationImage;
    private ImageView history;
    private Button mInviteButton;

    private android.widget.ImageButton reasonButton;
    private LoginButton fbLoginButton;
    private FacebookLoginCallback fbLoginCallback;
    /**
     * Created lazily and only once by getShowMoreButton, so its "+N" label and click handler are
     * fixed at creation.
     */
    private com.rey.material.widget.Button showFriendsListButton = null;
    private View.OnClickListener inviteListener = new InviteHandler();

    private CallbackManager callbackManager;
    /**
     * Attached to the photo container only by updatePhotoView, and only when the countdown has a
     * photo. It opens the full-screen viewer with the photo string.
     */
    private View.OnClickListener photoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
            intent.putExtra(CountdownConstants.KEY_COUNTDOWN_PHOTO_PATH, countdown.getPhoto());
            startActivity(intent);
        }
    };

    private View signinLayout;
    private FlowLayout friendsLayout;

    private RecyclerView friendsListRecyclerView;
    private Toolbar toolbar;
    /**
     * Read from the space_4dp dimension in onViewCreated. onScrollChanged uses it to pin the
     * countdown row that many pixels early and to lift it by the same amount.
     */
    private int countdownOffset;

    /**
     * Called when registering the user fails. It closes the progress dialog that InviteHandler
     * opened before calling registerUser.
     */
    @Override
    public void loginFailed() {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        Toast.makeText(getActivity(), R.string.register_user_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Storage contract that the host activity provides. Every countdown read and write in this
     * fragment goes through it.
     */
    public interface CountdownLoader {
        Countdown loadCountdown(long countdownId);

        long insertCountdown(Countdown countdown);

        void deleteCountdown(long countdownId);

        /**
         * Stores the server-assigned event id, share URL and public id after a successful sync.
         */
        void updateCountdown(long id, String eventId, String url, String publicId);
    }

    /**
     * Height of the header. It is the scaled photo height when there is a photo and the toolbar
     * height when there is none. It stays 0 until updatePhotoView runs after the first layout.
     */
    private int mPhotoHeightPixels;

    /**
     * Muted palette colour used to fill the four countdown digit backgrounds. 0 means that none is
     * known yet. It is saved and restored together with darkMutedColor.
     */
    private int mutedColor = 0;
    /**
     * A new Timer is created in each onResume and cancelled in onPause.
     */
    private Timer autoUpdate;
    /**
     * Handles the reply to syncCountdown(AppContext). On success it writes the server ids to
     * storage, copies them into the in-memory countdown and then opens the share chooser.
     */
    private Callback<NewCountdownResponse> inviteCallback = new Callback<NewCountdownResponse>() {
        @Override
        public void onResponse(Call<NewCountdownResponse> call, Response<NewCountdownResponse> response) {
            if(progressDialog != null)
                progressDialog.dismiss();

            NewCountdownResponse syncResponse = response.body();
            // An error status has no body: it is reported as a failed sync.
            if(syncResponse == null) {
                onFailure(call, new IOException("HTTP " + response.code()));
                return;
            }
            // Storage is updated before the in-memory object. populateSyncDetails must run before
            // shareCountdown because the share text reads countdown.getUrl().
            countdownLoader.updateCountdown(countdown.getId(),
                    syncResponse.getEventId(),
                    syncResponse.getUrl(), syncResponse.getPublicId());

            populateSyncDetails(syncResponse);
            shareCountdown();
        }

        // Mirrors the server ids onto the loaded countdown so that later taps on the invite button
        // find a URL and share directly instead of syncing again.
        private void populateSyncDetails(NewCountdownResponse syncResponse) {
            countdown.setUrl(syncResponse.getUrl());
            countdown.eventId = syncResponse.getEventId();
            countdown.setPublicId(syncResponse.getPublicId());
        }

        @Override
        public void onFailure(Call<NewCountdownResponse> call, Throwable t) {
            if(progressDialog != null)
                progressDialog.dismiss();
            t.printStackTrace();
            // Network errors and, through the onResponse path, error statuses both end here with a
            // toast. The countdown keeps its previous ids.
            Toast.makeText(getActivity(), "Server sync error", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * alpha is the new alpha component, 0 to 255. The colour's own alpha is discarded, and only its
     * RGB is kept.
     */
    public int adjustAlpha(int color, int alpha) {
        // Keeps the RGB channels and replaces only the alpha. For example, colour 0xFF336699 with
        // alpha 128 gives 0x80336699.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Returns true when the back press was used to collapse the expanded or anchored friends panel.
     * The caller should then not handle it further.
     */
    public boolean handleBackPressed() {
        // The panel is null until onCreateView has run, so the null check lets the method return
        // false before that point.
        if (slidingUpPanelLayout != null && (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return true;
        } else
            return false;
    }


    /**
     * Looks up the system "status_bar_height" dimension by name and returns 0 when it is missing
     * or the platform is older than KitKat. This matches onActivityCreated, which only makes the
     * status bar translucent from KitKat on.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
            result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * The deltas are ignored: every position is derived from the scroll view's current scrollY.
     * That is why updatePhotoView can call this with (0, 0) to re-apply the layout after the
     * header height changes.
     */
    @Override
    public void onScrollChanged(int deltaX, int deltaY) {
        // Reposition the header bar -- it's normally anchored to the top of the content,
        // but locks to the top of the screen on scroll
        int scrollY = mScrollView.getScrollY();
        int statusBarHeight = getStatusBarHeight();
        // Base line for the FAB. It is the header's bottom edge until the title pins, and then it
        // follows the scroll.
        int newTop = Math.max(mPhotoHeightPixels,  scrollY);
        // Shifting these views down by the scroll amount cancels the scroll, so the status bar
        // strip, the toolbar (kept just below it) and the toolbar background stay fixed on screen.
        statusBar.setTranslationY(scrollY);
        toolbar.setTranslationY(getStatusBarHeight() + scrollY);
        mToolbarBackground.setTranslationY(scrollY);

        // Scroll distance at which the title block reaches the bottom of the toolbar. For example,
        // with a 607 px header, a 168 px toolbar and a 72 px status bar: 607 - 168 - 72 = 367 px
        // when there is a photo, or 439 px without one.
        int photoArea = (mPhotoHeightPixels - toolbar.getHeight() - (hasPhoto ? statusBarHeight : 0));

        // Past header height minus status bar, the title is pushed down to stay directly under the
        // status bar. For example, with scrollY 600: -607 + 600 + 72 = 65 px.
        if(scrollY > (mPhotoHeightPixels - statusBarHeight)) {
            mTitleContainer.setTranslationY(-mPhotoHeightPixels + scrollY + statusBarHeight);
        }

        // As the title pins, it grows by the scrolled-past distance so it covers the countdown
        // row, up to the row's full height. For example, scrollY 400 with photoArea 367 adds 33
        // px. Scrolling back above photoArea restores the height that was measured once at layout.
        if(scrollY > photoArea) {
            // Make the title stick to the scroll view
            if(scrollY < (photoArea + mCountdownContainer.getHeight())) {
                int difference = scrollY - photoArea;
                ViewGroup.LayoutParams lp = mTitleContainer.getLayoutParams();
                lp.height = titleOriginalHeight + difference;
                mTitleContainer.setLayoutParams(lp);
            } else {
                ViewGroup.LayoutParams lp = mTitleContainer.getLayoutParams();
                lp.height = titleOriginalHeight + mCountdownContainer.getHeight();
                mTitleContainer.setLayoutParams(lp);
            }
        } else {
            ViewGroup.LayoutParams lp = mTitleContainer.getLayoutParams();
            lp.height = titleOriginalHeight;
            mTitleContainer.setLayoutParams(lp);
            mTitleContainer.setTranslationY(0);
        }

        // Make the countdown stick to the scroll view
        if(scrollY > (hasPhoto ? 0: statusBarHeight) + photoArea - countdownOffset) {
            mCountdownContainer.setTranslationY(mTitleContainer.getTranslationY() - countdownOffset);
        } else {
            mCountdownContainer.setTranslationY(0f);
        }

        // Fade in the status bar background once the photo scrolls under the toolbar
        boolean showTitle = scrollY > (mPhotoHeightPixels - (!hasPhoto ? 0 : toolbar.getHeight()) - statusBarHeight);
        if (showTitle) {
            int visiblePhotoArea = scrollY + toolbar.getHeight();
            if(hasPhoto) {
                // Alpha rises linearly over toolbar plus status bar height and is capped at 255.
                // For example, at scrollY 400: (400 - 607 + 168 + 72) / 240 * 255 ≈ 35. It reaches
                // 255 at scrollY 607.
                int alpha = Math.min((int) ((float) (scrollY - mPhotoHeightPixels + toolbar.getHeight() + statusBarHeight) /
                        (toolbar.getHeight() + statusBarHeight) * 255f), 255);
                statusBar.setBackgroundColor(adjustAlpha(toolbarBackgroundColor, alpha));
            }
        } else {
            // Scrolling back over the photo makes the toolbar and status bar transparent again so
            // the photo shows through. Nothing is reset when there is no photo, because those bars
            // keep their solid primary_darker background.
            if(scrollY < mPhotoHeightPixels - toolbar.getHeight() && hasPhoto) {
                toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
                toolbar.setAlpha(1.0f);
                statusBar.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
        }

        // Keep the FAB centered on the bottom edge of the title block
        if(scrollY > mPhotoHeightPixels - statusBarHeight) {
            newTop = scrollY + statusBarHeight;
        }
        fab.setTranslationY(mTitleContainer.getHeight() + newTop - fab.getHeight()/ 2);

        // The photo moves at half the scroll speed for a parallax effect. A scroll of zero or less
        // (overscroll) leaves it in place.
        if(scrollY <= 0) {
            photoContainer.setTranslationY(0);
        } else {
            photoContainer.setTranslationY(scrollY * 0.5f);
        }

    }

    private FloatingActionButton fab;
    /**
     * Three cases. A local countdown opens the edit screen. A calendar or Facebook event toggles
     * between stored and not stored, with id 0 meaning not stored and morphing state 1 showing it
     * as added. Any other countdown is joined, with a login first if needed.
     */
    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(countdown.local) {
                Intent editIntent = new Intent(getActivity(), CountdownWidgetConfigure.class);
                editIntent.putExtra(CountdownConstants.KEY_COUNTDOWN_ID, countdownId);
                // Request code 0. onActivityResult only forwards results to the Facebook callback
                // manager, so nothing here reacts to the edit screen's result.
                startActivityForResult(editIntent, 0);
            } else if(countdown.isCalendarEvent || countdown.isFacebookEvent) {
                // An id of 0 means there is no local copy, so this tap adds the event. Otherwise
                // the tap deletes it and resets the id so the next tap adds it again.
                if(countdown.id == 0) {
                    fab.setLineMorphingState(1, true);
                    countdown.id = countdownLoader.insertCountdown(countdown);
                    Toast.makeText(getActivity(), R.string.added, Toast.LENGTH_SHORT).show();
                } else {
                    fab.setLineMorphingState(0, true);
                    countdownLoader.deleteCountdown(countdown.id);
                    countdown.id = 0L;
                    Toast.makeText(getActivity(), R.string.removed, Toast.LENGTH_SHORT).show();
                }
            } else if(!countdown.isCalendarEvent && !countdown.isFacebookEvent) {
                AppContext appContext = ((AppContext)getActivity().getApplication());
                if(!appContext.isUserLoggedIn()) {
                    // Starts the Facebook login through the hidden login button. The flag tells
                    // userLoggedIn to add and join the countdown once the login completes, instead
                    // of syncing.
                    fbLoginButton.performClick();
                    addCountdownAfterLoggedIn = true;
                } else {
                    addExternalCountdown();
                }
            }
        }
    };

    private boolean addCountdownAfterLoggedIn = false;

    /**
     * Stores the countdown locally, hides the FAB with a fade, and asks the server to join the
     * event with the public id, the logged-in user id and the invite id. If that request fails,
     * joinCallback records it as a pending join. It also sets the static
     * CountdownMainActivity.toRefresh flag.
     */
    public void addExternalCountdown() {
        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
        fab.setLineMorphingState(1, true);
        fab.setAnimation(fadeOut);
        fab.setVisibility(View.GONE);
        countdown.id = countdownLoader.insertCountdown(countdown);
        Toast.makeText(getActivity(), R.string.added, Toast.LENGTH_SHORT).show();
        ServicesHandler.getCountdownService().joinEvent(countdown.getPublicId(),
                ((AppContext) getActivity().getApplication()).getLoggedInUserId(),
                countdown.inviteId).enqueue(joinCallback);
        CountdownMainActivity.toRefresh = true;
    }

    /**
     * Both network failures and non-success statuses reach onFailure. onFailure never reads the
     * Throwable, so passing null from onResponse is harmless.
     */
    private Callback<String> joinCallback = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            // An error status is a failed join too.
            if(!response.isSuccessful())
                onFailure(call, null);
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            // The join is kept in the database as pending, with the public id, the user id and the
            // invite id that the request carried.
            CountdownDB db = new CountdownDB(getActivity());
            AppContext appContext = (AppContext) getActivity().getApplication();
            db.insertPendingJoinedCountdown(countdown.getPublicId(), appContext.getLoggedInUserId(), countdown.inviteId);
        }
    };

    /**
     * Title block height measured once in the layout listener. onScrollChanged grows the title
     * from this base and resets it to this value.
     */
    private int titleOriginalHeight;
    private ViewTreeObserver observer;
    /**
     * Each CountdownAnim pairs a unit's current and next TextView: days (c1), hours (c2), minutes
     * (c3) and seconds (c4). updateCountdown drives them every second.
     */
    CountdownAnim dayAnim;
    CountdownAnim hourAnim;
    CountdownAnim minuteAnim;
    CountdownAnim secondAnim;
    private TextView c1;
    private TextView c1_next;
    private TextView c2;
    private TextView c2_next;
    private TextView c3;
    private TextView c3_next;
    private TextView c4;
    private TextView c4_next;
    /**
     * Set from the photo string in populateView. It changes the scroll thresholds, the bar
     * backgrounds and whether a photo is attached to a sync.
     */
    private boolean hasPhoto;
    private TextView titleDateTextView;
    private View c1Anim;
    private View c2Anim;
    private View c3Anim;
    private View c4Anim;
    private TextView titleTextView;
    private TextView notesTextView;
    private TextView since;
    private View friendsToolbar;
    private View statusBar;
    private View friendsStatusBar;
    /**
     * Reacts to RecurrenceService.UPDATE_ACTION while the fragment is resumed. Broadcasts for
     * other countdowns are ignored, and a missing id extra reads as 0. It reloads the countdown,
     * rewrites the date label without the "passed" suffix that populateView adds, and hides the
     * history icon.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(countdownId != intent.getLongExtra(RecurrenceService.COUNTDOWN_ID, 0))
                return;

            countdown = countdownLoader.loadCountdown(countdownId);
            titleDateTextView.setText(DateFormat.format("EEE ",
                    countdown.getEventDate()) + DateFormat.getMediumDateFormat(getActivity()).format(countdown.getEventDate())
                    + " " + DateFormat.getTimeFormat(getActivity()).format(countdown.getEventDate()));
            history.setVisibility(View.GONE);
        }
    };
    private TextView repeatTextView;

    /**
     * The translucent status flag lets the layout draw under the status bar. The statusBar views
     * and every offset based on getStatusBarHeight fill that space.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        window = getActivity().getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Public entry point for reloading after a change. It rebinds all views, but redoes the photo
     * only when the photo string differs, and clears darkMutedColor first so the palette is
     * extracted again for the new image.
     */
    public void refresh() {
        String previousPhotoPath = countdown.getPhoto();
        countdown = countdownLoader.loadCountdown(countdownId);
        getActivity().supportInvalidateOptionsMenu();
        populateView(getView());
        if(!TextUtils.equals(previousPhotoPath, countdown.getPhoto())) {
            darkMutedColor = 0;
            updatePhotoView();
            // An empty photo string hides the photo. The default colours are restored only if
            // there was a photo before, since only then could palette colours have replaced them.
            if(TextUtils.isEmpty(countdown.getPhoto())) {
                photo.setVisibility(View.GONE);
                // Photo was removed, restore the default colors
                if(!TextUtils.isEmpty(previousPhotoPath)) {
                    mTitleContainer.setBackgroundColor(getResources().getColor(R.color.primary_darker));
                    friendsToolbar.setBackgroundColor(getResources().getColor(R.color.primary_darker));
                    friendsStatusBar.setBackgroundColor(getResources().getColor(R.color.primary_darker));
                    int countdownBackground = getResources().getColor(R.color.countdown_day_background);
                    ((GradientDrawable) c1Anim.getBackground()).setColor(countdownBackground);
                    ((GradientDrawable) c2Anim.getBackground()).setColor(countdownBackground);
                    ((GradientDrawable) c3Anim.getBackground()).setColor(countdownBackground);
                    ((GradientDrawable) c4Anim.getBackground()).setColor(countdownBackground);
                }
            } else {
                photo.setVisibility(View.VISIBLE);
            }
        }
        // Runs after updatePhotoView so that a photo load started there has already set deferSync,
        // which delays the sync until the palette has set the colours.
        if(!deferSync)
            syncCountdown();
    }

    // Push the countdown to the server if it has already been synced before
    private void syncCountdown() {
        if(((AppContext) getActivity().getApplication()).isUserLoggedIn() && !TextUtils.isEmpty(countdown.eventId)) {
            countdown.setUserId(((AppContext) getActivity().getApplication()).getLoggedInUserId());
            MultipartBody.Part photoFile = null;
            // The photo part is attached only when there is a photo path, so photos that exist
            // only as a URL are not uploaded.
            if(!TextUtils.isEmpty(countdown.getPhotoPath()))
                photoFile = CountdownUtil.getPhotoTypedFile(countdown, getContext());
            ServicesHandler.getCountdownService().addCountdown(countdown, photoFile).enqueue(emptyCallback);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every later step depends on this cast. onCreateView loads the countdown through it
        // immediately.
        countdownLoader = (CountdownLoader) activity;
    }

    /**
     * The order matters: the id and colours must be read before the countdown is loaded, and the
     * countdown must be loaded before initializeFabStatus and populateView read it. Without saved
     * state, the arguments from newInstance are required.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initCountdownId(savedInstanceState);
        countdown = countdownLoader.loadCountdown(countdownId);
        View rootView = inflater.inflate(R.layout.fragment_event_details, container, false);
        NativeExpressAdView adView = (NativeExpressAdView) rootView.findViewById(R.id.adView);
        // Ads are loaded unless the package name is "com.cyrifen.paid".
        if(!getContext().getPackageName().equals("com.cyrifen.paid")) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("TEST_EMULATOR ").build();
            adView.loadAd(adRequest);
        }

        friendsListRecyclerView = (RecyclerView) rootView.findViewById(R.id.friends_list_recycler_view);
        RelativeLayout friendsRL = (RelativeLayout) rootView.findViewById(R.id.friendsRL);
        SlidingUpPanelLayout.LayoutParams friendsLP = (SlidingUpPanelLayout.LayoutParams) friendsRL.getLayoutParams();
        // The friends panel's content is moved down by the status bar height so it starts below
        // the translucent status bar.
        friendsLP.setMargins(0, getStatusBarHeight(), 0 ,0);
        friendsRL.setLayoutParams(friendsLP);
        slidingUpPanelLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);

        mToolbarBackground = rootView.findViewById(R.id.toolbar_background);

        signinLayout = rootView.findViewById(R.id.signin_layout);
        fbLoginButton = (LoginButton) rootView.findViewById(R.id.loginButton);
        fbLoginButton.setText("");
        toolbar = (Toolbar) rootView.findViewById(R.id.event_details_toolbar);

        // Sets the permissions requested on login and ties the button to this fragment, so the
        // login result comes back through onActivityResult into callbackManager.
        fbLoginButton.setReadPermissions("user_likes", "user_friends");
        fbLoginButton.setFragment(this);
        // Callback registration
        callbackManager = CallbackManager.Factory.create();

        // The callback registers the user after login and reports back through the LoginHandler
        // methods of this fragment.
        fbLoginCallback = new FacebookLoginCallback(getActivity(), (AppContext) getActivity().getApplication(), this);
        fbLoginButton.registerCallback(callbackManager, fbLoginCallback);

        friendsToolbar = rootView.findViewById(R.id.friends_toolbar);
        collapseButton = (ImageButton) rootView.findViewById(R.id.friends_list_collapse);

        // Collapsing the panel here is the same step that handleBackPressed performs for the back
        // key.
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setTitle("");
        // The toolbar starts below the translucent status bar. onScrollChanged later adds the
        // scroll amount to this offset.
        toolbar.setTranslationY(getStatusBarHeight());
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(editListener);

        // Default colour that the status bar fades to while scrolling. It is replaced by saved
        // colours in populateView or by palette colours in updatePhotoView.
        toolbarBackgroundColor = getResources().getColor(R.color.primary_darker);
        statusBar = rootView.findViewById(R.id.statusBar);
        friendsStatusBar = rootView.findViewById(R.id.friends_statusBar);
        // Both status bar placeholders take the status bar height, which is 0 before KitKat, and
        // the toolbar background is moved below it.
        statusBar.getLayoutParams().height = getStatusBarHeight();
        friendsStatusBar.getLayoutParams().height = getStatusBarHeight();
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mToolbarBackground.getLayoutParams();
        mlp.topMargin = getStatusBarHeight();
        mToolbarBackground.setLayoutParams(mlp);

        initializeFabStatus();

        return rootView;
    }

    /**
     * A local countdown that is not external keeps the edit style. Any other countdown gets the
     * add style. An external added countdown without a local id (id 0 or less) hides the FAB. A
     * stored calendar or Facebook event starts in morphing state 1 without animation.
     */
    private void initializeFabStatus() {
        boolean showFab = true;
        if(!countdown.local || countdown.external) {
            fab.applyStyle(R.style.AddFloatActionButton);
            if (countdown.added && !countdown.isCalendarEvent && !countdown.isFacebookEvent && countdown.id <= 0)
                showFab = false;
            else if (countdown.isCalendarEvent || countdown.isFacebookEvent) {
                if(countdown.id > 0)
                    fab.setLineMorphingState(1, false);
            }
        }
        if(!showFab)
            fab.setVisibility(View.GONE);
    }

    private ImageButton collapseButton;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // countdownOffset is read after populateView, which is safe because onScrollChanged first
        // runs from the layout listener that populateView installs.
        populateView(view);
        countdownOffset = getResources().getDimensionPixelSize(R.dimen.space_4dp);
    }

    private SlidingUpPanelLayout slidingUpPanelLayout;
    private Window window;
    private int toolbarBackgroundColor = 0;
    private int darkMutedColor = 0;

    /**
     * Needs measured sizes (photo width, scroll view height), so it runs from the global layout
     * listener and from refresh. For example, a scroll view 900 px tall caps the header at 600 px,
     * so a 1080 px wide photo gives 600 px instead of 607 px.
     */
    private void updatePhotoView() {
        if(countdown.getPhoto() != null) {
            Log.d("image", countdown.getPhoto());
            mPhotoHeightPixels = (int) (photo.getWidth() / PHOTO_ASPECT_RATIO);
            mPhotoHeightPixels = Math.min(mPhotoHeightPixels, mScrollView.getHeight() * 2 / 3);
            ViewGroup.LayoutParams plp = photoContainer.getLayoutParams();
            plp.height = mPhotoHeightPixels;
            photoContainer.setLayoutParams(plp);

            photoContainer.setOnClickListener(photoListener);

            Uri uri = Uri.parse(countdown.getPhoto());

            // When the main activity already holds the drawable, it is shown directly. That path
            // runs no palette and leaves deferSync unchanged.
            Log.d("image", "null = " + (CountdownMainActivity.imageDrawable == null ? "true" : "false"));
             if(CountdownMainActivity.imageDrawable == null) {
                 // Hold back syncCountdown() from refresh() while the bitmap loads and the palette
                 // runs. Otherwise the countdown would be pushed before its extracted colours are
                 // set. The failure path, a skipped palette and the palette callback clear the
                 // flag again.
                 deferSync = true;
                 Glide.with(getActivity()).load(uri).asBitmap().
                         diskCacheStrategy(DiskCacheStrategy.ALL).animate(R.anim.abc_fade_in).into(new BitmapImageViewTarget(photo) {
                     @Override
                     public void onLoadFailed(Exception e, Drawable errorDrawable) {
                         super.onLoadFailed(e, errorDrawable);
                         deferSync = false;
                     }

                     @Override
                     public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                         super.onResourceReady(bitmap, anim);
                         // A non-zero darkMutedColor means colours were already known from
                         // arguments, saved state or a previous extraction. The palette is then
                         // skipped, the sync is no longer held back, and refresh() resets the value
                         // to 0 to force a new extraction when the photo changes.
                         if(darkMutedColor != 0) {
                             deferSync = false;
                         } else {
                                 Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                                     @Override
                                     public void onGenerated(Palette palette) {
                                         deferSync = false;
                                         // Falls back to the primary colour when the palette finds
                                         // no dark muted swatch. The result colours the title, the
                                         // friends bars and the status bar fade.
                                         int backgroundColor = palette.getDarkMutedColor(getResources().getColor(R.color.primary));
                                         mTitleContainer.setBackgroundColor(backgroundColor);
                                         friendsToolbar.setBackgroundColor(backgroundColor);
                                         friendsStatusBar.setBackgroundColor(backgroundColor);
                                         toolbarBackgroundColor = backgroundColor;
                                         darkMutedColor = backgroundColor;
                                         int countdownDefaultColor = getResources().getColor(R.color.countdown_day_background);
                                         int muteColor = palette.getMutedColor(countdownDefaultColor);
                                         mutedColor = muteColor;
                                         ((GradientDrawable) c1Anim.getBackground()).setColor(muteColor);
                                         ((GradientDrawable) c2Anim.getBackground()).setColor(muteColor);
                                         ((GradientDrawable) c3Anim.getBackground()).setColor(muteColor);
                                         ((GradientDrawable) c4Anim.getBackground()).setColor(muteColor);
                                         CountdownDB db = new CountdownDB(getActivity());
                                         // The colours are written to the database and pushed to
                                         // the server only when the muted colour differs from its
                                         // default fallback. Otherwise the new colours are shown
                                         // but not stored.
                                         if(muteColor != countdownDefaultColor) {
                                             countdown.darkMutedColor = backgroundColor;
                                             countdown.mutedColor = muteColor;
                                             db.updateCountdownColor(countdownId, countdown.mutedColor, countdown.darkMutedColor);
                                             syncCountdown();
                                         }

                                     }
                                 });
                         }

                         // downloaded from URL, need to populate photoPath
                         if(!TextUtils.isEmpty(countdown.getPhotoUrl())) {

                             // A photo that exists only as a URL is saved through
                             // CapturePhotoUtils.insertImage, and the returned path replaces the
                             // URL in memory and in the database, so later loads and syncs use the
                             // local path.
                             countdown.setPhotoPath(CapturePhotoUtils.insertImage(getContext().getContentResolver(),
                                     bitmap, countdown.getTitle(), null));
                             countdown.setPhotoUrl(null);
                             CountdownDB db = new CountdownDB(getActivity());
                             db.updatePhotoPath(countdown.getId(),
                                     countdown.getPhotoPath(), countdown.getPhotoUrl());
                         }
                     }
                 }) ;
             } else {
                 photo.setImageDrawable(CountdownMainActivity.imageDrawable);
             }

        } else {
            // Without a photo, the header is only as tall as the toolbar.
            mPhotoHeightPixels = toolbar.getHeight();
        }

        // The three blocks are stacked by top margins: title under the header, countdown under the
        // title, details under the countdown. For example, a 607 px header, a 200 px title and a
        // 150 px countdown give margins of 607, 807 and 957 px.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mTitleContainer.getLayoutParams();
        mlp.topMargin = mPhotoHeightPixels;
        mTitleContainer.setLayoutParams(mlp);

        ViewGroup.MarginLayoutParams clp = (ViewGroup.MarginLayoutParams) mCountdownContainer.getLayoutParams();
        clp.topMargin = mPhotoHeightPixels + mTitleContainer.getHeight();
        mCountdownContainer.setLayoutParams(clp);

        ViewGroup.MarginLayoutParams dlp = (ViewGroup.MarginLayoutParams) mDetailsContainer.getLayoutParams();
        dlp.topMargin = mPhotoHeightPixels +  mTitleContainer.getHeight() + mCountdownContainer.getHeight();
        mDetailsContainer.setLayoutParams(dlp);

        fab.setTranslationY(mPhotoHeightPixels +  mTitleContainer.getHeight()
                - fab.getHeight()/ 2);

        // Re-applies every scroll-dependent position using the new header height.
        onScrollChanged(0, 0);
    }

    /**
     * Set while a Glide photo load is in progress. It is cleared on load failure, when the palette
     * is skipped, and in the palette callback. refresh() skips its sync while it is set.
     */
    private boolean deferSync = false;

    /**
     * Used by the no-argument syncCountdown, whose outcome is not reported to the user.
     */
    private Callback<NewCountdownResponse> emptyCallback = new Callback<NewCountdownResponse>() {
        @Override
        public void onResponse(Call<NewCountdownResponse> call, Response<NewCountdownResponse> response) {

        }

        @Override
        public void onFailure(Call<NewCountdownResponse> call, Throwable t) {

        }
    };

    /**
     * Called from onViewCreated and again from refresh. It looks up the views, applies known
     * colours, fills in the text, and installs a one-shot layout listener that finishes the header
     * layout.
     */
    private void populateView(View rootView) {

        // Any non-empty photo string counts as a photo.
        hasPhoto = !TextUtils.isEmpty(countdown.getPhoto());

        if(!hasPhoto) {
            mToolbarBackground.setBackgroundResource(R.color.primary_darker);
            statusBar.setBackgroundResource(R.color.primary_darker);
        }

        mScrollView = (ObservableScrollView) rootView.findViewById(R.id.details_scroll_view);
        mScrollView.addCallbacks(this);

        mDetailsContainer = rootView.findViewById(R.id.details_container);
        mTitleContainer = rootView.findViewById(R.id.title_container);
        mCountdownContainer = rootView.findViewById(R.id.countdown_container);
        View locationContainer = rootView.findViewById(R.id.locationContainer);
        photoContainer = rootView.findViewById(R.id.session_photo_container);
        photo = (ImageView) rootView.findViewById(R.id.session_photo);
        mLocationImage = (ImageView) rootView.findViewById(R.id.locationImage);
        openInNewImage = (ImageView) rootView.findViewById(R.id.openInNew);
        mLocationTextView = (TextView) rootView.findViewById(R.id.locationTextView);
        history = (ImageView) rootView.findViewById(R.id.history);

        titleTextView = (TextView) rootView.findViewById(R.id.countdown_title);
        titleDateTextView = (TextView) rootView.findViewById(R.id.countdown_title_date);
        notesTextView = (TextView) rootView.findViewById(R.id.notes);
        repeatTextView = (TextView) rootView.findViewById(R.id.repeat);

        mInviteButton = (Button) rootView.findViewById(R.id.invite_button);
        mInviteButton.setOnClickListener(inviteListener);

        reasonButton = (android.widget.ImageButton) rootView.findViewById(R.id.reason);
        reasonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TooltipManager.getInstance(getActivity())
                        .create(0)
                        .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 8000L)
                        .anchor(reasonButton, TooltipManager.Gravity.TOP)
                        .text(getText(R.string.sign_in_reason))
                        .toggleArrow(false)
                        .show();

            }
        });

        slidingUpPanelLayout.setEnableDragViewTouchEvents(false);
        slidingUpPanelLayout.setTouchEnabled(false);

        c1 = (TextView) rootView.findViewById(R.id.c1);
        c1_next = (TextView) rootView.findViewById(R.id.c1_next);
        c2 = (TextView) rootView.findViewById(R.id.c2);
        c2_next = (TextView) rootView.findViewById(R.id.c2_next);
        c3 = (TextView) rootView.findViewById(R.id.c3);
        c3_next = (TextView) rootView.findViewById(R.id.c3_next);
        c4 = (TextView) rootView.findViewById(R.id.c4);
        c4_next = (TextView) rootView.findViewById(R.id.c4_next);

        c1Anim = rootView.findViewById(R.id.c1_anim);
        c2Anim = rootView.findViewById(R.id.c2_anim);
        c3Anim = rootView.findViewById(R.id.c3_anim);
        c4Anim = rootView.findViewById(R.id.c4_anim);

        dayAnim = new CountdownAnim(c1, c1_next);
        hourAnim = new CountdownAnim(c2, c2_next);
        minuteAnim = new CountdownAnim(c3, c3_next);
        secondAnim = new CountdownAnim(c4, c4_next);

        // Colours known from the arguments, saved state or a previous palette are applied at once.
        // A dark muted colour that equals default_title_background is swapped for primary on the
        // title and toolbar, while the friends bars keep the raw value.
        if(darkMutedColor != 0) {
            int color = darkMutedColor == getResources().getColor(R.color.default_title_background) ?
                    getResources().getColor(R.color.primary) : darkMutedColor;
            mTitleContainer.setBackgroundColor(color);
            friendsStatusBar.setBackgroundColor(darkMutedColor);
            friendsToolbar.setBackgroundColor(darkMutedColor);
            ((GradientDrawable) c1Anim.getBackground()).setColor(mutedColor);
            ((GradientDrawable) c2Anim.getBackground()).setColor(mutedColor);
            ((GradientDrawable) c3Anim.getBackground()).setColor(mutedColor);
            ((GradientDrawable) c4Anim.getBackground()).setColor(mutedColor);
            toolbarBackgroundColor = color;
        } else {
            ((GradientDrawable) c1Anim.getBackground()).setColor(getResources().getColor(R.color.countdown_day_background));
            ((GradientDrawable) c2Anim.getBackground()).setColor(getResources().getColor(R.color.countdown_hour_background));
            ((GradientDrawable) c3Anim.getBackground()).setColor(getResources().getColor(R.color.countdown_minute_background));
            ((GradientDrawable) c4Anim.getBackground()).setColor(getResources().getColor(R.color.countdown_second_background));
        }

        titleTextView.setText(countdown.getTitle());

        // Compares the event time with the current clock. A past event gets a "passed" suffix on
        // the date label and shows the history icon.
        boolean passed = countdown.getEventDate().getTime() < System.currentTimeMillis();
        titleDateTextView.setText(DateFormat.format("EEE ",
                countdown.getEventDate()) + DateFormat.getMediumDateFormat(getActivity()).format(countdown.getEventDate())
                + " " + DateFormat.getTimeFormat(getActivity()).format(countdown.getEventDate())
                + (passed ? " " + getString(R.string.passed) : ""));

        // Concatenating with "" turns each remaining count into its text form.
        c1.setText("" +  countdown.getDaysLeft());

        c2.setText("" +  countdown.getHoursLeft());

        c3.setText("" +  countdown.getMinutesLeft());

        c4.setText("" +  countdown.getSecondsLeft());

        if(passed)
            history.setVisibility(View.VISIBLE);
        else
            history.setVisibility(View.GONE);

        // Notes are shown only when non-empty.
        if(!TextUtils.isEmpty(countdown.getNotes())) {
            notesTextView.setVisibility(View.VISIBLE);
            notesTextView.setText(countdown.getNotes());
        }

        // A recurrence of 0 means no repeat. A value n picks entry n - 1 of recur_label, so
        // recurrence 1 shows the first label.
        if(countdown.recurrence > 0) {
            repeatTextView.setVisibility(View.VISIBLE);
            repeatTextView.setText(getResources().getTextArray(R.array.recur_label)[countdown.recurrence - 1]);
        }else {
            repeatTextView.setVisibility(View.GONE);
        }

        observer = mScrollView.getViewTreeObserver();

        if(hasPhoto)
            toolbar.setBackground(getResources().getDrawable(R.drawable.toolbar_gradient_background));

        // The listener removes itself on its first call, so each populateView measures once. That
        // happens after layout, when titleOriginalHeight and the photo width are real values.
        if(observer.isAlive())
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    titleOriginalHeight = mTitleContainer.getHeight();

                    updatePhotoView();
                }
            });

        if(!TextUtils.isEmpty(countdown.getLocation())) {
            locationContainer.setVisibility(View.VISIBLE);
            mLocationTextView.setText(countdown.getLocation());

            // The map thumbnail and the open-in-maps action appear only when a longitude is
            // present. Otherwise the location is shown as plain text in a secondary colour.
            if (countdown.longitude != null && countdown.longitude.length() > 0) {
                mLocationImage.setVisibility(View.VISIBLE);
                openInNewImage.setVisibility(View.VISIBLE);
                Glide.with(this).load(CountdownUtil.getMapUrl(countdown)).animate(R.anim.abc_fade_in).centerCrop().into(mLocationImage);

                mLocationImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds a geo URI from the coordinates with the location text as the
                        // query, for example geo:52.1,4.3?q=Main Square. The intent is limited to
                        // the package named below.
                        String uriBegin = "geo:" + countdown.latitude + "," + countdown.longitude
                                + "?q=" + countdown.getLocation();
                        Uri uri = Uri.parse(uriBegin);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setPackage("com.google.android.apps.maps");
                        getActivity().startActivity(intent);
                    }
                });
            } else {
                mLocationTextView.setTextColor(getResources().getColor(R.color.body_text_2));
            }
        }

        // With at least one friend, the avatars replace the "myself" label. Otherwise that label
        // is shown.
        if(countdown.getFriends() != null && countdown.getFriends().size() > 0) {
            populateFriendsUI(rootView);
            rootView.findViewById(R.id.myself_text_view).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.myself_text_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows up to 8 friend avatars and clears earlier ones first. Friends without a URL are
     * skipped but still use one of the 8 slots. With 11 friends, the first 8 are considered and a
     * "+3" button follows.
     */
    private void populateFriendsUI(View rootView) {
        friendsLayout = (FlowLayout) rootView.findViewById(R.id.friends_ll);
        friendsLayout.removeAllViewsInLayout();

        int totalIcons = Math.min(8, countdown.getFriends().size());
        int size = getResources().getDimensionPixelSize(R.dimen.profile_picture);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(size, size);
        int margin = getResources().getDimensionPixelSize(R.dimen.space_4dp);
        lp.setMargins(margin, margin, margin, margin);

        for(int i = 0; i < totalIcons; i++) {
            final CountdownUser friend = countdown.getFriends().get(i);
            Log.d("friend", friend.toString());
            if(!TextUtils.isEmpty(friend.getUrl())) {
                final CircleImageView friendProfile = new CircleImageView(getActivity());
                // Each avatar uses its list index as its tooltip id, so each one has its own
                // tooltip.
                final int tooltipId = i;
                friendProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TooltipManager.getInstance(getActivity())
                                .create(tooltipId)
                                .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 3000L)
                                .anchor(friendProfile, TooltipManager.Gravity.TOP)
                            .text(friend.getName())
                            .show();
                    }
                });

                friendsLayout.addView(friendProfile, lp);
                Glide.with(this).load(Uri.parse(friend.getUrl()))
                        .diskCacheStrategy(DiskCacheStrategy.ALL).animate(R.anim.abc_fade_in).into(friendProfile);
            }
        }

        // The list beyond the first 8 is reached through the show-more button, which opens the
        // sliding panel.
        if(countdown.getFriends().size() > 8) {
            ViewGroup.LayoutParams buttonLP = new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.button_width), getResources().getDimensionPixelSize(R.dimen.button_height));
            friendsLayout.addView(getShowMoreButton(), buttonLP);
        }

    }

    /**
     * Created on the first call and returned as-is afterwards, so the "+N" count is taken once
     * from the friend count at that time. A tap anchors the panel and attaches a list adapter over
     * all friends, built only once.
     */
    private com.rey.material.widget.Button getShowMoreButton() {

        if(showFriendsListButton == null) {
            showFriendsListButton = new com.rey.material.widget.Button(getActivity(), null, R.style.FlatColorButtonRippleStyle);
            showFriendsListButton.setTextAppearance(getActivity(), R.style.Base_TextAppearance_AppCompat_Button);
            showFriendsListButton.setText("+" + (countdown.getFriends().size() - 8));
            showFriendsListButton.applyStyle(R.style.FlatColorButtonRippleStyle);
            showFriendsListButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            showFriendsListButton.setTextColor(0xFF2196f3);

            showFriendsListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    if(friendsAdapter == null)
                        friendsAdapter = new RecyclerView.Adapter() {
                            @Override
                            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_item, parent, false);
                                return new FriendViewHolder(view);
                            }

                            @Override
                            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                                FriendViewHolder friendViewHolder = (FriendViewHolder) holder;
                                // Binds by position straight from the countdown's friends list.
                                // getItemCount uses the same list, so the indices match.
                                CountdownUser friend = countdown.getFriends().get(position);
                                friendViewHolder.friendNameTextView.setText(friend.getName());
                                Glide.with(EventDetailsFragment.this).load(friend.getUrl()).animate(R.anim.abc_fade_in).into(friendViewHolder.photo);
                            }

                            @Override
                            public int getItemCount() {
                                return countdown.getFriends().size();
                            }
                        };

                    friendsListRecyclerView.setAdapter(friendsAdapter);
                    friendsListRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                }
            });
        }

        return showFriendsListButton;
    }

    /**
     * Registers the broadcast receiver and starts a Timer that runs every 1000 ms, with the first
     * run at once. Each run hands updateCountdown to the UI thread, since Timer tasks run on a
     * background thread.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(RecurrenceService.UPDATE_ACTION);
        getActivity().registerReceiver(receiver, filter);
        autoUpdate = new Timer();
        autoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCountdown();
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes both steps of onResume. A cancelled Timer cannot schedule new work, which is why
        // onResume creates a new one.
        getActivity().unregisterReceiver(receiver);
        if(autoUpdate != null)
            autoUpdate.cancel();
    }

    // Restore dark muted color

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            darkMutedColor = savedInstanceState.getInt("darkMutedColor", 0);
            mutedColor = savedInstanceState.getInt("mutedColor", 0);
        }
    }

    /**
     * Runs every second. An external recurring countdown whose time has passed is moved to the
     * next date from CountdownUtil.getNextDate. The four units are then animated, from seconds to
     * days.
     */
    private void updateCountdown() {
        if(countdown.external && System.currentTimeMillis() - countdown.getEventDateTime() > 0) {
            if(countdown.recurrence > 0) {
                countdown.setEventDate(CountdownUtil.getNextDate(countdown));
            }
        }
        secondAnim.animate("" + countdown.getSecondsLeft());
        minuteAnim.animate("" + countdown.getMinutesLeft());
        hourAnim.animate("" + countdown.getHoursLeft());
        dayAnim.animate("" + countdown.getDaysLeft());
    }

    /**
     * Saved state takes priority over the arguments. A saved id defaults to 0 when missing, and
     * colours default to 0 (meaning not known) in both sources.
     */
    private void initCountdownId(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            countdownId = savedInstanceState.getLong("countdown_id", 0);
            darkMutedColor = savedInstanceState.getInt("darkMutedColor", 0);
            mutedColor = savedInstanceState.getInt("mutedColor", 0);
        } else {
            countdownId = getArguments().getLong("countdown_id");
            darkMutedColor = getArguments().getInt("darkMutedColor", 0);
            mutedColor = getArguments().getInt("mutedColor", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same keys that newInstance uses are used here, so initCountdownId reads either
        // source the same way.
        outState.putLong("countdown_id", countdownId);
        outState.putInt("darkMutedColor", darkMutedColor);
        outState.putInt("mutedColor", mutedColor);
    }

    /**
     * Takes the id and any colours already known, so populateView can colour the screen before the
     * photo loads, and a non-zero dark muted colour also skips the palette.
     */
    public static final EventDetailsFragment newInstance(long countdownId, int darkMutedColor, int mutedColor) {
        EventDetailsFragment eventDetailsFragment = new EventDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("countdown_id", countdownId);
        bundle.putInt("darkMutedColor", darkMutedColor);
        bundle.putInt("mutedColor", mutedColor);
        eventDetailsFragment.setArguments(bundle);
        return eventDetailsFragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the login activity's result to the Facebook callback manager, which then calls
        // fbLoginCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After a login started from the FAB, the flag is cleared and the countdown is added and
     * joined. Otherwise the login came from the invite path, and the countdown is synced and then
     * shared through inviteCallback.
     */
    @Override
    public void userLoggedIn(User user) {
        if(addCountdownAfterLoggedIn) {
            addCountdownAfterLoggedIn = false;
            addExternalCountdown();
        }
        else
            syncCountdown((AppContext) getActivity().getApplication());
    }

    @Override
    public void eventsRetrieved(List<Countdown> countdowns) {

    }

    /**
     * If the countdown already has a URL, it is shared directly. Otherwise a registered user syncs
     * it first, an existing Facebook token leads to registration behind a non-cancellable dialog,
     * and with neither the sign-in layout is shown.
     */
    private class InviteHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(!TextUtils.isEmpty(countdown.getUrl())) {
                shareCountdown();
            } else {
                AppContext appContext = (AppContext) getActivity().getApplication();
                if(appContext.isUserRegistered()) {
                    syncCountdown(appContext);
                } else if(AccessToken.getCurrentAccessToken() != null) {
                    progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.preparing), true, false);
                    fbLoginCallback.registerUser(AccessToken.getCurrentAccessToken());
                } else {
                    signinLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Unlike the no-argument version, this one sends whether or not an event id exists and replies
     * through inviteCallback, which shares on success. A photo is attached only when hasPhoto is
     * set and a photo path exists.
     */
    private void syncCountdown(AppContext appContext) {
        MultipartBody.Part photoFile = null;
        if(hasPhoto && countdown.getPhotoPath() != null) {
            photoFile = CountdownUtil.getPhotoTypedFile(countdown, getContext());
        }
        countdown.setUserId(appContext.getLoggedInUserId());
        ServicesHandler.getCountdownService().addCountdown(countdown, photoFile).enqueue(inviteCallback);
        // This dialog can be cancelled by the user. inviteCallback dismisses it when the call
        // ends. It replaces the one shown while registering, which is closed first.
        if(progressDialog != null)
            progressDialog.dismiss();
        progressDialog = ProgressDialog.show(getActivity(), null, null, true, true);
    }

    /**
     * Resolves the photo URI to a file through the MediaStore DATA column of the first row. When
     * the query returns no cursor, it uses the URI's own path instead.
     */
    @NonNull
    private RequestBody getPhotoTypedFile() throws IOException {
        Uri uri = Uri.parse(countdown.getPhoto());
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        String selectedImagePath = "";

        if(cursor == null) {
            selectedImagePath = uri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            selectedImagePath = cursor.getString(idx);
        }
        RequestBody photoFile = RequestBody.
                create(MediaType.parse("image/*"), new File(selectedImagePath));
        Log.d("file length: ", photoFile.contentLength() + "");
        return photoFile;
    }

    private ProgressDialog progressDialog = null;

    /**
     * Sends both an HTML link and a plain-text version with the title and URL, so a receiving app
     * can use whichever form it supports.
     */
    private void shareCountdown() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, "Countdown with me : <a href='" + countdown.getUrl() + "'>" + countdown.getTitle() + "</a>");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Countdown with me : " + countdown.getTitle() + " " + countdown.getUrl());
        startActivity(Intent.createChooser(shareIntent, "Invite countdown"));
    }

    private boolean refreshViewFromUpdate = false;
    private RecyclerView.Adapter friendsAdapter = null;

    /**
     * Holds the name label and the round photo of one row in the friends list panel.
     */
    class FriendViewHolder extends RecyclerView.ViewHolder {
        TextView friendNameTextView;
        CircleImageView photo;
        public FriendViewHolder(View itemView) {
            super(itemView);
            friendNameTextView = (TextView) itemView.findViewById(R.id.friend_name);
            photo = (CircleImageView) itemView.findViewById(R.id.friend_photo);
        }
    }
}
