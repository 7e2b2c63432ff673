/*
 * Chat message delivered to listeners by GroupeService.sendChat after it checks the sender's
 * group.
 */
package fr.obdanex.nicogroup.api.event;

import java.util.UUID;

public record GroupeChatEvent(UUID groupeUuid, UUID playerUuid, String senderName, String message) {}
