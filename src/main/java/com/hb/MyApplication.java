/*
 * Sets up app-wide foreground tracking when the process starts: Foreground.init registers this
 * application, a listener with empty callbacks is added, and its binding is released in
 * onTerminate. The two query methods delegate to the shared Foreground instance.
 */
package com.hb;

import android.app.Application;
import android.util.Log;

import com.sjl.foreground.Foreground;

public class MyApplication extends Application {
    final static String TAG = "TAG";
    Foreground.Binding listenerBinding;
    Foreground.Listener myListener;
    

    @Override
    public void onCreate() {
        super.onCreate();
        Foreground.init(this);
        myListener = new Foreground.Listener() {

            @Override
            public void onBecameForeground() {
            }

            @Override
            public void onBecameBackground() {
            }
        };
        listenerBinding = Foreground.get().addListener(myListener);
        
    }

   
    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i(TAG, "finish()");
        // Android calls onTerminate only in emulated processes, so on devices this unbind does not
        // run.
        listenerBinding.unbind();
        
    }
    
    public boolean isForceGround() {
        return Foreground.get().isForeground();
    }
    
    public boolean isBackground() {
        return Foreground.get().isBackground();
    }

}
