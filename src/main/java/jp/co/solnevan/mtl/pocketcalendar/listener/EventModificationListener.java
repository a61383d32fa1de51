/*
 * Callbacks for an event being edited: cancelling the edit, changing its title, and saving it,
 * where saving also passes the createNewEvent flag.
 */
package jp.co.solnevan.mtl.pocketcalendar.listener;

import java.util.EventListener;

import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;

public interface EventModificationListener extends EventListener {
    void onEventEditCanceled(EventEntity eventEntity);
    void onEventTitleChanged(EventEntity eventEntity);
    void onEventSaved(EventEntity eventEntity, boolean createNewEvent);
}
