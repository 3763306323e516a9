/*
 * Five-argument calls are emitted as NTuple5 events on a PublishSubject. Because the class is a
 * Function5 returning Unit, an instance can be joined with broadcast to other five-argument Unit
 * functions.
 */
package ru.zenberen.broadcastfunctions

import ru.zenberen.multidata.NTuple5
import rx.Observable
import rx.subjects.PublishSubject

class ObservableFunction5<T0, T1, T2, T3, T4> : Function5<T0, T1, T2, T3, T4, Unit> {
    val observable : Observable<NTuple5<T0, T1, T2, T3, T4>>
        get() = publishSubject

    private val publishSubject = PublishSubject.create<NTuple5<T0, T1, T2, T3, T4>>()

    override fun invoke(t0: T0, t1: T1, t2: T2, t3: T3, t4: T4) {
        publishSubject.onNext(NTuple5(t0, t1, t2, t3, t4))
    }
}
