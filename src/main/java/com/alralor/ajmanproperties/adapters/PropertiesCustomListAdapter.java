/*
 * Shows property listings as cards in a RecyclerView and narrows them with a filter that reads a
 * shared selection map in DataHolder rather than typed text. Three lists are kept: the rows on
 * screen, a full copy that the constructor and updateDataSet set and each filter pass reads, and
 * the latest filtered result that publishResults copies into the rows. Binding fills each card and
 * gives it a nested pager of remote images. It also wires taps that store the chosen property in
 * DataHolder before starting a detail, map or chat screen, or that dial or text the agent. A
 * favourite toggle is written to PropertyDatabase at once, and on the favourites screen an
 * unfavourited card is also taken off the rows.
 */
package com.alralor.ajmanproperties.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.activities.ChatScreen;
import com.alralor.ajmanproperties.activities.FavouritesActivity;
import com.alralor.ajmanproperties.activities.MapsActivity;
import com.alralor.ajmanproperties.activities.PropertyDetailScreen;
import com.alralor.ajmanproperties.databases.PropertyDatabase;
import com.alralor.ajmanproperties.models.PropertyModel;
import com.alralor.ajmanproperties.utils.ClickableViewPager;
import com.alralor.ajmanproperties.utils.DataHolder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Positions given to the view holders index mDataset, so every change to that list is followed by
 * a notify call, as in deleteItem, updateDataSet and publishResults.
 */
public class PropertiesCustomListAdapter extends RecyclerView.Adapter<PropertiesCustomListAdapter.ViewHolder> implements Filterable {

    /**
     * Created on the first getFilter call and reused after that, so one CustomFilter serves every
     * search on this adapter.
     */
    private Filter filter;


    /**
     * Each adapter keeps its own lists, so building a new adapter leaves what another one shows
     * as it is.
     */
    private List<PropertyModel> mDataset = new ArrayList<>();
    /**
     * When no filter is selected, this list itself goes into the filter results, and
     * publishResults copies its items into mDataset rather than sharing the list.
     */
    private List<PropertyModel> mDataset_All;
    /**
     * Holds the matches of the latest filter pass; performFiltering builds a new list at the start
     * of each pass before adding to it.
     */
    private List<PropertyModel> mDataset_Suggestion;

    /**
     * Agent photo options: cached in memory and on disk, full ARGB_8888 bitmaps, no scaling, with
     * the default agent drawable shown while loading and on failure.
     */
    private DisplayImageOptions mDisplayImageOptionsCircle;
    private Activity mActivity;

