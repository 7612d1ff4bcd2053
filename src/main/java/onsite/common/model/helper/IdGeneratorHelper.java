/*
 * Hands out ids by reading the stored counter through the database helper, decrementing it by one,
 * saving it back and returning that lowered value, so each call yields one less than the call
 * before.
 */
package onsite.common.model.helper;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import onsite.common.model.IdGenerator;
import onsite.common.orm.DatabaseHelper;

public class IdGeneratorHelper {

    public static final String TAG = IdGeneratorHelper.class.getSimpleName();

    /**
     * Returns the newly generated id, counting down from the stored current id.
     */
    public static int getNextId(Context context) {
        IdGenerator currentId = DatabaseHelper.getDBHelper(context).getCurrentId();
        AtomicInteger newId = new AtomicInteger(currentId.getCurrentId());
        currentId.setCurrentId(newId.decrementAndGet());
        DatabaseHelper.getDBHelper(context).saveNextId(currentId);
        return newId.get();
    }
}
