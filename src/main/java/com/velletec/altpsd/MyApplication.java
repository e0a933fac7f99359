/*
 * Application subclass whose onCreate adds nothing to the platform's default startup.
 */
package com.velletec.altpsd;

import android.app.Application;

public class MyApplication extends Application {
	@Override
    public void onCreate() {    
        super.onCreate();
    }	
}
