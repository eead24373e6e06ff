package unnamed;

public final class InactivityTimer extends Thread {
    private final ChatController owner;
    public long lastActivity;
    public long now;
    public int elapsed;

    public final void run() {
        // Poll while the owner's busy flag is set
        while (owner.busy2) {
            now = System.currentTimeMillis();

            // Time elapsed since the timer was created
            elapsed = (int)(now - lastActivity);

            // Give up after 90 seconds
            if (elapsed >= 90000) {
                owner.busy2 = false;

                // Clear worker reference
                owner.setWorker((InactivityTimer) null);

                AppController.showSplash = false;

                if (MessageList.isAnimating()) {
                    owner.alertBox.resumeFromPause();
                }

                // Build timeout error message
                StringBuffer s = new StringBuffer(owner.chatStore.getLocalString(90));

                if (owner.combo == 0) {
                    FormScreen.layoutSoftKeys();
                    s.append(" ").append(owner.chatStore.getLocalString(91));
                    owner.alertBox.showPopup(s.toString(), 2147483647L, 2012, 0);
                    owner.alertBox.clearHandlers();
                    owner.alertBox.setDefaultCommand(new MenuCommand(
                        owner.chatStore.getLocalString(95),
                        2, 1));
                } else {
                    s.append(" ").append(owner.chatStore.getLocalString(196));
                    owner.alertBox.showPopup(s.toString(), 2147483647L, 1066, 0);
                }
            }

            // Sleep for 100ms before next check
            try {
                sleep(100L);
            } catch (Exception e) {
                // Ignore interruption
            }
        }
    }

    public InactivityTimer(ChatController ownerParam) {
        this.owner = ownerParam;
        elapsed = 0;

        // Mark the owner busy and remember the start time
        ownerParam.busy2 = true;
        lastActivity = System.currentTimeMillis();
    }
}
