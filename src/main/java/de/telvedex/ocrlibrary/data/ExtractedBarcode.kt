package de.telvedex.ocrlibrary.data

import android.os.Parcel
import android.os.Parcelable

/** One scanned barcode.
 *
 * @property symbology is the name of the barcode type, null for a type without a name
 * @property finalTrackingNumber is true if the barcode is taken as the tracking number of the item
 */
data class ExtractedBarcode(
    var barcode: String = "",
    var symbology: String? = null,
    var finalTrackingNumber: Boolean = false
) : Parcelable {
    constructor(parcel: Parcel) : this() {
        barcode = parcel.readString()!!
        // There is no !! here: symbology may be null, and writeString carries the null through.
        symbology = parcel.readString()
        finalTrackingNumber = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(barcode)
        parcel.writeString(symbology)
        // The boolean travels as one byte, 1 or 0. Any non-zero byte reads back as true.
        parcel.writeByte(if (finalTrackingNumber) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExtractedBarcode> {
        override fun createFromParcel(parcel: Parcel): ExtractedBarcode {
            return ExtractedBarcode(parcel)
        }

        override fun newArray(size: Int): Array<ExtractedBarcode?> {
            return arrayOfNulls(size)
        }
    }
}
