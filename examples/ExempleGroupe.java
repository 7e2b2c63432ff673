/*
 * Runs a sample session against the group library, storing data in Redis when two arguments give a
 * host and a port and in memory otherwise. The service is initialised and a chat listener is
 * registered. A leader then creates a group, invites Bob, Bob accepts and chats, and the member
 * UUIDs are listed, with each future joined and printed in turn. init must come before
 * getInstance, and try-with-resources closes the service at the end.
 */
import fr.obdanex.nicogroup.api.GroupeService;
import fr.obdanex.nicogroup.api.config.GroupeAPIConfig;
import fr.obdanex.nicogroup.api.config.GroupeAPIConfig.StorageType;
import fr.obdanex.nicogroup.api.config.RedisConfig;
import fr.obdanex.nicogroup.api.event.GroupeEventBus;
import fr.obdanex.nicogroup.api.model.Groupe;

import java.util.UUID;

/**
 * Exemple d'appelant, comme le ferait un plugin : en mémoire par défaut,
 * sur Redis si les arguments donnent un hôte et un port ({@code ExempleGroupe.java 127.0.0.1 6379}).
 */
public class ExempleGroupe {

    public static void main(String[] args) {
        // Integer.parseInt throws NumberFormatException when the second argument is not a number.
        // The later RedisConfig arguments are the same null, 0 and 2000 used by the Redis test.
        GroupeAPIConfig config = args.length >= 2
                ? new GroupeAPIConfig(StorageType.REDIS, new RedisConfig(args[0], Integer.parseInt(args[1]), null, 0, 2000))
                : new GroupeAPIConfig(StorageType.MEMORY, null);
        GroupeService.init(config);
        System.out.println("Stockage : " + config.storageType());

        // Registered before any message is sent, so the event from Bob's sendChat below reaches
        // this printer.
        GroupeEventBus.registerChatListener(e ->
                System.out.println("[Chat " + e.groupeUuid() + "] " + e.senderName() + " : " + e.message()));

        try (GroupeService service = GroupeService.getInstance()) {
            UUID alice = UUID.randomUUID();
            UUID bob = UUID.randomUUID();

            Groupe groupe = service.createGroupe(alice, "Alice").join();
            System.out.println("createGroupe(Alice) -> groupe " + groupe.getId());
            System.out.println("invitePlayer(Bob) -> "
                    + service.invitePlayer(groupe.getId(), bob, "Bob", alice, "Alice").join());
            // Only the invited player's UUID is passed; the pending invitation stored just before
            // supplies the group.
            System.out.println("acceptInvitation(Bob) -> " + service.acceptInvitation(bob).join());
            System.out.println("sendChat(Bob) -> "
                    + service.sendChat(groupe.getId(), bob, "Bob", "Salut le groupe !").join());
            System.out.println("getAllMemberUuids -> " + service.getAllMemberUuids(groupe.getId()).join()
                    + " (Alice " + alice + ", Bob " + bob + ")");
        }
        System.out.println("close() -> bibliothèque fermée");
    }
}
