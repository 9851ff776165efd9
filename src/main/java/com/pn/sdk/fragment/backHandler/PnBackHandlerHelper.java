/*
 * Walks a FragmentManager's fragments from the most recently added down and hands the back press
 * to the first visible one that implements IFragmentBackHandler. That handler's answer is final:
 * fragments below it are not asked even when it returns false. The method also returns false when
 * no visible handler exists.
 */
package com.pn.sdk.fragment.backHandler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * 返回键交给最上层可见的IFragmentBackHandler处理，不弹出回退栈
 */
public class PnBackHandlerHelper {

    public static boolean handleBackPress(FragmentActivity activity) {
        return handleBackPress(activity.getSupportFragmentManager());
    }

    /**
     * 只分发给fragment的子fragment
     */
    public static boolean handleBackPress(Fragment fragment) {
        return handleBackPress(fragment.getChildFragmentManager());
    }

    private static boolean handleBackPress(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment.isVisible() && fragment instanceof IFragmentBackHandler) {
                return ((IFragmentBackHandler) fragment).onBackPressed();
            }
        }
        return false;
    }
}
