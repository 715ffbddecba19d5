/*
 * Reads shipping labels from a camera bitmap with ML Kit. An optional barcode pass fixes the
 * delivery service and tracking numbers. A text pass splits the recognized lines into name,
 * organisation, street, postcode, country and phone entities, and a backup pass crops
 * service-specific areas and reads them again as sender or recipient. extractInformationFromImage
 * runs the passes on the caller's thread and blocks on a lock and condition until each ML Kit task
 * listener has processed its result and called openResource. Results collect in instance fields
 * across calls until clearExtraction resets them, while the regex patterns live in the companion
 * object and setPattern changes them for every instance.
 */
package de.telvedex.ocrlibrary

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.util.SparseArray
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizerOptions
import de.telvedex.ocrlibrary.data.Entities
import de.telvedex.ocrlibrary.data.ExtractedBarcode
import de.telvedex.ocrlibrary.data.ExtractedInformation
import de.telvedex.ocrlibrary.data.OcrPattern
import de.telvedex.ocrlibrary.data.StringLabel
import de.telvedex.ocrlibrary.data.Text
import de.telvedex.ocrlibrary.util.similarity
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Initialize MLKit to scan text, as a backup scan and for useful informations. */
open class OcrEngine {

    companion object {
        private const val TAG = "OcrEngine"
        /**
         * Reference frame for the coordinate tables below: a bitmap 1080 wide and 1920 high (or
         * the reverse when turned) gives xRatio and yRatio of 1.
         */
        private const val MAX_PREVIEW_WIDTH = 1080
        private const val MAX_PREVIEW_HEIGHT = 1920

        //Patterns
        private val regexOptions: Set<RegexOption> =
            setOf(RegexOption.IGNORE_CASE)

        /**
         * Callers apply this with matches, so the whole line must fit: 8 to 50 letters, spaces,
         * dots or hyphens, then 1 to 3 digits and nothing after. Example: "Musterweg 12" passes,
         * "Musterweg 12a" fails.
         */
        var streetPattern = Regex(
            "[\\-öÖäÄüÜß.a-zA-Z\\s]{8,50}[\\d]{1,3}",
            regexOptions
        )
        /**
         * Used with containsMatchIn and find, so it may sit inside a longer line: an optional
         * two-letter prefix with hyphen or space, five digits, then 5 to 35 letters, spaces or
         * hyphens, e.g. "DE-12345 Musterstadt".
         */
        var postcodePattern = Regex(
            "([A-Za-z]{2}[-\\s])?[0-9]{5}[-öÖäÄüÜßA-Za-z\\s]{5,35}",
            regexOptions
        )
        /**
         * removeUnusedLines uses this with matches: a leading line survives only if it is 8 to 35
         * letters, spaces and the listed punctuation, so any digit or a line shorter than 8
         * characters fails.
         */
        var namePattern = Regex(
            "[\\-öÖäÄüÜß()&.,A-Za-z\\s]{8,35}",
            regexOptions
        )
        /**
         * getCorrectBeforeName keeps only the text after the first match of any alternative;
         * "herr" and "frau" are not anchored and match anywhere in the line.
         */
        var beforeNamePattern = Regex(
            "[\\W&&[^\\s()&.,]]|^[tza][oun][\\s.:]|^[s][h][i][p][\\s][t][o][\\s.:]|^[f][oü][r][\\s.:]|herr|frau",
            regexOptions
        )
        /**
         * getCorrectNextName keeps only the text before the first non-word character that is
         * neither whitespace nor a comma.
         */
        var nextNamePattern = Regex(
            "[\\W&&[^\\s,]]",
            regexOptions
        )
        /**
         * removeUnusedLines drops every line that contains one of these words anywhere.
         */
        var removePattern = Regex(
            "delivery|adress|Empf[aä]nger|Consignee|R[üu][e]?cksendung",
            regexOptions
        )

        /**
         * Any line containing 4 or more digits, an optional space and 3 or more digits (e.g. "0123
         * 4567") counts as a phone line, for extraction and for removal alike.
         */
        var phonePattern =
            Regex("[\\d]{4,}[\\s]?[\\d]{3,}|[+][\\d]{2}[\\s]?[\\d]{2}", regexOptions)
        /**
         * Matches any non-word character, spaces included, so removeUnusedLines treats every
         * trailing line with a space as noise unless it holds a postcode.
         */
        var nonWordCharacter = Regex("[\\W]", regexOptions)
        /**
         * findAll takes runs of 6 to 12 digits; a 13-digit run yields its first 12 digits, and the
         * remaining single digit is too short to match.
         */
        var deliveryReceiptNumberPattern = Regex("[\\d]{6,12}", regexOptions)
        /**
         * With IGNORE_CASE, "be12345678" matches as well as "BE12345678".
         */
        var orderNumberPattern = Regex("BE[\\d]{8}", regexOptions)

        //TrackingNumberPatterns
        private val postServices = arrayOf(
            arrayOf("DHL", "DHL PRIO"), arrayOf("DHL Express"),
            arrayOf("UPS", "UPS STANDARD"), arrayOf("Hermes"),
            arrayOf("TNT"), arrayOf("Deutschen Post", "Deutsche Post"), arrayOf("DPD")
        )
        /**
         * postServices above lists alias groups whose first string is the name stored as the
         * service. This table pairs such a name with tracking substrings, and
         * processExtractedBarcodes tests every string of an entry, the first included, against the
         * barcode text.
         */
        private val postServicesPattern = arrayOf(
            arrayOf("DHL", "JJD"), arrayOf("UPS", "1Z")
        )
        /**
         * Each entry is a service name followed by barcode text lengths; checkBarcodeLength
         * compares each length with the displayValue lengths of all barcodes found in the frame.
         */
        private val postServicesBarcodesPatterns: Array<Array<Any>> = arrayOf(
            arrayOf("Deutschen Post", 16, 26, 20), arrayOf("DHL", 14, 21, 16),
            arrayOf("DPD", 28), arrayOf("UPS", 18, 8)
        )

        /**
         * Crop areas in the 1080x1920 reference frame, scaled by xRatio and yRatio in
         * checkLabelOnArea and chosen by comparing the first element with
         * finalDeliveryService.deliveryService.
         */
        private val postSenderCoordinates = arrayOf(
            arrayOf("Deutschen Post", Rect(0, 0, 352, 180)),
            arrayOf("DHL", Rect(0, 0, 352, 180)),
            arrayOf("UPS", Rect(0, 0, 542, 281))
        )
        private val postRecipientCoordinates = arrayOf(
            arrayOf("Deutschen Post", Rect(67, 260, 945, 460)),
            arrayOf("DHL", Rect(67, 260, 756, 506)),
            arrayOf("DPD", Rect(40, 130, 756, 506)),
            arrayOf("UPS", Rect(30, 260, 945, 506))
        )
        /**
         * Counterparts of the two tables above, used when turnedPicture is set.
         */
        private val postTurnedSenderCoordinates = arrayOf(
            arrayOf("Deutschen Post", Rect(50, 15, 310, 140)),
            arrayOf("DHL", Rect(50, 15, 310, 140)),
            arrayOf("UPS", Rect(0, 30, 280, 200))
        )
        private val postTurnedRecipientCoordinates = arrayOf(
            arrayOf("Deutschen Post", Rect(50, 140, 690, 245)),
            arrayOf("DHL", Rect(50, 140, 560, 320)),
            arrayOf("DPD", Rect(0, 100, 400, 210)),
            arrayOf("UPS", Rect(30, 260, 380, 320))
        )

        /**
         * Gives the symbology name stored with each barcode; a format missing here makes get
         * return null.
         */
        val BarcodeTypes: SparseArray<String> = SparseArray<String>().apply {
            append(Barcode.FORMAT_CODE_128, "CODE_128")
            append(Barcode.FORMAT_CODE_39, "CODE_39")
            append(Barcode.FORMAT_CODE_93, "CODE_93")
            append(Barcode.FORMAT_CODABAR, "CODABAR")
            append(Barcode.FORMAT_DATA_MATRIX, "DATA_MATRIX")
            append(Barcode.FORMAT_EAN_13, "EAN_13")
            append(Barcode.FORMAT_EAN_8, "EAN_8")
            append(Barcode.FORMAT_ITF, "ITF")
            append(Barcode.FORMAT_QR_CODE, "QR_CODE")
            append(Barcode.FORMAT_UPC_A, "UPC_A")
            append(Barcode.FORMAT_UPC_E, "UPC_E")
            append(Barcode.FORMAT_PDF417, "PDF417")
            append(Barcode.FORMAT_AZTEC, "AZTEC")
        }
    }

