package ru.zenberen.di

import java.lang.ref.WeakReference
import kotlin.reflect.KClass
import kotlin.reflect.full.isSubclassOf

object DI {
    private val table = HashMap<String, Triple<KClass<*>, String, () -> Any?>>()

    /**
     * Bind class with tag to function; the function is called only once.
     * @param tag tag of object
     * @param function to get related object
     */
    private inline fun <reified T : Any> bind(
            tag: String = "",
            noinline function: () -> T
    ): Triple<KClass<*>, String, () -> Any?>? {
        return bindFactory(T::class, tag, singleCall(function))
    }

    private inline fun <reified T : Any> bindFactory(
            tag: String = "",
            noinline function: () -> T
    ): Triple<KClass<*>, String, () -> Any?>? {
        return bindFactory(T::class, tag, function)
    }

    private inline fun <reified T : Any> bindWeak(
            tag: String = "",
            noinline function: () -> T
    ): Triple<KClass<*>, String, () -> Any?>? {
        return bindFactory(T::class, tag, singleCallWeakResult(function))
    }

    /**
     * Get bind by certain class and tag.
     * @param clazz bind class
     * @param tag tag of object
     * @return bind triple or null if not found
     */
    private fun getEqual(clazz: KClass<*>, tag: String = ""): Triple<KClass<*>, String, () -> Any?>? {
        return table[clazz.qualifiedName + tag]
    }

    // Last bind whose class is a subclass of clazz and whose tag matches
    private fun getSubTypes(clazz: KClass<*>, tag: String = ""): Triple<KClass<*>, String, () -> Any?>? {
        var result: Triple<KClass<*>, String, () -> Any?>? = null
        // HashMap iteration order is not bind order, so when several subclasses match, which one
        // wins is not set by the order of binding.
        table.values.forEach {
            if (it.first.isSubclassOf(clazz) &&
                    it.second == tag) {
                result = it
            }
        }
        return result
    }

    /**
     * Call binded function and return etc typed value
     * @param tag tag of object
     * @throws IllegalArgumentException if no bind is found
     */
    inline fun <reified T : Any> inject(tag: String = ""): T {
        return inject(T::class, tag)
    }

    /**
     * Remove bind by clazz and tag/
     * @param tag tag of object
     * @return removed triple or null if not found
     */
    private inline fun <reified T : Any> remove(tag: String = ""): Triple<KClass<*>, String, () -> Any?>? {
        return remove(T::class, tag)
    }

    /**
     * Bind class with tag to function.
     * @param tag of object
     * @param function to get related object
     */
    fun bindFactory(
            clazz: KClass<*>,
            tag: String = "",
            function: () -> Any?
    ): Triple<KClass<*>, String, () -> Any?>? {
        // The key is the qualified name joined to the tag, so "a.B" with tag "x" is stored as
        // "a.Bx". A second bind with the same key replaces the first, and put returns the replaced
        // triple.
        return table.put(clazz.qualifiedName + tag, Triple(clazz, tag, function))
    }

    /**
     * Get value from bind function by certain class and tag
     * You must use class keyword on Class<*> to use it
     * @param clazz bind class
     * @param tag tag of object
     * @return value from binded function
     * @throws IllegalArgumentException if no bind is found
     */
    fun <T : Any> inject(clazz: KClass<T>, tag: String = ""): T {
        // An exact class-and-tag match is tried first; the subclass scan runs only when that
        // fails.
        val result = getEqual(clazz, tag) ?: getSubTypes(clazz, tag)
        require(result != null) { "No bind for class=$clazz and tag=\"$tag\"" }
        // The cast is unchecked, so a wrong type fails where the caller uses T, not here.
        return result.third.invoke() as T
    }

    /**
     * Remove bind by clazz and tag/
     * @param tag tag of object
     * @return removed triple or null if not found
     */
    fun remove(clazz: KClass<*>, tag: String = ""): Triple<KClass<*>, String, () -> Any?>? {
        return table.remove(clazz.qualifiedName + tag)
    }

    fun <T> singleCall(function: () -> T): () -> T = object : () -> T {
        // lazy runs the function once, even with concurrent callers; if it throws, the next call
        // runs it again.
        val result by lazy(function)
        override fun invoke(): T = result
    }

    fun <T> singleCallWeakResult(function: () -> T): () -> T? = object : () -> T? {
        // Only the WeakReference is cached, so once the value is collected this returns null and
        // the function never runs again.
        val result by lazy { WeakReference(function()) }
        override fun invoke(): T? = result.get()
    }
}
