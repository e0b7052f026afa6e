package br.eltaza;

/** Runs MobileWebRenderer methods that take a single boolean, chosen by opcode. */
public final class RendererFlagTask implements Runnable {
    /** Opcode. */
    public final int _op;
    /** Local MobileWebRenderer owner reference. */
    public final MobileWebRenderer _owner;
    /** Boolean arg. */
    public final boolean _flag;

    public RendererFlagTask(MobileWebRenderer owner, boolean flag, int op) {
        _op = op;
        _owner = owner;
        _flag = flag;
    }

    @Override
    public void run() {
        // Every opcode other than 0 and 1 sets overlay visibility, so the numbers used at call
        // sites must match this switch.
        switch (_op) {
            case 0:
                MobileWebRenderer.runSetCaptureEffects(_owner, _flag);
                break;
            case 1:
                MobileWebRenderer.runApplyCapAnim(_owner, _flag);
                break;
            default:
                MobileWebRenderer.runSetOverlayVisible(_owner, _flag);
                break;
        }
    }
}
