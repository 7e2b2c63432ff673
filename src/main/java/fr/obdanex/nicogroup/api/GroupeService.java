/*
 * Implements the group API as a process-wide singleton on top of a GroupeStorage picked at init
 * from the config, backed either by Redis or by memory. Groups are loaded from storage, changed in
 * place and saved back whole. A separate player-to-group binding answers who belongs where, so
 * every membership change updates both and keeps them in step. The leader is held apart from the
 * members list, so code that needs every player adds the leader explicitly. Invitations never
 * reach the storage; they live in a map inside this instance. init must run once before
 * getInstance, and close shuts the storage down.
 */
package fr.obdanex.nicogroup.api;

import fr.obdanex.nicogroup.api.config.GroupeAPIConfig;
import fr.obdanex.nicogroup.api.event.GroupeChatEvent;
import fr.obdanex.nicogroup.api.event.GroupeEventBus;
import fr.obdanex.nicogroup.api.model.Groupe;
import fr.obdanex.nicogroup.api.model.GroupeInvitation;
import fr.obdanex.nicogroup.api.model.GroupeMember;
import fr.obdanex.nicogroup.api.storage.GroupeStorage;
import fr.obdanex.nicogroup.api.storage.InMemoryGroupeStorage;
import fr.obdanex.nicogroup.api.storage.RedisGroupeStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class GroupeService implements GroupeAPI, AutoCloseable {

    /**
     * Set once by init; getInstance throws until then, and a second init throws.
     */
    private static GroupeService INSTANCE;

    private final GroupeStorage storage;

    // ─── Initialisation ───────────────────────────────────────────────────────

    public static void init(GroupeAPIConfig config) {
        if (INSTANCE != null) throw new IllegalStateException("GroupeService already initialized");

        // The switch has no default branch, so a new StorageType constant fails compilation here
        // until it is handled.
        GroupeStorage storage = switch (config.storageType()) {
            case REDIS -> {
                if (config.redisConfig() == null) throw new IllegalArgumentException("Redis config is required");
                yield new RedisGroupeStorage(config.redisConfig());
            }
            case MEMORY -> new InMemoryGroupeStorage();
        };

        INSTANCE = new GroupeService(storage);
    }

    public static GroupeService getInstance() {
        if (INSTANCE == null) throw new IllegalStateException("GroupeService not initialized");
        return INSTANCE;
    }

    private GroupeService(GroupeStorage storage) {
        this.storage = storage;
    }

    // ─── Groupe ───────────────────────────────────────────────────────────────

    @Override
    public CompletableFuture<Groupe> createGroupe(UUID leaderUuid, String leaderName) {
        // A leader who already has a binding fails the future with IllegalStateException, whereas
        // addMember answers false. The group is saved before the leader is bound, so a failed save
        // leaves the leader unbound.
        return isInGroupe(leaderUuid).thenCompose(inGroup -> {
            if (inGroup) {
                return CompletableFuture.failedFuture(new IllegalStateException("Le joueur est déjà dans un groupe"));
            }
            Groupe groupe = new Groupe(UUID.randomUUID(), leaderUuid, leaderName);
            return storage.saveGroupe(groupe)
                    .thenCompose(v -> storage.bindPlayer(leaderUuid, groupe.getId()))
                    .thenApply(v -> groupe);
        });
    }

    @Override
    public CompletableFuture<Boolean> deleteGroupe(UUID groupeId) {
        return storage.getGroupe(groupeId).thenCompose(opt -> {
            if (opt.isEmpty()) return CompletableFuture.completedFuture(false);
            Groupe groupe = opt.get();
            // The leader and every member are unbound first, and the group record is deleted only
            // after all unbinds complete; if any unbind fails, allOf fails and the group stays
            // stored.
            List<CompletableFuture<Void>> unbinds = new ArrayList<>();
            unbinds.add(storage.unbindPlayer(groupe.getLeaderUuid()));
            groupe.getMembers().forEach(m -> unbinds.add(storage.unbindPlayer(m.getPlayerUuid())));
            return CompletableFuture.allOf(unbinds.toArray(new CompletableFuture[0]))
                    .thenCompose(v -> storage.deleteGroupe(groupeId))
                    .thenApply(v -> true);
        });
    }

    @Override
    public CompletableFuture<Optional<Groupe>> getGroupeById(UUID groupeId) {
        return storage.getGroupe(groupeId);
    }

    @Override
    public CompletableFuture<Optional<Groupe>> getGroupeByPlayer(UUID playerUuid) {
        return storage.getGroupeIdByPlayer(playerUuid).thenCompose(optGroupeId -> {
            if (optGroupeId.isEmpty()) return CompletableFuture.completedFuture(Optional.empty());
            return storage.getGroupe(optGroupeId.get());
        });
    }

    // ─── Membres ──────────────────────────────────────────────────────────────

    @Override
    public CompletableFuture<Boolean> addMember(UUID groupeId, UUID playerUuid, String playerName) {
        // Joining is refused with false both for a player bound to any group and for an unknown
        // group.
        return isInGroupe(playerUuid).thenCompose(inGroup -> {
            if (inGroup) return CompletableFuture.completedFuture(false);
            return storage.getGroupe(groupeId).thenCompose(opt -> {
                if (opt.isEmpty()) return CompletableFuture.completedFuture(false);
                Groupe groupe = opt.get();
                groupe.getMembers().add(new GroupeMember(groupeId, playerUuid, playerName));
                return storage.saveGroupe(groupe)
                        .thenCompose(v -> storage.bindPlayer(playerUuid, groupeId))
                        .thenApply(v -> true);
            });
        });
    }

    @Override
    public CompletableFuture<Boolean> removeMember(UUID groupeId, UUID playerUuid) {
        return storage.getGroupe(groupeId).thenCompose(opt -> {
            if (opt.isEmpty()) return CompletableFuture.completedFuture(false);
            Groupe groupe = opt.get();
            // A UUID missing from the list changes nothing here, yet that player's binding is
            // still cleared and the group is saved.
            groupe.getMembers().removeIf(m -> m.getPlayerUuid().equals(playerUuid));
            return storage.unbindPlayer(playerUuid).thenCompose(v -> {
                // When getMemberCount reports one or fewer after the removal, the group is deleted
                // through deleteGroupe, which also unbinds whoever remains; otherwise the smaller
                // group is saved.
                if (groupe.getMemberCount() <= 1) {
                    // Dernier joueur du groupe = le leader seul, on supprime tout
                    return deleteGroupe(groupeId);
                }
                return storage.saveGroupe(groupe).thenApply(x -> true);
            });
        });
    }

    @Override
    public CompletableFuture<Boolean> transferLeadership(UUID groupeId, UUID newLeaderUuid) {
        return storage.getGroupe(groupeId).thenCompose(opt -> {
            if (opt.isEmpty()) return CompletableFuture.completedFuture(false);
            Groupe groupe = opt.get();
            // The new leader must be found in the members list; anyone else gives false and
            // nothing is saved.
            GroupeMember newLeader = groupe.getMembers().stream()
                    .filter(m -> m.getPlayerUuid().equals(newLeaderUuid))
                    .findFirst().orElse(null);
            if (newLeader == null) return CompletableFuture.completedFuture(false);

            // Ancien leader → membre
            UUID oldLeaderUuid = groupe.getLeaderUuid();
            String oldLeaderName = groupe.getLeaderName();
            groupe.setLeaderUuid(newLeaderUuid);
            groupe.setLeaderName(newLeader.getPlayerName());
            // Swaps roles: the promoted entry leaves the list and the old leader is appended as a
            // new GroupeMember, so the count is unchanged. Bindings need no update because both
            // players stay in the same group.
            groupe.getMembers().remove(newLeader);
            groupe.getMembers().add(new GroupeMember(groupeId, oldLeaderUuid, oldLeaderName));

            return storage.saveGroupe(groupe).thenApply(v -> true);
        });
    }

    // ─── Invitations (stockées en mémoire) ────────────────────────────────────

    private final Map<UUID, GroupeInvitation> invitations = new HashMap<>();

    @Override
    public CompletableFuture<Boolean> invitePlayer(UUID groupeId, UUID playerUuid, String playerName,
                                                    UUID invitedByUuid, String invitedByName) {
        // Only the invitee's status is checked; the group id and inviter are stored as given.
        return isInGroupe(playerUuid).thenApply(inGroup -> {
            if (inGroup) return false;
            invitations.put(playerUuid, new GroupeInvitation(groupeId, playerUuid, playerName,
                    invitedByUuid, invitedByName));
            return true;
        });
    }

    @Override
    public CompletableFuture<Boolean> acceptInvitation(UUID playerUuid) {
        // A missing or expired invitation is evicted and answers false. On success the invitation
        // is removed only if addMember returns true; otherwise it stays until it expires or is
        // declined.
        GroupeInvitation invitation = invitations.get(playerUuid);
        if (invitation == null || invitation.isExpired()) {
            invitations.remove(playerUuid);
            return CompletableFuture.completedFuture(false);
        }
        return addMember(invitation.getGroupeId(), playerUuid, invitation.getPlayerName())
                .thenApply(added -> {
                    if (added) invitations.remove(playerUuid);
                    return added;
                });
    }

    @Override
    public CompletableFuture<Boolean> declineInvitation(UUID playerUuid) {
        // True only if an entry existed, whether expired or not.
        return CompletableFuture.completedFuture(invitations.remove(playerUuid) != null);
    }

    @Override
    public CompletableFuture<Optional<GroupeInvitation>> getPendingInvitation(UUID playerUuid) {
        GroupeInvitation inv = invitations.get(playerUuid);
        // Reading an expired invitation also evicts it.
        if (inv == null || inv.isExpired()) {
            invitations.remove(playerUuid);
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return CompletableFuture.completedFuture(Optional.of(inv));
    }

    // ─── Membres & nettoyage des invitations ──────────────────────────────────

    @Override
    public CompletableFuture<List<GroupeMember>> getMembers(UUID groupeId) {
        // An unknown group gives an immutable empty list.
        return storage.getGroupe(groupeId).thenApply(opt -> opt.map(Groupe::getMembers).orElse(List.of()));
    }

    @Override
    public CompletableFuture<List<UUID>> getAllMemberUuids(UUID groupeId) {
        // Example: leader L with members A and B gives [L, A, B].
        return storage.getGroupe(groupeId).thenApply(opt -> opt.map(g -> {
            List<UUID> uuids = new ArrayList<>();
            uuids.add(g.getLeaderUuid());
            g.getMembers().forEach(m -> uuids.add(m.getPlayerUuid()));
            return uuids;
        }).orElse(List.of()));
    }

    @Override
    public CompletableFuture<Void> cleanExpiredInvitations() {
        // Removing through the values view deletes the matching map entries.
        invitations.values().removeIf(GroupeInvitation::isExpired);
        return CompletableFuture.completedFuture(null);
    }

    // ─── Chat ─────────────────────────────────────────────────────────────────

    @Override
    public CompletableFuture<Boolean> sendChat(UUID groupeId, UUID playerUuid, String playerName, String message) {
        // The sender must be bound to exactly this group id, or nothing is fired. Listeners run
        // inside this callback, before the future completes with true.
        return storage.getGroupeIdByPlayer(playerUuid).thenApply(optGroupeId -> {
            if (optGroupeId.isEmpty() || !optGroupeId.get().equals(groupeId)) return false;
            GroupeEventBus.fireChat(new GroupeChatEvent(groupeId, playerUuid, playerName, message));
            return true;
        });
    }

    // ─── Vérifications ────────────────────────────────────────────────────────

    @Override
    public CompletableFuture<Boolean> isInGroupe(UUID playerUuid) {
        // Judged by the player binding alone; the group itself is not read.
        return storage.getGroupeIdByPlayer(playerUuid).thenApply(Optional::isPresent);
    }

    @Override
    public CompletableFuture<Boolean> isLeader(UUID groupeId, UUID playerUuid) {
        // An unknown group gives false.
        return storage.getGroupe(groupeId).thenApply(opt -> opt.map(g -> g.isLeader(playerUuid)).orElse(false));
    }

    @Override
    public void close() {
        // INSTANCE still points at this service afterwards, so init cannot be called again.
        storage.shutdown();
    }
}
