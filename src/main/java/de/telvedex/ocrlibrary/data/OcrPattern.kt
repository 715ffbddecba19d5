/*
 * Holds the pattern strings used by OCR parsing and passes them between Android components as a
 * Parcelable. Every field defaults to an empty string, so a no-argument instance is valid.
 * writeToParcel writes the strings in declaration order, and the parcel constructor reads them
 * back in that same order. Adding, removing or reordering a field therefore means changing both
 * methods together.
 */
package de.telvedex.ocrlibrary.data

import android.os.Parcel
import android.os.Parcelable

data class OcrPattern(
    var streetPattern: String = "",
    var postcodePattern: String = "",
    var namePattern: String = "",
    var beforeNamePattern: String = "",
    var phonePattern: String = "",
    var nonWordCharacter: String = "",
    var deliveryReceiptNumberPattern: String = "",
    var orderNumberPattern: String = "",
    var removePattern: String = "",
    var nextNamePattern: String = ""
) : Parcelable {
    /**
     * Each readString result is forced non-null with !!. This holds for parcels made by
     * writeToParcel, which writes only the non-nullable properties. A parcel from another source
     * carrying a null string would throw here.
     */
    constructor(parcel: Parcel) : this() {
        streetPattern = parcel.readString()!!
        postcodePattern = parcel.readString()!!
        namePattern = parcel.readString()!!
        beforeNamePattern = parcel.readString()!!
        phonePattern = parcel.readString()!!
        nonWordCharacter = parcel.readString()!!
        deliveryReceiptNumberPattern = parcel.readString()!!
        orderNumberPattern = parcel.readString()!!
        removePattern = parcel.readString()!!
        nextNamePattern = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(streetPattern)
        parcel.writeString(postcodePattern)
        parcel.writeString(namePattern)
        parcel.writeString(beforeNamePattern)
        parcel.writeString(phonePattern)
        parcel.writeString(nonWordCharacter)
        parcel.writeString(deliveryReceiptNumberPattern)
        parcel.writeString(orderNumberPattern)
        parcel.writeString(removePattern)
        parcel.writeString(nextNamePattern)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OcrPattern> {
        override fun createFromParcel(parcel: Parcel): OcrPattern {
            return OcrPattern(parcel)
        }

        override fun newArray(size: Int): Array<OcrPattern?> {
            return arrayOfNulls(size)
        }
    }
}
