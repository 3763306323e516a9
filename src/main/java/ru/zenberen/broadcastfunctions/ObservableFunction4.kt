/*
 * Four-argument calls become NTuple4 events built from the arguments in parameter order and
 * emitted on a PublishSubject, which the observable property hands out for subscribing.
 */
package ru.zenberen.broadcastfunctions

import ru.zenberen.multidata.NTuple4
import rx.Observable
import rx.subjects.PublishSubject

class ObservableFunction4<T0, T1, T2, T3> : Function4<T0, T1, T2, T3, Unit> {
    val observable : Observable<NTuple4<T0, T1, T2, T3>>
        get() = publishSubject

    private val publishSubject = PublishSubject.create<NTuple4<T0, T1, T2, T3>>()

    override fun invoke(t0: T0, t1: T1, t2: T2, t3: T3) {
        publishSubject.onNext(NTuple4(t0, t1, t2, t3))
    }
}
