package fr.obdanex.nicogroup.api.storage;

import fr.obdanex.nicogroup.api.model.Groupe;
import fr.obdanex.nicogroup.api.model.GroupeInvitation;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Stockage asynchrone des groupes.
 */
public interface GroupeStorage {

    /** Sauvegarde (insert ou update) le groupe. */
    CompletableFuture<Void> saveGroupe(Groupe groupe);

    /** Charge le groupe par identifiant. */
    CompletableFuture<Optional<Groupe>> getGroupe(UUID id);

    /** Supprime le groupe. */
    CompletableFuture<Void> deleteGroupe(UUID id);

    /** Identifiant du groupe auquel le joueur est lié, ou empty. */
    CompletableFuture<Optional<UUID>> getGroupeIdByPlayer(UUID playerUuid);

    /** Lie le joueur au groupe (un joueur = un groupe). */
    CompletableFuture<Void> bindPlayer(UUID playerUuid, UUID groupeId);

    /** Délie le joueur de son groupe. */
    CompletableFuture<Void> unbindPlayer(UUID playerUuid);

    /** Invitation en attente pour le joueur, ou empty. */
    CompletableFuture<Optional<GroupeInvitation>> getInvitation(UUID playerUuid);

    /** Enregistre une invitation. */
    CompletableFuture<Void> saveInvitation(GroupeInvitation invitation);

    /** Supprime l'invitation du joueur. */
    CompletableFuture<Void> deleteInvitation(UUID playerUuid);

    /** Ferme proprement les ressources. */
    void shutdown();
}
