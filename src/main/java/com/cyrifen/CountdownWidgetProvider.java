/*
 * Renders home screen widgets for countdowns stored in CountdownDB. getCountdown resolves each
 * widget id to a countdown, through a preference mapping or a database lookup, and shows a
 * placeholder layout when none is found. updateAppWidgetCard fills a card layout with the title,
 * date and the days, hours and minutes left. For a photo it loads the image asynchronously and
 * pushes a second update when the image arrives. updateAppWidget instead draws ProgressWheel and
 * title views into bitmaps. onUpdate renders every id and schedules the next refresh, and the
 * custom ACTION_UPDATE broadcast refreshes the widgets of both this provider and
 * CountdownWidgetPhotoProvider.
 */
package com.cyrifen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cyrifen.happbit.AutoResizeTextView;
import com.cyrifen.main.EventDetailsActivity;
import com.cyrifen.objects.Countdown;
import com.cyrifen.objects.CountdownGroup;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CountdownWidgetProvider extends AppWidgetProvider {

  /**
   * These are the extra keys put on the intent that opens EventDetailsActivity from a card widget.
   */
  private static final String PARAM_COUNTDOWN_ID = "countdown_id";
  private static final String LOCAL = "local";
  private static final String MUTED_COLOR = "mutedColor";
  private static final String DARK_MUTED_COLOR = "darkMutedColor";

  /**
   * This is a custom broadcast action; onReceive treats it as a request to refresh all widgets of
   * both providers.
   */
  public static final String ACTION_UPDATE = "com.cyrifen.action.UPDATE";

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    super.onUpdate(context, appWidgetManager, appWidgetIds);
    // Every id gets the card layout, with titlePrefix passed as null.
    for (int i = 0; i < appWidgetIds.length; i++) {
      updateAppWidgetCard(context, appWidgetManager, appWidgetIds[i], null);
    }
    // It is called once per batch, so the ACTION_UPDATE path, which calls onUpdate twice,
    // schedules twice.
    CountdownUtil.scheduleWidgetUpdate(context);
  }

  /**
   * Builds the card widget for one id. The photo and no-photo layouts share the text fields set
   * further down. For a photo, Glide loads the bitmap asynchronously, and onResourceReady sends a
   * second full update with the bitmap and colours, which may arrive after the synchronous update
   * at the end. titlePrefix is never read.
   */
  static void updateAppWidgetCard(final Context context, final AppWidgetManager appWidgetManager,
      final int appWidgetId, String titlePrefix) {
    final Countdown countdown = getCountdown(context, appWidgetManager, appWidgetId);
    if (countdown != null) {
      final RemoteViews views;
      // As in updateAppWidget, an empty photo string gets the layout without a photo.
      if (!TextUtils.isEmpty(countdown.getPhoto())) {
        Uri uri = Uri.parse(countdown.getPhoto());
        views = new RemoteViews(context.getPackageName(), R.layout.countdown_widget_card_photo);
        Glide.with(context).load(uri)
            .asBitmap()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(new SimpleTarget<Bitmap>() {
              @Override
              public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                // A failed load is only logged, and no second update is sent, so the widget keeps
                // the photo layout without a bitmap. Glide may give no exception.
                if (e != null) {
                  e.printStackTrace();
                }
              }

              @Override
              public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                views.setImageViewBitmap(R.id.countdown_photo, resource);

                // The title background keeps the default colour only when darkMutedColor equals it
                // exactly; any other value is reused at alpha 180 of 255. For example, 0xFF336699
                // becomes 0xB4336699.
                int color = context.getResources().getColor(R.color.default_title_background);
                if (countdown.darkMutedColor != color) {
                  color = adjustAlpha(countdown.darkMutedColor, 180);
                }

                // mutedColor tints the three counter backgrounds, and the lines after it force
                // those backgrounds fully opaque.
                int bgColor = countdown.mutedColor;
                views.setInt(R.id.countdown_title, "setBackgroundColor", color);
                views.setInt(R.id.countdown_date, "setBackgroundColor", color);
                views.setInt(R.id.c1_background, "setColorFilter", bgColor);
                views.setInt(R.id.c1_background, "setImageAlpha", 255);
                views.setInt(R.id.c2_background, "setColorFilter", bgColor);
                views.setInt(R.id.c2_background, "setImageAlpha", 255);
                views.setInt(R.id.c3_background, "setColorFilter", bgColor);
                views.setInt(R.id.c3_background, "setImageAlpha", 255);

                // This update carries everything set on the shared views, so it replaces the
                // earlier update with a complete one.
                appWidgetManager.updateAppWidget(appWidgetId, views);
              }
            });

      } else {
        views = new RemoteViews(context.getPackageName(), R.layout.countdown_widget_card);
      }

      // categorize gets a one-element list, so get(0) takes the heading of the only group this
      // countdown falls into.
      List<Countdown> list = new ArrayList<Countdown>();
      list.add(countdown);
      Calendar cal = Calendar.getInstance();
      Calendar eventCal = Calendar.getInstance();
      eventCal.setTime(countdown.getEventDate());
      // the year is only shown for events outside the current year
      int dateFormat = (cal.get(Calendar.YEAR) == eventCal.get(Calendar.YEAR) ? DateUtils.FORMAT_NO_YEAR : 0);
      String dateString = DateUtils.formatDateTime(context, countdown.getEventDate().getTime(), DateUtils.FORMAT_ABBREV_ALL | dateFormat);
      // FORMAT_SHOW_TIME alone gives only the time. The date line becomes the abbreviated weekday
      // and a comma, then the date, " @ " and this time.
      String timeString = DateUtils.formatDateTime(context, countdown.getEventDate().getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME);
      String title = CountdownGroup.categorize(context, list).get(0).getTitle();

      views.setTextViewText(R.id.title, title);
      views.setTextViewText(R.id.countdown_date, DateFormat.format("EEE, ", countdown.getEventDate()).toString() + dateString + " @ " + timeString);
      views.setTextViewText(R.id.countdown_title, countdown.getTitle());
      // Days, hours and minutes fill the three counters, and the fourth counter container is
      // always hidden on this layout.
      views.setTextViewText(R.id.c1, String.valueOf(countdown.getDaysLeft()));
      views.setTextViewText(R.id.c2, String.valueOf(countdown.getHoursLeft()));
      views.setTextViewText(R.id.c3, String.valueOf(countdown.getMinutesLeft()));
      views.setViewVisibility(R.id.c4_container, View.GONE);
      // The event counts as passed only when its time is strictly earlier than now, so an exactly
      // equal time does not show the history marker.
      boolean passed = countdown.getEventDate().getTime() < System.currentTimeMillis();
      if (passed) {
        views.setViewVisibility(R.id.history, View.VISIBLE);
      } else {
        views.setViewVisibility(R.id.history, View.GONE);
      }

      final Intent intent = new Intent(context, EventDetailsActivity.class);
      intent.putExtra(PARAM_COUNTDOWN_ID, countdown.getId());
      intent.putExtra(DARK_MUTED_COLOR, countdown.darkMutedColor);
      intent.putExtra(MUTED_COLOR, countdown.mutedColor);
      intent.putExtra(LOCAL, countdown.local);
      // Intent equality ignores extras, so this data URI, which embeds the widget id, keeps each
      // widget's intent distinct even when two widgets show the same countdown.
      intent.setData(Uri.withAppendedPath(Uri.parse("myapp://widget/id/#togetituniqie" + appWidgetId),
          String.valueOf(appWidgetId)));

      // addParentStack puts EventDetailsActivity's declared parent activities under it, so the
      // opened task has a back stack.
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
      stackBuilder.addParentStack(EventDetailsActivity.class);
      stackBuilder.addNextIntent(intent);
      // The request code is the countdown id mod Integer.MAX_VALUE, cast to int. For example, id 5
      // gives 5, and id Integer.MAX_VALUE + 3 gives 3. With FLAG_UPDATE_CURRENT, a matching
      // pending intent is reused with the new extras.
      PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
          (int) (countdown.id % Integer.MAX_VALUE), PendingIntent.FLAG_UPDATE_CURRENT);

      views.setOnClickPendingIntent(R.id.card_view, resultPendingIntent);
      appWidgetManager.updateAppWidget(appWidgetId, views);

    }
  }

  /**
   * Keeps red, green and blue and replaces the alpha with the given one, which Color.argb
   * expects in the range 0 to 255; the original alpha is discarded.
   */
  static int adjustAlpha(int color, int alpha) {
    int red = Color.red(color);
    int green = Color.green(color);
    int blue = Color.blue(color);
    return Color.argb(alpha, red, green, blue);
  }

  /**
   * Draws the day and hour ProgressWheels and an auto-resizing title into bitmaps, because
   * RemoteViews cannot host custom views, and sets those bitmaps on image views. titlePrefix
   * is never read.
   */
  static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String titlePrefix) {
    final Countdown countdown = getCountdown(context, appWidgetManager, appWidgetId);

    if (countdown != null) {
      final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.countdown_widget_layout);

      // The attributes of the ProgressWheel element in the spinner layout are read, so the wheel
      // gets its XML styling without being inflated.
      AttributeSet ps = loadAttributeSet(context, null, R.layout.progress_spinner, "com.todddavies.components.progressbar.ProgressWheel");

      // Both wheels share one square size and the same LayoutParams.
      int width = context.getResources().getDimensionPixelSize(R.dimen.countdownSize);
      int height = context.getResources().getDimensionPixelSize(R.dimen.countdownSize);
      Bitmap dayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas dayCanvas = new Canvas(dayBitmap);

      Bitmap hourBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas hourCanvas = new Canvas(hourBitmap);

      ProgressWheel dayWheel = new ProgressWheel(context, ps);
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
      dayWheel.setLayoutParams(params);
      // The view is never attached, so layout() sets its bounds directly before draw renders it
      // into the off-screen canvas.
      dayWheel.layout(0, 0, width, height);
      dayWheel.type = ProgressWheel.TYPE.DAY;
      dayWheel.setProgress(countdown.getProgress(ProgressWheel.TYPE.DAY));
      dayWheel.setCountdown(countdown);
      dayWheel.setBarColor(context.getResources().getColor(R.color.dayBarColor));

      dayWheel.label = context.getString(R.string.day);
      dayWheel.draw(dayCanvas);

      views.setImageViewBitmap(R.id.countdownDay, dayBitmap);

      // The day attributes are passed in, so if the hour layout lacked the tag, the hour wheel
      // would reuse the day styling.
      ps = loadAttributeSet(context, ps, R.layout.hour_progress_spinner, "com.todddavies.components.progressbar.ProgressWheel");
      ProgressWheel hourWheel = new ProgressWheel(context, ps);
      hourWheel.setLayoutParams(params);
      hourWheel.layout(0, 0, width, height);
      hourWheel.type = ProgressWheel.TYPE.HOUR;
      hourWheel.setText(countdown.getText(ProgressWheel.TYPE.HOUR));
      hourWheel.setProgress(countdown.getProgress(ProgressWheel.TYPE.HOUR));
      hourWheel.label = context.getString(R.string.hour);
      hourWheel.setBarColor(context.getResources().getColor(R.color.hourBarColor));
      hourWheel.draw(hourCanvas);

      views.setImageViewBitmap(R.id.countdownHour, hourBitmap);

      LinearLayout layout = new LinearLayout(context);
      int titleHeight = context.getResources().getDimensionPixelSize(R.dimen.widgetTitleHeight);
      int titleWidth = context.getResources().getDimensionPixelSize(R.dimen.widgetTitleWidth);
      Bitmap titleBitmap = Bitmap.createBitmap(titleWidth, titleHeight, Bitmap.Config.ARGB_8888);
      Canvas titleCanvas = new Canvas(titleBitmap);
      ViewGroup.LayoutParams titleParams = new ViewGroup.LayoutParams(titleWidth, titleHeight);

      // The tag must equal the element name in the title layout exactly; if nothing matches,
      // titleAS stays null.
      AttributeSet titleAS = loadAttributeSet(context, null, R.layout.title, "com.cyrifen.happbit.AutoResizeTextView");

      AutoResizeTextView textView = new AutoResizeTextView(context, titleAS);
      textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));
      textView.setText(countdown.getTitle());
      textView.setLayoutParams(titleParams);
      textView.setTextColor(Color.WHITE);

      layout.addView(textView);
      // Raw pixel sizes are passed as measure specs, and with the mode bits zero they read as
      // UNSPECIFIED with that size; layout then fixes the bounds to the bitmap.
      layout.measure(titleCanvas.getWidth(), titleCanvas.getHeight());
      layout.layout(0, 0, titleCanvas.getWidth(), titleCanvas.getHeight());
      layout.draw(titleCanvas);

      views.setTextViewText(R.id.dateString, DateFormat.getDateFormat(context).format(countdown.getEventDate()));
      views.setImageViewBitmap(R.id.widgetTitle, titleBitmap);

      // As in the card path, an empty photo string is also skipped here.
      if (countdown.getPhoto() != null && countdown.getPhoto().length() > 0) {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true).build();

        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(defaultOptions).build();
        // init runs on every call, but ImageLoader keeps its first configuration and ignores later
        // init calls.
        ImageLoader.getInstance().init(imageLoaderConfiguration);
        ImageSize imageSize = new ImageSize(context.getResources().getDimensionPixelSize(R.dimen.countdownImageSize), context.getResources().getDimensionPixelSize(R.dimen.countdownImageSize));
        // Only completion is handled. It sets the background and sends the whole views again,
        // including the wheels and the title already set.
        ImageLoader.getInstance().loadImage(countdown.getPhoto(), imageSize, new SimpleImageLoadingListener() {
          @Override
          public void onLoadingStarted(String imageUri, View view) {
          }

          @Override
          public void onLoadingFailed(String imageUri, View view,
                                      FailReason failReason) {
          }

          @Override
          public void onLoadingComplete(String imageUri, View view,
                                        Bitmap loadedImage) {
            // The loaded bitmap sets the widget background, and the background view is made
            // visible in the same step.
            views.setImageViewBitmap(R.id.widgetBackground, loadedImage);
            views.setViewVisibility(R.id.widgetBackground, View.VISIBLE);
            appWidgetManager.updateAppWidget(appWidgetId, views);
          }

          @Override
          public void onLoadingCancelled(String imageUri, View view) {
          }
        });
      }

      Intent intent = new Intent(context, CountdownMainActivity.class);
      intent.putExtra(CountdownConstants.KEY_COUNTDOWN_ID, countdown.getId());

      // The click opens CountdownMainActivity with the countdown id as an extra. The widget id as
      // request code keeps each widget's pending intent, with its own extras, apart.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.countdownWidget, pendingIntent);

      // Instruct the widget manager to update the widget
      appWidgetManager.updateAppWidget(appWidgetId, views);
    }
  }

  /**
   * Finds the countdown for one widget. A non-zero APPWIDGET_<id> preference holds a countdown id
   * to load; a zero or missing value falls back to a lookup by widget id. For example, widget 7
   * with APPWIDGET_7 set to 12 loads countdown 12. When nothing is found, it shows the
   * widget_no_countdown layout itself, so callers need only return on null.
   */
  @Nullable
  private static Countdown getCountdown(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    CountdownDB db = new CountdownDB(context);
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    Long countdownId = sp.getLong("APPWIDGET_" + appWidgetId, 0);
    Countdown countdown;
    if (countdownId == 0) {
      countdown = db.findCountdownByWidgetId(appWidgetId);
    } else {
      countdown = db.findCountdownById(countdownId);
    }

    if (countdown == null) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_no_countdown);
      appWidgetManager.updateAppWidget(appWidgetId, views);
      return null;
    } else {
      return countdown;
    }
  }

  /**
   * Runs when the first instance of this provider is added, and starts the widget update schedule
   * and the alarm resetter.
   */
  @Override
  public void onEnabled(Context context) {
    Log.d("widget", "onEnabled");
    CountdownUtil.scheduleWidgetUpdate(context);
    CountdownUtil.scheduleAlarmResetter(context);
  }

  @Override
  public void onDisabled(Context context) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    // Both providers share the refresh: it is cleared only when neither has a widget left.
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CountdownWidgetProvider.class));
    int[] photoWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CountdownWidgetPhotoProvider.class));
    if (appWidgetIds.length + photoWidgetIds.length == 0) {
      Log.d("widget", "clear update");
      CountdownUtil.clearWidgetUpdate(context);
    }
  }


  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("widget", "onReceive: " + intent.getAction());
    // super routes the standard widget actions to onUpdate, onEnabled and the other callbacks
    // before the custom action is checked.
    super.onReceive(context, intent);
    if (ACTION_UPDATE.equals(intent.getAction())) {
      onUpdate(context);
    }
  }

  /**
   * Refreshes every widget of the receiving class, then every widget of
   * CountdownWidgetPhotoProvider. When the receiver is a CountdownWidgetPhotoProvider, getClass()
   * is that subclass, so its ids are rendered in both passes.
   */
  private void onUpdate(Context context) {
    Log.d("widget", "onUpdate");
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    ComponentName thisAppWidgetComponentName = new ComponentName(context.getPackageName(), getClass().getName());
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
    onUpdate(context, appWidgetManager, appWidgetIds);

    ComponentName secondAppWidgetComponentName = new ComponentName(context.getPackageName(), CountdownWidgetPhotoProvider.class.getName());
    appWidgetIds = appWidgetManager.getAppWidgetIds(secondAppWidgetComponentName);
    onUpdate(context, appWidgetManager, appWidgetIds);
  }

  /**
   * Steps through the layout's XML events until a start tag whose name equals tag, then returns an
   * attribute set over that element. If the tag never appears, the ps passed in is returned
   * unchanged.
   */
  public static AttributeSet loadAttributeSet(Context context, AttributeSet ps, int layout, String tag) {
    Resources r = context.getResources();
    XmlResourceParser parser = r.getLayout(layout);
    int eventType = 0;
    do {
      try {
        // A parse error is only logged; eventType keeps its last value, and the loop checks that
        // value again.
        eventType = parser.next();
      } catch (XmlPullParserException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (eventType == XmlPullParser.START_TAG) {
        if (parser.getName().equals(tag)) {
          // The attribute set reads from the parser's current position, so breaking here keeps the
          // parser on the matched element.
          ps = Xml.asAttributeSet(parser);
          break;
        }
      }
    } while (eventType != XmlPullParser.END_DOCUMENT);
    // A matched parser stays open, as the attribute set reads from it.
    if (eventType == XmlPullParser.END_DOCUMENT) {
      parser.close();
    }
    return ps;
  }
}
