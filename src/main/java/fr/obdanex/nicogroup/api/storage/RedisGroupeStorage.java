/*
 * Persists groups and invitations as JSON strings, and player-to-group links as plain UUID text,
 * in Redis through one synchronous Lettuce connection opened in the constructor. Each method runs
 * its command on the calling thread and then returns an already-completed future; only JSON errors
 * become failed futures, while Redis errors are thrown from the call itself. Keys are a fixed
 * prefix followed by the UUID's text form. shutdown deletes the group and player-link keys before
 * closing the connection and client, while invitation keys stay.
 */
package fr.obdanex.nicogroup.api.storage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import fr.obdanex.nicogroup.api.config.RedisConfig;
import fr.obdanex.nicogroup.api.model.Groupe;
import fr.obdanex.nicogroup.api.model.GroupeInvitation;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Stockage Redis (JSON).
 *
 * <ul>
 *   <li>{@code group:{uuid}}  → JSON du groupe</li>
 *   <li>{@code player-group:{uuid}} → uuid du groupe (un joueur = un groupe)</li>
 *   <li>{@code invitation:{uuid}} → JSON de l'invitation</li>
 * </ul>
 */
public class RedisGroupeStorage implements GroupeStorage {

    /**
     * Shared by all instances; the JavaTimeModule registers Jackson support for java.time types.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .build();

    private final RedisClient client;
    private final StatefulRedisConnection<String, String> connection;
    private final RedisCommands<String, String> redis;

    /**
     * connect() runs here, so an unreachable server makes the constructor fail. The timeout is
     * read as milliseconds: 2000 gives a 2 s command timeout.
     */
    public RedisGroupeStorage(RedisConfig config) {
        RedisURI.Builder uri = RedisURI.builder()
                .withHost(config.host())
                .withPort(config.port())
                .withDatabase(config.database())
                .withTimeout(Duration.ofMillis(config.timeout()));
        // Only a non-null, non-empty password is sent; otherwise the client connects without
        // authenticating.
        if (config.password() != null && !config.password().isEmpty()) {
            uri.withPassword(config.password().toCharArray());
        }
        client = RedisClient.create(uri.build());
        // autoReconnect restores the link after a drop, and REJECT_COMMANDS makes calls issued
        // while disconnected fail at once instead of being queued until reconnection.
        client.setOptions(ClientOptions.builder()
                .autoReconnect(true)
                .disconnectedBehavior(ClientOptions.DisconnectedBehavior.REJECT_COMMANDS)
                .build());
        connection = client.connect();
        // Sync API: each call below blocks until Redis replies or the timeout expires.
        redis = connection.sync();
    }

    /**
     * Gives "group:" plus the 36-character UUID text; clearAll's "group:*" pattern matches these
     * keys but not "player-group:" ones, since the pattern is anchored at the start.
     */
    private String groupKey(UUID id) {
        return "group:" + id;
    }

    private String playerGroupKey(UUID playerUuid) {
        return "player-group:" + playerUuid;
    }

    private String invitationKey(UUID playerUuid) {
        return "invitation:" + playerUuid;
    }

    @Override
    public CompletableFuture<Void> saveGroupe(Groupe groupe) {
        try {
            // Serialisation runs before SET, so a JSON error writes nothing and surfaces as a
            // failed future.
            redis.set(groupKey(groupe.getId()), MAPPER.writeValueAsString(groupe));
            return CompletableFuture.completedFuture(null);
        } catch (JsonProcessingException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public CompletableFuture<Optional<Groupe>> getGroupe(UUID id) {
        String json = redis.get(groupKey(id));
        // A missing key yields an empty Optional, not a failure.
        if (json == null) return CompletableFuture.completedFuture(Optional.empty());
        try {
            return CompletableFuture.completedFuture(Optional.of(MAPPER.readValue(json, Groupe.class)));
        } catch (JsonProcessingException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public CompletableFuture<Void> deleteGroupe(UUID id) {
        // Only the group key is removed; player-group keys still holding this id remain, so
        // getGroupeIdByPlayer can return an id for which getGroupe is empty.
        redis.del(groupKey(id));
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Optional<UUID>> getGroupeIdByPlayer(UUID playerUuid) {
        String value = redis.get(playerGroupKey(playerUuid));
        // UUID.fromString throws IllegalArgumentException when the stored text is not a UUID, and
        // that exception leaves the method directly rather than through the future.
        return CompletableFuture.completedFuture(value == null ? Optional.empty() : Optional.of(UUID.fromString(value)));
    }

    @Override
    public CompletableFuture<Void> bindPlayer(UUID playerUuid, UUID groupeId) {
        // SET overwrites the player's previous group and sets no expiry, keeping one group per
        // player.
        redis.set(playerGroupKey(playerUuid), groupeId.toString());
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> unbindPlayer(UUID playerUuid) {
        redis.del(playerGroupKey(playerUuid));
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Optional<GroupeInvitation>> getInvitation(UUID playerUuid) {
        String json = redis.get(invitationKey(playerUuid));
        if (json == null) return CompletableFuture.completedFuture(Optional.empty());
        try {
            return CompletableFuture.completedFuture(Optional.of(MAPPER.readValue(json, GroupeInvitation.class)));
        } catch (JsonProcessingException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public CompletableFuture<Void> saveInvitation(GroupeInvitation invitation) {
        try {
            // Keyed by the invited player, so a newer invitation replaces the pending one; no
            // expiry is set.
            redis.set(invitationKey(invitation.getPlayerUuid()), MAPPER.writeValueAsString(invitation));
            return CompletableFuture.completedFuture(null);
        } catch (JsonProcessingException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public CompletableFuture<Void> deleteInvitation(UUID playerUuid) {
        redis.del(invitationKey(playerUuid));
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Any error is swallowed after a stderr line, so callers never see shutdown fail.
     */
    @Override
    public void shutdown() {
        // Vide les groupes et liaisons joueur avant de fermer la connexion.
        try {
            clearAll();
            connection.close();
            client.shutdown();
        } catch (Throwable ignored) {
            // Redis peut être indisponible au moment du shutdown : ce n'est pas bloquant.
            System.err.println("[Nicogroup] Redis shutdown ignored");
        }
    }

    /** Vide les préfixes des groupes et des liaisons joueur. */
    public void clearAll() {
        // KEYS lists every match first, then each key is deleted with its own DEL; invitation keys
        // are not touched here.
        for (String key : redis.keys("group:*")) redis.del(key);
        for (String key : redis.keys("player-group:*")) redis.del(key);
    }
}
