package com.pingan.common.core.http.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a ZNApi as a request parameter. required: sent even when empty; md5Signed: sent
 * as its MD5; rsaEncrypt: sent RSA-encrypted (after the MD5 when both are set).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ApiParam {
    boolean required() default false;

    boolean md5Signed() default false;

    boolean rsaEncrypt() default false;
}
