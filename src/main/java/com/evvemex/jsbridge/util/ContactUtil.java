package com.evvemex.jsbridge.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

/**
 * 通讯录工具
 */
public class ContactUtil {

    /**
     * The picked phone row as {"name", "phone"}; an empty map when there is no row.
     */
    public static Map<String, Object> getContactByUri(Context context, Uri uri) {
        Map<String, Object> map = new HashMap<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                map.put("name", cursor.getString(0));
                map.put("phone", cursor.getString(1));
            }
        }
        return map;
    }
}
