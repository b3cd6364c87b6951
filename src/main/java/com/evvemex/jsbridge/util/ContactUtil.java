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
     * The phone-row columns that toContact reads, in its order.
     */
    public static final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER};

    /**
     * The cursor's current row, queried with PROJECTION, as {"name", "phone"}.
     */
    public static Map<String, Object> toContact(Cursor cursor) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", cursor.getString(0));
        map.put("phone", cursor.getString(1));
        return map;
    }

    /**
     * The picked phone row as {"name", "phone"}; an empty map when there is no row.
     */
    public static Map<String, Object> getContactByUri(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return toContact(cursor);
            }
        }
        return new HashMap<>();
    }
}
