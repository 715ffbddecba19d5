package de.telvedex.cameralibrary.data

import android.os.Parcel
import android.os.Parcelable
import com.google.mlkit.vision.barcode.Barcode
import de.telvedex.ocrlibrary.OcrEngine
import de.telvedex.ocrlibrary.data.Entities
import de.telvedex.ocrlibrary.data.ExtractedBarcode
import de.telvedex.ocrlibrary.data.ExtractedInformation
import de.telvedex.ocrlibrary.data.OcrPattern
import de.telvedex.ocrlibrary.data.StringLabel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelTest {

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun cameraOptionsSurviveAParcel() {
        val options = CameraOptions(
            checkBoxBarcodeList = intArrayOf(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_EAN_13),
            ocrPattern = OcrPattern(streetPattern = "Weg \\d+", orderNumberPattern = "BN\\d{6}"),
            onlyName = true,
            onlyOrderNumber = true,
            option = OcrEngine.Algorithm.ScanOnly,
            hideUI = true
        )
        assertEquals(options, roundTrip(options, CameraOptions.CREATOR))
    }

    @Test
    fun ocrResultSurvivesAParcel() {
        val result = OcrResult(
            arrayListOf(
                ExtractedInformation(Entities(name = "Max Mustermann", street = "Hauptstrasse 5", postcode = "10115", location = "Berlin"), isSender = true),
                ExtractedInformation(Entities(deliveryNoteNumber = "12345678", orderNumber = "BE87654321", phone = "0171 1234567"), isRecipient = true)
            ),
            arrayListOf(ExtractedBarcode("JJD014600003123456", "CODE_128", true), ExtractedBarcode("4006381333931")),
            StringLabel("DHL", 66.7),
            arrayListOf("Max Mustermann", "Hauptstrasse 5"),
            isScanParseSuccess = true
        )
        assertEquals(result, roundTrip(result, OcrResult.CREATOR))
    }
}
