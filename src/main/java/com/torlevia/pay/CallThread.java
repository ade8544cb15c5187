package com.torlevia.pay;

/**
 * Runs activity.makeCall after permission is granted; the call screen is started on the main thread.
 */
class CallThread extends Thread {

    final ResultActivity activity;

    CallThread(ResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        super.run();
        activity.runOnUiThread(activity::makeCall);
    }
}
