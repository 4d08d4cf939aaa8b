/*
 * Static helpers that each open a fragment transaction, apply a single add, remove or replace,
 * commit it, and log the step at debug level. Every method first passes its manager and fragment
 * to GlobalUtils.checkNotNull before using them. Three helpers take the support-library
 * FragmentManager, and one replaceFragmentToActivity overload takes the platform android.app
 * classes, so callers choose by the manager type they hold.
 */
package ru.zalsano.ttchats.app.utils;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.utils.GlobalUtils;

/**
 * This provides methods to help Activities load their UI.
 */
public class ActivityUtils {
    private final static Logger logger = LoggerFactory.getLogger(ActivityUtils.class);

    /**
     * Adds the fragment into the container frameId without removing fragments already shown there;
     * frameId is passed through unchecked.
     */
    public static void addFragmentToActivity(@NonNull FragmentManager fragmentManager,
                                             @NonNull Fragment fragment,
                                             int frameId) {
        GlobalUtils.checkNotNull(fragmentManager);
        GlobalUtils.checkNotNull(fragment);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(frameId, fragment);
        // commit() schedules the transaction rather than running it at once, so the fragment may
        // not yet be attached when the log line below runs.
        transaction.commit();
        logger.debug("Committed fragment " + fragment.getClass().getName() + " to frame: " + frameId);
    }

    /**
     * Removes the fragment from whichever container holds it; no frame id is needed because the
     * fragment instance identifies the target.
     */
    public static void removeFragmentFromActivity(@NonNull FragmentManager fragmentManager,
                                                  @NonNull Fragment fragment) {
        GlobalUtils.checkNotNull(fragmentManager);
        GlobalUtils.checkNotNull(fragment);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
        logger.debug("Removed fragment " + fragment.getClass().getName());
    }

    /**
     * Replaces whatever fragments sit in frameId with the given one; the argument order is
     * manager, frameId, fragment, unlike addFragmentToActivity, which takes the fragment before
     * the id.
     */
    public static void replaceFragmentToActivity(@NonNull FragmentManager fragmentManager,
                                                 int frameId, @NonNull Fragment fragment) {
        GlobalUtils.checkNotNull(fragmentManager);
        GlobalUtils.checkNotNull(fragment);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(frameId, fragment);
        transaction.commit();
        logger.debug("Replaced fragment " + frameId + " to fragment: " + fragment.getClass().getName());

    }

    /**
     * Same replace sequence for the framework android.app fragment types, which are unrelated to
     * the support-library ones and so need their own overload.
     */
    public static void replaceFragmentToActivity(@NonNull android.app.FragmentManager fragmentManager,
                                                 int frameId, @NonNull android.app.Fragment fragment) {
        GlobalUtils.checkNotNull(fragmentManager);
        GlobalUtils.checkNotNull(fragment);
        android.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(frameId, fragment);
        transaction.commit();
        logger.debug("Replaced fragment " + frameId + " to fragment: " + fragment.getClass().getName());

    }

}
