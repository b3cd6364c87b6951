/*
 * A modal consent dialog for the user agreement and privacy policy that can't be cancelled by back
 * or by touching outside. `show` skips it once the acceptance flag is stored in `Sps`. "Yes"
 * stores the flag and closes it; "no" finishes the owning activity. Two bracketed titles in the
 * text open `WebPage` with their URLs.
 */
package com.evvemex.jsbridge.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.util.Sps;

public class ProtocolDialog extends Dialog {

    private Activity mActivity;

    ProtocolDialog(@NonNull Activity context) {
        super(context, R.style.DialogTheme);
        mActivity = context;
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * Preference key for the stored acceptance, read in `show` and written by the accept button.
     */
    private final String KEY = "key_accept_protocol";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_protocol);
        findViewById(R.id.no).setOnClickListener(mClick);
        findViewById(R.id.yes).setOnClickListener(mClick);

        SpannableStringBuilder style = new SpannableStringBuilder();
        StringBuilder content = new StringBuilder();
        content.append("请你务必审慎阅读、充分理解“用户协议”和“隐私政策“各条款。");
        content.append("你可阅读《用户协议》和《隐私政策》了解详细信息。");
        content.append("如你同意，请点击“同意”开始接受我们的服务。");
        style.append(content);

        int color = Color.BLUE;

        ForegroundColorSpan span0 = new ForegroundColorSpan(color);

        ClickableSpan click0 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent();
                intent.setClass(getContext(), WebPage.class);
                intent.putExtra("url", "https://www.app-site.example/protocol");
                getContext().startActivity(intent);
            }
        };

        // Offsets 35–39 cover the four characters of the first bracketed title, counted in the
        // text above; editing that text means recounting them.
        style.setSpan(click0, 35, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        style.setSpan(span0, 35, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan click1 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent();
                intent.setClass(getContext(), WebPage.class);
                intent.putExtra("url", "https://www.app-site.example/policy");
                getContext().startActivity(intent);
            }
        };

        // Offsets 42–46 cover the second bracketed title; each title needs both a click span and a
        // color span.
        style.setSpan(click1, 42, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(color), 42, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView view = findViewById(R.id.text);
        // Without `LinkMovementMethod`, taps on the `ClickableSpan`s would not reach their
        // `onClick`.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(style);
    }

    private View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.no) {
                // Declining closes the owning activity; the flag stays unset, so the dialog shows
                // again next time.
                mActivity.finish();
            } else if (id == R.id.yes) {
                Sps.setBoolean(mActivity, KEY, true);
                dismiss();
            }
        }
    };

    @Override
    public void show() {
        // The flag is checked on every call, so callers may call `show` freely after acceptance.
        boolean iAccept = Sps.getBoolean(getContext(), KEY, false);
        if (!iAccept) {
            super.show();
        }
    }
}
