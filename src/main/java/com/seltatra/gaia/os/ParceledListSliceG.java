package com.seltatra.gaia.os;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A list of Parcelables that crosses a binder as one value, in the manner of the platform's
 * ParceledListSlice. The whole list is written in one parcel.
 */
public class ParceledListSliceG<T extends Parcelable> implements Parcelable {

    private final List<T> list;

    public ParceledListSliceG(List<T> list) {
        this.list = list;
    }

    @SuppressWarnings("unchecked")
    protected ParceledListSliceG(Parcel in) {
        list = in.readArrayList(ParceledListSliceG.class.getClassLoader());
    }

    public List<T> getList() {
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(list);
    }

    @SuppressWarnings("rawtypes")
    public static final Creator<ParceledListSliceG> CREATOR = new Creator<ParceledListSliceG>() {
        @Override
        public ParceledListSliceG createFromParcel(Parcel in) {
            return new ParceledListSliceG<>(in);
        }

        @Override
        public ParceledListSliceG[] newArray(int size) {
            return new ParceledListSliceG[size];
        }
    };
}