    /*
    * 1. OCR-Algorithm obtains the most accurate sender and receiver.
    * 2. Barcode-Algorithm determines the delivery service.
    * 3. The most accurate data set is returned.
    */
    enum class Algorithm {
        /**
         * ScanOnly runs a single text pass whose blocks are kept in textBlocks.
         */
        OCROnly, BarcodeOnly, Both, ScanOnly
    }

    /**
     * Unknown marks the whole-image text pass, Sender and Recipient mark crop passes whose result
     * gets that flag directly, and ScanOnly marks the plain scan.
     */
    private enum class Label {
        Sender, Recipient, Unknown, ScanOnly
    }

    // Variables from the call
    private var onlyReceiptNumber = false
    /**
     * Per-call flags set by extractInformationFromImage; when either number flag is set,
     * extractEntities searches for numbers and skips address extraction.
     */
    private var onlyOrderNumber = false
    /**
     * Only stops the backup pass from cropping the sender area; the recipient crop still runs.
     */
    private var onlyRecipients = false

    // Variables
    private var state = 0
    /**
     * True for rotations 0 and 180; it swaps the reference dimensions used for the ratios and
     * selects the turned coordinate tables.
     */
    private var turnedPicture = false

    /**
     * Best delivery service guess so far; text similarity or barcode evidence replaces it only
     * with a strictly higher percent.
     */
    protected var finalDeliveryService = StringLabel()

    /**
     * Unique by barcode text; a value already present is not added again.
     */
    protected var extractedBarcodes: ArrayList<ExtractedBarcode> = ArrayList()
    protected var extractedInformation: ArrayList<ExtractedInformation> = ArrayList()
    /**
     * Every non-empty recognized line of every pass, in arrival order, before any filtering.
     */
    protected var rawScanResult: ArrayList<String> = ArrayList()
    private var eligibleStringDeliveryServices: MutableList<StringLabel> = ArrayList()

    /**
     * Blocks of the latest Unknown or ScanOnly pass; each such pass replaces the list rather than
     * adding to it.
     */
    protected var textBlocks: List<Text.TextBlock> = emptyList()

    /**
     * Blocks from the crop passes, shifted into full-bitmap coordinates by convertInBlock; they
     * grow with every crop pass until clearExtraction.
     */
    protected var coordinateSenderBlocks: MutableList<Text.TextBlock> = ArrayList()
    protected var coordinateRecipientBlocks: MutableList<Text.TextBlock> = ArrayList()
    /**
     * One entry per detected barcode box, added even when the barcode text is a duplicate.
     */
    protected var barcodeBlocks: ArrayList<Text.TextBlock> = ArrayList()

    /**
     * Area of the sender and recipient text, widened by getTextBlockInformation to cover buffered
     * neighbour blocks.
     */
    protected var senderBlock = Text.TextBlock()
    protected var recipientBlock = Text.TextBlock()
    /**
     * The block whose lines last raised finalDeliveryService in the Unknown pass.
     */
    protected var deliveryServiceBlock = Text.TextBlock()

    /**
     * Blocks with too few usable lines, held so their lines can be prepended to the next block's
     * lines and read as one address.
     */
    private var tempBlocks: ArrayList<Text.TextBlock> = ArrayList()

    /**
     * Extra formats for the barcode scanner; while empty, extractInformationFromImage skips the
     * barcode pass.
     */
    protected var supportedBarcodes: IntArray = intArrayOf()
    /**
     * Bitmap size divided by the reference size; used to scale the coordinate tables to the actual
     * bitmap.
     */
    private var xRatio = 1f
    private var yRatio = 1f

    // Condition to get close resource when scan is successful
    /** [ReentrantLock] Lock to ensure thread safety.  */
    private val lock = ReentrantLock()

    /**
     * [Condition] that moves the thread from waiting to runnable when
     * [openResource] is called. */
    private val condition = lock.newCondition()

    /**
     * Set by [openResource] and reset by the thread that waited for it, so a signal given before
     * the wait is not lost.
     */
    private var resourceOpen = false

    /**
     * Each success and failure listener of the ML Kit tasks ends by calling this, which releases
     * the thread blocked in awaitResource.
     */
    private fun openResource() {
        lock.withLock {
            resourceOpen = true
            condition.signal()
        }
    }

    /**
     * Blocks until [openResource] has been called, also when that happened before this wait, and
     * takes the signal so the next wait needs a new one.
     */
    private fun awaitResource() {
        lock.withLock {
            // The loop also absorbs spurious wakeups, since only the flag decides whether the wait
            // is over.
            while (!resourceOpen) condition.await()
            resourceOpen = false
        }
    }

