/*
 * Generic object pool. getOrCreateObject takes the most recently recycled object or asks the
 * manager for a new one, recycle cleans and stores objects up to a cap, and clear releases all
 * pooled objects. The manager supplies creation and the per-object hooks, and a single lock guards
 * the list.
 */
package jp.co.solnevan.mtl.pocketcalendar.util;

import android.content.Context;

import java.util.LinkedList;

import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;

/**
 * オブジェクトプール実装あるクラスです。
 */
public class RecyclerEx<T> {

    public interface RecyclerManager<T> {
        /**
         * コンテクストを取得します。
         */
        Context getContext();
        /**
         * プールに戻すオブジェクトの値をクリアします。
         */
        void clean(T obj);
        T createObject();
        void prepareToReuse(T obj);
        void clearObject(T obj);
    }

    private final Object mLock = new Object();
    private final LinkedList<T> mRecycledObjects = new LinkedList<T>();
    protected final RecyclerManager<T> mRecyclerManager;
    private final int mMaxCountOfObjects;

    public RecyclerEx(RecyclerManager<T> recyclerManager, int max) {
        mRecyclerManager = recyclerManager;
        mMaxCountOfObjects = max;
    }

    /**
     * Works last in, first out: recycle appends and this removes the last, so the newest returned
     * object is reused first. prepareToReuse runs only on pooled objects, and createObject runs
     * outside the lock.
     */
    public T getOrCreateObject() {
        T t = null;
        synchronized (mLock) {
            if (!mRecycledObjects.isEmpty()) {
                t = mRecycledObjects.removeLast();
                mRecyclerManager.prepareToReuse(t);
            }
        }
        if (t == null) {
            t = mRecyclerManager.createObject();
        }
        return t;
    }

    public void recycle(T obj) {
        if(obj == null) return;
        // EventEntity objects return here without being cleaned or pooled.
        if(obj instanceof EventEntity){
            return;
        }
        synchronized (mLock) {
            // A negative max means no cap; when the pool is full the object is dropped without
            // clean being called.
            if (mMaxCountOfObjects < 0 || mRecycledObjects.size() < mMaxCountOfObjects) {
                mRecyclerManager.clean(obj);
                mRecycledObjects.add(obj);
            }
        }
    }

    /**
     * Each pooled object gets clearObject before the list is emptied.
     */
    public void clear(){
        if(mRecyclerManager != null) {
            synchronized (mLock){
                for(T obj : mRecycledObjects){
                    mRecyclerManager.clearObject(obj);
                }
                mRecycledObjects.clear();
            }
        }
    }
}
