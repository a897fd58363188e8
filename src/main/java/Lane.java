/*
 * Models a breakable lane as a grid of cells in 10-bit fixed point (1024 units per pixel), each
 * cell 8 px wide and 11 px tall, built upward from the given bottom edge, with optional walkers
 * pacing along its top row. checkHit sweeps a moving box against the lane and then against each
 * live cell, and passes side hits and vertical hits to placeCell. placeCell queues strength losses
 * that ripple along a row through cellOrder, and calls dropRow once a whole middle row is spent,
 * which sinks that row and lowers every row above it. update moves walkers, sinking rows and
 * queued changes, but only if the last paint call drew the lane, so paint must run each frame for
 * the lane to advance. The lane is finished once only its top and bottom rows remain, and
 * loadFrames must run before any paint.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Cells are stored row-major, so the index is col + row * columns, with row 0 at the top and the
 * bottom row last. Every per-cell array shares this index.
 */
final class Lane {
    // --- cell states ---
    // 0 = top row
    // 2 = middle row
    // 1 = bottom row
    // -1 = removed (empty)
    // -2 = retracting (sinking into ground)

    // --- globals ---
    private static int stepRate = 51200;         // retraction speed: 50 px/s in fixed-point
    /**
     * placeCell gives the nth cell of a ripple a wait of n * 200. A ripple five cells long
     * therefore applies its last change after 800 dt.
     */
    private static int orderStep = 200;           // delay step between neighbouring cells
    /**
     * The multiply happens before the integer division, so with a topSpeed of 800 the threshold
     * would be 500.
     */
    private static int hitThreshold = 5 * Player2.topSpeed / 8;

    // --- instance fields ---
    private int originX;                  // collision region left
    private int originY;                  // collision region top
    /**
     * Includes the two edge columns added by the constructor.
     */
    private int columns;
    /**
     * Includes the top and bottom rows, which dropRow is never called on from the shown paths.
     */
    private int rows;
    /**
     * update sets finished once rows - clearedRows falls to 2 or below.
     */
    private int clearedRows;             // count of fully dismantled rows
    private int width;                 // columns * 8 in fixed point
    private int height;                // rows * 11 in fixed point
    private int[] cellX;                 // x position of each cell
    private int[] cellY;                 // y position of each cell
    /**
     * Grows by 11264 (one row height) each time this cell's row, or a row below it, is dropped.
     * update drains it at stepRate.
     */
    private int[] cellDelay;             // remaining distance to sink
    private byte[] cellFrame;            // frame index for rendering
    private int[] cellOrder;             // countdown until the pending change applies, -1 = idle
    /**
     * Stays -1 until checkHit records a vertical hit. Only top-row cells keep a vertical result,
     * so this always ends up a top-row index.
     */
    private int selectedCell;            // last cell hit from above
    private byte[] cellState;            // 0=top row, 2=middle row, 1=bottom row, -1=empty, -2=sinking
    private byte[] cellFlags;            // side reported instead of a top hit unless bit 2 is set
    /**
     * placeCell keeps level + bias at 1 or more. paint draws a middle-row cell at level 1 with the
     * crumbled frame 6.
     */
    private byte[] cellLevel;            // remaining strength, starts at 3
    private byte[] cellBias;             // pending strength change

    // --- tile images shared by all lanes ---
    private static Sprite[] frames;

    /**
     * Shifts only frames 7 and up, so frames 0–6 are shared by every frame set.
     */
    private final int frameOffset;            // sprite frame base offset for this lane type

    /**
     * When it is -1, every walker loop runs zero times and placeCell ignores its z flag.
     */
    private int spriteCount;             // -1 = too many requested, else 0-6
    /**
     * minX and maxX span the full lane width, from originX to originX + width.
     */
    private int minX;                    // walker movement left bound
    private int maxX;                    // walker movement right bound
    private Mover2[] walkers;            // walking sub-actors
    private int[] walkerX;               // walker x
    private int[] walkerY;               // walker y
    private int[] walkerState;           // 0=walking, 1=reacting, 2=gone
    private boolean[] walkerDir;         // true=right, false=left

    /**
     * paint clears this flag first and sets it again only after drawing, so a lane culled off
     * screen freezes in update and ignores checkHit unless the caller forces it.
     */
    private boolean painted;             // set when the last paint drew the lane
    private boolean finished;

    public final int getOriginX() { return originX; }
    public final int getEndX() { return originX + width; }
    public final boolean isFinished() { return finished; }

