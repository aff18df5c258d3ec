/*
 * Looks up a record by code, then updates alarm state from its start value using the strict flag,
 * storing the returned id in typeId.
 */
package app.net.task;

import app.data.model.Durations;
import app.store2.StorageException;
import app.util2.StringFormat;

public class TypeLookupTask extends LoadTask {

    public final String typeName;
    public final boolean strict;

    public int typeId;

    public TypeLookupTask(String typeName, boolean strict) {
        super(4, 1);

        this.typeName = typeName;
        this.strict = strict;
    }

    @Override
    protected void execute() throws StorageException {

        Durations type = client.findTaskByCode(typeName);

        // An unknown code throws a StorageException, which run() logs and keeps as the task's
        // error.
        if(type != null) {
            typeId = client.updateAlarmState(type.getStart(), strict, this);
        } else {
            throw new StorageException();
        }
    }

    @Override
    public String toString() {
        return StringFormat.format("Type: %s, pattern: %s. Super: %s", getClass().getSimpleName(), typeName, super.toString());
    }
}
