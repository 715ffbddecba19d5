/*
 * Robolectric tests that drive a CameraView through CameraHost. Each test picks the frame the fake
 * back camera sees, builds the view from layout attributes or CameraOptions, presses buttons or
 * calls the public API, and then checks visibilities, the dialog the scan opens and what the
 * RecordingListener received. The dialog and snackbar texts are German, so assertions compare
 * those exact strings. camera.frame is a system property and OcrEngine.streetPattern is static, so
 * tests change them between captures and restore the pattern in finally.
 */
package de.telvedex.cameralibrary

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.mlkit.vision.barcode.Barcode
import de.telvedex.cameralibrary.data.CameraOptions
import de.telvedex.cameralibrary.data.OcrResult
import de.telvedex.ocrlibrary.OcrEngine
import de.telvedex.ocrlibrary.block
import de.telvedex.ocrlibrary.data.Entities
import de.telvedex.ocrlibrary.data.ExtractedBarcode
import de.telvedex.ocrlibrary.data.ExtractedInformation
import de.telvedex.ocrlibrary.data.OcrPattern
import de.telvedex.ocrlibrary.data.StringLabel
import de.telvedex.ocrlibrary.paintLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CameraViewTest {
    /**
     * Expected entries for label_dhl.png: max is the sender block and erika the recipient block.
     */
    private val max = Entities(name = "Max Mustermann", street = "Hauptstrasse 5", postcode = "10115", location = "Berlin")
    private val erika = Entities(name = "Erika Beispiel", street = "Lindenallee 23", postcode = "80331", location = "Muenchen")
    /**
     * The raw lines read from label_dhl.png in order, ending with the service line; two tests
     * expect exactly this as rawScanResult.
     */
    private val labelLines = arrayListOf("Max Mustermann", "Hauptstrasse 5", "10115 Berlin", "Erika Beispiel", "Lindenallee 23", "80331 Muenchen", "DHL PAKET")
    /**
     * The five views that attributes and options show or hide, in the order visibilities reports
     * them.
     */
    private val ui = listOf(R.id.backButton, R.id.rectangle, R.id.cameraBottomView, R.id.imgCapture, R.id.imgFlashlight)

    private fun CameraHost.visibilities() = ui.map { view<View>(it).visibility }

    @Test
    fun attributesSetUpTheScreen() {
        // ScanOnly with the UI shown sets the rectangle to 250 px high, locks portrait and makes
        // all five views visible.
        val scanOnly = CameraHost(null, R.attr.option to "ScanOnly", R.attr.hideUI to "false")
        assertEquals(250, scanOnly.view<View>(R.id.rectangle).layoutParams.height)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, scanOnly.activity.requestedOrientation)
        assertEquals(List(5) { View.VISIBLE }, scanOnly.visibilities())

        // Without attributes the UI is GONE and the orientation is left to the user.
        val defaults = CameraHost(null)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, defaults.activity.requestedOrientation)
        assertEquals(List(5) { View.GONE }, defaults.visibilities())

        // onlyHideButtons keeps back button and rectangle, leaves the bottom bar INVISIBLE so it
        // still takes space, and removes both buttons.
        val buttonsHidden = CameraHost(null, R.attr.onlyHideButtons to "true")
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.GONE, View.GONE), buttonsHidden.visibilities())
    }

    @Test
    fun captureScansTheWholeFrameAndReportsProgress() {
        // onlyRecipients false keeps the sender block, so both addresses reach the dialog.
        val host = CameraHost("label_dhl.png", R.attr.onlyRecipients to "false")
        val dialog = host.capture()
        // Four progress steps, ending at 1, arrive before the dialog shows.
        assertEquals(listOf(0f, 0.3f, 0.6f, 1f), host.listener.progress)
        assertEquals("Adressen", dialog.title)
        // The CODE_128 barcode is marked as tracking number and the service is read as DHL at 100
        // percent.
        val expected = OcrResult(
            arrayListOf(ExtractedInformation(max, isSender = true), ExtractedInformation(erika, isRecipient = true)),
            arrayListOf(ExtractedBarcode("JJD014600003123456", "CODE_128", true)),
            StringLabel("DHL", 100.0), labelLines, true
        )
        assertEquals(expected, host.takeOver(dialog))
    }

    @Test
    fun pictureIsCroppedToTheRectangleWhenItIsShown() {
        // With the UI shown the rectangle is visible, so the picture is cropped to it; debug puts
        // the picture read into imageView.
        val host = CameraHost("label_dhl.png", R.attr.hideUI to "false", R.attr.debug to "true")
        assertPictureIsTheRectangle(host)
    }

    /** Takes a picture in debug mode; the debug image is the picture that was read: the rectangle's part of the 1080x1920 frame. */
    private fun assertPictureIsTheRectangle(host: CameraHost) {
        val before = ShadowDialog.getLatestDialog()
        host.cameraView.makePicture()
        // The cropped part yields the no-entries dialog; here it only signals that the scan
        // finished.
        assertEquals("Keine Einträge gefunden", CameraHost.awaitDialog(before).title)
        val rectangle = host.view<View>(R.id.rectangle)
        val preview = host.view<View>(R.id.viewFinder)
        val picture = (host.view<android.widget.ImageView>(R.id.imageView).drawable as android.graphics.drawable.BitmapDrawable).bitmap
        // cropImage scales each axis by bitmap size over preview size, so e.g. a 270 px rectangle
        // in a 540 px wide preview gives 270 * 1080 / 540 = 540 px; 1 px of slack covers the
        // truncation to Int.
        assertEquals(rectangle.width * 1080f / preview.width, picture.width.toFloat(), 1f)
        assertEquals(rectangle.height * 1920f / preview.height, picture.height.toFloat(), 1f)
    }

    @Test
    fun captureErrorShowsItsMessageAndReenablesTheButton() {
        // No frame is set, so the capture fails for want of a camera image.
        val host = CameraHost(null, R.attr.hideUI to "false")
        host.view<View>(R.id.imgCapture).performClick()
        CameraHost.idle()
        // The snackbar text is passed as the message, so a failure shows what was actually
        // displayed.
        assertTrue(host.snackbars().last(), host.snackbars().last().startsWith("Aufnahme fehlgeschlagen: Kein Kamerabild"))
        assertEquals(View.GONE, host.view<View>(R.id.loadingPanel).visibility)
        // No color filter on the capture button's background is how the test sees it enabled again
        // after the failure.
        assertNull(host.view<View>(R.id.imgCapture).background.colorFilter)
    }

    @Test
    fun takeOverClearsTheEngineAndTheResultKeepsItsValues() {
        val host = CameraHost("label_dhl.png", R.attr.onlyRecipients to "false")
        val first = host.takeOver(host.capture())
        // A blank page is scanned after take-over; the first result must still hold its lines and
        // barcode afterwards, though the engine has been cleared.
        System.setProperty("camera.frame", CameraHost.label("blank.png"))
        assertEquals("Keine Einträge gefunden", host.capture().title)
        assertEquals(labelLines, first.rawScanResult)
        assertEquals(listOf("JJD014600003123456"), first.extractedBarcode.map { it.barcode })
    }

    @Test
    fun takeOverBuildsTheEntitiesFromTheRowsOnScreen() {
        val host = CameraHost("label_dhl.png", R.attr.onlyRecipients to "false")
        val dialog = host.capture()
        val edits = dialog.content().filterIsInstance<EditText>()
        val spinners = dialog.content().filterIsInstance<Spinner>()
        assertEquals(listOf("Max Mustermann", "Hauptstrasse 5", "10115", "Berlin"), edits.map { it.text.toString() })
        // Spinner positions follow the Entities field order shifted by one: 0 nothing, 1 name, 2
        // organization, 3 street, 4 postcode, 5 location.
        assertEquals(listOf(1, 3, 4, 5), spinners.map { it.selectedItemPosition })
        edits[0].setText("Moritz Mustermann")
        // Moving row two to position 2 turns "Hauptstrasse 5" into organization; row four at
        // position 0 drops "Berlin".
        spinners[1].setSelection(2)
        spinners[3].setSelection(0)
        // The edited sender carries only the fields its rows now map to, while the untouched
        // recipient block stays erika.
        assertEquals(
            listOf(ExtractedInformation(Entities(name = "Moritz Mustermann", organization = "Hauptstrasse 5", postcode = "10115"), isSender = true), ExtractedInformation(erika, isRecipient = true)),
            host.takeOver(dialog).extractedInformation
        )
    }

    @Test
    fun backNextAndClearStepBetweenBlocks() {
        val host = CameraHost("label_dhl.png", R.attr.onlyRecipients to "false")
        val dialog = host.capture()
        fun names() = dialog.content().filterIsInstance<EditText>().first().text.toString()
        val back = dialog.button("Zurück")
        val next = dialog.button("Weiter")
        // On the first of two blocks only Weiter is enabled; after stepping to the last, only
        // Zurück.
        assertEquals(listOf(false, true), listOf(back.isEnabled, next.isEnabled))
        next.performClick()
        assertEquals("Erika Beispiel", names())
        assertEquals(listOf(true, false), listOf(back.isEnabled, next.isEnabled))
        back.performClick()
        assertEquals("Max Mustermann", names())
        next.performClick()
        // Clearing a later block removes it and steps back.
        dialog.button("Löschen").performClick()
        assertEquals("Max Mustermann", names())
        // With one block left, neither step button is enabled.
        assertEquals(listOf(false, false), listOf(back.isEnabled, next.isEnabled))
        // Clearing the first block empties it.
        dialog.button("Löschen").performClick()
        assertTrue(dialog.content().none { it is EditText })
        // An emptied first block yields no entries at all, not an empty one.
        assertEquals(emptyList<ExtractedInformation>(), host.takeOver(dialog).extractedInformation)
    }

    @Test
    fun takeOverKeepsTheRolesOfTheBlocksLeftAfterOneIsCleared() {
        // Three address blocks painted 500 px apart become the camera frame.
        val host = CameraHost(null, R.attr.onlyRecipients to "false")
        val label = paintLabel(
            block(90, 200, "Max Mustermann", "Hauptstrasse 5", "10115 Berlin") +
                block(90, 700, "Erika Beispiel", "Lindenallee 23", "80331 Muenchen") +
                block(90, 1200, "Hans Schmidt", "Ringstrasse 9", "50667 Koeln")
        )
        System.setProperty("camera.frame", CameraHost.frame(label))
        val dialog = host.capture()
        // Sender, recipient and a third address; the recipient's block is cleared.
        dialog.button("Weiter").performClick()
        dialog.button("Löschen").performClick()
        val result = host.takeOver(dialog).extractedInformation
        assertEquals(listOf("Max Mustermann", "Hans Schmidt"), result.map { it.extractedEntities.name })
        // The first block stays sender, and the third does not inherit the recipient flag when it
        // moves up.
        assertEquals(listOf(true to false, false to false), result.map { it.isSender to it.isRecipient })
    }

    @Test
    fun discardClearsTheEngineAndABlankPageHasNoEntries() {
        val host = CameraHost("label_dhl.png")
        // Discarding with the negative button resets progress to 0 and asks for a new picture.
        host.capture().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        CameraHost.idle()
        assertEquals(0f, host.listener.progress.last())
        assertEquals("Bitte ein neues Bild aufnehmen", host.snackbars().last())
        System.setProperty("camera.frame", CameraHost.label("blank.png"))
        val dialog = host.capture()
        assertEquals("Keine Einträge gefunden", dialog.title)
        // Taking over an empty dialog resets progress but delivers no result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        CameraHost.idle()
        assertEquals(0f, host.listener.progress.last())
        assertTrue(host.listener.results.isEmpty())
    }

    @Test
    fun receiptNumberModeListsDeliveryNoteNumbersOnly() {
        // onlyReceiptNumber lists delivery note numbers, and the spinner offers only "Nichts",
        // "LS" and "BN".
        val host = CameraHost("note.png", R.attr.onlyReceiptNumber to "true")
        val dialog = host.capture()
        assertEquals("Lieferscheinnummern", dialog.title)
        val spinner = dialog.content().filterIsInstance<Spinner>().first()
        assertEquals(listOf("Nichts", "LS", "BN"), List(spinner.adapter.count) { spinner.adapter.getItem(it) })
        assertEquals(listOf("12345678", "87654321"), host.takeOver(dialog).extractedInformation.map { it.extractedEntities.deliveryNoteNumber })
    }

    @Test
    fun nameModeShowsNamesWithClearButtons() {
        // onlyName shows the recipients' names only, so just Erika Beispiel appears.
        val host = CameraHost("label_dhl.png", R.attr.onlyName to "true")
        val dialog = host.capture()
        assertEquals("Namen der Empfänger", dialog.title)
        val row = dialog.content().filterIsInstance<EditText>().single()
        assertEquals("Erika Beispiel", row.text.toString())
        ((row.parent as ViewGroup).getChildAt(0) as ImageButton).performClick()
        assertTrue(dialog.content().none { it is EditText })
        assertEquals(emptyList<ExtractedInformation>(), host.takeOver(dialog).extractedInformation)
    }

    @Test
    fun torchFollowsSetLightSwitchLightAndItsButton() {
        val host = CameraHost(null, R.attr.hideUI to "false")
        // Binding with the default selector yields a Camera whose cameraInfo reports the torch
        // state the view changes.
        val camera = ProcessCameraProvider.getInstance(host.activity).get().bindToLifecycle(host.activity, CameraSelector.Builder().build())
        // setLight(true) turns the torch on, switchLight toggles it off and the flashlight button
        // toggles it on again.
        host.cameraView.setLight(true)
        assertEquals(TorchState.ON, camera.cameraInfo.torchState.value)
        host.cameraView.switchLight()
        assertEquals(TorchState.OFF, camera.cameraInfo.torchState.value)
        host.view<View>(R.id.imgFlashlight).performClick()
        assertEquals(TorchState.ON, camera.cameraInfo.torchState.value)
    }

    @Test
    fun setOptionsReappliesScreenPatternAndBarcodes() {
        // Saved because setOptions writes into this static, which outlives the test.
        val street = OcrEngine.streetPattern
        try {
            val host = CameraHost("label_dhl.png")
            // Options act like attributes: ScanOnly gives portrait and a 250 px rectangle, and
            // ocrPattern replaces the street pattern.
            host.cameraView.setOptions(CameraOptions(option = OcrEngine.Algorithm.ScanOnly, ocrPattern = OcrPattern(streetPattern = "Weg \\d+")))
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
            assertEquals(250, host.view<View>(R.id.rectangle).layoutParams.height)
            assertEquals("Weg \\d+", OcrEngine.streetPattern.pattern)
            // Restored before capturing so the DHL scan uses the normal street pattern.
            OcrEngine.streetPattern = street
            // Only QR codes are scanned, so the label's CODE_128 is not reported.
            host.cameraView.setOptions(CameraOptions(checkBoxBarcodeList = intArrayOf(Barcode.FORMAT_QR_CODE), hideUI = true))
            assertEquals(List(5) { View.GONE }, host.visibilities())
            assertTrue(host.takeOver(host.capture()).extractedBarcode.isEmpty())

            // Switches to delivery note mode without passing new options.
            host.cameraView.setSwitchReceiptNumber(true)
            System.setProperty("camera.frame", CameraHost.label("note.png"))
            assertEquals("Lieferscheinnummern", host.capture().title)
        } finally {
            OcrEngine.streetPattern = street
        }
    }

    @Test
    fun setOptionsShowsTheHiddenUiAgain() {
        val host = CameraHost("label_dhl.png")
        // Options can show a UI that was hidden; after one idle the picture is cropped to the now
        // visible rectangle.
        host.cameraView.setOptions(CameraOptions(option = OcrEngine.Algorithm.OCROnly, debug = true, hideUI = false))
        assertEquals(List(5) { View.VISIBLE }, host.visibilities())
        CameraHost.idle()
        assertPictureIsTheRectangle(host)
    }

    @Test
    fun listenersCanBeRemovedAndCleared() {
        val host = CameraHost(null, R.attr.hideUI to "false")
        val removed = RecordingListener()
        val kept = RecordingListener()
        host.cameraView.addCameraListener(removed)
        host.cameraView.addCameraListener(kept)
        host.cameraView.removeCameraListener(removed)
        val capture = host.view<View>(R.id.imgCapture)
        capture.performClick()
        CameraHost.idle()
        // The failed capture reports 0 to the original and the kept listener, and nothing to the
        // removed one.
        assertEquals(listOf(listOf(0f), emptyList(), listOf(0f)), listOf(host.listener.progress, removed.progress, kept.progress))
        host.cameraView.clearCameraListeners()
        capture.performClick()
        CameraHost.idle()
        // After clearing, a second capture reaches no listener, so every list is unchanged.
        assertEquals(listOf(listOf(0f), emptyList(), listOf(0f)), listOf(host.listener.progress, removed.progress, kept.progress))
    }

    @Test
    fun backButtonUnbindsTheCameraAndGoesBack() {
        val host = CameraHost("label_dhl.png", R.attr.hideUI to "false")
        // Back finishes the activity and unbinds the camera, so a later makePicture fails and
        // progress never reaches 0.3.
        host.view<View>(R.id.backButton).performClick()
        CameraHost.idle()
        assertTrue(host.activity.isFinishing)
        host.cameraView.makePicture()
        CameraHost.idle()
        assertTrue(host.snackbars().last().startsWith("Aufnahme fehlgeschlagen"))
        assertFalse(host.listener.progress.contains(0.3f))
    }
}
