/*
 * An ImageView that also carries an event icon entity and an int code for the kind of parent it
 * sits in, with checks for the history and tray codes.
 */
package jp.co.solnevan.mtl.pocketcalendar.view;

import android.content.Context;
import android.widget.ImageView;

import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventIconEntity;

public class EventIconImageView extends ImageView {

    public EventIconEntity iconEntity;

    /**
     * Holds one of the ParentType constants; the one-argument constructor leaves it at 0, which
     * equals NONE.
     */
    public int parentType;

    public EventIconImageView(Context context) {
        super(context);
    }

    public EventIconImageView(Context context, EventIconEntity iconEntity, int parentType) {
        super(context);

        this.iconEntity = iconEntity;
        this.parentType = parentType;

    }

    public boolean isFromHistory() {
        return parentType == ParentType.HISTORY;
    }

    public boolean isFromTray() {
        return parentType == ParentType.TRAY;
    }

    /*
     *　親Viewの種類
     */
    public static class ParentType {
        public static final int NONE = 0;
        public static final int HISTORY = 1;
        public static final int TRAY = 2;
    }
}
