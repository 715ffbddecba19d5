package de.telvedex.cameralibrary.data

import android.os.Parcel
import android.os.Parcelable
import de.telvedex.cameralibrary.util.defaultBarcodeTypes
import de.telvedex.ocrlibrary.OcrEngine
import de.telvedex.ocrlibrary.data.OcrPattern

/** Options for the cameras
 *
 * @property checkBoxBarcodeList is the list of Barcode types that shall be scanned by ML kit
 *
 * @property ocrPattern is the pattern used in OCR
 *
 * @property openCV if true then the preprocessed are shown on top for debugging
 *
 * @property onlyName if true no information but names are to be parsed
 * @property onlyOrderNumber if true no information but order numbers are to be parsed
 * @property onlyReceiptNumber if true no information but receipt numbers are to be parsed
 * @property onlyRecipient if true no information but recipient are to be parsed
 * @property onlyHideButtons if true buttons are not shown in camera
 * @property hideUI true if the cameraUI should be hidden and camera shot without a button press
 * @property debug show debug information if true
 * @property option which OCR-Algorithm to use
 */
data class CameraOptions(
        var checkBoxBarcodeList: IntArray = defaultBarcodeTypes,
        var ocrPattern: OcrPattern = OcrPattern(),
        var openCV: Boolean = false,
        var onlyName: Boolean = false,
        var onlyReceiptNumber: Boolean = false,
        var onlyOrderNumber: Boolean = false,
        var onlyRecipient: Boolean = false,
        var debug: Boolean = false,
        var option: OcrEngine.Algorithm = OcrEngine.Algorithm.Both,
        var onlyHideButtons: Boolean = false,
        var hideUI: Boolean = false
): Parcelable {
        /**
         * The parcel must be read in exactly the order that writeToParcel writes it. The defaults
         * from this() are all overwritten, so a field added to one method but not the other shifts
         * every later read.
         */
        constructor(parcel: Parcel) : this() {
                // A null array in the parcel fails here with NullPointerException rather than
                // leaving the default barcode types.
                checkBoxBarcodeList = parcel.createIntArray()!!
                ocrPattern = parcel.readParcelable(OcrPattern::class.java.classLoader)!!
                // Each flag travels as one byte, 1 for true and 0 for false. Any non-zero byte
                // reads back as true.
                openCV = parcel.readByte() != 0.toByte()
                onlyName = parcel.readByte() != 0.toByte()
                onlyReceiptNumber = parcel.readByte() != 0.toByte()
                onlyOrderNumber = parcel.readByte() != 0.toByte()
                onlyRecipient = parcel.readByte() != 0.toByte()
                debug = parcel.readByte() != 0.toByte()
                val optionName = parcel.readString()
                // The algorithm is matched back by its enum name. If no constant has that name,
                // the result is null and the assertion throws, so renaming a constant breaks
                // parcels written under the old name.
                option = OcrEngine.Algorithm.values().firstOrNull { it.name == optionName }!!
                onlyHideButtons = parcel.readByte() != 0.toByte()
                hideUI = parcel.readByte() != 0.toByte()
        }

        // the barcode list is compared by content, not by reference
        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false

                other as CameraOptions

                // A data class compares arrays by reference. Without contentEquals, two options
                // holding equal barcode lists would never be equal.
                if (!checkBoxBarcodeList.contentEquals(other.checkBoxBarcodeList)) return false
                if (ocrPattern != other.ocrPattern) return false
                if (openCV != other.openCV) return false
                if (onlyName != other.onlyName) return false
                if (onlyReceiptNumber != other.onlyReceiptNumber) return false
                if (onlyOrderNumber != other.onlyOrderNumber) return false
                if (onlyRecipient != other.onlyRecipient) return false
                if (debug != other.debug) return false
                if (option != other.option) return false
                if (onlyHideButtons != other.onlyHideButtons) return false
                return hideUI == other.hideUI
        }

        override fun hashCode(): Int {
                // contentHashCode keeps the hash consistent with the content-based equals. Any
                // field added to equals must also be folded in here, or equal objects may hash
                // differently.
                var result = checkBoxBarcodeList.contentHashCode()
                // Each step multiplies by 31 before adding the next field. Swapping the order of
                // fields therefore changes the hash but not equality.
                result = 31 * result + ocrPattern.hashCode()
                result = 31 * result + openCV.hashCode()
                result = 31 * result + onlyName.hashCode()
                result = 31 * result + onlyReceiptNumber.hashCode()
                result = 31 * result + onlyOrderNumber.hashCode()
                result = 31 * result + onlyRecipient.hashCode()
                result = 31 * result + debug.hashCode()
                result = 31 * result + option.hashCode()
                result = 31 * result + onlyHideButtons.hashCode()
                result = 31 * result + hideUI.hashCode()
                return result
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                // The write order defines the parcel layout that the Parcel constructor reads
                // back, field for field.
                parcel.writeIntArray(checkBoxBarcodeList)
                parcel.writeParcelable(ocrPattern, flags)
                parcel.writeByte(if (openCV) 1 else 0)
                parcel.writeByte(if (onlyName) 1 else 0)
                parcel.writeByte(if (onlyReceiptNumber) 1 else 0)
                parcel.writeByte(if (onlyOrderNumber) 1 else 0)
                parcel.writeByte(if (onlyRecipient) 1 else 0)
                parcel.writeByte(if (debug) 1 else 0)
                // The algorithm is written as text so the reader can look it up by name, not by
                // ordinal.
                parcel.writeString(option.toString())
                parcel.writeByte(if (onlyHideButtons) 1 else 0)
                parcel.writeByte(if (hideUI) 1 else 0)
        }

        /**
         * No file descriptors are written, so no content flags are reported.
         */
        override fun describeContents(): Int {
                return 0
        }

        /**
         * Android finds this creator through the static CREATOR field when it rebuilds the options
         * from a parcel.
         */
        companion object CREATOR : Parcelable.Creator<CameraOptions> {
                override fun createFromParcel(parcel: Parcel): CameraOptions {
                        return CameraOptions(parcel)
                }

                override fun newArray(size: Int): Array<CameraOptions?> {
                        return arrayOfNulls(size)
                }
        }
}
