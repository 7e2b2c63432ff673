/*
 * Exercises the group service end to end on in-memory storage, and the in-memory storage class on
 * its own. One service is initialised for the whole class and shared by all tests. Each test
 * instance draws fresh UUIDs for leader, bob and carol, so tests share the store but never the
 * players. Helpers build a group led by leader, extract member UUIDs, create and fetch an
 * invitation, and backdate an invitation through reflection to force expiry.
 */
package fr.obdanex.nicogroup.api;

import fr.obdanex.nicogroup.api.config.GroupeAPIConfig;
import fr.obdanex.nicogroup.api.config.GroupeAPIConfig.StorageType;
import fr.obdanex.nicogroup.api.event.GroupeChatEvent;
import fr.obdanex.nicogroup.api.event.GroupeEventBus;
import fr.obdanex.nicogroup.api.model.Groupe;
import fr.obdanex.nicogroup.api.model.GroupeInvitation;
import fr.obdanex.nicogroup.api.model.GroupeMember;
import fr.obdanex.nicogroup.api.storage.InMemoryGroupeStorage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** Groupes, membres, lead, invitations et chat, par GroupeService démarré en mémoire. */
class GroupeServiceTest {

    private static GroupeService service;

    /**
     * JUnit makes a new instance per test method by default, so these UUIDs differ in every test
     * and groups left by earlier tests never collide.
     */
    private final UUID leader = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();
    private final UUID carol = UUID.randomUUID();

    @BeforeAll
    static void demarrer() {
        GroupeService.init(new GroupeAPIConfig(StorageType.MEMORY, null));
        service = GroupeService.getInstance();
    }

    @Test
    void creerGroupe() {
        Groupe groupe = service.createGroupe(leader, "Alice").join();
        assertEquals(groupe.getId(), service.getGroupeByPlayer(leader).join().orElseThrow().getId());

        // join wraps the failure in a CompletionException; its cause is the IllegalStateException
        // for a player who already has a group.
        CompletionException refus = assertThrows(CompletionException.class,
                () -> service.createGroupe(leader, "Alice").join());
        assertInstanceOf(IllegalStateException.class, refus.getCause());
    }

    @Test
    void trouverGroupeEtVerifierJoueur() {
        UUID id = creerAvec();
        assertTrue(service.getGroupeById(id).join().isPresent());
        assertTrue(service.isInGroupe(leader).join());
        assertTrue(service.isLeader(id, leader).join());

        assertTrue(service.getGroupeById(UUID.randomUUID()).join().isEmpty());
        assertTrue(service.getGroupeByPlayer(bob).join().isEmpty());
        assertFalse(service.isInGroupe(bob).join());
        assertFalse(service.isLeader(id, bob).join());
    }

    @Test
    void ajouterEtRetirerMembres() {
        UUID id = creerAvec();
        assertTrue(service.addMember(id, bob, "Bob").join());
        assertTrue(service.addMember(id, carol, "Carol").join());
        // Adding the same player twice, or adding to an unknown group, returns false rather than
        // failing.
        assertFalse(service.addMember(id, bob, "Bob").join());
        assertFalse(service.addMember(UUID.randomUUID(), UUID.randomUUID(), "Dave").join());

        assertTrue(service.removeMember(id, bob).join());
        assertFalse(service.isInGroupe(bob).join());
        // Réduit à son leader, le groupe disparaît et plus personne n'y est lié
        assertTrue(service.removeMember(id, carol).join());
        assertTrue(service.getGroupeById(id).join().isEmpty());
        assertFalse(service.isInGroupe(leader).join());
        // Once the group is gone, removing carol again reports false.
        assertFalse(service.removeMember(id, carol).join());
    }

    @Test
    void transfererLeadership() {
        UUID id = creerAvec(bob);
        // carol is not in the group, so the transfer is refused and leadership is unchanged.
        assertFalse(service.transferLeadership(id, carol).join());
        assertTrue(service.transferLeadership(id, bob).join());

        Groupe groupe = service.getGroupeById(id).join().orElseThrow();
        assertTrue(groupe.isLeader(bob));
        assertEquals("Bob", groupe.getLeaderName());
        // The former leader becomes an ordinary member and bob leaves the member list, so only
        // leader remains there.
        assertEquals(List.of(leader), uuids(groupe.getMembers()));
    }

    @Test
    void supprimerGroupe() {
        UUID id = creerAvec(bob);
        assertTrue(service.deleteGroupe(id).join());
        assertTrue(service.getGroupeById(id).join().isEmpty());
        assertFalse(service.isInGroupe(leader).join());
        assertFalse(service.isInGroupe(bob).join());
        assertFalse(service.deleteGroupe(id).join());
    }

    @Test
    void inviterAccepterRefuser() {
        UUID id = creerAvec();
        // The leader is already in the group, so inviting himself is refused.
        assertFalse(service.invitePlayer(id, leader, "Alice", leader, "Alice").join());
        assertEquals(id, inviter(id, bob).getGroupeId());
        assertTrue(service.acceptInvitation(bob).join());
        assertEquals(Optional.of(id), service.getGroupeByPlayer(bob).join().map(Groupe::getId));
        // Accepting consumes the invitation.
        assertTrue(service.getPendingInvitation(bob).join().isEmpty());

        inviter(id, carol);
        assertTrue(service.declineInvitation(carol).join());
        // After a decline there is no invitation left, so accept returns false and carol stays
        // outside.
        assertFalse(service.acceptInvitation(carol).join());
    }

