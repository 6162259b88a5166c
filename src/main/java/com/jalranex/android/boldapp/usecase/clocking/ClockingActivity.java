/*
 * Shows one day's clockings and the user's schedule, and lets the user record a new clocking
 * tagged with the device location. Data is loaded by intent services, and their results come back
 * as EventBus events, handled on the main thread while the activity is registered between onResume
 * and onPause. To record a clocking, the floating action button checks permission and GPS, starts
 * fused location updates and loads the clocking options. The options open a dialog, whose choice
 * goes to a send service, and the send result reloads the list. The pending and asking flags carry
 * an unfinished clocking across the permission prompt and a trip to the system location settings,
 * while cached schedule, saved options and offline clockings stand in when the network is
 * unreachable.
 */
package com.jalranex.android.boldapp.usecase.clocking;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.base.BaseDrawerActivity;
import com.jalranex.android.boldapp.base.bean.OfflineClocking;
import com.jalranex.android.boldapp.base.customview.DividerItemDecoration;
import com.jalranex.android.boldapp.base.customview.ErrorMessage;
import com.jalranex.android.boldapp.base.dialog.DatePickerDialogFragment;
import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.usecase.clocking.adapter.ClockingsAdapter;
import com.jalranex.android.boldapp.usecase.clocking.dialog.AddNewClockingDialogFragment;
import com.jalranex.android.boldapp.usecase.clocking.event.IsMenuOptionsEvent;
import com.jalranex.android.boldapp.usecase.clocking.event.LoadAvailableClockingOptionsEvent;
import com.jalranex.android.boldapp.usecase.clocking.event.LoadClockingsEvent;
import com.jalranex.android.boldapp.usecase.clocking.event.LoadScheduleEvent;
import com.jalranex.android.boldapp.usecase.clocking.event.SendNewClockingEvent;
import com.jalranex.android.boldapp.usecase.clocking.task.LoadAvailableClockingOptionsIntentService;
import com.jalranex.android.boldapp.usecase.clocking.task.LoadClockingsIntentService;
import com.jalranex.android.boldapp.usecase.clocking.task.LoadScheduleIntentService;
import com.jalranex.android.boldapp.usecase.clocking.task.SendNewClockingIntentService;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.LoadingIconUtil;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.clockings.Clocking;
import com.jalranex.boldapp.api.bean.clockings.ClockingList;
import com.jalranex.boldapp.api.bean.clockings.ClockingOption;
import com.jalranex.boldapp.api.bean.clockings.ClockingOptionList;
import com.jalranex.boldapp.api.bean.clockings.Schedule;
import com.jalranex.boldapp.api.util.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Implements the date picker and add-clocking dialog listeners, so their answers arrive as
 * onDateSet, onClockingAdded and onClockingDialogDismissed.
 */
