@file:JvmName("DepthMapExtractorKt")

package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

/**
 * Builds a byte array from int values, keeping the low byte of each
 */
fun byteArrayOf(vararg intArray:Int) : ByteArray {
    // Only the low 8 bits are kept. For example, 0xBC becomes the Byte -68.
    return ByteArray(intArray.size) { i -> (intArray[i] and 0xFF).toByte() }
}

/**
 * Returns the index within this array of the first occurrence of the specified bytes, starting from the specified [startIndexInclude] index and upto [endIndexInclude] index. Or -1 if the specified subarray is not contained in this array at any position.
 */
fun ByteArray.indexOf_(byte: ByteArray, startIndexInclude:Int = 0, endIndexInclude:Int = this.size-1): Int {

    // An empty pattern, or a window shorter than the pattern, returns -1.
    if(byte.isEmpty() || startIndexInclude > endIndexInclude - (byte.size-1))
        return -1

    var currentIndex = startIndexInclude
    // The last candidate leaves room for the whole pattern. For example, with end index 9 and a
    // 3-byte pattern, the last start is 7.
    while(currentIndex <= (endIndexInclude - (byte.size-1))) {
        for (k in byte.indices){
            if(this[currentIndex + k] != byte[k])
                break
            if(k == byte.size - 1)
                return currentIndex
        }
        currentIndex++
    }


    return -1

}

/**
 * Reads a little-endian 32-bit integer starting at the specified byte
 */
fun ByteArray.readInt(index:Int = 0) : Int {
    // Masking stops sign extension. For example, bytes 01 02 00 00 give 513.
    return (0x000000FF and (this[index].toInt())) or
            (0x000000FF and (this[index+1].toInt()) shl 8) or
            (0x000000FF and (this[index+2].toInt()) shl 16) or
            (0x000000FF and (this[index+3].toInt()) shl 24);
}

/**
 * Reads a little-endian unsigned 16-bit value starting at the specified byte
 */
fun ByteArray.readShort(index:Int = 0) : Int {
    // The result is always in 0..65535.
    return (0x000000FF and (this[index].toInt())) or
            (0x000000FF and (this[index+1].toInt()) shl 8)
}
