/*
 * Bridges three-argument calls to Rx: each invoke wraps t0, t1 and t2 into a Triple and emits it
 * to the current subscribers of the exposed Observable.
 */
package ru.zenberen.broadcastfunctions

import rx.Observable
import rx.subjects.PublishSubject

class ObservableFunction3<T0, T1, T2> : Function3<T0, T1, T2, Unit> {
    val observable : Observable<Triple<T0, T1, T2>>
        get() = publishSubject

    private val publishSubject = PublishSubject.create<Triple<T0, T1, T2>>()

    override fun invoke(t0: T0, t1: T1, t2: T2) {
        publishSubject.onNext(Triple(t0, t1, t2))
    }
}
