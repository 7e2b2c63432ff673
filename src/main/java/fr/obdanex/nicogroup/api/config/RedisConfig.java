/*
 * Connection settings handed to RedisGroupeStorage when REDIS storage is selected.
 */
package fr.obdanex.nicogroup.api.config;

public record RedisConfig(
        String host,
        int port,
        String password,
        int database,
        int timeout
) {}