    /**
     * Turns one recognition result into entities; Unknown handles each block alone and updates the
     * service guess, crop labels merge all lines into one entity set tied to the crop rectangle.
     */
    private fun processTextRecognitionResult(
        texts: com.google.mlkit.vision.text.Text,
        label: Label,
        labelName: String,
        postCoordinate: Rect,
    ) {
        // This local list shadows the textBlocks field, which gets it only at the end of the
        // Unknown branch or for ScanOnly.
        val textBlocks = texts.textBlocks.toTextBlocks()
        if (textBlocks.isEmpty()) {
            Log.e(TAG, "No Text found!")
        }
        if (label == Label.Unknown) {
            for (textBlock in textBlocks) {
                val rawEntities: MutableList<String> = ArrayList()
                textBlock.lines.forEach { line ->
                    val string = line.text
                    // Empty lines would count as entities and shift the positions used by
                    // filterEntities.
                    if (string == "") return@forEach
                    rawEntities.add(string)
                }
                Log.d(TAG, "processTextRecognitionResult: ${rawEntities.joinToString()}")
                extractEntities(rawEntities, textBlock, label)
                // extractEntities may have prepended lines of buffered tempBlocks to rawEntities,
                // so the similarity is computed over those lines as well.
                val tempScanResult = getSimilarityOfLabel(rawEntities)
                // The result must pass 40 and beat the stored percent: with 50 stored, 55 replaces
                // it while 45 does not.
                if (tempScanResult.percent > 40.0 && tempScanResult.percent > finalDeliveryService.percent) {
                    Log.d(
                        TAG,
                        "The finalDeliveryService Scanresult is now ${tempScanResult.deliveryService} " +
                            "with ${tempScanResult.percent} percent",
                    )
                    // A separate instance, so later in-place updates by extractedPostService
                    // change finalDeliveryService and not tempScanResult.
                    finalDeliveryService = tempScanResult.copy()
                    deliveryServiceBlock = textBlock
                }
            }
            this.textBlocks = textBlocks
        } else {
            // In a crop pass all blocks belong to one area, so their lines form a single entity
            // list.
            val rawEntities: MutableList<String> = ArrayList()
            for (textBlock in textBlocks) {
                textBlock.lines.forEach { line ->
                    val string = line.text
                    if (string == "") return@forEach
                    rawEntities.add(string)
                }
            }
            // Stands for the whole crop: its text is the service name and its box the crop
            // rectangle, which gives convertInBlock its offset and extractEntities its block.
            val block = Text.TextBlock(
                labelName,
                postCoordinate,
                emptyList(),
                "de",
                emptyList(),
            )
            when (label) {
                Label.ScanOnly -> this.textBlocks = textBlocks
                Label.Sender -> {
                    // Only the first converted entry is taken as base, widened by every converted
                    // entry collected so far.
                    convertInBlock(coordinateSenderBlocks, textBlocks, block)
                    if (coordinateSenderBlocks.isNotEmpty()) {
                        senderBlock =
                            getTextBlockInformation(coordinateSenderBlocks[0], coordinateSenderBlocks)
                    }
                }
                Label.Recipient -> {
                    convertInBlock(coordinateRecipientBlocks, textBlocks, block)
                    if (coordinateRecipientBlocks.isNotEmpty()) {
                        recipientBlock =
                            getTextBlockInformation(coordinateRecipientBlocks[0], coordinateRecipientBlocks)
                    }
                }
                else -> {
                    Log.e(TAG, "Ein unmögliches Label ist aufgetreten: Label = ${label.name}")
                }
            }
            Log.d(TAG, "processTextRecognitionResult: ${rawEntities.joinToString()}")
            // Runs for ScanOnly too; with that label checkSenderAndRecipient sets neither the
            // sender nor the recipient flag.
            extractEntities(rawEntities, block, label)
        }

        if (extractedInformation.isNotEmpty()) {
            Log.d(TAG, "ExtractionInformation: ${extractedInformation.joinToString(separator = "\n")}")
        }
        Log.d(TAG, "RawScanResult: ${rawScanResult.joinToString()}")
        // Must come last, after all fields are updated, because the waiting thread reads them as
        // soon as it wakes.
        openResource() //Free thread to continue application running
    }

    /**
     * Converts the coordinates of the given blocks by adding the left and top values of the given target block. 
     * The converted blocks are added to the 'result' list. 
     */
    private fun convertInBlock(
        result: MutableList<Text.TextBlock>,
        blocks: List<Text.TextBlock>,
        block: Text.TextBlock,
    ) {
        // Boxes from a crop are relative to the crop's top left, so adding its left and top maps
        // them back: a box at (10,5) in a crop starting at (67,260) becomes (77,265). Each new
        // entry takes that box but the text, corners, language and lines of the crop block.
        blocks.forEach { textBlock ->
            val boundingBox = textBlock.boundingBox?.apply { offset(block.boundingBox!!.left, block.boundingBox!!.top) }
            result.add(
                Text.TextBlock(
                    block.text,
                    boundingBox,
                    block.cornerPoints?.toMutableList(),
                    block.recognizedLanguage,
                    block.lines,
                ),
            )
        }
    }

    /**
     * Copies text, box and language, turns corner points into a mutable list and converts lines,
     * and through them elements, the same way.
     */
    private fun com.google.mlkit.vision.text.Text.TextBlock.toCustom(): Text.TextBlock {
        return Text.TextBlock(
            text = this.text,
            boundingBox = this.boundingBox,
            cornerPoints = this.cornerPoints?.toMutableList(),
            recognizedLanguage = this.recognizedLanguage,
            lines = this.lines.map { it.toCustom() },
        )
    }

    private fun com.google.mlkit.vision.text.Text.Line.toCustom(): Text.Line {
        return Text.Line(
            text = this.text,
            boundingBox = this.boundingBox,
            cornerPoints = this.cornerPoints?.toMutableList(),
            recognizedLanguage = this.recognizedLanguage,
            elements = this.elements.map { it.toCustom() },
        )
    }

    private fun com.google.mlkit.vision.text.Text.Element.toCustom(): Text.Element {
        return Text.Element(
            text = this.text,
            boundingBox = this.boundingBox,
            cornerPoints = this.cornerPoints?.toMutableList(),
            recognizedLanguage = this.recognizedLanguage,
        )
    }

    private fun List<com.google.mlkit.vision.text.Text.TextBlock>.toTextBlocks(): List<Text.TextBlock> {
        return this.map { it.toCustom() }
    }

