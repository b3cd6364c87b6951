/*
 * Answers the page with every phone entry in the contacts provider, first asking for the
 * read-contacts permission when it has not been granted. If the permission is granted, the result
 * wraps a list of name and phone maps. If it is refused, the result carries the not-permitted code
 * and a message asking the user to enable the contacts permission.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.ContactUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 获取通讯录全部联系人
 */
@SuppressLint("CheckResult")
public class ContactsGetsHandler extends BaseHandler {

    public ContactsGetsHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
            function.onCallBack(getResult(contacts()));
        } else {
            // The handler's context must unwrap to an Activity, because RxPermissions is built
            // from one; getActivity returns null for a context with no activity behind it.
            Activity activity = Apps.getActivity(getContext());
            // The answer arrives asynchronously, after the user responds to the system permission
            // dialog.
            new RxPermissions(activity)
                    .request(Manifest.permission.READ_CONTACTS)
                    .subscribe(grant -> {
                        if (grant) {
                            function.onCallBack(getResult(contacts()));
                        } else {
                            function.onCallBack(getResult(BaseHandler.CODE_NOT_PERMITTED, "请开启通讯录权限"));
                        }
                    });
        }
    }

    /**
     * Every phone row as {"name", "phone"}.
     */
    private List<Map<String, Object>> contacts() {
        List<Map<String, Object>> list = new ArrayList<>();
        // The query runs over phone rows, so a contact with several numbers gives one map per
        // number. A null cursor gives an empty list.
        try (Cursor cursor = getContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactUtil.PROJECTION, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                list.add(ContactUtil.toContact(cursor));
            }
        }
        return list;
    }
}
