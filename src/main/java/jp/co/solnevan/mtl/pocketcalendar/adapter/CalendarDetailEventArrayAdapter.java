/*
 * Feeds one day's event rows into a swipe-to-dismiss list with undo support, padding it with
 * placeholder rows so at least two rows always show. getCount and getItem supply a dummy entity
 * past the real events. getItemViewType separates editable rows from read-only and dummy rows, and
 * getView fills or hides a recycled cell. A TimedUndoAdapter given through setTimedUndoAdapter is
 * consulted to disable rows whose undo bar is showing, and a touch listener on every cell consumes
 * touches on dummy rows.
 */
package jp.co.solnevan.mtl.pocketcalendar.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.TimedUndoAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;

import java.util.HashMap;
import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarListData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventIconEntity;

public class CalendarDetailEventArrayAdapter extends ArrayAdapter<EventEntity> implements UndoAdapter {

    // 最低表示件数
    private static final int MIN_EVENT_NUM = 2;

    /**
     * Queried for calendar editability; results are cached in mEditableCalListMap keyed by
     * calendar_id, so each calendar is looked up once.
     */
    private CalendarListData mCalListData;
    private HashMap<Integer, Boolean> mEditableCalListMap;
    /**
     * A single shared placeholder returned for every padded position.
     */
    private EventEntity mDummyEntities;
    private TimedUndoAdapter mContextUalUndoAdapter;
    private DayEntity mDayEntity;
    private Context mContext;

    public CalendarDetailEventArrayAdapter(Context context, int resId, List<EventEntity> eventEntities, DayEntity dayEntity) {
        super(eventEntities);
        mDummyEntities = EventEntity.getDummyEntity(context);
        mContext = context;
        mDayEntity = dayEntity;
        mCalListData = new CalendarListData(mContext);
        mEditableCalListMap = new HashMap<Integer, Boolean>();
    }

    public void setTimedUndoAdapter(TimedUndoAdapter timedUndoAdapter) {
        mContextUalUndoAdapter = timedUndoAdapter;
    }

    @Override
    public int getCount() {
        // Pads the count to MIN_EVENT_NUM: 1 real event gives 2 rows, 0 events give 2 dummy rows,
        // and 5 events give 5 rows.
        return super.getCount() > MIN_EVENT_NUM ? super.getCount() : MIN_EVENT_NUM;
    };

    @NonNull
    @Override
    public EventEntity getItem(int position) {
        // Positions past the real events, for example position 1 when there is one event, return
        // the dummy instead of indexing out of range.
        return super.getCount() > position ? super.getItem(position) : mDummyEntities;
    };

    @Override
    public int getItemViewType(int position) {
        // Type 0 covers calendar_type 1 and editable calendars; type 1 covers read-only calendars
        // and dummy rows, which matches the two types in getViewTypeCount.
        if (super.getCount() > position) {
            final EventEntity entity = getItem(position);
            if (entity.calendar_type == 1) {
                return 0;
            } else {
                if (mEditableCalListMap.containsKey(entity.calendar_id)) {
                    return mEditableCalListMap.get(entity.calendar_id) ? 0 : 1;
                } else {
                    final boolean isEditable = mCalListData.isEditable(entity.calendar_id);
                    mEditableCalListMap.put(entity.calendar_id, isEditable);
                    return isEditable ? 0 : 1;
                }
            }
        } else {
            return 1;
        }
    }

    // 編集しないカレンダーアイテムとダミーアイテムのタイプ数
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    };

    // ユーザータッチ可否
    @Override
    public boolean isEnabled(int position) {
        // With no undo adapter every row is enabled; otherwise a row is disabled while its undo
        // bar is showing.
        return mContextUalUndoAdapter == null || !mContextUalUndoAdapter.isUndoShow(position);
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // The touch listener is attached only at inflation, because recycled cells already carry
        // it along with their ViewHolder tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.calendar_listcell_event, parent, false);
            holder = new ViewHolder();
            holder.imageEventIcon = (ImageView) convertView.findViewById(R.id.image_event_icon);
            holder.textTitle = (TextView) convertView.findViewById(R.id.text_event_name);
            holder.textTime = (TextView) convertView.findViewById(R.id.text_event_time);
            convertView.setTag(holder);
            convertView.setOnTouchListener(itemTouch);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final EventEntity eventEntity = getItem(position);

        // INVISIBLE rather than GONE keeps the dummy row at full height, so padded rows still take
        // up space.
        if (eventEntity.isDummy) {
            holder.imageEventIcon.setVisibility(View.INVISIBLE);
            holder.textTitle.setVisibility(View.INVISIBLE);
            holder.textTime.setVisibility(View.INVISIBLE);
        } else {
            if (eventEntity.iconId != 0) {
                holder.imageEventIcon.setVisibility(View.VISIBLE);
                holder.imageEventIcon.setImageDrawable(eventEntity.eventIcon.drawable(mContext, EventIconEntity.ICON_SIZE_LARGE));
            } else {
                // An event with iconId 0 has its icon view collapsed, freeing the icon's space in
                // the row.
                holder.imageEventIcon.setVisibility(View.GONE);
            }

            holder.textTitle.setVisibility(View.VISIBLE);
            holder.textTitle.setText(eventEntity.title);
            holder.textTitle.setTextColor(eventEntity.titleColor);

            holder.textTime.setVisibility(View.VISIBLE);
            // The time text depends on mDayEntity's calendar, so a day set through setDayEntity
            // appears only when rows are next bound.
            final String detailString = eventEntity.timeString(mDayEntity.getCalendar(), mContext) + " " + eventEntity.location;
            holder.textTime.setText(detailString);
        }

        // Stored on the holder so itemTouch can tell dummy cells apart, including recycled views.
        holder.isDummy = eventEntity.isDummy;

        return convertView;
    }

    // データセット
    public void setEventEntities(List<EventEntity> entities) {
        // Calling super.clear() bypasses this class's clear(), so the undo adapter survives a data
        // reload.
        super.clear();
        super.addAll(entities);
    }

    public void setDayEntity(DayEntity entity) {
        mDayEntity = entity;
    }

    @NonNull
    @Override
    public View getUndoView(int i, View view, @NonNull ViewGroup viewGroup) {
        View localView = view;
        if (localView == null) {
            localView = LayoutInflater.from(mContext).inflate(R.layout.undo_row, viewGroup, false);
        }
        return localView;
    }

    @NonNull
    @Override
    public View getUndoClickView(@NonNull View view) {
        return view.findViewById(R.id.undo_row_undobutton);
    }

    @Override
    public void clear() {
        // Dropping the undo adapter makes isEnabled return true for every row from then on.
        mContextUalUndoAdapter = null;
        super.clear();
    }

    /**
     * ViewHolder
     */
    private static class ViewHolder {

        ImageView imageEventIcon;
        TextView textTitle;
        TextView textTime;
        boolean isDummy;
    }

    View.OnTouchListener itemTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isDummy = false;
            if (v != null && v.getTag() != null && v.getTag() instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) v.getTag();
                isDummy = holder.isDummy;
            }
            
            // Returning true consumes the event, so the cell's own touch handling is skipped for
            // dummy rows; real rows return false and are handled as usual.
            return isDummy;
        }
    };
}
