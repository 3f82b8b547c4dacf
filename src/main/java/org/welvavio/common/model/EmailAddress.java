/*
 * Persists an email address tied to a user account and keyed by the address itself. It carries
 * created, updated and timestamp values and a sync state, and null values for updated, timestamp
 * and state read as defaults.
 */
package org.welvavio.common.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * Model class for an email address that extends the AccountObject.
 */
@Entity
public class EmailAddress extends AccountObject {
    private UserAccount account;
    private String code;
    private Long created;
    private State state;
    private Long timestamp;
    private Long updated;


    /**
     * The inherited code is the primary key, stored in the "address" column, so it must be set
     * before saving and must be unique per row.
     */
    @Override
    @Id
    @Column(name="address")
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    @ManyToOne
    @NotFound(action= NotFoundAction.IGNORE)
    public UserAccount getAccount() {
        return account;
    }

    public void setAccount(UserAccount account) {
        this.account = account;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    @Override
    public Long getUpdated() {
        // A null value reads as 0 here and in getTimestamp, so callers comparing times never see
        // null, while created has no such default.
        if (updated == null)
            return 0L;
        return updated;
    }

    @Override
    public void setUpdated(Long updated) {
        this.updated = updated;
    }

    @Override
    public Long getTimestamp() {
        if (timestamp == null)
            return 0L;
        return timestamp;
    }

    @Override
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public State getState() {
        // An unset state reads as UNSYNCED.
        if (state == null)
            return State.UNSYNCED;
        return state;
    }

    @Override
    public void setState(State state) {
        this.state = state;
    }
}
