/*
 * Binds a list of inquiries to the same card_inquiry rows the chat list uses, showing the property
 * title, sender name, message and property picture as a circle. Tapping a row stores that inquiry
 * as the selected inquiry in DataHolder and opens EnquiryActivity. The intent carries no extras,
 * so the selection travels only through DataHolder. The activity and list are static so the static
 * ViewHolder's listener can reach them, and each new adapter replaces them for every holder.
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
import com.alralor.ajmanproperties.activities.EnquiryActivity;
import com.alralor.ajmanproperties.models.InquiryModel;
import com.alralor.ajmanproperties.utils.DataHolder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class InquiriesCustomListAdapter extends RecyclerView.Adapter<InquiriesCustomListAdapter.ViewHolder> {
    private static Activity mActivity;
    private DisplayImageOptions mDisplayCircleImageOptions;
    private static List<InquiryModel> mDataset;

    public InquiriesCustomListAdapter(Activity activity, final List<InquiryModel> dataset) {
        mActivity = activity;
        mDataset = dataset;

        // These are the same image settings the other adapters use: memory and disk caching, no
        // scaling, 4 bytes per pixel, and agent_default while loading or on failure.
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
        holder.propertyTitle.setText(mDataset.get(position).getPropertyTitle());
        holder.senderName.setText(mDataset.get(position).getSenderName());
        holder.message.setText(mDataset.get(position).getMessage());
        // Unlike the chat list, the image here comes from the property picture, not from a user
        // picture.
        ImageLoader.getInstance().displayImage(mDataset.get(position).getPropertyPic(), holder.displayImg, mDisplayCircleImageOptions);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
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
                    // getAdapterPosition is read when the row is tapped, so it matches the row
                    // after any insertions or removals since binding.
                    DataHolder.getInstance().setSelectedInquiry(mDataset.get(getAdapterPosition()));
                    Intent intent = new Intent(mActivity, EnquiryActivity.class);
                    mActivity.startActivity(intent);
                }
            });
        }
    }
}
