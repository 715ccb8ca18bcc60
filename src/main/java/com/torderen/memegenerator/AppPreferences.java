/*
 * Holds the app's fixed meme data and hands out the shared AppState store. The three tables link
 * up by index: an entry of imageCategories lists category numbers, and each number picks both a
 * name in categoryNames and a text list in categoryTexts. So those two arrays must keep the same
 * length and order, and every number in imageCategories must stay between 0 and 13. For example,
 * image 0 lists {0, 1, 11}, which are Everyday, Work and Motivation. A text entry's optional third
 * string is its weight written as digits; Work's four entries weigh 3 + 1 + 1 + 1 = 6. The store
 * comes from AppState's singleton, so AppSetup.initialize must run before any AppPreferences is
 * built.
 */
package com.torderen.memegenerator;

import android.app.Activity;

import com.torderen.memegenerator.b.AppState;

/**
 * The app's fixed settings and meme texts, and the AppState store.
 */
public class AppPreferences {
    /** The spinner's categories, indexed like categoryTexts. */
    public static final String[] categoryNames = {
            "Everyday", "Work", "School", "Food", "Sports", "Technology", "Weekend",
            "Friends", "Pets", "Weather", "Games", "Motivation", "Travel", "Family"
    };

    /** Per category: {top, bottom[, weight]}; an entry without a weight weighs 1. */
    public static final String[][][] categoryTexts = {
            {       // Everyday
                    {"WOKE UP ON TIME", "FORGOT IT WAS SUNDAY"},
                    {"ONE MORE EPISODE", "SAID NOBODY AT 9 PM", "2"},
                    {"CLEANED MY ROOM", "FOUND THE REMOTE"},
                    {"I WILL START TOMORROW", "SAID I YESTERDAY"}},
            {       // Work
                    {"THIS MEETING", "COULD HAVE BEEN AN EMAIL", "3"},
                    {"FRIDAY AFTERNOON", "EVERY TASK CAN WAIT"},
                    {"REPLY ALL", "WHAT COULD GO WRONG"},
                    {"COFFEE FIRST", "THEN WE TALK"}},
            {       // School
                    {"STUDIED ALL NIGHT", "TEST WAS ON ANOTHER CHAPTER"},
                    {"TEACHER SAYS OPEN BOOK", "FORGOT THE BOOK"},
                    {"HOMEWORK DONE", "ON THE BUS", "2"},
                    {"ONE MORE PAGE", "AND THE ESSAY IS LONG ENOUGH"}},
            {       // Food
                    {"JUST ONE SLICE", "WHOLE PIZZA GONE", "2"},
                    {"HEALTHY SALAD", "WITH EXTRA FRIES"},
                    {"OPENS THE FRIDGE", "NOTHING NEW INSIDE"},
                    {"BREAKFAST", "AT NOON"}},
            {       // Sports
                    {"GYM MEMBERSHIP", "VISITED ONCE"},
                    {"RAN FIVE KILOMETRES", "IN MY DREAMS"},
                    {"THE GAME STARTS NOW", "WHERE IS THE REMOTE"},
                    {"STRETCH FIRST", "OR REGRET IT LATER", "2"}},
            {       // Technology
                    {"TURNED IT OFF AND ON", "IT WORKS"},
                    {"BATTERY AT ONE PERCENT", "CHARGER IN THE OTHER ROOM", "2"},
                    {"UPDATE AVAILABLE", "REMIND ME TOMORROW"},
                    {"FORGOT MY PASSWORD", "AGAIN"}},
            {       // Weekend
                    {"SATURDAY PLANS", "SLEEP"},
                    {"SUNDAY EVENING", "WHERE DID THE WEEKEND GO", "2"},
                    {"NO ALARM", "WAKES UP AT SIX"},
                    {"WEEKEND", "FINALLY"}},
            {       // Friends
                    {"LET'S MEET AT EIGHT", "ARRIVES AT NINE"},
                    {"BEST FRIENDS", "SHARE THE LAST COOKIE"},
                    {"GROUP PHOTO", "EYES CLOSED AGAIN", "2"},
                    {"I'M ON MY WAY", "STILL AT HOME"}},
            {       // Pets
                    {"THE CAT SITS", "EXACTLY WHERE I WORK", "2"},
                    {"DOG HEARS FOOD BAG", "RUNS FROM THREE ROOMS AWAY"},
                    {"BOUGHT A NEW BED", "PET SLEEPS IN THE BOX"},
                    {"WHO IS A GOOD PET", "YOU ARE"}},
            {       // Weather
                    {"FORGOT MY UMBRELLA", "RAIN STARTS"},
                    {"SUNNY ALL WEEK", "RAINY WEEKEND", "2"},
                    {"SNOW DAY", "BEST DAY"},
                    {"IT'S TOO HOT", "IT'S TOO COLD"}},
            {       // Games
                    {"ONE MORE LEVEL", "SUNRISE", "2"},
                    {"SAVED THE GAME", "RIGHT BEFORE THE BOSS"},
                    {"PRESS START", "TO CONTINUE"},
                    {"LOADING", "PLEASE WAIT"}},
            {       // Motivation
                    {"YOU CAN DO IT", "AFTER A NAP"},
                    {"SMALL STEPS", "STILL STEPS", "2"},
                    {"BELIEVE IN YOURSELF", "AND CHARGE YOUR PHONE"},
                    {"NEVER GIVE UP", "ON SNACKS"}},
            {       // Travel
                    {"PACKED FOR A WEEK", "TRIP IS TWO DAYS"},
                    {"ARE WE THERE YET", "TEN MINUTES IN", "2"},
                    {"FOUND THE GATE", "JUST IN TIME"},
                    {"HOLIDAY PHOTOS", "ALL OF THE FOOD"}},
            {       // Family
                    {"ASK MOM", "SHE SAYS ASK DAD"},
                    {"FAMILY DINNER", "EVERYONE ON THEIR PHONE"},
                    {"GRANDMA SAYS EAT MORE", "ALREADY ATE THREE PLATES", "2"},
                    {"WHO ATE THE LAST COOKIE", "NOBODY KNOWS"}}
    };

