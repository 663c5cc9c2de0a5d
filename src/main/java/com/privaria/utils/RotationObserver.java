/*
 * Keeps an activity's orientation in step with the system auto-rotate switch. After register, each
 * change to ACCELEROMETER_ROTATION calls onChange on the constructing thread's handler. onChange
 * reads the setting, with 0 as the default, and requests sensor orientation when it is 1 and
 * portrait otherwise. The context must be an Activity.
 */
package com.privaria.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

public class RotationObserver extends ContentObserver {

    private ContentResolver mResolver;
    private Context context;

    public RotationObserver(Context context) {
        super(new Handler());
        mResolver = context.getContentResolver();
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        //自动旋转设置的是否系统，系统的状态是否旋转
        int shisAutoRotateOn = Settings.System.getInt(mResolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        //动作检测强行获取user竖屏的变化，并且设置允许操作传感器改变横竖屏配置
        Log.d("RotationObserver", "onConfigurationChanged: "+shisAutoRotateOn    );
        if(shisAutoRotateOn==1){
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }else{
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    /**
     * With notifyForDescendants false, only this exact setting URI triggers onChange. The current
     * value is not applied on register, only after the setting next changes.
     */
    public void register(){
        mResolver.registerContentObserver( Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false,this);
    }

    public void unregister() {
        mResolver.unregisterContentObserver(this);
    }
}
