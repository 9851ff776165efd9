/*
 * Keeps a stack of BaseFragment screens inside one container view, using the FragmentManager
 * handed in by the caller. show and replaceFragment build a fragment from its class through the
 * no-argument constructor, put it in the container under a back stack entry named after the class,
 * and give the fragment a reference back to this object. Removals run one synchronous transaction
 * per fragment. finishActivity removes every fragment, drops the manager, then finishes the
 * hosting Activity; after that, each method that checks the manager returns early.
 */
package com.pn.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

import java.util.List;

/*
* 切换fragment管理
* 将多个Fragment添加管理
*
功能：
1.创建Fragment并切换
2.切换栈管理，支持fragment回退操作

*  */
public class SingleFragmentManager {
    private final String TAG = "PnSDK SingleFragmentManager ";
    /**
     * Set to null by onDestroy, after which managerIsNull makes each guarded method return early
     * or give 0/false.
     */
    private FragmentManager mManager; //fragment管理器，由依赖该类的地方传入
    /**
     * Container whose view id is the target of every add and replace, and the view from which
     * finishActivity finds its Activity; when null, show refuses to run.
     */
    private ViewGroup mParent;

    /**
     * Only stores both arguments; a null parent is logged as a warning but accepted, so the
     * problem surfaces later in show.
     */
    public SingleFragmentManager(ViewGroup parent, FragmentManager manager) {
        if (parent != null) {
            PnLog.d(TAG, "ViewGroup: " + parent.toString());
        } else {
            PnLog.w(TAG, "ViewGroup is null!");
        }
        mParent = parent;
        mManager = manager;
    }

