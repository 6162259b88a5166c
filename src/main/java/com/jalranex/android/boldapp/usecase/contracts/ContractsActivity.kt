/*
 * Shows the user's contracts in a list that a background service fills in ranges of about fifty.
 * onResume resets the range and the list, registers on the EventBus and launches the first
 * request, and the scroll listener asks for later ranges. Each LoadContractsEvent comes back on
 * the main thread and either appends its contracts or shows an error message. The adapter holds
 * the same contractList object, so the screen changes by clearing or appending that list and then
 * notifying the adapter.
 */
package com.jalranex.android.boldapp.usecase.contracts

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalranex.android.boldapp.MainActivity
import com.jalranex.android.boldapp.R
import com.jalranex.android.boldapp.base.BaseActivity
import com.jalranex.android.boldapp.base.customview.DividerItemDecoration
import com.jalranex.android.boldapp.base.customview.ErrorMessage
import com.jalranex.android.boldapp.usecase.contracts.adapter.ContractAdapter
import com.jalranex.android.boldapp.usecase.contracts.event.LoadContractsEvent
import com.jalranex.android.boldapp.usecase.contracts.task.LoadContractsIntentService
import com.jalranex.android.boldapp.usecase.permission.adapter.EndlessRecyclerViewScrollListener
import com.jalranex.android.boldapp.utils.LoadingIconUtil
import com.jalranex.boldapp.api.bean.contracts.ContractsList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ContractsActivity : BaseActivity() {
    /**
     * first and last bound the range sent to the service; they start at 0 and 50 and are reset on
     * every resume.
     */
    var first = 0
    var last = 50
    var adapter: ContractAdapter? = null
    lateinit var recyclerView: RecyclerView
    lateinit var rootView: View
    private var contractList: ContractsList = ContractsList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contracts)
        recyclerView = findViewById(R.id.recyclerView)
        rootView = findViewById(R.id.rootView)
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        setupRecyclerView(DividerItemDecoration(this), linearLayoutManager)
        adapter = ContractAdapter(this, contractList)
        recyclerView.adapter = adapter
    }

    private fun setupRecyclerView(
        dividerItemDecoration: DividerItemDecoration,
        layoutManager: LinearLayoutManager
    ) {
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(dividerItemDecoration)
        // When the user nears the end of the list, the endless listener reports the current item
        // count, which becomes the start of the next range.
        recyclerView.addOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                customLoadMoreDataFromApi(totalItemsCount)
            }
        })
    }

    private fun customLoadMoreDataFromApi(totalItemsCount: Int) {
        // Fewer than 50 items means the first page was short, so no further range is requested.
        // With 50 items the next request is first 51 and last 101.
        if (totalItemsCount >= 50) {
            first = totalItemsCount + 1
            last = first + 50
            LoadingIconUtil.startLoading(this)
            LoadContractsIntentService.launchService(this, first, last)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so results that arrive while paused are not delivered to
        // this screen.
        EventBus.getDefault().register(this)
        LoadingIconUtil.startLoading(this)
        first = 0
        last = 50
        // Clearing here means that coming back to the screen reloads from the first range instead
        // of appending to the old list.
        contractList.clear()
        adapter?.notifyDataSetChanged()
        LoadContractsIntentService.launchService(this, first, last)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java)
        // Back starts MainActivity in a cleared task instead of popping this screen, so the
        // screens below it in the stack are dropped.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoadContractsEvent) {
        LoadingIconUtil.stopLoading(this)
        // Code 0 carries contracts to append; codes 1, 3 and 7 map to specific messages, and any
        // other code shows the generic error.
        when (event.code) {
            0 -> {
                contractList.addAll(event.contractsList)
                adapter?.notifyDataSetChanged()
                val position = adapter!!.itemCount
                adapter!!.notifyItemRangeInserted(position, contractList.size - 1)
            }
            1 -> ErrorMessage.show(this, rootView, ErrorMessage.WRONG_CREDENTIALS)
            3 -> ErrorMessage.show(this, rootView, ErrorMessage.NO_INTERNET)
            7 -> ErrorMessage.show(this, rootView, ErrorMessage.DISABLED_USER)
            else -> ErrorMessage.show(this, rootView, ErrorMessage.ERROR)
        }
    }
}