    /**
     * For each sample image, in DrawResources' full list's order, the categories whose texts fit
     * it.
     */
    public static final int[][] imageCategories = {
            {0, 1, 11}, {5, 11, 0}, {0, 9, 1}, {11, 2, 4}, {6, 7, 12}, {7, 11}, {8, 0}, {1, 2, 5},
            {5, 10, 0}, {1, 5, 2}, {2, 9, 3}, {11, 10}, {5, 7}, {12, 9}, {7, 13}, {6, 7},
            {7, 11}, {2, 13}, {7, 3}, {7, 5}, {13, 0}, {11, 4}, {6, 10}, {9, 12},
            {1, 6}, {5, 10}, {2, 5, 1}, {0, 10}, {0, 3}, {5, 1, 0}, {3, 12},
            {5, 9, 3}, {9, 0}, {4, 11}, {10, 6}, {1, 5}, {5, 2}, {7, 2}, {8, 11},
            {11, 10}, {13, 11}, {6, 8}, {3, 6}, {0, 6, 1}, {8, 9}, {0, 2}, {5, 11},
            {10, 4}, {9, 3}, {2, 6}, {2, 6}, {9, 12}, {2, 8}, {7, 4}, {0, 5, 2}
    };

    /**
     * The one AppState instance, fetched once when this object is made. getPreferences returns
     * this same object on every call.
     */
    private final AppState store;

    /** AppSetup.initialize must have made the AppState store first. */
    public AppPreferences(Activity activity) {
        // getInstance without an activity returns the instance that AppSetup.initialize created
        // through getInstance(activity), so that call must already have been made.
        store = AppState.getInstance();
    }

    /**
     * Callers read and write settings through the returned store, so every AppPreferences shares
     * the same values.
     */
    public AppState getPreferences() {
        return store;
    }

    /** This build shows the full list of sample images. */
    public static boolean isLimitedMode() {
        // Always false, so every caller that branches on it takes the full-list branch.
        // imageCategories holds 55 entries, one per image of that list, in its order.
        return false;
    }

    /** This build asks for ratings. */
    public static boolean isRatingSuppressed() {
        // Always false, so any check of it lets rating prompts go ahead.
        return false;
    }
}
