package fr.obdanex.nicogroup.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Groupe de joueurs : un leader et la liste des autres membres.
 * Sérialisé en JSON par ses champs (stockage Redis).
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE)
public class Groupe {

    private UUID id;
    private UUID leaderUuid;
    private String leaderName;
    /** Membres hors leader. */
    private List<GroupeMember> members = new ArrayList<>();

    /** Pour Jackson. */
    private Groupe() {}

    /**
     * The member list starts empty. No argument is checked.
     */
    public Groupe(UUID id, UUID leaderUuid, String leaderName) {
        this.id = id;
        this.leaderUuid = leaderUuid;
        this.leaderName = leaderName;
    }

    public UUID getId() {
        return id;
    }

    public UUID getLeaderUuid() {
        return leaderUuid;
    }

    public void setLeaderUuid(UUID leaderUuid) {
        this.leaderUuid = leaderUuid;
    }

    public String getLeaderName() {
        return leaderName;
    }

    public void setLeaderName(String leaderName) {
        this.leaderName = leaderName;
    }

    /** Liste modifiable des membres, leader exclu. */
    public List<GroupeMember> getMembers() {
        // Returns the same list object on every call, not a copy, so changes made through it
        // change this group.
        return members;
    }

    /** Nombre de joueurs du groupe, leader compris. */
    public int getMemberCount() {
        // The +1 counts the leader, who is never in members. A group with no other member gives 1.
        return members.size() + 1;
    }

    public boolean isLeader(UUID playerUuid) {
        // A null playerUuid gives false, because UUID.equals returns false for null.
        return leaderUuid.equals(playerUuid);
    }
}
