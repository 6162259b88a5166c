/*
 * Shows the user's personal data as a list of label and value rows. onCreate paints the copy kept
 * by PrefsManager and then starts LoadPersonalDataIntentService. The service's result comes back
 * as a LoadPersonalDataEvent in onEventMainThread, which stores and repaints fresh data or shows
 * an error. The activity receives that event only while it is registered with EventBus, between
 * onResume and onPause.
 */
package com.jalranex.android.boldapp.usecase.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fewlaps.prettystrings.PrettyString;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.base.BaseActivity;
import com.jalranex.android.boldapp.base.customview.ErrorMessage;
import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.usecase.profile.event.LoadPersonalDataEvent;
import com.jalranex.android.boldapp.usecase.profile.task.LoadPersonalDataIntentService;
import com.jalranex.android.boldapp.utils.LoadingIconUtil;
import com.jalranex.android.boldapp.utils.PrefsManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Map;

/**
 * The user's personal data. The copy kept in preferences is shown at once; the server's data then
 * replaces it on screen and in preferences.
 */
public class ProfileActivity extends BaseActivity {

    private View rootView;
    private LinearLayout llPersonalData;
    private PrettyString prettyString = new PrettyString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_profile);
        super.onCreate(savedInstanceState);

        new Tracker().trackContentView(this, "Profile");

        rootView = findViewById(R.id.rootView);
        llPersonalData = findViewById(R.id.ll_personal_data);

        String savedPersonalData = PrefsManager.loadPersonalData(this);
        if (savedPersonalData != null) {
            paintPersonalData(new JsonParser().parse(savedPersonalData));
        }

        // The loading indicator goes up before the request starts, and onEventMainThread hides it
        // whatever the outcome.
        LoadingIconUtil.startLoading(this);
        LoadPersonalDataIntentService.launchService(this);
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
     * The data is an object: one row per field, its name as label and its value below.
     */
    private void paintPersonalData(JsonElement personalData) {
        // Old rows are cleared first, so a repaint replaces the saved copy instead of appending to
        // it. Null or non-object data leaves the list empty.
        llPersonalData.removeAllViews();
        if (personalData == null || !personalData.isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> field : personalData.getAsJsonObject().entrySet()) {
            JsonElement value = field.getValue();
            String valueText;
            // Example: a JSON null shows an empty value, "age": 30 shows 30 and a string shows
            // without quotes, while a nested object or array such as [1,2] shows its JSON text.
            if (value.isJsonNull()) {
                valueText = "";
            } else if (value.isJsonPrimitive()) {
                valueText = value.getAsString();
            } else {
                valueText = value.toString();
            }

            // Inflating with the parent but without attaching gives the row the parent's layout
            // params; addView then attaches it.
            View row = getLayoutInflater().inflate(R.layout.item_profile_field, llPersonalData, false);
            ((TextView) row.findViewById(R.id.tv_label)).setText(prettyString.capitalizeFirstChar(field.getKey()));
            ((TextView) row.findViewById(R.id.tv_value)).setText(valueText);
            llPersonalData.addView(row);
        }
    }

    // EVENTBUS
    // -----------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadPersonalDataEvent event) {
        LoadingIconUtil.stopLoading(this);

        // These are the codes LoadPersonalDataIntentService posts: 0 success, 3 no connection, 1
        // wrong credentials and 7 disabled user. Code 4 and any other code show the generic error.
        // On an error, the rows already painted stay on screen.
        if (event.code == 0) {
            // Only non-null data is saved, but a null result still repaints, which empties the
            // list while the old stored copy stays in preferences.
            if (event.personalData != null) {
                PrefsManager.savePersonalData(this, event.personalData.toString());
            }
            paintPersonalData(event.personalData);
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