    // --- static methods ---
    public static final void loadFrames() {
        // The 67 slots are the shared frames 0–6 followed by three sets of 20 frames (7–26, 27–46
        // and 47–66). The statements below fill every slot.
        frames = new Sprite[67];
        frames[0] = new Sprite(ResourceUtil.loadResource(570687951));
        frames[1] = new Sprite(ResourceUtil.loadResource(570687761));
        frames[2] = new Sprite(ResourceUtil.loadResource(570687917));
        frames[3] = new Sprite(ResourceUtil.loadResource(570687943));
        frames[4] = new Sprite(ResourceUtil.loadResource(570688033));
        frames[5] = new Sprite(ResourceUtil.loadResource(570688046));
        frames[6] = new Sprite(ResourceUtil.loadResource(570687840));
        frames[7] = new Sprite(ResourceUtil.loadResource(570687922));
        frames[9] = new Sprite(ResourceUtil.loadResource(570687908));
        frames[11] = new Sprite(ResourceUtil.loadResource(570687984));
        frames[13] = new Sprite(ResourceUtil.loadResource(570687904));
        frames[15] = new Sprite(ResourceUtil.loadResource(570687983));
        frames[8] = new Sprite(ResourceUtil.loadResource(570687945));
        frames[10] = new Sprite(ResourceUtil.loadResource(570687782));
        frames[12] = new Sprite(ResourceUtil.loadResource(570688014));
        frames[14] = new Sprite(ResourceUtil.loadResource(570687760));
        frames[16] = new Sprite(ResourceUtil.loadResource(570687864));
        frames[17] = new Sprite(ResourceUtil.loadResource(570687940));
        frames[18] = new Sprite(ResourceUtil.loadResource(570687916));
        frames[19] = new Sprite(ResourceUtil.loadResource(570687965));
        frames[20] = new Sprite(ResourceUtil.loadResource(570687985));
        frames[21] = new Sprite(ResourceUtil.loadResource(570688011));
        frames[22] = new Sprite(ResourceUtil.loadResource(570687976));
        frames[23] = new Sprite(ResourceUtil.loadResource(570687852));
        frames[24] = new Sprite(ResourceUtil.loadResource(570687894));
        frames[25] = new Sprite(ResourceUtil.loadResource(570687870));
        frames[26] = new Sprite(ResourceUtil.loadResource(570687755));
        frames[27] = new Sprite(ResourceUtil.loadResource(570687783));
        frames[29] = new Sprite(ResourceUtil.loadResource(570687973));
        frames[31] = new Sprite(ResourceUtil.loadResource(570687854));
        frames[33] = new Sprite(ResourceUtil.loadResource(570687998));
        frames[35] = new Sprite(ResourceUtil.loadResource(570687895));
        frames[28] = new Sprite(ResourceUtil.loadResource(570687835));
        frames[30] = new Sprite(ResourceUtil.loadResource(570687803));
        frames[32] = new Sprite(ResourceUtil.loadResource(570687857));
        frames[34] = new Sprite(ResourceUtil.loadResource(570687924));
        frames[36] = new Sprite(ResourceUtil.loadResource(570688017));
        frames[37] = new Sprite(ResourceUtil.loadResource(570687979));
        frames[38] = new Sprite(ResourceUtil.loadResource(570688009));
        frames[39] = new Sprite(ResourceUtil.loadResource(570687980));
        frames[40] = new Sprite(ResourceUtil.loadResource(570687856));
        frames[41] = new Sprite(ResourceUtil.loadResource(570688037));
        frames[42] = new Sprite(ResourceUtil.loadResource(570687837));
        frames[43] = new Sprite(ResourceUtil.loadResource(570687892));
        frames[44] = new Sprite(ResourceUtil.loadResource(570688030));
        frames[45] = new Sprite(ResourceUtil.loadResource(570687889));
        frames[46] = new Sprite(ResourceUtil.loadResource(570687948));
        frames[47] = new Sprite(ResourceUtil.loadResource(570687789));
        frames[49] = new Sprite(ResourceUtil.loadResource(570687869));
        frames[51] = new Sprite(ResourceUtil.loadResource(570687769));
        frames[53] = new Sprite(ResourceUtil.loadResource(570687842));
        frames[55] = new Sprite(ResourceUtil.loadResource(570687992));
        frames[48] = new Sprite(ResourceUtil.loadResource(570687866));
        frames[50] = new Sprite(ResourceUtil.loadResource(570687868));
        frames[52] = new Sprite(ResourceUtil.loadResource(570687901));
        frames[54] = new Sprite(ResourceUtil.loadResource(570687767));
        frames[56] = new Sprite(ResourceUtil.loadResource(570687786));
        frames[57] = new Sprite(ResourceUtil.loadResource(570687986));
        frames[58] = new Sprite(ResourceUtil.loadResource(570687830));
        frames[59] = new Sprite(ResourceUtil.loadResource(570688031));
        frames[60] = new Sprite(ResourceUtil.loadResource(570687801));
        frames[61] = new Sprite(ResourceUtil.loadResource(570687815));
        frames[62] = new Sprite(ResourceUtil.loadResource(570688032));
        frames[63] = new Sprite(ResourceUtil.loadResource(570687970));
        frames[64] = new Sprite(ResourceUtil.loadResource(570687774));
        frames[65] = new Sprite(ResourceUtil.loadResource(570688035));
        frames[66] = new Sprite(ResourceUtil.loadResource(570687778));
    }

