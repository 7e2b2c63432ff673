/*
 * Static, process-wide registry of chat listeners. fireChat calls each listener in registration
 * order on the caller's thread, and an exception from one stops the rest. The copy-on-write list
 * lets listeners register while an event is being delivered.
 */
package fr.obdanex.nicogroup.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class GroupeEventBus {

    private static final List<Consumer<GroupeChatEvent>> CHAT_LISTENERS = new CopyOnWriteArrayList<>();

    private GroupeEventBus() {}

    public static void registerChatListener(Consumer<GroupeChatEvent> listener) {
        CHAT_LISTENERS.add(listener);
    }

    public static void fireChat(GroupeChatEvent event) {
        CHAT_LISTENERS.forEach(l -> l.accept(event));
    }
}
