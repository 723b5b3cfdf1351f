/**
 * Runs the given MathUtil's process on the static MathUtil.pending, then calls MathUtil.sleep(50).
 */
final class ProcessThread extends Thread {
    private final MathUtil mathUtil;

    ProcessThread(MathUtil mathUtil) {
        this.mathUtil = mathUtil;
    }

    public final void run() {
        mathUtil.process(MathUtil.pending);
        MathUtil.sleep(50);
    }
}
