/*
 * Models one event message as a flat set of string fields that fastjson serializes under fixed
 * keys. Several fields start with preset values, so a new instance already carries SYSTEM,
 * MSG_TYPE, COL_TYPE, DATA_FROM, EVENT_LEVEL and EVENT_CONTROL, and callers only set what varies
 * per event. Setters overwrite values freely and nothing checks formats, so ORG_TIME and
 * EVENT_TIME hold whatever strings the caller builds.
 */
package com.pelvovex.service.watchDogs.data.cm;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Objects;

public class QX_Fields {
    /**
     * Presets are assigned at construction, so deserializing JSON that omits one of these keys
     * keeps the preset rather than leaving the field null.
     */
    @JSONField(name = "SYSTEM")
    private String SYSTEM = "DBS";
    @JSONField(name = "GROUP_ID")
    private String GROUP_ID;
    @JSONField(name = "ORG_TIME")
    private String ORG_TIME;
    @JSONField(name = "MSG_TYPE")
    private String MSG_TYPE = "03";
    @JSONField(name = "COL_TYPE")
    private String COL_TYPE = "02";
    @JSONField(name = "DATA_FROM")
    private String DATA_FROM = "BABJ";
    @JSONField(name = "EVENT_TYPE")
    private String EVENT_TYPE;
    @JSONField(name = "EVENT_LEVEL")
    private String EVENT_LEVEL = "3";
    @JSONField(name = "EVENT_TITLE")
    private String EVENT_TITLE;
    /**
     * The K-prefixed keys keep their mixed case, such as KObject rather than KOBJECT, because the
     * annotation fixes them exactly. Renaming one here changes the key on the wire.
     */
    @JSONField(name = "KObject")
    private String KObject;
    @JSONField(name = "KEvent")
    private String KEvent;
    @JSONField(name = "KResult")
    private String KResult;
    @JSONField(name = "KIndex")
    private String KIndex;
    /**
     * KComment and EVENT_EXT1 start as empty strings rather than null. Fastjson leaves null fields
     * out by default, so these two appear in the output unless set to null, while unset fields
     * such as EVENT_EXT2 are dropped.
     */
    @JSONField(name = "KComment")
    private String KComment = "";
    @JSONField(name = "EVENT_TIME")
    private String EVENT_TIME;
    @JSONField(name = "EVENT_SUGGEST")
    private String EVENT_SUGGEST;
    @JSONField(name = "EVENT_CONTROL")
    private String EVENT_CONTROL = "0";
    @JSONField(name = "EVENT_TRAG")
    private String EVENT_TRAG;
    @JSONField(name = "EVENT_EXT1")
    private String EVENT_EXT1 = "";
    @JSONField(name = "EVENT_EXT2")
    private String EVENT_EXT2;


    public String getSYSTEM() {
        return SYSTEM;
    }

    public void setSYSTEM(String SYSTEM) {
        this.SYSTEM = SYSTEM;
    }

    public String getGROUP_ID() {
        return GROUP_ID;
    }

    public void setGROUP_ID(String GROUP_ID) {
        this.GROUP_ID = GROUP_ID;
    }

    public String getORG_TIME() {
        return ORG_TIME;
    }

    public void setORG_TIME(String ORG_TIME) {
        this.ORG_TIME = ORG_TIME;
    }

    public String getMSG_TYPE() {
        return MSG_TYPE;
    }

    public void setMSG_TYPE(String MSG_TYPE) {
        this.MSG_TYPE = MSG_TYPE;
    }

    public String getCOL_TYPE() {
        return COL_TYPE;
    }

    public void setCOL_TYPE(String COL_TYPE) {
        this.COL_TYPE = COL_TYPE;
    }

    public String getDATA_FROM() {
        return DATA_FROM;
    }

    public void setDATA_FROM(String DATA_FROM) {
        this.DATA_FROM = DATA_FROM;
    }

    public String getEVENT_TYPE() {
        return EVENT_TYPE;
    }

    public void setEVENT_TYPE(String EVENT_TYPE) {
        this.EVENT_TYPE = EVENT_TYPE;
    }

    public String getEVENT_LEVEL() {
        return EVENT_LEVEL;
    }

    public void setEVENT_LEVEL(String EVENT_LEVEL) {
        this.EVENT_LEVEL = EVENT_LEVEL;
    }

