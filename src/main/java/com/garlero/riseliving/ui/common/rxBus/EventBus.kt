package com.garlero.riseliving.ui.common.rxBus

import io.reactivex.subjects.PublishSubject

class EventBus {
    companion object {
        val events: PublishSubject<Event> = PublishSubject.create()

        fun passEvent(event: Event) = events.onNext(event)
    }
}
