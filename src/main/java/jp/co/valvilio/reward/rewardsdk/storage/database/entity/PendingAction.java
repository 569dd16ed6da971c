package jp.co.valvilio.reward.rewardsdk.storage.database.entity;

import java.util.Date;

/**
 * An action logged while the SDK was offline, kept until it can be sent.
 */
public class PendingAction {

    private final long id;
    private final String name;
    private final Date date;

    /**
     * @param id   row id, 0 for an action not stored yet
     * @param name action code
     * @param date when the action was logged
     */
    public PendingAction(final long id, final String name, final Date date) {
        // The Date is kept as given, so changing it afterwards changes this action's date too.
        this.id = id;
        this.name = name;
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }
}
