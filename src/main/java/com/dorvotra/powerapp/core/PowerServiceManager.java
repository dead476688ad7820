/*
 * Owns the JavaScript-facing services, built once in the constructor under the names
 * WindowActivity binds them to, and the table of open windows keyed by a numeric id. The window
 * methods synchronize on the manager, because windows register and unregister on the UI thread
 * while services may look them up from JavaScript bridge threads.
 */
package com.dorvotra.powerapp.core;

import android.webkit.WebView;

import com.dorvotra.powerapp.PowerDownloader;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.service.MFAService;
import com.dorvotra.powerapp.service.MTDService;
import com.dorvotra.powerapp.service.PowerFileMgr;
import com.dorvotra.powerapp.service.PowerStorage;
import com.dorvotra.powerapp.service.PowerWidgetOne;
import com.dorvotra.powerapp.service.PowerWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the JS services, each under the name the pages call it by, and the open windows by id.
 * Window ids start at 1 for the root window; a new window takes the lowest free id.
 */
public class PowerServiceManager {

    private final Map<String, BaseService> services = new LinkedHashMap<>();
    /**
     * A TreeMap keeps the ids sorted, so getActivity(String) and getAllActivity walk the windows
     * from the lowest id up.
     */
    private final Map<Integer, WindowActivity> windows = new TreeMap<>();

    public PowerServiceManager() {
        services.put("pexWindow", new PowerWindow());
        services.put("pexStorage", new PowerStorage());
        services.put("pexFileMgr", new PowerFileMgr());
        services.put("pexWidgetOne", new PowerWidgetOne());
        services.put("pexDownloader", new PowerDownloader());
        services.put("pexMTDService", new MTDService());
        services.put("pexMFAService", new MFAService());
    }

    public BaseService getService(String name) {
        return services.get(name);
    }

    public Map<String, BaseService> getAllService() {
        return Collections.unmodifiableMap(services);
    }

    public synchronized int addActivity(WindowActivity activity) {
        // Scans up from 1 to the first free id: with ids 1, 2 and 4 taken, the new window gets 3.
        int id = 1;
        while (windows.containsKey(id)) {
            id++;
        }
        windows.put(id, activity);
        return id;
    }

    public synchronized void removeActivity(WindowActivity activity) {
        // Removes the entry whose value equals this activity; the id it held becomes free for the
        // next window.
        windows.values().remove(activity);
    }

    public synchronized WindowActivity getActivity(int id) {
        return windows.get(id);
    }

    /**
     * @return the open window whose winid is the given one, or null
     */
    public synchronized WindowActivity getActivity(String winId) {
        for (WindowActivity activity : windows.values()) {
            // If two windows share a winid, the one with the lower id wins.
            if (winId.equals(activity.getWinId())) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Not synchronized itself but goes through the synchronized getActivity. It returns null when
     * no window holds that id.
     */
    public WebView getWebView(int id) {
        WindowActivity activity = getActivity(id);
        return activity == null ? null : activity.getWebView();
    }

    public synchronized List<WindowActivity> getAllActivity() {
        // Returns a copy, so callers can iterate over it while windows open or close.
        return new ArrayList<>(windows.values());
    }
}
