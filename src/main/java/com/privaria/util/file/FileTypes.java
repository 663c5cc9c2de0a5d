/*
 * Classifies a file name by its ending alone, ignoring case, without looking at the content; a
 * null name counts as other.
 */
package com.privaria.util.file;

import java.util.Locale;

/**
 * File type by the name's extension: 1 photo, 2 video, 0 anything else.
 */
public class FileTypes {

    public static int getFileType(String name) {
        if (name == null) {
            return 0;
        }
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
            return 1;
        }
        if (lower.endsWith(".mp4")) {
            return 2;
        }
        return 0;
    }
}
