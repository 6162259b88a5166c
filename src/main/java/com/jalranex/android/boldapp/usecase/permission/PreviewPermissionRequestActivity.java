/*
 * Shows a summary of a permission request before it is sent, and then submits it. onCreate reads
 * the chosen permission (as JSON), the start and end dates and the full-day flag from the
 * launching intent. It then paints the dates, a round letter badge and the capitalised permission
 * name. A note can be written through AddCommentDialogFragment, which hands it back through
 * saveNote. Pressing next may widen a same-day full-day request to the whole day and starts
 * RequestNewPermissionIntentService. Its RequestNewPermissionEvent, received while resumed, is
 * parsed as JSON and either returns to PermissionActivity or shows an error.
 */
package com.jalranex.android.boldapp.usecase.permission;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.amulyakhare.textdrawable.TextDrawable;
import com.fewlaps.prettystrings.PrettyString;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.base.BaseActivity;
import com.jalranex.android.boldapp.base.customview.ErrorMessage;
import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.usecase.permission.dialogfragment.AddCommentDialogFragment;
import com.jalranex.android.boldapp.usecase.permission.event.RequestNewPermissionEvent;
import com.jalranex.android.boldapp.usecase.permission.task.RequestNewPermissionIntentService;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.LoadingIconUtil;
import com.jalranex.boldapp.api.bean.permission.AvailablePermission;
import com.jalranex.boldapp.api.util.DateUtils;
import com.jalranex.boldapp.api.util.ServerConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * PreviewPermissionRequestActivity class.
 * Show a resume of the new permission request to be done.
 */
public class PreviewPermissionRequestActivity extends BaseActivity {
    private View rootView;
    private ImageView ivCircleLetter;
    private TextView tvStart;
    private TextView tvFinish;

    private TextView tvNote;
    private View ivButtonAdd;
    /**
     * True once saveNote has run; it decides whether the note dialog opens pre-filled with the
     * current note text.
     */
    private boolean hasAddedANote;

    private AvailablePermission requestedPermission;
    private boolean isAFullDayRequest;
    private PrettyString prettyString = new PrettyString();

