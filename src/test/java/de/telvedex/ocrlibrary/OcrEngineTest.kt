package de.telvedex.ocrlibrary

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Looper
import de.telvedex.cameralibrary.CameraHost
import de.telvedex.ocrlibrary.OcrEngine.Algorithm
import de.telvedex.ocrlibrary.data.Entities
import de.telvedex.ocrlibrary.data.ExtractedBarcode
import de.telvedex.ocrlibrary.data.OcrPattern
import de.telvedex.ocrlibrary.data.StringLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.locks.ReentrantLock

@RunWith(RobolectricTestRunner::class)
class OcrEngineTest {
    private val max = Entities(name = "Max Mustermann", street = "Hauptstrasse 5", postcode = "10115", location = "Berlin")
    private val erika = Entities(name = "Erika Beispiel", street = "Lindenallee 23", postcode = "80331", location = "Muenchen")

    private fun file(name: String): Bitmap = BitmapFactory.decodeFile(CameraHost.label(name))

    /**
     * A DHL label whose recipient block starts with the sender's name again, just above the
     * recipient template, so the scan of the whole label takes the recipient for a duplicate; a
     * line below the template lies outside it.
     */
    private fun splitRecipientLabel() = paintLabel(
        block(600, 60, "Max Mustermann", "Hauptstrasse 5", "10115 Berlin") +
            block(90, 250, "Max Mustermann", "Erika Beispiel", "Lindenallee 23", "80331 Muenchen") +
            block(90, 650, "Hinterhof Links 7") + Item(90, 900, "JJD014600003123456", true)
    )

    @Test
    fun senderComesBeforeRecipientExceptOnDpdLabels() {
        val engine = ScanningEngine().scan(file("label_dhl.png"))
        assertEquals(listOf(max), engine.sender)
        assertEquals(listOf(erika), engine.recipient)

        val dpd = ScanningEngine().scan(
            paintLabel(block(90, 300, "Erika Beispiel", "Lindenallee 23", "80331 Muenchen") + Item(90, 900, "0123456789012345678901234567", true))
        )
        assertEquals(emptyList<Entities>(), dpd.sender)
        assertEquals(listOf(erika), dpd.recipient)
    }

    @Test
    fun backupScanReadsTheRecipientFromTheTemplateArea() {
        val engine = ScanningEngine().scan(splitRecipientLabel())
        assertEquals(listOf(max), engine.sender)
        assertEquals(listOf(erika), engine.recipient)
        // DHL's recipient template on a 1080x1920 picture; nothing outside it was read.
        val template = Rect(67, 260, 756, 506)
        assertTrue(engine.recipientBlocks.isNotEmpty())
        engine.recipientBlocks.forEach { assertTrue("${it.boundingBox}", template.contains(it.boundingBox!!)) }
    }

    @Test
    fun uprightPictureAfterATurnedOneUsesTheUprightTemplates() {
        val engine = ScanningEngine().scan(paintLabel(emptyList()), rotationDegrees = 0)
        engine.clearExtraction()
        engine.scan(splitRecipientLabel(), rotationDegrees = 90)
        assertEquals(listOf(erika), engine.recipient)
    }

    @Test
    fun barcodesAndTextNameTheDeliveryService() {
        val engine = ScanningEngine().scan(file("label_dhl.png"))
        assertEquals(listOf(ExtractedBarcode("JJD014600003123456", "CODE_128", true)), engine.barcodes)
        assertEquals(StringLabel("DHL", 100.0), engine.service)

        fun serviceOf(barcode: String) = ScanningEngine().scan(paintLabel(listOf(Item(90, 900, barcode, true))), Algorithm.BarcodeOnly).service
        // A tracking number prefix settles the service.
        assertEquals(StringLabel("UPS", 100.0), serviceOf("1Z999AA10123456784"))
        // Otherwise the lengths of the barcodes: DPD's one length, or one of DHL's three.
        assertEquals(StringLabel("DPD", 100.0), serviceOf("0123456789012345678901234567"))
        assertEquals(StringLabel("DHL", 1.0 / 3 * 100), serviceOf("12345678901234"))
        // Without barcodes, a block of text more than 40 % like a service name: "DHL PAKET" ~ "DHL PRIO".
        assertEquals(StringLabel("DHL", 5.0 / 9 * 100), ScanningEngine().scan(file("label_dhl.png"), Algorithm.OCROnly).service)
    }

