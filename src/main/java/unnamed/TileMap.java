/*
 * Loads a layered tile map from a binary stream and draws it behind a scrolling camera. It either
 * streams tiles into a wrapping off-screen buffer or draws the visible cells straight to the
 * screen each frame. The calls depend on order: load fills the layers and tile sheets, initBuffers
 * derives map and buffer sizes from layers 0 and 2, createCamera needs those sizes, and render and
 * updateCamera need the camera. Most state is static and so shared by every instance, and the
 * shake methods move the static offsetX/offsetY origin that buffered drawing uses.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Chooses the rendering path: true keeps an off-screen buffer updated incrementally, false
     * redraws every visible tile each frame.
     */
    public static boolean buffered = true;
    /**
     * Indexed [layer][row][column]; each cell packs a tile index and a transform, as decoded in
     * drawTiles.
     */
    private short[][][] tileMap;

    public static Image[] tileImages;
    public static byte[] tilesAcross;
    /**
     * Set by initBuffers so that render refills the whole visible range into the buffer on the
     * next frame.
     */
    public static boolean needsRedraw;
    public static int layerCount;
    public short[] layerRows;
    public short[] layerCols;
    public static byte[] tileWidths;
    public static byte[] tileHeights;
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static SpriteRenderer renderer;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int mapRows;
    public static int mapCols;
    public static int tileW;
    public static int tileH;
    public static int mapWidthPx;
    public static int mapHeightPx;
    public static int bufferTilesY;
    public static int bufferTilesX;
    /**
     * Inclusive column and row range the buffer currently holds; render compares it with the
     * camera's range to find newly exposed tiles.
     */
    public static int visibleLeft;
    public static int visibleRight;
    public static int visibleTop;
    public static int visibleBottom;
    public static int viewWidth;
    public static int viewHeight;
    public static int layer2Rows;
    public static int layer2Cols;
    public static int layer2TileW;
    public static int layer2TileH;
    public static int layer2Tiles;
    private String[] imageNames;
    public static Scroller camera;
    /**
     * Pixel point the camera aims at, computed by updateCamera.
     */
    public static int[] cameraOffset = new int[2];
    /**
     * Screen position of the view's top-left corner; stepShake moves it and restores it to (0, 56)
     * after each cycle.
     */
    public static int offsetX = 0;
    public static int offsetY = 56;
    /**
     * Shake state: shakeStep indexes the offset table, shakeMode picks the axis, and shakeRepeats
     * counts remaining cycles, with -1 meaning endless and 0 meaning idle.
     */
    public byte shakeStep;
    public byte shakeMode;
    public byte shakeRepeats;
    /**
     * Ground line in pixels, set by updateHorizon and used by updateCamera and zoneAt.
     */
    public static int horizonY = 160;

    public TileMap() {
        this.shakeMode = -1;
        this.shakeRepeats = 0;
    }
    
    /**
     * Stream layout: an unsigned byte layer count, then per layer a short row count, short column
     * count, byte tile height, byte tile width and rows × columns cells in row-major order. A read
     * failure is only printed, leaving later layers null or partly filled, and image loading still
     * runs.
     */
    public final void load(final String path, final String[] imageNames) {
        try {
            final DataInputStream stream = GameUtils.openStream(path);
            TileMap.layerCount = stream.readUnsignedByte();
            this.layerRows = new short[TileMap.layerCount];
            this.layerCols = new short[TileMap.layerCount];
            TileMap.tileWidths = new byte[TileMap.layerCount];
            TileMap.tileHeights = new byte[TileMap.layerCount];
            this.tileMap = new short[TileMap.layerCount][][];
            for (int i = 0; i < TileMap.layerCount; ++i) {
                this.layerRows[i] = stream.readShort();
                this.layerCols[i] = stream.readShort();
                TileMap.tileHeights[i] = stream.readByte();
                TileMap.tileWidths[i] = stream.readByte();
                this.tileMap[i] = new short[this.layerRows[i]][this.layerCols[i]];
                for (int j = 0; j < this.layerRows[i]; ++j) {
                    for (int k = 0; k < this.layerCols[i]; ++k) {
                        // layer 2 is stored as bytes, the others as shorts
                        if (i == 2) {
                            // readByte is signed, so a stored 0xFF becomes -1, whose low 12 bits
                            // are 4095, the empty-tile marker.
                            this.tileMap[i][j][k] = stream.readByte();
                        }
                        else {
                            this.tileMap[i][j][k] = stream.readShort();
                        }
                    }
                }
            }
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.imageNames = imageNames;
        // Sheet l pairs with layer l, so imageNames must not be longer than the layer count or
        // tileWidths runs out.
        TileMap.tileImages = new Image[imageNames.length];
        TileMap.tilesAcross = new byte[TileMap.tileImages.length];
        for (int l = 0; l < TileMap.tileImages.length; ++l) {
            TileMap.tileImages[l] = this.loadImage(imageNames[l]);
            // Tiles per sheet row, e.g. a 96-pixel-wide sheet of 16-pixel tiles gives 6; drawing
            // uses it to turn a tile index into a source position.
            TileMap.tilesAcross[l] = (byte)(TileMap.tileImages[l].getWidth() / TileMap.tileWidths[l]);
        }
    }
    
    /**
     * Returns the cached image at the name's first position in imageNames, loading and storing it
     * there on first use, or null if the name is not listed; duplicate names reuse the image
     * loaded for the first one.
     */
    private Image loadImage(final String name) {
        for (int i = 0; i < this.imageNames.length; ++i) {
            if (name.equals(this.imageNames[i])) {
                if (TileMap.tileImages[i] != null) {
                    return TileMap.tileImages[i];
                }
                TileMap.tileImages[i] = GameUtils.loadImage(name);
                return TileMap.tileImages[i];
            }
        }
        return null;
    }
    
    /**
     * Must run after load; the sizes come from layer 0 and layer 2, so at least three layers are
     * required.
     */
    public final void initBuffers() {
        TileMap.mapRows = this.layerRows[0];
        TileMap.mapCols = this.layerCols[0];
        TileMap.tileW = TileMap.tileWidths[0];
        TileMap.tileH = TileMap.tileHeights[0];
        TileMap.mapWidthPx = TileMap.mapCols * TileMap.tileW;
        TileMap.mapHeightPx = TileMap.mapRows * TileMap.tileH;
        TileMap.layer2Rows = this.layerRows[2];
        TileMap.layer2Cols = this.layerCols[2];
        TileMap.layer2TileW = TileMap.tileWidths[2];
        TileMap.layer2TileH = TileMap.tileHeights[2];
        TileMap.layer2Tiles = TileMap.layer2Rows * TileMap.layer2TileW;
        TileMap.viewWidth = 240;
        TileMap.viewHeight = 255;
        // Rounds each view side up to whole tiles and adds one spare tile, so a view that
        // straddles tile edges still fits. With 16-pixel tiles, width 240 becomes 240 then 256 (16
        // columns) and height 255 becomes 270 then 272 (17 rows).
        TileMap.bufferWidth = TileMap.viewWidth + TileMap.viewWidth % TileMap.tileW;
        TileMap.bufferWidth = TileMap.bufferWidth / TileMap.tileW * TileMap.tileW + TileMap.tileW;
        TileMap.bufferHeight = TileMap.viewHeight + TileMap.viewHeight % TileMap.tileH;
        TileMap.bufferHeight = TileMap.bufferHeight / TileMap.tileH * TileMap.tileH + TileMap.tileH;
        TileMap.bufferTilesY = TileMap.bufferHeight / TileMap.tileH;
        TileMap.bufferTilesX = TileMap.bufferWidth / TileMap.tileW;
        if (TileMap.buffered) {
            TileMap.buffer = Image.createImage(TileMap.bufferWidth, TileMap.bufferHeight);
            TileMap.bufferGraphics = TileMap.buffer.getGraphics();
            // Sprite renderer that targets the buffer; drawTiles rewraps it on every call.
            TileMap.renderer = GameCanvas2.getInstance().wrapGraphics(TileMap.bufferGraphics);
        }
        TileMap.needsRedraw = true;
    }
    
    /**
     * Drops the map, sheets and buffer, so load and initBuffers must run again before render.
     * Static sizes and the camera are kept.
     */
    public final void release() {
        this.tileMap = null;
        TileMap.tileImages = null;
        this.layerRows = null;
        this.layerCols = null;
        TileMap.tileWidths = null;
        TileMap.tileHeights = null;
        TileMap.buffer = null;
        TileMap.bufferGraphics = null;
        TileMap.renderer = null;
    }
    
    /**
     * Clears the 240x320 screen, then finds the inclusive tile range under the camera: at x 100
     * with 16-pixel tiles that is columns 6 to 21.
     */
    public final void render(final SpriteRenderer spriteRenderer, final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        final int firstCol = getCameraX() / TileMap.tileW;
        final int lastCol = (getCameraX() + TileMap.viewWidth) / TileMap.tileW;
        final int firstRow = getCameraY() / TileMap.tileH;
        final int lastRow = (getCameraY() + TileMap.viewHeight) / TileMap.tileH;
        if (TileMap.buffered) {
            if (TileMap.needsRedraw) {
                visibleLeft = firstCol;
                visibleRight = lastCol;
                visibleTop = firstRow;
                visibleBottom = lastRow;
                drawTiles(visibleLeft, visibleTop, visibleRight, visibleBottom);
                TileMap.needsRedraw = false;
            }
            else {
                // Each map cell has a fixed buffer slot (column mod bufferTilesX, row mod
                // bufferTilesY), so tiles already drawn stay valid and only the columns beyond the
                // previous range are drawn, over the whole new row range.
                if (firstCol != visibleLeft || lastCol != visibleRight) {
                    if (lastCol > visibleRight) {
                        drawTiles(visibleRight + 1, firstRow, lastCol, lastRow);
                    }
                    else {
                        drawTiles(firstCol, firstRow, visibleLeft - 1, lastRow);
                    }
                    visibleLeft = firstCol;
                    visibleRight = lastCol;
                }
                // Newly exposed rows are drawn across the current column range, which the column
                // step above has already updated.
                if (firstRow != visibleTop || lastRow != visibleBottom) {
                    if (lastRow > visibleBottom) {
                        drawTiles(firstCol, visibleBottom + 1, lastCol, lastRow);
                    }
                    else {
                        drawTiles(firstCol, firstRow, lastCol, visibleTop - 1);
                    }
                    visibleTop = firstRow;
                    visibleBottom = lastRow;
                }
            }
            // the buffer wraps around, so the view may need up to four pieces
            final int bufferX = getCameraX() % TileMap.bufferWidth;
            final int bufferY = getCameraY() % TileMap.bufferHeight;
            final int bufferRight = (getCameraX() + TileMap.viewWidth) % TileMap.bufferWidth;
            final int bufferBottom = (getCameraY() + TileMap.viewHeight) % TileMap.bufferHeight;
            // bufferRight > bufferX means the view does not cross the buffer's right edge. Example
            // with bufferWidth 256 and camera x 200: bufferX is 200 and bufferRight is 440 mod 256
            // = 184, so a 56-pixel strip from x 200 goes to the screen's left and the 184 pixels
            // from x 0 follow at offsetX + 56. Anchor 20 is TOP|LEFT.
            if (bufferRight > bufferX) {
                if (bufferBottom > bufferY) {
                    GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, bufferX, bufferY, TileMap.viewWidth, TileMap.viewHeight, 0, TileMap.offsetX, TileMap.offsetY, 20);
                }
                else {
                    GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, bufferX, bufferY, TileMap.viewWidth, TileMap.viewHeight - bufferBottom, 0, TileMap.offsetX, TileMap.offsetY, 20);
                    GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, bufferX, 0, TileMap.viewWidth, bufferBottom, 0, TileMap.offsetX, TileMap.offsetY + TileMap.viewHeight - bufferBottom, 20);
                }
            }
            else if (bufferBottom > bufferY) {
                GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, bufferX, bufferY, TileMap.viewWidth - bufferRight, TileMap.viewHeight, 0, TileMap.offsetX, TileMap.offsetY, 20);
                GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, 0, bufferY, bufferRight, TileMap.viewHeight, 0, TileMap.offsetX + TileMap.viewWidth - bufferRight, TileMap.offsetY, 20);
            }
            else {
                GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, bufferX, bufferY, TileMap.viewWidth - bufferRight, TileMap.viewHeight - bufferBottom, 0, TileMap.offsetX, TileMap.offsetY, 20);
                GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, bufferX, 0, TileMap.viewWidth - bufferRight, bufferBottom, 0, TileMap.offsetX, TileMap.offsetY + TileMap.viewHeight - bufferBottom, 20);
                GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, 0, bufferY, bufferRight, TileMap.viewHeight - bufferBottom, 0, TileMap.offsetX + TileMap.viewWidth - bufferRight, TileMap.offsetY, 20);
                GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, 0, 0, bufferRight, bufferBottom, 0, TileMap.offsetX + TileMap.viewWidth - bufferRight, TileMap.offsetY + TileMap.viewHeight - bufferBottom, 20);
            }
        }
        else {
            // The unbuffered path draws every layer except the last straight to the screen, as
            // drawTiles also does.
            for (int i = 0; i < TileMap.layerCount - 1; ++i) {
                drawLayerRegion(spriteRenderer, getCameraX(), getCameraY(), TileMap.viewWidth, TileMap.viewHeight, i);
            }
        }
    }
    
    /**
     * Paints the inclusive cell range into the buffer's wrapped slots for each layer but the last,
     * in layer order so later layers cover earlier ones.
     */
    private void drawTiles(final int left, final int top, final int right, final int bottom) {
        TileMap.renderer = GameCanvas2.getInstance().wrapGraphics(TileMap.bufferGraphics);
        for (int i = 0; i < TileMap.layerCount - 1; ++i) {
            if (i != -1) {
                for (int j = top; j <= bottom; ++j) {
                    for (int k = left; k <= right; ++k) {
                        // Cells outside the map are filled black so the slot does not keep a tile
                        // from elsewhere in the map.
                        if (j < 0 || j >= TileMap.mapRows || k < 0 || k >= TileMap.mapCols) {
                            final int x = k % TileMap.bufferTilesX * TileMap.tileW;
                            final int y = j % TileMap.bufferTilesY * TileMap.tileH;
                            TileMap.bufferGraphics.setColor(0);
                            TileMap.bufferGraphics.fillRect(x, y, TileMap.tileW, TileMap.tileH);
                        }
                        else {
                            // low 12 bits: tile index (4095 = empty), high 4 bits: transform
                            final int tile = this.tileMap[i][j][k] & 0xFFF;
                            final int transform = (this.tileMap[i][j][k] & 0xF000) >> 12;
                            final int x = k % TileMap.bufferTilesX * TileMap.tileW;
                            final int y = j % TileMap.bufferTilesY * TileMap.tileH;
                            // Example: cell 0x3012 gives tile 18 and transform 3; with 6 tiles per
                            // sheet row and 16-pixel tiles the source is (0, 48). Layer 0's tile
                            // size is used for every layer.
                            final int srcX = tile % TileMap.tilesAcross[i] * TileMap.tileW;
                            final int srcY = tile / TileMap.tilesAcross[i] * TileMap.tileH;
                            // An empty cell draws nothing, so its slot keeps the pixels already
                            // there.
                            if (tile == 4095) {
                                continue;
                            }
                            TileMap.renderer.drawRegion(TileMap.tileImages[i], srcX, srcY, TileMap.tileW, TileMap.tileH, transform, x, y, 0);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Draws one layer's visible cells clipped to the map edges, placing each at its map position
     * minus the camera origin plus a fixed 56-pixel vertical offset; unlike the buffered path, it
     * does not use offsetX and offsetY.
     */
    private void drawLayerRegion(final SpriteRenderer spriteRenderer, final int x, final int y, final int width, final int height, final int layer) {
        if (layer == -1) {
            return;
        }
        int firstCol = x / TileMap.tileW;
        int lastCol = (x + width) / TileMap.tileW;
        int firstRow = y / TileMap.tileH;
        int lastRow = (y + height) / TileMap.tileH;
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastRow >= TileMap.mapRows) {
            lastRow = TileMap.mapRows - 1;
        }
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (lastCol >= TileMap.mapCols) {
            lastCol = TileMap.mapCols - 1;
        }
        for (int i = firstRow; i <= lastRow; ++i) {
            for (int j = firstCol; j <= lastCol; ++j) {
                final int tile = this.tileMap[layer][i][j] & 0xFFF;
                final int transform = (this.tileMap[layer][i][j] & 0xF000) >> 12;
                final int screenX = j * TileMap.tileW - x;
                final int screenY = i * TileMap.tileH - y;
                final int srcX = tile % TileMap.tilesAcross[layer] * TileMap.tileW;
                final int srcY = tile / TileMap.tilesAcross[layer] * TileMap.tileH;
                if (tile == 4095) {
                    continue;
                }
                spriteRenderer.drawRegion(TileMap.tileImages[layer], srcX, srcY, TileMap.tileW, TileMap.tileH, transform, screenX + 0, screenY + 56, 0);
            }
        }
    }
    
    /**
     * Must follow initBuffers, since the bounds use mapWidthPx and mapHeightPx; 240 and 255 equal
     * the view size set there.
     */
    public static void createCamera() {
        TileMap.camera = new Scroller(TileMap.offsetX, TileMap.offsetY, 240, 255, 120, 204);
        TileMap.camera.setBounds(0, 0, TileMap.mapWidthPx, TileMap.mapHeightPx);
    }
    
    /**
     * Unit positions carry 10 fractional bits. The x target is the midpoint of the first two
     * units: 100 and 200 pixels (102400 and 204800) give half the gap, 51200, plus the smaller
     * value, 102400, for 153600, shifted down to 150. Both y values equal the horizon, so the y
     * target is horizonY.
     */
    public static void updateCamera() {
        final GameCanvas state = GameCanvas2.getInstance().state;
        final int leftX = state.units[0].posX;
        final int leftY = TileMap.horizonY << 10;
        final int rightX = state.units[1].posX;
        final int rightY = TileMap.horizonY << 10;
        TileMap.cameraOffset[0] = (Math.abs(leftX - rightX) >> 1) + ((leftX < rightX) ? leftX : rightX);
        TileMap.cameraOffset[1] = (Math.abs(leftY - rightY) >> 1) + ((leftY < rightY) ? leftY : rightY);
        TileMap.cameraOffset[0] >>= 10;
        TileMap.cameraOffset[1] >>= 10;
        TileMap.camera.setTargetX(TileMap.cameraOffset[0], 5, 10, false);
        TileMap.camera.setTargetY(TileMap.cameraOffset[1], 1, 1, false);
        TileMap.camera.update();
    }
    
    public static int getCameraX() {
        return TileMap.camera.getX();
    }
    
    public static int getCameraY() {
        return TileMap.camera.getY();
    }

    /**
     * Ignores repeats below -1, and ignores a request for the mode already running unless force is
     * set; otherwise it restarts from step 0.
     */
    private void setShake(final int mode, final int repeats, final boolean force) {
        if (repeats < -1) {
            return;
        }
        if (this.shakeMode == mode && !force) {
            return;
        }
        this.shakeMode = (byte)mode;
        this.shakeRepeats = (byte)repeats;
        this.shakeStep = 0;
    }
    
    public final void startShake() {
        // Vertical shake for one cycle, restarting any shake in progress.
        this.setShake(2, 1, true);
    }
    
    /**
     * Does nothing once shakeRepeats is 0. Each step adds the table entry to the origin, so the
     * offsets accumulate: in mode 2 offsetY runs 52, 56, 54, 56, 55, 56. Modes 4 and 5 only
     * shorten the cycle to two steps without moving anything.
     */
    public final void stepShake() {
        if (this.shakeRepeats == 0) {
            return;
        }
        byte dx = 0;
        byte dy = 0;
        byte[] offsets = { -4, 4, -2, 2, -1, 1 };
        switch (this.shakeMode) {
            case 1: {
                dx = offsets[this.shakeStep];
                break;
            }
            case 2: {
                dy = offsets[this.shakeStep];
                break;
            }
            case 3: {
                dx = (dy = new byte[] { 1, -1, -1, 0, 0, 0 }[this.shakeStep]);
                break;
            }
            case 4: {
                offsets = new byte[] { 1, -1 };
                break;
            }
            case 5: {
                offsets = new byte[] { 1, 0 };
                break;
            }
        }
        TileMap.offsetX += dx;
        TileMap.offsetY += dy;
        // The post-increment test is true on the step whose index is length - 1, so a cycle lasts
        // length steps; then the origin is reset and a finite repeat count drops by one.
        if (this.shakeStep++ > offsets.length - 2) {
            this.shakeStep = 0;
            if (this.shakeRepeats != -1) {
                --this.shakeRepeats;
                if (this.shakeRepeats == 0) {
                    this.shakeRepeats = 0;
                }
            }
            TileMap.offsetX = 0;
            TileMap.offsetY = 56;
        }
    }
    
    /**
     * Background indexes other than 0 to 2 leave horizonY unchanged.
     */
    public static void updateHorizon() {
        switch (GameCanvas2.getInstance().state.backgroundIndex) {
            case 0: {
                TileMap.horizonY = 175;
                break;
            }
            case 1: {
                TileMap.horizonY = 165;
                break;
            }
            case 2: {
                TileMap.horizonY = 160;
                break;
            }
        }
    }
    
    /**
     * Returns -1 outside the map, where the right and bottom edges count as inside. Otherwise it
     * returns 1 below the horizon and 2 at or above it: with horizonY 160, y 160 gives 2 and y 161
     * gives 1.
     */
    public static int zoneAt(final int x, final int y) {
        if (x < 0 || x > TileMap.mapWidthPx || y < 0 || y > TileMap.mapHeightPx) {
            return -1;
        }
        return (y > TileMap.horizonY) ? 1 : 2;
    }
}
