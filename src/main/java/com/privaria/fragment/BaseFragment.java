/*
 * A Fragment base class that logs every lifecycle callback it overrides through LogHelper, tagged
 * with the concrete subclass's simple name, and then defers to the framework. It keeps the host
 * context in a protected field that is filled from whichever onAttach overload applies to the
 * running API level. handleBackPress gives subclasses a hook to report whether they handled a back
 * press.
 */
package com.privaria.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.privaria.utils.LogHelper;

public class BaseFragment extends Fragment {

    /**
     * Uses the runtime class, so log lines name the concrete subclass rather than BaseFragment.
     */
    protected final String tag = this.getClass().getSimpleName();
    /**
     * Null until onAttach runs, so subclasses must not read it in their constructor.
     */
    protected Context context;

    @Override
    public void setHasOptionsMenu(boolean hasMenu){
        super.setHasOptionsMenu(hasMenu);
    }

    /** 调用在pre-M，即 android API < 23 **/
    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and above the Context overload stores the context, so this overload only
        // stores it on older devices where that overload is never called.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setContext(activity);
        }
    }

    /** 调用在post-M，即 android API >= 23 **/
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        LogHelper.write(tag, "onAttach");

        super.onAttach(context);

        // The framework only delivers this overload from API 23, which is why the Activity
        // overload handles older versions.
        setContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.write(tag, "onCreate");

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.write(tag, "onCreateView");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        LogHelper.write(tag, "onStart");

        super.onStart();
    }

    @Override
    public void onResume() {
        LogHelper.write(tag, "onResume");

        super.onResume();
    }

    @Override
    public void onPause() {
        LogHelper.write(tag, "onPause");

        super.onPause();
    }

    @Override
    public void onStop() {
        LogHelper.write(tag, "onStop");

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        LogHelper.write(tag, "onDestroyView");

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogHelper.write(tag, "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LogHelper.write(tag, "onDetach");

        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        return super.onOptionsItemSelected(menu);
    }

    /**
     * Subclasses can override this to react whenever the context is attached.
     */
    @SuppressWarnings("deprecation")
    protected void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns false by default, meaning the back press was not consumed; subclasses return true
     * when they handle it themselves.
     */
    public boolean handleBackPress() {
        return false;
    }
}
