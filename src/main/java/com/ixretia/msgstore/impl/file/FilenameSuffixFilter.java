package com.ixretia.msgstore.impl.file;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that end with the given suffix.
 */
public class FilenameSuffixFilter implements FilenameFilter {

    private String suffix;

    public FilenameSuffixFilter(String suffix) {
        this.suffix = suffix;
    }

    public boolean accept(File dir, String name) {
        return name.endsWith(suffix);
    }
}
