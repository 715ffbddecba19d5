/*
 * Nine address and number fields as a Parcelable, so one entry can be passed through a Bundle or
 * Intent. A parcel carries no field names, only values in sequence, so the Parcel constructor must
 * read exactly the order writeToParcel writes; adding, removing or reordering a field means
 * changing both places, and CREATOR rebuilds instances through that constructor.
 */
package de.telvedex.ocrlibrary.data

import android.os.Parcel
import android.os.Parcelable

/** The fields of one address or one number entry; every field defaults to an empty string.
 */
data class Entities(
    var name: String = "",
    var organization: String = "",
    var street: String = "",
    var postcode: String = "",
    var location: String = "",
    var country: String = "",
    var phone: String = "",
    var deliveryNoteNumber: String = "",
    var orderNumber: String = ""
) : Parcelable {
    /**
     * Reads the nine strings in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        // Every field is a non-null String, so writeToParcel never writes null and the !! holds
        // for parcels it produced; a parcel written another way with a null string throws here.
        name = parcel.readString()!!
        organization = parcel.readString()!!
        street = parcel.readString()!!
        postcode = parcel.readString()!!
        location = parcel.readString()!!
        country = parcel.readString()!!
        phone = parcel.readString()!!
        deliveryNoteNumber = parcel.readString()!!
        orderNumber = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(organization)
        parcel.writeString(street)
        parcel.writeString(postcode)
        parcel.writeString(location)
        parcel.writeString(country)
        parcel.writeString(phone)
        parcel.writeString(deliveryNoteNumber)
        parcel.writeString(orderNumber)
    }

    /**
     * 0 means the contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the static field named CREATOR to rebuild a Parcelable, which is why the
     * companion carries that name.
     */
    companion object CREATOR : Parcelable.Creator<Entities> {
        override fun createFromParcel(parcel: Parcel): Entities {
            return Entities(parcel)
        }

        override fun newArray(size: Int): Array<Entities?> {
            return arrayOfNulls(size)
        }
    }
}
