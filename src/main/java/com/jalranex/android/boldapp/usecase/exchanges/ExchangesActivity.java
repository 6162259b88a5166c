/*
 * Shows the user's exchanges in a paged list and opens a screen to request a new one. onCreate
 * starts background loads of the exchange config and of the first page, bounded by first=0 and
 * last=10. Results come back as EventBus events handled on the main thread, and only while the
 * activity is between onResume and onPause. Each successful page is appended to exchangeList,
 * which backs the adapter, and the pending label is recounted. After a full first page, an endless
 * scroll listener requests later pages through customLoadMoreDataFromApi, which moves the
 * first/last window. Failure codes map to error messages.
 */
package com.jalranex.android.boldapp.usecase.exchanges;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.base.BaseActivity;
import com.jalranex.android.boldapp.base.customview.DividerItemDecoration;
import com.jalranex.android.boldapp.base.customview.ErrorMessage;
import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.usecase.exchanges.adapter.ExchangeAdapter;
import com.jalranex.android.boldapp.usecase.exchanges.event.LoadExchangeConfigEvent;
import com.jalranex.android.boldapp.usecase.exchanges.event.LoadExchangesEvent;
import com.jalranex.android.boldapp.usecase.exchanges.task.LoadExchangeConfigIntentService;
import com.jalranex.android.boldapp.usecase.exchanges.task.LoadExchangesIntentService;
import com.jalranex.android.boldapp.usecase.permission.adapter.EndlessRecyclerViewScrollListener;
import com.jalranex.android.boldapp.utils.LoadingIconUtil;
import com.jalranex.boldapp.api.bean.exchange.Exchange;
import com.jalranex.boldapp.api.bean.exchange.ExchangeList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExchangesActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private FloatingActionButton floatingActionButton;
    private ExchangeAdapter adapter;
    /**
     * This single list backs the adapter; pages are appended to it and never replace it, so it
     * grows with every load.
     */
    private ExchangeList exchangeList = new ExchangeList();
    private LinearLayoutManager layoutManager;
    /**
     * first and last bound the page being requested; they start at 0 and 10 and are moved only by
     * customLoadMoreDataFromApi.
     */
    private int first;
    private int last;
    private View rootView;
    private TextView tvPendingExchanges;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_exchanges);
        super.onCreate(savedInstanceState);

        new Tracker().trackContentView(this, "Exchanges");

        recyclerView = findViewById(R.id.recyclerView);
        floatingActionButton = findViewById(R.id.fab);
        rootView = findViewById(R.id.rootView);
        tvPendingExchanges = findViewById(R.id.tv_pending_exchanges);
        // The indicator started here is stopped by the next LoadExchangesEvent, whatever its code.
        LoadingIconUtil.startLoading(this);

        LoadExchangeConfigIntentService.launchService(this);

        setFabButtonClickListener();

        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        first = 0;
        last = 10;
        setupRecyclerView(dividerItemDecoration, layoutManager);

        LoadExchangesIntentService.launchService(this, first, last);

        // The load result arrives as a main-thread event after onCreate returns, so the adapter
        // already exists when the handler runs.
        adapter = new ExchangeAdapter(this, exchangeList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only from onResume to onPause, so results posted while the activity is paused
        // are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void setFabButtonClickListener() {
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ExchangesActivity.this, RequestExchangeActivity.class));
            }
        });
    }

    private void setupRecyclerView(DividerItemDecoration dividerItemDecoration, LinearLayoutManager layoutManager) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    /**
     * The offset is the number of items already loaded. For example, 10 loaded gives first=11 and
     * last=21.
     */
    private void customLoadMoreDataFromApi(int offset) {
        this.first = offset + 1;
        this.last = first + 10;
        // Later pages use the same service as the first, so their results go through the same
        // handler, which appends them.
        LoadExchangesIntentService.launchService(this, first, last);
    }

    private void setupAdapter() {
        // Builds the adapter only if none exists; otherwise it refreshes the whole list.
        if (adapter == null) {
            adapter = new ExchangeAdapter(this, exchangeList);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadExchangesEvent event) {
        LoadingIconUtil.stopLoading(this);
        if(event.code == 0) {
            ExchangeList currentExchanges = event.exchangeList;
            int countPending = 0;
            // curSize is read before appending so the inserted range starts at the old end; for
            // example, 10 items plus a page of 10 notifies positions 10 to 19.
            int curSize = exchangeList.size();
            exchangeList.addAll(currentExchanges);
            setupAdapter();
            adapter.notifyItemRangeInserted(curSize, currentExchanges.size());
            //Contamos los cambios pendientes
            for(Exchange exchange: exchangeList) {
                if(exchange.getStatus() == 0) {
                    countPending++;
                }
            }
            // With no pending exchanges the label keeps whatever text it already had.
            if(countPending > 0) {
                String text = getResources().getQuantityString(R.plurals.pending_exchanges, countPending, countPending);
                tvPendingExchanges.setText(text);
            }
            // Endless scrolling is hooked up once, when the first page came full (10 items).
            if(first == 0 && exchangeList.size() == last) {
                recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount) {
                        LoadingIconUtil.startLoading(ExchangesActivity.this);
                        // totalItemsCount, the number of items loaded so far, becomes the offset
                        // for the next page window.
                        customLoadMoreDataFromApi(totalItemsCount);
                    }
                });
            }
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

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadExchangeConfigEvent event) {
    }

}
