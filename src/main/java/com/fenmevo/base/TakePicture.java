/*
 * Lets the user take photos with the camera app, compresses each capture into a "_small.jpg" file,
 * and keeps those paths in the static mPhotoList that other code can read. The list shows one row
 * per path plus a trailing "add" row that launches the camera. The pending output file is kept in
 * mImageFile and saved across recreation so onActivityResult can find it. Confirming returns
 * RESULT_OK only when a photo was taken and the list is not empty. A separate static helper,
 * addWaterMark, stamps fixed text and the current time onto a bitmap.
 */
package com.fenmevo.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TakePicture extends BaseActivity {
    /**
     * Request code for the camera intent, matched in onActivityResult to recognise the capture's
     * return.
     */
    private static final int REQ_CAMERA_DL = 7;

    private ListView mList;
    private ImageAdapterDL mAdapterDL = null;

    /**
     * Shared by every instance. The adapter wraps this same list object, so deleting a row in the
     * adapter also removes the path from here.
     */
    public static ArrayList<String> mPhotoList = new ArrayList<String>();
    /**
     * Rows at positions below this count get no delete icon. For example, with a value of 2 the
     * first two photos cannot be removed on this screen.
     */
    public static int mSystemLength = 0;
    /**
     * Set after the first successful capture. The confirm button also checks the list size,
     * because deleting rows never clears this flag.
     */
    public static boolean hasPhotpo = false;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CAMERA_DL:
                Log.e("nan","REQ_CAMERA_DL");
                if (resultCode == Activity.RESULT_OK) {
                    // mImageFile was assigned by the add row's click handler just before the
                    // camera was launched, or restored in onCreate.
                    if (mImageFile.exists()) {
                        String lage_path = mImageFile.getAbsolutePath();
                        // For example, ".../123.jpg" becomes ".../123_small.jpg". The compressed
                        // copy is written next to the original.
                        String smal_path = lage_path.replace(".jpg", "_small.jpg");
                        Log.e("nan", "add " + mImageFile.getAbsolutePath());
                        Util.CompressPic(TakePicture.this, lage_path, smal_path);
                        mPhotoList.add(smal_path);
                        File f = new File(lage_path);
                        // The full-size capture is deleted once compressed, so only the small file
                        // stays referenced.
                        f.delete();
                        // Refreshes the list so the new photo appears just above the add row.
                        mAdapterDL.notifyDataSetChanged();
                        hasPhotpo = true;
                    } else {
                        Toast.makeText(TakePicture.this, "图片文件不存在", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app may be in front while this screen is recreated: its output file comes back.
        if (savedInstanceState != null && savedInstanceState.getString("mImageFile") != null)
            mImageFile = new File(savedInstanceState.getString("mImageFile"));
        initDL();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a capture that has been started has a file to remember.
        if (mImageFile != null)
            outState.putString("mImageFile", mImageFile.getPath());
    }

    private void initDL() {
        // The layout and view ids are looked up by resource name at runtime through MResource
        // rather than through R constants.
        setContentView(MResource.getIdByName(getApplicationContext(), "layout", "azt_take_pic_pre_dl"));
        TextView myTitle = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "title"));
        myTitle.setText("拍照");
        mList = (ListView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "list"));
        mAdapterDL = new ImageAdapterDL(TakePicture.this, mPhotoList);
        mList.setAdapter(mAdapterDL);
        mList.requestFocus();

        findViewById(MResource.getIdByName(getApplicationContext(), "id", "back")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TakePicture.this.setResult(Activity.RESULT_CANCELED);
                TakePicture.this.finish();
            }
        });

        findViewById(MResource.getIdByName(getApplicationContext(), "id", "bt1")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TakePicture.this.setResult(Activity.RESULT_CANCELED);
                TakePicture.this.finish();
            }
        });

        findViewById(MResource.getIdByName(getApplicationContext(), "id", "bt2")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns RESULT_OK only when a photo was captured and at least one path remains.
                // Otherwise it behaves like back.
                if (!hasPhotpo || mPhotoList.size() == 0) {
                    TakePicture.this.setResult(Activity.RESULT_CANCELED);
                    TakePicture.this.finish();
                } else {
                    TakePicture.this.setResult(Activity.RESULT_OK);
                    TakePicture.this.finish();
                }
            }
        });
    }

    /**
     * Caches a row's three views in the row's tag so recycled rows skip the findViewById calls.
     */
    static class ViewHolderDL {
        ImageView del;
        ImageView img;
        ImageView sep;
    }

    /**
     * Renders each path in the list as a thumbnail with an optional delete icon, followed by one
     * extra add row.
     */
    private class ImageAdapterDL extends BaseAdapter {
        private final Context mContext;
        private ArrayList<String> listData = null;

        public ImageAdapterDL(Context c, ArrayList<String> photos) {
            this.mContext = c;
            this.listData = photos;
            for (int i = 0; i < photos.size(); i++) {
                Log.e("Azt_Log", i + "/////" + photos.get(i));
            }
        }

        public int getCount() {
            // The extra row is the add button. For example, 2 photos give a count of 3, and
            // position 2 is the add row.
            return listData.size() + 1;
        }

        public Object getItem(int item) {
            return item;
        }

        public long getItemId(int item) {
            return item;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The context must be an Activity, since its layout inflater is used.
            Activity activity = (Activity) mContext;
            LayoutInflater inflater = activity.getLayoutInflater();
            ViewHolderDL holder;
            if (convertView == null) {
                convertView = inflater.inflate(MResource.getIdByName(getApplicationContext(), "layout", "azt_item_listview_dl"), null);
                holder = new ViewHolderDL();
                holder.del = (ImageView) convertView.findViewById(MResource.getIdByName(getApplicationContext(), "id", "del"));
                holder.img = (ImageView) convertView.findViewById(MResource.getIdByName(getApplicationContext(), "id", "img"));
                holder.sep = (ImageView) convertView.findViewById(MResource.getIdByName(getApplicationContext(), "id", "sep"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderDL) convertView.getTag();
            }

            // Because getCount is size + 1, this branch is reached only at position == size, the
            // trailing add row.
            if (position < 0 || position >= listData.size()) {
                holder.del.setVisibility(View.GONE);
                holder.img.setImageBitmap(BitmapFactory.decodeResource(getResources(),MResource.getIdByName(getApplicationContext(), "drawable", "azt_dl_btn_add")));
                holder.img.setClickable(true);
                holder.img.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent getImageByCarema;
                        Uri imageUri;
                        getImageByCarema = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        String filePath;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Date date = new Date();
                            filePath = Util.TmpFile + "/" + String.valueOf(date.getTime()) + ".jpg";
                            // Stored in the field so onActivityResult and onSaveInstanceState can
                            // reach the camera's output file.
                            mImageFile = new File(filePath);
                            imageUri = FileProvider.getUriForFile(TakePicture.this, getPackageName(), mImageFile);
                        } else {
                            Date date = new Date();
                            filePath = Util.TmpFile + "/" + String.valueOf(date.getTime()) + ".jpg";
                            mImageFile = new File(filePath);
                            imageUri = Uri.fromFile(mImageFile);
                        }
                        getImageByCarema.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(getImageByCarema, REQ_CAMERA_DL);
                    }
                });
            } else {
                // Util.getBitmapEx is called with 800, 800. A null result leaves the row's image
                // untouched.
                Bitmap bmp = Util.getBitmapEx(new File(listData.get(position)),800, 800,false);
                if (bmp == null) {
                    Log.e("nan", String.format("getView bmp == null"));
                } else {
                    // Portrait images are turned 90° counter-clockwise so every thumbnail is
                    // landscape. For example, a 600x800 bitmap becomes 800x600.
                    if (bmp.getHeight() > bmp.getWidth()) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(-90);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    }
                    holder.img.setImageBitmap(bmp);
                    if (position >= TakePicture.mSystemLength) {
                        holder.del.setVisibility(View.VISIBLE);
                    } else {
                        holder.del.setVisibility(View.GONE);
                    }
                    // Rows are recycled, so the position bound at this moment is stored on the
                    // view for the click handler to read.
                    holder.del.setTag(position);
                    holder.del.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Integer index = (Integer) v.getTag();
                            // Removes by value, so when two entries hold the same path, the first
                            // match is removed.
                            listData.remove(listData.get(index));
                            notifyDataSetChanged();
                        }
                    });
                    holder.img.setClickable(false);
                }
            }
            return convertView;
        }
    }

    private File mImageFile;
    /**
     * Decoded once on first use and then reused by every later call.
     */
    private static Bitmap logo = null;
    /**
     * Returns a mutable ARGB_8888 copy of bmp with two semi-transparent text lines, each drawn
     * with a drop shadow. The input is recycled, so callers must not use bmp afterwards.
     */
    public static Bitmap addWaterMark(Context context, Bitmap bmp) {
        Log.e("nan","start 1 :" + System.currentTimeMillis());
        Bitmap bmpRet = bmp.copy(Bitmap.Config.ARGB_8888, true);
        bmp.recycle();
        Canvas cv = new Canvas(bmpRet);
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);

        // Example: for a 1000x800 bitmap, x = 200 and y = 620 + 0 → 320 + 300 = 620, the text size
        // is 66, and the shadow offset is 9.
        int x = bmpRet.getWidth() * 1 / 5;
        int y = bmpRet.getHeight() * 2 / 5 + 300;

        if (logo == null) {
            logo = BitmapFactory.decodeResource(context.getResources(), MResource.getIdByName(context, "drawable", "logo189"));
        }

            /* 写入内容 */
        pt.setTextSize(bmpRet.getWidth() / 15);
        int shaow = bmpRet.getWidth() / 110;
        pt.setTypeface(Typeface.DEFAULT_BOLD);
        pt.setColor(Color.argb(80, 0, 0, 0));
        // The dark copy is drawn first, then the light copy shifted up-left by the shadow offset.
        // The logo's width plus 10 pushes this line to the right of x.
        cv.drawText("仅供本次业务使用", x + logo.getWidth() + 10, y + 64, pt);
        pt.setColor(Color.argb(80, 255, 255, 255));
        cv.drawText("仅供本次业务使用", x + logo.getWidth() + 10 - shaow, y + 64 - shaow, pt);
        String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        pt.setColor(Color.argb(80, 0, 0, 0));
        // The date line sits one text size plus 150 below y. For the 1000x800 example that is 620
        // + 66 + 150 = 836.
        cv.drawText(dateString, x, y + bmpRet.getWidth() / 15 + 150, pt);
        pt.setColor(Color.argb(80, 255, 255, 255));
        cv.drawText(dateString, x - shaow, y + bmpRet.getWidth() / 15 + 150 - shaow, pt);

        cv.save(Canvas.ALL_SAVE_FLAG);
        cv.restore();

        Log.e("nan","start 2 :" + System.currentTimeMillis());
        return bmpRet;
    }
}
