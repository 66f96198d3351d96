/*
 * Holds one data request as an immutable value and carries it across a parcel. requestData builds
 * one with a fresh random id, the current user and device ids from Configuration, and the current
 * time. It then hands the request to the request queue to send in the background. writeToParcel
 * and the creator must use the same field order: id, type by name, user id, device id, then the
 * date as epoch milliseconds.
 */
package com.dorbevex.android.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.service.RequestWorkerQueue;

import java.util.Date;
import java.util.UUID;

/**
 * A user's request to receive, or to erase, the data kept about them.
 */
public class GDPR implements Parcelable {

    public enum TYPE {
        ACCESS_DATA, DELETE_DATA
    }

    private final String requestId;
    private final TYPE type;
    private final String userId;
    private final String deviceId;
    private final Date date;

    public GDPR(String requestId, TYPE type, String userId, String deviceId, Date date) {
        this.requestId = requestId;
        this.type = type;
        this.userId = userId;
        this.deviceId = deviceId;
        this.date = date;
    }

    public static void requestData(TYPE type, RequestWorkerQueue requestWorkerQueue) {
        requestWorkerQueue.requestGDPRDataInBackground(new GDPR(UUID.randomUUID().toString(), type,
                Configuration.getUserId(), Configuration.getDeviceId(), new Date()));
    }

    public String getRequestId() {
        return requestId;
    }

    public TYPE getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(requestId);
        // The type is written as its name and read back through valueOf. Renaming an enum constant
        // therefore makes a parcel written with the old name fail to read.
        out.writeString(type.name());
        out.writeString(userId);
        out.writeString(deviceId);
        out.writeLong(date.getTime());
    }

    public static final Creator<GDPR> CREATOR = new Creator<GDPR>() {
        @Override
        public GDPR createFromParcel(Parcel in) {
            return new GDPR(in.readString(), TYPE.valueOf(in.readString()), in.readString(), in.readString(), new Date(in.readLong()));
        }

        @Override
        public GDPR[] newArray(int size) {
            return new GDPR[size];
        }
    };
}
