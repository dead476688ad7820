package com.hjq.permissions;

import java.util.List;

/**
 * Stand-in for the permission library's callback (not served by a registry).
 */
public interface OnPermission {

    /**
     * Some or all were granted; isAll tells which.
     */
    void hasPermission(List<String> granted, boolean isAll);

    /**
     * Some were denied; quick is true when the user chose not to be asked again.
     */
    void noPermission(List<String> denied, boolean quick);
}
