/*
 * A delivery service name with its confidence as a Parcelable; the string and then the double go
 * into the parcel in a fixed order, which the Parcel constructor reads back the same way.
 */
package de.telvedex.ocrlibrary.data

import android.os.Parcel
import android.os.Parcelable

/** The delivery service of an item and how sure the engine is of it, in percent.
 */
data class StringLabel(
    var deliveryService: String = "",
    var percent: Double = 0.0
) : Parcelable {
    /**
     * Reads string then double, mirroring writeToParcel; reading them in another order would fail
     * on the string or yield a wrong percent.
     */
    constructor(parcel: Parcel) : this() {
        deliveryService = parcel.readString()!!
        percent = parcel.readDouble()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(deliveryService)
        parcel.writeDouble(percent)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StringLabel> {
        override fun createFromParcel(parcel: Parcel): StringLabel {
            return StringLabel(parcel)
        }

        override fun newArray(size: Int): Array<StringLabel?> {
            return arrayOfNulls(size)
        }
    }
}