    @Test
    void invitationExpiree() throws ReflectiveOperationException {
        UUID id = creerAvec();
        UUID dave = UUID.randomUUID();
        // EPOCH lies far beyond the one-minute window, so these invitations count as expired
        // without waiting.
        dater(inviter(id, bob), Instant.EPOCH);
        dater(inviter(id, carol), Instant.EPOCH);
        GroupeInvitation pourDave = inviter(id, dave);
        dater(pourDave, Instant.EPOCH);

        // An expired invitation reads as absent even before any cleanup.
        assertTrue(service.getPendingInvitation(bob).join().isEmpty());
        assertFalse(service.acceptInvitation(carol).join());
        assertFalse(service.isInGroupe(carol).join());

        // Runs while dave's invitation is still backdated, so it counts as expired at cleanup
        // time.
        service.cleanExpiredInvitations().join();
        dater(pourDave, Instant.now()); // redevenue valide : seul le nettoyage a pu l'écarter
        assertTrue(service.getPendingInvitation(dave).join().isEmpty());
    }

    @Test
    void listerJoueurs() {
        UUID id = creerAvec(bob, carol);
        // Members come back in insertion order, and getAllMemberUuids puts the leader first.
        assertEquals(List.of(bob, carol), uuids(service.getMembers(id).join()));
        assertEquals(List.of(leader, bob, carol), service.getAllMemberUuids(id).join());
        assertTrue(service.getMembers(UUID.randomUUID()).join().isEmpty());
        assertTrue(service.getAllMemberUuids(UUID.randomUUID()).join().isEmpty());
    }

    @Test
    void envoyerChat() {
        List<GroupeChatEvent> recus = new CopyOnWriteArrayList<>();
        // Registered on the global bus and never removed; a thread-safe list also sees events
        // added from another thread.
        GroupeEventBus.registerChatListener(recus::add);
        UUID id = creerAvec();
        // bob now leads his own group, so he is not a member of id and his message below must be
        // refused.
        service.createGroupe(bob, "Bob").join();

        assertTrue(service.sendChat(id, leader, "Alice", "Salut").join());
        assertFalse(service.sendChat(id, bob, "Bob", "Intrus").join());
        // Only the leader's message may appear; the refused one must produce no event.
        assertEquals(List.of(new GroupeChatEvent(id, leader, "Alice", "Salut")), recus);
    }

    @Test
    void stockageEnMemoire() {
        // A separate storage instance, independent of the one behind the service.
        InMemoryGroupeStorage stockage = new InMemoryGroupeStorage();
        UUID id = UUID.randomUUID();
        UUID autreId = UUID.randomUUID();
        stockage.saveGroupe(new Groupe(id, leader, "Alice")).join();
        stockage.bindPlayer(leader, id).join();
        // bob is bound to a group id that was never saved, to check that deleting another group
        // leaves him bound.
        stockage.bindPlayer(bob, autreId).join();
        stockage.saveInvitation(new GroupeInvitation(id, carol, "Carol", leader, "Alice")).join();
        assertEquals(id, stockage.getInvitation(carol).join().orElseThrow().getGroupeId());
        stockage.deleteInvitation(carol).join();
        assertTrue(stockage.getInvitation(carol).join().isEmpty());

        // Supprimer un groupe délie ses joueurs, pas ceux des autres
        stockage.deleteGroupe(id).join();
        assertTrue(stockage.getGroupe(id).join().isEmpty());
        assertTrue(stockage.getGroupeIdByPlayer(leader).join().isEmpty());
        assertEquals(Optional.of(autreId), stockage.getGroupeIdByPlayer(bob).join());

        // After shutdown even bob's binding, to an unrelated group, is expected to be gone.
        stockage.shutdown();
        assertTrue(stockage.getGroupeIdByPlayer(bob).join().isEmpty());
    }

    // ─── Outils ───────────────────────────────────────────────────────────────

    /** Groupe mené par {@code leader}, avec ces membres. */
    private UUID creerAvec(UUID... membres) {
        // Calling this twice in one test would fail, since createGroupe refuses a leader who
        // already has a group.
        UUID id = service.createGroupe(leader, "Alice").join().getId();
        for (UUID membre : membres) {
            // Names are chosen by reference: any UUID other than bob is named "Carol".
            assertTrue(service.addMember(id, membre, membre == bob ? "Bob" : "Carol").join());
        }
        return id;
    }

    private static List<UUID> uuids(List<GroupeMember> membres) {
        // toList yields an unmodifiable list, compared element by element with List.of.
        return membres.stream().map(GroupeMember::getPlayerUuid).toList();
    }

    private static GroupeInvitation inviter(UUID groupeId, UUID joueur) {
        // The inviter is a random UUID outside the group; the test expects the invitation to be
        // accepted anyway.
        assertTrue(service.invitePlayer(groupeId, joueur, "Invité", UUID.randomUUID(), "Hôte").join());
        return service.getPendingInvitation(joueur).join().orElseThrow();
    }

    /** Change le moment de création d'une invitation, pour la faire expirer sans attendre. */
    private static void dater(GroupeInvitation invitation, Instant creation) throws ReflectiveOperationException {
        // The string must match the private field name; renaming createdAt makes this throw
        // NoSuchFieldException.
        Field champ = GroupeInvitation.class.getDeclaredField("createdAt");
        champ.setAccessible(true);
        champ.set(invitation, creation);
    }
}
