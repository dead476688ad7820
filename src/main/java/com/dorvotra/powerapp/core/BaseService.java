package com.dorvotra.powerapp.core;

import com.dorvotra.powerapp.PowerApplication;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * Base of the services that the pages call from JavaScript; their first argument is the page's
 * window id.
 */
public class BaseService {

    public SwipeBackActivity getActivity(int key) {
        return PowerApplication.getInstance().getServiceManagerInstance().getActivity(key);
    }
}