    /**
     * Parsed from the intent extras. paintDates may move endDate one day forward, and the next
     * button may reset both to the bounds of the day, so the values sent can differ from those
     * received.
     */
    private DateTime startDate;
    private DateTime endDate;
    private String comment = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_preview_permission_request);
        super.onCreate(savedInstanceState);

        rootView = findViewById(R.id.rootView);
        Button but_next = findViewById(R.id.but_next);
        ivCircleLetter = findViewById(R.id.iv_circle_letter);
        TextView tvPermissionType = findViewById(R.id.tv_permission_type);
        tvStart = findViewById(R.id.tv_start);
        tvFinish = findViewById(R.id.tv_finish);
        View llAddNote = findViewById(R.id.ll_add_note);
        hasAddedANote = false;
        ivButtonAdd = findViewById(R.id.iv_button_add);
        tvNote = findViewById(R.id.tv_note);

        // getExtras must run first, because paintDates, paintCircleLetter and the name below all
        // read requestedPermission and the dates it sets.
        getExtras();
        paintDates();
        paintCircleLetter();
        String requestedPermissionName = prettyString.capitalizeFirstCharIgnoringRomanNumerals(requestedPermission.getDescr());
        tvPermissionType.setText(requestedPermissionName);

        llAddNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before any note is saved, the dialog gets an empty string instead of whatever
                // the note view shows.
                String note = hasAddedANote ? tvNote.getText().toString() : "";
                AddCommentDialogFragment.launch(PreviewPermissionRequestActivity.this, note);
            }
        });

        but_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadingIconUtil.startLoading(PreviewPermissionRequestActivity.this);

                // Hours
                if (isAFullDayRequest && DateUtils.isSameDayDates(startDate, endDate)) {
                    // Built in the default time zone, with seconds and milliseconds dropped.
                    startDate = new DateTime(startDate.getYear(), startDate.getMonthOfYear(), startDate.getDayOfMonth(), 0, 0);
                    endDate = new DateTime(endDate.getYear(), endDate.getMonthOfYear(), endDate.getDayOfMonth(), 23, 59);
                }

                // Dates are sent as ISO 8601 strings with milliseconds and offset. The note is
                // whatever the note view currently shows.
                RequestNewPermissionIntentService.launchService(PreviewPermissionRequestActivity.this, requestedPermission.getID(),
                        startDate.toString(ISODateTimeFormat.dateTime()),
                        endDate.toString(ISODateTimeFormat.dateTime()),
                        tvNote.getText().toString());
            }
        });

        // Change buttons' background
        if (Flavors.isMultiURLEnabled() && but_next != null) {
            but_next.setBackgroundColor(ConfigurationProvider.getSecondaryColor(this));
        }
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

    // PUBLIC METHODS
    // ---------------------------------

    public void saveNote(String note) {
        ivButtonAdd.setVisibility(View.GONE);
        tvNote.setText(note);
        hasAddedANote = true;
    }

    // PRIVATE METHODS
    // ---------------------------------

    private void getExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String selectedPermission = extras.getString(RequestPermissionActivity.EXTRA_SELECTED_PERMISSION);

            if (selectedPermission != null) {
                Gson gson = new Gson();
                requestedPermission = gson.fromJson(extras.getString(RequestPermissionActivity.EXTRA_SELECTED_PERMISSION), AvailablePermission.class);
            }
            String start = extras.getString(RequestPermissionActivity.EXTRA_START_DATE);
            if (start != null) {
                // The DateTime string constructor parses an ISO 8601 date-time string.
                startDate = new DateTime(extras.getString(RequestPermissionActivity.EXTRA_START_DATE));
            }
            String end = extras.getString(RequestPermissionActivity.EXTRA_END_DATE);
            if (end != null) {
                endDate = new DateTime(extras.getString(RequestPermissionActivity.EXTRA_END_DATE));
            }

            // getBoolean returns false when the extra is absent.
            isAFullDayRequest = extras.getBoolean(RequestPermissionActivity.EXTRA_FULL_DAY);
        }
    }

    private void paintCircleLetter() {
        // The badge shows the permission's abbreviation on its own color. Color.parseColor throws
        // IllegalArgumentException for a color string it cannot parse.
        TextDrawable drawableRound = TextDrawable.builder()
                .buildRound(requestedPermission.getAbr(), Color.parseColor(requestedPermission.getColor()));
        ivCircleLetter.setImageDrawable(drawableRound);
    }

    private void paintDates() {
        String start;
        String finish;

        // Paint format variations: when the request should show the hours...
        if (requestedPermission.getAssignType() == ServerConstants.PERMISSION_TYPE_HOURS &&
                !isAFullDayRequest && DateUtils.isSameDayDates(startDate, endDate)) {

            // An end time before the start time means the request ends on the next day
            if (endDate.isBefore(startDate)) {
                // Example: a start of 22:00 and an end of 02:00 on the same day moves the end to
                // 02:00 on the next day. This shifted endDate is also what gets sent.
                endDate = endDate.plusDays(1);
            }

            // Checked after the shift, so a request from 23:00 to 01:00 on the last day of a year
            // prints the year on both dates.
            if (DateUtils.isSameYearDates(startDate, endDate)) {
                start = startDate.toString("d MMMMM - HH:mm");
                finish = endDate.toString("d MMMMM - HH:mm");
            } else {
                start = startDate.toString("d MMMMM yyyy - HH:mm");
                finish = endDate.toString("d MMMMM yyyy - HH:mm");
            }

        } else {
            if (DateUtils.isSameYearDates(startDate, endDate)) {
                start = startDate.toString("d MMMM");
                finish = endDate.toString("d MMMM");
            } else {
                start = startDate.toString("d MMMM yyyy");
                finish = endDate.toString("d MMMM yyyy");
            }
        }

        // Any time of exactly 00:00 is stripped, and only the hour branch can produce one.
        tvStart.setText(removeUselessHours(start));
        tvFinish.setText(removeUselessHours(finish));
    }

    /**
     * Example: "5 March - 00:00" becomes "5 March", while "5 March - 09:30" stays unchanged.
     */
    private String removeUselessHours(String str) {
        String result = str;
        if (str.contains(" - 00:00")) {
            result = result.replace(" - 00:00", "");
        }
        return result;
    }

    // EVENTBUS
    // -----------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final RequestNewPermissionEvent event) {
        LoadingIconUtil.stopLoading(this);

        // The response must be a JSON object: JsonParser throws on malformed text, and
        // getAsJsonObject throws on any other JSON type.
        JsonObject jsonResponse = new JsonParser().parse(event.response).getAsJsonObject();
        // A response with no ok key is treated as a failure.
        if (jsonResponse.has(ServerConstants.JSON_KEY_OK)) {
            if (jsonResponse.get(ServerConstants.JSON_KEY_OK).getAsBoolean()) {
                String msg = getResources().getString(R.string.permission_processed);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(this, PermissionActivity.class);
                // CLEAR_TOP finishes any activities above an existing PermissionActivity in the
                // task, which closes this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                new Tracker().trackNewPermissionRequestSuccess(this);

            } else {
                // When ok is false and there is no err, the generic ErrorMessage kind 1 is shown.
                if (jsonResponse.has(ServerConstants.JSON_KEY_ERROR)) {
                    String error = jsonResponse.get(ServerConstants.JSON_KEY_ERROR).getAsString();
                    // The server's error text is shown as-is in a dialog titled with the error
                    // string.
                    showErrorDialog(error);
                } else {
                    ErrorMessage.show(this, rootView, ErrorMessage.ERROR);
                }
                new Tracker().trackNewPermissionRequestFailed(this);
            }

        } else {
            ErrorMessage.show(this, rootView, ErrorMessage.ERROR);
            new Tracker().trackNewPermissionRequestFailed(this);
        }
    }

    private void showErrorDialog(String info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(info).setTitle(getString(R.string.error));

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