    /*
        创建Fragment
        @param fragmentClass 创建的fragment
        @param bundle 参数，bundle.putBoolean("replace", true) 时先移除栈内所有的fragment
        @param isUniqueNewFragment 是否新创建唯一的fragment，即需要创建此Fragment前删除fragment栈内老的fragment
    */
    public void show(Class<? extends BaseFragment> fragmentClass,Bundle bundle,boolean isUniqueNewFragment) {
        String logHead = "创建Fragment()>>";
        if (managerIsNull(logHead)) {
            return;
        }

        if (mParent == null) {
            PnLog.e(TAG, logHead + "mParent is null , return!");
            return;
        }

        PnLog.d(TAG, logHead + fragmentClass.toString());

        // With "replace" set to true, every fragment the manager holds is removed before the new
        // one is added, not only those in this container; a missing key reads as false, and a null
        // bundle skips the step.
        if (bundle!=null && bundle.getBoolean("replace")) {
            final List<Fragment> mFragments = mManager.getFragments();
            //移除栈内所有的fragment
            for (int i = 0; i < mFragments.size(); i++) {
                PnLog.d(TAG, logHead+"tag is replace, 移除fragment："+mFragments.get(i).getClass().getName());
                Fragment fragment = mFragments.get(i);
                // Each removal is its own transaction committed with commitNow, so it is applied
                // before the loop moves on; a failure on one fragment is printed and the rest are
                // still removed.
                final FragmentTransaction transaction = this.mManager.beginTransaction().remove(fragment);
                try {
                    transaction.commitNow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        //判断新创建的是否是唯一的fragment，如果是，需要移除fragment栈内老的fragment
        if (isUniqueNewFragment) {
            final List<Fragment> mFragments = mManager.getFragments();
            //移除栈内同样的fragment
            for (int i = 0; i < mFragments.size(); i++) {
                // Matching is by exact class name, so a subclass of fragmentClass is kept; two
                // earlier instances of the same class are both removed.
                if(mFragments.get(i).getClass().getName().equals(fragmentClass.getName())){
                    PnLog.d(TAG, "移除fragment："+fragmentClass.getName());
                    final FragmentTransaction transaction = this.mManager.beginTransaction().remove(mFragments.get(i));
                    try {
                        transaction.commitNow();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        BaseFragment showFragment = null;
        try {
            // Class.newInstance needs an accessible no-argument constructor; only the two
            // reflective exceptions are caught, leaving showFragment null so the error branch
            // below runs.
            showFragment = fragmentClass.newInstance();
            // A null bundle is allowed and leaves the fragment with no arguments.
            showFragment.setArguments(bundle);
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
        if (showFragment != null) {
            FragmentTransaction transaction = this.mManager.beginTransaction().add(mParent.getId(), showFragment);
            // The back stack entry is named with the class's full name, so a back press reverses
            // this add.
            transaction.addToBackStack(fragmentClass.getName());
            // commitAllowingStateLoss schedules the transaction instead of applying it at once,
            // and does not throw if the Activity state has already been saved, unlike the
            // synchronous removals above.
            transaction.show(showFragment).commitAllowingStateLoss();
            PnLog.d(TAG, logHead+"创建完成："+showFragment);
            showFragment.setSingleFragmentManager(this);
        } else {
            PnLog.e(TAG,logHead+"创建失败：fragment is null!");
        }
    }

    //替换
    public void replaceFragment(Class<? extends BaseFragment> fragmentClass,Bundle bundle) {
        PnLog.d(TAG, "替换Fragment："+fragmentClass);
        BaseFragment showFragment = null;
        try {
            showFragment = fragmentClass.newInstance();
            showFragment.setArguments(bundle);
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
        if (showFragment != null) {
            // replace removes every fragment currently in the container and adds the new one,
            // recorded on the back stack so a back press restores the replaced ones; unlike show,
            // neither removal loop runs first.
            FragmentTransaction transaction = this.mManager.beginTransaction().replace(mParent.getId(), showFragment);
            transaction.addToBackStack(fragmentClass.getName());
            transaction.show(showFragment).commitAllowingStateLoss();
            showFragment.setSingleFragmentManager(this);
        } else {
            PnLog.e(TAG,"替换Fragment失败：fragment is null!");
        }
    }



    //移除某个Fragment
    public void removeFragment(BaseFragment fragment) {
        PnLog.v(TAG, "removeFragment()");
        if (managerIsNull("removeFragment")) {
            return;
        }

        if (fragment == null) {
            PnLog.e(TAG, "removeFragment  fragment is null, return!");
            return;
        }
        try {
            PnLog.d(TAG, "移除: "+fragment.getClass().getName());
            // commitNow applies the removal at once; any exception is printed and swallowed, so
            // the caller gets no signal of failure.
            this.mManager.beginTransaction().remove(fragment).commitNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void removeFragmentByName(String fragmentName) {
        if (managerIsNull("removeFragmentByName")) {
            return;
        }

        if (TextUtils.isEmpty(fragmentName)) {
            PnLog.e(TAG, "removeFragmentByName , fragmentName is empty , return! ");
            return;
        }

        PnLog.d(TAG, "removeFragmentByName, 移除: "+fragmentName);
        final List<Fragment> mFragments = mManager.getFragments();
        //移除栈内同名的fragment
        for (int i = 0; i < mFragments.size(); i++) {
            PnLog.d(TAG, "fragment："+mFragments.get(i).getClass().getName());
            // Compares full class names, so the caller must pass the package-qualified name that
            // getClass().getName() returns; every match is removed, not just the first.
            if(mFragments.get(i).getClass().getName().equals(fragmentName)){
                PnLog.d(TAG, "removeFragmentByName, 移除fragment："+mFragments.get(i).getClass().getName());
                final FragmentTransaction transaction = this.mManager.beginTransaction().remove(mFragments.get(i));
                try {
                    transaction.commitNow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public int getFragmentNum(){ //获取fragment数目
        if (managerIsNull("getFragmentNum")) {
            return 0;
        }

        // Counts every fragment the manager holds, visible or hidden, not only those in the
        // container.
        if (mManager.getFragments() != null) {
            return mManager.getFragments().size();
        } else {
            PnLog.e(TAG, "mManager.getFragments() is null , return 0 !");
            return 0;
        }

    }

    public boolean isShowFragments(){ //判断是否有fragment展示在页面上
        PnLog.d(TAG, "isShowFragments()");
        if (managerIsNull("isShowFragments")) {
            return false;
        }

        final List<Fragment> mFragments = mManager.getFragments();
        for (int i = 0; i < mFragments.size(); i++) {
            PnLog.d(TAG, "fragment："+mFragments.get(i).getClass().getName());
            // Returns at the first visible fragment; an empty list, or only hidden fragments,
            // gives false.
            if (mFragments.get(i).isVisible()) {
                PnLog.d(TAG, "isShowFragments, showing fragment："+mFragments.get(i).getClass().getName());
                return true;
            }
        }
        PnLog.d(TAG, "isShowFragments(), not have show fragment, retur false!");
        return false;
    }

    //导出所有的Fragment
    public void ouputFragments(){
        if (managerIsNull("ouputFragments")) {
            return;
        }

        final List<Fragment> mFragments = mManager.getFragments();
        for (int i = 0; i < mFragments.size(); i++) {
            PnLog.d(TAG, "存在的Fragment"+mFragments.get(i).getClass().getName());
        }
    }

    //结束Activity
    public void finishActivity(){
        // Fragments are removed and the manager dropped before the Activity is looked up, so this
        // teardown happens even when mParent is null.
        onDestroy();

        if(mParent == null){
            return;
        }

        // The Activity is found from the container view; a null result means nothing is finished.
        Activity activity = PnUtils.getActivityFromView(mParent);

        if(activity!=null) {
            PnLog.d(TAG, "finishActivity: "+activity.getLocalClassName());
            activity.finish();
        }
    }

    private void onDestroy() {
        PnLog.d(TAG, "onDestroy().");

        if (managerIsNull("onDestroy")) {
            return;
        }

        // Removes all fragments the manager holds, one synchronous transaction each, with a
        // failure on one not stopping the others.
        final List<Fragment> mFragments = mManager.getFragments();
        for (int i = 0; i < mFragments.size(); i++) {
            PnLog.d(TAG, "移除fragment："+mFragments.get(i).getClass().getName());
            Fragment fragment = mFragments.get(i);
            final FragmentTransaction transaction = this.mManager.beginTransaction().remove(fragment);
            try {
                transaction.commitNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Nothing here sets the manager again, so this is one-way: show, the removal methods and
        // the queries become no-ops or return 0/false from now on.
        mManager = null;
    }

    //判断fragment管理类是否被销毁
    private boolean managerIsNull(String tag) {
        // Logs the caller's tag so the log shows which method was skipped.
        if (mManager == null) {
            PnLog.e(TAG, tag+", FragmentManager is null!");
            return true;
        }
        return false;
    }




}
