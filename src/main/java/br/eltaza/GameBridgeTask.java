/*
 * Wraps a GameAPIBridge and an opcode in a Runnable, so a static bridge call can be handed to
 * anything that accepts a Runnable.
 */
package br.eltaza;

public final class GameBridgeTask implements Runnable {
    public GameBridgeTask(MobileWebRenderer.GameAPIBridge bridge, int op) {
        _op = op;
        _bridge = bridge;
    }

    /** Opcode. */
    public final int _op;
    /** Bridge whose run* method the task calls. */
    public final MobileWebRenderer.GameAPIBridge _bridge;

    @Override
    public void run() {
        // Only opcode 0 calls runKbNativeFocus; every other value, negatives included, falls
        // through to runHideKeyboard.
        switch (_op) {
            case 0:
                MobileWebRenderer.GameAPIBridge.runKbNativeFocus(_bridge);
                break;
            default:
                MobileWebRenderer.GameAPIBridge.runHideKeyboard(_bridge);
                break;
        }
    }
}
