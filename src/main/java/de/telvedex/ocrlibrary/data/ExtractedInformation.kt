/*
 * Carries one extracted address result (its entities plus sender and recipient flags) across
 * Android component boundaries as a Parcelable. The CREATOR companion rebuilds an instance through
 * the secondary constructor. That constructor must read fields in exactly the order writeToParcel
 * writes them: entities first, then isSender, then isRecipient.
 */
package de.telvedex.ocrlibrary.data

import android.os.Build
import android.os.Parcel
import android.os.Parcelable

/**Data class for one set of extracted address information from an item.
 */
data class ExtractedInformation(
    var extractedEntities: Entities = Entities(),
    var isSender: Boolean = false,
    var isRecipient: Boolean = false
) : Parcelable {
    /**
     * Starts from the defaults, then overwrites each property from the parcel; the !! throws if
     * the parcel holds a null entities object.
     */
    constructor(parcel: Parcel) : this() {
        extractedEntities = parcel.readParcelable(Entities::class.java.classLoader)!!
        // Below Q, readBoolean is unavailable, so any nonzero int counts as true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isSender = parcel.readBoolean()
            isRecipient = parcel.readBoolean()
        } else {
            isSender = parcel.readInt() != 0
            isRecipient = parcel.readInt() != 0
        }
    }

    override fun toString(): String {
        return "Entities = $extractedEntities, isSender = $isSender, isRecipient = $isRecipient"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(extractedEntities, flags)
        parcel.writeByte(if (isSender) 1 else 0)
        parcel.writeByte(if (isRecipient) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExtractedInformation> {
        override fun createFromParcel(parcel: Parcel): ExtractedInformation {
            return ExtractedInformation(parcel)
        }

        override fun newArray(size: Int): Array<ExtractedInformation?> {
            return arrayOfNulls(size)
        }
    }
}
