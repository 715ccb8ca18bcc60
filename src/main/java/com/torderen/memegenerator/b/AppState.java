/*
 * Holds one process-wide preference store backed by the private "GamePrefs" shared preferences.
 * The Context overload must run once before the no-argument getInstance, which throws until then.
 */
package com.torderen.memegenerator.b;

import android.content.Context;

import com.torderen.PrefStore;

// state saved across application sessions -- persisted to disk
public class AppState extends PrefStore {
    private static AppState instance=null;

    public static AppState getInstance(Context context){
        if (instance==null){
            instance=new AppState(context);
        }
        return instance;
    }

    public static AppState getInstance() {
        if(instance==null){
            throw new IllegalStateException("AppState singleton wasn't initialized yet");
        }
        return instance;
    }

    private AppState(Context context){
        super(context.getSharedPreferences("GamePrefs",Context.MODE_PRIVATE));
    }

}
