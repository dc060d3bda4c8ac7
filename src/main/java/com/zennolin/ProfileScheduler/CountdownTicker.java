/*
 * Runnable that updates the host's timer text once a second from formatRemaining and stops the
 * host timer once remainingTime reaches zero or below.
 */
package com.zennolin.ProfileScheduler;

class CountdownTicker implements Runnable {
    final ProfileListFragment host;

    CountdownTicker(ProfileListFragment profileListFragment) {
        host = profileListFragment;
    }

    @Override
    public void run() {
        String remainingString = host.formatRemaining();
        host.timerText.setText(remainingString);
        if (host.remainingTime <= 0) {
            System.out.println("remaining:" + host.remainingTime);
            host.stopTimer();
        } else {
            // Reposting itself keeps the one-second cycle going; the cycle ends only through the
            // stopTimer branch.
            host.handler.postDelayed(this, 1000);
        }
    }
}
