/*
 * Base activity that hosts the app's navigation drawer. It wires the drawer toggle to the toolbar,
 * fills the drawer header from the stored user, and shows or hides menu entries based on saved
 * preferences and build or server configuration. Menu taps open the matching activities.
 * `onCreate` must run before `setupDrawer`, because the setup code and the header code read the
 * `drawer` and `navigationView` fields that `onCreate` assigns. Picking an alternative worker
 * starts a background service, and its outcome comes back as a `ChangeWorkerEvent` on the main
 * thread: a zero code wipes cached user data and restarts `MainActivity`, and any other code shows
 * an error.
 */
package com.jalranex.android.boldapp.base

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.jalranex.android.boldapp.MainActivity
import com.jalranex.android.boldapp.R
import com.jalranex.android.boldapp.base.customview.ErrorMessage
import com.jalranex.android.boldapp.base.dialog.LogOutDialogFragment
import com.jalranex.android.boldapp.configuration.ConfigurationProvider
import com.jalranex.android.boldapp.usecase.calendar.util.CalendarEventCache
import com.jalranex.android.boldapp.usecase.changeworker.event.ChangeWorkerEvent
import com.jalranex.android.boldapp.usecase.changeworker.task.ChangeWorkerIntentService
import com.jalranex.android.boldapp.usecase.clocking.ClockingActivity
import com.jalranex.android.boldapp.usecase.clocking.ScheduleCache
import com.jalranex.android.boldapp.usecase.contracts.ContractsActivity
import com.jalranex.android.boldapp.usecase.exchanges.ExchangesActivity
import com.jalranex.android.boldapp.usecase.message.MessageActivity
import com.jalranex.android.boldapp.usecase.permission.PermissionActivity
import com.jalranex.android.boldapp.usecase.permission.PersonalCountersActivity
import com.jalranex.android.boldapp.usecase.profile.ProfileActivity
import com.jalranex.android.boldapp.utils.Flavors
import com.jalranex.android.boldapp.utils.LoadingIconUtil
import com.jalranex.android.boldapp.utils.PrefsManager
import com.jalranex.boldapp.api.bean.alternativeworkers.AlternativeWorker
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class BaseDrawerActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Public and lateinit, so subclasses can reach it, but any read before `onCreate` assigns it
     * throws.
     */
    lateinit var navigationView: NavigationView
    private lateinit var drawer: DrawerLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both lookups expect the content view, holding `nav_view` and `drawer_layout`, to be in
        // place by the time this runs.
        navigationView = findViewById(R.id.nav_view)
        drawer = findViewById(R.id.drawer_layout)
    }

    override fun onBackPressed() {
        // On the clocking main screen, back finishes the activity at once, even when the drawer is
        // open. On every other screen, back first closes an open drawer.
        if (this is ClockingActivity && isMainScreen()) {
            finish()
        } else {
            val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START)
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Calendar only navigates when the current screen is `ClockingActivity`. From any other
        // screen, this branch is skipped and the tap just closes the drawer below.
        if (id == R.id.nav_calendar && this is ClockingActivity) {
        val intent = Intent(this, MainActivity::class.java)
            intent.putExtra(ClockingActivity.KEY_COMING_FROM_MENU, true)
        startActivity(intent)
        } else if (id == R.id.nav_contracts) {
            startActivity(Intent(this, ContractsActivity::class.java))
        } else if (id == R.id.nav_permissions) {
            startActivity(Intent(this, PermissionActivity::class.java))
        } else if (id == R.id.nav_personal_information) {
            startActivity(Intent(this, ProfileActivity::class.java))
        } else if (id == R.id.nav_personal_counters) {
            startActivity(Intent(this, PersonalCountersActivity::class.java))
        } else if (id == R.id.nav_exchanges) {
            startActivity(Intent(this, ExchangesActivity::class.java))
        } else if (id == R.id.nav_logout) {
            val logOutDialog = LogOutDialogFragment()
            logOutDialog.show(supportFragmentManager, "LogOutDialogFragment")
        } else if (id == R.id.nav_clockings && this is MainActivity) {
            startActivity(Intent(this, ClockingActivity::class.java))
        } else if (id == R.id.nav_message) {
            startActivity(Intent(this, MessageActivity::class.java))
        }

        // Every selection closes the drawer, including unmatched ids. Returning true tells
        // `NavigationView` to show the tapped item as selected.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The `navigationView` parameter shadows the field. The visibility helpers use the parameter,
     * while `updateDisplayedUserInfo` reads the field set in `onCreate`. Callers are expected to
     * pass the same view.
     */
    fun setupDrawer(toolbar: Toolbar?, navigationView: NavigationView) {

        val toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        // This replaces any drawer listener set earlier. `syncState` then aligns the hamburger
        // indicator with the drawer's current open or closed state.
        drawer.setDrawerListener(toggle)
        toggle.syncState()

        navigationView.setNavigationItemSelectedListener(this)

        // Marks the entry for the current screen as checked, so the menu shows where the user is.
        if (this is ClockingActivity) {
            val clockings = navigationView.menu.findItem(R.id.nav_clockings)
            clockings.isChecked = true
        }

        if (this is MainActivity) {
            val calendar = navigationView.menu.findItem(R.id.nav_calendar)
            calendar.isChecked = true
        }

        updateDisplayedUserInfo()

        setExchangesItemMenuVisibility(navigationView)
        setClockingsItemMenuVisibility(navigationView)

        // The header is tinted with the configured secondary colour only in multi-URL builds;
        // otherwise it keeps its layout background.
        if (Flavors.isMultiURLEnabled()) {
            navigationView.getHeaderView(0)
                .setBackgroundColor(ConfigurationProvider.getSecondaryColor(this))
        }
        setPermissionItemMenuVisibility(navigationView)
        setContractsItemMenuVisibility(navigationView)
        setMessagesItemMenuVisibility(navigationView)
    }

    private fun updateDisplayedUserInfo() {
        val navHeader = navigationView.getHeaderView(0)

        val name = navHeader.findViewById<TextView>(R.id.tv_nav_drawer_name)
        val userName = navHeader.findViewById<TextView>(R.id.tv_nav_drawer_nick)
        val workerId = navHeader.findViewById<TextView>(R.id.tv_nav_drawer_worker_id)

        val loadedUser = PrefsManager.loadUser(this)
        if (loadedUser != null) {
            name.text = loadedUser.fullName
            userName.text = loadedUser.user

            // The worker id row is made visible only when the user has at least one alternative
            // worker. With a null or empty list, its visibility stays as the layout defines it.
            if (loadedUser.alternativeWorkersList != null
                && !loadedUser.alternativeWorkersList.isEmpty()) {
                workerId.visibility = View.VISIBLE
                workerId.text = loadedUser.workerName

                // Tapping the worker id lets the user switch to one of the alternative workers
                workerId.setOnClickListener {
                    // This uses the `loadedUser` captured when the header was filled, so a user
                    // saved later is not reflected until `setupDrawer` runs again.
                    val alternativeWorkersList = loadedUser.alternativeWorkersList
                    val workerIdNames = ArrayList<String>()
                    for (worker in alternativeWorkersList) {
                        workerIdNames.add(worker.name)
                    }
                    // The dialog rows keep the list order, so the tapped index maps straight back:
                    // tapping the second name gives `which` = 1 and picks the worker at index 1.
                    val items = workerIdNames.toTypedArray()

                    val dialog = AlertDialog.Builder(this)
                    dialog.setTitle(getString(R.string.select_woker_id_code))
                        .setItems(items) { _, which ->

                            val worker = loadedUser.alternativeWorkersList[which]
                            // The drawer is closed right away, while the service call runs in the
                            // background.
                            changeWorkerId(worker)
                            drawer.closeDrawer(GravityCompat.START)
                        }
                    dialog.create().show()
                }
            }
        }
    }

    private fun changeWorkerId(alternativeWorker: AlternativeWorker) {
        // The loading indicator stays up until `onEventMainThread` receives the service's result
        // and stops it.
        LoadingIconUtil.startLoading(this)
        ChangeWorkerIntentService
            .launchService(this, alternativeWorker.id)
    }

    fun setExchangesItemMenuVisibility(navigationView: NavigationView) {
        // Both branches set the item's visibility, so the result always matches the current
        // preference, even if the item was shown before.
        if (PrefsManager.getShowInterchanges(this)) {
            val exchanges = navigationView.menu.findItem(R.id.nav_exchanges)
            exchanges.isVisible = true
        } else {
            val exchanges = navigationView.menu.findItem(R.id.nav_exchanges)
            exchanges.isVisible = false
        }
    }

    private fun setContractsItemMenuVisibility(navigationView: NavigationView) {
        // Contracts can only ever be visible in multi-URL builds, and then only when the
        // configuration enables the contract list.
        if (Flavors.isMultiURLEnabled()) {
            val contracts = navigationView.menu.findItem(R.id.nav_contracts)
            contracts.isVisible = ConfigurationProvider.isContractListEnabled(this)
        } else {
            navigationView.menu.findItem(R.id.nav_contracts).isVisible = false
        }
    }

    private fun setClockingsItemMenuVisibility(navigationView: NavigationView) {
        navigationView.menu.findItem(R.id.nav_clockings).isVisible =
            PrefsManager.isMobileClockingEnabled(this)
    }

    private fun setPermissionItemMenuVisibility(navigationView: NavigationView) {
        navigationView.menu.findItem(R.id.nav_permissions).isVisible =
            PrefsManager.getShowPermissions(this)
    }

    /**
     * Runs on the main thread, so the UI calls below are allowed. It is open so subclasses can
     * override how the result is handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(event: ChangeWorkerEvent) {
        LoadingIconUtil.stopLoading(this)
        // A code of 0 means the switch succeeded. Any other value is passed to `ErrorMessage`,
        // anchored on the drawer layout, and the current worker stays active.
        if (event.code != 0) {
            ErrorMessage.show(this, findViewById(R.id.drawer_layout), event.code)
        } else {
            clearCachesAndRestart()
        }
    }

    /**
     * Clears every per-worker store: permission flags, offline clockings, saved events, calendar
     * and schedule caches, permissions and profile. This stops data from the previous worker
     * showing after the switch.
     */
    private fun clearCachesAndRestart() {
        PrefsManager.resetNotSeedNewPermissions(this)
        PrefsManager.resetNotifiedPermissions(this)
        PrefsManager.resetOfflineClockingList(this)
        PrefsManager.resetSavedEvents(this)
        CalendarEventCache.removeAll()
        ScheduleCache.saveSchedule(null)
        PrefsManager.resetSavedPermissions(this)
        PrefsManager.resetSavedUserProfile(this)
        val intent = Intent(this, MainActivity::class.java)
        // `CLEAR_TASK` together with `NEW_TASK` removes the whole back stack, so `MainActivity`
        // becomes the only activity and back cannot return to screens of the old worker.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        this.finish()
    }

    private fun setMessagesItemMenuVisibility(navigationView: NavigationView) {
        // The messages entry follows the configuration alone; no preference is consulted.
        navigationView.menu
            .findItem(R.id.nav_message).isVisible = ConfigurationProvider.isShowMessagesEnabled(this)
    }
}
