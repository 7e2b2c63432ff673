/*
 * Selects the storage backend; redisConfig is needed only when REDIS is chosen.
 */
package fr.obdanex.nicogroup.api.config;

public record GroupeAPIConfig(
        StorageType storageType,
        RedisConfig redisConfig
) {
    public enum StorageType {
        MEMORY,
        REDIS
    }
}
