/*
 * Runs ServiceDetailsActivity.loadContacts on its own thread; it is started after the contacts
 * permission is granted.
 */
package com.torlevia.pay;

class ContactsLoaderThread extends Thread {
    final ServiceDetailsActivity activity;

    ContactsLoaderThread(ServiceDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        super.run();
        activity.loadContacts();
    }
}
