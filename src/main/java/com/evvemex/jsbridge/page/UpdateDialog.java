/*
 * Shows an app-update prompt and walks it through three states: ask, download and install.
 * show(Update) stores the forced flag, description, URL and MD5, calls reset() for the ask state,
 * and jumps straight to the install state if the cached update.apk already matches the MD5. The
 * confirm button's label selects what a tap does. With the update_text_1 label it downloads into
 * the cache file through OKRequest and posts progress and results back through mHandler. Otherwise
 * it checks the file with isPackageValid() and hands it to InstallUtil.
 */
package com.evvemex.jsbridge.page;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.bean.Update;
import com.evvemex.jsbridge.http.OKRequest;
import com.evvemex.jsbridge.http.RequestListener;
import com.evvemex.jsbridge.util.InstallUtil;
import com.evvemex.jsbridge.util.MD5Util;

import java.io.File;

public class UpdateDialog extends Dialog {

    /**
     * Bound to the looper of the thread that constructs the dialog; every download callback posts
     * through it, so view changes happen on that thread whatever thread the listener is called on.
     */
    private final Handler mHandler = new Handler();

    /**
     * Set from Update.isCoerce(); when true, reset() removes the cancel button.
     */
    private boolean iForce;

    private String mText;

    private String mUrl;

    /**
     * Expected digest of the package; when empty, isPackageValid() accepts any existing file.
     */
    private String mMd5;

    /**
     * Fixed cache path shared by download, validation and install, so each new download replaces
     * the previous package.
     */
    private File mFile;

    private final View.OnClickListener mClick = view -> {
        if (view.getId() == R.id.cancel) {
            dismiss();
        } else if (view.getId() == R.id.confirm) {
            TextView confirm = findViewById(R.id.confirm);
            // The label tells the state apart: update_text_1 (set by reset()) starts a download,
            // and any other label, such as update_text_2 from install(), installs.
            if (getContext().getResources().getString(R.string.update_text_1).equals(confirm.getText().toString())) {
                // Both buttons are hidden while downloading, so a second download cannot be
                // started from the dialog.
                findViewById(R.id.cancel).setVisibility(View.INVISIBLE);
                confirm.setVisibility(View.INVISIBLE);
                findViewById(R.id.progress_text).setVisibility(View.VISIBLE);
                findViewById(R.id.progress).setVisibility(View.VISIBLE);

                TextView text = findViewById(R.id.text);
                text.setGravity(Gravity.CENTER);
                text.setText("正在下载，请稍后");
                // Removes any earlier package so the download writes a fresh file.
                if (mFile.exists()) {
                    mFile.delete();
                }
                OKRequest.getInstance().downFile(mUrl, null, mFile, new RequestListener<String>() {
                    @Override
                    public void onSuccess(String data) {
                        mHandler.post(() -> {
                            // reset() first restores the ask layout; install() then relabels
                            // confirm when the file checks out, otherwise the user is left at the
                            // ask state and can retry.
                            reset();
                            if (isPackageValid()) {
                                install();
                            } else {
                                if (mFile.exists()) {
                                    mFile.delete();
                                }
                                Toast.makeText(getContext(), "下载失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(String reason, String code) {
                        mHandler.post(() -> {
                            Toast.makeText(getContext(), "下载失败", Toast.LENGTH_SHORT).show();
                            reset();
                        });
                    }

                    @Override
                    public void onProgress(float now, float total) {
                        mHandler.post(() -> {
                            // Example: now 512 and total 2048 give 0.25 × 100, that is 25 %.
                            int percent = (int) (now / total * 100);
                            ((TextView) findViewById(R.id.progress_text)).setText(percent + "%");
                            ((ProgressBar) findViewById(R.id.progress)).setProgress(percent);
                        });
                    }
                });
            } else {
                // Checks the file again at tap time, because it may have been removed since
                // install() ran.
                if (isPackageValid()) {
                    InstallUtil.intstall(getContext(), mFile);
                } else {
                    if (mFile.exists()) {
                        mFile.delete();
                    }
                    Toast.makeText(getContext(), "安装包不存在", Toast.LENGTH_SHORT).show();
                    // Puts the update_text_1 label back, so the next tap downloads again.
                    reset();
                }
            }
        }
    };

    public UpdateDialog(Context context) {
        super(context, R.style.DialogTheme);

        mFile = new File(context.getExternalCacheDir(), "update.apk");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);

        Window window = getWindow();
        if (null != window) {
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        findViewById(R.id.cancel).setOnClickListener(mClick);
        findViewById(R.id.confirm).setOnClickListener(mClick);
    }

    /**
     * show() runs first so that onCreate has set the content view before reset() and install()
     * look up views; the fields are filled only after that.
     */
    public void show(Update update) {
        setCanceledOnTouchOutside(!update.isCoerce());
        setCancelable(!update.isCoerce());
        show();

        iForce = update.isCoerce();
        mText = update.getDesc();
        mUrl = update.getUrl();
        mMd5 = update.getMd5();

        reset();

        // Compares against update.getMd5() directly, so with an empty MD5 the shortcut does not
        // apply and the package is downloaded again, unlike isPackageValid().
        if (mFile.exists()) {
            String md5 = MD5Util.getMd5ForFile(mFile);
            if (TextUtils.equals(update.getMd5(), md5)) {
                install();
            }
        }
    }

    /**
     * Text with no description is centred; text with a description is top-start aligned. The
     * confirm label is reset to update_text_1, which moves the click listener back to download
     * mode.
     */
    private void reset() {
        TextView text = findViewById(R.id.text);
        if (TextUtils.isEmpty(mText)) {
            text.setText("发现新版本，是否更新？");
            text.setGravity(Gravity.CENTER);
        } else {
            text.setText(mText);
            text.setGravity(Gravity.TOP | Gravity.START);
        }

        findViewById(R.id.cancel).setVisibility(iForce ? View.GONE : View.VISIBLE);

        TextView confirm = findViewById(R.id.confirm);
        confirm.setVisibility(View.VISIBLE);
        confirm.setText(R.string.update_text_1);

        findViewById(R.id.progress_text).setVisibility(View.GONE);
        ProgressBar progressBar = findViewById(R.id.progress);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);

    }

    /**
     * False when the file is missing; true when no MD5 was given or the file's digest equals it.
     */
    private boolean isPackageValid() {
        if (!mFile.exists()) {
            return false;
        }
        return TextUtils.isEmpty(mMd5) || TextUtils.equals(mMd5, MD5Util.getMd5ForFile(mFile));
    }

    /**
     * Only switches the views to the ready-to-install state; the install itself runs on the next
     * confirm tap.
     */
    private void install() {
        TextView confirm = findViewById(R.id.confirm);
        confirm.setVisibility(View.VISIBLE);
        confirm.setText(R.string.update_text_2);

        TextView text = findViewById(R.id.text);
        text.setVisibility(View.VISIBLE);
        text.setText("下载已完成");
        text.setGravity(Gravity.CENTER);
    }

}
