package com.elratia.accessauthenticator;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no context of its own, such as AuthManagerAPI.
 */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
