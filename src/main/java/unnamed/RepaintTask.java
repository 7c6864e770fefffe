/*
 * Timer task that, on each run, asks its page controller to clear the secondary callback, doing
 * nothing when the controller is null.
 */
package unnamed;

import java.util.TimerTask;

public final class RepaintTask extends TimerTask {
   private PageController controller = null;

   public RepaintTask(PageController outer, PageController controller) {
      this.controller = controller;
   }

   public final void run() {
      if (this.controller != null) {
         this.controller.clearSecondaryCallback();
      }

   }
}
