/*
 * Tests DI with a Base class and its Impl subclass. After each test it removes both the untagged
 * Impl binding and the one tagged "t", so no binding carries into the next test.
 */
package ru.zenberen.di

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test

class DITest {
    open class Base
    class Impl : Base()

    @After
    fun tearDown() {
        DI.remove(Impl::class)
        DI.remove(Impl::class, "t")
    }

    @Test
    fun singleCallBindGivesOneInstanceAndSubclassLookupFindsIt() {
        var calls = 0
        // singleCall must run the factory only once: the second injection, asked for through Base,
        // returns the same object, and calls stays 1.
        DI.bindFactory(Impl::class, "", DI.singleCall { calls++; Impl() })
        val a: Impl = DI.inject(Impl::class)
        val b: Base = DI.inject(Base::class)
        assertSame(a, b)
        assertEquals(1, calls)
    }

    @Test
    fun tagsKeepBindsApartAndMissingBindThrows() {
        DI.bindFactory(Impl::class, "t") { Impl() }
        assertNotNull(DI.inject<Impl>(Impl::class, "t"))
        try {
            // A binding tagged "t" is not found without its tag, and this must throw
            // IllegalArgumentException.
            DI.inject<Impl>(Impl::class)
            throw AssertionError("no bind without tag")
        } catch (expected: IllegalArgumentException) {
        }
    }
}
