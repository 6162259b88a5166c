/*
 * Shows the user's permission counters for one year in a vertical list. onCreate starts with the
 * current calendar year and, when a user is stored, launches LoadPersonalCountersIntentService for
 * it. The result comes back as a LoadPersonalCountersEvent on the main thread. That handler stops
 * the loading icon and either builds a fresh adapter from the received list or shows an error
 * message. Choosing a year from the menu picker updates the menu title and launches another load.
 * Events are received only while the activity is registered, between onResume and onPause.
 */
package com.jalranex.android.boldapp.usecase.permission;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.base.BaseActivity;
import com.jalranex.android.boldapp.base.customview.ErrorMessage;
import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.usecase.permission.adapter.PermissionTypeCounterAdapter;
import com.jalranex.android.boldapp.usecase.permission.dialogfragment.YearPickerDialogFragment;
import com.jalranex.android.boldapp.usecase.permission.event.LoadPersonalCountersEvent;
import com.jalranex.android.boldapp.usecase.permission.task.LoadPersonalCountersIntentService;
import com.jalranex.android.boldapp.utils.LoadingIconUtil;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.permission.PersonalCountesrList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

public class PersonalCountersActivity extends BaseActivity implements YearPickerDialogFragment.YearSelectedListener {
    private RecyclerView recyclerView;
    /**
     * Last list from a successful load; it is replaced, never merged, on each success.
     */
    private PersonalCountesrList list;
    /**
     * Year used for the next load and shown as the title of the year menu item.
     */
    private int selectedYear;
    /**
     * Kept from onCreateOptionsMenu so the year title can be changed later; null until the menu
     * has been created.
     */
    private Menu menu;
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_personal_counters);
        super.onCreate(savedInstanceState);

        new Tracker().trackContentView(this, "Counters");

        recyclerView = findViewById(R.id.recyclerView);
        rootView = findViewById(R.id.rootView);

        // Year of the device clock in the default time zone; any instant in year N gives N.
        selectedYear = new DateTime(System.currentTimeMillis()).getYear();

        // A load, and its loading icon, is launched only when a user is stored. Without one, no
        // LoadPersonalCountersEvent is requested for this screen.
        if (PrefsManager.loadUser(this) != null) {
            LoadingIconUtil.startLoading(this);
            LoadPersonalCountersIntentService.launchService(this, selectedYear);
        }

        setupRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register the activity on the eventbus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister the activity on the eventbus
        EventBus.getDefault().unregister(this);
    }

    private void setupAdapter() {
        // A new adapter is built on every successful load, so switching years swaps the whole list
        // rather than updating it in place.
        PermissionTypeCounterAdapter adapter = new PermissionTypeCounterAdapter(this, list);
        recyclerView.setAdapter(adapter);
    }

    private void setupRecyclerView() {
        LinearLayoutManager llm = new LinearLayoutManager(PersonalCountersActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(true);  // Using this option when the content doesn't change the RecyclerView's height.
        recyclerView.setLayoutManager(llm);
    }

    /**
     * Requires menu to be set, so onCreateOptionsMenu must have run before this is called.
     */
    private void updateMenuYearText(String year) {
        MenuItem item = menu.findItem(R.id.but_year_picker);
        item.setTitle(year);
    }

    // ACTIVITY CALLBACKS
    // -----------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_personal_counter_menu, menu);
        this.menu = menu;
        // Shows the year chosen so far, which is the current year unless the picker has already
        // changed it.
        updateMenuYearText(String.valueOf(selectedYear));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Both menu items open the same picker, and the chosen year comes back through
        // onFinishYearPickerDialog.
        if (itemId == R.id.but_year_picker || itemId == R.id.but_year_picker_calendar) {
            YearPickerDialogFragment.launch(this);
        }

        return super.onOptionsItemSelected(item);
    }

    // Listener from the year picker dialog fragment
    @Override
    public void onFinishYearPickerDialog(int selectedYear) {
        LoadingIconUtil.startLoading(this);

        // Unlike onCreate, this path launches the load without checking for a stored user.
        this.selectedYear = selectedYear;
        updateMenuYearText(String.valueOf(selectedYear));
        LoadPersonalCountersIntentService.launchService(this, this.selectedYear);
    }

    // EVENTBUS
    // -----------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final LoadPersonalCountersEvent event) {
        // The icon is stopped for every result code, before the outcome is handled.
        LoadingIconUtil.stopLoading(this);

        // Code 0 replaces the list. Codes 3, 1 and 7 show their specific messages, and any other
        // code shows the generic error; every non-zero code leaves the previous list on screen.
        if (event.code == 0) {
            list = event.personalCountesrList;
            setupAdapter();

        } else if (event.code == 3) {
            ErrorMessage.show(this, rootView, ErrorMessage.NO_INTERNET);

        } else if (event.code == 1) {
            ErrorMessage.show(this, rootView, ErrorMessage.WRONG_CREDENTIALS);

        } else if (event.code == 7) {
            ErrorMessage.show(this, rootView, ErrorMessage.DISABLED_USER);

        } else {
            ErrorMessage.show(this, rootView, ErrorMessage.ERROR);
        }
    }
}
