/*
 * Shows one message in full. launch serializes the Message to JSON in an intent extra, and
 * onCreate parses it back. onCreate fills the title, user, date and text through MessagePresenter,
 * paints the type icon and records the message id as seen in preferences. Multi-URL builds also
 * recolor the toolbar and status bar.
 */
package com.jalranex.android.boldapp.usecase.message;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.base.BaseActivity;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.message.Message;

public class MessageDetailActivity extends BaseActivity {

    private static final String EXTRA_MESSAGE = "message";
    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvUser;
    private TextView tvDate;
    private TextView tvText;
    private View rootView;

    public static void launch(Context context, Message message) {
        Intent intent = new Intent(context, MessageDetailActivity.class);
        // The message travels as a Gson JSON string, so the receiver must parse it back into the
        // same Message class.
        intent.putExtra(EXTRA_MESSAGE, new Gson().toJson(message));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_message_detail);
        super.onCreate(savedInstanceState);

        rootView = findViewById(R.id.rootView);

        ivIcon = findViewById(R.id.iv_icon);
        tvTitle = findViewById(R.id.tv_title);
        tvUser = findViewById(R.id.tv_user);
        tvDate = findViewById(R.id.tv_date);
        tvText = findViewById(R.id.tv_text);

        // Opened without extras, getExtras() returns null and this line throws. The extra is only
        // set by launch.
        Message message = new Gson().fromJson(getIntent().getExtras().getString(EXTRA_MESSAGE), Message.class);
        MessagePresenter messagePresenter = new MessagePresenter(message);
        tvTitle.setText(messagePresenter.getTitle());
        tvUser.setText(messagePresenter.getUserName());
        tvDate.setText(messagePresenter.getDateHour());
        tvText.setText(messagePresenter.getTextMessage());

        // The icon is left untouched when the message has no type, so the layout's own image
        // stays.
        messagePresenter.paintIcon(ivIcon);

        // The message is marked seen as soon as the detail screen opens, once its views have been
        // filled.
        PrefsManager.addSeenMessage(this, message.getID());

        // Same recoloring as the message list: toolbar always, status bar only from Lollipop on.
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
}
