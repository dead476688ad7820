package com.dorvotra.powerapp.core;

import com.dorvotra.yygljar.R;

/**
 * Turns names such as "R.string.index" or "R.id.checkbox" into the resource id.
 */
public class PowerRService {

    /**
     * @return the id, or null where there is no such resource
     */
    public Integer getRID(String name) {
        String[] parts = name.split("\\.");
        if (parts.length != 3 || !"R".equals(parts[0])) {
            return null;
        }
        try {
            return Class.forName(R.class.getName() + "$" + parts[1]).getField(parts[2]).getInt(null);
        } catch (Exception e) {
            return null;
        }
    }
}
