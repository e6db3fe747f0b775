// Stand-in for Forge's event bus: calls the listeners registered on it for each posted event.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class IEventBus {
    private record Listener(Class<?> type, Consumer<Event> call) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Registers the static @SubscribeEvent methods of a class, or the instance ones of an object. */
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != statics
                    || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            Object owner = statics ? null : target;
            listeners.add(new Listener(method.getParameterTypes()[0], event -> {
                try {
                    method.invoke(owner, event);
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException(failure.getCause() == null ? failure : failure.getCause());
                }
            }));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
        listeners.add(new Listener(type, event -> listener.accept((T) event)));
    }

    /** Returns true when a listener canceled the event. */
    public boolean post(Event event) {
        // All matching listeners run in registration order, even after a cancel, unlike Forge's
        // priorities and skipping of canceled events.
        for (Listener listener : listeners) if (listener.type.isInstance(event)) listener.call.accept(event);
        return event.isCanceled();
    }
}
