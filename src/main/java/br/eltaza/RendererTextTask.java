package br.eltaza;

/** Dispatches MobileWebRenderer methods that take a single String argument, chosen by opcode. */
public final class RendererTextTask implements Runnable {
    /** Local MobileWebRenderer owner reference. */
    public final MobileWebRenderer _owner;
    /** Opcode. */
    public final int _op;
    /** String arg. */
    public final String _text;

    public RendererTextTask(MobileWebRenderer owner, String text, int op) {
        _op = op;
        _owner = owner;
        _text = text;
    }

    @Override
    public void run() {
        // Any opcode other than 0 or 1 delivers _text as a Google ID token. _text is passed on
        // unchanged, including null.
        switch (_op) {
            case 0:
                MobileWebRenderer.runExecuteJS(_owner, _text);
                break;
            case 1:
                MobileWebRenderer.runLoadURL(_owner, _text);
                break;
            default:
                MobileWebRenderer.runDeliverGoogleIdToken(_owner, _text);
                break;
        }
    }
}
