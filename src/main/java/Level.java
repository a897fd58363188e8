/*
 * Holds one game level: a tile grid read from a map resource, collision edges built from per-tile
 * flag bits, and trigger points, paths, actors, props and decorative sprites read from an object
 * resource. It also keeps a camera with scroll and shake offsets. The setup calls depend on each
 * other. loadSprites must start at stage 0, loadObjects reads the sprite tables loadSprites
 * filled, and buildEdges reads the grid and edge count from loadMap and turns them into merged
 * edges sorted by x. Each frame, update advances objects and fires triggers, updateCamera sets
 * camX and camY, and the paint methods draw relative to that camera. Most positions are fixed
 * point with 10 fractional bits.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

abstract class Level {
    /**
     * Half the pixel size passed to the constructor. It is the on-screen step between tiles in
     * paintTiles and the pixel size of one map cell.
     */
    private final int cellHalfW;
    private final int cellHalfH;
    /**
     * The same half sizes in fixed point, shifted left by 10. With a constructor width of 32,
     * cellHalfW is 16 and cellW is 16 << 10 = 16384.
     */
    private final int cellW;
    private final int cellH;
    private int mapCols;
    private int mapRows;
    /**
     * Map size in pixels, set in buildEdges as the cell count times the half cell size. getWidth
     * and getHeight return it in fixed point.
     */
    private int widthPx;
    private int heightPx;
    /**
     * Attribute byte per tile type, indexed by the values stored in tileMap. It is only kept until
     * buildEdges, which clears it.
     */
    private byte[] tileTypes;
    /**
     * Count of set edge bits over all cells, taken in loadMap. buildEdges sizes its raw edge
     * arrays with it, so both methods must test the same six bits.
     */
    private int solidEdgeCount;
    /**
     * One byte per cell, row by row, mapCols per row. Value 0 is never drawn, and any other value
     * t draws tileImages[t - 1].
     */
    private byte[] tileMap;
    private Sprite[] tileImages;
    /**
     * Position of the focus point on screen, in pixels, as left by updateCamera.
     */
    private int viewTileX;
    private int viewTileY;
    /**
     * Extra pixel offset added to the screen-center anchor in updateCamera. setShiftX and
     * setShiftY, the scroll and the shake all write it.
     */
    private int camOffX;
    private int camOffY;
    /**
     * Top-left of the view in fixed-point world units. It is clamped at the left, right and bottom
     * but not at the top, so camY can be negative.
     */
    private int camX;
    private int camY;
    /**
     * Center of the type-0 point, set by loadObjects, which throws when there is none.
     */
    private int startX;
    private int startY;
    /**
     * Trigger points as parallel arrays. pointUsed marks points that no longer fire; it starts
     * true for type 0 and for types 200 and above.
     */
    private int[] pointX;
    private int[] pointY;
    private int[] pointType;
    private boolean[] pointUsed;
    /**
     * Decorative sprites whose record flag byte was nonzero. x and y hold the pixel top-left and
     * type holds an index into the sprite tables; paintAll draws them.
     */
    private int[] solidObjX;
    private int[] solidObjY;
    private byte[] solidObjType;
    /**
     * Same layout for records whose flag byte was 0. paintTiles draws these after the tiles and
     * before the actors.
     */
    private int[] itemX;
    private int[] itemY;
    private byte[] itemType;
    private MovingObject[] actors = null;
    /**
     * Collision edges in fixed point, as parallel arrays. After buildEdges each edge's x1 is no
     * greater than its x2 and the arrays are sorted by x1, which the range search in hitTestEdges
     * relies on. Normals are 1024 long along an axis, or have equal-sized diagonal parts.
     */
    private int[] edgeX1;
    private int[] edgeY1;
    private int[] edgeX2;
    private int[] edgeY2;
    private int[] edgeNormalX;
    private int[] edgeNormalY;
    /**
     * Index of the edge chosen by the last hitTestEdges call, or -1 when that call found none.
     */
    private int hitEdge;
    protected Enemy[] props;
    /**
     * Parallel static tables indexed by sprite stage: object type id, resource id, bit tested
     * against stageMask, and starting sequence. Each holds one entry.
     */
    private static final int[] spriteKindIds = { 16 };
    private static int[] spriteIds = { 36 };
    private static final int[] spriteFlagMask = { 2 };
    private static final int[] spriteFrame = { 0 };
    /**
     * Per-stage loaded sprite, its bounds size, and whether it was drawn since the last update. A
     * null entry means that stage was not loaded.
     */
    private Mover2[] sprites;
    private int[] spriteW;
    private int[] spriteH;
    private boolean[] spriteDirty;
    /**
     * Scroll state for tickScroll: the starting x and y offsets and the time still left out of
     * 2000.
     */
    private boolean scrolling;
    private int scrollStartDist;
    private int scrollTargetDist;
    private int scrollTime;
    /**
     * Shake state for updateShake: elapsed time out of 500 and the camOffY value to oscillate
     * around.
     */
    private boolean shaking;
    private int shakeTime;
    private int shakeBaseY;

    abstract void onLoad();

    /**
     * Called from update for a trigger point whose type is outside 100..199, once per point, with
     * the point's index and type.
     */
    abstract void handleTrigger(int i, int type);

    public final int getCellW() {
        return cellW;
    }

    public final int getCellH() {
        return cellH;
    }

    /**
     * Converts the pixel width to the fixed-point units used by world positions.
     */
    public final int getWidth() {
        return widthPx << 10;
    }

    public final int getHeight() {
        return heightPx << 10;
    }

    public final int getPointCount() {
        return pointType.length;
    }

    public final int getPointX(int i) {
        return pointX[i];
    }

    public final int getPointY(int i) {
        return pointY[i];
    }

    public final int getPointType(int i) {
        return pointType[i];
    }

    public final int getEdgeX1(int i) {
        return edgeX1[i];
    }

    public final int getEdgeX2(int i) {
        return edgeX2[i];
    }

    public final int getEdgeY1(int i) {
        return edgeY1[i];
    }

    /**
     * Only meaningful right after hitTestEdges.
     */
    public final int getHitEdge() {
        return hitEdge;
    }

    /**
     * Reports whether stage 0's sprite was drawn since update last cleared the flags. Needs
     * loadSprites to have allocated the arrays.
     */
    public final boolean hasSpriteDirty() {
        return spriteDirty[0];
    }

    /**
     * The given pixel sizes are halved before use. For example, 32 by 24 gives half sizes 16 and
     * 12, so cellW is 16384 and cellH is 12288.
     */
    public Level(int cellWPx, int cellHPx) {
        shaking = false;
        cellHalfW = cellWPx / 2;
        cellHalfH = cellHPx / 2;
        cellW = cellHalfW << 10;
        cellH = cellHalfH << 10;
    }

    /**
     * Drops every level reference so a new level can be loaded. Props are released and actors
     * disposed before their arrays are cleared. sprites is read without a null check, so
     * loadSprites must have run.
     */
    public void unload() {
        tileTypes = null;
        tileMap = null;
        tileImages = null;
        pointX = null;
        pointY = null;
        pointType = null;
        pointUsed = null;
        solidObjX = null;
        solidObjY = null;
        solidObjType = null;
        itemX = null;
        itemY = null;
        itemType = null;
        edgeX1 = null;
        edgeY1 = null;
        edgeX2 = null;
        edgeY2 = null;
        edgeNormalX = null;
        edgeNormalY = null;
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                props[i].release();
                props[i] = null;
            }
        }
        props = null;
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                actors[i].dispose();
                actors[i] = null;
            }
            actors = null;
        }
        // Only stages that actually loaded a sprite are unloaded, matching the Init.load calls in
        // loadSprites.
        for (int i = 0; i < spriteIds.length; i++) {
            if (sprites[i] != null) {
                Init.unload(spriteIds[i], 0);
                sprites[i] = null;
            }
        }
        sprites = null;
        spriteW = null;
        spriteH = null;
        spriteDirty = null;
        EffectPool.release();
    }

    public final int getStartX() {
        return startX;
    }

    public final int getStartY() {
        return startY;
    }

    public final int getViewTileX() {
        return viewTileX;
    }

    public final int getViewTileY() {
        return viewTileY;
    }

    /**
     * Sets the offset directly. A running scroll or shake overwrites it on its next tick.
     */
    public final void setShiftX(int i) {
        camOffX = i;
    }

    public final void setShiftY(int i) {
        camOffY = i;
    }

    public final int getCamX() {
        return camX;
    }

    public final int getCamY() {
        return camY;
    }

    public final boolean isScrolling() {
        return scrolling;
    }

    /**
     * Sets the camera offsets to the given pixel distances, then tickScroll shrinks them linearly
     * to 0 over 2000 units of dt. For example, distX 40 gives camOffX 40 at once, 30 after 500
     * units, and 0 once 2000 have passed.
     */
    public final void startScroll(int distX, int distY) {
        scrollStartDist = distX;
        camOffX = distX;
        scrollTargetDist = distY;
        camOffY = distY;
        scrollTime = 2000;
        scrolling = true;
        // A zero-length tick applies the offsets immediately.
        tickScroll(0);
    }

    private void tickScroll(int dt) {
        if (!scrolling) {
            return;
        }
        // The offset is computed before the time is reduced, so each tick shows the state left by
        // the previous one. The final tick forces both offsets to 0 and ends the scroll.
        camOffX = scrollStartDist * scrollTime / 2000;
        camOffY = scrollTargetDist * scrollTime / 2000;
        scrollTime -= dt;
        if (scrollTime <= 0) {
            camOffY = 0;
            camOffX = 0;
            scrolling = false;
        }
    }

    /**
     * Oscillates camOffY around its current value for 500 units of dt, then restores that value.
     * In update, tickScroll runs first, so while a shake runs it replaces any vertical scroll
     * offset.
     */
    public final void startShake() {
        shaking = true;
        shakeTime = 0;
        shakeBaseY = camOffY;
        updateShake(0);
    }

    private void updateShake(int dt) {
        if (!shaking) {
            return;
        }
        // The sine argument rises from 0 at the start to 720 at the end. The product with 10 is
        // shifted right by 10, so if sinFixed returns values in 1024ths, the swing is at most 10
        // pixels either way.
        camOffY = shakeBaseY + (10 * TrigMath.sinFixed(720 * shakeTime / 500) >> 10);
        shakeTime += dt;
        if (shakeTime >= 500) {
            camOffY = shakeBaseY;
            shaking = false;
        }
    }

    /**
     * Loads the sprite for one stage. Stage 0 allocates every per-stage array, so it must be the
     * first call. A stage loads only when its bit is set in stageMask; otherwise its entry stays
     * null and loadObjects drops objects of that type. Mover2.bounds is a shared static result of
     * computeBounds, so it is read right after that call.
     */
    public final void loadSprites(int stage, int stageMask) {
        if (stage == 0) {
            sprites = new Mover2[spriteIds.length];
            spriteW = new int[spriteIds.length];
            spriteH = new int[spriteIds.length];
            spriteDirty = new boolean[spriteIds.length];
        }
        if ((spriteFlagMask[stage] & stageMask) == 0) {
            return;
        }
        Init.load(spriteIds[stage], 0);
        sprites[stage] = new Mover2(spriteIds[stage], 0);
        sprites[stage].setSequence(spriteFrame[stage], true);
        sprites[stage].computeBounds();
        // A reported width of 1 means no usable image: the resource is released and the stage is
        // left empty.
        if (Mover2.bounds[4] == 1) {
            Init.unload(spriteIds[stage], 0);
            sprites[stage] = null;
        } else {
            spriteW[stage] = Mover2.bounds[4];
            spriteH[stage] = Mover2.bounds[5];
            spriteDirty[stage] = false;
        }
    }

    /**
     * Reads the map header and grid. Multi-byte counts are little-endian, low byte first. Each
     * tile type record is 12 bytes, and only its attribute byte is kept. The cells follow, one
     * byte each, row by row, and every set bit among 1, 2, 4, 8, 16 and 32 counts one edge. I/O
     * errors become a RuntimeException.
     */
    public final void loadMap(int resourceId) {
        try {
            DataInputStream in = Strings.openStream(resourceId);
            try {
                in.skip(4L);
                in.skip(4L);
                mapCols = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                mapRows = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                int tileTypeCount = in.readUnsignedByte();
                tileTypes = new byte[tileTypeCount];
                for (int i2 = 0; i2 < tileTypeCount; i2++) {
                    in.skip(10L);
                    tileTypes[i2] = (byte) in.readUnsignedByte();
                    in.skip(1L);
                }
                tileMap = new byte[mapCols * mapRows];
                solidEdgeCount = 0;
                int idx = 0;
                for (int y = 0; y < mapRows; y++) {
                    for (int x = 0; x < mapCols; x++) {
                        tileMap[idx] = (byte) in.readUnsignedByte();
                        // A cell byte indexes tileTypes directly, so it must be below the tile
                        // type count.
                        byte attr = tileTypes[tileMap[idx]];
                        if ((attr & 8) != 0) {
                            solidEdgeCount++;
                        }
                        if ((attr & 4) != 0) {
                            solidEdgeCount++;
                        }
                        if ((attr & 2) != 0) {
                            solidEdgeCount++;
                        }
                        if ((attr & 1) != 0) {
                            solidEdgeCount++;
                        }
                        if ((attr & 16) != 0) {
                            solidEdgeCount++;
                        }
                        if ((attr & 32) != 0) {
                            solidEdgeCount++;
                        }
                        idx++;
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Level::loadMap() failed");
        }
    }

    /**
     * Reads a little-endian 16-bit byte count and skips that many bytes.
     */
    public void skipSection(DataInputStream in) throws IOException {
        in.skip(in.readUnsignedByte() + (in.readUnsignedByte() << 8));
    }

    /**
     * Props come as 10-byte records after a 16-bit size: an ignored byte, kind, 16-bit column,
     * 16-bit row, facing, an ignored byte, sub, and a final ignored byte. The position passed on
     * is the cell's top-left corner in fixed point, while trigger points are centered.
     */
    private void loadProps(DataInputStream in) throws IOException {
        int n = (in.readUnsignedByte() + (in.readUnsignedByte() << 8)) / 10;
        props = new Enemy[n];
        for (int i = 0; i < n; i++) {
            in.readUnsignedByte();
            int kind = in.readUnsignedByte();
            int col = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
            int row = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
            int facing = in.readUnsignedByte();
            in.readUnsignedByte();
            int sub = in.readUnsignedByte();
            props[i] = new Enemy(kind, col * cellW, row * cellH, facing, sub);
            in.readUnsignedByte();
        }
    }

    /**
     * Maps an object type to its sprite-stage index, or -1 when no stage uses that type.
     */
    private static final int findSpriteIndex(int i) {
        for (int i2 = 0; i2 < spriteKindIds.length; i2++) {
            if (spriteKindIds[i2] == i) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Reads sections in fixed order: trigger points, paths, SpriteBank entries, two skipped
     * sections, props, two more skipped sections, placed objects, and one trailing section. Every
     * read must match the resource layout, or all later sections shift. Needs loadSprites, because
     * objects are kept only for loaded stages.
     */
    public final void loadObjects(int resourceId) {
        try {
            DataInputStream in = Strings.openStream(resourceId);
            try {
                // -1 means no start yet. Cell centers are never negative, so the check after the
                // loop catches a missing type-0 point; with several, the last one wins.
                startY = -1;
                startX = -1;
                int groupBSize = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                int n2 = groupBSize / 6;
                pointX = new int[n2];
                pointY = new int[n2];
                pointType = new int[n2];
                pointUsed = new boolean[n2];
                for (int i = 0; i < n2; i++) {
                    int type = in.readUnsignedByte();
                    in.readUnsignedByte();
                    int col = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                    int row = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                    pointType[i] = type;
                    // Cell center in fixed point. With cellW 16384 and column 3, this is 49152 +
                    // 8192 = 57344.
                    pointX[i] = cellW * col + (cellW >> 1);
                    pointY[i] = cellH * row + (cellH >> 1);
                    pointUsed[i] = type == 0 || type >= 200;
                    if (type == 0) {
                        startX = pointX[i];
                        startY = pointY[i];
                    }
                }
                if (startX < 0) {
                    throw new RuntimeException();
                }
                // Paths store all their lengths first and all their points after, so the arrays
                // are allocated in one pass and filled in a second.
                int numPaths = in.readUnsignedByte();
                PointArrays[] paths = new PointArrays[numPaths];
                for (int i2 = 0; i2 < numPaths; i2++) {
                    int pathLen = in.readUnsignedByte();
                    paths[i2] = new PointArrays();
                    paths[i2].xs = new int[pathLen];
                    paths[i2].ys = new int[pathLen];
                }
                for (int i3 = 0; i3 < numPaths; i3++) {
                    for (int j = 0; j < paths[i3].xs.length; j++) {
                        int lo = in.readUnsignedByte();
                        int hi = in.readUnsignedByte();
                        paths[i3].xs[j] = cellW * (lo + (hi << 8)) + (cellW >> 1);
                        int lo2 = in.readUnsignedByte();
                        int hi2 = in.readUnsignedByte();
                        paths[i3].ys[j] = cellH * (lo2 + (hi2 << 8)) + (cellH >> 1);
                    }
                }
                int groupASize = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                int n1 = groupASize / 6;
                SpriteBank.allocate(n1);
                for (int i4 = 0; i4 < n1; i4++) {
                    int type2 = in.readUnsignedByte();
                    in.readUnsignedByte();
                    int lo3 = in.readUnsignedByte();
                    int hi3 = in.readUnsignedByte();
                    // Computed in pixels and then shifted into fixed point. This matches the
                    // trigger-point formula when the half cell size is even.
                    int px = (lo3 + (hi3 << 8)) * cellHalfW + (cellHalfW >> 1);
                    int lo4 = in.readUnsignedByte();
                    int hi4 = in.readUnsignedByte();
                    int py = (lo4 + (hi4 << 8)) * cellHalfH + (cellHalfH >> 1);
                    SpriteBank.add(i4, type2, px << 10, py << 10);
                }
                SpriteBank.sortByLeftEdge();
                in.skip(in.readUnsignedByte() + (in.readUnsignedByte() << 8));
                in.skip(in.readUnsignedByte() + (in.readUnsignedByte() << 8));
                loadProps(in);
                in.skip(in.readUnsignedByte() + (in.readUnsignedByte() << 8));
                in.skip(in.readUnsignedByte() + (in.readUnsignedByte() << 8));
                // These records are buffered in rec and walked twice. The first pass counts
                // actors, items and solids to size the arrays exactly, and the second fills them.
                // Both passes must apply the same tests, or the fill indices miss the array ends.
                int groupCSize = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                int n6 = groupCSize / 6;
                int[] rec = new int[groupCSize];
                int nSpr = 0;
                int nItem = 0;
                int nActor = 0;
                for (int i5 = 0; i5 < n6; i5++) {
                    int base = i5 * 6;
                    rec[base] = in.readUnsignedByte();
                    rec[base + 1] = in.readUnsignedByte();
                    rec[base + 2] = in.readUnsignedByte();
                    rec[base + 3] = in.readUnsignedByte();
                    rec[base + 4] = in.readUnsignedByte();
                    rec[base + 5] = in.readUnsignedByte();
                    int type3 = rec[base];
                    // Types accepted by MovingObject become actors. Other records are kept only
                    // when a loaded sprite exists for their type; a zero flag byte makes them
                    // items, anything else solids, and the rest are dropped.
                    if (MovingObject.isValidType(type3)) {
                        nActor++;
                    } else {
                        int si = findSpriteIndex(type3);
                        if (si >= 0 && sprites[si] != null) {
                            if (rec[base + 1] == 0) {
                                nItem++;
                            } else {
                                nSpr++;
                            }
                        }
                    }
                }
                solidObjX = new int[nSpr];
                solidObjY = new int[nSpr];
                solidObjType = new byte[nSpr];
                itemX = new int[nItem];
                itemY = new int[nItem];
                itemType = new byte[nItem];
                actors = new MovingObject[nActor];
                int sIdx = 0;
                int iIdx = 0;
                int aIdx = 0;
                for (int i6 = 0; i6 < n6; i6++) {
                    int base2 = i6 * 6;
                    int scrX = rec[base2 + 2] + (rec[base2 + 3] << 8);
                    int scrY = rec[base2 + 4] + (rec[base2 + 5] << 8);
                    // Record coordinates are halved to pixels. Actors get them in fixed point,
                    // while sprites get a top-left corner that centers the sprite's bounds on the
                    // point.
                    int worldX = scrX / 2;
                    int worldY = scrY / 2;
                    int type4 = rec[base2];
                    if (MovingObject.isValidType(type4)) {
                        actors[aIdx++] = new MovingObject(type4, worldX << 10, worldY << 10, paths, cellW, cellH);
                    } else {
                        int si2 = findSpriteIndex(type4);
                        if (si2 >= 0 && sprites[si2] != null) {
                            int drawX = worldX - (spriteW[si2] >> 1);
                            int drawY = worldY - (spriteH[si2] >> 1);
                            if (rec[base2 + 1] == 0) {
                                itemType[iIdx] = (byte) si2;
                                itemX[iIdx] = drawX;
                                itemY[iIdx] = drawY;
                                iIdx++;
                            } else {
                                solidObjType[sIdx] = (byte) si2;
                                solidObjX[sIdx] = drawX;
                                solidObjY[sIdx] = drawY;
                                sIdx++;
                            }
                        }
                    }
                }
                skipSection(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Level::loadObjects() failed");
        }
    }

    /**
     * Cuts one image resource into tiles of the half cell size. The tile at index k is drawn for
     * map value k + 1.
     */
    public final void loadTileImages(int resourceId) {
        tileImages = ResourceUtil.splitTiles(new Sprite(ResourceUtil.loadResource(resourceId)), cellHalfW, cellHalfH);
    }

    /**
     * Turns each cell's flag bits into fixed-point edges, joins edges that continue one another,
     * compacts and sorts them, then resets the camera offsets and places the props. It uses
     * tileTypes from loadMap and frees it, so it can run only once per map load. Rows start 3072
     * units down, which is 3 pixels in fixed point.
     */
    protected final void buildEdges(boolean playerPresent, Lane[] lanes) {
        widthPx = mapCols * cellHalfW;
        heightPx = mapRows * cellHalfH;
        EffectPool.initPool(lanes != null ? 0 : 1);
        edgeX1 = new int[solidEdgeCount];
        edgeY1 = new int[solidEdgeCount];
        edgeX2 = new int[solidEdgeCount];
        edgeY2 = new int[solidEdgeCount];
        edgeNormalX = new int[solidEdgeCount];
        edgeNormalY = new int[solidEdgeCount];
        int ec = 0;
        int py = 3072;
        int idx = 0;
        int ty = 0;
        while (ty < mapRows) {
            int px = 0;
            int tx = 0;
            while (tx < mapCols) {
                byte attr = tileTypes[tileMap[idx]];
                // Bit 8 is the top side with an upward normal, 4 the bottom with a downward one, 2
                // the left side facing left, and 1 the right side facing right. Bit 16 runs from
                // bottom-left to top-right with a normal up and left; bit 32 runs from top-left to
                // bottom-right with a normal up and right.
                if ((attr & 8) != 0) {
                    edgeX1[ec] = px;
                    edgeY1[ec] = py;
                    edgeX2[ec] = px + cellW;
                    edgeY2[ec] = py;
                    edgeNormalX[ec] = 0;
                    edgeNormalY[ec] = -1024;
                    ec++;
                }
                if ((attr & 4) != 0) {
                    edgeX1[ec] = px;
                    edgeY1[ec] = py + cellH;
                    edgeX2[ec] = px + cellW;
                    edgeY2[ec] = py + cellH;
                    edgeNormalX[ec] = 0;
                    edgeNormalY[ec] = 1024;
                    ec++;
                }
                if ((attr & 2) != 0) {
                    edgeX1[ec] = px;
                    edgeY1[ec] = py;
                    edgeX2[ec] = px;
                    edgeY2[ec] = py + cellH;
                    edgeNormalX[ec] = -1024;
                    edgeNormalY[ec] = 0;
                    ec++;
                }
                if ((attr & 1) != 0) {
                    edgeX1[ec] = px + cellW;
                    edgeY1[ec] = py;
                    edgeX2[ec] = px + cellW;
                    edgeY2[ec] = py + cellH;
                    edgeNormalX[ec] = 1024;
                    edgeNormalY[ec] = 0;
                    ec++;
                }
                if ((attr & 16) != 0) {
                    edgeX1[ec] = px;
                    edgeY1[ec] = py + cellH;
                    edgeX2[ec] = px + cellW;
                    edgeY2[ec] = py;
                    edgeNormalX[ec] = MathUtil.scaleByHalfRootTwo(-1024);
                    edgeNormalY[ec] = MathUtil.scaleByHalfRootTwo(-1024);
                    ec++;
                }
                if ((attr & 32) != 0) {
                    edgeX1[ec] = px;
                    edgeY1[ec] = py;
                    edgeX2[ec] = px + cellW;
                    edgeY2[ec] = py + cellH;
                    edgeNormalX[ec] = MathUtil.scaleByHalfRootTwo(1024);
                    edgeNormalY[ec] = MathUtil.scaleByHalfRootTwo(-1024);
                    ec++;
                }
                tx++;
                px += cellW;
                idx++;
            }
            ty++;
            py += cellH;
        }
        tileTypes = null;
        int rawCount = ec;
        // Join edges with the same normal that continue one another; absorbed edges are marked with x1 = -1.
        int mergeCount = 0;
        int i = 0;
        // Each live edge absorbs later edges with the same normal that start at its end (extending
        // it forward) or end at its start (extending it backward). For example, top edges 0..16384
        // and 16384..32768 at the same y become one edge 0..32768, and the second is marked
        // absorbed.
        while (i < rawCount) {
            int ex1;
            if ((ex1 = edgeX1[i]) >= 0) {
                int ey1 = edgeY1[i];
                int ex2 = edgeX2[i];
                int ey2 = edgeY2[i];
                int enx = edgeNormalX[i];
                int eny = edgeNormalY[i];
                int j = i + 1;
                while (true) {
                    if (j < rawCount) {
                        int jx1;
                        if ((jx1 = edgeX1[j]) >= 0) {
                            int jy1 = edgeY1[j];
                            int jx2 = edgeX2[j];
                            int jy2 = edgeY2[j];
                            if (enx == edgeNormalX[j] && eny == edgeNormalY[j]) {
                                if (jx1 == ex2 && jy1 == ey2) {
                                    edgeX1[j] = -1;
                                    ex2 = jx2;
                                    ey2 = jy2;
                                    edgeX2[i] = ex2;
                                    edgeY2[i] = ey2;
                                    mergeCount++;
                                } else if (jx2 == ex1 && jy2 == ey1) {
                                    edgeX1[j] = -1;
                                    ex1 = jx1;
                                    ey1 = jy1;
                                    edgeX1[i] = ex1;
                                    edgeY1[i] = ey1;
                                    mergeCount++;
                                }
                            }
                        }
                        j++;
                    } else {
                        break;
                    }
                }
            }
            i++;
        }
        // mergeCount equals the number of marked edges, so finalCount matches the unmarked ones
        // copied below.
        int finalCount = rawCount - mergeCount;
        int[] fx1 = new int[finalCount];
        int[] fy1 = new int[finalCount];
        int[] fx2 = new int[finalCount];
        int[] fy2 = new int[finalCount];
        int[] fnx = new int[finalCount];
        int[] fny = new int[finalCount];
        int fi = 0;
        for (int i2 = 0; i2 < ec; i2++) {
            if (edgeX1[i2] >= 0) {
                fx1[fi] = edgeX1[i2];
                fy1[fi] = edgeY1[i2];
                fx2[fi] = edgeX2[i2];
                fy2[fi] = edgeY2[i2];
                fnx[fi] = edgeNormalX[i2];
                fny[fi] = edgeNormalY[i2];
                fi++;
            }
        }
        edgeX1 = null;
        edgeY1 = null;
        edgeX2 = null;
        edgeY2 = null;
        edgeNormalX = null;
        edgeNormalY = null;
        edgeX1 = fx1;
        edgeY1 = fy1;
        edgeX2 = fx2;
        edgeY2 = fy2;
        edgeNormalX = fnx;
        edgeNormalY = fny;
        // Selection sort of the edges by their first x coordinate.
        for (int i3 = 0; i3 < edgeX1.length; i3++) {
            int bestX = -1;
            int bestIdx = -1;
            for (int j2 = i3; j2 < edgeX1.length; j2++) {
                if (bestX < 0 || edgeX1[j2] < bestX) {
                    bestX = edgeX1[j2];
                    bestIdx = j2;
                }
            }
            // bestX of -1 means no candidate yet, which works because every x1 is at least 0. All
            // six arrays take the same swaps so they stay parallel.
            if (bestIdx >= 0) {
                LevelBase.swap(edgeX1, i3, bestIdx);
                LevelBase.swap(edgeY1, i3, bestIdx);
                LevelBase.swap(edgeX2, i3, bestIdx);
                LevelBase.swap(edgeY2, i3, bestIdx);
                LevelBase.swap(edgeNormalX, i3, bestIdx);
                LevelBase.swap(edgeNormalY, i3, bestIdx);
            }
        }
        // Camera offsets and any running scroll are reset for the new map before props are placed.
        camOffY = 0;
        camOffX = 0;
        scrolling = false;
        if (props != null) {
            for (int i4 = 0; i4 < props.length; i4++) {
                props[i4].place(this, lanes);
            }
        }
    }

    /**
     * Places the view so the focus sits at the screen center plus the offsets, 25 pixels lower
     * vertically, then clamps. For example, with screen width 240, offset 0 and focusX = 500 <<
     * 10, camX becomes 380 << 10 and viewTileX becomes 120.
     */
    public final void updateCamera(int focusX, int focusY) {
        camX = focusX - ((GameEngine.screenWidth >> 1) + camOffX << 10);
        camY = focusY - ((GameEngine.screenHeight >> 1) + 25 + camOffY << 10);
        if (camX < 0) {
            camX = 0;
        }
        if (camX > widthPx - GameEngine.screenWidth << 10) {
            camX = widthPx - GameEngine.screenWidth << 10;
        }
        // There is no clamp at the top, so camY may go negative; paintTiles handles that case.
        if (camY > heightPx - GameEngine.screenHeight << 10) {
            camY = heightPx - GameEngine.screenHeight << 10;
        }
        // The focus point's screen position after clamping. It differs from the centered anchor
        // near the map borders.
        viewTileX = focusX - camX >> 10;
        viewTileY = focusY - camY >> 10;
    }

    /**
     * Static scratch points shared by both hit tests and all instances. Every call overwrites
     * them.
     */
    private static final int[] scratchP = new int[2];
    private static final int[] scratchQ = new int[2];
    private static final int[] scratchEdgeA = new int[2];
    private static final int[] scratchEdgeB = new int[2];
    private static final int[] scratchHit = new int[2];

    /**
     * Tests the segment from (ax, ay) to (bx, by) against the edges whose x range can overlap it,
     * keeping the hit nearest to a. On a hit it writes the hit x, y and the edge normal into
     * out[0..3], sets hitEdge, and returns true. Otherwise out is untouched and hitEdge stays -1.
     */
    public final boolean hitTestEdges(int ax, int ay, int bx, int by, int[] out) {
        int loX;
        int hiX;
        if (ax < bx) {
            loX = ax;
            hiX = bx;
        } else {
            loX = bx;
            hiX = ax;
        }
        int bestWx = -1;
        scratchP[0] = ax;
        scratchP[1] = ay;
        scratchQ[0] = bx;
        scratchQ[1] = by;
        int loIdx = 0;
        // Edges are sorted by x1 and each has x1 ≤ x2, so every edge before the first one with x2
        // ≥ loX lies entirely left of the segment. hiIdx ends on the last edge that starts at or
        // before hiX.
        while (loIdx < edgeX1.length && edgeX2[loIdx] < loX) {
            loIdx++;
        }
        int hiIdx = 0;
        while (hiIdx < edgeX1.length && edgeX1[hiIdx] <= hiX) {
            hiIdx++;
        }
        hiIdx--;
        hitEdge = -1;
        int i = loIdx;
        while (i <= hiIdx) {
            scratchEdgeA[0] = edgeX1[i];
            scratchEdgeB[0] = edgeX2[i];
            scratchEdgeA[1] = edgeY1[i];
            scratchEdgeB[1] = edgeY2[i];
            if (TrigMath.segmentIntersect(scratchHit, scratchP, scratchQ, scratchEdgeA, scratchEdgeB)) {
                int wx = scratchHit[0];
                int ey = scratchHit[1];
                // The code treats scratchHit as two fractions in 1024ths: the first along the
                // tested segment and the second along the edge. Both must lie in 0..1024 for a
                // real crossing. The smallest first fraction is the hit closest to a, and the
                // second places the point on the edge; 512 gives its midpoint.
                if (wx >= 0 && wx <= 1024 && ey >= 0 && ey <= 1024) {
                    if (bestWx < 0 || wx < bestWx) {
                        bestWx = wx;
                        out[0] = scratchEdgeA[0] + (ey * (scratchEdgeB[0] - scratchEdgeA[0]) >> 10);
                        out[1] = scratchEdgeA[1] + (ey * (scratchEdgeB[1] - scratchEdgeA[1]) >> 10);
                        out[2] = edgeNormalX[i];
                        out[3] = edgeNormalY[i];
                        hitEdge = i;
                    }
                }
            }
            i++;
        }
        return bestWx >= 0;
    }

    /**
     * Works like hitTestEdges but against each actor's bounds segment from getBounds. The end
     * point is shifted by minus the actor's getDx and getDy, so the test uses motion relative to
     * the actor. Returns the first hit actor in array order, not the nearest, with out set to the
     * hit point and an upward normal; returns null when nothing is hit or there are no actors.
     */
    public final MovingObject hitTestActors(int ax, int ay, int bx, int by, int[] out) {
        if (actors == null) {
            return null;
        }
        int loX;
        int hiX;
        if (ax < bx) {
            loX = ax;
            hiX = bx;
        } else {
            loX = bx;
            hiX = ax;
        }
        scratchP[0] = ax;
        scratchP[1] = ay;
        for (int i = 0; i < actors.length; i++) {
            actors[i].getBounds(scratchEdgeA, scratchEdgeB);
            scratchQ[0] = bx - actors[i].getDx();
            scratchQ[1] = by - actors[i].getDy();
            // The x-range overlap test runs first so that actors clearly beside the segment skip
            // the intersection math.
            if (scratchEdgeA[0] <= hiX && scratchEdgeB[0] >= loX && TrigMath.segmentIntersect(scratchHit, scratchP, scratchQ, scratchEdgeA, scratchEdgeB)) {
                int wx = scratchHit[0];
                int ey = scratchHit[1];
                if (wx >= 0 && wx <= 1024 && ey >= 0 && ey <= 1024) {
                    out[0] = scratchEdgeA[0] + (ey * (scratchEdgeB[0] - scratchEdgeA[0]) >> 10);
                    out[1] = scratchEdgeA[1] + (ey * (scratchEdgeB[1] - scratchEdgeA[1]) >> 10);
                    out[2] = 0;
                    out[3] = -1024;
                    return actors[i];
                }
            }
        }
        return null;
    }

    /**
     * Returns the kind of the first SpriteBank entry that SpriteBank.hitTest reports hit, killing
     * that entry, or -1 when none is hit. Only one entry is removed per call.
     */
    public static int findHitSprite(int wx, int ey, int bx, int by) {
        for (int i = 0; i < SpriteBank.getCount(); i++) {
            int kind;
            if ((kind = SpriteBank.hitTest(i, wx, ey, bx, by)) != -1) {
                SpriteBank.kill(i);
                return kind;
            }
        }
        return -1;
    }

    /**
     * Advances one frame in this order: SpriteBank, actors, animated sprites, trigger points,
     * scroll, shake, props, effects. Needs loadSprites and loadObjects to have run, since
     * spriteDirty and pointType are read without null checks.
     */
    public final void update(LevelBase b, Mover player, int dt) {
        SpriteBank.update(dt);
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                actors[i].update(dt);
            }
        }
        // A sprite stage animates only if paintSolids drew it since the previous update. The flag
        // is cleared every time, so kinds that stay off screen stay frozen.
        for (int i = 0; i < spriteIds.length; i++) {
            if (spriteDirty[i]) {
                sprites[i].advance(dt);
            }
            spriteDirty[i] = false;
        }
        // A point fires once, in the first update where the player's x passes its center. Types
        // 100 to 199 go to LevelBase.onTriggerPoint and the rest to handleTrigger.
        for (int i = 0; i < pointType.length; i++) {
            if (!pointUsed[i]) {
                if (player.getPosX() > pointX[i]) {
                    pointUsed[i] = true;
                    int pt = pointType[i];
                    if (pt >= 100 && pt <= 199) {
                        b.onTriggerPoint(pt);
                    } else {
                        handleTrigger(i, pt);
                    }
                }
            }
        }
        // Scroll runs before shake, so a running shake decides the final camOffY.
        tickScroll(dt);
        updateShake(dt);
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                props[i].update(b, this, player, dt);
            }
        }
        EffectPool.update(dt);
    }

    /**
     * Draws parallel arrays of pixel top-left positions and sprite-stage indices relative to the
     * camera. Any sprite whose box lies fully off screen is skipped, and each drawn stage is
     * marked so update advances its animation.
     */
    private final void paintSolids(Graphics g, int[] wx, int[] ey, byte[] tp) {
        for (int j = 0; j < tp.length; j++) {
            int sx = wx[j] - (camX >> 10);
            int sy = ey[j] - (camY >> 10);
            byte t = tp[j];
            if (sx >= -spriteW[t] && sx <= GameEngine.screenWidth && sy >= -spriteH[t] && sy <= GameEngine.screenHeight) {
                spriteDirty[t] = true;
                sprites[t].paintAt(g, sx, sy);
            }
        }
    }

    /**
     * Draws the visible cells in half-cell steps from the camera, then the items, then the actors.
     * A cell equal to skipTile is drawn with skipSprite instead, or left blank when skipSprite is
     * null; value 0 is never drawn.
     */
    protected final void paintTiles(Graphics g, int skipTile, Mover2 skipSprite) {
        int padX = camX / cellW;
        // padX is the first visible column and startSx its screen x, which is zero or negative.
        // For example, with a half cell of 16 and camX = 40 << 10, column 2 is drawn at x = 32 -
        // 40 = -8.
        int startSx = padX * cellHalfW - (camX >> 10);
        int padY;
        int startTileY;
        int sy;
        if (camY >= 0) {
            padY = camY / cellH;
            startTileY = padY;
            sy = padY * cellHalfH - (camY >> 10);
        } else {
            padY = 0;
            startTileY = padY;
            sy = -(camY >> 10);
        }
        int rowOff = startTileY * mapCols;
        while (sy < GameEngine.screenHeight) {
            int sx = startSx;
            int tx = padX;
            while (sx < GameEngine.screenWidth) {
                byte t;
                if ((t = tileMap[tx + rowOff]) > 0) {
                    if (t != skipTile) {
                        tileImages[t - 1].draw(g, sx, sy);
                    } else if (skipSprite != null) {
                        skipSprite.paintAt(g, sx, sy);
                    }
                }
                tx++;
                sx += cellHalfW;
            }
            rowOff += mapCols;
            sy += cellHalfH;
        }
        paintSolids(g, itemX, itemY, itemType);
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                actors[i].paint(g, camX, camY);
            }
        }
    }

    /**
     * Draws the solid sprites, then the SpriteBank entries, then the effects, each over the
     * previous layer.
     */
    public void paintAll(Graphics g) {
        paintSolids(g, solidObjX, solidObjY, solidObjType);
        SpriteBank.paint(g, camX, camY);
        EffectPool.paint(g, camX, camY);
    }

    /**
     * Returns the first non-null result of Enemy.findAt over the props in array order, or null.
     */
    public final Enemy findPropAt(int col, int row, int ax, int ay) {
        Enemy hit;
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                if ((hit = props[i].findAt(col, row, ax, ay)) != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    public final void paintProps(Graphics g) {
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                props[i].paint(g, camX, camY);
            }
        }
    }

    /**
     * Among props whose kind equals the argument, returns the one with the smallest x, or null.
     * bestX starts at the level width, so a prop at or beyond that x is never chosen.
     */
    public final Enemy findNearestProp(int col) {
        int bestX = widthPx << 10;
        Enemy best = null;
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                if (props[i].getKind() == col && props[i].getPosX() < bestX) {
                    bestX = props[i].getPosX();
                    best = props[i];
                }
            }
        }
        return best;
    }

    /**
     * Returns the kind-9 prop with the greatest y, keeping the first on ties, or null when there
     * is none.
     */
    public final Enemy findExitProp(int col) {
        int bestY = -1;
        Enemy best = null;
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                if (props[i].getKind() == 9 && props[i].getPosY() > bestY) {
                    bestY = props[i].getPosY();
                    best = props[i];
                }
            }
        }
        return best;
    }

    /**
     * Counts props of kind 6; returns 0 when there are no props.
     */
    public final int countSpawners(int unused) {
        int count = 0;
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                if (props[i].getKind() == 6) {
                    count++;
                }
            }
        }
        return count;
    }
}
