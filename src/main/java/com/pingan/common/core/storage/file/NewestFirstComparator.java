package com.pingan.common.core.storage.file;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files newest first by last modification time.
 */
public class NewestFirstComparator implements Comparator<File> {
    @Override
    public int compare(File f1, File f2) {
        return Long.compare(f2.lastModified(), f1.lastModified());
    }
}