    /**
     * After this runs, paint on any lane would fail until loadFrames is called again.
     */
    public static final void unloadFrames() {
        for (int i = 0; i < frames.length; i++) {
            frames[i] = null;
        }
        frames = null;
    }

    // --- construction ---
    // columns = midCols + extraCols + 2 edge columns; rows = rowCount + top and bottom rows
    // frames 7 and above are shifted by frameSet * 20
    public Lane(int frameSet, int originX, int originY, int midCols, int extraCols, int exitCol, int rowCount, int walkerCount) {
        // A frameSet of 0, 1 or 2 keeps the highest shifted frame, 26 + 20 * frameSet, within the
        // 67 loaded slots.
        this.frameOffset = frameSet * 20;
        this.originX = originX;
        this.originY = originY;
        // Example: midCols 3 and extraCols 1 give 6 columns, so the lane is 48 px wide, or 49152
        // units.
        this.columns = midCols + 1 + extraCols + 1;
        this.rows = rowCount + 1 + 1;

        this.painted = false;
        this.finished = false;

        this.clearedRows = 0;
        this.selectedCell = -1;

        this.width = 8 * this.columns;
        this.height = 11 * this.rows;

        // The pixel sizes are converted to fixed point only here. All positions below step by 8192
        // (8 px) and 11264 (11 px).
        this.width <<= 10;
        this.height <<= 10;
        // The originY passed in is the lane's bottom edge, so the grid is laid out upward from it.
        this.originY -= height;

        // More than six walkers is rejected outright: no walker arrays are created, and
        // spriteCount is set to -1.
        if (walkerCount <= 6) {
            this.spriteCount = walkerCount;
            if (this.spriteCount > 0) {
                this.minX = this.originX;
                this.maxX = minX + width;
                // Loads resource 22; release unloads it only when spriteCount > 0, which matches
                // this branch.
                Init.load(22, 0);
                this.walkers = new Mover2[spriteCount];
                this.walkerState = new int[spriteCount];
                this.walkerDir = new boolean[spriteCount];
                this.walkerX = new int[spriteCount];
                this.walkerY = new int[spriteCount];

                for (int t = 0; t < spriteCount; t++) {
                    walkerState[t] = 0;
                    // Uses the low bit of a random value to pick the initial direction.
                    walkerDir[t] = (RandomUtil.nextInRange(0, 0xFFFF) & 1) == 0;
                    walkerX[t] = RandomUtil.nextInRange(minX, maxX);
                    walkerY[t] = this.originY;
                    walkers[t] = new Mover2(22, 0);
                    walkers[t].setSequence(0, true);
                }
            }
        } else {
            this.spriteCount = -1;
        }

        // Example: 6 columns by 4 rows gives 24 cells, with indices 0–5 for the top row and 18–23
        // for the bottom row.
        int cells = this.columns * this.rows;
        this.cellX = new int[cells];
        this.cellY = new int[cells];
        this.cellState = new byte[cells];
        this.cellLevel = new byte[cells];
        this.cellDelay = new int[cells];
        this.cellFlags = new byte[cells];
        this.cellOrder = new int[cells];
        this.cellBias = new byte[cells];
        this.cellFrame = new byte[cells];

        int index = 0;
        int rowY = this.originY;
        int colX = this.originX;

        // The top row is made of state 0 cells. All its flags (5, 4, 6) have bit 2 set, so
        // vertical hits on it are reported as vertical hits.
        setCell(index, colX, rowY, (byte) 0, (byte) 5, (byte) 7);
        colX += 8192;
        index++;

        // This loop plus the two single cells around it must write exactly midCols cells, so
        // midCols must be at least 1, or the row would spill past columns.
        for (int t = 0; t < midCols - 1; t++) {
            setCell(index, colX, rowY, (byte) 0, (byte) 4, (byte) 9);
            colX += 8192;
            index++;
        }

        setCell(index, colX, rowY, (byte) 0, (byte) 4, (byte) 11);
        colX += 8192;
        index++;

        for (int t = 0; t < extraCols; t++) {
            setCell(index, colX, rowY, (byte) 0, (byte) 4, (byte) 13);
            colX += 8192;
            index++;
        }

        // The right edge cell has flag 6. The row count then advances one row height downward.
        setCell(index, colX, rowY, (byte) 0, (byte) 6, (byte) 15);
        index++;
        rowY += 11264;

        // Builds the middle rows, which are the only ones placeCell can drop. Edge flags 1 and 2
        // turn a vertical hit on them into a side hit, and interior flag 0 turns it into no hit.
        for (int t = 0; t < rows - 2; t++) {
            int x = this.originX;

            setCell(index, x, rowY, (byte) 2, (byte) 1, (byte) 17);
            x += 8192;
            index++;

            for (int v = 0; v < midCols - 1; v++) {
                setCell(index, x, rowY, (byte) 2, (byte) 0, (byte) 19);
                x += 8192;
                index++;
            }

            setCell(index, x, rowY, (byte) 2, (byte) 0, (byte) 21);
            x += 8192;
            index++;

            for (int v = 0; v < extraCols; v++) {
                setCell(index, x, rowY, (byte) 2, (byte) 0, (byte) 23);
                x += 8192;
                index++;
            }

            setCell(index, x, rowY, (byte) 2, (byte) 2, (byte) 25);
            index++;
            rowY += 11264;
        }

        int x = this.originX;

        // The bottom row is written with its own frames 0–5, which frameOffset never shifts.
        setCell(index, x, rowY, (byte) 1, (byte) 1, (byte) 0);
        x += 8192;
        index++;

        for (int t = 0; t < midCols; t++) {
            // exitCol counts from 0 among the midCols cells after the left edge. A value outside
            // that range leaves every cell on frame 2.
            setCell(index, x, rowY, (byte) 1, (byte) 0, t == exitCol ? (byte) 3 : (byte) 2);
            x += 8192;
            index++;
        }

        for (int t = 0; t < extraCols; t++) {
            setCell(index, x, rowY, (byte) 1, (byte) 0, (byte) 4);
            x += 8192;
            index++;
        }

        setCell(index, x, rowY, (byte) 1, (byte) 2, (byte) 5);
    }

