/*
 * Runnable that carries a zak object to the owner's processTask, so the call can be posted and run
 * later on whichever thread executes it.
 */
package playservices;

import com.google.android.gms.signin.internal.zak;

final class ResultDeliveryTask implements Runnable {
    ResultDeliveryTask(GoogleApiManager owner, zak taskSource) {
        this.owner = owner;
        this.taskSource = taskSource;
    }

    @Override
    public final void run() {
        owner.processTask(taskSource);
    }

    private final GoogleApiManager owner;
    private final zak taskSource;
}
