/*
 * Turns platform key events into a bitmask of held buttons and queues a snapshot of that mask in a
 * ring buffer after every press and release, while painting is left to subclasses. keyPressed and
 * keyReleased both go through keyToButtonMask, which tries the platform game action first and then
 * raw key codes. The running mask in heldKeys is static, so it is shared by every instance. For
 * each frame, paint wraps the Graphics through wrapGraphics and passes both forms to onRender.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class KeyCanvas extends Canvas {
    /**
     * Bitmask of the buttons currently held; updated on every press and release.
     */
    public static int heldKeys;
    /**
     * Raw codes for the soft keys; while softKeyLeft is -1, keyToButtonMask uses its fixed codes
     * instead.
     */
    public static int softKeyLeft = -1;
    public static int softKeyRight = -1;
    public static int queueCapacity = 32;
    /**
     * Ring buffer of heldKeys snapshots. One slot always stays empty to tell full from empty, so
     * 32 slots hold at most 31 entries. The array is sized from queueCapacity once, when the class
     * loads.
     */
    public static int[] keyQueue = new int[queueCapacity];
    /**
     * Next slot to write. queueHead is the next slot to read; it is only compared in this class,
     * never advanced.
     */
    public static int queueTail;
    public static int queueHead;
    public static boolean allowNumKeys;

    public KeyCanvas() {
        allowNumKeys = true;
    }

    /**
     * Dibuja cada frame usando el Graphics proporcionado por la plataforma.
     */
    public void paint(Graphics graphics) {
        this.onRender(this.wrapGraphics(graphics), graphics);
    }

    /**
     * Lógica de renderizado implementada por cada subclase.
     * Recibe tanto el renderizador envuelto (SpriteRenderer) como el Graphics crudo de J2ME.
     */
    public abstract void onRender(SpriteRenderer renderer, Graphics raw);

    /**
     * Envuelve el Graphics de la plataforma en el adaptador SpriteRenderer apropiado.
     */
    public abstract SpriteRenderer wrapGraphics(Graphics graphics);

    /**
     * Encola un snapshot de tecla; retorna false si la cola está llena.
     */
    private static boolean enqueueKey(int key) {
        // Full when moving the tail would land on the head. The snapshot is then dropped, and both
        // callers ignore the result.
        if ((queueTail + 1) % queueCapacity == queueHead) {
            return false;
        } else {
            keyQueue[queueTail] = key;
            queueTail = (queueTail + 1) % queueCapacity;
            return true;
        }
    }

    /**
     * Almacena la tecla presionada en el mapa de bits y lo encola.
     */
    public void keyPressed(int key) {
        // The whole mask after the change is queued, not the key, so a reader sees the full button
        // state at each event.
        heldKeys |= this.keyToButtonMask(key);
        enqueueKey(heldKeys);
    }

    /**
     * Limpia el bit del botón liberado y lo encola.
     */
    public void keyReleased(int key) {
        // Releasing a key that maps to 0 leaves the mask unchanged but still queues a snapshot.
        heldKeys &= ~this.keyToButtonMask(key);
        enqueueKey(heldKeys);
    }

    /**
     * Traduce un código de tecla J2ME (raw o abstracto) a bit flags.
     */
    private int keyToButtonMask(int key) {
        int retVal = 0;
        int gameAction = 0;

        // getGameAction can throw for a code the device does not know. The action then stays 0 and
        // the raw-code branch decides.
        try {
            gameAction = this.getGameAction(key);
        } catch (Exception ignored) {
        }

        // The game actions UP, LEFT, RIGHT, DOWN and FIRE map to bits 4, 1, 2, 8 and 16.
        switch (gameAction) {
            case 1:
                retVal = 4;
                break;
            case 2:
                retVal = 1;
                break;
            case 5:
                retVal = 2;
                break;
            case 6:
                retVal = 8;
                break;
            case 8:
                retVal = 16;
                break;
            default:
                // Raw codes can be negative, so the absolute value is compared. This also changes
                // the key value seen by the number-key switch below.
                key = Math.abs(key);
                // Without configured soft keys, two fixed raw codes stand for left (bit 32) and
                // two for right (bit 64). The '#', '*', '0', '1', '3', '7' and '9' keys map to the
                // same bits in both branches.
                if (softKeyLeft == -1) {
                    switch (key) {
                        case 6:
                        case 22:
                            retVal = 32;
                            break;
                        case 7:
                        case 21:
                            retVal = 64;
                            break;
                        case 35:
                            retVal = 1048576;
                            break;
                        case 42:
                            retVal = 524288;
                            break;
                        case 48:
                            retVal = 65536;
                            break;
                        case 49:
                            retVal = 4096;
                            break;
                        case 51:
                            retVal = 8192;
                            break;
                        case 55:
                            retVal = 16384;
                            break;
                        case 57:
                            retVal = 32768;
                    }
                } else if (key == softKeyLeft) {
                    retVal = 32;
                } else if (key == softKeyRight) {
                    retVal = 64;
                } else {
                    switch (key) {
                        case 35:
                            retVal = 1048576;
                            break;
                        case 42:
                            retVal = 524288;
                            break;
                        case 48:
                            retVal = 65536;
                            break;
                        case 49:
                            retVal = 4096;
                            break;
                        case 51:
                            retVal = 8192;
                            break;
                        case 55:
                            retVal = 16384;
                            break;
                        case 57:
                            retVal = 32768;
                    }
                }
        }

        // When enabled, the '2', '4', '5', '6' and '8' keys override any earlier result. For
        // example, key '2' gives 256 even if getGameAction had already mapped it to UP and bit 4.
        if (allowNumKeys) {
            switch (key) {
                case 50:
                    retVal = 256;
                    break;
                case 52:
                    retVal = 512;
                    break;
                case 53:
                    retVal = 128;
                    break;
                case 54:
                    retVal = 1024;
                    break;
                case 56:
                    retVal = 2048;
            }
        }

        // Any unmapped key returns 0, so pressing it queues the unchanged mask.
        return retVal;
    }
}