    // Call in processTextRecognitionResult
    /**
     * This method extracts entities whether it is from type name, street, postcode, country or phone number.
     */
    private fun extractEntities(
        rawEntities: MutableList<String>,
        block: Text.TextBlock,
        label: Label,
    ) {
        // Write it down in a rawScanResult list for the developer
        rawEntities.forEach { s -> rawScanResult.add(s) }
        // With both number flags off, this is address extraction; otherwise only the number
        // searches in the else branch run.
        if (!onlyReceiptNumber && !onlyOrderNumber) {
            // Each buffered block's lines are inserted at index 0 in turn, and tempBlocks holds
            // the newest first, so the oldest block's lines end up first and the current block's
            // lines stay last.
            tempBlocks.forEach {
                if (!it.text.isBlank() && label == Label.Unknown) {
                    rawEntities.addAll(0, it.lines.map { line -> line.text })
                }
            }
            // Set when a postcode, street or phone is found; used only to decide whether a short
            // block is worth buffering.
            val extractFound = booleanArrayOf(false, false, false, false)

            // Postcode extraction
            var extractPostcode = ""
            //For the usage of the pattern, you can simply call the value name with it and put in your keyword
            rawEntities.firstOrNull { postcodePattern.containsMatchIn(it) }?.let { entry ->
                //If the pattern match something, then it will write it down in extractPostcode var
                extractPostcode = postcodePattern.find(entry)?.groupValues?.get(0).toString()
                // The first line containing a postcode gives only the matched part: "Abs 12345
                // Musterstadt" yields "12345 Musterstadt".
                Log.d(TAG, "Postcode: $extractPostcode wurde gefunden")
                extractFound[1] = true
            } ?: run {
                Log.d(TAG, "Keinen Postcode gefunden!")
            }

            // Unlike the postcode, the whole line must match the street pattern, so the full line
            // is kept.
            val extractStreet = rawEntities.firstOrNull { streetPattern.matches(it) }?.let { entry ->
                Log.d(TAG, "Straße: $entry wurde gefunden")
                extractFound[2] = true
                entry
            } ?: run {
                Log.d(TAG, "Keine Straße gefunden!")
                ""
            }

            // Phone extraction
            var extractPhone = ""
            // Only the matched part of the first phone line is kept.
            rawEntities.firstOrNull { phonePattern.containsMatchIn(it) }?.let { entry ->
                extractPhone = phonePattern.find(entry)?.groupValues?.get(0).toString()
                Log.d(TAG, "Telefonnumer: $extractPhone wurde gefunden")
                extractFound[3] = true
            } ?: run {
                Log.d(TAG, "Keine Telefonnummer gefunden!")
            }

            // Works on a copy, so rawEntities and the already recorded rawScanResult keep every
            // line.
            val tempEntities = removeUnusedLines(rawEntities.toMutableList())

            // Check how to deconstruct from entities what it could be
            val orderPositions: IntArray = when (tempEntities.size) {
                // Positions are [name, organisation, street, postcode, country] and 9 marks a
                // missing field; three lines are read as name, street, postcode.
                3 -> {
                    intArrayOf(0, 9, 1, 2, 9)
                }

                4 -> {
                    // With four lines, a street in the third line means name, organisation,
                    // street, postcode; otherwise name, street, postcode, country.
                    if (streetPattern.matches(tempEntities[2])) intArrayOf(0, 1, 2, 3, 9)
                    else intArrayOf(0, 9, 1, 2, 3)
                }

                in 5..Int.MAX_VALUE -> {
                    // Five or more lines: the first five fill the fields in order and any later
                    // lines are ignored.
                    intArrayOf(0, 1, 2, 3, 4)
                }

                else -> {
                    // Here the code proof if an important information has been find and will handle it
                    if (extractFound.any { it } && label == Label.Unknown) {
                        // Fewer than three usable lines: in the whole-image pass a block that held
                        // something useful is buffered, and once three blocks are buffered the
                        // buffer is emptied and the current block is not kept.
                        if (tempBlocks.size >= 3) {
                            Log.d(TAG, "Leere tempBlocks mit inhalt: ${tempBlocks.joinToString { tempBlock -> tempBlock.text }}")
                            tempBlocks = ArrayList()
                        } else {
                            Log.d(TAG, "Disen Block zu den tempBlocks hinzu: ${block.text}")
                            tempBlocks.add(0, block)
                        }
                    }
                    Log.e(
                        TAG,
                        "${tempEntities.joinToString()} does not encode for extraction and " +
                            "Size ${tempEntities.size}",
                    )
                    // Returns without filterEntities, so no entity is recorded for this block and
                    // tempBlocks survives for the next one.
                    return
                }
            }

            filterEntities(
                orderPositions,
                tempEntities,
                block,
                label,
                extractPostcode,
                extractStreet,
                extractPhone,
            )
            // Buffered lines were consumed by this extraction, so the buffer starts empty for the
            // next block.
            tempBlocks = ArrayList()
        } else {
            // Both number searches may run in one call; every match becomes its own entry with no
            // duplicate check, so the same number in two frames is stored twice.
            if (onlyReceiptNumber) {
                for (entry in rawEntities) {
                    for (match in deliveryReceiptNumberPattern.findAll(entry)) {
                        Log.d(TAG, "Lieferscheinnummer: ${match.value} wurde gefunden")
                        val extInformation = ExtractedInformation(
                            Entities(
                                deliveryNoteNumber = match.value,
                            ),
                        )
                        extractedInformation.add(extInformation)
                    }
                }
            }
            if (onlyOrderNumber) {
                for (entry in rawEntities) {
                    for (match in orderNumberPattern.findAll(entry)) {
                        Log.d(TAG, "Bestellnummer: ${match.value} wurde gefunden")
                        val extInformation = ExtractedInformation(
                            Entities(
                                orderNumber = match.value,
                            ),
                        )
                        extractedInformation.add(extInformation)
                    }
                }
            }
        }
    }

