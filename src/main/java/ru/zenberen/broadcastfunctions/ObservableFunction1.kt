/*
 * Each call pushes its argument into a PublishSubject, so subscribers attached before the call
 * receive that value.
 */
package ru.zenberen.broadcastfunctions

import rx.Observable
import rx.subjects.PublishSubject

class ObservableFunction1<T0> : Function1<T0, Unit> {
    val observable : Observable<T0>
        get() = publishSubject

    private val publishSubject = PublishSubject.create<T0>()

    override fun invoke(t0: T0) {
        publishSubject.onNext(t0)
    }
}
