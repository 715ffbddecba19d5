package de.telvedex.cameralibrary.data

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import de.telvedex.ocrlibrary.data.ExtractedBarcode
import de.telvedex.ocrlibrary.data.ExtractedInformation
import de.telvedex.ocrlibrary.data.StringLabel

/** Each scanned image might contain multiple information. The result is a list of extracted information
 *
 * @property extractedInformation is a list and each item contains information like order number or receipt number
 * that are in the same line
 *
 * @property extractedBarcode is a list with scanned Barcode
 *
 * @property rawScanResult contains the unfiltered results, e.g. from ML Kit the list of strings found on an image
 *
 * @property isScanParseSuccess is true if a pattern from the ocrPattern in the ocrOptions was found
 * Otherwise no information is parsed
 */
data class OcrResult(
    var extractedInformation: ArrayList<ExtractedInformation> = arrayListOf(),
    var extractedBarcode: ArrayList<ExtractedBarcode> = arrayListOf(),
    var stringLabel: StringLabel = StringLabel(),
    var rawScanResult: ArrayList<String> = arrayListOf(),
    var isScanParseSuccess: Boolean = false,
) : Parcelable {
    /**
     * Reads must follow the same order as writeToParcel. The lists are filled into the empty
     * default lists rather than replaced.
     */
    constructor(parcel: Parcel) : this() {
        parcel.readList(extractedInformation, ExtractedInformation::class.java.classLoader)
        parcel.readList(extractedBarcode, ExtractedBarcode::class.java.classLoader)
        // A null label in the parcel throws here instead of keeping the default StringLabel.
        stringLabel = parcel.readParcelable(StringLabel::class.java.classLoader)!!
        parcel.readStringList(rawScanResult)
        // From Android Q on, readBoolean is used. Older versions lack it, so the value is read as
        // an int, where any non-zero value means true.
        isScanParseSuccess = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) parcel.readBoolean() else parcel.readInt() != 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeList(extractedInformation)
        parcel.writeList(extractedBarcode)
        parcel.writeParcelable(stringLabel, flags)
        parcel.writeStringList(rawScanResult)
        // The flag is written last, matching the final read in the Parcel constructor.
        parcel.writeByte(if (isScanParseSuccess) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android uses this CREATOR field to rebuild results passed between components.
     */
    companion object CREATOR : Parcelable.Creator<OcrResult> {
        override fun createFromParcel(parcel: Parcel): OcrResult {
            return OcrResult(parcel)
        }

        override fun newArray(size: Int): Array<OcrResult?> {
            return arrayOfNulls(size)
        }
    }
}
