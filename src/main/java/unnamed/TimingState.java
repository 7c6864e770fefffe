/*
 * Plain holder of timer values, all zero or false at construction, with its own Cursor created for
 * each instance.
 */
package unnamed;

final class TimingState {

    public long startTime;
    public long endTime;
    public long elapsed;
    public boolean running;
    public boolean paused;

    public Cursor timer;

    public TimingState() {
        this.elapsed = 0L;
        this.endTime = 0L;
        this.startTime = 0L;
        this.running = false;
        this.paused = false;
        this.timer = new Cursor();
    } //# TimingState()

} //# TimingState
