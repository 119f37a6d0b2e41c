/*
 * Caches one row view and its child views by id, and loads thumbnails into them. get either
 * inflates a new row and tags it with its holder, or returns the holder from a recycled row's tag.
 * setImageByUrl records the requested path per view id, decodes a photo or a video's first frame
 * on a new thread, and posts the bitmap to the main thread. There it is set only if the recorded
 * path still matches, so a row rebound to another file while loading keeps its newer image.
 */
package com.lanbetec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

/**
 * Holds the views of one row, found once by id and kept with the row.
 */
public class ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<View>();
    private final View mConvertView;
    /** The file path each image view was last asked to show. */
    private final SparseArray<String> mPaths = new SparseArray<String>();
    /**
     * Edge size in pixels for thumbnails. Photos are sampled down while both sides stay at least
     * this large. Video frames are scaled to at most this width.
     */
    private static final int THUMB_SIZE = 160;

    private ViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
        // attachToRoot is false, so the parent only supplies layout params and the list adds the
        // view itself.
        mConvertView = inflater.inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    public static ViewHolder get(LayoutInflater inflater, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new ViewHolder(inflater, parent, layoutId);
        }
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    public View getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return view;
    }

    public ViewHolder setImageResource(int viewId, int drawableId) {
        ((ImageView) getView(viewId)).setImageResource(drawableId);
        return this;
    }

    /**
     * Shows a small thumbnail of a .jpg, or the first frame of an .mp4, made off the UI thread.
     * The bitmap is set only if the view still shows the same path when it is ready.
     */
    public ViewHolder setImageByUrl(final int viewId, final String path) {
        final ImageView imageView = (ImageView) getView(viewId);
        // Written on the calling thread before the worker starts. The main-thread check below
        // compares against this value, which drops a late result for a row that now shows another
        // path.
        mPaths.put(viewId, path);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = path.toLowerCase().endsWith(".mp4") ? videoThumbnail(path) : photoThumbnail(path);
                // A file that can't be decoded gives null, and nothing is posted, so the view
                // keeps what it showed.
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(mPaths.get(viewId))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
        return this;
    }

    private static Bitmap photoThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Example: a 1280x960 photo. At 1, halves are 640x480, so it becomes 2. At 2, quarters are
        // 320x240, so it becomes 4. At 4, eighths are 160x120, and 120 < 160, so it stops. The
        // result is decoded at 320x240.
        while (options.outWidth / (sampleSize * 2) >= THUMB_SIZE && options.outHeight / (sampleSize * 2) >= THUMB_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Null where the file has no picture or FFmpeg can't load on this phone. */
    private static Bitmap videoThumbnail(String path) {
        try {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
            grabber.start();
            Frame frame = grabber.grabImage();
            Bitmap bitmap = frame == null ? null : new AndroidFrameConverter().convert(frame);
            if (bitmap != null) {
                int width = Math.min(THUMB_SIZE, bitmap.getWidth());
                // Keeps the aspect ratio in integer math, multiplying before dividing. Example:
                // 640x480 gives 160x(480*160/640)=160x120. A frame narrower than 160 keeps its
                // width.
                bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
            }
            grabber.release();
            return bitmap;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}
