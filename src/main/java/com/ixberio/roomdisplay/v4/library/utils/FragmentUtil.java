/*
 * Wraps add, replace, remove, hide and show on the support fragment manager behind null checks,
 * and logs any error through InformationHandler instead of throwing. Back stack entries take the
 * fragment's tag as their name, and removeFragment looks that name up to pop a fragment rather
 * than remove it. hideFragment and addFragment work as a pair: a hidden fragment stays added, and
 * the next addFragment shows it again.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

/**
 * Runs the fragment transactions of the activities and fragments, each as one transaction on the
 * activity's fragment manager. An animation of 0 means none. Transactions are committed allowing
 * state loss, because they are also started from timers, observers and onActivityCreated.
 */
public class FragmentUtil {

    private static final String TAG = "FragmentUtil";

    /**
     * Adds the fragment to the container. A fragment that is already added is shown again instead,
     * so a hidden fragment can be brought back with the same call.
     */
    public static void addFragment(FragmentActivity activity, Fragment fragment, String tag, int containerViewId, int enterAnimation, boolean addToBackStack) {
        if (activity == null || fragment == null)
            return;

        try {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

            // Only the enter animation is set; 0 as the exit value means no exit animation.
            if (enterAnimation != 0)
                transaction.setCustomAnimations(enterAnimation, 0);

            if (fragment.isAdded()) {
                // A visible fragment is left alone: nothing is committed and no back stack entry
                // is added.
                if (!fragment.isHidden())
                    return;

                transaction.show(fragment);
            } else {
                transaction.add(containerViewId, fragment, tag);
            }

            // The entry is named after the tag, so a null tag gives an entry that removeFragment
            // cannot match.
            if (addToBackStack)
                transaction.addToBackStack(tag);

            // A commit that allows state loss does not throw after the state is saved, but its
            // change may be missing when the activity is restored.
            transaction.commitAllowingStateLoss();
        } catch (Throwable t) {
            InformationHandler.logException(activity, TAG, "addFragment", t);
        }
    }

    public static void replaceFragment(FragmentActivity activity, Fragment fragment, int containerViewId, String tag, boolean addToBackStack) {
        if (activity == null || fragment == null)
            return;

        try {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            // Removes whatever fragments are in the container before adding this one; no animation
            // is set here.
            transaction.replace(containerViewId, fragment, tag);

            if (addToBackStack)
                transaction.addToBackStack(tag);

            transaction.commitAllowingStateLoss();
        } catch (Throwable t) {
            InformationHandler.logException(activity, TAG, "replaceFragment", t);
        }
    }

    public static void removeFragment(FragmentActivity activity, Fragment fragment) {
        // Same as the three-argument form with no exit animation.
        removeFragment(activity, fragment, 0);
    }

    /**
     * Removes the fragment; one that is not added is left alone. A fragment added to the back stack
     * is taken off by popping its entry (and those above it), so it is no longer found under its tag.
     */
    public static void removeFragment(FragmentActivity activity, Fragment fragment, int exitAnimation) {
        if (activity == null || fragment == null || !fragment.isAdded())
            return;

        try {
            FragmentManager manager = activity.getSupportFragmentManager();
            // popBackStack is refused once the state is saved, so in that case the loop does not
            // run and the plain remove below is used instead.
            for (int i = 0; i < manager.getBackStackEntryCount() && !manager.isStateSaved(); i++) {
                // A fragment without a tag never matches and falls through to the remove.
                if (fragment.getTag() != null && fragment.getTag().equals(manager.getBackStackEntryAt(i).getName())) {
                    // Pops asynchronously; the exit animation argument is not used on this path.
                    manager.popBackStack(fragment.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
            }

            FragmentTransaction transaction = manager.beginTransaction();

            if (exitAnimation != 0)
                transaction.setCustomAnimations(0, exitAnimation);

            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        } catch (Throwable t) {
            InformationHandler.logException(activity, TAG, "removeFragment", t);
        }
    }

    public static void hideFragment(FragmentActivity activity, Fragment fragment, int exitAnimation) {
        if (activity == null || fragment == null || !fragment.isAdded())
            return;

        try {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

            if (exitAnimation != 0)
                transaction.setCustomAnimations(0, exitAnimation);

            // The fragment stays added and keeps its state; showFragment or addFragment brings it
            // back.
            transaction.hide(fragment);
            transaction.commitAllowingStateLoss();
        } catch (Throwable t) {
            InformationHandler.logException(activity, TAG, "hideFragment", t);
        }
    }

    /**
     * Shows a hidden fragment. A fragment whose add is still pending shows by itself once added.
     */
    public static void showFragment(FragmentActivity activity, Fragment fragment, int enterAnimation) {
        if (activity == null || fragment == null || !fragment.isAdded())
            return;

        try {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

            if (enterAnimation != 0)
                transaction.setCustomAnimations(enterAnimation, 0);

            transaction.show(fragment);
            transaction.commitAllowingStateLoss();
        } catch (Throwable t) {
            InformationHandler.logException(activity, TAG, "showFragment", t);
        }
    }
}
