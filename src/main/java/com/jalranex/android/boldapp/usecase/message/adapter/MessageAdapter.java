/*
 * Binds a list of Message objects into row_message rows of a RecyclerView, taking the title, text,
 * date and icon from a MessagePresenter built for each row. Each bind decides the unread styling
 * from the presenter's viewed flag together with the ID list kept by PrefsManager, so a message
 * marked as seen locally shows as read before the server data changes. Tapping a row enqueues
 * CheckMessageIntentService for that message ID and opens MessageDetailActivity with the same
 * Message.
 */
package com.jalranex.android.boldapp.usecase.message.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.usecase.message.MessageDetailActivity;
import com.jalranex.android.boldapp.usecase.message.MessagePresenter;
import com.jalranex.android.boldapp.usecase.message.task.CheckMessageIntentService;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.message.Message;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    /**
     * Only the reference is stored, so getItemCount and every bind read the caller's list
     * directly; changes to it need an adapter notify call to show.
     */
    private List<Message> messageList;
    private Context context;
    private int newStatusBackgroundColor;
    private int defaultBackgroundColor;

    private static final int TEXT_SIZE_MEDIUM = 18;
    private static final int TEXT_SIZE_SMALL = 14;

    public MessageAdapter(Context context, List<Message> messageList) {
        this.messageList = messageList;
        this.context = context;
        // Both colours are resolved once here, so each bind only swaps the background; transparent
        // lets whatever is behind the row show through for read messages.
        this.newStatusBackgroundColor = context.getResources().getColor(R.color.new_messages_not_seen_background);
        this.defaultBackgroundColor = context.getResources().getColor(android.R.color.transparent);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_message, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        MessagePresenter presenter = new MessagePresenter(messageList.get(position));
        holder.tvTitle.setText(presenter.getTitle());
        holder.tvMessage.setText(presenter.getTextMessage());
        holder.tvDate.setText(presenter.getDate());
        presenter.paintIcon(holder.ivIcon);

        // The seen list is reloaded from preferences on every bind, so IDs added after the adapter
        // was built take effect on the next rebind.
        List<Integer> seenMessagesList = PrefsManager.getSeenMessagesList(context);
        // A row is styled as read when either source says so. Both branches set both the
        // background and the typeface because recycled holders keep the previous row's styling.
        if       ( presenter.isViewed() || seenMessagesList.contains(messageList.get(position).getID()) ) {
            holder.rootView.setBackgroundColor(defaultBackgroundColor);
            holder.tvTitle.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.rootView.setBackgroundColor(newStatusBackgroundColor);
            holder.tvTitle.setTypeface(null, Typeface.BOLD);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check job is only enqueued here and runs in the background, so it does not
                // hold up the detail screen launch.
                CheckMessageIntentService.launchService(context, messageList.get(position).getID());
                MessageDetailActivity.launch(context, messageList.get(position));
            }
        });

    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivIcon;
        TextView tvTitle;
        TextView tvMessage;
        TextView tvDate;
        View rootView;

        public ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvMessage = itemView.findViewById(R.id.tv_message);
            rootView = itemView.findViewById(R.id.root_view);
        }

    }

}
