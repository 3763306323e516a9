/*
 * Each call packs both arguments into a Pair, in parameter order, and emits it, so one Observable
 * carries every two-argument call.
 */
package ru.zenberen.broadcastfunctions

import rx.Observable
import rx.subjects.PublishSubject

class ObservableFunction2<T0, T1> : Function2<T0, T1, Unit> {
    val observable : Observable<Pair<T0, T1>>
        get() = publishSubject

    private val publishSubject = PublishSubject.create<Pair<T0, T1>>()

    override fun invoke(t0: T0, t1: T1) {
        publishSubject.onNext(Pair(t0, t1))
    }
}