    /**
     * Filters the entities from the given list of [entities] with optional [extractPostcode]
     * and [extractStreet] and [extractPhone]. The information is assigned to an [Entities]
     * object and passed to [checkSenderAndRecipient] for further processing.
     * The [orderPositions] denote each value of the [Entities] object if it is there in a certain order
     * @param [orderPositions]: [name, organisation, street, postcode, country]
     * @param [label]: Either the Label is Sender or Recipient or Unknown.
     */
    private fun filterEntities(
        orderPositions: IntArray,
        entities: List<String>,
        block: Text.TextBlock,
        label: Label,
        extractPostcode: String,
        extractStreet: String,
        extractPhone: String,
    ) {
        // Each field is read from entities at its position unless that position is 9; the
        // extracted street and postcode win over positional lines, and the phone comes only from
        // extractPhone.
        Log.d(TAG, "ExtractEntities: ${entities.joinToString()}")
        val extractedEntities = Entities()

        // Name filtering
        if (orderPositions[0] != 9) {
            // Strips a leading marker and cuts at trailing punctuation: "An: Max Mustermann" gives
            // " Max Mustermann" with the leading space kept.
            extractedEntities.name =
                getCorrectNextName(getCorrectBeforeName(entities[orderPositions[0]]))
        }

        // Organization filtering
        if (orderPositions[1] != 9) {
            extractedEntities.organization = entities[orderPositions[1]]
        }

        // Street filtering
        if (orderPositions[2] != 9) {
            extractedEntities.street = if (extractStreet.isNotBlank())
                extractStreet
            else entities[orderPositions[2]]
        }

        // Postcode and location filtering
        if (orderPositions[3] != 9) {
            val postcodeAndLocation = if (extractPostcode.isNotBlank()) {
                // Splits at the first space only: "12345 Musterstadt" gives postcode "12345" and
                // location "Musterstadt", while "DE 12345 Musterstadt" gives postcode "DE" and
                // location "12345 Musterstadt".
                extractPostcode.split(" ", limit = 2)
            } else {
                entities[orderPositions[3]].split(" ", limit = 2)
            }
            if (postcodeAndLocation.isNotEmpty()) {
                extractedEntities.postcode = postcodeAndLocation[0]
            }
            // A single word without a space leaves the location unset.
            if (postcodeAndLocation.size > 1) {
                extractedEntities.location = postcodeAndLocation[1]
            }
        }

        // Insert country into extractedEntities
        if (orderPositions[4] != 9) {
            extractedEntities.country = entities[orderPositions[4]]
        }

        if (extractPhone.isNotBlank()) {
            extractedEntities.phone = extractPhone
        }
        // Entities are always handed on; duplicates are dropped there, not here.
        checkSenderAndRecipient(extractedEntities, label, block)
    }

    /**
     * split with limit 2 cuts at the leftmost match of any alternative and keeps what follows; a
     * line without a match is returned unchanged.
     */
    private fun getCorrectBeforeName(entities: String): String {
        return beforeNamePattern.takeIf { it.containsMatchIn(entities) }?.let {
            Log.d(TAG, "getCorrectBeforeName: $entities")
            it.split(entities, limit = 2)[1]
        } ?: entities
    }

    private fun getCorrectNextName(entities: String): String {
        return nextNamePattern.takeIf { it.containsMatchIn(entities) }?.let {
            Log.d(TAG, "getCorrectNextName: $entities")
            // Keeps the text before the first match: "Max Mustermann / Etage 3" gives "Max
            // Mustermann ".
            it.split(entities, limit = 2)[0]
        } ?: entities
    }

    /**
     * Lists of fewer than three lines pass through untouched. Example: ["An Max Mustermann",
     * "Musterweg 12", "12345 Musterstadt", "Tel 0123 4567"] loses the phone line, keeps the name
     * line as first, and stops trimming at the postcode line, leaving three entries.
     */
    private fun removeUnusedLines(entities: MutableList<String>): MutableList<String> {
        if (entities.size >= 3) {
            Log.d(TAG, "removeUnusedLines: start - ${entities.joinToString()}")
            if (entities.isNotEmpty()) {
                entities.removeAll { removePattern.containsMatchIn(it) }
            }

            if (entities.isNotEmpty()) {
                entities.removeAll { phonePattern.containsMatchIn(it) }
            }

            if (entities.isNotEmpty()) {
                // Drops lines from the front until one fully matches the name pattern, so a list
                // where none matches ends up empty.
                while (entities.isNotEmpty() && !namePattern.matches(entities.first())) {
                    entities.removeFirst()
                }
            }
            if (entities.isNotEmpty()) {
                // Blank lines go after the leading trim, so a blank first line is already gone by
                // the name check.
                entities.removeAll { it.isBlank() }
            }

            if (entities.isNotEmpty()) {
                // Drops lines from the end while they contain a non-word character or are shorter
                // than 6 characters, unless they contain a postcode; "Germany" stays, "DE" goes.
                while (
                    entities.isNotEmpty() &&
                    (nonWordCharacter.containsMatchIn(entities.last()) || entities.last().length < 6) &&
                    !postcodePattern.containsMatchIn(entities.last())
                ) {
                    entities.removeLast()
                }
            }
        }
        Log.d(TAG, "removeUnusedLines: end - ${entities.joinToString()}")

        return entities
    }

    /**
     * This method checks the list of extractedInformation for duplicates
     * The extracted Information will be checked if it has any label as sender or recipient
     * Both will fill the senderBlock and recipientBlock respectively
     */
    private fun checkSenderAndRecipient(
        extractedEntities: Entities,
        label: Label,
        block: Text.TextBlock,
    ) {
        // A new entity set is dropped when its name is more than 40 percent similar to the name of
        // any stored entry, so one address read in several frames is kept once.
        var addInformation = true
        for (extractedInformation in extractedInformation) {
            if (similarity(extractedInformation.extractedEntities.name, extractedEntities.name) * 100 > 40) {
                Log.d(TAG, "checkSenderAndRecipient: Einträge wurden breits verarbeitet: $extractedEntities")
                addInformation = false
                break
            }
        }

        if (addInformation) {
            val tempInformation = ExtractedInformation()

            Log.d(TAG, "checkSenderAndRecipient: Einträge wurden gefunden: $extractedEntities")
            tempInformation.extractedEntities = extractedEntities
            extractedInformation.add(tempInformation)

            // In the whole-image pass the first stored entry becomes the sender and the second the
            // recipient; state points at the entry to flag next and moves from 0 to 1 after the
            // sender. For the special-cased service state stays 0, so the first entry becomes the
            // recipient. Entries beyond two get no flag.
            if (label == Label.Unknown) {
                if (extractedInformation.size == 1 && finalDeliveryService.deliveryService != "DPD") {
                    if (!extractedInformation[state].isSender) {
                        Log.d(TAG, "Gebe ${extractedInformation[state]} als Sender heraus")
                        // The entry is replaced by a new object with the flag set rather than
                        // changed in place.
                        extractedInformation[state] = ExtractedInformation(
                            extractedInformation[state].extractedEntities,
                            isSender = true,
                        )
                        // filterEntities runs before extractEntities clears tempBlocks, so the
                        // buffered blocks still widen the sender area here.
                        senderBlock = getTextBlockInformation(block, tempBlocks)
                        state += 1
                    }
                } else if (
                    extractedInformation.size == 2 ||
                    finalDeliveryService.deliveryService == "DPD"
                ) {
                    if (!extractedInformation[state].isRecipient) {
                        Log.d(TAG, "Gebe ${extractedInformation[state]} als Empfänger heraus")

                        extractedInformation[state] = ExtractedInformation(
                            extractedInformation[state].extractedEntities,
                            isRecipient = true,
                        )
                        recipientBlock = getTextBlockInformation(block, tempBlocks)
                    }
                }
            } else {
                // tempInformation is already in the list, so setting its flag updates the stored
                // entry directly.
                if (label == Label.Sender) {
                    tempInformation.isSender = true
                } else if (label == Label.Recipient) {
                    tempInformation.isRecipient = true
                }
            }
        }
    }

