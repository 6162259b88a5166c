/*
 * Builds a new exchange request from four date pickers, a return switch, a candidate spinner and
 * an observations field, and sends it through RequestNewExchangeIntentService. The four dates are
 * activity fields, each edited through setDatePicker and onDateChosen, and paintDates copies them
 * into the text views after every change. Changing the first direct day calls loadCandidates,
 * which disables sending until a LoadCandidatesEvent refills candidateIds and the spinner in the
 * same order. Results come back as EventBus events handled on the main thread, and the
 * subscription is held only between onResume and onPause, so an event posted while paused is not
 * delivered here.
 */
package com.jalranex.android.boldapp.usecase.exchanges;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.base.BaseActivity;
import com.jalranex.android.boldapp.base.customview.ErrorMessage;
import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.usecase.exchanges.event.LoadCandidatesEvent;
import com.jalranex.android.boldapp.usecase.exchanges.event.RequestNewExchangeEvent;
import com.jalranex.android.boldapp.usecase.exchanges.task.LoadCandidatesIntentService;
import com.jalranex.android.boldapp.usecase.exchanges.task.RequestNewExchangeIntentService;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.LoadingIconUtil;
import com.jalranex.boldapp.api.util.DateUtils;
import com.jalranex.boldapp.api.util.ServerConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * New exchange request: the days given to another worker, optionally the days taken back in
 * return, the worker (from the candidates for the first day) and observations. When the server
 * accepts it, the exchanges list is opened again so that it reloads with the new request.
 */
public class RequestExchangeActivity extends BaseActivity {

    private View rootView;
    private TextView tvDirectFrom;
    private TextView tvDirectTo;
    private SwitchCompat swWithReturn;
    private View llReturn;
    private TextView tvReturnFrom;
    private TextView tvReturnTo;
    private Spinner spCandidate;
    private EditText etObservations;
    private Button butSend;

    // Days of the exchange, each at the start of the day.
    private DateTime directFrom;
    private DateTime directTo;
    private DateTime returnFrom;
    private DateTime returnTo;