    /**
     * Resets a cell to full strength 3, with no sinking distance, no pending change and no queued
     * order.
     */
    private final void setCell(int index, int x, int y, byte state, byte flags, byte frame) {
        cellState[index] = state;
        cellX[index] = x;
        cellY[index] = y;
        cellLevel[index] = 3;
        cellDelay[index] = 0;
        cellFlags[index] = flags;
        cellOrder[index] = -1;
        cellBias[index] = 0;
        cellFrame[index] = frame;
    }

    /**
     * After this call the lane's per-cell arrays are gone, so update, paint and checkHit must not
     * be called again.
     */
    public final void release() {
        cellX = null;
        cellY = null;
        cellState = null;
        cellLevel = null;
        cellDelay = null;
        cellFlags = null;
        cellOrder = null;
        cellBias = null;

        cellFrame = null;

        if (spriteCount > 0) {
            walkerX = null;
            walkerY = null;
            walkerState = null;
            walkerDir = null;

            for (int i = 0; i < spriteCount; i++) {
                walkers[i] = null;
            }

            walkers = null;
            Init.unload(22, 0);
        }
    }

    /**
     * Only valid after checkHit has recorded a vertical hit; until then selectedCell is -1.
     */
    public final int getSelectedY() {
        return cellY[selectedCell];
    }

    /**
     * Sinks a row by one row height. The flag z only controls whether the crash sound plays.
     */
    private final void dropRow(int row, boolean z) {
        boolean toggle = false;
        for (int w = 0; w < spriteCount; w++) {
            switch (walkerState[w]) {
                case 0: case 1:
                    // toggle flips before the test, so the 1st, 3rd, 5th… active walkers are
                    // removed. Three active walkers leave one.
                    if (toggle = !toggle) walkerState[w] = 2;
                    break;
            }
        }

        // start sinking this row and push every row above it down as well
        for (int col = 0; col < columns; col++) {
            int idx = col + row * columns;
            cellState[idx] = -2;
            // Level 1 means a sinking row no longer counts as strong when placeCell later checks
            // it.
            cellLevel[idx] = 1;
            // Uses += so a row already sinking from an earlier drop keeps its remaining distance.
            cellDelay[idx] += 11264;

            // Rows 0 to row - 1 are the rows above this one. Each of them sinks one row height so
            // the stack closes the gap.
            for (int t = 0; t < row; t++) {
                int below = col + t * columns;
                cellDelay[below] += 11264;
            }

            // The effect is spawned at the horizontal centre of the cell, on its bottom edge.
            EffectPool.spawnRandomA(cellX[idx] + 4096, cellY[idx] + 11264);
        }

        if (z) {
            SoundPlayer.play(0, false);
        }
    }

