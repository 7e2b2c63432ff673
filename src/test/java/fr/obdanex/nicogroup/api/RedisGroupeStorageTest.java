/*
 * Starts a local redis-server process once for the class and waits until its port accepts
 * connections. The service is initialised on that server, and after all tests it is closed and the
 * process stopped. One test runs service operations through Redis and checks that groups read back
 * intact. The others use RedisGroupeStorage directly for invitations, player bindings and what
 * shutdown clears.
 */
package fr.obdanex.nicogroup.api;

import fr.obdanex.nicogroup.api.config.GroupeAPIConfig;
import fr.obdanex.nicogroup.api.config.GroupeAPIConfig.StorageType;
import fr.obdanex.nicogroup.api.config.RedisConfig;
import fr.obdanex.nicogroup.api.model.Groupe;
import fr.obdanex.nicogroup.api.model.GroupeInvitation;
import fr.obdanex.nicogroup.api.model.GroupeMember;
import fr.obdanex.nicogroup.api.storage.RedisGroupeStorage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Stockage Redis : un vrai redis-server (paquet Debian), lancé ici sur 127.0.0.1, sans sauvegarde sur disque,
 * au port de la propriété {@code nicogroup.redis.port} ou, à défaut, un port libre.
 * Sans redis-server, ces tests échouent.
 */
class RedisGroupeStorageTest {

    private static Process serveur;
    private static RedisConfig config;

    @BeforeAll
    static void demarrer() throws IOException, InterruptedException {
        // The property wins when set, but portLibre() still runs, because a method argument is
        // evaluated before the call.
        int port = Integer.getInteger("nicogroup.redis.port", portLibre());
        // An empty --save and --appendonly no keep nothing on disk between runs. stderr is merged
        // into stdout and all of it is discarded, so no unread pipe can fill up.
        serveur = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", String.valueOf(port),
                "--save", "", "--appendonly", "no")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // At most 100 tries of 50 ms, about 5 seconds. If the port still refuses after that, setup
        // continues and the tests fail on connection.
        for (int essai = 0; essai < 100 && !repond(port); essai++) Thread.sleep(50);
        config = new RedisConfig("127.0.0.1", port, null, 0, 2000);
        GroupeService.init(new GroupeAPIConfig(StorageType.REDIS, config));
    }

    @AfterAll
    static void arreter() throws InterruptedException {
        // Closing the service before killing the server lets it disconnect while Redis is still
        // running.
        GroupeService.getInstance().close();
        serveur.destroy();
        serveur.waitFor();
    }

    @Test
    void serviceSurRedis() {
        GroupeService service = GroupeService.getInstance();
        UUID leader = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        UUID carol = UUID.randomUUID();
        UUID id = service.createGroupe(leader, "Alice").join().getId();
        service.addMember(id, bob, "Bob").join();
        service.addMember(id, carol, "Carol").join();
        assertTrue(service.transferLeadership(id, bob).join());

        Groupe relu = service.getGroupeByPlayer(carol).join().orElseThrow();
        assertEquals(id, relu.getId());
        assertTrue(relu.isLeader(bob));
        assertEquals("Bob", relu.getLeaderName());
        // After the transfer Carol keeps her place and the former leader Alice is appended at the
        // end.
        assertEquals(List.of("Carol", "Alice"), relu.getMembers().stream().map(GroupeMember::getPlayerName).toList());
        // The leader comes first, then the members in stored order.
        assertEquals(List.of(bob, carol, leader), service.getAllMemberUuids(id).join());
    }

    @Test
    void invitationsEtLiaisons() {
        RedisGroupeStorage stockage = new RedisGroupeStorage(config);
        UUID groupeId = UUID.randomUUID();
        UUID joueur = UUID.randomUUID();
        GroupeInvitation invitation = new GroupeInvitation(groupeId, joueur, "Bob", UUID.randomUUID(), "Alice");
        stockage.saveInvitation(invitation).join();

        GroupeInvitation relue = stockage.getInvitation(joueur).join().orElseThrow();
        assertEquals(groupeId, relue.getGroupeId());
        assertEquals("Bob", relue.getPlayerName());
        // createdAt must survive the JSON round trip unchanged, so the Instant is compared for
        // exact equality.
        assertEquals(invitation.getCreatedAt(), relue.getCreatedAt());
        stockage.deleteInvitation(joueur).join();
        assertTrue(stockage.getInvitation(joueur).join().isEmpty());

        stockage.bindPlayer(joueur, groupeId).join();
        assertEquals(Optional.of(groupeId), stockage.getGroupeIdByPlayer(joueur).join());
        stockage.unbindPlayer(joueur).join();
        assertTrue(stockage.getGroupeIdByPlayer(joueur).join().isEmpty());
    }

    @Test
    void arretVideGroupesEtLiaisons() {
        RedisGroupeStorage stockage = new RedisGroupeStorage(config);
        UUID groupeId = UUID.randomUUID();
        UUID joueur = UUID.randomUUID();
        stockage.saveGroupe(new Groupe(groupeId, joueur, "Bob")).join();
        stockage.bindPlayer(joueur, groupeId).join();
        // The test expects this shutdown to remove the group and the binding from the server, as
        // checked by a fresh instance.
        stockage.shutdown();

        RedisGroupeStorage verification = new RedisGroupeStorage(config);
        assertTrue(verification.getGroupe(groupeId).join().isEmpty());
        assertTrue(verification.getGroupeIdByPlayer(joueur).join().isEmpty());
        verification.shutdown();
    }

    private static int portLibre() {
        // Port 0 asks the system for any free port; the socket closes at once so redis-server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only checks that a TCP connection opens, not that Redis answers a command.
     */
    private static boolean repond(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
