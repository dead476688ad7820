package com.hjq.permissions;

import android.Manifest;

/**
 * Stand-in for the permission library's names (not served by a registry).
 */
public final class Permission {

    public static final class Group {
        public static final String[] STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }
}
