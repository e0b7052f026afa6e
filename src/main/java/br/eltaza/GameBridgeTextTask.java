/*
 * Packs a GameAPIBridge and a string into a Runnable; run uses the opcode to choose which of two
 * static bridge methods gets that string.
 */
package br.eltaza;

public final class GameBridgeTextTask implements Runnable {
    public GameBridgeTextTask(MobileWebRenderer.GameAPIBridge bridge, String msg, int op) {
        _op = op;
        _bridge = bridge;
        _msg = msg;
    }

    /** Opcode. */
    public final int _op;
    /** Bridge whose run* method the task calls. */
    public final MobileWebRenderer.GameAPIBridge _bridge;
    /** String arg. */
    public final String _msg;

    @Override
    public void run() {
        // Only opcode 0 reaches runShowKeyboardEx; any other value goes to runShowKeyboard, with
        // _msg passed on unchanged in both cases.
        switch (_op) {
            case 0:
                MobileWebRenderer.GameAPIBridge.runShowKeyboardEx(_bridge, _msg);
                break;
            default:
                MobileWebRenderer.GameAPIBridge.runShowKeyboard(_bridge, _msg);
                break;
        }
    }
}
