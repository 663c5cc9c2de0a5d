/*
 * Keeps a duplicate-free list of listeners and calls each one on a Handler's thread through
 * postCall. Delivery holds the list's lock, so add, remove and clear calls from other threads wait
 * until it ends. Only calls made from inside a listener see the firing flag. Those calls are
 * queued in the pending lists or the clear flag, and processPendingLocked applies them after the
 * loop, so the list never changes mid-iteration.
 */
package com.media.tool.interfaces;

import android.os.Handler;

import java.util.Iterator;
import java.util.LinkedList;

public class CallbackList<C> implements Iterable<C> {
    private static final String TAG = "CallbackList";
    private static final boolean DEBUG = false;

    private boolean mFireEvent = false;

    private LinkedList<C> mList = new LinkedList<C>();
    private LinkedList<C> mPendingRemoved = new LinkedList<C>();
    private LinkedList<C> mPendingAdded = new LinkedList<C>();

    public void add(C callback) {
        synchronized (this) {
            if (mFireEvent) {
                if (!mPendingAdded.contains(callback)) {
                    mPendingAdded.add(callback);
                }
            } else {
                if (!mList.contains(callback)) {
                    mList.add(callback);
                }
            }
        }
    }

    public void remove(C callback) {
        synchronized (this) {
            if (mFireEvent) {
                // Unlike add, a queued remove is not checked for duplicates; removing a listener
                // that is absent later has no effect.
                mPendingRemoved.add(callback);
            } else {
                mList.remove(callback);
            }
        }
    }

    private boolean mClear = false;

    public void clear() {
        synchronized (this) {
            if (mFireEvent) {
                mClear = true;
            } else {
                mList.clear();
            }
        }
    }

    public int size() {
        synchronized (this) {
            return mList.size();
        }
    }

    @Override
    public Iterator<C> iterator() {
        return mList.iterator();
    }

    public interface CallbackRunnable<C> {
        public void fireEvent(C callback);
    }

    public void postCall(Handler handler, final CallbackRunnable<C> callbackRunnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (CallbackList.this) {
                    try {
                        mFireEvent = true;
                        for (C callback : mList) {
                            callbackRunnable.fireEvent(callback);
                        }
                        processPendingLocked();
                    } finally {
                        // Reset even when a listener throws; processPendingLocked is then skipped
                        // and the queued changes stay pending until the next delivery that
                        // completes.
                        mFireEvent = false;
                    }
                }
            }
        });
    }

    private void processPendingLocked() {
        // A requested clear wins: queued removes and adds, including adds made after the clear,
        // are dropped.
        if(!mClear){
        	for(C callback : mPendingRemoved){
        		mList.remove(callback);
        	}
        	
        	for(C callback : mPendingAdded){
        		mList.add(callback);
        	}
        }
        else{
        	mList.clear();
        }
        
        mClear = false;
        
        mPendingRemoved.clear();
        mPendingAdded.clear();
    }
}
