/*
 * Base class whose id and two timestamps CheckList and User inherit, reaching them through the
 * getters since the fields are private.
 */
package net.dravonex.nowlogapp.domain;

/**
 * Row id and epoch-millisecond timestamps shared by the domain objects stored in SQLite.
 */
public class SharedVariables {
    private int id;
    /**
     * Both timestamps stay 0 until set; nothing in this class stamps or updates them on its own.
     */
    private long created_at;
    private long updated_at;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public long getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(long updated_at) {
        this.updated_at = updated_at;
    }

    @Override
    public String toString() {
        return "SharedVariables{" +
                "id=" + id +
                ", created_at=" + created_at +
                ", updated_at=" + updated_at +
                '}';
    }
}