    // IDs of the candidates, in the spinner's order.
    private List<Integer> candidateIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_request_exchange);
        super.onCreate(savedInstanceState);

        new Tracker().trackContentView(this, "New exchange request");

        rootView = findViewById(R.id.rootView);
        tvDirectFrom = findViewById(R.id.tv_direct_from);
        tvDirectTo = findViewById(R.id.tv_direct_to);
        swWithReturn = findViewById(R.id.sw_with_return);
        llReturn = findViewById(R.id.ll_return);
        tvReturnFrom = findViewById(R.id.tv_return_from);
        tvReturnTo = findViewById(R.id.tv_return_to);
        spCandidate = findViewById(R.id.sp_candidate);
        etObservations = findViewById(R.id.et_observations);
        butSend = findViewById(R.id.but_send);

        // All four dates start at today's midnight and may share one instance because Joda's
        // DateTime is immutable: every later change assigns a new object instead of altering this
        // one.
        directFrom = new DateTime().withTimeAtStartOfDay();
        directTo = directFrom;
        returnFrom = directFrom;
        returnTo = directFrom;
        // Runs only after all four fields are set, since paintDates formats each of them and a
        // null one would throw.
        paintDates();

        swWithReturn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                llReturn.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // The listener above only reacts to toggles, so the starting state of the return block is
        // set here by hand.
        llReturn.setVisibility(View.GONE);

        // The index passed here selects the field that getDate reads and onDateChosen writes; all
        // three use the same numbering.
        setDatePicker(tvDirectFrom, 0);
        setDatePicker(tvDirectTo, 1);
        setDatePicker(tvReturnFrom, 2);
        setDatePicker(tvReturnTo, 3);

        butSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRequest();
            }
        });
        if (Flavors.isMultiURLEnabled()) {
            butSend.setBackgroundColor(ConfigurationProvider.getSecondaryColor(this));
        }

        // The first load asks for today's candidates and, through loadCandidates, keeps sending
        // disabled until they arrive.
        loadCandidates();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Which: 0 direct start, 1 direct end, 2 return start, 3 return end.
     */
    private void setDatePicker(TextView textView, final int which) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTime current = getDate(which);
                new DatePickerDialog(RequestExchangeActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // The picker's month is 0-based and Joda's is 1-based, which is why the
                        // dialog gets month minus one and this line adds one back: picking March
                        // gives 2 here and is stored as 3. Hour and minute 0 keep the start-of-day
                        // rule.
                        onDateChosen(which, new DateTime(year, month + 1, day, 0, 0));
                    }
                }, current.getYear(), current.getMonthOfYear() - 1, current.getDayOfMonth()).show();
            }
        });
    }

    /**
     * Any index other than 0, 1 or 2 reads returnTo, matching the default branch of onDateChosen.
     */
    private DateTime getDate(int which) {
        switch (which) {
            case 0:
                return directFrom;
            case 1:
                return directTo;
            case 2:
                return returnFrom;
            default:
                return returnTo;
        }
    }

    /**
     * Only a start date drags its end forward; an end placed before its start is stored as chosen
     * and caught later by sendRequest. For example, a direct range of days 10 to 12 becomes 15 to
     * 15 when the start moves to 15, while an end set to 8 with a start of 10 stays, and sending
     * then shows the end-before-start snackbar.
     */
    private void onDateChosen(int which, DateTime date) {
        switch (which) {
            case 0:
                directFrom = date;
                // An end moved past by the start follows it.
                if (directTo.isBefore(directFrom)) {
                    directTo = directFrom;
                }
                // The candidates depend on the first day.
                loadCandidates();
                break;
            case 1:
                directTo = date;
                break;
            case 2:
                returnFrom = date;
                if (returnTo.isBefore(returnFrom)) {
                    returnTo = returnFrom;
                }
                break;
            default:
                returnTo = date;
                break;
        }
        paintDates();
    }

    private void paintDates() {
        // Month names come from the device's default locale.
        tvDirectFrom.setText(directFrom.toString("d MMMM yyyy"));
        tvDirectTo.setText(directTo.toString("d MMMM yyyy"));
        tvReturnFrom.setText(returnFrom.toString("d MMMM yyyy"));
        tvReturnTo.setText(returnTo.toString("d MMMM yyyy"));
    }

    /**
     * IntentService handles its intents one at a time in arrival order, so when the day changes
     * twice quickly the answer for the later day is handled last and its list is the one kept.
     * Sending stays off if the load fails or returns nothing.
     */
    private void loadCandidates() {
        // Sending waits for the candidates of the new day.
        butSend.setEnabled(false);
        LoadingIconUtil.startLoading(this);
        LoadCandidatesIntentService.launchService(this, "", DateUtils.getISOFormattedDate(directFrom));
    }

    private void sendRequest() {
        boolean withReturn = swWithReturn.isChecked();
        // isBefore is strict, so a range that starts and ends on the same day passes. The return
        // range is checked only while the switch is on.
        if (directTo.isBefore(directFrom) || (withReturn && returnTo.isBefore(returnFrom))) {
            Snackbar.make(rootView, R.string.screens_error_end_before_start, Snackbar.LENGTH_LONG).show();
            return;
        }

        // The spinner position can index candidateIds because both were filled in the same loop,
        // and the button is enabled only after a non-empty list.
        int idSecondEmployee = candidateIds.get(spCandidate.getSelectedItemPosition());
        LoadingIconUtil.startLoading(this);
        // The switch is sent as 1 or 0. Without a return, the return fields are not sent and empty
        // strings go in their place.
        RequestNewExchangeIntentService.launchService(this, idSecondEmployee, withReturn ? 1 : 0,
                DateUtils.getISOFormattedDate(directFrom),
                DateUtils.getISOFormattedDate(directTo),
                withReturn ? DateUtils.getISOFormattedDate(returnFrom) : "",
                withReturn ? DateUtils.getISOFormattedDate(returnTo) : "",
                etObservations.getText().toString());
    }

    /**
     * The codes are those the intent services post: 3 no connection, 1 wrong credentials, 7
     * disabled user. Code 4 and any other value fall to the generic error.
     */
    private void showError(int code) {
        if (code == 3) {
            ErrorMessage.show(this, rootView, ErrorMessage.NO_INTERNET);
        } else if (code == 1) {
            ErrorMessage.show(this, rootView, ErrorMessage.WRONG_CREDENTIALS);
        } else if (code == 7) {
            ErrorMessage.show(this, rootView, ErrorMessage.DISABLED_USER);
        } else {
            ErrorMessage.show(this, rootView, ErrorMessage.ERROR);
        }
    }

    // EVENTBUS
    // -----------------------------------------

    /**
     * Each candidate is an object with "ID" and "name".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadCandidatesEvent event) {
        // The loading icon stops on every result. On failure the previous spinner contents remain,
        // but sending stays disabled from loadCandidates.
        LoadingIconUtil.stopLoading(this);
        if (event.code != 0) {
            showError(event.code);
            return;
        }

        // Refilled in the spinner's order so that sendRequest can index by position. Every
        // candidate object needs both keys, or the getAs call on the missing one throws.
        candidateIds.clear();
        List<String> names = new ArrayList<>();
        for (JsonElement element : event.candidates) {
            JsonObject candidate = element.getAsJsonObject();
            candidateIds.add(candidate.get("ID").getAsInt());
            names.add(candidate.get("name").getAsString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCandidate.setAdapter(adapter);

        // An empty list leaves sending disabled and says why.
        if (candidateIds.isEmpty()) {
            Snackbar.make(rootView, R.string.screens_no_candidates, Snackbar.LENGTH_LONG).show();
        } else {
            butSend.setEnabled(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RequestNewExchangeEvent event) {
        LoadingIconUtil.stopLoading(this);
        if (event.code != 0) {
            showError(event.code);
            return;
        }

        // With code 0 the response is the server's raw JSON object. The request counts as accepted
        // only when its ok key is true. Otherwise, the server's error text is shown in a dialog
        // when present, and the generic error appears when it is not.
        JsonObject jsonResponse = new JsonParser().parse(event.response).getAsJsonObject();
        if (jsonResponse.has(ServerConstants.JSON_KEY_OK) && jsonResponse.get(ServerConstants.JSON_KEY_OK).getAsBoolean()) {
            Toast.makeText(this, R.string.screens_exchange_requested, Toast.LENGTH_SHORT).show();
            // CLEAR_TOP finishes this screen and the list under it, and starts the list again,
            // which loads the exchanges with the new request.
            Intent intent = new Intent(this, ExchangesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (jsonResponse.has(ServerConstants.JSON_KEY_ERROR)) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(jsonResponse.get(ServerConstants.JSON_KEY_ERROR).getAsString())
                    .create()
                    .show();
        } else {
            ErrorMessage.show(this, rootView, ErrorMessage.ERROR);
        }
    }
}
