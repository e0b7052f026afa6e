/*
 * Wraps a MobileWebRenderer owner and an opcode in a Runnable; run maps the opcode to one static
 * run method and passes the owner to it.
 */
package br.eltaza;

/** Runs no-param MobileWebRenderer methods, chosen by opcode. */
public final class RendererTask implements Runnable {
    /** Opcode. */
    public final int _op;
    /** Local MobileWebRenderer owner reference. */
    public final MobileWebRenderer _owner;

    /**
     * Both values go into final fields, so a task always makes the same call on the same owner.
     */
    public RendererTask(MobileWebRenderer owner, int op) {
        _op = op;
        _owner = owner;
    }

    @Override
    public void run() {
        // Opcodes 2, 4 and 8 all call runInitWebView; 9 and above, and any negative value, go to
        // runCloseKeyboardBar.
        switch (_op) {
            case 0:
                MobileWebRenderer.runStartGoogleSignIn(_owner);
                break;
            case 1:
                MobileWebRenderer.runCaptureGuarded(_owner);
                break;
            case 2:
                MobileWebRenderer.runInitWebView(_owner);
                break;
            case 3:
                MobileWebRenderer.runRequestCapture(_owner);
                break;
            case 4:
                MobileWebRenderer.runInitWebView(_owner);
                break;
            case 5:
                MobileWebRenderer.runRemoveFromKept(_owner);
                break;
            case 6:
                MobileWebRenderer.runDestroyWebView(_owner);
                break;
            case 7:
                MobileWebRenderer.runCapture(_owner);
                break;
            case 8:
                MobileWebRenderer.runInitWebView(_owner);
                break;
            default:
                MobileWebRenderer.runCloseKeyboardBar(_owner);
                break;
        }
    }
}