    public String getEVENT_TITLE() {
        return EVENT_TITLE;
    }

    public void setEVENT_TITLE(String EVENT_TITLE) {
        this.EVENT_TITLE = EVENT_TITLE;
    }

    public String getKObject() {
        return KObject;
    }

    public void setKObject(String KObject) {
        this.KObject = KObject;
    }

    public String getKEvent() {
        return KEvent;
    }

    public void setKEvent(String KEvent) {
        this.KEvent = KEvent;
    }

    public String getKResult() {
        return KResult;
    }

    public void setKResult(String KResult) {
        this.KResult = KResult;
    }

    public String getKIndex() {
        return KIndex;
    }

    public void setKIndex(String KIndex) {
        this.KIndex = KIndex;
    }

    public String getKComment() {
        return KComment;
    }

    public void setKComment(String KComment) {
        this.KComment = KComment;
    }

    public String getEVENT_TIME() {
        return EVENT_TIME;
    }

    public void setEVENT_TIME(String EVENT_TIME) {
        this.EVENT_TIME = EVENT_TIME;
    }

    public String getEVENT_SUGGEST() {
        return EVENT_SUGGEST;
    }

    public void setEVENT_SUGGEST(String EVENT_SUGGEST) {
        this.EVENT_SUGGEST = EVENT_SUGGEST;
    }

    public String getEVENT_CONTROL() {
        return EVENT_CONTROL;
    }

    public void setEVENT_CONTROL(String EVENT_CONTROL) {
        this.EVENT_CONTROL = EVENT_CONTROL;
    }

    public String getEVENT_TRAG() {
        return EVENT_TRAG;
    }

    public void setEVENT_TRAG(String EVENT_TRAG) {
        this.EVENT_TRAG = EVENT_TRAG;
    }

    public String getEVENT_EXT1() {
        return EVENT_EXT1;
    }

    public void setEVENT_EXT1(String EVENT_EXT1) {
        this.EVENT_EXT1 = EVENT_EXT1;
    }

    public String getEVENT_EXT2() {
        return EVENT_EXT2;
    }

    public void setEVENT_EXT2(String EVENT_EXT2) {
        this.EVENT_EXT2 = EVENT_EXT2;
    }

    @Override
    public int hashCode() {
        // Combines all twenty fields, presets included, through Objects.hash, so changing any
        // field, even KComment from empty to null, normally changes the hash. Changing a field
        // after the instance is stored in a hash-based collection alters its hash while it sits
        // there.
        return Objects.hash(SYSTEM, GROUP_ID, ORG_TIME, MSG_TYPE, COL_TYPE, DATA_FROM, EVENT_TYPE, EVENT_LEVEL, EVENT_TITLE, KObject, KEvent, KResult, KIndex, KComment, EVENT_TIME, EVENT_SUGGEST, EVENT_CONTROL, EVENT_TRAG, EVENT_EXT1, EVENT_EXT2);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        QX_Fields o = (QX_Fields) obj;
        return Objects.equals(SYSTEM, o.SYSTEM) && Objects.equals(GROUP_ID, o.GROUP_ID)
                && Objects.equals(ORG_TIME, o.ORG_TIME) && Objects.equals(MSG_TYPE, o.MSG_TYPE)
                && Objects.equals(COL_TYPE, o.COL_TYPE) && Objects.equals(DATA_FROM, o.DATA_FROM)
                && Objects.equals(EVENT_TYPE, o.EVENT_TYPE) && Objects.equals(EVENT_LEVEL, o.EVENT_LEVEL)
                && Objects.equals(EVENT_TITLE, o.EVENT_TITLE) && Objects.equals(KObject, o.KObject)
                && Objects.equals(KEvent, o.KEvent) && Objects.equals(KResult, o.KResult)
                && Objects.equals(KIndex, o.KIndex) && Objects.equals(KComment, o.KComment)
                && Objects.equals(EVENT_TIME, o.EVENT_TIME) && Objects.equals(EVENT_SUGGEST, o.EVENT_SUGGEST)
                && Objects.equals(EVENT_CONTROL, o.EVENT_CONTROL) && Objects.equals(EVENT_TRAG, o.EVENT_TRAG)
                && Objects.equals(EVENT_EXT1, o.EVENT_EXT1) && Objects.equals(EVENT_EXT2, o.EVENT_EXT2);
    }
}
