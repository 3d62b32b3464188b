package com.brarotec.android.utils;

import android.net.Uri;

/**
 * Gives the content uri that screens observe for a user's data (StartupHelper).
 */
public interface ContentUriProvider {
    Uri getContentUri(int uid, String path);
}