    /**
     * Applies a hit to the cell at index cell. count is the hit strength (0–4), and mode is 1
     * (ripple right), 2 (ripple left) or 4 (drop the next row down). Returns 1 when a row was
     * dropped and 0 otherwise.
     */
    private final int placeCell(Level level, int cell, int count, int mode, boolean z) {
        // A push below hitThreshold arrives here as count 0 and changes nothing.
        if (count == 0) return 0;
        if (spriteCount < 0) z = false;

        int col = cell % columns;
        int row = cell / columns;

        // Only when z is set do the walkers react and strength losses get queued. Without it, the
        // steps below only clamp, reorder and test the row.
        if (z) {
            for (int w = 0; w < spriteCount; w++) {
                switch (walkerState[w]) {
                    case 0: case 1:
                        walkers[w].setTransform(0);
                        walkers[w].setSequence(1, false);
                        walkerState[w] = 1;
                        break;
                }
            }

            // In mode 1 the loss fades rightward. For example, count 3 at column c takes 2 from c
            // and c+1, then 1 from c+2 to c+4, stopping at the row end.
            switch (mode) {
                case 1:
                    switch (count) {
                        case 1: cellBias[cell]--; break;
                        case 2:
                            cellBias[cell] -= 2;
                            if (col < columns - 1) cellBias[cell + 1]--;
                            if (col < columns - 2) cellBias[cell + 2]--;
                            break;
                        case 3:
                            for (int t = 0; t < 2; t++) {
                                if (col < columns - t) cellBias[cell + t] -= 2;
                            }
                            for (int t = 2; t < 5; t++) {
                                if (col < columns - t) cellBias[cell + t]--;
                            }
                            break;
                        case 4:
                            // Count 4 comes from resolveRange and resolveAll with cell at column
                            // 0, so every cell in the row gets bias -2. Level 3 then lands exactly
                            // on 1.
                            for (int t = 0; t < columns; t++) cellBias[cell + t] = -2;
                            break;
                    }
                    break;
                // Mode 2 mirrors mode 1 leftward.
                case 2:
                    switch (count) {
                        case 1: cellBias[cell]--; break;
                        case 2:
                            cellBias[cell] -= 2;
                            if (col >= 1) cellBias[cell - 1]--;
                            if (col >= 2) cellBias[cell - 2]--;
                            break;
                        case 3:
                            for (int t = 0; t < 2; t++) {
                                if (col >= t) cellBias[cell - t] -= 2;
                            }
                            for (int t = 2; t < 5; t++) {
                                if (col >= t) cellBias[cell - t]--;
                            }
                            break;
                    }
                    break;
                // Vertical hits come only from top-row cells, so this scans from the next row down
                // to the last middle row. It picks the first row whose column 0 cell is not -1, or
                // -1 if there is none.
                case 4: {
                    int r = row + 1;
                    row = -1;
                    while (r < rows - 1) {
                        if (cellState[r * columns] != -1) {
                            row = r;
                            break;
                        }
                        r++;
                    }
                    break;
                }
            }
        }

        // Clamps each cell so level + bias never drops below 1 and carries any excess loss to the
        // next cell in the ripple direction.
        switch (mode) {
            case 1: {
                int delay = 0;
                for (; col < columns; col++) {
                    int idx = col + row * columns;
                    int sum;
                    // Example: level 3 with bias -4 gives a sum of -1. over is 2, so bias becomes
                    // -2 and the next cell loses another 2.
                    if ((sum = cellLevel[idx] + cellBias[idx]) < 1) {
                        int over = 1 - sum;
                        cellBias[idx] = (byte)(1 - cellLevel[idx]);
                        if (col < columns - 1) {
                            cellBias[col + 1 + row * columns] -= over;
                        }
                    }
                    // Each cell along the ripple waits orderStep longer than the one before, so
                    // update applies the change progressively, starting from the hit cell.
                    cellOrder[idx] = delay;
                    delay += orderStep;
                }
                break;
            }
            case 2: {
                int delay = 0;
                for (; col >= 0; col--) {
                    int idx = col + row * columns;
                    int sum;
                    if ((sum = cellLevel[idx] + cellBias[idx]) < 1) {
                        int over = 1 - sum;
                        // Unlike mode 1, mode 2 sets the level to 1 at once and clears the bias
                        // when the cell would go below 1.
                        cellLevel[idx] = 1;
                        cellBias[idx] = (byte)(1 - cellLevel[idx]);
                        if (col >= 1) {
                            cellBias[col - 1 + row * columns] -= over;
                        }
                    }
                    cellOrder[idx] = delay;
                    delay += orderStep;
                }
                break;
            }
        }

        // The test uses pending level + bias, so a row can drop before update applies the queued
        // changes.
        if (mode != 4) {
            int t;
            for (t = 0; t < columns; t++) {
                int idx = t + row * columns;
                if (cellLevel[idx] + cellBias[idx] > 1) break;
            }
            if (t == columns) {
                dropRow(row, count != 4);
                return 1;
            }
            return 0;
        } else {
            // row is -1 when no row was found. Without z it is the hit row 0, so no drop happens.
            if (row > 0) {
                dropRow(row, count != 4);
                return 1;
            }
            return 0;
        }
    }

    /**
     * Returns 1 for a push whose magnitude reaches hitThreshold, whichever the direction, and 0
     * for a slower one.
     */
    private static int classify(int v) {
        if (v < 0) v = -v;
        return v < hitThreshold ? 0 : 1;
    }

