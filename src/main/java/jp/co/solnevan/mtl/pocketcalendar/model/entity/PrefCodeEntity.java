/*
 * Pairs a code string with a prefecture name.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.entity;

import java.io.Serializable;

public class PrefCodeEntity implements Serializable {

    public PrefCodeEntity(String code, String prefName) {
        mCode = code;
        mPrefName = prefName;
    }

    public String mCode;
    public String mPrefName;
    
}
