/*
 * Sends Google Analytics hits through one app tracker held in a lazily built singleton. initialize
 * stores the application context, and getTracker builds and caches a tracker per Target on first
 * use. The static send methods wrap event, screen and exception hits. reportException first
 * condenses the app version, exception type, message, a few stack frames and the thread name into
 * one short text.
 */
package com.torderen.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torderen.memegenerator.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one lazily created Tracker per Target. initialize must run before getInstance or any send
 * method, which throw otherwise. Only reportException initializes on its own.
 */
public final class AnalyticsTools {

    public enum Target {
        APP
    }

    private final Context context;
    private final Map<Target,Tracker> trackers=new HashMap<>();
    private static AnalyticsTools instance;

    private AnalyticsTools(Context context){
        // Holding the application context rather than the caller's keeps an Activity from being
        // referenced for the singleton's lifetime.
        this.context=context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; later calls ignore
     * their context.
     */
    public synchronized static void initialize(Context context){
        if(instance==null){
            instance=new AnalyticsTools(context);
        }
    }

    public synchronized static AnalyticsTools getInstance(){
        if(instance==null){
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return instance;
    }

    /**
     * Synchronized because the HashMap is filled lazily. Each Target's tracker is built once from
     * the app_tracker XML resource and then reused.
     */
    public synchronized Tracker getTracker(Target target){
        if(!trackers.containsKey(target)){
            switch (target) {
            case APP:
                Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
                tracker.c(true);
                trackers.put(target, tracker);
                break;
            default:
                throw new IllegalArgumentException("Unhandled analytics target "+target);
            }
        }
        return trackers.get(target);
    }

    public static void sendRatingEvent(String s) {
        if(instance==null){
            throw new IllegalStateException("analytics trackers instance not initialized ");
        }
        instance.getTracker(Target.APP).send(
            new HitBuilders.EventBuilder().a("Rating-v32").b(s).build()
        );
    }

    public static void sendGeneralEvent(String s) {
        if(instance==null){
            throw new IllegalStateException("analytics trackers instance not initialized ");
        }
        instance.getTracker(Target.APP).send(
            new HitBuilders.EventBuilder().a("General").b(s).build()
        );
    }

    public static void sendEvent(String category, String eventName) {
        if(instance==null){
            throw new IllegalStateException("analytics trackers instance not initialized ");
        }
        instance.getTracker(Target.APP).send(
            new HitBuilders.EventBuilder().a(category).b(eventName).build()
        );
    }

    public static void sendScreen(String screenName){
        if(instance==null){
            throw new IllegalStateException("analytics trackers instance not initialized ");
        }
        Tracker appTracker=instance.getTracker(Target.APP);
        appTracker.a(screenName);
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Unlike the other senders, this creates the singleton from the given context when needed, so
     * it can report before normal startup has run initialize.
     */
    public static void reportException(Context context, Exception e, boolean showStackTrace){
        if(instance==null){
            initialize(context);
        }
        // The frame loop stops after 8 frames or once the text reaches 200 characters. The length
        // check runs before each append, so the final text can exceed 200.
        int stackTracePoints=8;
        int messageLength=200;
        StringBuilder message=new StringBuilder();
        try {
            // If the version lookup fails, only the version prefix is dropped; the rest of the
            // report is still sent.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            message.append("v").append(pInfo.versionCode).append(" ");
        }catch (PackageManager.NameNotFoundException ignored){}

        message.append(showStackTrace?"Fatal ":"").append(e.getClass().getSimpleName());
        if(e.getMessage()!=null){
            message.append("(").append(e.getMessage()).append(")");
        }
        message.append(" in: ");
        StackTraceElement[] elements =e.getStackTrace();
        for(int i=0; i<elements.length&&i<stackTracePoints&&message.length()<messageLength; i++){
            // Each frame is written as class.method(f:line); with the app's package name in the
            // class replaced by "my", so a class p.ui.Menu in package p becomes my.ui.Menu.
            message.append(elements[i].getClassName().replace(context.getPackageName(), "my")).append(".").append(elements[i].getMethodName()).
                    append("(f:").append(elements[i].getLineNumber()).append(")").append("; ");
        }
        // The current thread's name, in braces, ends the message.
        message.append("{").append(Thread.currentThread().getName()).append("}");
        instance.getTracker(Target.APP).send(
                new HitBuilders.ExceptionBuilder().a(message.toString()).a(showStackTrace).build());
    }
}
