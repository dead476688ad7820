/*
 * Keeps the one application object in a static field from onCreate and builds the resource-name
 * resolver and the service manager there. getInstance and both getters return null until the
 * framework has run onCreate.
 */
package com.dorvotra.powerapp;

import android.app.Application;

import com.dorvotra.powerapp.core.PowerRService;
import com.dorvotra.powerapp.core.PowerServiceManager;

public class PowerApplication extends Application {

    private static PowerApplication instance;
    private PowerServiceManager serviceManager;
    private PowerRService rService;

    public static PowerApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the managers are built; WindowActivity and the services reach the manager
        // through getInstance, so they rely on this having run.
        instance = this;
        rService = new PowerRService();
        serviceManager = new PowerServiceManager();
    }

    public PowerServiceManager getServiceManagerInstance() {
        return serviceManager;
    }

    public PowerRService getRserviceInstance() {
        return rService;
    }
}
