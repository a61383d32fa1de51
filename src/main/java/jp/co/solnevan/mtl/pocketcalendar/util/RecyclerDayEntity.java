/*
 * Keeps one process-wide object pool for DayEntity, holding at most 100 recycled objects, on top
 * of RecyclerEx. The nested manager maps the pool's hooks to DayEntity's own methods. getInstance
 * creates the pool on first use, and clear empties it and drops the instance so the next
 * getInstance builds a fresh one.
 */
package jp.co.solnevan.mtl.pocketcalendar.util;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;

/**
 * DayEntity用のRecyclerです。
 */
public class RecyclerDayEntity  extends RecyclerEx<DayEntity> {
    private static class DayEntityRecyclerManager implements RecyclerManager<DayEntity>{
        private final Context mContext;
        public DayEntityRecyclerManager(Context context){
            mContext = context;
        }
        @Override
        public Context getContext() {
            return mContext;
        }
        @Override
        public void clean(DayEntity dayEntity) {
            dayEntity.cleanValues();
        }

        @Override
        public DayEntity createObject() {
            return new DayEntity();
        }

        @Override
        public void prepareToReuse(DayEntity dayEntity) {
            dayEntity.prepareToReuse();
        }

        @Override
        public void clearObject(DayEntity dayEntity) {
            dayEntity.clear();
        }
    }

     /**
      * At most 100 recycled objects are held; recycle drops any beyond that.
      */
     public RecyclerDayEntity(Context context) {
        super(new DayEntityRecyclerManager(context), 100);
    }

    private static RecyclerDayEntity mInstance;

    public static synchronized RecyclerDayEntity getInstance(Activity activity){
        if(mInstance == null){
            // Whichever overload runs first fixes the context for the whole process; only this
            // overload uses the application context.
            mInstance = new RecyclerDayEntity(activity.getApplicationContext());
        }
        return mInstance;
    }

    public static synchronized RecyclerDayEntity getInstance(Fragment fragment){
        if(mInstance == null){
            mInstance = new RecyclerDayEntity(fragment.getContext());
        }
        return mInstance;
    }

    public static synchronized RecyclerDayEntity getInstance(Context context){
        if(mInstance == null){
            mInstance = new RecyclerDayEntity(context);
        }
        return mInstance;
    }

    /**
     * Returns a pooled or new entity filled from srcDayEntity; copyObject is given the pool's
     * context.
     */
    public DayEntity cloneObject(DayEntity srcDayEntity) {
        final DayEntity destDayEntity = super.getOrCreateObject();
        destDayEntity.copyObject(mRecyclerManager.getContext(), srcDayEntity);
        return destDayEntity;
    }

    /**
     * Every element goes back to the pool, and then the list is emptied so the caller keeps no
     * references to pooled objects.
     */
    public void recycleList(List<DayEntity> listDayEntity) {
        for(DayEntity event : listDayEntity) {
            super.recycle(event);
        }
        listDayEntity.clear();
    }

    @Override
    public void clear() {
        super.clear();
        mInstance = null;
    }
}
