/*
 * Edits an existing countdown or builds a new one, mirroring each user edit into a shared
 * Countdown object and a small widget preview. A positive countdown id loads a stored record and
 * switches to edit mode; otherwise a fresh Countdown is created. Date and time pickers, text
 * watchers, photo pickers and a location autocomplete each update that object and the hasChanged
 * flag, then call showDoneButton, which reveals the done button once a title and date exist.
 * Location typing is debounced through a Handler message that runs a Geocoder lookup and refills
 * the dropdown. Pressing done inserts or updates the record, schedules recurrence and
 * notification, and finishes the host activity.
 */
package com.cyrifen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyrifen.happbit.AutoScaleTextView;
import com.cyrifen.main.EventDetailsActivity;
import com.cyrifen.objects.Countdown;
import com.cyrifen.services.response.WebImage;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.FloatingActionButton;
import com.rey.material.widget.Spinner;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The configuration screen for the {@link CountdownWidgetProvider
 * CountdownWidgetProvider} AppWidget.
 */
@SuppressLint("SimpleDateFormat")
public class CountdownWidgetConfigureFragment extends Fragment
								   implements View.OnClickListener, TimePickerDialog.OnTimeSetListener, TextWatcher,
								   AsyncTaskSubscriber, AdapterView.OnItemClickListener, DatePickerDialog.OnDateChangedListener {

	private Toolbar toolbar;

    /**
     * Appended to TITLE_PREFIX to key the stored widget title in saveListener, and compared with
     * INVALID_APPWIDGET_ID in onCreateView.
     */
    private int mAppWidgetId;

	/**
	 * Created in onCreateView; receives delayed MESSAGE_TEXT_CHANGED messages so that only the
	 * last location text typed before a pause is geocoded.
	 */
	private Handler messageHandler;

	/**
	 * Last geocoder result, in the same order as the adapter entries because notifyResult adds one
	 * label per address in turn; onItemClick maps a dropdown position back to an Address through
	 * this.
	 */
	private List<Address> autoCompleteSuggestionAddresses;

	private ArrayAdapterNoFilter autoCompleteAdapter;

	/**
	 * Kept as Double.toString text of the chosen address; reset to null whenever a new suggestion
	 * list arrives.
	 */
	private String latitude;

	private String longitude;

	private View preview;

	private ProgressWheel previewDays;

	private ProgressWheel previewHours;
	
	/**
	 * Working event date; starts at the current moment and is rebuilt by onDateSet and updateTime.
	 */
	private Date eventDate = new Date();

	/**
	 * Set after the first date pick; until then, in create mode, updateTime only remembers hour
	 * and minute and leaves the countdown untouched.
	 */
	private boolean dateSet = false;
	
	private boolean fromWidget;
	
	private EditText notesText;
	
	private ImageView previewImage;
	
	/**
	 * Produces the weekday name followed by a comma and space, used as a prefix to the locale's
	 * short date on the date button.
	 */
	private SimpleDateFormat dateFormat;
	
	private AutoCompleteTextView locationInput;
	
	private Button dateButton;
	
	private Button timeButton;

	AutoScaleTextView widgetTitle;
	
	private EditText titleText;
	
	private FloatingActionButton doneButton;

	ImageView wallpaper;

	ImageView widgetImage;
	
	private DatePickerDialog dateDialog;

	private DialogFragment dateDialogFragment;

	private Spinner repeatSpinner;
	
	ImageButton addPhotoButton;
	
	private ImageButton searchImage;
	
	/**
	 * Shared model every listener writes to; loaded from the database in edit mode, otherwise a
	 * new empty Countdown.
	 */
	private Countdown countdown;
	
	/**
	 * Read from saved state or fragment arguments; a value above zero selects edit mode.
	 */
	private Long countdownId;
	
	/**
	 * Minimum characters before a location lookup; used both for the dropdown threshold and in
	 * onTextChanged.
	 */
	private static final int THRESHOLD = 5;
	
	/**
	 * Result code handed to the host activity by saveListener.
	 */
	private static final int RESULT_OK = android.app.Activity.RESULT_OK;

	/**
	 * Debounce delay in milliseconds before a location lookup runs.
	 */
	private static final int AUTOCOMPLETE_DELAY = 500;
	
	private static final int MESSAGE_TEXT_CHANGED = 0;

	/**
	 * Request code for the gallery picker; the image search activity uses WEB_IMAGE_REQUEST_CODE.
	 */
	private static final int SELECT_PHOTO = 2;

	/**
	 * Prefix for preference keys; widget id 7 gives the key "title_7".
	 */
	public static final String TITLE_PREFIX = "title_";

	/**
	 * Shared date picker builder; its positive action forwards year, month and day to onDateSet
	 * (with a null dialog) before letting the base class close the dialog.
	 */
	private DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {

		@Override
		public void onPositiveActionClicked(DialogFragment fragment) {

			DatePickerDialog dialog = (DatePickerDialog) this.mDialog;
			CountdownWidgetConfigureFragment.this.onDateSet(null, dialog.getYear(), dialog.getMonth(), dialog.getDay());

			super.onPositiveActionClicked(fragment);

		}

	};
	
	/**
	 * Created in onCreateView for edit mode, otherwise lazily by saveCountdown.
	 */
	CountdownDB countdownDB = null;
	
	private View.OnClickListener datePickerListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
		      
	      // The same builder is reused for every opening, so in edit mode the stored date (in
	      // milliseconds) is preselected each time.
	      builder.positiveAction("OK")
	      .negativeAction("CANCEL");

			if(editMode) {
				builder.date(countdown.getEventDate().getTime());
			}
			
			dateDialogFragment = DialogFragment.newInstance(builder);
			dateDialogFragment.show(getFragmentManager(), null);
			
		}
		
	};
	
	/**
	 * Last picked time of day, defaulting to midnight; onDateSet uses hour and minute when
	 * building a new date in create mode.
	 */
	private int hour = 0;
	
	private int minute = 0;
	
	/**
	 * Gates the insert on the create path; it starts true.
	 */
	private boolean saved = true;

	/**
	 * Dirty flag; showDoneButton only reveals the done button while this is true.
	 */
	private boolean hasChanged = false;
     
    private TextWatcher titleWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Compared before setTitle so the test is against the previous title; retyping the
			// stored title sets this back to false, and populateFields filling in the loaded title
			// does not mark the form changed.
			hasChanged = ! TextUtils.equals(s.toString(), countdown.getTitle());
			countdown.setTitle(s.toString());
			widgetTitle.setText(s.toString());
			widgetTitle.invalidate();
			showDoneButton();
		}
	};
	
	private TextWatcher notesWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Unlike the title watcher, this only ever raises the dirty flag and never clears it.
			if(! TextUtils.equals(s.toString(), countdown.getNotes() == null ? "" : countdown.getNotes())) {
				hasChanged = true;
				showDoneButton();
			}
			countdown.setNotes(s.toString());
		}
	};
	

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
    		@Nullable ViewGroup container,
    		@Nullable Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	View view = inflater.inflate(R.layout.countdown_widget_configure, null);

		toolbar = (Toolbar) view.findViewById(R.id.event_details_toolbar);

        // The fragment itself is passed as the subscriber. Lookups block on the network, so they
        // run on their own thread, which onDestroyView ends.
        HandlerThread geocoderThread = new HandlerThread("geocoder");
        geocoderThread.start();
        messageHandler = new MyMessageHandler(getActivity(), this, geocoderThread.getLooper());
        // Initialize autocomplete list
    	autoCompleteAdapter = new ArrayAdapterNoFilter(getActivity(), android.R.layout.simple_dropdown_item_1line);
    	// Adds in notifyResult then do not notify one by one; notifyResult calls
    	// notifyDataSetChanged once after clearing and refilling.
    	autoCompleteAdapter.setNotifyOnChange(false);
        locationInput = (AutoCompleteTextView) view.findViewById(R.id.locationInput);
        locationInput.setOnItemClickListener(this);
        locationInput.setThreshold(THRESHOLD);
        locationInput.setAdapter(autoCompleteAdapter);

    	mAppWidgetId = getActivity().getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    	fromWidget = getActivity().getIntent().getBooleanExtra("fromWidget", true);

    	// Saved state takes precedence over arguments, with 0 as the default, which means create
    	// mode.
    	if(savedInstanceState != null) {
    		countdownId = savedInstanceState.getLong("countdown_id", 0);
    	} else {
    		countdownId = getArguments().getLong("countdown_id");
    	}
    	if(countdownId != null && countdownId > 0) {
    		editMode = true;
    		toolbar.setTitle(getString(R.string.edit_title));
    	} else {
    		toolbar.setTitle(getString(R.string.new_countdown));
    	}

		if(fromWidget && mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID && !editMode) {
		}

		
    	// Day-of-week prefix for the date button
        dateFormat = new SimpleDateFormat("EEEE, ");
        
		titleText = (EditText) view.findViewById(R.id.title);
		// Attached before countdown is assigned; it only fires on later text changes.
		titleText.addTextChangedListener(titleWatcher);

		notesText = (EditText) view.findViewById(R.id.notes);
		notesText.addTextChangedListener(notesWatcher);
		
		previewImage = (ImageView) view.findViewById(R.id.preview);
		
		// setup date ui
        dateButton = (Button) view.findViewById(R.id.datePicker);
        dateButton.setOnClickListener(datePickerListener);

		timeButton = (Button) view.findViewById(R.id.timePicker);
		timeButton.setOnClickListener(this);

		previewDays = (ProgressWheel) view.findViewById(R.id.previewDay);
		previewDays.type = ProgressWheel.TYPE.DAY;
		previewDays.label = getString(R.string.day);
		previewHours = (ProgressWheel) view.findViewById(R.id.previewHour);
		previewHours.type = ProgressWheel.TYPE.HOUR;
		previewHours.label = getString(R.string.hour);
		wallpaper = (ImageView) view.findViewById(R.id.wallpaper);

		repeatSpinner = (Spinner) view.findViewById(R.id.repeat);
		
		addPhotoButton = (ImageButton) view.findViewById(R.id.addImage);
		addPhotoButton.setOnClickListener(this);

		searchImage = (ImageButton) view.findViewById(R.id.search_image);
		searchImage.setOnClickListener(this);

		deletePhotoButton = (ImageButton) view.findViewById(R.id.removeImage);
		deletePhotoButton.setOnClickListener(this);
		
		doneButton = (FloatingActionButton) view.findViewById(R.id.fab_done);
		doneButton.setOnClickListener(this);

		widgetTitle = (AutoScaleTextView) view.findViewById(R.id.widgetTitle);
	    widgetTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf"));
		widgetImage = (ImageView) view.findViewById(R.id.widgetBackground);
		

		// fill in the data fields
        if(editMode) {
        	countdownDB = new CountdownDB(getActivity());
        	countdown = countdownDB.findCountdownById(countdownId);
        	populateFields();
        } else {
        	countdown = new Countdown();
        }

        // Attached only after populateFields, so setting the stored location text does not mark
        // the form changed or clear stored coordinates.
        locationInput.addTextChangedListener(this);

        // Spinner positions index the recur_options array and are stored directly as
        // countdown.recurrence.
        repeatSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.row_spn, getResources().getStringArray(R.array.recur_options)));
        repeatSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

        	@Override
        	public void onItemSelected(Spinner parent, View view, int position, long id) {
        		// Selecting the value already stored is ignored, so restoring the selection does
        		// not mark the form dirty.
        		if(countdown.recurrence != position) {
        			countdown.recurrence = position;
        			hasChanged = true;
        			showDoneButton();
        		}
        	}
        });

        return view;
    }

    /**
     * Copies the stored countdown into the views; a positive calendarEventId locks the title
     * field. It also seeds hour and minute from the stored date so later picks keep that time.
     */
    private void populateFields() {
    	titleText.setText(countdown.getTitle());
    	if(countdown.calendarEventId > 0) {
    		titleText.setEnabled(false);
    	}

    	dateButton.setText(dateFormat.format(countdown.getEventDate()) + DateFormat.getDateFormat(getActivity()).format(countdown.getEventDate()));
		dateButton.setTextColor(getResources().getColor(R.color.textBlack));
	    timeButton.setText(DateFormat.getTimeFormat(getActivity()).format(countdown.getEventDate()));
		timeButton.setTextColor(getResources().getColor(R.color.textBlack));
	    locationInput.setText(countdown.getLocation());
	    notesText.setText(countdown.getNotes());
	    
        if(countdown.getPhoto() != null) {
        	deletePhotoButton.setVisibility(View.VISIBLE);
        }

	    Calendar c = Calendar.getInstance();
	    c.setTime(countdown.getEventDate());
	    hour = c.get(Calendar.HOUR_OF_DAY);
	    minute = c.get(Calendar.MINUTE);

	    repeatSpinner.setSelection(countdown.recurrence);
	    if(countdown.getPhoto() != null) {
	    	updatePreviewImage(countdown.getPhoto());
	    }
    }

    /**
     * Loads the image URI through Glide with full disk caching, then shows the preview, makes
     * tapping it reopen the gallery picker (see onClick) and hides the add button.
     */
    private void updatePreviewImage(String photo) {
		Glide.with(this)
				.load(Uri.parse(photo))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(previewImage);
		previewImage.setVisibility(View.VISIBLE);
    	previewImage.setOnClickListener(this);
    	addPhotoButton.setVisibility(View.GONE);
	}

	/**
	 * In edit mode the stored time of day is kept and the form is dirty only if the date really
	 * moved; in create mode the picked day is joined with hour and minute and always marks a
	 * change. Example: time 14:30 chosen first, then a day picked, gives that day at 14:30.
	 */
	public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
		
		if(editMode) {
			eventDate = populateTimePortion(year, month, day);
			hasChanged = ! eventDate.equals(countdown.getEventDate());
		} else {
			Calendar cal = new GregorianCalendar(year, month, day, hour, minute);
			eventDate = cal.getTime();
			hasChanged = true;
		}
		dateButton.setText(dateFormat.format(eventDate) + DateFormat.getDateFormat(getActivity()).format(eventDate));
		dateButton.setTextColor(getResources().getColor(R.color.textBlack));
		dateSet = true;
		countdown.setEventDate(eventDate);
		
		showDoneButton();
	}

	/**
	 * Only slides the button in when it is currently hidden; nothing here hides it again. With an
	 * empty title it stays hidden even if hasChanged is true.
	 */
	private void showDoneButton() {
		if(
				doneButton.getVisibility() == View.GONE &&
				countdown.getTitle() != null && 
				countdown.getTitle().length() > 0 && 
				countdown.getEventDate() != null && hasChanged) {

			doneButton.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_bottom));
			doneButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Calendar.set(year, month, day) changes only the date fields, so hour, minute, second and
	 * millisecond come from the stored date; a stored 09:15 moved to another day stays at 09:15.
	 */
	private Date populateTimePortion(int year, int month, int day) {
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(countdown.getEventDate());
		cal.set(year, month, day);
		
		return cal.getTime();
	}

	private ActionMode actionMode = null;

	ImageButton deletePhotoButton;
	
	boolean editMode = false;
	
    private View.OnClickListener saveListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = getActivity();

            // When the button is clicked, store the string locally
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // commit writes synchronously, so the title is stored before the widget update below
            // runs.
            prefs.putString(TITLE_PREFIX + mAppWidgetId, titleText.getText().toString());
            prefs.commit();

            // It is the responsibility of the configuration activity to update the app widget
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            CountdownWidgetProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId, TITLE_PREFIX);
            getActivity().setResult(RESULT_OK, resultValue);
            getActivity().finish();
        }
    };
	
	/**
	 * Starts the action bar only once, and only when a title and date are present.
	 */
	private void startActionMode() {
		if(actionMode == null && countdown.getTitle() != null && countdown.getTitle().length() > 0 && countdown.getEventDate() != null) {
			actionMode = toolbar.startActionMode(actionModeCallback);
		}
	}

	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
	return false;
        }

        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
        }
    
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {

            menu.add(R.string.discard);
            return true;
        }

        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            if(item.getItemId() == R.id.action_save) {
		if(editMode) {
		    countdownDB.updateCountdown(countdown);
		} else if(saved) {
		    saveCountdown(countdown);
		}
		getActivity().setResult(EventDetailsActivity.RESULT_UPDATED);
		getActivity().finish();
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_event_configure, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	return false;
        }

        // Save writes the record (update in edit mode, insert otherwise) and finishes with
        // RESULT_UPDATED.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if(item.getItemId() == R.id.action_save) {
		if(editMode) {
		    countdownDB.updateCountdown(countdown);
		} else if(saved) {
		    saveCountdown(countdown);
		}
		getActivity().setResult(EventDetailsActivity.RESULT_UPDATED);
		getActivity().finish();
            }
            return true;
        }

        // Closing the action bar also finishes the activity, so dismissing it leaves this screen.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            getActivity().finish();
        }
	};


	private void updatePreview() {
		WallpaperManager wm = WallpaperManager.getInstance(getActivity());
		// peekDrawable may return null; the current wallpaper image is then left as is.
		Drawable d = wm.peekDrawable(); 
		if(d != null) {
			wallpaper.setImageDrawable(d);
		}
		
		previewDays.setCountdown(countdown);
		previewDays.setProgress(countdown.getProgress(ProgressWheel.TYPE.DAY));
		previewHours.setCountdown(countdown);
		previewHours.setProgress(countdown.getProgress(ProgressWheel.TYPE.HOUR));
		preview.setVisibility(View.VISIBLE);
		preview.invalidate();
		previewDays.invalidate();
	}

	/**
	 * Dispatches on view identity; each branch handles one of the buttons registered in
	 * onCreateView.
	 */
	@Override
	@TargetApi(11)
	public void onClick(View v) {

		if(v == timeButton) {
			com.rey.material.app.TimePickerDialog.Builder builder = new com.rey.material.app.TimePickerDialog.Builder() {

				@Override
				public void onPositiveActionClicked(DialogFragment fragment) {

					com.rey.material.app.TimePickerDialog dialog = (com.rey.material.app.TimePickerDialog) fragment.getDialog();
					// The dialog's hour and minute go through updateTime, which decides whether
					// the countdown is updated yet.
					CountdownWidgetConfigureFragment.this.updateTime(dialog.getHour(), dialog.getMinute());

				    super.onPositiveActionClicked(fragment);
				}

			};

			builder.positiveAction("OK").negativeAction("CANCEL");

			// Edit mode preselects the stored time; create mode opens with the builder's defaults.
			if(editMode) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(countdown.getEventDate());

				builder.hour(cal.get(Calendar.HOUR_OF_DAY));
				builder.minute(cal.get(Calendar.MINUTE));

			}

			DialogFragment fragment = DialogFragment.newInstance(builder);
			fragment.show(getFragmentManager(), null);

		} else if(v == addPhotoButton || v == previewImage) {

			// The chosen image comes back in onActivityResult under SELECT_PHOTO.
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, SELECT_PHOTO);

		} else if(v == searchImage) {
			Intent intent = new Intent(
					getContext(),
					ImageSearchMainActivity.class);
			// The title is passed only when non-empty; the result returns under WEB_IMAGE_REQUEST_CODE.
			if (! TextUtils.isEmpty(titleText.getText().toString())) {
				intent.putExtra("title", titleText.getText().toString());
			}
			startActivityForResult(intent, CountdownWidgetConfigure.WEB_IMAGE_REQUEST_CODE);

		} else if(v == deletePhotoButton) {
			// Removing a photo counts as a change only if one was set; path, URL and the derived
			// colours are all cleared.
			if (countdown.getPhoto() != null) {
				hasChanged = true;
				showDoneButton();
			}
			countdown.setPhotoPath(null);
			countdown.setPhotoUrl(null);
			countdown.mutedColor = 0;
			countdown.darkMutedColor = 0;
			addPhotoButton.setVisibility(View.VISIBLE);
			deletePhotoButton.setVisibility(View.GONE);
			widgetImage.setImageBitmap(null);
			previewImage.setVisibility(View.GONE);
		} else if(v == doneButton) {
			// Edit mode bumps the version before updating; create mode inserts through
			// saveCountdown.
			if (editMode) {
				countdown.incrementVersion();
				countdownDB.updateCountdown(countdown);
			} else {
                if (saved) {
                    saveCountdown(countdown);
                }
			}
			// Recurrence is scheduled only for a nonzero spinner position; the notification is
			// scheduled in every case.
			if(countdown.recurrence > 0) {
				CountdownUtil.scheduleRecurrence(getActivity(), countdown);
			}

			CountdownUtil.scheduleNotification(getActivity(), countdown);
			
			if(fromWidget && mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				countdownDB.updateWidgetId(countdown.getId(), mAppWidgetId);
				saveListener.onClick(v);
				return;
			}
            getActivity().setResult(EventDetailsActivity.RESULT_UPDATED);
            getActivity().finish();
		}


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// resultCode is not consulted; each branch proceeds only when the returned intent (and,
		// for photos, its data URI) is non-null.
		switch(requestCode) {
		case SELECT_PHOTO:
			if(intent != null && intent.getData() != null) {
				Uri selectedImage = intent.getData();
				if (! TextUtils.equals(countdown.getPhoto(), selectedImage.toString())) {
					hasChanged = true;
					showDoneButton();
				}
				// The URI string is stored as the photo path, replacing any earlier path.
				countdown.setPhotoPath(selectedImage.toString());

				deletePhotoButton.setVisibility(View.VISIBLE);

				updatePreviewImage(countdown.getPhoto());

			}
			break;
			case CountdownWidgetConfigure.WEB_IMAGE_REQUEST_CODE:
				if (intent != null) {
					WebImage webImage = (WebImage) intent.getSerializableExtra("image");

					if (! TextUtils.equals(countdown.getPhoto(), webImage.getWebformatURL())) {
						hasChanged = true;
						showDoneButton();
					}
					// The web-format URL is stored on the countdown, while the smaller preview URL
					// is what gets displayed.
					countdown.setPhotoUrl(webImage.getWebformatURL());

					deletePhotoButton.setVisibility(View.VISIBLE);
                    updatePreviewImage(webImage.getPreviewURL());
				}

				break;
		}

	}

	/**
	 * Edit mode starts from the stored date, create mode from the working eventDate, and only hour
	 * and minute are replaced. Before a date is picked in create mode, the time is just remembered
	 * for onDateSet.
	 */
	public void updateTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;

		Calendar calendar = Calendar.getInstance();
		if(editMode) {
			calendar.setTime(this.countdown.getEventDate());
		} else {
			calendar.setTime(this.eventDate);
		}
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		eventDate = calendar.getTime();
		timeButton.setText(DateFormat.getTimeFormat(getActivity()).format(eventDate));
		timeButton.setTextColor(getResources().getColor(R.color.textBlack));
		
		if(dateSet || editMode) {
			// Dirty only if the combined date differs from the one already on the countdown.
			hasChanged = ! countdown.getEventDate().equals(eventDate);
			countdown.setEventDate(eventDate);
			showDoneButton();
		} // else don't update the countdown object, wait for next pick of the date

	}

	@Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
		updateTime(hourOfDay, minute);
    }
	
	/**
	 * The id returned by insertCountdown is copied into chordId as text and into the id, then a
	 * second update stores both; id 42 gives chordId "42".
	 */
	private void saveCountdown(Countdown countdown) {
		if(countdownDB == null) {
			countdownDB = new CountdownDB(getActivity());
		}

		long id = countdownDB.insertCountdown(countdown);
		countdown.chordId = String.valueOf(id);
		countdown.setId(id);
		countdownDB.updateCountdown(countdown);
	}
	
	/**
	 * Updates the location autocomplete list with the fetched geocoder results
	 * 
	 * @param suggestions Addresses matching the entered location text
	 */
	private void notifyResult(List<Address> suggestions) {
			// Old coordinates are dropped because a new list means the earlier selection no longer
			// applies.
			autoCompleteSuggestionAddresses = suggestions;
			longitude = null;
			latitude = null;

			autoCompleteAdapter.clear();
			for(Address address : suggestions) {
				autoCompleteAdapter.add(addressString(address));
			}
			autoCompleteAdapter.notifyDataSetChanged();				
	}
	
	private String addressString(Address address) {
		StringBuilder sb = new StringBuilder();
		int maxLines = address.getMaxAddressLineIndex();
		for(int i = 0; i <= maxLines; i++) {
			if(i > 0) {
				sb.append(", ");
			}
			sb.append(address.getAddressLine(i));
		}
		
		return sb.toString();
	}
	
	/**
	 * Only logs; date changes are applied through the builder's positive action instead.
	 */
	@Override
	public void onDateChanged(int year, int month, int dayOfMonth,
			int hourOfDay, int minute, int second) {
		Log.d("d", "date changed");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("countdown_id", countdownId);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		messageHandler.getLooper().quit();
	}

	/**
	 * Runs the location lookup when a debounced text message arrives, asking the Geocoder for at
	 * most 10 matches, and shows the matches on the main thread.
	 */
	private class MyMessageHandler extends Handler {

		private Context context;
		private AsyncTaskSubscriber subscriber;
		
		public MyMessageHandler(Context context, AsyncTaskSubscriber subscriber, Looper looper) {
			super(looper);
			this.context = context;
			this.subscriber = subscriber;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_TEXT_CHANGED:
				String enteredText = (String) msg.obj;
				try{
					Geocoder geocoder = new Geocoder(context);
					final List<Address> response = geocoder.getFromLocationName(enteredText, 10);
					// The geocoder may answer null when it has no match or no backend.
					if(response != null) {
						locationInput.post(new Runnable() {
							@Override
							public void run() {
								notifyResult(response);
							}
						});
					}
				}catch (IOException ex) {
					Log.e(CountdownWidgetConfigure.class.getName(), "Failed to get autocomplete suggestions", ex);
				}
			}
		}
	}
	
	/**
	 * Stores the id in the arguments, which onCreateView reads when there is no saved state; an id
	 * of 0 or less means create mode.
	 */
	public static CountdownWidgetConfigureFragment newInstance(long countdownId) {
		CountdownWidgetConfigureFragment fragment = new CountdownWidgetConfigureFragment();
		
		Bundle args = new Bundle();
		args.putLong("countdown_id", countdownId);
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Cancelling any pending lookup on every keystroke makes only the text left after a 500 ms
		// pause reach the geocoder; typing seven letters quickly causes a single lookup.
		messageHandler.removeMessages(MESSAGE_TEXT_CHANGED);	
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String value = s.toString();
		// Text of at least THRESHOLD characters schedules a lookup; shorter text empties the
		// suggestion adapter.
		if(! "".equals(value) && value.length() >= THRESHOLD) {
			Message msg = Message.obtain(messageHandler, MESSAGE_TEXT_CHANGED, s.toString());
			messageHandler.sendMessageDelayed(msg, AUTOCOMPLETE_DELAY);
		} else {
			autoCompleteAdapter.clear();
		}
	}
	@Override
	public void afterTextChanged(Editable s) {

		// Any change to the location text drops the stored coordinates; only onItemClick sets them
		// again.
		if (s != null && ! s.toString().equals(countdown.getLocation())) {
			countdown.setLocation(s.toString());
			hasChanged = true;
			countdown.longitude = countdown.latitude = null;
			showDoneButton();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The bound check keeps a click from reading past the stored address list; the adapter's
		// label becomes the stored location.
		if(position < autoCompleteSuggestionAddresses.size()) {
			Address selected = autoCompleteSuggestionAddresses.get(position);
			latitude = Double.toString(selected.getLatitude());
			longitude = Double.toString(selected.getLongitude());
			
			countdown.setLocation(autoCompleteAdapter.getItem(position));
			countdown.longitude = longitude;
			countdown.latitude = latitude;
		}
	}


	/**
	 * Returns true when it handles the back press itself: if the done button is visible the user
	 * is asked whether to discard (finish) or keep editing (dismiss). Otherwise false leaves back
	 * handling to the caller.
	 */
	public boolean onBackPressed() {
		if (doneButton.getVisibility() == View.VISIBLE) {

			final Dialog dialog = new SimpleDialog.Builder()
					.message(getString(R.string.discard_warning))
					.title(getString(R.string.cancel))
					.positiveAction(getString(R.string.keep_editing))
					.negativeAction(getString(R.string.discard))
					.build(getActivity());

			dialog.negativeActionClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CountdownWidgetConfigureFragment.this.getActivity().finish();
				}
			}).positiveActionClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			}).show();
			return true;
		} else {
			return false;
		}
	}
	
}
