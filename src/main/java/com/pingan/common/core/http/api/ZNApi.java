package com.pingan.common.core.http.api;

/**
 * A request of the SDK: ZNApiParseFactory reads the implementer's fields annotated with ApiParam or
 * JsonApiParam, and its MultiDomain annotation.
 */
public interface ZNApi {
}
