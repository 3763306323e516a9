/*
 * Turns calls of a no-argument function into emissions on a PublishSubject, which subscribers
 * reach through the Observable-typed property.
 */
package ru.zenberen.broadcastfunctions

import rx.Observable
import rx.subjects.PublishSubject

class ObservableFunction : Function0<Unit> {
    val observable : Observable<Any?>
        get() = publishSubject

    private val publishSubject = PublishSubject.create<Any?>()

    // Each call emits a null event
    override fun invoke() {
        publishSubject.onNext(null)
    }
}
