package com.dalsaria.flames.provider.support.bus;

import com.dalsaria.flames.provider.internal.callback.NamedValue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;

public class EventBusTest {

    @Test
    public void deliversOnlyItsTypeAndStopsAfterUnregister() {
        final List<Object> got = new ArrayList<>();
        EventSubscriber<NamedValue> subscriber = EventBus.getInstance().register(NamedValue.class);
        subscriber.observe(Schedulers.trampoline()).subscribe(subscriber.new EventObserver<NamedValue>(1) {
            @Override
            public void onEvent(Object o) {
                got.add(((NamedValue) o).getValue());
            }
        });

        EventBus.getInstance().post("other type");
        EventBus.getInstance().post(new NamedValue("m1"));
        EventBus.getInstance().unregister(NamedValue.class, subscriber);
        EventBus.getInstance().post(new NamedValue("m2"));

        assertEquals(1, got.size());
        assertEquals("m1", got.get(0));
    }
}
