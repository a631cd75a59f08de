package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Estado individual de reproducción para una instancia de animación.
 */
public class AnimationState {
    /**
     * Positions in the same units the caller passes to draw as worldX and worldY.
     */
    public int posX;
    public int posY;
    public int posZ;
    /** Indica si la animación ha terminado de reproducirse. */
    public boolean finished;

    /**
     * Frame pendiente: si es != -1, se usa este frame en vez de state[0]
     * al renderizar.
     */
    private int pendingFrame = -1;

    /** Buffer de estado: [0]=frame, [1]=animación actual. */
    private int[] state = new int[4];

    /** Referencia a los datos de animación (frames, cajas). */
    public AnimationData table;

    /** Si es true, no se renderiza. */
    private boolean hidden;

    /** Si es true, la animación se reproduce en loop al alcanzar el final. */
    private boolean loop = true;

    /** Imágenes usadas al dibujar las partes de cada frame. */
    public Image[] images;

    /**
     * Establece la animación activa y reinicia el frame a 0.
     * @param anim  índice de la animación
     * @param forceReset si es true, reinicia aunque sea la misma animación
     * @param loop  si es true, loopea al terminar
     */
    public void setAnimation(int anim, boolean forceReset, boolean loop) {
        // The non-short-circuit OR evaluates both sides. On a fresh instance state[1] is already
        // 0, so setAnimation(0, false, ...) changes nothing: frame, finished and the loop flag
        // stay as they were.
        if (forceReset | anim != state[1]) {
            state[1] = anim;
            // Both counters that table.advance walks restart at zero, so playback begins at frame
            // 0 of the new animation.
            state[2] = state[3] = 0;
            state[0] = table.getFrame(state[1], state[2]);
            finished = false;
            // Drops any frame override so the new animation's own frame is drawn.
            pendingFrame = -1;
            this.loop = loop;
        }
    }

    /**
     * Avanza la animación un frame y actualiza finished.
     */
    public void advance() {
        // Overwritten on every tick, so finished can go back to false.
        finished = table.advance(state, loop);
    }

    /**
     * Dibuja el frame pendiente (si lo hay) o el frame actual.
     */
    public final void draw(SpriteRenderer renderer, int worldX, int worldY, boolean flipH, boolean flipV) {
        if (!hidden) {
            // -1 means no override is pending.
            int frame = this.pendingFrame != -1 ? this.pendingFrame : this.state[0];
            drawFrame(renderer, worldX, worldY, frame, flipH, flipV);
        }
    }

    /**
     * Dibuja un frame específico con el renderer indicado, salvo que esté oculto.
     */
    public final void drawFrame(SpriteRenderer g, int worldX, int worldY, int frame, boolean flipH, boolean flipV) {
        if (!hidden)
            table.drawParts(g, images, worldX, worldY, frame, flipH, flipV);
    }

    /** Libera las imágenes. */
    public final void clearImages() {
        this.images = null;
    }

    /** Índice de la animación actualmente activa. */
    public final int getAnimation() {
        return this.state[1];
    }

    /** Cantidad de frames en la animación activa. */
    public final int getFrameCount() {
        // Valid only while getAnimation() is inside frameCounts.
        return this.table.frameCounts[this.state[1]];
    }

    /** Caja de ataque del frame actual. */
    public final int attackBox(int index, boolean flip) {
        return this.table.getAttackBox(this.state[0], index, flip);
    }

    /** Caja del cuerpo del frame actual. */
    public final int bodyBox(int index, boolean flip) {
        return this.table.getBodyBox(this.state[0], index, flip);
    }
}
