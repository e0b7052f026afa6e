package br.eltaza;

public final class GameBridgeTask implements Runnable {
    public GameBridgeTask(MobileWebRenderer.GameAPIBridge bridge, int op) {
        _op = op;
        _p = bridge;
    }

    /** Opcode. */
    public final int _op;
    /** MobileWebRenderer.GameAPIBridge.this. */
    public final MobileWebRenderer.GameAPIBridge _p;

    @Override
    public void run() {
        // Only opcode 0 runs runKbNativeFocus. Every other value, including unknown ones, runs
        // runHideKeyboard.
        switch (_op) {
            case 0:
                MobileWebRenderer.GameAPIBridge.runKbNativeFocus(_p);
                break;
            default:
                MobileWebRenderer.GameAPIBridge.runHideKeyboard(_p);
                break;
        }
    }
}
