/*
 * Carries a cluster's ranked list of ten text entries, plus data and send times, as a flat
 * fastjson object. Each rank has its own field and key, TOP1 through TOP10, rather than an array,
 * so the JSON always has exactly ten named slots. Nothing here sorts, validates or fills them:
 * producers decide what each slot holds, and consumers read the slots by position.
 */
package com.pelvovex.service.watchDogs.data.cm;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class QX_DI_Top10 {
    @JSONField(name = "CLUSTER_NAME")
    private String CLUSTER_NAME;
    /**
     * The slots are independent Strings. A missing key leaves its slot null, and nothing requires
     * earlier slots to be filled before later ones, so a TOP1 value with a null TOP2 is accepted.
     */
    @JSONField(name = "TOP1")
    private String TOP1;
    @JSONField(name = "TOP2")
    private String TOP2;
    @JSONField(name = "TOP3")
    private String TOP3;
    @JSONField(name = "TOP4")
    private String TOP4;
    @JSONField(name = "TOP5")
    private String TOP5;
    @JSONField(name = "TOP6")
    private String TOP6;
    @JSONField(name = "TOP7")
    private String TOP7;
    @JSONField(name = "TOP8")
    private String TOP8;
    @JSONField(name = "TOP9")
    private String TOP9;
    @JSONField(name = "TOP10")
    private String TOP10;
    /**
     * The annotation sets no format, so fastjson's default Date handling applies to these two
     * timestamps both when writing and when reading.
     */
    @JSONField(name = "DATA_TIME")
    private Date DATA_TIME;
    @JSONField(name = "SEND_TIME")
    private Date SEND_TIME;

    public String getCLUSTER_NAME() {
        return CLUSTER_NAME;
    }

    public void setCLUSTER_NAME(String CLUSTER_NAME) {
        this.CLUSTER_NAME = CLUSTER_NAME;
    }

    public String getTOP1() {
        return TOP1;
    }

    public void setTOP1(String TOP1) {
        this.TOP1 = TOP1;
    }

    public String getTOP2() {
        return TOP2;
    }

    public void setTOP2(String TOP2) {
        this.TOP2 = TOP2;
    }

    public String getTOP3() {
        return TOP3;
    }

    public void setTOP3(String TOP3) {
        this.TOP3 = TOP3;
    }

    public String getTOP4() {
        return TOP4;
    }

    public void setTOP4(String TOP4) {
        this.TOP4 = TOP4;
    }

    public String getTOP5() {
        return TOP5;
    }

    public void setTOP5(String TOP5) {
        this.TOP5 = TOP5;
    }

    public String getTOP6() {
        return TOP6;
    }

    public void setTOP6(String TOP6) {
        this.TOP6 = TOP6;
    }

    public String getTOP7() {
        return TOP7;
    }

    public void setTOP7(String TOP7) {
        this.TOP7 = TOP7;
    }

    public String getTOP8() {
        return TOP8;
    }

    public void setTOP8(String TOP8) {
        this.TOP8 = TOP8;
    }

    public String getTOP9() {
        return TOP9;
    }

    public void setTOP9(String TOP9) {
        this.TOP9 = TOP9;
    }

    public String getTOP10() {
        return TOP10;
    }

    public void setTOP10(String TOP10) {
        this.TOP10 = TOP10;
    }

    public Date getDATA_TIME() {
        return DATA_TIME;
    }

    public void setDATA_TIME(Date DATA_TIME) {
        this.DATA_TIME = DATA_TIME;
    }

    public Date getSEND_TIME() {
        return SEND_TIME;
    }

    public void setSEND_TIME(Date SEND_TIME) {
        this.SEND_TIME = SEND_TIME;
    }

    @Override
    public String toString() {
        // Prints every slot in order, in quotes. A list of three entries therefore shows
        // TOP4='null' through TOP10='null'. Adding a slot means updating the field, its
        // annotation, its accessors and this method together.
        return "QX_DI_Top10{" +
                "CLUSTER_NAME='" + CLUSTER_NAME + '\'' +
                ", TOP1='" + TOP1 + '\'' +
                ", TOP2='" + TOP2 + '\'' +
                ", TOP3='" + TOP3 + '\'' +
                ", TOP4='" + TOP4 + '\'' +
                ", TOP5='" + TOP5 + '\'' +
                ", TOP6='" + TOP6 + '\'' +
                ", TOP7='" + TOP7 + '\'' +
                ", TOP8='" + TOP8 + '\'' +
                ", TOP9='" + TOP9 + '\'' +
                ", TOP10='" + TOP10 + '\'' +
                ", DATA_TIME=" + DATA_TIME +
                ", SEND_TIME=" + SEND_TIME +
                '}';
    }
}
