package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    public static boolean buffered = true;
    private short[][][] tileMap;

    public static Image[] tileImages;
    public static byte[] tilesAcross;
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
    public static int[] cameraOffset = new int[2];
    public static int offsetX = 0;
    public static int offsetY = 56;
    public byte animStep;
    public byte animMode;
    public byte animRepeat;
    public static int horizonY = 160;

    public TileMap() {
        final byte[] a2 = { -4, 4, -2, 2, -1, 1 };
        this.animMode = -1;
        this.animRepeat = 0;
    }
    
    public final void load(final String s, final String[] imageNames) {
        try {
            final DataInputStream openStream = GameUtils.openStream(s);
            TileMap.layerCount = openStream.readUnsignedByte();
            this.layerRows = new short[TileMap.layerCount];
            this.layerCols = new short[TileMap.layerCount];
            TileMap.tileWidths = new byte[TileMap.layerCount];
            TileMap.tileHeights = new byte[TileMap.layerCount];
            this.tileMap = new short[TileMap.layerCount][][];
            for (int i = 0; i < TileMap.layerCount; ++i) {
                this.layerRows[i] = openStream.readShort();
                this.layerCols[i] = openStream.readShort();
                TileMap.tileHeights[i] = openStream.readByte();
                TileMap.tileWidths[i] = openStream.readByte();
                this.tileMap[i] = new short[this.layerRows[i]][this.layerCols[i]];
                for (int j = 0; j < this.layerRows[i]; ++j) {
                    for (int k = 0; k < this.layerCols[i]; ++k) {
                        // layer 2 is stored as bytes, the others as shorts
                        if (i == 2) {
                            this.tileMap[i][j][k] = openStream.readByte();
                        }
                        else {
                            this.tileMap[i][j][k] = openStream.readShort();
                        }
                    }
                }
            }
            openStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.imageNames = imageNames;
        TileMap.tileImages = new Image[imageNames.length];
        TileMap.tilesAcross = new byte[TileMap.tileImages.length];
        for (int l = 0; l < TileMap.tileImages.length; ++l) {
            TileMap.tileImages[l] = this.loadImage(imageNames[l]);
            TileMap.tilesAcross[l] = (byte)(TileMap.tileImages[l].getWidth() / TileMap.tileWidths[l]);
        }
    }
    
    private Image loadImage(final String s) {
        for (int i = 0; i < this.imageNames.length; ++i) {
            if (s.equals(this.imageNames[i])) {
                if (TileMap.tileImages[i] != null) {
                    return TileMap.tileImages[i];
                }
                TileMap.tileImages[i] = GameUtils.loadImage(s);
                return TileMap.tileImages[i];
            }
        }
        return null;
    }
    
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
        TileMap.bufferWidth = TileMap.viewWidth + TileMap.viewWidth % TileMap.tileW;
        TileMap.bufferWidth = TileMap.bufferWidth / TileMap.tileW * TileMap.tileW + TileMap.tileW;
        TileMap.bufferHeight = TileMap.viewHeight + TileMap.viewHeight % TileMap.tileH;
        TileMap.bufferHeight = TileMap.bufferHeight / TileMap.tileH * TileMap.tileH + TileMap.tileH;
        TileMap.bufferTilesY = TileMap.bufferHeight / TileMap.tileH;
        TileMap.bufferTilesX = TileMap.bufferWidth / TileMap.tileW;
        if (TileMap.buffered) {
            TileMap.buffer = Image.createImage(TileMap.bufferWidth, TileMap.bufferHeight);
            TileMap.bufferGraphics = TileMap.buffer.getGraphics();
            TileMap.renderer = GameCanvas2.getInstance().wrapGraphics(TileMap.bufferGraphics);
        }
        TileMap.needsRedraw = true;
    }
    
    public final void release() {
        this.tileMap = (short[][][])null;
        TileMap.tileImages = null;
        this.layerRows = null;
        this.layerCols = null;
        TileMap.tileWidths = null;
        TileMap.tileHeights = null;
        TileMap.buffer = null;
        TileMap.bufferGraphics = null;
        TileMap.renderer = null;
    }
    
    public final void render(final SpriteRenderer spriteRenderer, final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        final int n = getCameraX() / TileMap.tileW;
        final int n2 = (getCameraX() + TileMap.viewWidth) / TileMap.tileW;
        final int n3 = getCameraY() / TileMap.tileH;
        final int n4 = (getCameraY() + TileMap.viewHeight) / TileMap.tileH;
        if (TileMap.buffered) {
            if (TileMap.needsRedraw) {
                visibleLeft = n;
                visibleRight = n2;
                visibleTop = n3;
                visibleBottom = n4;
                drawTiles(visibleLeft, visibleTop, visibleRight, visibleBottom);
                TileMap.needsRedraw = false;
            }
            else {
                if (n != visibleLeft || n2 != visibleRight) {
                    if (n2 > visibleRight) {
                        drawTiles(visibleRight + 1, n3, n2, n4);
                    }
                    else {
                        drawTiles(n, n3, visibleLeft - 1, n4);
                    }
                    visibleLeft = n;
                    visibleRight = n2;
                }
                if (n3 != visibleTop || n4 != visibleBottom) {
                    if (n4 > visibleBottom) {
                        drawTiles(n, visibleBottom + 1, n2, n4);
                    }
                    else {
                        drawTiles(n, n3, n2, visibleTop - 1);
                    }
                    visibleTop = n3;
                    visibleBottom = n4;
                }
            }
            // the buffer wraps around, so the view may need up to four pieces
            final int n5 = getCameraX() % TileMap.bufferWidth;
            final int n6 = getCameraY() % TileMap.bufferHeight;
            final int n7 = (getCameraX() + TileMap.viewWidth) % TileMap.bufferWidth;
            final int n8 = (getCameraY() + TileMap.viewHeight) % TileMap.bufferHeight;
            if (n7 > n5) {
                if (n8 > n6) {
                    GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, n5, n6, TileMap.viewWidth, TileMap.viewHeight, 0, TileMap.offsetX, TileMap.offsetY, 20);
                }
                else {
                    GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, n5, n6, TileMap.viewWidth, TileMap.viewHeight - n8, 0, TileMap.offsetX, TileMap.offsetY, 20);
                    GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, n5, 0, TileMap.viewWidth, n8, 0, TileMap.offsetX, TileMap.offsetY + TileMap.viewHeight - n8, 20);
                }
            }
            else if (n8 > n6) {
                GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, n5, n6, TileMap.viewWidth - n7, TileMap.viewHeight, 0, TileMap.offsetX, TileMap.offsetY, 20);
                GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, 0, n6, n7, TileMap.viewHeight, 0, TileMap.offsetX + TileMap.viewWidth - n7, TileMap.offsetY, 20);
            }
            else {
                GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, n5, n6, TileMap.viewWidth - n7, TileMap.viewHeight - n8, 0, TileMap.offsetX, TileMap.offsetY, 20);
                GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, n5, 0, TileMap.viewWidth - n7, n8, 0, TileMap.offsetX, TileMap.offsetY + TileMap.viewHeight - n8, 20);
                GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, 0, n6, n7, TileMap.viewHeight - n8, 0, TileMap.offsetX + TileMap.viewWidth - n7, TileMap.offsetY, 20);
                GameUtils.drawImageClipped(spriteRenderer, TileMap.buffer, 0, 0, n7, n8, 0, TileMap.offsetX + TileMap.viewWidth - n7, TileMap.offsetY + TileMap.viewHeight - n8, 20);
            }
        }
        else {
            for (int i = 0; i < TileMap.layerCount - 1; ++i) {
                drawLayerRegion(spriteRenderer, getCameraX(), getCameraY(), TileMap.viewWidth, TileMap.viewHeight, i);
            }
        }
    }
    
    private void drawTiles(final int n, final int n2, final int n3, final int n4) {
        TileMap.renderer = GameCanvas2.getInstance().wrapGraphics(TileMap.bufferGraphics);
        for (int i = 0; i < TileMap.layerCount - 1; ++i) {
            if (i != -1) {
                for (int j = n2; j <= n4; ++j) {
                    for (int k = n; k <= n3; ++k) {
                        if (j < 0 || j >= TileMap.mapRows || k < 0 || k >= TileMap.mapCols) {
                            final int n5 = k % TileMap.bufferTilesX * TileMap.tileW;
                            final int n6 = j % TileMap.bufferTilesY * TileMap.tileH;
                            TileMap.bufferGraphics.setColor(0);
                            TileMap.bufferGraphics.fillRect(n5, n6, TileMap.tileW, TileMap.tileH);
                        }
                        else {
                            // low 12 bits: tile index (4095 = empty), high 4 bits: transform
                            final int n7 = this.tileMap[i][j][k] & 0xFFF;
                            final int n8 = (this.tileMap[i][j][k] & 0xF000) >> 12;
                            final int n9 = k % TileMap.bufferTilesX * TileMap.tileW;
                            final int n10 = j % TileMap.bufferTilesY * TileMap.tileH;
                            final int n11 = n7 % TileMap.tilesAcross[i] * TileMap.tileW;
                            final int n12 = n7 / TileMap.tilesAcross[i] * TileMap.tileH;
                            if (n7 == 4095) {
                                continue;
                            }
                            TileMap.renderer.drawRegion(TileMap.tileImages[i], n11, n12, TileMap.tileW, TileMap.tileH, n8, n9, n10, 0);
                        }
                    }
                }
            }
        }
    }
    
    private void drawLayerRegion(final SpriteRenderer spriteRenderer, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n5 == -1) {
            return;
        }
        int n6 = n / TileMap.tileW;
        int n7 = (n + n3) / TileMap.tileW;
        int n8 = n2 / TileMap.tileH;
        int n9 = (n2 + n4) / TileMap.tileH;
        if (n8 < 0) {
            n8 = 0;
        }
        if (n9 >= TileMap.mapRows) {
            n9 = TileMap.mapRows - 1;
        }
        if (n6 < 0) {
            n6 = 0;
        }
        if (n7 >= TileMap.mapCols) {
            n7 = TileMap.mapCols - 1;
        }
        for (int i = n8; i <= n9; ++i) {
            for (int j = n6; j <= n7; ++j) {
                final int n10 = this.tileMap[n5][i][j] & 0xFFF;
                final int n11 = (this.tileMap[n5][i][j] & 0xF000) >> 12;
                final int n12 = j * TileMap.tileW - n;
                final int n13 = i * TileMap.tileH - n2;
                final int n14 = n10 % TileMap.tilesAcross[n5] * TileMap.tileW;
                final int n15 = n10 / TileMap.tilesAcross[n5] * TileMap.tileH;
                if (n10 == 4095) {
                    continue;
                }
                spriteRenderer.drawRegion(TileMap.tileImages[n5], n14, n15, TileMap.tileW, TileMap.tileH, n11, n12 + 0, n13 + 56, 0);
            }
        }
    }
    
    public static void createCamera() {
        TileMap.camera = new Scroller(TileMap.offsetX, TileMap.offsetY, 240, 255, 120, 204);
        TileMap.camera.setBounds(0, 0, TileMap.mapWidthPx, TileMap.mapHeightPx);
    }
    
    public static void updateCamera() {
        final GameCanvas instance = GameCanvas2.getInstance().state;
        final int posX = instance.units[0].posX;
        final int n = TileMap.horizonY << 10;
        final int posX2 = instance.units[1].posX;
        final int n2 = TileMap.horizonY << 10;
        TileMap.cameraOffset[0] = (Math.abs(posX - posX2) >> 1) + ((posX < posX2) ? posX : posX2);
        TileMap.cameraOffset[1] = (Math.abs(n - n2) >> 1) + ((n < n2) ? n : n2);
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

    private void setAnim(final int animMode, final int animRepeat, final boolean b) {
        if (animRepeat < -1) {
            return;
        }
        if (this.animMode == animMode && !b) {
            return;
        }
        this.animMode = (byte)animMode;
        this.animRepeat = (byte)animRepeat;
        this.animStep = 0;
    }
    
    public final void startAnim() {
        this.setAnim(2, 1, true);
    }
    
    public final void stepAnim() {
        if (this.animRepeat == 0) {
            return;
        }
        byte b = 0;
        byte b2 = 0;
        byte[] a2 = { -4, 4, -2, 2, -1, 1 };
        switch (this.animMode) {
            case 1: {
                b = a2[this.animStep];
                break;
            }
            case 2: {
                b2 = a2[this.animStep];
                break;
            }
            case 3: {
                b = (b2 = new byte[] { 1, -1, -1, 0, 0, 0 }[this.animStep]);
                break;
            }
            case 4: {
                a2 = new byte[] { 1, -1 };
                break;
            }
            case 5: {
                a2 = new byte[] { 1, 0 };
                break;
            }
        }
        TileMap.offsetX += b;
        TileMap.offsetY += b2;
        if (this.animStep++ > a2.length - 2) {
            this.animStep = 0;
            if (this.animRepeat != -1) {
                --this.animRepeat;
                if (this.animRepeat == 0) {
                    this.animRepeat = 0;
                }
            }
            TileMap.offsetX = 0;
            TileMap.offsetY = 56;
        }
    }
    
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
    
    public static int zoneAt(final int n, final int n2) {
        if (n < 0 || n > TileMap.mapWidthPx || n2 < 0 || n2 > TileMap.mapHeightPx) {
            return -1;
        }
        return (n2 > TileMap.horizonY) ? 1 : 2;
    }
}