    /**
     * Swept box test: box a of size aw × ah moves from (ax, ay) to (bx, by) against static box c.
     * Entry and exit on each axis are computed as fractions of the move in 1024ths. Returns 0 for
     * no contact, 1 or 2 for a side hit while moving right or left, and 4 for a vertical hit.
     */
    private static int collides(int ax, int ay, int bx, int by, int aw, int ah, int cx, int cy, int cw, int ch) {
        int ty1;
        int right = cx + cw;
        int bottom = cy + ch;
        int dx = Math.abs(bx - ax);
        int tx0;
        int tx1;

        // Example: ax = 0, bx = 2048, aw = 1024 and cx = 2048. The leading edge is 1024 short of
        // c, so tx0 = (1024 << 10) / 2048 = 512, meaning halfway through the move.
        if (bx > ax) {
            if (bx + aw < cx) return 0;
            if (ax > right) return 0;
            tx0 = 0;
            tx1 = dx;
            if (ax + aw < cx) tx0 = cx - (ax + aw);
            if (bx > right) tx1 = right - ax;
            tx0 = (tx0 << 10) / dx;
            tx1 = (tx1 << 10) / dx;
        } else if (bx < ax) {
            if (ax + aw < cx) return 0;
            if (bx > right) return 0;
            tx0 = 0;
            tx1 = dx;
            if (ax > right) tx0 = ax - right;
            if (bx + aw < cx) tx1 = ax + aw - cx;
            tx0 = (tx0 << 10) / dx;
            tx1 = (tx1 << 10) / dx;
        } else {
            if (bx + aw < cx) return 0;
            if (ax > right) return 0;
            tx0 = 0;
            tx1 = 1024;
        }

        int dy = Math.abs(by - ay);
        int ty0;

        if (by > ay) {
            if (by + ah < cy) return 0;
            if (ay > bottom) return 0;
            ty0 = 0;
            ty1 = dy;
            if (ay + ah < cy) ty0 = cy - (ay + ah);
            if (by > bottom) ty1 = bottom - ay;
            ty0 = (ty0 << 10) / dy;
            ty1 = (ty1 << 10) / dy;
        } else if (by < ay) {
            if (ay + ah < cy) return 0;
            if (by > bottom) return 0;
            ty0 = 0;
            ty1 = dy;
            if (ay > bottom) ty0 = ay - bottom;
            if (by + ah < cy) ty1 = ay + ah - cy;
            ty0 = (ty0 << 10) / dy;
            ty1 = (ty1 << 10) / dy;
        } else {
            if (by + ah < cy) return 0;
            if (ay > bottom) return 0;
            ty0 = 0;
            ty1 = 1024;
        }

        // If the x and y overlap intervals do not intersect, the boxes never touch during the
        // move.
        if (tx1 < ty0) return 0;
        if (tx0 > ty1) return 0;
        // If x overlap starts later than y overlap, the box entered through a side. Otherwise it
        // entered through the top or bottom, which is reported as 4.
        return tx0 > ty0 ? (bx > ax ? 1 : 2) : 4;
    }

    /**
     * The move runs from (i, i1) to (i2, i3) with a box of size i4 × i5. out[0] receives the side
     * contact x, out[1] the vertical contact y, and out[2] placeCell's result. z enables side
     * damage, z1 vertical damage, and z2 a check even when the lane is unpainted or finished.
     */
    public final int checkHit(Level level, int i, int i1, int i2, int i3, int i4, int i5, int push, int[] out, boolean z, boolean z1, boolean z2) {
        int ti;

        if (!(z2 || (painted && !finished))) return 0;
        // A cheap whole-lane test runs first so that a miss skips the per-cell loop.
        if (collides(i, i1, i2, i3, i4, i5, originX, originY, width, height) == 0) return 0;

        if (i2 > i) {
            // Moving right, an end position past the first column is pulled back so the box's
            // right edge sits 2 px inside the lane. Example: originX 0 and i4 4096 give i2 =
            // -2048. Moving left is clamped symmetrically at the far edge.
            if (i2 + i4 >= originX + 8192) i2 = originX + 2048 - i4;
        } else if (i2 < i) {
            if (i2 <= originX + width - 8192) i2 = originX + width - 2048;
        }

        int result = 0;
        int pushDir = 0;

        for (int ci = 0; ci < cellState.length; ci++) {
            if (cellState[ci] == -1) continue;
            if (cellState[ci] == -2) continue;

            boolean edge = true;

            // Cells in the top and bottom rows are edges. Side hits on them reach placeCell with z
            // false, so they do no damage.
            if (ci >= columns && ci < cellState.length - columns) {
                edge = false;
            }

            // Uses the clamped end x, so a side hit is found on the outer column and not deeper in
            // the grid.
            if ((ti = collides(i, i1, i2, i3, i4, i5, cellX[ci], cellY[ci], 8192, 11264)) == 4) {
                if ((cellFlags[ci] & 4) == 0) ti = cellFlags[ci];
            }

            switch (ti) {
                case 0: break;
                case 1:
                    result = 1;
                    // A side hit's strength is 0 or 1 depending on push speed, so a side hit
                    // removes at most one level from the hit cell.
                    pushDir = classify(push);
                    out[0] = cellX[ci];
                    if (z) out[2] = placeCell(level, ci, pushDir, 1, !edge);
                    break;
                case 2:
                    result = 2;
                    pushDir = classify(push);
                    out[0] = cellX[ci] + 8192;
                    if (z) out[2] = placeCell(level, ci, pushDir, 2, !edge);
                    break;
                // Only top-row cells can produce 4 here. The hit passes strength 3 in mode 4,
                // which drops the next middle row down.
                case 4:
                    result = 4;
                    pushDir = 3;
                    out[1] = cellY[ci];
                    selectedCell = ci;
                    if (z1) out[2] = placeCell(level, ci, 3, 4, true);
                    break;
                default:
                    break;
            }

            // The first vertical hit ends the scan. Side hits keep scanning, so later cells can
            // overwrite out[0] and result.
            if (result == 4) break;
        }

        // Only a fast side hit plays a sound here. Vertical hits rely on dropRow for theirs.
        if (z) {
            switch (result) {
                case 1: case 2:
                    if (pushDir != 0) SoundPlayer.play(0, false);
                    break;
                case 0: case 4:
                    break;
            }
        }

        return result;
    }