    // Writing block coordinates from TempBlocks
    private fun getTextBlockInformation(block: Text.TextBlock, tempBlocks: List<Text.TextBlock>): Text.TextBlock {
        // Unions every buffered box into the block's box: (0,0,100,50) with (0,60,120,90) gives
        // (0,0,120,90). A null box skips all unions and the copy keeps a null box.
        var boundingBox = block.boundingBox
        if (tempBlocks.isNotEmpty()) {
            for (tempBlock in tempBlocks) {
                if (boundingBox == null) continue
                boundingBox.union(tempBlock.boundingBox!!)
            }
            return Text.TextBlock(
                block.text,
                boundingBox,
                block.cornerPoints?.toMutableList(),
                block.recognizedLanguage,
                block.lines,
            )
        }
        // With no buffered blocks the given block itself is returned, not a copy.
        return block
    }

    /** This method compares the whole string entities with each entry from the Post array (postServices)
     *
     * @return Returns the highest result of similarity to any entry in the postServices array.
     */
    private fun getSimilarityOfLabel(entities: List<String>): StringLabel {
        // All lines are joined with spaces and compared with every alias; each result is stored
        // under the group's first name, so an alias match counts for its group.
        val joinedRawEntities = entities.joinToString(" ")
        val postScanResult = ArrayList<StringLabel>()

        for (postService in postServices) {
            for (post in postService) {
                val temp = StringLabel()
                temp.percent = similarity(joinedRawEntities, post) * 100
                temp.deliveryService = postService[0]

                postScanResult.add(temp)
            }
        }
        val result = StringLabel()
        // Only strictly higher percents replace the fresh StringLabel's value, so on ties the
        // earlier alias wins.
        for (entry in postScanResult) {
            if (entry.percent > result.percent) {
                result.percent = entry.percent
                result.deliveryService = entry.deliveryService
            }
        }
        return result
    }

    /** This call will clear the scanResult for a pause of scanning
     */
    fun clearExtraction() {
        // Resets every per-scan field, the call flags and state; the companion patterns set by
        // setPattern are not touched. Without this call, extracted entries keep counting for
        // duplicate checks, for state and for checkScanSuccess in later scans.
        finalDeliveryService = StringLabel()
        extractedBarcodes.clear()
        extractedInformation.clear()
        rawScanResult.clear()
        eligibleStringDeliveryServices.clear()
        textBlocks = emptyList()
        barcodeBlocks = ArrayList()
        senderBlock = Text.TextBlock()
        recipientBlock = Text.TextBlock()
        coordinateSenderBlocks = ArrayList()
        coordinateRecipientBlocks = ArrayList()
        tempBlocks = ArrayList()
        deliveryServiceBlock = Text.TextBlock()
        xRatio = 1f
        yRatio = 1f
        onlyReceiptNumber = false
        onlyOrderNumber = false
        onlyRecipients = false
        state = 0
    }

    /**
     * [option] has the following values:
     * OCROnly is without Barcodehandling
     * BarcodeOnly is without OCR-Handling
     * Both will be handling barcode in a first step
     * and if is it not successfull when trying the OCR-Handling
     * ScanOnly is that OCR-Handling wouldn't filter the information, he will just scan
     * and return the scan information with no filter
     *
     * [bitmap] Live view of camera
     *
     * [rotationDegrees] rotation of the image
     */
    fun extractInformationFromImage(
        bitmap: Bitmap,
        option: Algorithm = Algorithm.Both,
        rotationDegrees: Int = 90,
        onlyReceiptNumber: Boolean = false,
        onlyOrderNumber: Boolean = false,
        onlyRecipients: Boolean = false,
    ) {
        // Stored in fields because extractEntities and extractPostCoordinates read them during
        // this call's passes.
        this.onlyReceiptNumber = onlyReceiptNumber
        this.onlyOrderNumber = onlyOrderNumber
        this.onlyRecipients = onlyRecipients
        // Example: a 540x960 bitmap at 90 degrees gives ratios of 0.5 and 0.5; a 1920x1080 bitmap
        // at 0 degrees gives 1 and 1.
        turnedPicture = rotationDegrees == 0 || rotationDegrees == 180
        if (turnedPicture) {
            xRatio = bitmap.width.toFloat() / MAX_PREVIEW_HEIGHT
            yRatio = bitmap.height.toFloat() / MAX_PREVIEW_WIDTH
        } else {
            xRatio = bitmap.width.toFloat() / MAX_PREVIEW_WIDTH
            yRatio = bitmap.height.toFloat() / MAX_PREVIEW_HEIGHT
        }
        Log.d(TAG, "xRatio = $xRatio, yRatio = $yRatio")
        try {
            // Created with rotation 0, so all boxes and crop areas are in the bitmap's own
            // orientation.
            val image = InputImage.fromBitmap(bitmap, 0)

            // Runs only when supportedBarcodes is non-empty, so with an empty array Both behaves
            // like OCROnly.
            if (option in arrayOf(Algorithm.BarcodeOnly, Algorithm.Both) && supportedBarcodes.isNotEmpty()) {
                val options = BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(
                        Barcode.FORMAT_ALL_FORMATS,
                        *supportedBarcodes,
                    )
                    .build()
                val scanner = BarcodeScanning.getClient(options)

                scanner.process(image)
                    .addOnSuccessListener { barcodes ->
                        processExtractedBarcodes(barcodes)
                    }
                    .addOnFailureListener { e ->
                        e.printStackTrace()
                        openResource()
                    }

                // Blocks until a listener signals; the listeners are added without an executor, so
                // they run on the main thread and this method has to be called from another
                // thread.
                awaitResource()
                scanner.close()
            }
            // The whole-image pass runs first; the crop passes follow only while a sender or a
            // recipient is still missing.
            if (option in listOf(Algorithm.OCROnly, Algorithm.Both)) {
                runTextRecognition(image)

                if (!checkScanSuccess()) {
                    Log.d(TAG, "ExtractInformationFromImage: Führe Backupscan durch!")
                    extractPostCoordinates(bitmap)
                }
            }
            // Uses the ScanOnly label so the result is kept as plain blocks without sender or
            // recipient flags.
            if (Algorithm.ScanOnly == option) {
                runTextRecognition(image, Label.ScanOnly)
            }
        } catch (e: Exception) {
            // Any exception, for example from Bitmap.createBitmap when a scaled crop area reaches
            // past the bitmap, is printed and ends the call without further passes.
            e.printStackTrace()
        }
    }

