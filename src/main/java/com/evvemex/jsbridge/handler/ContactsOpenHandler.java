/*
 * Lets the page pick a phone contact and returns the map that ContactUtil reads for the chosen
 * Uri. The pick intent and its result callback are built first. They are started through
 * pushCallback either at once, when READ_CONTACTS is already held, or after the user grants it; a
 * denial is answered with CODE_NOT_PERMITTED.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.ContactUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;

import java.util.Map;

/**
 * 打开通讯录选择
 */
@SuppressLint("CheckResult")
public class ContactsOpenHandler extends BaseHandler {

    public ContactsOpenHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        final Activity activity = Apps.getActivity(getContext());
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Phone.CONTENT_TYPE limits the picker to phone-number entries, so the returned Uri points
        // at a phone data row.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        final BiConsumer<Intent, Integer> callback = new BiConsumer<Intent, Integer>() {
            @Override
            public void accept(Intent data, Integer resultCode) throws Exception {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    Map<String, Object> contact = ContactUtil.getContactByUri(getContext(), uri);
                    // function is used here without a null check, so callers must always pass one.
                    function.onCallBack(getResult(contact));
                } else {
                    // A cancel gives a success envelope with null data, unlike the camera and
                    // album pickers, which send a bare null.
                    function.onCallBack(getResult(null));
                }
            }
        };
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
            int id = pushCallback(callback);
            activity.startActivityForResult(intent, id);
        } else {
            new RxPermissions(activity)
                    .request(Manifest.permission.READ_CONTACTS)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean grant) throws Exception {
                            if (grant) {
                                // A request code is taken only when the picker is about to start,
                                // so a denial leaves nothing in the callback table.
                                int id = pushCallback(callback);
                                activity.startActivityForResult(intent, id);
                            } else {
                                function.onCallBack(getResult(BaseHandler.CODE_NOT_PERMITTED, "请开启通讯录权限"));
                            }
                        }
                    });
        }
    }
}
