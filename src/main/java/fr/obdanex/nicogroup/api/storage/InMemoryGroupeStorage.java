/*
 * Keeps groups, player-to-group links and pending invitations in three concurrent maps keyed by
 * UUID, and returns already-completed futures so callers use the same async API as any other
 * store. Invitations are keyed by the invited player, so each player holds at most one and a new
 * one replaces the old. Deleting a group also drops every player link that points to it, so no
 * link is left to a missing group.
 */
package fr.obdanex.nicogroup.api.storage;

import fr.obdanex.nicogroup.api.model.Groupe;
import fr.obdanex.nicogroup.api.model.GroupeInvitation;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** Implémentation en mémoire. */
public class InMemoryGroupeStorage implements GroupeStorage {

    /**
     * ConcurrentHashMap accepts no null keys or values, so a group with a null id, or a null
     * player or group UUID, makes the call throw NullPointerException instead of returning a
     * failed future.
     */
    private final Map<UUID, Groupe> groupes = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> playerToGroupe = new ConcurrentHashMap<>();
    private final Map<UUID, GroupeInvitation> invitations = new ConcurrentHashMap<>();

    @Override
    public CompletableFuture<Void> saveGroupe(Groupe groupe) {
        groupes.put(groupe.getId(), groupe);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Optional<Groupe>> getGroupe(UUID id) {
        return CompletableFuture.completedFuture(Optional.ofNullable(groupes.get(id)));
    }

    @Override
    public CompletableFuture<Void> deleteGroupe(UUID id) {
        groupes.remove(id);
        // Scans every link, so the cost grows with the number of bound players; with links A→G1,
        // B→G1 and C→G2, deleting G1 leaves only C→G2.
        playerToGroupe.entrySet().removeIf(e -> e.getValue().equals(id));
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Optional<UUID>> getGroupeIdByPlayer(UUID playerUuid) {
        return CompletableFuture.completedFuture(Optional.ofNullable(playerToGroupe.get(playerUuid)));
    }

    @Override
    public CompletableFuture<Void> bindPlayer(UUID playerUuid, UUID groupeId) {
        // put overwrites any earlier group for this player, which is how one player stays in one
        // group.
        playerToGroupe.put(playerUuid, groupeId);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> unbindPlayer(UUID playerUuid) {
        playerToGroupe.remove(playerUuid);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Optional<GroupeInvitation>> getInvitation(UUID playerUuid) {
        return CompletableFuture.completedFuture(Optional.ofNullable(invitations.get(playerUuid)));
    }

    @Override
    public CompletableFuture<Void> saveInvitation(GroupeInvitation invitation) {
        invitations.put(invitation.getPlayerUuid(), invitation);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> deleteInvitation(UUID playerUuid) {
        invitations.remove(playerUuid);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Nothing is held open, so shutdown only empties the maps; any data stored before is gone
     * afterwards.
     */
    @Override
    public void shutdown() {
        groupes.clear();
        playerToGroupe.clear();
        invitations.clear();
    }
}