    /**
     * Advances walkers and, unless finished, sinking distances and queued strength changes by dt.
     */
    public final void update(int dt) {
        if (!painted) return;

        for (int w = 0; w < spriteCount; w++) {
            if (walkerState[w] == 2) continue;

            switch (walkerState[w]) {
                case 0: {
                    // walk towards edge
                    if (walkerDir[w]) {
                        // Walkers move 25600 units per 1000 dt, which is 25 px/s; dt 20 moves them
                        // 512 units (half a pixel). They reverse at minX and maxX.
                        walkerX[w] += dt * 25600 / 1000;
                        if (walkerX[w] > maxX) {
                            walkerX[w] = maxX;
                            walkerDir[w] = false;
                        }
                    } else {
                        walkerX[w] -= dt * 25600 / 1000;
                        if (walkerX[w] < minX) {
                            walkerX[w] = minX;
                            walkerDir[w] = true;
                        }
                    }

                    walkers[w].setTransform(walkerDir[w] ? 0 : 2);
                    // Walkers ride the top row's y, so they sink along with it when lower rows
                    // drop.
                    walkerY[w] = cellY[0];
                    break;
                }
                case 1: {
                    // A reacting walker goes back to looping walk sequence 0 once its one-shot
                    // reaction sequence ends.
                    if (walkers[w].isFinished()) {
                        walkers[w].setSequence(0, true);
                        walkerState[w] = 0;
                    }

                    walkerY[w] = cellY[0];
                    break;
                }
            }

            walkers[w].advance(dt);
        }

        // Walkers keep updating after finish, but cells stop moving and queued changes are no
        // longer applied.
        if (finished) return;

        for (int idx = 0; idx < cellState.length; idx++) {
            if (cellState[idx] == -1) continue;

            int delay;
            if ((delay = cellDelay[idx]) != 0) {
                int step;
                // Example: dt 20 gives a step of 1024, so one row drop of 11264 finishes in 11
                // frames. The last step is clipped to the remaining delay.
                if ((step = stepRate * dt / 1000) >= delay) {
                    step = delay;
                    if (cellState[idx] == -2) {
                        // All cells of a dropped row share the same delay, so the first one to
                        // finish removes the whole row. The rest are then skipped by the -1 check.
                        int rowStart = columns * (idx / columns);

                        for (int t = 0; t < columns; t++) {
                            cellState[rowStart + t] = -1;
                        }

                        clearedRows++;

                        // Example: with 4 rows (two middle), the lane finishes after 2 rows have
                        // cleared.
                        if (rows - clearedRows <= 2) {
                            finished = true;

                            for (int t = 0; t < spriteCount; t++) {
                                walkerState[t] = 2;
                            }
                        }
                    }
                }

                cellY[idx] += step;
                cellDelay[idx] -= step;
            }

            int order;
            // cellOrder is -1 when idle. A count of exactly 0 after subtracting dt waits one more
            // frame before the change applies.
            if ((order = cellOrder[idx]) >= 0) {
                int next;
                if ((next = order - dt) < 0) {
                    next = -1;
                    cellLevel[idx] += cellBias[idx];

                    // The effect spawns on any real change, or on a cell already at level 1, at a
                    // random height within ±5 px of the cell's middle.
                    if (cellBias[idx] != 0 || cellLevel[idx] == 1) {
                        EffectPool.spawnRandomA(cellX[idx] + 4096, cellY[idx] + 5632 + RandomUtil.nextInRange(-5120, 5120));
                    }

                    cellBias[idx] = 0;
                }

                cellOrder[idx] = next;
            }
        }
    }

