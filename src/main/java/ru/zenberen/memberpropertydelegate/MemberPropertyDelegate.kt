/*
 * Delegates a property to one shared weak map keyed by owner, then property; reads return
 * defaultValue until setValue stores a value.
 */
package ru.zenberen.memberpropertydelegate

import java.util.WeakHashMap
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class MemberPropertyDelegate<T>(
    private val defaultValue: T
) : ReadWriteProperty<Any?, T> {

    companion object {
        /**
         * Shared by all delegates; weak keys may drop entries once the owner or property is
         * otherwise unreachable.
         */
        private val STORAGE = WeakHashMap<Any?, WeakHashMap<KProperty<*>, Any?>>()
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when {
        !STORAGE.containsKey(thisRef) -> defaultValue
        STORAGE[thisRef]?.containsKey(property) != true -> defaultValue
        else -> STORAGE[thisRef]!![property] as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        if (!STORAGE.containsKey(thisRef)) {
            STORAGE.put(thisRef, WeakHashMap())
        }
        STORAGE[thisRef]!!.put(property, value)
    }
}
