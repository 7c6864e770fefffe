/*
 * Endless loop that repaints, ticks the Dispatcher, then sleeps for the rest of
 * Dispatcher.getDelay() (at least 1 ms) and waits on itself while paused.
 */
package unnamed;

final class GameLoopThread extends Thread {
	private GameLoopThread() {
	}

	public final void run() {
		while (true) {
			long startTime = System.currentTimeMillis();
			DisplayManager.repaint();
			Dispatcher.tick();
			long elapsed = System.currentTimeMillis() - startTime;

			try {
				if (Dispatcher.getDelay() - elapsed > 1L) {
					Thread.sleep(Dispatcher.getDelay() - elapsed);
				} else {
					Thread.sleep(1L);
				}

				synchronized (this) {
					if (Dispatcher.isPaused()) {
						// Resumes only after notify on this thread object; interrupts are ignored.
						this.wait();
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	GameLoopThread(EmptyHolder2 marker) {
		this();
	}
}
