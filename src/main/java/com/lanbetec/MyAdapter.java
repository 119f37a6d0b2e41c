/*
 * Binds each gallery file name to a grid cell and handles taps on it. A normal tap asks
 * GalleryActivity to open a photo or play a video. A long press switches the adapter into
 * selection mode, after which taps toggle the file's full path in the shared mSelectedImage list
 * and redraw its check icon and dark tint.
 */
package com.lanbetec;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.evmetia.receive.R;

import java.util.LinkedList;
import java.util.List;

public class MyAdapter extends CommonAdapter<String> {

    private String mDirPath;
    /**
     * Static, so every adapter instance shares the same selections and they outlive the activity;
     * entries are full paths made of dirPath, a slash and the name.
     */
    public static List<String> mSelectedImage = new LinkedList<>();
    /**
     * 0 means normal browsing; it becomes 1 once any cell is long-pressed.
     */
    private int gridMode = 0;
    private GalleryActivity mActivity;

    public MyAdapter(Context context, List<String> mDatas, int itemLayoutId, String dirPath) {
        super(context, mDatas, itemLayoutId);
        this.mDirPath = dirPath;

    }

    @Override
    public void convert(final ViewHolder viewHolder, final String item) {
        // 设置图片
        viewHolder.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
        if (gridMode == 1) {
            viewHolder.setImageResource(R.id.id_item_select, R.drawable.picture_unselected);
        }
        viewHolder.setImageByUrl(R.id.id_item_image, mDirPath + "/" + item);
        // These checks are case-sensitive on the raw name, so an item such as a.JPG matches
        // neither branch here or in the tap handler.
        if (item.endsWith(".jpg")) {
            viewHolder.setImageResource(R.id.id_item_video, 0);
        } else if (item.endsWith(".mp4")) {
            viewHolder.setImageResource(R.id.id_item_video, R.drawable.ic_video);
        }


        final ImageView mImageView = (ImageView) viewHolder.getView(R.id.id_item_image);
        final ImageView mSelect = (ImageView) viewHolder.getView(R.id.id_item_select);
        // Clears the tint first; the block at the end reapplies it only in selection mode and only
        // for a selected item.
        mImageView.setColorFilter(null);
        // 设置ImageView的点击事件
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (gridMode == 1) {
                    if (mSelectedImage.contains(mDirPath + "/" + item)) {
                        mSelectedImage.remove(mDirPath + "/" + item);
                        mSelect.setImageResource(R.drawable.picture_unselected);
                        mImageView.setColorFilter(null);

                    } else {
                        mSelectedImage.add(mDirPath + "/" + item);
                        mSelect.setImageResource(R.drawable.pictures_selected);
                        mImageView.setColorFilter(Color.parseColor("#77000000"));
                    }
                } else if(item.endsWith(".jpg")){
                    // mActivity must already be set through setActivity for this call to have a
                    // target.
                    mActivity.viewImage(item);
                }else if(item.endsWith(".mp4")){
                    mActivity.playviedo(mDirPath + "/" + item);
                }

            }

        });
        mImageView.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                gridMode = 1;
                if (!mSelectedImage.contains(mDirPath + "/" + item))
                    mSelectedImage.add(mDirPath + "/" + item);
                mSelect.setImageResource(R.drawable.pictures_selected);
                mImageView.setColorFilter(Color.parseColor("#77000000"));
                // Rebinds every cell so that all of them show the unselected icon now that
                // gridMode is 1.
                notifyDataSetChanged();
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }

        });

        if (gridMode == 1 && mSelectedImage.contains(mDirPath + "/" + item)) {
            mSelect.setImageResource(R.drawable.pictures_selected);
            mImageView.setColorFilter(Color.parseColor("#77000000"));
        }

    }

    public void setActivity(GalleryActivity activity) {
        this.mActivity = activity;
    }
}
