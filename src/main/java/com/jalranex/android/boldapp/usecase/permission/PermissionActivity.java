/*
 * Shows the user's permission requests in a paged RecyclerView and opens a new request screen from
 * the FAB. onCreate asks LoadPermissionsIntentService for items 0 to 30, and scrolling asks for
 * further ranges. Results arrive as LoadPermissionsEvent on the main thread, and only while the
 * activity is resumed. Each successful page is appended to permissionsList, compared with the
 * snapshot saved in PrefsManager to flag permissions whose status changed, and then saved as the
 * new snapshot.
 */
package com.jalranex.android.boldapp.usecase.permission;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalranex.android.boldapp.MainActivity;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.base.BaseActivity;
import com.jalranex.android.boldapp.base.customview.DividerItemDecoration;
import com.jalranex.android.boldapp.base.customview.ErrorMessage;
import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.usecase.permission.adapter.EndlessRecyclerViewScrollListener;
import com.jalranex.android.boldapp.usecase.permission.adapter.PermissionAdapter;
import com.jalranex.android.boldapp.usecase.permission.event.LoadPermissionsEvent;
import com.jalranex.android.boldapp.usecase.permission.task.LoadPermissionsIntentService;
import com.jalranex.android.boldapp.utils.LoadingIconUtil;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.permission.Permission;
import com.jalranex.boldapp.api.bean.permission.PermissionsList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PermissionActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private PermissionAdapter adapter;
    /**
     * Accumulates every page received; the adapter wraps this same instance, so appends here show
     * up after the notify calls.
     */
    private PermissionsList permissionsList = new PermissionsList();
    private FloatingActionButton floatingActionButton;
    private View rootView;

    private int first;
    private int last;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_permission);
        super.onCreate(savedInstanceState);

        recyclerView = findViewById(R.id.recyclerView);
        floatingActionButton = findViewById(R.id.fab);
        rootView = findViewById(R.id.rootView);

        new Tracker().trackContentView(this, "Permissions list");

        // The FAB stays hidden until a page has loaded successfully.
        floatingActionButton.setVisibility(View.INVISIBLE);

        setupRecyclerView(new DividerItemDecoration(PermissionActivity.this), new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        first = 0;
        last = 30;
        LoadPermissionsIntentService.launchService(PermissionActivity.this, first, last);
        LoadingIconUtil.startLoading(PermissionActivity.this);

        setFabButtonClickListener();

        cancellAllNotifications();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts from onResume to onPause, so events posted while the activity is
        // paused are not received by this instance.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // Leaving the screen clears the set of not-seen permission IDs that onEventMainThread adds
        // to.
        PrefsManager.resetNotSeedNewPermissions(this);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(PermissionActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK replaces the whole task with a fresh MainActivity, so back from
        // this screen never returns to what was below it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void setupRecyclerView(DividerItemDecoration mDividerItemDecoration, LinearLayoutManager mLayoutManager) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(mDividerItemDecoration);

        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                LoadingIconUtil.startLoading(PermissionActivity.this);
                // The next range is computed from the item count the listener reports, not from
                // its page number.
                customLoadMoreDataFromApi(totalItemsCount);
            }
        });
    }

    private void customLoadMoreDataFromApi(int offset) {
        // The new range starts just after the reported count and spans ten more. For example, 31
        // items loaded gives first 32 and last 42.
        first = offset + 1;
        last = first + 10;

        LoadPermissionsIntentService.launchService(this, first, last);
    }

    private void setFabButtonClickListener() {
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PermissionActivity.this, RequestPermissionActivity.class));

                new Tracker().trackNewPermissionRequest(PermissionActivity.this, "Permissions list");
            }
        });
    }

    private void setupAdapter() {
        // The adapter is created on the first successful event and reused afterwards, since it
        // keeps wrapping the same permissionsList.
        if (adapter == null) {
            adapter = new PermissionAdapter(this, permissionsList);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void cancellAllNotifications() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has shown, not only the permission ones.
        manager.cancelAll();

        PrefsManager.resetNotifiedPermissions(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadPermissionsEvent event) {

        LoadingIconUtil.stopLoading(this);
        if (event.code == 0) {
            PermissionsList savedPermissions = PrefsManager.loadSavedPermissions(this);
            floatingActionButton.setVisibility(View.VISIBLE);
            PermissionsList callList = event.permissionsList;
            // oldSize is read before appending, so the insert notification covers only the new
            // items. With 31 rows and a page of 11, positions 31 to 41 are inserted.
            int oldSize = permissionsList.size();
            permissionsList.addAll(callList);
            // Every saved permission is compared with every loaded one, and a matching ID with a
            // different status is recorded as not seen. Nothing is compared when no snapshot
            // exists yet.
            if ((savedPermissions != null) && (!savedPermissions.isEmpty())) {
                for (Permission oldPermission : savedPermissions) {
                    for (Permission newPermission : permissionsList) {
                        if ((oldPermission.getID() == newPermission.getID()) && (oldPermission.getStatus() != newPermission.getStatus())) {
                            PrefsManager.addNotSeenNewPermission(this, oldPermission.getID());
                        }
                    }
                }
            }
            // The merged list replaces the snapshot, so later pages are compared against
            // everything loaded so far.
            PrefsManager.savePermissions(this, permissionsList);
            setupAdapter();
            adapter.notifyItemRangeInserted(oldSize, callList.size());

        } else {

            // Codes 3, 1 and 7 get specific messages; any other nonzero code shows the generic
            // error.
            if (event.code == 3) {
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
}
