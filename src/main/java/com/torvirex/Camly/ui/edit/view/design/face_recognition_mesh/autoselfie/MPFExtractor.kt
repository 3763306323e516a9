/*
 * Walks the segments of a JPEG byte array to find an APP2 segment that carries an MPF header, then
 * reads its TIFF-style directory to list the images stored in the file. extract steps from marker
 * to marker, checks the byte-order mark, the 0x002A value and the first directory offset, scans
 * the directory for the image count under tag 0xB001, and passes the position after the directory
 * to processImages. processImages decodes the 16-byte entries into ImageData and, depending on the
 * constructor flags, copies each image's bytes out of the buffer. After the opening signature
 * check, reads are preceded by requireRange, so bad offsets raise IllegalArgumentException.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

class MPFExtractor(
    val debug: Boolean = false,
    val extractFII: Boolean = false,
    val extractNonFII: Boolean = false
) {

    /**
     * Returns null when a start-of-scan marker or the end of the buffer comes before any MPF APP2
     * segment, and returns the processImages result for the first MPF segment found. Throws for a
     * missing 0xFFD8 signature, for a byte other than 0xFF where a marker should begin, or after
     * 250 segments.
     */
    fun extract(imageArrayBuffer: ByteArray): MutableList<ImageData>? {
        // Check if starts with 0xFFD8
        if (getUint16(imageArrayBuffer, 0) != 0xFFD8)
            throw IllegalArgumentException("Not a valid jpeg")
        // Offset 2 skips the 0xFFD8 start-of-image marker, which has no length field.
        var offset = 2
        var loops = 0
        val fileLength = getByteLength(imageArrayBuffer)
        val markerBegins = 0xFF
        val app2Marker = 0xE2
        val mpFormatIdentifier = 0x4D504600 // "MPF\0"
        var littleEndian: Boolean

        while (offset < fileLength) {
            loops++

            if (loops > 250) {
                throw IllegalArgumentException("Found no marker after $loops loops \uD83D\uDE35")
            }

            // These four bytes are the 0xFF, the marker byte and the two-byte segment length that
            // is read at the bottom of the loop.
            requireRange(imageArrayBuffer, offset, 4L)

            if (getUint8(imageArrayBuffer, offset) != markerBegins) {
                throw IllegalArgumentException(
                    "Not a valid marker at offset 0x${offset.toString(16)}, found: 0x${
                        getUint8(
                            imageArrayBuffer,
                            offset
                        ).toString(16)
                    }"
                )
            }

            val marker = getUint8(imageArrayBuffer, offset + 1)

            // Start of scan: compressed data follows, so no further segments can be walked.
            if (marker == 0xDA) return null

            if (debug) print("Marker: ${marker.toString(16)}")

            if (marker == app2Marker) {
                if (debug) print("Found APP2 marker (0xffe2)")

                // Skips the marker and its two-byte length to reach the segment's identifier.
                val mpfOffset = offset + 4
                requireRange(imageArrayBuffer, mpfOffset, 4L)
                if (getUint32(imageArrayBuffer, mpfOffset) == mpFormatIdentifier) {
                    // Offsets inside the MPF structure are counted from this point, so
                    // processImages adds it back to each image's data offset.
                    val tiffHeaderOffset = mpfOffset + 4
                    requireRange(imageArrayBuffer, tiffHeaderOffset, 8L)

                    endianness@ while (true) {
                        littleEndian = when (getUint16(imageArrayBuffer, tiffHeaderOffset)) {
                            0x4D4D -> {
                                6 shl 1
                                false
                            }
                            0x4949 -> {
                                true
                            }
                            else -> {
                                throw IllegalArgumentException("No valid endianness marker found in TIFF header")                            }
                        }
                        break
                    }

                    if (getUint16(
                            imageArrayBuffer,
                            tiffHeaderOffset + 2,
                            littleEndian
                        ) != 0x002A
                    ) throw IllegalArgumentException("Not valid TIFF data! (no 0x002A marker)")

                    // The offset is counted from the TIFF header. A value under 8 would point back
                    // into the 8-byte header itself.
                    val first_ifd_offset =
                        getUint32(imageArrayBuffer, tiffHeaderOffset + 4, littleEndian)

                    if (first_ifd_offset < 0x00000008) {
                        throw IllegalArgumentException("Not valid TIFF data! (First offset less than 8)")
                    }

                    val dirStart = tiffHeaderOffset + first_ifd_offset
                    requireRange(imageArrayBuffer, dirStart, 2L)
                    val entries = getUint16(imageArrayBuffer, dirStart, littleEndian)
                    var i = dirStart + 2
                    // Each directory entry is 12 bytes: tag, type, count and value. The value
                    // field at i + 8 of the 0xB001 entry holds the number of images.
                    val entryLength = 12
                    // The whole directory is checked once, so every tag and value read in the loop
                    // stays in bounds. For example, 3 entries at dirStart 100 need bytes 102
                    // through 137.
                    requireRange(imageArrayBuffer, i, entries.toLong() * entryLength)
                    // If no 0xB001 tag is present this stays 0, and processImages then returns an
                    // empty list.
                    var mpEntryCount = 0

                    while (i < dirStart + 2 + entries * entryLength) {
                        if (getUint16(imageArrayBuffer, i, littleEndian) == 0xB001) {
                            mpEntryCount = getUint32(imageArrayBuffer, i + 8, littleEndian)
                        }
                        i += entryLength
                    }

                    // MP entries follow the IFD entries and the 4-byte next-IFD offset
                    i = dirStart + 2 + entries * entryLength + 4
                    return processImages(
                        i,
                        mpEntryCount,
                        imageArrayBuffer,
                        littleEndian,
                        tiffHeaderOffset
                    )
                }
            }

            // The segment length counts its own two bytes but not the marker, so adding 2 lands on
            // the next marker. For example, a length of 16 at offset 2 gives offset 20.
            offset += getUint16(imageArrayBuffer, offset + 2) + 2
        }
        return null
    }


    /**
     * Decodes imageCount back-to-back 16-byte entries that start at initialOffset.
     */
    private fun processImages(
        initialOffset: Int,
        imageCount: Int,
        imageArrayBuffer: ByteArray,
        littleEndian: Boolean,
        tiffHeaderOffset: Int
    ): MutableList<ImageData> {
        // Each entry holds four 32-bit fields, read at +0, +4, +8 and +12: type, size, data offset
        // and dependent images.
        val entryLength = 16
        var offset = initialOffset
        val array = mutableListOf<ImageData>()
        var i = initialOffset

        if (imageCount > 0) {
            requireRange(imageArrayBuffer, initialOffset, imageCount.toLong() * entryLength)
        }

        while (i < offset + imageCount * entryLength) {
            val imageData = ImageData()
            imageData.MPType = getUint32(imageArrayBuffer, i, littleEndian)
            imageData.size = getUint32(imageArrayBuffer, i + 4, littleEndian)
            imageData.dataOffset = getUint32(imageArrayBuffer, i + 8, littleEndian)
            imageData.dependantImages = getUint32(imageArrayBuffer, i + 12, littleEndian)

            // A zero data offset marks the entry as isFII, and its image starts at byte 0. Any
            // other offset is counted from the TIFF header: tiffHeaderOffset 30 with dataOffset
            // 5000 gives start 5030.
            if (imageData.dataOffset == 0) {
                imageData.start = 0
                imageData.isFII = true
            } else {
                imageData.start = tiffHeaderOffset + imageData.dataOffset
                imageData.isFII = false
            }
            imageData.end = imageData.start + imageData.size

            array.add(imageData)
            i += entryLength
        }

        // When extractNonFII is set, only the entries that get sliced are returned: every
        // non-isFII entry, plus isFII entries only if extractFII is also set. Without
        // extractNonFII, all entries come back without bytes or type.
        if(extractNonFII && array.isNotEmpty()){
            val slicedImages = mutableListOf<ImageData>()
            for(imageData in array){
                if(!imageData.isFII || extractFII){
                    // Since end is start + size, this check keeps the slice from start until end
                    // inside the buffer.
                    requireRange(imageArrayBuffer, imageData.start, imageData.size.toLong())
                    imageData.bytes =
                        imageArrayBuffer.sliceArray(imageData.start until imageData.end)
                    imageData.type = "image/jpeg"
                    slicedImages+=imageData
                }
            }
            return slicedImages
        }
        return array
    }

    /**
     * Throws unless the range from start to start + length lies within the buffer. The sum is done
     * in Long, so a large length cannot overflow Int and wrap past the check.
     */
    private fun requireRange(buffer: ByteArray, start: Int, length: Long) {
        if (start < 0 || length < 0 || start.toLong() + length > getByteLength(buffer).toLong()) {
            throw IllegalArgumentException("Data out of range at offset 0x${start.toString(16)}")
        }
    }


}