    /**
     * True only when stored entries include both a sender and a recipient; an entry with both
     * flags counts only as sender.
     */
    private fun checkScanSuccess(): Boolean {
        var isSender = false
        var isRecipient = false
        for (information in extractedInformation) {
            if (information.isSender) {
                isSender = true
            } else if (information.isRecipient) {
                isRecipient = true
            }
        }
        return isSender && isRecipient
    }

    // Backup of scanning Algorithm when the text recognition finds no sender and recipient
    /**
     * Extract Postposition Labels and crops the image and starts an text recognition on the given postServices
     * if a Post is valid for a crop thing again, it will take the set the Label as Recipient
     * or when he takes the position from Sender it will set the label on Sender
     */
    private fun extractPostCoordinates(previewBitmap: Bitmap) {
        Log.d(
            TAG,
            "extractPostCoordinates: extrahiere und Scanne die ungefähre Positionder Empfänger und Sender des Labels",
        )
        // Crops only the areas still missing; a sender is also skipped when onlyRecipients is set
        // or for the special-cased service.
        var hasSender = false
        for (sender in extractedInformation) {
            if (sender.isSender) {
                hasSender = true
                break
            }
        }
        if (!hasSender && !onlyRecipients &&
            finalDeliveryService.deliveryService != "DPD"
        ) {
            val postSenderCoordinateTemp =
                if (!turnedPicture) postSenderCoordinates else postTurnedSenderCoordinates
            for (postSender in postSenderCoordinateTemp) {
                // Only the table entry whose name equals the current service guess is scanned;
                // with no guess or no matching entry, no crop runs.
                if (postSender[0] == finalDeliveryService.deliveryService) {
                    checkLabelOnArea(
                        postSender[0] as String,
                        postSender[1] as Rect,
                        previewBitmap,
                        Label.Sender,
                    )
                    break
                }
                Log.d(TAG, "postSenderCoordinate: Leider keine gültige finalDeliveryService als ${postSender[0]} gefunden...")
            }
        } else {
            Log.d(TAG, "postSenderCoordinate: Sender bereits vorhanden")
        }
        var hasRecipient = false
        for (recipient in extractedInformation) {
            if (recipient.isRecipient) {
                hasRecipient = true
                break
            }
        }
        // The recipient crop runs regardless of onlyRecipients.
        if (!hasRecipient) {
            val postRecipientCoordinateTemp =
                if (!turnedPicture) postRecipientCoordinates else postTurnedRecipientCoordinates
            for (postRecipient in postRecipientCoordinateTemp) {
                if (postRecipient[0] == finalDeliveryService.deliveryService) {
                    checkLabelOnArea(
                        postRecipient[0] as String,
                        postRecipient[1] as Rect,
                        previewBitmap,
                        Label.Recipient,
                    )
                    break
                }
                Log.d(TAG, "postRecipientCoordinate: Leider keine gültige finalDeliveryService als ${postRecipient[0]} gefunden...")
            }
        } else {
            Log.d(TAG, "postRecipientCoordinate: Empfänger bereits vorhanden")
        }
    }

    private fun checkLabelOnArea(
        labelName: String,
        postCoordinate: Rect,
        previewBitmap: Bitmap,
        label: Label,
    ) {
        // Scales the reference rectangle and rounds outward: (67,260,945,460) at ratios 0.5 and
        // 0.5 becomes (33.5,130,472.5,230) and then (33,130,473,230).
        val rectF = RectF(
            postCoordinate.left * xRatio,
            postCoordinate.top * yRatio,
            postCoordinate.right * xRatio,
            postCoordinate.bottom * yRatio,
        )
        val rect = Rect()
        rectF.roundOut(rect)
        Log.d(
            TAG,
            "Crop Bitmap from Delivery Service $labelName with Label ${label.name} " +
                "on this area ${rect.toShortString()}",
        )
        val image = InputImage.fromBitmap(
            Bitmap.createBitmap(
                previewBitmap,
                rect.left, rect.top,
                rect.width(), rect.height(),
            ),
            0,
        )
        // The crop rectangle goes along so the found blocks can be shifted back into bitmap
        // coordinates.
        runTextRecognition(image, label, labelName, rect)
    }

    private fun runTextRecognition(
        image: InputImage,
        label: Label = Label.Unknown,
        labelName: String = "unknown",
        postCoordinate: Rect = Rect(),
    ) {
        // A new client per call, closed once its result has been processed.
        val recognizer = TextRecognition.getClient(
            TextRecognizerOptions.DEFAULT_OPTIONS,
        )
        recognizer.process(image)
            .addOnSuccessListener { visionText ->
                processTextRecognitionResult(visionText, label, labelName, postCoordinate)
            }
            .addOnFailureListener { e ->
                e.printStackTrace()
                openResource()
            }
        // Waits until processTextRecognitionResult or the failure listener has signalled, so the
        // result fields are complete when this returns.
        awaitResource()
        recognizer.close()
    }

