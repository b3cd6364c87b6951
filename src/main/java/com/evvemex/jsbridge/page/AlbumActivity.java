/*
 * Lets the user pick up to a given number of JPEG or PNG images from device storage in a
 * four-column grid, then uploads them in one request and returns the server's reply as the
 * activity result. Storage permission is checked first, and the image list is read on a background
 * thread and posted to the adapter on the UI thread. Selection state is split between each Data
 * item's mCount and the shared mSelect list, which both the holder's click handler and the
 * adapter's binding read. Pressing finish with a selection shows a loading dialog, uploads with
 * the intent's authorization extra, and on success sets RESULT_OK with the reply under
 * AUTHORIZATION.
 */
package com.evvemex.jsbridge.page;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.http.OKRequest;
import com.evvemex.jsbridge.util.BaseLog;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AlbumActivity extends AppCompatActivity {
    /**
     * Intent extra key for the maximum number of images that may be picked.
     */
    public static final String PICK = "count";
    public static final String AUTHORIZATION = "authorization";
    private static final int ALBUM_RESULT = 1;
    private final AlbumAdapter mAdapter = new AlbumAdapter();
    /**
     * Images in the order they were picked; the entry at position i has mCount i + 1.
     */
    private final ArrayList<Data> mSelect = new ArrayList<>();
    private LoadDialog mLoad;
    /**
     * Holds the maximum minus one, so a new pick is allowed while mSelect.size() is at most COUNT;
     * for count 9, COUNT is 8 and the ninth pick fills the list. If the extra is missing, COUNT is
     * -1 and every pick is refused.
     */
    private int COUNT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        COUNT = getIntent().getIntExtra(PICK, 0) - 1;
        mSelect.clear();
        RecyclerView rv = findViewById(R.id.list);
        rv.setLayoutManager(new GridLayoutManager(this, 4));
        rv.setAdapter(mAdapter);
        // Below API 23 permissions are granted at install time, so pass stays true and the list
        // loads at once.
        boolean pass = true;
        if (Build.VERSION.SDK_INT >= 23) {
            String read = Manifest.permission.READ_EXTERNAL_STORAGE;
            String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (checkSelfPermission(read) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(write) != PackageManager.PERMISSION_GRANTED) {
                pass = false;
                requestPermissions(new String[]{read, write}, ALBUM_RESULT);
            }
        }
        // When permission had to be requested, loading waits for onRequestPermissionsResult.
        if (pass) fillData();
        mLoad = new LoadDialog(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ALBUM_RESULT) {
            boolean pass = true;
            // Any denied entry fails the check; an empty grantResults array leaves pass true.
            for (int i : grantResults) {
                if (i == PackageManager.PERMISSION_GRANTED) continue;
                pass = false;
                break;
            }
            if (pass) {
                fillData();
            } else {
                toast(this, "需要存储的读写权限");
            }
        }
    }

    private static void toast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Handles the cancel and finish views; finish needs at least one picked image before
     * uploading.
     */
    public void click(View v) {
        if (v.getId() == R.id.cancel) {
            onBackPressed();
        } else if (v.getId() == R.id.finish) {
            if (mSelect.size() < 1) {
                toast(this, "请选择图片");
            } else {
                mLoad.show();
                //上传
                upLoad(mSelect, new IMTextListener() {
                    // OkHttp calls back on a worker thread, so dismissing the dialog and finishing
                    // are posted to the UI thread.
                    @Override
                    public void onSuccess(String result) {
                        BaseLog.i("onSuccess", result);
                        runOnUiThread(() -> {
                            mLoad.dismiss();
                            Intent intent = new Intent();
                            intent.putExtra(AUTHORIZATION, result);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        });
                    }

                    @Override
                    public void onFailed(String result) {
                        BaseLog.e("onFailed", result);
                        runOnUiThread(() -> {
                            mLoad.dismiss();
                            toast(AlbumActivity.this, "图片上传失败");
                        });
                    }
                });
            }
        }
    }

    private void fillData() {
        //后台线程读取图片列表
        new Thread(() -> {
            List<Data> file = album();
            runOnUiThread(() -> mAdapter.update(file));
        }).start();
    }

    /**
     * Returns image paths, newest modified first, keeping only rows whose DATA path exists as a
     * regular file.
     */
    private List<Data> album() {
        String[] media = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME};
        ContentResolver resolver = getContentResolver();
        Cursor query = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media,
                MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE
                        + "=?", new String[]{"image/jpeg", "image/png"},
                MediaStore.Images.Media.DATE_MODIFIED + " desc");
        List<Data> list = new ArrayList<>();
        if (query != null) {
            while (query.moveToNext()) {
                String path = query.getString(query.getColumnIndex(MediaStore.Images.Media.DATA));
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    list.add(new Data(path));
                }
            }
            // The cursor is closed only after all rows have been copied into the list.
            query.close();
        }
        return list;
    }

    /**
     * 校验Token并把选中的图片一次上传，服务器的应答或失败通过listener回调
     *
     * @param select   选中的图片
     * @param listener 结果回调
     */
    private void upLoad(ArrayList<Data> select, IMTextListener listener) {
        // An empty or missing token fails at once, calling onFailed on the calling thread before
        // any request is made.
        String authorization = getIntent().getStringExtra(AUTHORIZATION);
        if (TextUtils.isEmpty(authorization)) {
            listener.onFailed("Token不能为空");
            return;
        }
        Map<String, String> parms = new HashMap<>();
        parms.put("authorization", authorization);
        List<File> files = new ArrayList<>();
        for (Data data : select) {
            files.add(new File(data.mFile));
        }
        // The upload address is the app_host string resource with a fixed path appended.
        String url = getString(R.string.app_host) + "business/product/upload_product_image";
        OKRequest.getInstance().upFiles(url, parms, files, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed("上传失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // Only an HTTP 200 with a body counts as success; the body text is passed on as
                // the result.
                if (response.code() == 200 && body != null) {
                    listener.onSuccess(body.string());
                } else {
                    listener.onFailed("上传失败:" + response.code());
                }
            }
        });
    }

    /**
     * One image in the grid: mFile is its path, mCount is its 1-based pick order or 0 when not
     * picked, and mIndex is the adapter position recorded at bind time for targeted refreshes.
     */
    public static class Data {
        int mCount = 0;
        int mIndex = 0;
        String mFile;

        Data(String file) {
            mFile = file;
        }

        /**
         * Equality compares the path only, which is what mSelect.indexOf and remove rely on.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof Data) {
                Data d = (Data) obj;
                if (mFile == null) {
                    return d.mFile == null;
                }
                return mFile.equals(d.mFile);
            }
            return false;
        }
    }

    /**
     * Receives the upload outcome: the server's reply text, or a failure message.
     */
    public interface IMTextListener {
        void onSuccess(String result);

        void onFailed(String result);
    }

    private class AlbumHolder extends RecyclerView.ViewHolder {
        AlbumHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                final Data tag = (Data) v.getTag();
                if (tag != null) {
                    if (tag.mCount == 0) {
                        // The list is full once its size passes COUNT, that is when it already
                        // holds COUNT + 1 images.
                        if (mSelect.size() > COUNT) {
                            toast(v.getContext(), String.format("最多选择%s张图片", (COUNT + 1)));
                        } else {
                            tag.mCount = mSelect.size() + 1;
                            mSelect.add(tag);
                            mAdapter.notifyItemChanged(tag.mIndex, false);
                            // Reaching the limit needs a full refresh so every unpicked cell is
                            // redrawn dimmed.
                            if (mSelect.size() == COUNT + 1) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        // Images picked after the removed one move up one place; with A=1, B=2,
                        // C=3, removing B leaves A=1 and C=2.
                        int index = mSelect.indexOf(tag);
                        mSelect.remove(tag);
                        tag.mCount = 0;
                        mAdapter.notifyItemChanged(tag.mIndex, false);
                        for (int i = index; i < mSelect.size(); i++) {
                            Data data = mSelect.get(i);
                            data.mCount--;
                            mAdapter.notifyItemChanged(data.mIndex, false);
                        }
                        // Dropping from full to one below the limit refreshes everything to
                        // restore full opacity on unpicked cells.
                        if (mSelect.size() == COUNT) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    // The finish label shows the picked count and switches colour when at least
                    // one image is picked.
                    TextView finish = findViewById(R.id.finish);
                    String text = finish.getResources().getString(R.string.album_text_2);
                    if (mSelect.size() > 0) {
                        finish.setText(String.format(text + "(%s)", mSelect.size()));
                        finish.setTextColor(finish.getResources().getColor(R.color.album_color_3));
                    } else {
                        finish.setText(text);
                        finish.setTextColor(finish.getResources().getColor(R.color.album_color_2));
                    }
                }
            });
        }
    }

    private class AlbumAdapter extends RecyclerView.Adapter<AlbumHolder> {
        private final List<Data> mData = new ArrayList<>();

        /**
         * Appends rather than replaces, so each fillData call adds the full list again.
         */
        void update(List<Data> data) {
            mData.addAll(data);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public AlbumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AlbumHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_album, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull AlbumHolder holder, int position) {
            Data entity = mData.get(position);
            // The position is stored on the item so the click handler can refresh exactly this
            // cell.
            entity.mIndex = position;
            View itemView = holder.itemView;
            itemView.setTag(entity);
            ImageView image = itemView.findViewById(R.id.image);
            Glide.with(holder.itemView).load(new File(entity.mFile)).into(image);
            TextView count = itemView.findViewById(R.id.count);
            if (entity.mCount == 0) {
                // Unpicked cells are dimmed to 0.6 alpha once no more picks are allowed.
                if (mSelect.size() > COUNT) {
                    image.setAlpha(0.6F);
                } else {
                    image.setAlpha(1F);
                }
                count.setBackgroundResource(R.drawable.album_defalut);
                count.setText("");
            } else {
                count.setBackgroundResource(R.drawable.ic_lens_black_24dp);
                count.setText(String.valueOf(entity.mCount));
                image.setAlpha(1F);
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }
}
