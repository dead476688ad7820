package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the permission library (not served by a registry): checks the permissions, asks
 * Android for those not yet granted through a headless fragment, and calls back with what was
 * granted and what was denied.
 */
public final class XXPermissions {

    private final Activity mActivity;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        for (String permission : permissions) {
            if (!mPermissions.contains(permission)) {
                mPermissions.add(permission);
            }
        }
        return this;
    }

    public void request(final OnPermission callback) {
        final List<String> granted = new ArrayList<>();
        final List<String> denied = new ArrayList<>();
        for (String permission : mPermissions) {
            boolean has = mActivity.checkPermission(permission, Process.myPid(), Process.myUid())
                    == PackageManager.PERMISSION_GRANTED;
            (has ? granted : denied).add(permission);
        }
        if (denied.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish(callback, granted, denied, false);
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PermissionFragment fragment = new PermissionFragment();
                fragment.callback = callback;
                fragment.granted = granted;
                fragment.asked = denied.toArray(new String[0]);
                mActivity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
            }
        });
    }

    static void finish(OnPermission callback, List<String> granted, List<String> denied, boolean quick) {
        if (!granted.isEmpty()) {
            callback.hasPermission(Collections.unmodifiableList(granted), denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.noPermission(Collections.unmodifiableList(denied), quick);
        }
    }

    public static class PermissionFragment extends Fragment {
        private static final int REQUEST_CODE = 1025;
        OnPermission callback;
        List<String> granted;
        String[] asked;

        @Override
        public void onStart() {
            super.onStart();
            if (asked != null) {
                String[] permissions = asked;
                asked = null;
                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || callback == null) {
                return;
            }
            List<String> denied = new ArrayList<>();
            boolean quick = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                    quick |= !shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            OnPermission done = callback;
            callback = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            finish(done, granted, denied, quick);
        }
    }
}
