/*
 * Turns the annotated fields of a ZNApi request object into HTTP request data by reflection. It
 * can produce a string map of parameters, a map of form RequestBody parts, or a single JSON body,
 * and mixes in default parameters from HttpDataSource. ApiParam values may be hashed and passed
 * through b_2 by parseStrParam before they are sent. getTypeArguments walks a class hierarchy to
 * find the classes bound to a generic base class's type parameters, using getClass to reduce each
 * Type to a Class. Multipart file parts for uploads are built here too.
 */
package com.pingan.common.core.http.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;
import com.pingan.common.core.b.PrivateDefaults;
import com.pingan.common.core.http.api.ZNApi;
import com.pingan.common.core.http.core.HttpDataSource;
import com.pingan.common.core.http.core.annotation.ApiParam;
import com.pingan.common.core.http.core.annotation.JsonApiParam;
import com.pingan.common.core.http.core.annotation.MultiDomain;
import com.pingan.common.core.log.ZNLog;
import com.pingan.jar.utils.encrypt.MD5;
import com.pingan.jar.utils.encrypt.b_2;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ZNApiParseFactory {
    private static final String TAG = ZNApiParseFactory.class.getSimpleName();

    /**
     * String转成RequestBody
     */
    public static RequestBody createBodyFromString(String data) {
        // MultipartBody.FORM is the multipart/form-data media type, so each value becomes a
        // plain-text form part.
        return RequestBody.create(MultipartBody.FORM, data);
    }

    /**
     * Reduces a reflective Type to its raw Class. A parameterized type such as List<String> gives
     * List, and a generic array such as List<String>[] gives List[].class, taken from a
     * zero-length array's class. Type variables, wildcards and arrays of them give null, which
     * callers must handle.
     */
    public static Class<?> getClass(Type type) {
        if (type instanceof Class) {
            return (Class) type;
        } else if (type instanceof ParameterizedType) {
            return getClass(((ParameterizedType) type).getRawType());
        } else if (type instanceof GenericArrayType) {
            Type componentType = ((GenericArrayType) type).getGenericComponentType();
            Class<?> componentClass = getClass(componentType);
            if (componentClass != null) {
                return Array.newInstance(componentClass, 0).getClass();
            }
        }
        return null;
    }

    /**
     * Builds one text part for each ApiParam field declared directly on the api's runtime class,
     * since getDeclaredFields does not return inherited fields. The shared default parameters are
     * added afterwards, so a default overrides a field of the same name, the reverse of
     * parseRequestMap.
     */
    public static Map<String, RequestBody> getRequestBodyMap(ZNApi api) {
        Map<String, RequestBody> bodys = new HashMap<>();
        Field[] fields = api.getClass().getDeclaredFields();
        for (Field field : fields) {
            ApiParam annotation = field.getAnnotation(ApiParam.class);
            if (annotation != null) {
                field.setAccessible(true);
                try {
                    Object value = field.get(api);
                    // String.valueOf turns null into the text "null", so the check below tests
                    // value for null rather than strValue; a required field that is null is still
                    // sent as "null".
                    String strValue = String.valueOf(value);
                    // Required fields are always included; optional fields are skipped when they
                    // are null or their text is empty.
                    if (annotation.required() || (value != null && !TextUtils.isEmpty(strValue))) {
                        bodys.put(field.getName(), createBodyFromString(parseStrParam(annotation, strValue)));
                    }
                } catch (IllegalAccessException e) {
                    ZNLog.e(TAG, e.getMessage());
                }
            }
        }
        Map<String, String> defaultParam = HttpDataSource.getInstance().getDefaultParam();
        Set<Map.Entry<String, String>> entries = defaultParam.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            bodys.put(entry.getKey(), createBodyFromString(entry.getValue()));
        }
        return bodys;
    }

    /**
     * Starts from an empty JSON object "{}" and replaces it with the text of each JsonApiParam
     * field that qualifies. With several such fields the last one in getDeclaredFields order wins,
     * and reflection does not specify that order.
     */
    public static RequestBody getRequestJsonBody(ZNApi api) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{}");
        Field[] fields = api.getClass().getDeclaredFields();
        for (Field field : fields) {
            JsonApiParam annotation = field.getAnnotation(JsonApiParam.class);
            if (annotation != null) {
                field.setAccessible(true);
                try {
                    Object value = field.get(api);
                    // The field's String.valueOf text is sent unchanged, so the field must already
                    // hold serialized JSON.
                    String strValue = String.valueOf(value);
                    if (annotation.required() || (value != null && !TextUtils.isEmpty(strValue))) {
                        body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), strValue);
                    }
                } catch (IllegalAccessException e) {
                    ZNLog.e(TAG, e.getMessage());
                }
            }
        }

        return body;
    }

    /**
     * childClass must be baseClass or extend it, since the walk stops only on reaching baseClass.
     * Example: Base<T>, Mid<A> extends Base<A>, Child extends Mid<String>. Child is a Class, so
     * the walk moves to Mid<String> and records A to String, then moves to Base<A> and stops. A
     * resolves to String, giving [String.class].
     */
    public static <T> List<Class<?>> getTypeArguments(Class<T> baseClass, Class<? extends T> childClass) {
        Map<Type, Type> resolveType = new HashMap<>();
        Type type = childClass;

        while (!getClass(type).equals(baseClass)) {
            if (type instanceof Class) {
                type = ((Class<?>) type).getGenericSuperclass();
            } else {
                ParameterizedType parameterizedType = (ParameterizedType) type;
                Class<?> rawType = (Class<?>) parameterizedType.getRawType();

                Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
                TypeVariable<?>[] typeParameters = rawType.getTypeParameters();
                for (int i = 0; i < actualTypeArguments.length; i++) {
                    // Records each type variable of the raw class against the argument supplied
                    // for it, so a chain of variables can be followed at the end.
                    resolveType.put(typeParameters[i], actualTypeArguments[i]);
                }
                if (!rawType.equals(baseClass)) {
                    type = rawType.getGenericSuperclass();
                }
            }
        }

        Type[] actualTypeArguments;
        // When the walk ends on baseClass as a plain Class, only its own type variables are
        // available; unless they were bound on the way, getClass turns them into null entries.
        if (type instanceof Class) {
            actualTypeArguments = ( (Class<?>) type ).getTypeParameters();
        } else {
            actualTypeArguments = ( (ParameterizedType) type ).getActualTypeArguments();
        }
        List<Class<?>> typeArgumentsAsClasses = new ArrayList<>();
        for (Type baseType : actualTypeArguments) {
            // Follows bindings transitively until it reaches a type that is not a recorded
            // variable.
            while (resolveType.containsKey(baseType)) {
                baseType = resolveType.get(baseType);
            }
            typeArgumentsAsClasses.add(getClass(baseType));
        }
        return typeArgumentsAsClasses;
    }

    /**
     * Classes without a MultiDomain annotation count as not private.
     */
    public static boolean isPrivate(ZNApi api) {
        MultiDomain annotation = api.getClass().getAnnotation(MultiDomain.class);
        if (annotation == null) {
            return false;
        }
        return annotation.isPravate();
    }

    /**
     * Includes the default parameters.
     */
    public static Map<String, String> parseRequestMap(ZNApi api) {
        return parseRequestMap(api, false);
    }

    /**
     * Private defaults replace the normal defaults only when PrivateDefaults.enabled() is true and
     * the api is marked private. Fields are added after the defaults, so here a field overrides a
     * default with the same name.
     */
    public static Map<String, String> parseRequestMap(ZNApi api, boolean exceptDefaultParams) {
        Map<String, String> params = new HashMap<>();
        // Only one default set is used: the private set replaces the normal one, and the two are
        // not merged.
        if (!exceptDefaultParams) {
            if (PrivateDefaults.enabled() && isPrivate(api)) {
                params.putAll(HttpDataSource.getInstance().getPrivateDefaultParam());
            } else {
                params.putAll(HttpDataSource.getInstance().getDefaultParam());
            }
        }
        Field[] fields = api.getClass().getDeclaredFields();
        for (Field field : fields) {
            ApiParam annotation = field.getAnnotation(ApiParam.class);
            if (annotation != null) {
                field.setAccessible(true);
                try {
                    Object raw = field.get(api);
                    String value = String.valueOf(raw);
                    // Uses the same inclusion rule as getRequestBodyMap: required fields always,
                    // optional ones only when they are non-null with non-empty text.
                    if ((raw != null && !TextUtils.isEmpty(value)) || annotation.required()) {
                        params.put(field.getName(), parseStrParam(annotation, value));
                    }
                } catch (IllegalAccessException e) {
                    ZNLog.e(TAG, e.getMessage());
                }
            }
        }
        return params;
    }

    /**
     * Hashes first; when both flags are set, the hash rather than the raw data goes to b_2. With
     * neither flag the text is returned unchanged.
     */
    private static String parseStrParam(ApiParam annotation, String data) {
        String value = data;
        if (annotation.md5Signed()) {
            value = MD5.getMD5MessageDigest(data);
        }
        if (annotation.rsaEncrypt()) {
            return b_2.b().a(value);
        }
        return value;
    }

    /**
     * 文件上传
     */
    public static MultipartBody.Part prepareFilePart(String partName, String path, final Uri uri) {
        // The file content and name come from path, while the part's media type is the content
        // resolver's MIME type for uri, so both must refer to the same file.
        File file = new File(path);
        ContentResolver contentResolver = Utils.getApp().getApplicationContext().getContentResolver();
        final String name = contentResolver.getType(uri);
        ZNLog.i("dev", "prepareFilePart = " + name );
        RequestBody requestBody = RequestBody.create(MediaType.parse(name), file);
        return MultipartBody.Part.createFormData(partName, file.getName(), requestBody);
    }

    /**
     * Works like the Uri overload, but the media type is given directly, for example "image/jpeg".
     */
    public static MultipartBody.Part prepareFilePart(String partName, String path, String type) {
        File file = new File(path);
        RequestBody requestBody = RequestBody.create(MediaType.parse(type), file);
        return MultipartBody.Part.createFormData(partName, file.getName(), requestBody);
    }
}
