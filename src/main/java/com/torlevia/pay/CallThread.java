package com.torlevia.pay;

/**
 * Runs activity.makeCall on a new thread after permission is granted.
 */
class CallThread extends Thread {

    final ResultActivity activity;

    CallThread(ResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        super.run();
        activity.makeCall();
    }
}
