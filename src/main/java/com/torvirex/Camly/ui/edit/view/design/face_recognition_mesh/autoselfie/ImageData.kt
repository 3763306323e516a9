/*
 * Mutable record of one embedded image entry. It holds MPType, size, offset and dependant-image
 * fields, start and end byte positions into the source array, and a bytes array. toString prints
 * one field per line, and bytes prints as an array reference, so its size is printed separately.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

class ImageData {
    var MPType: Int = 0
    var size: Int = 0
    var dataOffset: Int = 0
    var dependantImages: Int = 0
    var start: Int = 0
    var isFII: Boolean = false
    var end: Int = 0
    var type: String = ""
    var bytes: ByteArray = byteArrayOf()

    override fun toString(): String {
        return "MPType = $MPType\n" +
                "size = $size\n" +
                "dataOffset = $dataOffset\n" +
                "dependantImages = $dependantImages\n" +
                "start = $start\n" +
                "isFII = $isFII\n" +
                "end = $end\n" +
                "type = $type\n" +
                "bytes = $bytes\n" +
                "bytes.size = ${bytes.size}"
    }
}