    /**
     * This method goes through the barcode list and will do following thing.
     * Extract each Element of the postServicesPattern array to recognize if the finalDeliveryService and barcode have the same finalDeliveryService
     * Will check if the barcode lengths match the layout of a delivery service
     * Check if barcode already exists in the extractedBarcodes list
     * Gives back the extracted barcode and the finalDeliveryService will be added
     */
    private fun processExtractedBarcodes(barcodes: List<Barcode>) {
        // Each barcode with display text gets a symbology name and a service check: a tracking
        // substring sets the service at 100 percent and marks the barcode final, otherwise the
        // length tables score every service.
        for (barcode in barcodes) {
            val extractedData = barcode.displayValue ?: continue
            val tempExtractedBarcode = ExtractedBarcode()
            tempExtractedBarcode.barcode = extractedData
            tempExtractedBarcode.symbology = BarcodeTypes.get(barcode.format)

            // Leaving this labelled loop ends the service checks for the current barcode only.
            postService@ for (postService in postServices) {
                for (postServicePattern in postServicesPattern) {
                    if (postService[0] == postServicePattern[0]) {
                        for (numberPattern in postServicePattern) {
                            if (extractedData.contains(numberPattern)) {
                                Log.d(TAG, "The Label has match with the TrackingNumber from ${postService[0]}")
                                extractedPostService(postService[0])
                                tempExtractedBarcode.finalTrackingNumber = true
                                break@postService
                            }
                        }
                    }
                }
                // checkBarcodeLength looks at every barcode of the frame, not only the current
                // one, and may raise the service guess even when it returns false.
                for (postServiceBarcodePattern in postServicesBarcodesPatterns) {
                    if (checkBarcodeLength(barcodes, postService, postServiceBarcodePattern)) break@postService
                }
            }

            // Only the barcode text is compared, so the same code seen in later frames is kept
            // once.
            var isExtracted = false
            for (s in extractedBarcodes) {
                if (s.barcode == extractedData) {
                    isExtracted = true
                    break
                }
            }
            // A lone barcode in the frame is taken as the tracking number even without a tracking
            // substring.
            if (barcodes.size == 1) {
                tempExtractedBarcode.finalTrackingNumber = true
            }
            if (!isExtracted) extractedBarcodes.add(tempExtractedBarcode)

            // Added for every barcode, duplicates included.
            barcodeBlocks.add(Text.TextBlock(boundingBox = barcode.boundingBox))
            Log.d(TAG, "Barcode wurde gefunden: $tempExtractedBarcode")
        }
        openResource()
    }

    /**
     * Barcode evidence defaults to 100 percent; a length score passes its own percent.
     */
    private fun extractedPostService(postSender: String, percent: Double = 100.0) {
        Log.d(TAG, "Um das Layout des Barcodes handelt es sich zu $percent %, um das Postunternehmen von $postSender")
        // Updates the fields of the existing object in place, and only with a strictly higher
        // percent.
        if (percent > finalDeliveryService.percent) {
            Log.d(TAG, "The finalDeliveryService Barcoderesult is now $postSender with $percent percent")
            finalDeliveryService.deliveryService = postSender
            finalDeliveryService.percent = percent
        }
    }

    private fun checkBarcodeLength(
        barcodes: List<Barcode>,
        postService: Array<String>,
        postServicesBarcodesPattern: Array<Any>,
    ): Boolean {
        // Example: a pattern with lengths 16, 26 and 20 and barcodes of lengths 16 and 20 fills
        // [true, false, true], scoring 2/3 or about 66.7 percent, and returns false because not
        // all lengths were found.
        if (postService[0] == postServicesBarcodesPattern[0]) {
            val barcodeSetup = BooleanArray(postServicesBarcodesPattern.size - 1) { false }
            for (lengthIndex in 1..postServicesBarcodesPattern.size - 1) {
                for (barcode in barcodes) {
                    // A barcode without display text ends the search for the current length, so
                    // barcodes after it are not checked for that length.
                    if (barcode.displayValue == null) break
                    // Once a length is found it stays found; later barcodes cannot reset it.
                    if (barcodeSetup[lengthIndex - 1]) continue
                    barcodeSetup[lengthIndex - 1] = barcode.displayValue?.length ==
                            postServicesBarcodesPattern[lengthIndex]
                }
            }
            extractedPostService(postService[0], similarityBooleanArray(barcodeSetup) * 100)
            return barcodeSetup.all { it }
        }
        return false
    }

    /**
     * Returns the share of true values; every entry in the shown tables has at least one length,
     * so the array is never empty here.
     */
    private fun similarityBooleanArray(booleanArray: BooleanArray): Double {
        var trueCount = 0.0
        for (value in booleanArray) {
            if (value) trueCount += 1.0
        }
        return trueCount / booleanArray.size
    }

    /**
     * Replaces a companion pattern only when the new text is non-blank and differs from the
     * current one; the change affects every instance, and IGNORE_CASE is always added.
     */
    fun setPattern(ocrPattern: OcrPattern) {
        if (ocrPattern.streetPattern.isNotBlank() && ocrPattern.streetPattern != streetPattern.toString()) {
            streetPattern = Regex(ocrPattern.streetPattern, regexOptions)
        }
        if (ocrPattern.postcodePattern.isNotBlank() && ocrPattern.postcodePattern != postcodePattern.toString()) {
            postcodePattern = Regex(ocrPattern.postcodePattern, regexOptions)
        }
        if (ocrPattern.namePattern.isNotBlank() && ocrPattern.namePattern != namePattern.toString()) {
            namePattern = Regex(ocrPattern.namePattern, regexOptions)
        }
        if (ocrPattern.beforeNamePattern.isNotBlank() && ocrPattern.beforeNamePattern != beforeNamePattern.toString()) {
            beforeNamePattern = Regex(ocrPattern.beforeNamePattern, regexOptions)
        }
        if (ocrPattern.phonePattern.isNotBlank() && ocrPattern.phonePattern != phonePattern.toString()) {
            phonePattern = Regex(ocrPattern.phonePattern, regexOptions)
        }
        if (ocrPattern.nonWordCharacter.isNotBlank() && ocrPattern.nonWordCharacter != nonWordCharacter.toString()) {
            nonWordCharacter = Regex(ocrPattern.nonWordCharacter, regexOptions)
        }
        if (ocrPattern.deliveryReceiptNumberPattern.isNotBlank() && ocrPattern.deliveryReceiptNumberPattern != deliveryReceiptNumberPattern.toString()) {
            deliveryReceiptNumberPattern = Regex(ocrPattern.deliveryReceiptNumberPattern, regexOptions)
        }
        if (ocrPattern.orderNumberPattern.isNotBlank() && ocrPattern.orderNumberPattern != orderNumberPattern.toString()) {
            orderNumberPattern = Regex(ocrPattern.orderNumberPattern, regexOptions)
        }
        if (ocrPattern.removePattern.isNotBlank() && ocrPattern.removePattern != removePattern.toString()) {
            removePattern = Regex(ocrPattern.removePattern, regexOptions)
        }
        if (ocrPattern.nextNamePattern.isNotBlank() && ocrPattern.nextNamePattern != nextNamePattern.toString()) {
            nextNamePattern = Regex(ocrPattern.nextNamePattern, regexOptions)
        }
    }
}
