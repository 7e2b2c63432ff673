/*
 * Holds one non-leader player of a group: the group id, player UUID and name. It is serialised
 * field by field for Jackson, which uses the private no-arg constructor. groupeId has no getter
 * and is carried only through those fields.
 */
package fr.obdanex.nicogroup.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.UUID;

/** Membre d'un groupe (hors leader). */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE)
public class GroupeMember {

    private UUID groupeId;
    private UUID playerUuid;
    private String playerName;

    /** Pour Jackson. */
    private GroupeMember() {}

    public GroupeMember(UUID groupeId, UUID playerUuid, String playerName) {
        this.groupeId = groupeId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }
}