    /**
     * The given list is copied twice, into the rows and into the full list, so adding to or
     * removing from the caller's list later does not reach this adapter unless updateDataSet is
     * called.
     */
    public PropertiesCustomListAdapter(Activity mActivity, List<PropertyModel> mDataset) {
        // Click handlers and the filter use the activity that built this adapter.
        this.mActivity = mActivity;
        // The list is cleared and refilled rather than replaced. It is the same list object
        // that onBindViewHolder and getItemCount read.
        this.mDataset.clear();
        this.mDataset.addAll(mDataset);
        this.notifyItemRangeInserted(0,this.mDataset.size());

        // This is a copy taken here and again by updateDataSet; deleteItem does not touch it, so
        // every later filter pass starts from the latest full list.
        mDataset_All = new ArrayList<PropertyModel>(mDataset);
        mDataset_Suggestion = new ArrayList<PropertyModel>();

        mDisplayImageOptionsCircle = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .showImageOnFail(R.drawable.agent_default)
                .showImageOnLoading(R.drawable.agent_default)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    /**
     * Every row uses the same card layout; the view holder looks up the card's child views once,
     * so binding does not repeat findViewById.
     */
    @Override
    public PropertiesCustomListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_item, parent, false);

        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final PropertiesCustomListAdapter.ViewHolder holder, final int position) {

        // Read by position from the rows now shown. The listeners below capture this object, so a
        // click acts on the property bound here even if the list shifts before the next bind.
        final PropertyModel currentProperty = mDataset.get(position);

        holder.agentName.setText(currentProperty.getAgentName());
        holder.agencyName.setText(currentProperty.getAgencyName());
        holder.createdTime.setText(" "+currentProperty.getPropertyDuration());

        holder.price.setText(currentProperty.getPrice());

        // The price suffix shows only for rent listings with a non-empty duration: duration "Year"
        // on a rent listing gives "/Year", while a sale listing gets an empty suffix even if a
        // duration is set. The else branch clears text left by the card's previous property.
        if(currentProperty.getPriceDuration() != null && !currentProperty.getPriceDuration().equals("") && currentProperty.getType().equalsIgnoreCase("rent"))
        {
            holder.duration.setText("/"+currentProperty.getPriceDuration());
        }else holder.duration.setText("");

        holder.address.setText(currentProperty.getPopertyAddress());
        holder.propertyType.setText(currentProperty.getPropertyType());

        // Only the exact string "0" is shown as NA; any other value, numeric or not, is shown as
        // given.
        if(currentProperty.getNoOfBeds().equals("0"))
            holder.noOfBeds.setText("NA");
        else holder.noOfBeds.setText(currentProperty.getNoOfBeds());

        if(currentProperty.getNoOfWashrooms().equals("0"))
            holder.noOfWashrooms.setText("NA");
        else holder.noOfWashrooms.setText(currentProperty.getNoOfWashrooms());


        // Counts the image paths; a null array shows 0.
        holder.imageCount.setText(""+(currentProperty.getImagesList() != null ? currentProperty.getImagesList().length : 0));
        // The heart is set on every bind because a recycled card would otherwise keep the last
        // property's icon.
        if(currentProperty.isFavourite()){
            holder.isFav.setImageResource(R.drawable.heart_fav);
        }else holder.isFav.setImageResource(R.drawable.heart);

        // A transparent background, so only the heart drawable shows.
        holder.isFav.setBackgroundColor(Color.TRANSPARENT);

        // The toggle reads the flag at click time, flips it on the model and writes the change to
        // PropertyDatabase: adding stores the whole property, removing deletes it by id.
        holder.isFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!currentProperty.isFavourite()){
                    holder.isFav.setImageResource(R.drawable.heart_fav);
                    currentProperty.setFavourite(true);
                    PropertyDatabase.getInstance(mActivity).addProperty(currentProperty);
                }else{
                    holder.isFav.setImageResource(R.drawable.heart);
                    currentProperty.setFavourite(false);
                    PropertyDatabase.getInstance(mActivity).deleteProperty(currentProperty.getId());
                    // In the favourites screen, an item that is no longer a favourite is also
                    // taken off the visible list, at the card's current position.
                    if(mActivity instanceof FavouritesActivity)
                    {
                        // The position is read at tap time rather than taken from the bind,
                        // because earlier removals shift the cards below them up.
                        deleteItem(holder.getAdapterPosition());
                    }
                }
            }
        });

        // The gallery gets a new pager adapter only when the property has at least one image path;
        // otherwise a recycled card drops the previous property's images.
        if(mDataset.get(position).getImagesList() != null && mDataset.get(position).getImagesList().length > 0){
            // Arrays.asList wraps the model's image array without copying it, and the pager reads
            // the paths from it.
            holder.galleryPager.setAdapter(new PropertiesCustomListAdapter.ImagePagerAdapter(mActivity, Arrays.asList(mDataset.get(position).getImagesList())));
            holder.galleryPager.setBackground(null);
        } else {
            holder.galleryPager.setAdapter(null);
            holder.galleryPager.setBackgroundResource(R.drawable.no_image);
        }

        // Loaded asynchronously with the circle options, so the default agent drawable shows until
        // the photo arrives or if it fails.
        ImageLoader.getInstance().displayImage(mDataset.get(position)
                .getAgentImg(), holder.agentImg, mDisplayImageOptionsCircle);

        holder.address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent carries no extras; the selected property reaches the map screen only
                // through DataHolder, so it is set before the activity starts.
                DataHolder.getInstance().setSelectedProperty(currentProperty);

                Intent intent = new Intent(mActivity, MapsActivity.class);

                mActivity.startActivity(intent);
            }
        });

        holder.callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Calling needs a confirmation first. ACTION_DIAL then only opens the dialer with
                // the number filled in, so no call is placed from this code.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                builder.setMessage("Are you sure you want to call this number: "+currentProperty.getAgentNumber()+" ?");

                builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+currentProperty.getAgentNumber()));
                        mActivity.startActivity(intent);
                    }
                });
                // A null listener means Cancel just closes the dialog.
                builder.setNegativeButton("Cancel", null);
                builder.show();
            }
        });

        holder.smsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The mms-sms type with an "address" extra asks a messaging app to open a message
                // to the agent's number.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("address",currentProperty.getAgentNumber());
                mActivity.startActivity(smsIntent);
            }
        });

        holder.chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DataHolder.getInstance().setSelectedProperty( currentProperty);
                // An agent cannot start a chat on their own listing: when a signed-in agent's id
                // equals the property's agent id, only a toast is shown.
                if(DataHolder.getInstance().getCurrentAgent()!= null
                        && DataHolder.getInstance().getCurrentAgent().getAgentId() == currentProperty.getAgentId()){

                    Toast.makeText( mActivity,"You can't chat on your own property.",Toast.LENGTH_SHORT).show();

                }else{
                    // A guest is identified by the guestId stored in this preferences file, with
                    // "-1" when none is stored; a signed-in agent's id replaces either.
                    SharedPreferences pref = mActivity.getSharedPreferences("gabSharedData", Context.MODE_PRIVATE);
                    Intent intent = new Intent(mActivity, ChatScreen.class);
                    // The ids are sent as strings, each built by appending "" to the value; caller
                    // is fixed at 2 for chats started from a card.
                    intent.putExtra("caller",2);

                    intent.putExtra("recipientId", currentProperty.getAgentId()+"");

                    String senderId = pref.getString("guestId", "-1");

                    if(DataHolder.getInstance().getCurrentAgent() != null){
                        senderId = DataHolder.getInstance().getCurrentAgent().getAgentId()+"";
                    }

                    intent.putExtra("senderId", senderId);
                    intent.putExtra("propertyId",currentProperty.getId()+"");

                    mActivity.startActivity(intent);
                }
            }
        });

    }

    /**
     * Holds one card's child views, found once per inflated card and reused on every bind. Its
     * click listeners are set here rather than in onBindViewHolder, because they need only the
     * holder's position at tap time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView agentName;
        TextView agencyName;
        TextView createdTime;
        TextView price;
        TextView duration;
        TextView address;
        TextView noOfBeds;
        TextView noOfWashrooms;
        TextView propertyType;
        ImageView isFav;
        ClickableViewPager galleryPager;
        CircleImageView agentImg;
        TextView imageCount;
        TextView callBtn;
        TextView smsBtn;
        TextView chatBtn;

        public ViewHolder(View view) {
            super(view);

            agentName = (TextView) view.findViewById(R.id.agent_name);
            agencyName = (TextView) view.findViewById(R.id.agency_name);
            createdTime = (TextView) view.findViewById(R.id.created_time);
            price = (TextView) view.findViewById(R.id.price_details);
            duration = (TextView) view.findViewById(R.id.price_duration);
            address = (TextView) view.findViewById(R.id.address_details);
            noOfBeds = (TextView) view.findViewById(R.id.no_of_beds);
            noOfWashrooms = (TextView) view.findViewById(R.id.no_of_washrooms);
            propertyType = (TextView) view.findViewById(R.id.property_type);
            isFav = (ImageView) view.findViewById(R.id.is_fav);
            galleryPager = (ClickableViewPager) view.findViewById(R.id.gallery_pager);
            agentImg = (CircleImageView) view.findViewById(R.id.agent_img);
            imageCount = (TextView) view.findViewById(R.id.gallery_count);
            callBtn = (TextView) view.findViewById(R.id.call);
            smsBtn = (TextView) view.findViewById(R.id.sms);
            chatBtn = (TextView) view.findViewById(R.id.chat);

            // A tap on the card or on any gallery page opens the detail for whatever property now
            // sits at this holder's position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetail(getAdapterPosition());
                }
            });
            galleryPager.setOnItemClickListener(new ClickableViewPager.
                    OnItemClickListener()  {

                @Override
                public void onItemClick(int position) {
                    openDetail(getAdapterPosition());
                }
            });

        }
    }

    // A card's tap selects its property and opens its detail
    private void openDetail(int position) {
        // The property reaches the detail screen only through DataHolder. The position indexes
        // mDataset, so while a filter is on it picks from the filtered rows.
        DataHolder.getInstance().setSelectedProperty(mDataset.get(position));
        mActivity.startActivity(new Intent(mActivity, PropertyDetailScreen.class));
    }

    /**
     * Pages one card's gallery: one inflated image layout per path, each loaded by ImageLoader,
     * with no state saved. Being static, it holds no reference to the outer adapter.
     */
    private static class ImagePagerAdapter extends PagerAdapter {

        private List<String> mImagesPath;
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private DisplayImageOptions mDisplayImageOptions;

        public ImagePagerAdapter(Context mContext, List<String> mImagesPath) {
            this.mContext = mContext;
            this.mImagesPath = mImagesPath;
            this.mLayoutInflater = LayoutInflater.from(mContext);
            // Gallery images are decoded as RGB_565 with EXACTLY scaling and cached on disk only.
            // The image view is cleared before each load, no_image shows on failure, and each
            // image fades in over 300 ms.
            this.mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .showImageOnFail(R.drawable.no_image)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();
        }

        @Override
        public int getCount() {
            // One page per path. An empty list would give zero pages, but onBindViewHolder builds
            // this adapter only when there is at least one path.
            return mImagesPath.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Inflated without attaching, then added to the pager below at index 0; the returned
            // view is the key that isViewFromObject and destroyItem receive.
            View imageLayout = mLayoutInflater.inflate(R.layout.item_pager_image,
                    view, false);
            assert imageLayout != null;

            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
            // The spinner shows while loading and hides on both failure and success, so a failed
            // page ends with the no_image drawable and no spinner.
            ImageLoader.getInstance().displayImage(mImagesPath
                    .get(position), imageView, mDisplayImageOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            spinner.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            spinner.setVisibility(View.GONE);
                        }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                        Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }
            });
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        /**
         * With an empty restore and a null save, the pager keeps no page state across a save and
         * restore.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned for that page.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key is the view itself, and View does not override equals, so this compares
            // identity.
            return view.equals(object);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the rows on screen, which are the filtered ones after a filter pass.
        return mDataset.size();
    }

    /**
     * Removes the row from the visible rows only and animates just that row; an index outside the
     * list throws IndexOutOfBoundsException. The full list keeps the property, so a later publish
     * can show it again.
     */
    public PropertyModel deleteItem(int index) {
        PropertyModel property = mDataset.remove(index);
        notifyItemRemoved(index);
        return property;
    }

    /**
     * Replaces the displayed rows and the full list used by the filter, so a later filter pass
     * rebuilds the rows from this list.
     */
    public void updateDataSet(List<PropertyModel> propertiesList) {
        mDataset.clear();
        mDataset.addAll(propertiesList);
        mDataset_All = new ArrayList<PropertyModel>(propertiesList);
        // A full refresh, since the new list can differ at any position; a filter in effect is not
        // applied again until filter() is called.
        notifyDataSetChanged();
    }

    /*
    * Filter functionality for searching in properties..
    * */

    @Override
    public Filter getFilter() {
        // Created lazily; CustomFilter is an inner class, so it reads and replaces this adapter's
        // lists directly.
        if(filter == null )
        {
            filter =  new CustomFilter();
        }

        return filter;
    }

    // A room count above five is matched as "+", the character the "5+" choice puts in its class
    private static String roomCount(String count) {
        // Only all-digit strings are converted: "7" or "12" become "+", "3" stays "3", and "0"
        // stays "0", which no class in the filter accepts, so a zero count fails whenever a filter
        // is set. A digit string too long for a long throws, and the filter's per-property catch
        // then leaves that property out.
        return count.matches("\\d+") && Long.parseLong(count) > 5 ? "+" : count;
    }

    /**
     * The typed constraint is never read. Each pass reads the selection map in DataHolder, builds
     * one matcher or range per criterion, and keeps each property of the full list that meets all
     * of them. Filter runs performFiltering on a worker thread and publishResults on the main
     * thread.
     */
    private class CustomFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence filter) {
            FilterResults results = new FilterResults();

            // A null or empty selection map means no filter at all, so the full list is returned.
            if(DataHolder.getInstance().getSlectedFilter() != null
                    &&  !DataHolder.getInstance().getSlectedFilter().isEmpty())
            {
                // A new suggested list, so the one handed to the last publish is left alone.
                mDataset_Suggestion = new ArrayList<PropertyModel>();

                Pattern typepattern = null;
                if(DataHolder.getInstance().getSlectedFilter().get("key_type")!=null
                        && !DataHolder.getInstance().getSlectedFilter().get("key_type").equals(""))
                {
                    // matches() must cover the whole value, so a property passes only if its type
                    // is exactly the selected word.
                    typepattern = Pattern.compile(Pattern.quote(DataHolder.getInstance().getSlectedFilter().get("key_type")));
                }

                // Payment is checked only when a payment option is selected, with the chosen word
                // built the same way as the type pattern.
                Pattern paymentpattern = null;
                if(DataHolder.getInstance().getSlectedFilter().get("key_payment")!=null
                        && !DataHolder.getInstance().getSlectedFilter().get("key_payment").equals(""))
                {
                    paymentpattern = Pattern.compile(Pattern.quote(DataHolder.getInstance().getSlectedFilter().get("key_payment")));
                }


                // Missing bed bounds default to 1 and 5+, which gives the widest class, [1-5+].
                String minbeds = "1";
                if(DataHolder.getInstance().getSlectedFilter().get("key_minbeds")!=null
                        && !DataHolder.getInstance().getSlectedFilter().get("key_minbeds").equals(""))
                {
                    minbeds = DataHolder.getInstance().getSlectedFilter().get("key_minbeds");
                }

                String maxbeds = "5+";
                if(DataHolder.getInstance().getSlectedFilter().get("key_maxbeds")!=null
                        && !DataHolder.getInstance().getSlectedFilter().get("key_maxbeds").equals(""))
                {
                    maxbeds = DataHolder.getInstance().getSlectedFilter().get("key_maxbeds");
                }

               Pattern bedspattern;
                // Builds a one-character class from the min and max selections, where "+" stands
                // for a count above five (see roomCount). When max is below min, the class shrinks
                // to min alone: min "3" with max "1" gives [3-3]. An unknown min falls back to
                // [1-5+].
                switch (minbeds){
                    case "1":
                        switch (maxbeds){
                            case "1": bedspattern = Pattern.compile("[1-1]"); break;
                            case "2": bedspattern = Pattern.compile("[1-2]");break;
                            case "3": bedspattern = Pattern.compile("[1-3]");break;
                            case "4": bedspattern = Pattern.compile("[1-4]");break;
                            case "5": bedspattern = Pattern.compile("[1-5]");break;
                            case "5+": bedspattern = Pattern.compile("[1-5+]");break;
                            // A max outside these cases, such as "6", is treated like 5+.
                            default: bedspattern =  Pattern.compile("[1-5+]");break;
                        }
                        break;
                    case "2":
                        switch (maxbeds){
                            case "1": bedspattern = Pattern.compile("[2-2]"); break;
                            case "2": bedspattern = Pattern.compile("[2-2]");break;
                            case "3": bedspattern = Pattern.compile("[2-3]");break;
                            case "4": bedspattern = Pattern.compile("[2-4]");break;
                            case "5": bedspattern = Pattern.compile("[2-5]");break;
                            case "5+": bedspattern = Pattern.compile("[2-5+]");break;
                            default: bedspattern =  Pattern.compile("[2-5+]");break;
                        }
                        break;
                    case "3":
                        switch (maxbeds){
                            case "1": bedspattern = Pattern.compile("[3-3]"); break;
                            case "2": bedspattern = Pattern.compile("[3-3]");break;
                            case "3": bedspattern = Pattern.compile("[3-3]");break;
                            case "4": bedspattern = Pattern.compile("[3-4]");break;
                            case "5": bedspattern = Pattern.compile("[3-5]");break;
                            case "5+": bedspattern = Pattern.compile("[3-5+]");break;
                            default: bedspattern =  Pattern.compile("[3-5+]");break;
                        }
                        break;
                    case "4":
                        switch (maxbeds){
                            case "1": bedspattern = Pattern.compile("[4-4]"); break;
                            case "2": bedspattern = Pattern.compile("[4-4]");break;
                            case "3": bedspattern = Pattern.compile("[4-4]");break;
                            case "4": bedspattern = Pattern.compile("[4-4]");break;
                            case "5": bedspattern = Pattern.compile("[4-5]");break;
                            case "5+": bedspattern = Pattern.compile("[4-5+]");break;
                            default: bedspattern =  Pattern.compile("[4-5+]");break;
                        }
                        break;
                    case "5":
                        switch (maxbeds){
                            case "1": bedspattern = Pattern.compile("[5-5]"); break;
                            case "2": bedspattern = Pattern.compile("[5-5]");break;
                            case "3": bedspattern = Pattern.compile("[5-5]");break;
                            case "4": bedspattern = Pattern.compile("[5-5]");break;
                            case "5": bedspattern = Pattern.compile("[5-5]");break;
                            case "5+": bedspattern = Pattern.compile("[5-5+]");break;
                            default: bedspattern =  Pattern.compile("[5-5+]");break;
                        }
                        break;
                    // A min of 5+ ignores the max and accepts only "5" or "+", that is five or
                    // more rooms.
                    case "5+":bedspattern = Pattern.compile("[5+]");break;
                    default: bedspattern = Pattern.compile("[1-5+]");break;
                }

                // Baths use the same defaults and class table as beds. For example min "2" with
                // max "4" gives [2-4], so a property with "3" washrooms passes and one with "5" or
                // "6" (mapped to "+") does not.
                String minbaths = "1";
                if(DataHolder.getInstance().getSlectedFilter().get("key_minbaths")!=null
                        && !DataHolder.getInstance().getSlectedFilter().get("key_minbaths").equals(""))
                {
                    minbaths = DataHolder.getInstance().getSlectedFilter().get("key_minbaths");
                }

                String maxbaths = "5+";
                if(DataHolder.getInstance().getSlectedFilter().get("key_maxbaths")!=null
                        && !DataHolder.getInstance().getSlectedFilter().get("key_maxbaths").equals(""))
                {
                    maxbaths = DataHolder.getInstance().getSlectedFilter().get("key_maxbaths");
                }

                Pattern bathspattern;
                switch (minbaths){
                    case "1":
                        switch (maxbaths){
                            case "1": bathspattern = Pattern.compile("[1-1]"); break;
                            case "2": bathspattern = Pattern.compile("[1-2]");break;
                            case "3": bathspattern = Pattern.compile("[1-3]");break;
                            case "4": bathspattern = Pattern.compile("[1-4]");break;
                            case "5": bathspattern = Pattern.compile("[1-5]");break;
                            case "5+": bathspattern = Pattern.compile("[1-5+]");break;
                            default: bathspattern =  Pattern.compile("[1-5+]");break;
                        }
                        break;
                    case "2":
                        switch (maxbaths){
                            case "1": bathspattern = Pattern.compile("[2-2]"); break;
                            case "2": bathspattern = Pattern.compile("[2-2]");break;
                            case "3": bathspattern = Pattern.compile("[2-3]");break;
                            case "4": bathspattern = Pattern.compile("[2-4]");break;
                            case "5": bathspattern = Pattern.compile("[2-5]");break;
                            case "5+": bathspattern = Pattern.compile("[2-5+]");break;
                            default: bathspattern =  Pattern.compile("[2-5+]");break;
                        }
                        break;
                    case "3":
                        switch (maxbaths){
                            case "1": bathspattern = Pattern.compile("[3-3]"); break;
                            case "2": bathspattern = Pattern.compile("[3-3]");break;
                            case "3": bathspattern = Pattern.compile("[3-3]");break;
                            case "4": bathspattern = Pattern.compile("[3-4]");break;
                            case "5": bathspattern = Pattern.compile("[3-5]");break;
                            case "5+": bathspattern = Pattern.compile("[3-5+]");break;
                            default: bathspattern =  Pattern.compile("[3-5+]");break;
                        }
                        break;
                    case "4":
                        switch (maxbaths){
                            case "1": bathspattern = Pattern.compile("[4-4]"); break;
                            case "2": bathspattern = Pattern.compile("[4-4]");break;
                            case "3": bathspattern = Pattern.compile("[4-4]");break;
                            case "4": bathspattern = Pattern.compile("[4-4]");break;
                            case "5": bathspattern = Pattern.compile("[4-5]");break;
                            case "5+": bathspattern = Pattern.compile("[4-5+]");break;
                            default: bathspattern =  Pattern.compile("[4-5+]");break;
                        }
                        break;
                    case "5":
                        switch (maxbaths){
                            case "1": bathspattern = Pattern.compile("[5-5]"); break;
                            case "2": bathspattern = Pattern.compile("[5-5]");break;
                            case "3": bathspattern = Pattern.compile("[5-5]");break;
                            case "4": bathspattern = Pattern.compile("[5-5]");break;
                            case "5": bathspattern = Pattern.compile("[5-5]");break;
                            case "5+": bathspattern = Pattern.compile("[5-5+]");break;
                            default: bathspattern =  Pattern.compile("[5-5+]");break;
                        }
                        break;
                    case "5+":bathspattern = Pattern.compile("[5+]");break;
                    default:bathspattern = Pattern.compile("[1-5+]");break;
                }


                //area range from 0 to max.
                long minarea = 0;
                // These defaults stay when no range is selected or when parsing fails; the upper
                // bound is too large for an int, hence long.
                long maxarea = 9999999999L;
                String arearangepattern = "0-9999999999";
                if(DataHolder.getInstance().getSlectedFilter().get("key_arearange")!=null
                        && !DataHolder.getInstance().getSlectedFilter().get("key_arearange").equals(""))
                {
                    arearangepattern = DataHolder.getInstance().getSlectedFilter().get("key_arearange");
                }

                try{
                    // The range text is "min-max" and each end is parsed in turn, so a partial
                    // failure keeps what was already parsed: "500-abc" sets min 500 and leaves max
                    // at its default, and "1000" with no dash sets min 1000 and then fails on the
                    // missing second part.
                    minarea = Long.parseLong( arearangepattern.split("-")[0]);
                    maxarea = Long.parseLong( arearangepattern.split("-")[1]);
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                //price range from 0 to max.
                long minprice = 0;
                // The price range is parsed the same way as the area range, with the same defaults
                // and the same partial-failure results.
                long maxprice = 9999999999L;
                String pricerangepattern = "0-9999999999";

                if(DataHolder.getInstance().getSlectedFilter().get("key_pricerange")!=null
                        && !DataHolder.getInstance().getSlectedFilter().get("key_pricerange").equals(""))
                {
                    pricerangepattern = DataHolder.getInstance().getSlectedFilter().get("key_pricerange");
                }

                try{
                    minprice = Long.parseLong( pricerangepattern.split("-")[0]);
                    maxprice = Long.parseLong( pricerangepattern.split("-")[1]);
                }catch (Exception ex){
                    ex.printStackTrace();
                }


                for(PropertyModel property: mDataset_All)
                {
                    // Each property is tested in its own try, so a bad value drops only that
                    // property. For instance, a null price duration with a payment option set
                    // makes matcher throw, and that property is left out.
                    try{
                        // Commas are removed before parsing, so "45,000" becomes "45000".
                        String pricestr = property.getPrice().replace(",","");


                        // All criteria must hold. Area uses the first space-separated token of the
                        // area text, so "1200 sqft" is compared as 1200, and both ranges include
                        // their ends. Price also has "AED" removed, so "45,000AED" is compared as
                        // 45000. A value that Long.parseLong rejects throws, and the property is
                        // skipped.
                        if ((typepattern == null || (typepattern != null && typepattern.matcher(property.getPropertyType()).matches()))
                                && (paymentpattern == null || paymentpattern.matcher(property.getPriceDuration()).matches())
                                && ( bedspattern!= null && bedspattern.matcher(roomCount(property.getNoOfBeds())).matches() )
                                && ( bathspattern!=null && bathspattern.matcher(roomCount(property.getNoOfWashrooms())).matches() )
                                && (Long.parseLong(property.getPropertyArea().split(" ")[0]) >= minarea
                                        && Long.parseLong(property.getPropertyArea().split(" ")[0]) <= maxarea)
                                && ( Long.parseLong(pricestr.replace("AED","")) >= minprice
                                    && Long.parseLong(pricestr.replace("AED","")) <= maxprice )
                              ){
                            mDataset_Suggestion.add(property);
                        }

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                // The suggestion list itself is handed over, not a copy. The next pass makes a new
                // one.
                results.values = mDataset_Suggestion;
                // publishResults checks this count before copying; a pass with no matches gives 0
                // and an empty list on screen.
                results.count = mDataset_Suggestion.size();
            }else{
                // The full list itself goes into the results; publishResults copies its items into
                // mDataset, so the two stay separate lists.
                results.values = mDataset_All;
                results.count = mDataset_All.size();
            }

            return results;
    }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Cleared first, so a result with no matches leaves the rows empty rather than keeping
            // the old ones.
            mDataset.clear();

            if ((results != null) && (results.count > 0)) {
                // Items are copied rather than the result list adopted, so a list handed over by a
                // later pass cannot change the rows until it is published.
                List<?> result = (List<?>) results.values;
                for (Object object : result) {
                    mDataset.add((PropertyModel) object);
                }
            }

            // A whole-list refresh, since the filtered rows can differ at any position.
            notifyDataSetChanged();
        }
    }

}
