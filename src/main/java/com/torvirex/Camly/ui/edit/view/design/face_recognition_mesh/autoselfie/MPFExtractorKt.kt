/*
 * Reads unsigned 8-, 16- and 32-bit values at pos, taking the highest byte first. Each byte is
 * masked with 0xff so that negative Kotlin bytes count as 0 to 255.
 */
@file:JvmName("MPFExtractorKt")

package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

fun getUint16(bytes: ByteArray, pos: Int, bigEndian: Boolean = true): Int {
    return ((bytes[pos].toInt() and 0xff) shl 8) or (bytes[pos + 1].toInt() and 0xff)
}

/**
 * A 32-bit value with its top bit set comes out as a negative Int.
 */
fun getUint32(bytes: ByteArray, pos: Int, bigEndian: Boolean = true): Int {
    return (((bytes[pos].toInt() and 0xff) shl 24) or ((bytes[pos + 1].toInt() and 0xff) shl 16)) or
            (((bytes[pos + 2].toInt() and 0xff) shl 8) or ((bytes[pos + 3].toInt() and 0xff) shl 0))
}

fun getUint8(bytes: ByteArray, pos: Int, bigEndian: Boolean = true): Int {
    return bytes[pos].toInt() and 0xff
}

fun getByteLength(buffer: ByteArray) = buffer.size