public class ClockingActivity extends BaseDrawerActivity implements NavigationView.OnNavigationItemSelectedListener,
        DatePickerDialogFragment.DatePickerDialogListener, AddNewClockingDialogFragment.AddNewClockingDialogListener {

    public static final String KEY_COMING_FROM_MENU = "comingFromMenu";
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the fine location prompt.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * Passed to the system settings dialog started when the location settings check reports that a
     * resolution is required.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;


    /**
     * Updates are requested about once per second and accepted no faster than every half second,
     * so lastLocation stays fresh while the clocking dialog is open.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500;


    private TextView clockingsDate;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private DateTime selectedDate;
    /**
     * Each load flag is cleared before its service is launched and set when its event arrives, and
     * the loading icon stops only once both are true.
     */
    private boolean isClockingsLoaded = false;
    private boolean isScheduleLoaded = false;
    /**
     * True when a clocking was asked for but had to wait for the permission prompt or the GPS
     * dialog, and cleared by launchAddNewClockingDialogFragment once the options load starts.
     */
    private boolean isClockingPending = false;
    private TextView scheduleTitle;
    private TextView scheduleText;
    private TextView scheduleDetailedInfo;
    private ProgressBar progressBar;
    private View rootView;
    private TextView tvRequestPermission;
    private Button butRequestPermission;
    private ImageView butNext, butPrevious;
    private ClockingOptionList clockingOptionList;
    private Toolbar toolbar;
    /**
     * Set while the enable-GPS dialog is on screen, so an onResume arriving meanwhile does not
     * start the clocking behind it.
     */
    private boolean isAskingToEnableGPS = false;

    // Location Objects.
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Most recent fix from the location callback; it stays null until the first update arrives,
     * and a clocking sent before then carries zero coordinates.
     */
    private Location lastLocation;
    private LocationRequest mLocationRequest;
    private SettingsClient mSettingsClient;
    private LocationCallback mLocationCallback;
    private LocationSettingsRequest mLocationSettingsRequest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is attached before super.onCreate, so the view tree already exists when the
        // base drawer activity's onCreate runs.
        setContentView(R.layout.activity_clockings);
        super.onCreate(savedInstanceState);

        new Tracker().trackContentView(this, "Clockings");
        clockingsDate = findViewById(R.id.clockings_title);
        recyclerView = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.empty_view);
        scheduleTitle = findViewById(R.id.schedule_title);
        scheduleText = findViewById(R.id.schedule_text);
        scheduleDetailedInfo = findViewById(R.id.schedule_detailed_info);
        progressBar = findViewById(R.id.progressBar);
        rootView = findViewById(R.id.drawer_layout);
        tvRequestPermission = findViewById(R.id.tv_request_permission);
        butRequestPermission = findViewById(R.id.but_request_permission);
        butNext = findViewById(R.id.but_next);
        butPrevious = findViewById(R.id.but_previous);

        // Runs after butNext and butPrevious are found, since it sets their icons and click
        // listeners.
        setUpNextAndPreviousButtons();
        if (Flavors.isMultiURLEnabled()) {
            // In the multi-URL flavor the button takes the configured secondary color.
            butRequestPermission.setBackgroundColor(ConfigurationProvider.getSecondaryColor(this));
        }

        // RecyclerView setup.
        DividerItemDecoration itemDecorator = new DividerItemDecoration(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        setupRecyclerView(itemDecorator, layoutManager);

        // Need to request this permission because we need them to Add a Clocking.
        if (isLocationPermissionGranted()) {
            // The hint and its button stay visible only while the fine location permission is
            // missing.
            hideRequestPermissionText();
        } else {
            showRequestPermissionText();
        }

        // Clients, callback and requests are built once here; updates only start when a clocking
        // is requested, and they stop in onPause.
        initializeLocation();

        // In Change Date Layout.
        findViewById(R.id.ll_clocking_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked day comes back through onDateSet.
                DatePickerDialogFragment.launch(getSupportFragmentManager());
            }
        });

        //Floating action button.
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //User want to make a Clocking.
                LoadingIconUtil.startLoading(ClockingActivity.this);

                if (isLocationPermissionGranted()) {
                    // With permission granted but GPS off, the enable-GPS dialog shows and the
                    // clocking waits as pending; with GPS on, updates start and the options load
                    // at once.
                    if (isGPSLocationDisabled()) {
                        askToEnableLocation();
                        isClockingPending = true;

                    } else {
                        startLocationUpdates();
                        launchAddNewClockingDialogFragment();
                    }

                } else if (!isLocationPermissionGranted()) {
                    // Marked pending so the clocking goes on after the answer: in
                    // onRequestPermissionsResult when denied, or in onResume when granted.
                    isClockingPending = true;
                    // Permission was not granted
                    requestPermissions();

                }
            }
        });

        // Sets up the toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle();

        // Sets up the drawer (if needed)
        if (Flavors.isMultiURLEnabled()) {
            if (isMainScreen()) {
                setupDrawer(toolbar, navigationView);
            }
            scheduleDetailedInfo = findViewById(R.id.schedule_detailed_info);
            if (scheduleDetailedInfo != null) {
                scheduleDetailedInfo.setTextColor(ConfigurationProvider.getSecondaryColor(this));
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Registration lasts until onPause, so events posted while the activity is paused are not
        // delivered here.
        EventBus.getDefault().register(this);
        navigationView.getMenu().findItem(R.id.nav_clockings).setChecked(true);


        // Each resume resets the selected day to today and reloads both the schedule and today's
        // clockings.
        loadScheduleAndClockings();

        // Resume a clocking that was waiting for the permission or the GPS settings.
        if (isClockingPending && !isAskingToEnableGPS) {
            startLocationUpdates();
            launchAddNewClockingDialogFragment();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // Stops the fused updates so the callback does not keep running while the screen is in the
        // background.
        stopLocationUpdates();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only the fine location prompt is handled; other request codes do nothing here.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result array skips both branches but still reloads the schedule below.
            if (grantResults.length > 0) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hideRequestPermissionText();

                    // A granted permission still needs GPS on, so otherwise the enable-GPS dialog
                    // appears and the clocking stays pending behind it.
                    if (isGPSLocationDisabled()) {
                        askToEnableLocation();
                    } else {
                        startLocationUpdates();
                    }

                } else {
                    showRequestPermissionText();
                    //Si no aprobo el permiso.
                    if (isClockingPending) {
                        // A denied permission still lets the user clock: the options load now and,
                        // with no location updates running, the clocking is sent with zero
                        // coordinates.
                        launchAddNewClockingDialogFragment();
                    }
                }
            }
            // The schedule is reloaded after every answer to the prompt. Only its flag is cleared,
            // so the icon stops as soon as the schedule arrives if the clockings are already
            // loaded.
            LoadingIconUtil.startLoading(this);
            isScheduleLoaded = false;
            LoadScheduleIntentService.launchService(this);
        }
    }


    private boolean isGPSLocationDisabled() {

        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider counts, so a device with just network location enabled is treated
        // as disabled.
        return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    // Dialog box para ver si quiere en encender GPS
    private void askToEnableLocation() {

        // Set before the dialog shows so that an onResume following the permission prompt does not
        // start the clocking under it.
        isAskingToEnableGPS = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.enable_gps_location)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The pending flag stays true, so when the user comes back from the
                        // settings screen onResume resumes the clocking.
                        isAskingToEnableGPS = false;
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);

                    }

                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        isAskingToEnableGPS = false;

                        // Cancelling goes on without GPS: the options load now and the pending
                        // flag is cleared.
                        launchAddNewClockingDialogFragment();
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }


    // Loads the clocking options; the dialog is shown once they arrive.
    private void launchAddNewClockingDialogFragment() {


        DateTime date = new DateTime();
        // The current time is passed as text. A clocking at 14:30 gives a string ending in "-
        // 14:30", with the day number, full month name and year before it.
        LoadAvailableClockingOptionsIntentService.launchService(this, date.toString("d MMMMM yyyy - HH:mm"));
        // Clearing here stops a later onResume from loading the options a second time for the same
        // request.
        isClockingPending = false;
    }


    private void loadScheduleAndClockings() {

        //Load the schedule and the clockings.
        LoadingIconUtil.startLoading(this);
        // Both flags are cleared together, so the icon keeps running until the schedule and the
        // clockings have both arrived.
        isScheduleLoaded = false;
        isClockingsLoaded = false;
        LoadScheduleIntentService.launchService(this);
        // selectedDate is first set here, in onResume, before the user can press next or previous.
        selectedDate = new DateTime();
        LoadClockingsIntentService.launchService(this, selectedDate);

    }


    private boolean isAllDataLoaded() {
        // If the schedule has arrived but the clockings are still loading, this gives false and
        // the icon keeps spinning.
        return isScheduleLoaded && isClockingsLoaded;
    }


    private void setupRecyclerView(DividerItemDecoration itemDecorator, LinearLayoutManager layoutManager) {

        // The list's own size does not depend on its items, so adapter changes do not resize the
        // view.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(itemDecorator);

    }


    @Override
    public void onDateSet(Calendar calendar) {

        // The calendar's instant becomes the new selected day; only the clockings reload, and the
        // schedule stays as shown.
        selectedDate = new DateTime(calendar.getTime());
        updateClockings();
    }


    private void updateClockings() {

        // Only the clockings flag is cleared, so the icon stops when this single load returns,
        // provided the schedule is already in.
        LoadingIconUtil.startLoading(this);
        isClockingsLoaded = false;
        LoadClockingsIntentService.launchService(this, selectedDate);
    }


    private void hideRequestPermissionText() {

        tvRequestPermission.setVisibility(View.GONE);
        butRequestPermission.setVisibility(View.GONE);
    }


    private void showRequestPermissionText() {
        tvRequestPermission.setVisibility(View.VISIBLE);
        butRequestPermission.setVisibility(View.VISIBLE);
        // A new listener is set each time the hint appears. A tap asks the system for fine
        // location directly, with no rationale step, and the answer arrives in
        // onRequestPermissionsResult.
        butRequestPermission.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(ClockingActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_PERMISSIONS_REQUEST_CODE);
            }
        });
    }


    private void setUpNextAndPreviousButtons() {

        // Both arrows are tinted with the primary color first, and the multi-URL flavor then
        // overwrites that tint with the secondary color.
        Drawable right = getResources().getDrawable(R.drawable.arrow_right);
        right.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
        Drawable left = getResources().getDrawable(R.drawable.arrow_left);
        left.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_IN);

        if (Flavors.isMultiURLEnabled()) {
            right.setColorFilter(ConfigurationProvider.getSecondaryColor(this), PorterDuff.Mode.SRC_IN);
            left.setColorFilter(ConfigurationProvider.getSecondaryColor(this), PorterDuff.Mode.SRC_IN);
        }

        butNext.setImageDrawable(right);
        butPrevious.setImageDrawable(left);

        butNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Moves one day forward from the shown day, so today becomes tomorrow, and reloads
                // only that day's clockings.
                selectedDate = selectedDate.plusDays(1);
                updateClockings();
            }
        });

        butPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves one day back and reloads only that day's clockings.
                selectedDate = selectedDate.minusDays(1);
                updateClockings();
            }
        });
    }


    private boolean isLocationPermissionGranted() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    private void requestPermissions() {

        // True when the user denied the permission before without choosing never to be asked
        // again.
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            // When a rationale is due the system prompt is not shown. The hint and its button
            // appear, and the clocking goes on at once without location.
            showRequestPermissionText();
            launchAddNewClockingDialogFragment();

        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(ClockingActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }



    private void initializeLocation() {

        // The settings client checks device location settings before each start of updates.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);

        // The settings request is built from mLocationRequest, so createLocationRequest must run
        // before buildLocationSettingsRequest.
        createLocationCallback();

        createLocationRequest();
        buildLocationSettingsRequest();

    }


    private void startLocationUpdates() {

        // The settings check runs on every start, and both listeners are tied to this activity, so
        // they are dropped when it stops.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                        // Request continuous location updates
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The failure is cast to ApiException, and status codes other than the two
                        // handled below are ignored.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                                try {

                                    // ask the user to change the location settings
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // Opens the system dialog for changing location settings,
                                    // tagged with REQUEST_CHECK_SETTINGS.
                                    rae.startResolutionForResult(ClockingActivity.this, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    // report if the resolution intent can't be sent
                                    FirebaseCrashlytics.getInstance().recordException(sie);
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // The settings cannot be changed from here, so the user only gets
                                // a toast; the clocking dialog still opens and may send zero
                                // coordinates.
                                Toast.makeText(ClockingActivity.this, R.string.permission_location_error, Toast.LENGTH_LONG).show();
                                break;
                        }

                    }
                });
    }



    private void stopLocationUpdates() {
        // Runs from every onPause, including sessions where updates were never started.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);

    }

    // builds the LocationSettingsRequest.
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // The check covers only the single high-accuracy request built by createLocationRequest.
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    // Location request.
    // called from initializeLocation() //
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        //interval rate on Which locations is Specified.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        //Fastest rate of location Updates
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // High accuracy is requested, in line with the GPS check made before each clocking.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    /// Exactly here you get the location.
    /// called from initializeLocation()
    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // Only the newest fix in each batch is kept, replacing the previous one.
                lastLocation = locationResult.getLastLocation();
            }
        };
    }


    /**
     * Returns null until the first location update arrives.
     */
    public Location getLastKnownLocation() {
        return lastLocation;
    }


    private void setExchangesItemMenuVisibility() {
        // Visibility follows the stored interchange preference each time a successful menu options
        // event arrives.
        if (PrefsManager.getShowInterchanges(this)) {
            navigationView.getMenu().findItem(R.id.nav_exchanges).setVisible(true);

        } else {
            navigationView.getMenu().findItem(R.id.nav_exchanges).setVisible(false);
        }
    }



    private void launchAddClockingDialog() {

        // Stops the icon started by the clocking button whether or not the dialog then opens.
        LoadingIconUtil.stopLoading(this);  ///Stop the loading ICON.
        // A null list, for example when nothing was saved for offline use, leaves the dialog
        // closed.
        if (clockingOptionList != null) {
            AddNewClockingDialogFragment.launch(getSupportFragmentManager(), clockingOptionList);
        }
    }



    // Metodo del dialogo Registro//
    @Override
    public void onClockingAdded(ClockingOption clockingOption) {
        // launch service to send the clocking.

        LoadingIconUtil.startLoading(this);
        Location location = getLastKnownLocation();

        // A null option is sent as clocking type 0.
        int clockingType = clockingOption != null ? clockingOption.getId() : 0;

        //Coords
        double longitude = 0;
        double latitude = 0;
        float accuracy = 0;

        // Without a fix, latitude, longitude and accuracy all stay 0.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
        }
        // The timestamp uses the ISO date-time format with milliseconds and zone offset, so its
        // time part looks like "14:30:05.123" followed by the offset.
        SendNewClockingIntentService.launchService(this, "AndroidApp", latitude, longitude, accuracy, "", clockingType,
                false, new DateTime(System.currentTimeMillis()).toString(ISODateTimeFormat.dateTime()));
    }

    @Override
    public void onClockingDialogDismissed() {

        // Cleared so the next clocking works from freshly loaded or re-read options.
        clockingOptionList = null;
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IsMenuOptionsEvent isMenuOptionsEvent) {

        // Only a successful result is applied; other codes leave the preferences and the menu
        // unchanged.
        if (isMenuOptionsEvent.code == 0) {

            PrefsManager.setMobileClockingEnabled(this, isMenuOptionsEvent.isEnabledClockings);
            PrefsManager.setExchangesEnabled(this, isMenuOptionsEvent.isEnabledExchanges);
            PrefsManager.setMenuOptionsEnabledUpdated(this);
            // The clockings item is shown exactly when mobile clocking is enabled in the
            // just-saved preferences.
            navigationView.getMenu().findItem(R.id.nav_clockings).setVisible(PrefsManager.isMobileClockingEnabled(this));
            setExchangesItemMenuVisibility();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadScheduleEvent loadScheduleEvent) {
        // The flag is set before the code is checked, so a failed load still lets the icon stop.
        isScheduleLoaded = true;
        if (isAllDataLoaded()) {
            LoadingIconUtil.stopLoading(this);
        }

        if (loadScheduleEvent.code == 0) {

            Schedule schedule = loadScheduleEvent.schedule;

            // A successful schedule is stamped and cached so that a later code 9 result can
            // repaint it.
            PrefsManager.setScheduleUpdated(this);
            ScheduleCache.saveSchedule(schedule);
            paintScheduleInfo(schedule);
        } else if (loadScheduleEvent.code == 3) {

            ErrorMessage.show(this, rootView, ErrorMessage.NO_INTERNET);
        } else if (loadScheduleEvent.code == 1) {

            ErrorMessage.show(this, rootView, ErrorMessage.WRONG_CREDENTIALS);
        } else if (loadScheduleEvent.code == 7) {

            ErrorMessage.show(this, rootView, ErrorMessage.DISABLED_USER);
        } else if (loadScheduleEvent.code == 9) {

            // Fall back to the cached schedule
            paintScheduleInfo(ScheduleCache.loadSchedule());
        } else {
            ErrorMessage.show(this, rootView, ErrorMessage.ERROR);
        }

    }

    ///Paint data directly in the layout.
    private void paintScheduleInfo(Schedule schedule) {

        scheduleTitle.setText(schedule.getMessage());
        // A maximum of 100 lets the percent be used directly, so 40 fills four tenths of the bar.
        progressBar.setMax(100);
        progressBar.setProgress(schedule.getProgressBarPercent());
        scheduleText.setText(schedule.getScheduleText());
        scheduleDetailedInfo.setText(schedule.getScheduleDetailedInfo());

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadAvailableClockingOptionsEvent event) {

        if (event.code == 0) {
            // The fresh list is kept until the dialog is dismissed, and launchAddClockingDialog
            // opens the dialog with it.
            clockingOptionList = event.clockingOptionList;
            launchAddClockingDialog();
        } else if (event.code == 3 || event.code == 2) {
            //Si esta offline y queremos realizar un fichaje deberíamos recuperar nuestro clockingOptionList de las preferencias

            clockingOptionList = PrefsManager.getSavedClockingOptions(this);
            launchAddClockingDialog();
        } else {
            // Other codes stop the icon here, since no dialog will open.
            LoadingIconUtil.stopLoading(this);
            //Show an error message
            ErrorMessage.show(this, findViewById(R.id.rootView), ErrorMessage.ERROR);
        }

    }


    // Loads the clockings into the UI
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadClockingsEvent loadClockingsEvent) {

        // The flag is set before the code is checked, so a failed load still lets the icon stop
        // once the schedule is in.
        isClockingsLoaded = true;
        if (isAllDataLoaded()) {
            LoadingIconUtil.stopLoading(this);
        }

        if (loadClockingsEvent.code == 0) {

            //Paint the data
            if (DateUtils.isTodayDate(selectedDate)) {
                // Today shows as the word for today; other days show day number, full month name
                // and year.
                clockingsDate.setText(R.string.today);
            } else {
                clockingsDate.setText(selectedDate.toString("d MMMM yyyy"));
            }

            // An empty day swaps the list for the empty view.
            if (loadClockingsEvent.clockingList.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                // Settup the adapter to display the list
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                // A new adapter is built for every load instead of updating the previous one.
                ClockingsAdapter clockingsAdapter = new ClockingsAdapter(this, loadClockingsEvent.clockingList);
                recyclerView.setAdapter(clockingsAdapter);
                clockingsAdapter.notifyDataSetChanged();
            }
        } else if (loadClockingsEvent.code == 3 || loadClockingsEvent.code == 2) {

            // Show the clockings stored offline as pending
            List<OfflineClocking> clockingList = PrefsManager.getOfflineClockingList(this);
            // With nothing stored offline, the list keeps whatever it showed before, and the
            // no-internet message still appears.
            if (!clockingList.isEmpty()) {
                // Both formats use the device's default time zone, so a stored 08:15:00 shows as
                // "08:15 - " followed by the two-digit day and the month name.
                DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                DateFormat localFormat = new SimpleDateFormat("HH:mm - dd MMMM");
                ClockingList offlineClockings = new ClockingList();
                for (OfflineClocking offlineClocking : clockingList) {
                    try {
                        Date date = utcFormat.parse(offlineClocking.getDate());
                        String localDate = localFormat.format(date);
                        offlineClockings.add(new Clocking(localDate, "(" + getString(R.string.status_pending) + ")"));

                    } catch (ParseException e) {
                        // An entry whose date does not parse is left out of the list and recorded
                        // in Crashlytics.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                ClockingsAdapter clockingsAdapter = new ClockingsAdapter(this, offlineClockings);
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                recyclerView.setAdapter(clockingsAdapter);
                clockingsAdapter.notifyDataSetChanged();
            }

            ErrorMessage.show(this, findViewById(R.id.rootView), ErrorMessage.NO_INTERNET);
        } else {
            //Show an error message
            ErrorMessage.show(this, findViewById(R.id.rootView), ErrorMessage.ERROR);
        }
    }



    // Handle the result of SendNewClockingEvent//
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SendNewClockingEvent sendNewClockingEvent) {
        // Stops the icon started in onClockingAdded, whatever the result.
        LoadingIconUtil.stopLoading(this);
        if (sendNewClockingEvent.code == 0) {
            Toast.makeText(this, R.string.clocking_sent, Toast.LENGTH_LONG).show();
            // Success jumps back to today so the new clocking is visible. The reload runs without
            // restarting the icon or clearing the clockings flag.
            selectedDate = new DateTime();
            LoadClockingsIntentService.launchService(this, selectedDate);
        } else if (sendNewClockingEvent.code == 3 || sendNewClockingEvent.code == 2) {
            // Offline, the shown day is reloaded so that, if that load also reports code 2 or 3,
            // the stored offline clockings appear as pending.
            LoadClockingsIntentService.launchService(this, selectedDate);
            ErrorMessage.show(this, findViewById(R.id.rootView), ErrorMessage.NO_INTERNET);
        } else {
            // Any other code shows a generic error and leaves the list as it was.
            ErrorMessage.show(this, findViewById(R.id.rootView), ErrorMessage.ERROR);
        }
    }

}
