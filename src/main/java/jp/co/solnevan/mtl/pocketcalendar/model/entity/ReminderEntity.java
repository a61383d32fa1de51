/*
 * Holds one reminder for an event: its event id, its offset in minutes from the event start, and
 * its notification method. All three are boxed and may be null.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.entity;

import java.io.Serializable;

public class ReminderEntity implements Serializable, Cloneable {
    
    /** イベントID */
    public Integer event_id;
    
    /** リマインダーの時刻(イベントの開始時刻を基準とする・分単位) */
    public Integer minutes;
    
    /** リマインダーの通知方式 */
    public Integer method;
    
    
    public ReminderEntity(Integer event_id, Integer minutes, Integer method) {
        this.event_id = event_id;
        this.minutes = minutes;
        this.method = method;
        
    }
    
    @Override
    public ReminderEntity clone(){
        ReminderEntity clone = null;
        try {
            // The clone is shallow, but the Integer fields are immutable, so sharing them between
            // copies is enough. The class implements Cloneable, so the empty catch is not reached.
            clone = (ReminderEntity) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        
        return clone;
    }
}
