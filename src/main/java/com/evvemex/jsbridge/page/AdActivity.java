/*
 * Shows a web page in a WebViewContainer with a title bar, both taken from the launching intent's
 * extras, and passes activity results on to that container. Back navigation depends on a
 * "backToPage" extra: with "main" it opens BottomTabTemplatePage with the saved menu and closes
 * itself, otherwise it behaves as a normal back press.
 */
package com.evvemex.jsbridge.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.WebViewContainer;
import com.evvemex.jsbridge.bean.ConfigItem;
import com.evvemex.jsbridge.util.Sps;

import java.util.ArrayList;

public class AdActivity extends AppCompatActivity {
    public static final String AD_TITLE = "title";
    public static final String AD_URL = "url";

    private final View.OnClickListener mClick = view -> {
        if (view.getId() == R.id.back) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_ad);
        // Either extra may be absent; a null title becomes empty text, while the url goes to the
        // container unchanged.
        initView(getIntent().getStringExtra(AD_TITLE), getIntent().getStringExtra(AD_URL));
    }

    private void initView(String title, String url) {
        findViewById(R.id.back).setOnClickListener(mClick);
        ((TextView) findViewById(R.id.title)).setText(title == null ? "" : title);
        WebViewContainer container = findViewById(R.id.webView);
        container.loadUrl(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is also handed to the web container so the page inside it can receive the
        // outcome of activities it started.
        super.onActivityResult(requestCode, resultCode, data);
        ((WebViewContainer) findViewById(R.id.webView)).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        String oldPage = getIntent().getStringExtra("backToPage");
        if ("main".equals(oldPage)) {
            // The menu read through Sps is passed under the "menubar" key.
            ArrayList<ConfigItem> menu = Sps.getMenu(this);
            Intent intent = new Intent(this, BottomTabTemplatePage.class);
            intent.putParcelableArrayListExtra("menubar", menu);
            startActivity(intent);
            // Finishing after starting the tab page replaces this screen instead of stacking it.
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
