/*
 * Checks the service lifecycle in a JVM where nothing has initialised it yet. getInstance fails
 * before init, a REDIS config with no Redis settings is refused, and a second init is refused.
 * After close, a group created earlier is no longer found.
 */
package fr.obdanex.nicogroup.api;

import fr.obdanex.nicogroup.api.config.GroupeAPIConfig;
import fr.obdanex.nicogroup.api.config.GroupeAPIConfig.StorageType;
import fr.obdanex.nicogroup.api.model.Groupe;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Démarrage et arrêt, dans une JVM neuve (Surefire : une JVM par classe). */
class GroupeServiceInitTest {

    @Test
    void demarrerEtArreter() {
        // Must run before any init in this JVM, because the singleton state would otherwise
        // already be set.
        assertThrows(IllegalStateException.class, GroupeService::getInstance);
        assertThrows(IllegalArgumentException.class,
                () -> GroupeService.init(new GroupeAPIConfig(StorageType.REDIS, null)));

        GroupeService.init(new GroupeAPIConfig(StorageType.MEMORY, null));
        assertThrows(IllegalStateException.class,
                () -> GroupeService.init(new GroupeAPIConfig(StorageType.MEMORY, null)));

        GroupeService service = GroupeService.getInstance();
        Groupe groupe = service.createGroupe(UUID.randomUUID(), "Alice").join();
        service.close();
        // The closed service still answers; the test expects an empty result rather than an
        // exception.
        assertTrue(service.getGroupeById(groupe.getId()).join().isEmpty());
    }
}
