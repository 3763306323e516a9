/*
 * Holds no values; as a plain class, instances compare by identity.
 */
package ru.zenberen.multidata

class NTuple0
