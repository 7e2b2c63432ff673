/*
 * Records who was invited to which group, by whom, and when. createdAt is set at construction, and
 * isExpired measures the current clock against a one-minute window from it. Jackson rebuilds an
 * instance through the private constructor and field visibility, so a stored invitation keeps its
 * original time.
 */
package fr.obdanex.nicogroup.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

/** Invitation d'un joueur dans un groupe, valable une minute après sa création. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE)
public class GroupeInvitation {

    /** Durée de validité d'une invitation. */
    private static final Duration EXPIRATION = Duration.ofMinutes(1);

    private UUID groupeId;
    private UUID playerUuid;
    private String playerName;
    private UUID invitedByUuid;
    private String invitedByName;
    private Instant createdAt;

    /** Pour Jackson. */
    private GroupeInvitation() {}

    public GroupeInvitation(UUID groupeId, UUID playerUuid, String playerName,
                            UUID invitedByUuid, String invitedByName) {
        this.groupeId = groupeId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.invitedByUuid = invitedByUuid;
        this.invitedByName = invitedByName;
        // Set only here, not in the Jackson constructor, so a deserialised invitation keeps the
        // stored instant instead of the read time.
        this.createdAt = Instant.now();
    }

    public UUID getGroupeId() {
        return groupeId;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    /** Moment de création de l'invitation. */
    public Instant getCreatedAt() {
        return createdAt;
    }

    public boolean isExpired() {
        // Strictly after: created at 12:00:00, it still counts as valid at exactly 12:01:00 and
        // expires from the next instant.
        return Instant.now().isAfter(createdAt.plus(EXPIRATION));
    }
}
