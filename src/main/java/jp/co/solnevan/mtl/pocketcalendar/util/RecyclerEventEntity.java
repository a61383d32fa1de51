/*
 * Keeps one process-wide pool for EventEntity, capped at 5000, on top of RecyclerEx. getInstance
 * creates it on first call, and cloneObject hands out copies built on objects taken from the pool.
 * The recycle helpers pass every entity in a list or map to RecyclerEx.recycle and then empty the
 * container. clear drains the pool and drops the instance.
 */
package jp.co.solnevan.mtl.pocketcalendar.util;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.List;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;

/**
 * EventEntity用のRecyclerです。
 */
public class RecyclerEventEntity  extends RecyclerEx<EventEntity> {
    private static class EventEntityRecyclerManager implements RecyclerManager<EventEntity>{
        private final Context mContext;
        public EventEntityRecyclerManager(Context context){
            mContext = context;
        }
        @Override
        public Context getContext() {
            return mContext;
        }
        @Override
        public void clean(EventEntity eventEntity) {
            eventEntity.cleanValues();
        }

        @Override
        public EventEntity createObject() {
            return new EventEntity();
        }

        @Override
        public void prepareToReuse(EventEntity eventEntity) {
            eventEntity.prepareToReuse();
        }

        @Override
        public void clearObject(EventEntity eventEntity) {
            eventEntity.clear();
        }
    }

     /**
      * At most 5000 recycled objects are held.
      */
     public RecyclerEventEntity(Context context) {
        super(new EventEntityRecyclerManager(context), 5000);
    }

    private static RecyclerEventEntity mInstance;

    public static synchronized RecyclerEventEntity getInstance(Activity activity){
        // Whichever overload runs first fixes the context for the whole process; only this
        // overload uses the application context.
        if(mInstance == null){
            mInstance = new RecyclerEventEntity(activity.getApplicationContext());
        }
        return mInstance;
    }

    public static synchronized RecyclerEventEntity getInstance(Fragment fragment){
        if(mInstance == null){
            mInstance = new RecyclerEventEntity(fragment.getContext());
        }
        return mInstance;
    }

    public static synchronized RecyclerEventEntity getInstance(Context context){
        if(mInstance == null){
            mInstance = new RecyclerEventEntity(context);
        }
        return mInstance;
    }

    /**
     * Returns a pooled or new entity filled from srcEventEntity; this copyObject takes no context.
     */
    public EventEntity cloneObject(EventEntity srcEventEntity) {
        final EventEntity destEventEntity = super.getOrCreateObject();
        destEventEntity.copyObject(srcEventEntity);
        return destEventEntity;
    }

    public void recycleList(List<EventEntity> listEventEntity) {
        for(EventEntity event : listEventEntity) {
            super.recycle(event);
        }
        listEventEntity.clear();
    }
    /**
     * Null or empty maps are ignored. Otherwise each list is recycled and emptied, and then the
     * map itself is cleared.
     */
    public void recycleListMap(Map<String, List<EventEntity>> eventMap) {
        if(eventMap != null && eventMap.size() > 0){
            for (String key : eventMap.keySet()) {
                recycleList(eventMap.get(key));
            }
            eventMap.clear();
        }
    }

    /**
     * Same as above for maps of single entities keyed by string; null values are skipped by
     * recycle.
     */
    public void recycleMapKeyString(Map<String, EventEntity> eventMap){
        if(eventMap != null && eventMap.size() > 0){
            for(String key : eventMap.keySet()){
                recycle(eventMap.get(key));
            }
            eventMap.clear();
        }
    }

    /**
     * Integer-keyed form of the method above.
     */
    public void recycleMapKeyInteger(Map<Integer, EventEntity> eventMap){
        if(eventMap != null && eventMap.size() > 0){
            for(Integer key : eventMap.keySet()){
                recycle(eventMap.get(key));
            }
            eventMap.clear();
        }
    }

    @Override
    public void clear() {
        // Drains the pool first, then drops the singleton reference.
        super.clear();
        mInstance = null;
    }
}
