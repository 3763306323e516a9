/*
 * Extracts depth data from the raw bytes of an image file by scanning for fixed byte markers. Two
 * of the extractors find a depth block by its signature. They read little-endian dimension and
 * orientation fields at fixed offsets from a marker, map the orientation code to degrees, and wrap
 * a slice of the bytes in DepthData. The third extractor asks MPFExtractor for the embedded images
 * and decodes the last one as a Bitmap. Each extractor returns null when a marker or entry is
 * missing.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.graphics.Bitmap
import android.graphics.BitmapFactory

class DepthMapExtractor {

    fun extractDepthsEdof(readBytes: ByteArray) : DepthData? {
        val sig = byteArrayOf(0x00, 0x65, 0x64, 0x6F, 0x66, 0x00)
        val requiredEntry = byteArrayOf(0x00, 0x00, 0xBC, 0x7F, 0x00, 0x00)

        val start = readBytes.indexOf_(sig)
        if(start == -1){
            return null
        }

        // The end marker is searched for only from start + 73, which is where the depth bytes
        // begin.
        val end = readBytes.indexOf_(requiredEntry, start + 73)
        if(end == -1){
            return null
        }


        val infoStart = start + 12
        val orientationStart = start + 21
        val widthStart = start + 23

        val orientation = readBytes[infoStart].toInt() and 0xff
        // The value at orientationStart is read as the width and the value at widthStart as the
        // height, each as two little-endian bytes.
        val width = readBytes.readShort(orientationStart)
        val height = readBytes.readShort(widthStart)

        // For example, an orientation code of 1 or 17 maps to a display rotation of 270 degrees.
        val displayOrientation = when (orientation) {
            1, 17 -> 270
            2, 18 -> 180
            3, 19 -> 90
            else -> 0
        }
        // The range is inclusive, so the slice holds end - start - 72 bytes.
        return DepthData(readBytes.sliceArray(start + 73..end),
                width,
                height,
                displayOrientation)
    }

    fun extractDepthsSamsung(readBytes: ByteArray) : DepthData? {
        val sig = byteArrayOf(0x00, 0x00, 0xB1, 0x0A, 0x13, 0x00, 0x00, 0x00, 0x44, 0x75, 0x61, 0x6C, 0x53, 0x68, 0x6F, 0x74, 0x5F, 0x44, 0x65, 0x70, 0x74, 0x68, 0x4D, 0x61, 0x70, 0x5F, 0x31)
        val info = byteArrayOf(0x00, 0x00, 0xB3, 0x0A, 0x13, 0x00, 0x00, 0x00, 0x44, 0x75, 0x61, 0x6C, 0x53, 0x68, 0x6F, 0x74, 0x5F, 0x45, 0x78, 0x74, 0x72, 0x61, 0x5F, 0x49, 0x6E, 0x66, 0x6F)


        val sigIndex = readBytes.indexOf_(sig)
        if(sigIndex == -1){
            return null
        }
        val start = sigIndex + sig.size


        val infoOffset = readBytes.indexOf_(info, start)
        if(infoOffset == -1){
            return null
        }

        // height and width of the depth map follow the extra-info marker
        val paramsOffset = infoOffset + info.size + 52
        // The check ensures that the 4-byte orientation field, which ends 68 bytes past the info
        // marker, lies inside the array. It uses a Long so the sum cannot overflow.
        if (infoOffset.toLong() + info.size + 68 > readBytes.size) {
            return null
        }

        // Orientation is read at 64 bytes past the info marker, height at 52 bytes past it and
        // width at 56 bytes past it, each as a little-endian Int.
        val orientation = readBytes.readInt(infoOffset + info.size + 64);
        val height      = readBytes.readInt(paramsOffset);
        val width       = readBytes.readInt(paramsOffset + 4)


        val imageRes = when (orientation) {
            2 -> 90
            3 -> 270
            4 -> 180
            else -> 0
        }

        // The slice runs inclusively from just after the signature up to infoOffset.
        return DepthData(readBytes.sliceArray(start..infoOffset),
            width,
            height,
            imageRes)
    }

    fun extractDepthsIphoneJpeg(readBytes:ByteArray): Bitmap? {
        val mpfEx = MPFExtractor()
        val data = mpfEx.extract(readBytes)
        // The last Multi-Picture Format entry is the one taken for decoding.
        val imageData = data?.lastOrNull()
        if(imageData != null){
            // The range is checked against the array so that decodeByteArray is never given an
            // offset or length outside readBytes.
            if (imageData.start < 0 || imageData.end < imageData.start || imageData.end > readBytes.size) {
                return null
            }
            return BitmapFactory.decodeByteArray(readBytes,
                    imageData.start,
                    imageData.end - imageData.start)
        }
        return null
    }
}
