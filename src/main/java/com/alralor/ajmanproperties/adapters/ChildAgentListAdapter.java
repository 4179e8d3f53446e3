/*
 * Binds a list of agents to card_child_agent rows showing the name, the number and a circular
 * profile picture loaded through ImageLoader, and lets the owner read or delete rows by position.
 * As in the other adapters, the activity and list are static, so each new instance replaces them
 * for all instances. The list passed in is used directly, so removeItem shrinks the caller's list
 * as well.
 */
package com.alralor.ajmanproperties.adapters;

import android.app.Activity;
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
import com.alralor.ajmanproperties.models.AgentModel;
import com.alralor.ajmanproperties.utils.ProgressDialogue;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChildAgentListAdapter extends RecyclerView.Adapter<ChildAgentListAdapter.ViewHolder> {
    private static Activity mActivity;
    private DisplayImageOptions mDisplayCircleImageOptions;
    private static List<AgentModel> mDataset;
    private ProgressDialogue dialog;

    public ChildAgentListAdapter(Activity activity, final List<AgentModel> dataset) {
        mActivity = activity;
        mDataset = dataset;
        dialog = new ProgressDialogue(mActivity);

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
                inflate(R.layout.card_child_agent, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.agentName.setText(mDataset.get(position).getAgentName());
        holder.agentNumber.setText(mDataset.get(position).getAgentNumber());
        ImageLoader.getInstance().displayImage(mDataset.get(position).getProfilePic(), holder.displayImg, mDisplayCircleImageOptions);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * position must lie in 0..size-1, or List.remove throws IndexOutOfBoundsException.
     * notifyItemRemoved animates the deletion, and notifyItemRangeChanged then rebinds the rows
     * from position onward, each of whose index dropped by one. For example, removing position 2
     * from five agents moves the old rows 3 and 4 to positions 2 and 3.
     */
    public void removeItem(int position){
        mDataset.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mDataset.size());
    }

    /**
     * This returns the same object the list holds, so changes made to it appear after that row is
     * next bound.
     */
    public AgentModel getCuurentItem(int position){
        return mDataset.get(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView agentName;
        TextView agentNumber;
        CircleImageView displayImg;

        public ViewHolder(View view) {
            super(view);
            agentName = (TextView) view.findViewById(R.id.child_agent_name);
            agentNumber = (TextView) view.findViewById(R.id.child_agent_number);
            displayImg = (CircleImageView) view.findViewById(R.id.display_img);
        }
    }
}