    @Test
    fun aBarcodeResultThatArrivesBeforeTheWaitIsKept() {
        val engine = ScanningEngine()
        val lock = OcrEngine::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(engine) as ReentrantLock
        // Holding the engine's lock keeps the worker from its wait while the listener runs here.
        lock.lock()
        val worker = Thread { engine.extractInformationFromImage(file("label_dhl.png"), Algorithm.BarcodeOnly) }
        worker.isDaemon = true
        worker.start()
        while (engine.barcodes.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        lock.unlock()
        worker.join(10_000)
        assertFalse(worker.isAlive)
    }

    @Test
    fun numberModesListDeliveryNoteAndOrderNumbers() {
        val receipts = ScanningEngine().scan(file("note.png"), onlyReceiptNumber = true)
        assertEquals(listOf("12345678", "87654321"), receipts.information.map { it.extractedEntities.deliveryNoteNumber })
        val orders = ScanningEngine().scan(file("note.png"), onlyOrderNumber = true)
        assertEquals(listOf(Entities(orderNumber = "BE87654321")), orders.information.map { it.extractedEntities })
    }

    @Test
    fun scanOnlyKeepsTheRawLines() {
        val engine = ScanningEngine().scan(file("label_dhl.png"), Algorithm.ScanOnly)
        assertEquals(
            listOf("Max Mustermann", "Hauptstrasse 5", "10115 Berlin", "Erika Beispiel", "Lindenallee 23", "80331 Muenchen", "DHL PAKET"),
            engine.raw
        )
    }

    @Test
    fun ownPatternsReplaceOnlyTheNonBlankOnes() {
        val street = OcrEngine.streetPattern
        val orderNumber = OcrEngine.orderNumberPattern
        try {
            val engine = ScanningEngine()
            engine.setPattern(OcrPattern(orderNumberPattern = "Lieferschein \\d+"))
            assertSame(street, OcrEngine.streetPattern)
            engine.scan(file("note.png"), onlyOrderNumber = true)
            assertEquals(listOf("Lieferschein 12345678"), engine.information.map { it.extractedEntities.orderNumber })
        } finally {
            OcrEngine.orderNumberPattern = orderNumber
        }
    }

    @Test
    fun linesAreCleanedAndPlacedByTheirCount() {
        val engine = ScanningEngine().scan(
            paintLabel(
                block(20, 80, "Herr Max Mustermann", "Musterfirma GmbH", "Hauptstrasse 5", "10115 Berlin", "Deutschland") +
                    block(20, 500, "Consignee", "Erika Beispiel (Lager)", "Lindenallee 23", "80331 Muenchen", "Deutschland", "Tel 0171 1234567", "Fach 3") +
                    block(20, 1050, "Paket 1/2", "Hans Schmidt", "Beispiel AG", "Ringstrasse 9", "50667 Koeln") +
                    block(20, 1450, "Erika Beispiel", "Bahnhofstrasse 1", "12345 Dorfen")
            )
        )
        assertEquals(
            listOf(
                // Five lines: name, organisation, street, postcode and location, country; "Herr " is cut off.
                Entities(" Max Mustermann", "Musterfirma GmbH", "Hauptstrasse 5", "10115", "Berlin", "Deutschland"),
                // Keyword, phone and short trailing lines go; four lines without a street third: no
                // organisation. The name ends before "(".
                Entities("Erika Beispiel ", "", "Lindenallee 23", "80331", "Muenchen", "Deutschland", "0171 1234567"),
                // Leading lines before a name go; four lines with a street third: no country.
                Entities("Hans Schmidt", "Beispiel AG", "Ringstrasse 9", "50667", "Koeln")
                // The second "Erika Beispiel" is taken as a duplicate.
            ),
            engine.information.map { it.extractedEntities }
        )
    }
}
