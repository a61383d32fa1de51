/*
 * Groups event icons under a category id and name. eventIcons stays null until a caller assigns
 * it.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class EventIconCategoryEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public EventIconCategoryEntity(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int id;

    public String name;

    public ArrayList<EventIconEntity> eventIcons;
    
}
