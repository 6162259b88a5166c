/*
 * Displays one permission request, passed in as Gson JSON by lauch, and lets a pending one be
 * cancelled. onCreate decodes the permission, fills in the date range, round letter badge, name,
 * form ID and change date, and shows the remove button only for status 0. Pressing that button
 * starts CancelFormIntentService. The answer arrives as a CancelFormEvent while the activity is
 * resumed, and its JSON decides between returning to PermissionActivity and showing an error.
 */
package com.jalranex.android.boldapp.usecase.permission;

import android.content.Context;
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
import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.usecase.permission.event.CancelFormEvent;
import com.jalranex.android.boldapp.usecase.permission.task.CancelFormIntentService;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.LoadingIconUtil;
import com.jalranex.boldapp.api.bean.permission.Permission;
import com.jalranex.boldapp.api.util.DateUtils;
import com.jalranex.boldapp.api.util.ServerConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

public class PermissionDetailActivity extends BaseActivity {

    /**
     * Intent extra key under which lauch stores the JSON and onCreate reads it back.
     */
    private static final String PERMISSION = "permission";

    private Permission permission;

    private ImageView ivCircleLetter;
    private TextView tvStart;
    private TextView tvFinish;
    private DateTime startDate;
    private DateTime endDate;
    private View rootView;

    private PrettyString prettyString = new PrettyString();

    public static void lauch(Context context, Permission permission) {
        Intent intent = new Intent(context, PermissionDetailActivity.class);
        // The permission travels as a JSON string, so the detail screen works on its own
        // deserialized copy rather than the caller's object.
        intent.putExtra(PERMISSION, new Gson().toJson(permission));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_permission_detail);

        super.onCreate(savedInstanceState);

        rootView = findViewById(R.id.rootView);

        final Button butRemove = findViewById(R.id.but_remove);
        ivCircleLetter = findViewById(R.id.iv_circle_letter);
        TextView tvPermissionType = findViewById(R.id.tv_permission_type);
        tvStart = findViewById(R.id.tv_start);
        tvFinish = findViewById(R.id.tv_finish);
        TextView tvFormId = findViewById(R.id.tv_form_id);
        TextView tvChangeDate = findViewById(R.id.tv_change_date);

        // Requires an Intent built by lauch; with no extras, getExtras returns null and this line
        // throws.
        permission = new Gson().fromJson(getIntent().getExtras().getString(PERMISSION), Permission.class);

        paintDates();
        paintCircleLetter();

        tvPermissionType.setText(prettyString.capitalizeFirstCharIgnoringRomanNumerals(permission.getName()));
        tvFormId.setText(String.valueOf(permission.getID()));
        DateTime changeDate = new DateTime(permission.getChangeDate());
        // In these Joda patterns, d is the unpadded day, MMMMM the full month name and HH the
        // 24-hour hour.
        tvChangeDate.setText(changeDate.toString("d MMMMM yyyy - HH:mm"));

        // Only pending requests can be cancelled
        if (permission.getStatus() == 0) {
            butRemove.setVisibility(View.VISIBLE);
        } else {
            butRemove.setVisibility(View.GONE);
        }

        butRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadingIconUtil.startLoading(PermissionDetailActivity.this);
                CancelFormIntentService.launchService(PermissionDetailActivity.this, permission.getID());
            }
        });

        // With multi-URL enabled, the button takes the configured secondary colour instead of the
        // layout's.
        if (Flavors.isMultiURLEnabled() && (butRemove != null)) {
            butRemove.setBackgroundColor(ConfigurationProvider.getSecondaryColor(this));
        }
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

    private void paintCircleLetter() {
        TextDrawable drawable = TextDrawable.builder()
                .buildRound(permission.getAbbreviation(), Color.parseColor(permission.getColour()));
        ivCircleLetter.setImageDrawable(drawable);
    }

    private void paintDates() {
        String startDateTxt = "";
        String finishDateTxt = "";

        startDate = new DateTime(permission.getStartDate());
        endDate = new DateTime(permission.getEndDate());
        // The format narrows with the span. Different years show day, month and year on both ends,
        // and the same year with different days drops the year. On a single day, full-day
        // permissions show day and month only; otherwise the start shows day, month and time and
        // the end shows only its time, so a 09:00 to 13:30 slot reads as day, month and 09:00,
        // then 13:30.
        if (DateUtils.isSameYearDates(startDate, endDate)) {
            if (DateUtils.isSameDayDates(startDate, endDate)) {
                // A full-day permission on one day shows the same day text in both fields.
                if (permission.getIsFullDay() == 1) {
                    startDateTxt = startDate.toString("d MMMM");
                    finishDateTxt = endDate.toString("d MMMM");
                } else {
                    startDateTxt = startDate.toString("d MMMMM - HH:mm");
                    finishDateTxt = endDate.toString("HH:mm");
                }

            } else {
                startDateTxt = startDate.toString("d MMMM");
                finishDateTxt = endDate.toString("d MMMM");
            }
        } else {
            startDateTxt = startDate.toString("d MMMM yyyy");
            finishDateTxt = endDate.toString("d MMMM yyyy");
        }

        tvStart.setText(startDateTxt);
        tvFinish.setText(finishDateTxt);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CancelFormEvent event) {

        LoadingIconUtil.stopLoading(this);
        // The response is parsed as a JSON object. Only an ok key set to true counts as success; a
        // missing key or a false value leads to an error message.
        JsonObject jsonObject = new JsonParser().parse(event.response).getAsJsonObject();
        if (jsonObject.has(ServerConstants.JSON_KEY_OK)) {
            if (jsonObject.get(ServerConstants.JSON_KEY_OK).getAsBoolean()) {

                Toast.makeText(PermissionDetailActivity.this, R.string.cancel_form_ok, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(PermissionDetailActivity.this, PermissionActivity.class);
                // CLEAR_TOP, when PermissionActivity is already in the back stack, finishes the
                // activities above it, this one included, and brings it back to the front.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            } else {

                if (jsonObject.has(ServerConstants.JSON_KEY_ERROR)) {

                    // The server's error text is shown unchanged in a dialog; without an error
                    // key, the generic message is shown instead.
                    showErrorDialog(jsonObject.get(ServerConstants.JSON_KEY_ERROR).getAsString());

                } else {
                    ErrorMessage.show(this, rootView, ErrorMessage.ERROR);
                }
            }
        } else {
            ErrorMessage.show(this, rootView, ErrorMessage.ERROR);
        }

    }
    private void showErrorDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setTitle(getString(R.string.error));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
