package com.fensavia.remotesettinguilib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One received push: its date and time, the device it came from and what happened. A list of
 * these travels in the notification's tap intent.
 */
public class PushInfo implements Parcelable {
    private String time;
    private String id;
    private String info;

    public PushInfo() {
    }

    protected PushInfo(Parcel in) {
        time = in.readString();
        id = in.readString();
        info = in.readString();
    }

    public static final Creator<PushInfo> CREATOR = new Creator<PushInfo>() {
        @Override
        public PushInfo createFromParcel(Parcel in) {
            return new PushInfo(in);
        }

        @Override
        public PushInfo[] newArray(int size) {
            return new PushInfo[size];
        }
    };

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(time);
        dest.writeString(id);
        dest.writeString(info);
    }
}