    /**
     * Returns the first walker that is not gone and lies within 20 px (20480 units) of x, or -1 if
     * there is none. With spriteCount -1 it always returns -1.
     */
    public final int findWalker(int x) {
        for (int w = 0; w < spriteCount; w++) {
            switch (walkerState[w]) {
                case 2: break;
                default:
                    if (Math.abs(walkerX[w] - x) < 20480) return w;
                    break;
            }
        }
        return -1;
    }

    /**
     * A walker that is gone is skipped by update, paint, findWalker and dropRow.
     */
    public final void stopWalker(int w) {
        walkerState[w] = 2;
    }

    /**
     * (i, i1) is the camera's top-left corner in fixed point, and cells are drawn relative to it.
     * If the lane is culled, painted stays false.
     */
    public final void paint(Graphics graphics, int i, int i1) {
        painted = false;

        int dx = originX - i;
        int dy = originY - i1;

        // The lane is skipped entirely when its bounds lie wholly outside the scaled screen.
        if (dx + width < 0) return;
        if (dx > GameStateManager.scaledWidth) return;
        if (dy + height < 0) return;
        if (dy > GameStateManager.scaledHeight) return;

        for (int idx = 0; idx < cellState.length; idx++) {
            byte state = cellState[idx];
            int frame = cellFrame[idx];

            // Sinking cells and level-1 middle cells share frame 6. Each odd base frame has its
            // alternate on the next even frame.
            switch (state) {
                case -2:
                    frame = 6;
                    break;
                case -1:
                    continue;
                case 0:
                    // Once finished, the top row switches to the next-numbered frame of each pair.
                    if (finished) {
                        switch (frame) {
                            case 7: frame = 8; break;
                            case 9: frame = 10; break;
                            case 11: frame = 12; break;
                            case 13: frame = 14; break;
                            case 15: frame = 16; break;
                        }
                    }
                    break;
                // Cells in state 2 at level 3 keep their base frame.
                case 2:
                    switch (cellLevel[idx]) {
                        case 1:
                            frame = 6;
                            break;
                        case 2:
                            switch (frame) {
                                case 17: frame = 18; break;
                                case 19: frame = 20; break;
                                case 21: frame = 22; break;
                                case 23: frame = 24; break;
                                case 25: frame = 26; break;
                            }
                            break;
                    }
                    break;
            }

            // The subtraction binds before >> 10, so this converts the camera-relative position to
            // whole pixels.
            int px = cellX[idx] - i >> 10;
            int py = cellY[idx] - i1 >> 10;

            // Only frames 7 and above are shifted, so the bottom row and frame 6 look the same in
            // every frame set.
            if (frame >= 7) frame += frameOffset;
            frames[frame].draw(graphics, px, py);
        }

        for (int w = 0; w < spriteCount; w++) {
            if (walkerState[w] == 2) continue;

            int px = walkerX[w] - i >> 10;
            int py = walkerY[w] - i1 >> 10;
            walkers[w].paintAt(graphics, px, py);
        }

        // Set only after a full draw, which is what enables update, checkHit, resolveRange and
        // resolveAll.
        painted = true;
    }

    /**
     * Drops every intact middle row whose vertical span [cellY, cellY + 11264] overlaps the range
     * i to i1, using column 0 of each row as the sample.
     */
    public final void resolveRange(Level level, int i, int i1) {
        if (!painted || finished) return;

        boolean hit = false;

        // Starting at columns and stopping before the last row restricts the scan to the first
        // cell of each middle row.
        for (int idx = columns; idx < cellState.length - columns; idx += columns) {
            if (cellState[idx] == -1) continue;
            if (cellState[idx] == -2) continue;
            if (cellY[idx] > i1) continue;
            if (cellY[idx] + 11264 < i) continue;

            // Strength 4 in mode 1 sets the whole row to -2, which always ends in a drop. Because
            // count is 4, dropRow stays silent, and the single sound below covers every row
            // dropped.
            placeCell(level, idx, 4, 1, true);
            hit = true;
        }

        if (hit) {
            SoundPlayer.play(0, false);
        }
    }

    /**
     * Like resolveRange with no height limit: every middle row not already removed or sinking is
     * dropped.
     */
    public final void resolveAll(Level level) {
        if (!painted || finished) return;

        for (int idx = columns; idx < cellState.length - columns; idx += columns) {
            if (cellState[idx] == -1) continue;
            if (cellState[idx] == -2) continue;

            placeCell(level, idx, 4, 1, true);
        }

        // Unlike resolveRange, this plays the sound even when no row was dropped.
        SoundPlayer.play(0, false);
    }

}
