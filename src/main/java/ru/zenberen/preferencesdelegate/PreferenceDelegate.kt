/*
 * Backs Kotlin properties with SharedPreferences, keying each value by the property's name. On
 * first get or set, initDelegate reads the property's declared type and picks one inner adapter,
 * for String, string set, Boolean, Float, Int or Long. The adapter reads the value, writes it and
 * supplies a type default; any other type throws. When the key is absent, reads return the
 * constructor default, or otherwise the fallback. Writes go through one cached editor, which is
 * committed or applied as the owner's isCommitImmediate says, and assigning null removes the key.
 */
package ru.zenberen.preferencesdelegate

import android.content.SharedPreferences
import kotlin.reflect.KProperty
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.jvm.jvmErasure

/**
 * Fields are filled lazily, because the owner and the property only arrive through getValue and
 * setValue.
 */
class PreferenceDelegate<T> {

    constructor()

    constructor(defValue: T) : this() { this.defValue = defValue }

    private interface Delegate<out T> {
        fun def(): T
        fun get(): T
        fun set(value: Any): SharedPreferences.Editor
    }

    /**
     * These lateinit fields are unset until initDelegate runs, and reading them earlier throws.
     */
    private lateinit var preferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var name: String
    private var isNullable: Boolean = false
    private var delegate: Delegate<*>? = null
    private var defValue: T? = null

    private fun initDelegate(thisRef: PreferencesInterface, property: KProperty<*>) {
        // Only the first call initialises, and later calls reuse the cached preferences, editor
        // and adapter, even with a different thisRef.
        if (delegate != null) return
        preferences = thisRef.sharedPreferences
        editor = preferences.edit()
        name = property.name
        isNullable = property.returnType.isMarkedNullable
        val kclass = property.returnType.jvmErasure
        // The first matching branch wins; for example, a property declared Set<String> erases to
        // Set and gets DelegateStringSet.
        delegate = when {
            kclass.isSubclassOf(String::class) -> DelegateString()
            kclass.isSubclassOf(Set::class) -> DelegateStringSet()
            kclass.isSubclassOf(Boolean::class) -> DelegateBoolean()
            kclass.isSubclassOf(Float::class) -> DelegateFloat()
            kclass.isSubclassOf(Int::class) -> DelegateInt()
            kclass.isSubclassOf(Long::class) -> DelegateLong()
            else -> throw IllegalArgumentException("Unknown parameter type ${property.returnType} - $kclass")
        }
    }

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: PreferencesInterface, property: KProperty<*>): T {
        initDelegate(thisRef, property)
        // A nullable property falls back to null. A String? with nothing stored reads null, while
        // a String reads "".
        val def: () -> T = { if (isNullable) null as T else delegate!!.def() as T }
        return when {
            // The fallback also applies when the constructor default is null.
            !preferences.contains(name) -> defValue ?: def()
            else -> delegate!!.get() as? T ?: def()
        }
    }

    operator fun setValue(thisRef: PreferencesInterface, property: KProperty<*>, value: T) {
        initDelegate(thisRef, property)
        // A null value removes the key instead of storing it.
        if (value == null) editor.remove(name) else delegate!!.set(value)
        if (thisRef.isCommitImmediate()) editor.commit() else editor.apply()
    }

    @Suppress("ClassName")
    private inner class DelegateString() : Delegate<String?> {
        override fun def(): String = ""
        override fun get(): String? = preferences.getString(name, null)
        override fun set(value: Any): SharedPreferences.Editor = editor.putString(name, value as String)
    }

    @Suppress("ClassName", "UNCHECKED_CAST")
    private inner class DelegateStringSet() : Delegate<Set<String>?> {
        override fun def(): Set<String> = setOf()
        /**
         * When the key is absent this returns the empty set, never null.
         */
        override fun get(): Set<String>? = preferences.getStringSet(name, setOf())
        override fun set(value: Any): SharedPreferences.Editor = editor.putStringSet(name, value as Set<String>)
    }

    @Suppress("ClassName")
    private inner class DelegateBoolean() : Delegate<Boolean> {
        override fun def(): Boolean = false
        /**
         * The primitive adapters never return null, so a stored zero or false is returned as a
         * real value.
         */
        override fun get(): Boolean = preferences.getBoolean(name, false)
        override fun set(value: Any): SharedPreferences.Editor = editor.putBoolean(name, value as Boolean)
    }

    @Suppress("ClassName")
    private inner class DelegateFloat() : Delegate<Float> {
        override fun def(): Float = 0f
        override fun get(): Float = preferences.getFloat(name, 0f)
        override fun set(value: Any): SharedPreferences.Editor = editor.putFloat(name, value as Float)
    }

    @Suppress("ClassName")
    private inner class DelegateInt() : Delegate<Int> {
        override fun def(): Int = 0
        override fun get(): Int = preferences.getInt(name, 0)
        override fun set(value: Any): SharedPreferences.Editor = editor.putInt(name, value as Int)
    }

    @Suppress("ClassName")
    private inner class DelegateLong() : Delegate<Long> {
        override fun def(): Long = 0L
        override fun get(): Long = preferences.getLong(name, 0L)
        override fun set(value: Any): SharedPreferences.Editor = editor.putLong(name, value as Long)
    }
}
