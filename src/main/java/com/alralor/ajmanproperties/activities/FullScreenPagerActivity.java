/*
 * Shows every image of the property held in DataHolder as a swipeable page, loading each one from
 * its path with Universal Image Loader. onCreate initialises the loader, takes the selected
 * property and hands its image array to ImagePagerAdapter. The adapter inflates one page per path
 * and starts that page's load with a spinner. It removes the page view again when the pager drops
 * it.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.models.PropertyModel;
import com.alralor.ajmanproperties.utils.DataHolder;

import java.util.Arrays;
import java.util.List;

/**
 * The selected property's images, one page each.
 */
public class FullScreenPagerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_pager);
        // The loader must be configured before any page calls
        // ImageLoader.getInstance().displayImage.
        SplashScreen.initImageLoader(getApplicationContext());

        // The property must already be in DataHolder from the screen that opened this one; its
        // image array becomes a fixed-size list, so a property with no images gives a pager with
        // no pages.
        PropertyModel property = DataHolder.getInstance().getSelectedProperty();
        setTitle(property.getTitle());
        ViewPager pager = (ViewPager) findViewById(R.id.full_screen_pager);
        pager.setAdapter(new ImagePagerAdapter(this, Arrays.asList(property.getImagesList())));
    }

    /**
     * Holds the paths, one inflater and one set of display options shared by all pages.
     */
    private static class ImagePagerAdapter extends PagerAdapter {

        private List<String> mImagesPath;
        private LayoutInflater mLayoutInflater;
        private DisplayImageOptions mDisplayImageOptions;

        public ImagePagerAdapter(Context context, List<String> imagesPath) {
            mImagesPath = imagesPath;
            mLayoutInflater = LayoutInflater.from(context);
            // The view is cleared before each load so a reused page never shows the previous
            // image; files are cached on disk, a failed load shows the no_image drawable, and
            // RGB_565 takes two bytes per pixel instead of four.
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .showImageOnFail(R.drawable.no_image)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .build();
        }

        @Override
        public int getCount() {
            return mImagesPath.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Inflated without attaching because the page is added to the container further down
            // with addView.
            View imageLayout = mLayoutInflater.inflate(R.layout.item_pager_image, view, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The spinner shows when loading starts and hides on both failure and success, so it
            // never stays over a broken image.
            ImageLoader.getInstance().displayImage(mImagesPath.get(position), imageView, mDisplayImageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }
            });
            // The page view itself is returned as the key object, which isViewFromObject later
            // compares with equals.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Receives that same view back as object and takes it out of the pager.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }
}
