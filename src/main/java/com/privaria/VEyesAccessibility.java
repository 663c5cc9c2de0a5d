/*
 * Accessibility service that receives window-state, window-content and notification-state events
 * from the app's own package and logs each one; it takes no other action.
 */
package com.privaria;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class VEyesAccessibility extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // A second package filter on top of packageNames set in onServiceConnected; events from
        // other packages return before logging.
        if(!"com.pelvevan.veyes".equals(event.getPackageName().toString()))
            return;
        Log.d("VEyesAccessibility", "onAccessibilityEvent: " + event.toString());
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        Log.d("VEyesAccessibility", "onServiceConnected");
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED |
                AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED |
                AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;

        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // Events of the same type are delivered at most once per 1000 ms.
        info.notificationTimeout = 1000;
        info.packageNames = new String[] {"com.pelvevan.veyes"};
        setServiceInfo(info);
    }
}
