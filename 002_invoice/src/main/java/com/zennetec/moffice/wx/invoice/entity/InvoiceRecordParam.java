package com.zennetec.moffice.wx.invoice.entity;

import com.google.gson.GsonBuilder;

import java.util.Date;

/**
 * The push-history query: the station, a title to search for, the day and the status (0 sending,
 * 1 success, 2 failure).
 */
public class InvoiceRecordParam {
    private String stationNo;
    private String title;
    private Date beginTime;
    private int status;

    public void setStationNo(String stationNo) {
        this.stationNo = stationNo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The query as JSON, with the day as "yyyy-MM-dd".
     */
    public String toJsonString() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd").create().toJson(this);
    }
}
