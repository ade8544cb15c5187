package playservices;

/**
 * Defers owner.processTask(taskSource) to whichever thread runs this Runnable.
 */
final class ResultDeliveryTask implements Runnable {
    ResultDeliveryTask(GoogleApiManager owner, p5.k_2 taskSource) {
        this.owner = owner;
        this.taskSource = taskSource;
    }

    @Override
    public final void run() {
        owner.processTask(taskSource);
    }

    private final GoogleApiManager owner;
    private final p5.k_2 taskSource;
}
