/*
 * Declares the asynchronous contract for player groups: creating and deleting a group, changing
 * its members and leader, invitations, group chat and quick membership checks. Every operation
 * returns a CompletableFuture, so callers chain on the result instead of blocking. In
 * GroupeService, a missing group or player is reported as false, an empty Optional or an empty
 * list. createGroupe differs: it fails its future when the leader already has a group.
 */
package fr.obdanex.nicogroup.api;

import fr.obdanex.nicogroup.api.model.Groupe;
import fr.obdanex.nicogroup.api.model.GroupeInvitation;
import fr.obdanex.nicogroup.api.model.GroupeMember;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface GroupeAPI {

    // ─── Groupe ──────────────────────────────────────────────────────────────

    CompletableFuture<Groupe> createGroupe(UUID leaderUuid, String leaderName);

    CompletableFuture<Boolean> deleteGroupe(UUID groupeId);

    CompletableFuture<Optional<Groupe>> getGroupeById(UUID groupeId);

    CompletableFuture<Optional<Groupe>> getGroupeByPlayer(UUID playerUuid);

    // ─── Membres ─────────────────────────────────────────────────────────────

    CompletableFuture<Boolean> addMember(UUID groupeId, UUID playerUuid, String playerName);

    CompletableFuture<Boolean> removeMember(UUID groupeId, UUID playerUuid);

    CompletableFuture<Boolean> transferLeadership(UUID groupeId, UUID newLeaderUuid);

    // ─── Invitations ─────────────────────────────────────────────────────────

    CompletableFuture<Boolean> invitePlayer(UUID groupeId, UUID playerUuid, String playerName,
                                             UUID invitedByUuid, String invitedByName);

    /**
     * Takes only the invitee's UUID because GroupeService keeps at most one pending invitation per
     * player, and the group to join is read from that invitation.
     */
    CompletableFuture<Boolean> acceptInvitation(UUID playerUuid);

    CompletableFuture<Boolean> declineInvitation(UUID playerUuid);

    CompletableFuture<Optional<GroupeInvitation>> getPendingInvitation(UUID playerUuid);

    // ─── Méthodes avancées ────────────────────────────────────────────────────

    CompletableFuture<List<GroupeMember>> getMembers(UUID groupeId);

    /**
     * Unlike getMembers, the implementation puts the leader UUID first and follows it with every
     * member UUID.
     */
    CompletableFuture<List<UUID>> getAllMemberUuids(UUID groupeId);

    // ─── Chat ─────────────────────────────────────────────────────────────────

    CompletableFuture<Boolean> sendChat(UUID groupeId, UUID playerUuid, String playerName, String message);

    // ─── Vérifications rapides ────────────────────────────────────────────────

    CompletableFuture<Boolean> isInGroupe(UUID playerUuid);

    CompletableFuture<Boolean> isLeader(UUID groupeId, UUID playerUuid);

    CompletableFuture<Void> cleanExpiredInvitations();
}
