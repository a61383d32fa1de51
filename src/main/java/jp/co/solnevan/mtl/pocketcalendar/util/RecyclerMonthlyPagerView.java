/*
 * Keeps one process-wide recycler of CalendarMonthlyPagerView objects, built on RecyclerEx with a
 * private manager. The manager creates, cleans, readies and clears views by calling each view's
 * own methods. The three getInstance overloads share the one static field, so whichever is called
 * first fixes the Context used to create every later view. clear() drops that instance, so the
 * next getInstance call builds a fresh recycler.
 */
package jp.co.solnevan.mtl.pocketcalendar.util;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import jp.co.solnevan.mtl.pocketcalendar.view.CalendarMonthlyPagerView;

public class RecyclerMonthlyPagerView extends RecyclerEx<CalendarMonthlyPagerView> {
    private static RecyclerMonthlyPagerView mInstance = null;

    public RecyclerMonthlyPagerView(Context context) {
        // The manager is the only source of new views and of their lifecycle hooks; the 20 is
        // passed to RecyclerEx as given.
        super(new MonthlyPagerViewRecyclerManager(context), 20);
    }
    /**
     * Adapts RecyclerEx's callbacks to CalendarMonthlyPagerView and holds the Context that the
     * recycler was created with.
     */
    private static class MonthlyPagerViewRecyclerManager implements RecyclerEx.RecyclerManager<CalendarMonthlyPagerView> {
        private final Context mContext;

        public MonthlyPagerViewRecyclerManager(Context context) {
            mContext = context;
        }

        @Override
        public Context getContext() {
            return mContext;
        }

        @Override
        public void clean(CalendarMonthlyPagerView monthlyPagerView) {
            monthlyPagerView.cleanValues();
        }

        @Override
        public CalendarMonthlyPagerView createObject() {
            return new CalendarMonthlyPagerView(mContext);
        }

        @Override
        public void prepareToReuse(CalendarMonthlyPagerView monthlyPagerView) {
            monthlyPagerView.prepareToReuse();
        }

        @Override
        public void clearObject(CalendarMonthlyPagerView obj) {
            obj.clear();
        }
    }

    /**
     * Stores the application context rather than the activity, so the static instance does not
     * keep a reference to the activity that first asked for it.
     */
    public static synchronized RecyclerMonthlyPagerView getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new RecyclerMonthlyPagerView(activity.getApplicationContext());
        }
        return mInstance;
    }
    /**
     * Like the Activity overload, this keeps the application context of fragment.getContext(), not
     * the activity.
     */
    public static synchronized RecyclerMonthlyPagerView getInstance(Fragment fragment) {
        if (mInstance == null) {
            mInstance = new RecyclerMonthlyPagerView(fragment.getContext().getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Unlike the other two overloads, this keeps the context exactly as passed; if this call
     * creates the instance, the static field holds that context.
     */
    public static synchronized RecyclerMonthlyPagerView getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RecyclerMonthlyPagerView(context);
        }
        return mInstance;
    }
    @Override
    public void clear() {
        // The field is reset after the superclass clear, so a later getInstance call creates a new
        // recycler instead of returning this cleared one.
        super.clear();

        mInstance = null;
    }
}
