/*
 * Binds a list of chat messages to card_inquiry rows showing the property name, sender name,
 * message text and the message's user picture, loaded through ImageLoader into a circle. Tapping a
 * row stores that message as the selected chat in DataHolder and opens ChatScreen with caller 6
 * and the row's recipient, sender and property ids. The activity and list are static so the static
 * ViewHolder's click listener can reach them. Every new adapter overwrites both, so taps in any
 * holder use the most recently built adapter's list and activity.
 */
package com.alralor.ajmanproperties.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.activities.ChatScreen;
import com.alralor.ajmanproperties.models.ChatMessage;
import com.alralor.ajmanproperties.utils.DataHolder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChatCustomListAdapter extends RecyclerView.Adapter<ChatCustomListAdapter.ViewHolder> {
    private static Activity mActivity;
    private DisplayImageOptions mDisplayCircleImageOptions;
    private static List<ChatMessage> mDataset;

    public ChatCustomListAdapter(Activity activity, final List<ChatMessage> dataset) {
        mActivity = activity;
        // The caller's list is kept as the same object, not copied, so updateDataSet changes that
        // list too.
        mDataset = dataset;

        // Images are cached in memory and on disk, shown with no scaling, decoded at 4 bytes per
        // pixel, and replaced by agent_default while loading or on failure.
        mDisplayCircleImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageOnFail(R.drawable.agent_default)
                .showImageOnLoading(R.drawable.agent_default)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.card_inquiry, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.propertyTitle.setText(mDataset.get(position).getPropertyName());
        holder.senderName.setText(mDataset.get(position).getSenderName());
        holder.message.setText(mDataset.get(position).getMessage());
        ImageLoader.getInstance().displayImage(mDataset.get(position).getUserPic(), holder.displayImg, mDisplayCircleImageOptions);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * The new rows are copied into the held list instead of swapping the reference, so the static
     * list the holders read stays the same object. When the argument is that same list, clearing
     * would empty it too and leave nothing to add.
     */
    public void updateDataSet(List<ChatMessage> chatMessageList) {
        // The list already held keeps its rows.
        if (chatMessageList != mDataset) {
            mDataset.clear();
            mDataset.addAll(chatMessageList);
        }
        // This runs in both cases, so passing the held list after changing it in place still
        // redraws every row.
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView propertyTitle;
        TextView senderName;
        TextView message;
        CircleImageView displayImg;

        public ViewHolder(View view) {
            super(view);
            propertyTitle = (TextView) view.findViewById(R.id.property_name);
            senderName = (TextView) view.findViewById(R.id.sender_name);
            message = (TextView) view.findViewById(R.id.inquiry_message);
            displayImg = (CircleImageView) view.findViewById(R.id.display_img);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, not at bind time, so it reflects rows
                    // added or removed since the holder was bound.
                    DataHolder.getInstance().setSelectedChat(mDataset.get(getAdapterPosition()));
                    Intent intent = new Intent(mActivity, ChatScreen.class);
                    intent.putExtra("caller", 6);
                    intent.putExtra("recipientId", mDataset.get(getAdapterPosition()).getRecipientId());
                    intent.putExtra("senderId", mDataset.get(getAdapterPosition()).getSenderId());
                    intent.putExtra("propertyId", mDataset.get(getAdapterPosition()).getPropertyId());
                    mActivity.startActivity(intent);
                }
            });
        }
    }
}
