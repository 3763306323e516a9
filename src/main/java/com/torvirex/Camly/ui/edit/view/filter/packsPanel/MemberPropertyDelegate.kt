/*
 * Gives a property delegate that stores each owner's values in one shared map, keyed first by
 * owner and then by property, and returns the default until a value is set.
 */
package com.torvirex.Camly.ui.edit.view.filter.packsPanel

import java.util.WeakHashMap
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class MemberPropertyDelegate<T>(private val defaultValue: T) : ReadWriteProperty<Any?, T> {
    companion object {
        private val storage = WeakHashMap<Any?, WeakHashMap<KProperty<*>, Any?>>()
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!storage.containsKey(thisRef)) return defaultValue
        // A stored null still counts as set, so containsKey makes this return null rather than the
        // default.
        if (storage[thisRef]?.containsKey(property) ?: false) return storage[thisRef]!![property] as T
        return defaultValue
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        if (!storage.containsKey(thisRef)) storage[thisRef] = WeakHashMap()
        storage[thisRef]!![property] = value
    }
}
