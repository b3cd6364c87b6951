/*
 * Glide configuration module that caps the memory cache and places the disk cache in a directory
 * named "yjz", using external storage when it is available. Glide's annotation processor reads
 * this class.
 */
package com.evvemex.jsbridge;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class ImageConfig extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 20 * 1024 * 1024 = 20,971,520 bytes of decoded images held in memory.
        builder.setMemoryCache(new LruResourceCache(20 * 1024 * 1024));
        // 1024 * 1024 * 1000 = 1,048,576,000 bytes of disk cache.
        builder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context, "yjz", 1024 * 1024*1000));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false skips the scan for manifest-declared modules.
        return false;
    }
}
