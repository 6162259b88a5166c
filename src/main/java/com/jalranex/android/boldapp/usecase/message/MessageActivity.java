/*
 * Shows a paged message list. The first page is requested from LoadMessageIntentService in
 * onCreate, and later pages are requested as scrolling nears the end. Each answer arrives as a
 * LoadMessageEvent on the main thread and is appended to one MessageList shared with the adapter,
 * with only the inserted range notified. EventBus registration follows onResume and onPause, so
 * events posted while paused are not delivered here. Back always restarts MainActivity in a fresh
 * task.
 */
package com.jalranex.android.boldapp.usecase.message;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalranex.android.boldapp.MainActivity;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.base.BaseActivity;
import com.jalranex.android.boldapp.base.customview.DividerItemDecoration;
import com.jalranex.android.boldapp.base.customview.ErrorMessage;
import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.usecase.message.adapter.MessageAdapter;
import com.jalranex.android.boldapp.usecase.message.event.LoadMessageEvent;
import com.jalranex.android.boldapp.usecase.message.task.LoadMessageIntentService;
import com.jalranex.android.boldapp.usecase.permission.adapter.EndlessRecyclerViewScrollListener;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.LoadingIconUtil;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.message.MessageList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessageActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    /**
     * Handed to the adapter when the adapter is created. Results are appended to this list rather
     * than replacing it, so the adapter sees every page.
     */
    private MessageList messagesList = new MessageList();

    /**
     * first and last hold the range of the most recent request as passed to launchService.
     */
    private int first;
    private int last;
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        setContentView(R.layout.activity_message);

        super.onCreate(savedInstanceState);

        Tracker tracker = new Tracker();
        tracker.trackContentView(this, "Message");

        recyclerView = findViewById(R.id.recyclerView);
        rootView = findViewById(R.id.rootView);

        DividerItemDecoration decoration = new DividerItemDecoration(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        setupRecyclerView(decoration, linearLayoutManager);

        // The first request covers 0 to 30; later pages use windows ten wide, computed in
        // customLoadMoreDataFromApi.
        first = 0;
        last = 30;

        LoadMessageIntentService.launchService(this, first, last);

        // The loading icon stays until onEventMainThread stops it, on success or error alike.
        LoadingIconUtil.startLoading(this);

        // In multi-URL builds the toolbar and, from Lollipop on, the status bar take the secondary
        // color stored in preferences.
        if (Flavors.isMultiURLEnabled()) {
            View toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setBackgroundColor(PrefsManager.getColorSecundary(this));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(PrefsManager.getColorSecundary(this));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // The adapter is created on the first resume; later resumes only refresh it.
        setupAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with register in onResume. EventBus throws if the same subscriber is registered
        // twice, so the two must stay balanced.
        EventBus.getDefault().unregister(this);
    }

    /*
    * Este método es para controlar que cuando se le da al botón de atrás no se cierre y vuelva a la
    * actividad anterior, porque sino puede dar problemas. Entonces se controla que se vuelva a la
    * MainActivity
    * */
    @Override
    public void onBackPressed() {
        // NEW_TASK together with CLEAR_TASK removes this activity and the rest of the task, so
        // Back lands on a fresh MainActivity. super.onBackPressed is not called.
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private void setupRecyclerView(DividerItemDecoration decoration, LinearLayoutManager linearLayoutManager) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(decoration);
        // The listener calls onLoadMore with the current item count when scrolling nears the end.
        // The spinner restarts for each page.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                LoadingIconUtil.startLoading(MessageActivity.this);
                customLoadMoreDataFromApi(totalItemsCount);
            }
        });
    }

    /**
     * Example: with 30 items loaded, offset 30 gives first 31 and last 41.
     */
    private void customLoadMoreDataFromApi(int offset) {
        first = offset + 1;
        last = first + 10;
        LoadMessageIntentService.launchService(this, first, last);
    }

    private void setupAdapter() {
        if (adapter == null) {
            adapter = new MessageAdapter(this, messagesList);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadMessageEvent event) {
        LoadingIconUtil.stopLoading(this);
        if (event.code == 0) {
            MessageList messageList = event.messageList;
            // Captured before addAll so the insert notification covers only the new rows. With 30
            // existing rows and 10 new ones, positions 30 to 39 are notified.
            int positionStart = messagesList.size();
            messagesList.addAll(messageList);
            // If no adapter exists yet, it is created here over the already filled list.
            setupAdapter();

            int itemCount = messageList.size();

            /** "Notify that item(s) have been inserted." **/
            adapter.notifyItemRangeInserted(positionStart, itemCount);

        } else {
            // Code 3 shows no internet, 1 wrong credentials and 7 disabled user; every other
            // non-zero code shows the generic error.
            if (event.code == 3) {
                ErrorMessage.show(this, rootView, ErrorMessage.NO_INTERNET);
            } else if (event.code == 1) {
                ErrorMessage.show(this, rootView, ErrorMessage.WRONG_CREDENTIALS);
            } else if (event.code == 7){
                ErrorMessage.show(this, rootView, ErrorMessage.DISABLED_USER);
            } else {
                ErrorMessage.show(this, rootView, ErrorMessage.ERROR);
            }
        }
    }
}
