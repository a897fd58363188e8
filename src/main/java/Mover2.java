import javax.microedition.lcdui.Graphics;

// Sequence-based animation class - positions and draws the frame parts of the current segment
public final class Mover2
{
	private int stage_id, animation_id;// Index of the stage and index of one animation
	int sequence;    // index of the sequence forming this animation
	private int transform;    // 1 = flip_y, 2 = flip_x, 4 = swap x and y
	private int off_x, off_y;// Drawing offset
	private int[] durations;             // Duration of each segment of the sequence
	private boolean loop;               // Whether the animation wraps around at its end
	private int direction;           // 1=forward, -1=reverse
	/**
	 * Runs from 0 to totalLength in the same units as durations.
	 */
	private int progress;          // Current position within the sequence
	private int seg_start, seg_end;
	private int seg_cnt, seg_idx;// Number of segments and index of current segment
	private int totalLength;            // Total animation length: the sum of the durations of each step
	private static Graphics g;                         // Graphics used while painting
	/**
	 * Static and shared by every instance; valid only right after computeBounds.
	 */
	public static int bounds[] = new int[6];// Bounding box: min x, min y, max x, max y, width, height
	/**
	 * Static scratch slot, so render is not reentrant across instances.
	 */
	private static short[][] scratchSlot = new short[1][3]; // Sprite id and x, y offset of the part being processed

	public Mover2() {
		this(0, 0);
	}

	public Mover2(int stageId, int animId) {
		setStage(stageId, animId);
	}

	public final void setStage(int stageId, int animId) {
		stage_id       = stageId;
		animation_id = animId;
	}

	public final void setPosition(int posX, int posY) {
		off_x  = posX;
		off_y  = posY;
	}

	public final void playSequence(int sequenceId) {
		loadSequence(sequenceId, loop, transform);
	}

	public final void setSequence(int sequenceId, boolean looping) {
		loadSequence(sequenceId, looping, transform);
	}

	/**
	 * The sequence needs at least one segment; resetSegment reads durations[0].
	 */
	private void loadSequence(int sequenceId, boolean looping, int trfm) {
		sequence = sequenceId;
		durations   = Init.sequenceDurations[stage_id] [sequence];
		seg_cnt        = durations.length;
		totalLength             = 0;
		for (int i = 0; i < seg_cnt; i++) {
			totalLength += durations[i];
		}

		loop = looping;
		setDirection(1);      // Forward
		transform = trfm;
	}

	public final void setTransform(int trfm) {
		transform = trfm;
	}

	/**
	 * Returns true only in the call where a non-looping sequence hits its end. Durations {100,
	 * 50}: advance(120) moves to segment 1 ending at 150; advance(40) reaches 160, which wraps to
	 * 10 when looping, else clamps to 150 and returns true.
	 */
	public final boolean advance(int diff) {
		if (isFinished() || diff == 0) {
			return false;
		}
		progress += (direction * diff);
		// Find the segment where progress matches.
		while (((direction > 0) && (progress >= seg_end)) ||
				((direction < 0) && (progress <= seg_end)))
		{
			// At the last segment: wrap around when looping, otherwise clamp and return the finish flag.
			if (seg_idx == ((direction > 0) ? (seg_cnt - 1) : 0))
			{
				if (loop)
				{
					// Keeps the overshoot, so wrapping loses no time.
					progress -= (direction * totalLength);
					resetSegment(direction);
					continue;
				}
				progress   = ((direction > 0) ? totalLength : 0);
				return true;
			}
			// Moves to the next segment and sets the endpoint to that of the next segment
			seg_idx += direction;
			seg_start = seg_end;
			seg_end += (direction * durations[seg_idx]);
		}
		return false;
	}

	public final void paint(Graphics g_) {
		g = g_;
		render(0);
		g   = null;
	}

	/**
	 * The offset is added only for this draw and then taken back.
	 */
	public final void paintAt(Graphics g, int drawX, int drawY) {
		off_x += drawX;
		off_y += drawY;
		paint(g);
		off_x -= drawX;
		off_y -= drawY;
	}

	/**
	 * Mode 2 measures instead of drawing; bounds[4] and bounds[5] hold width and height.
	 */
	public final void computeBounds() {
		bounds[0] = Integer.MAX_VALUE;
		bounds[1] = Integer.MAX_VALUE;
		bounds[2] = Integer.MIN_VALUE;
		bounds[3] = Integer.MIN_VALUE;
		render(2);
		bounds[4] = bounds[2] - bounds[0];
		bounds[5] = bounds[3] - bounds[1];
	}

	public final void reset() {
		setDirection(direction);
	}

	/**
	 * Swapping the segment ends keeps advance's end test correct for the new direction; progress
	 * stays put.
	 */
	public final void reverse() {
		int tmp = seg_start;
		seg_start = seg_end;
		seg_end   = tmp;
		direction = -direction;
	}

	public final boolean isFinished() {
		// Only a non-looping sequence can finish, and only at exactly the end of its last segment
		// in the current direction.
		if (loop == false && seg_idx == ((direction > 0) ? (seg_cnt - 1) : 0) && progress == seg_end) {
			return true;
		}
		return false;
	}

	public final int getSegmentIndex() {
		return this.seg_idx;
	}

	public final int getTotalLength() {
		return this.totalLength;
	}

	// Draws (mode 0) or measures into bounds (mode 2) the parts of the current frame
	private void render(int mode) {
		short frame                = Init.sequenceFrames [stage_id] [sequence] [seg_idx];
		// Runs once, for layer 0 only.
		for (int layer = 0; layer >= 0; layer--) {
			for (int i = Init.framePartCounts [stage_id] [frame] - 1; i >= 0; i--) {
				short spt_id = Init.frameParts [stage_id] [frame] [i];
				short[][] sp;
				byte setId = Init.animationSets [stage_id] [animation_id];
				// -1 means this animation remaps no part ids; otherwise the ids are looked up in
				// the set's sorted keys.
				if (setId != -1) {
					short[] set_list  = Init.setKeys [setId];
					int idx = searchList(set_list, spt_id);
					if (idx == -1) {
						fillSlot(scratchSlot[0], spt_id);
						sp                = scratchSlot;
					} else {
						short mapped = Init.setValues [setId] [idx];
						fillSlot(scratchSlot[0], mapped);
						sp                         = scratchSlot;
					}
				} else {
					fillSlot(scratchSlot[0], spt_id);
					sp                = scratchSlot;
				}
				for (int spt_no = 0; spt_no < sp.length; spt_no++) {
					short fId = sp[spt_no][0];
					int x    = 0;
					int y    = 0;
					int sp_xy = Init.framePartOffsets [stage_id] [frame] [i];
					// High half is a signed x, low half a signed y: 0x0003FFFE gives x 3, y -2.
					x += (sp_xy >> 16);
					y += ((short)sp_xy);
					x += sp[spt_no][1];
					y += sp[spt_no][2];
					// Frame size packed as width << 16 | height
					int w_h = Init.getPartSize(fId);
					int w   = w_h >>> 16;
					int h   = w_h & 0xFFFF;
					if ((transform & 0x02) != 0) {
						// Mirrors about the origin: x 5 with width 10 becomes -15, so the part
						// spans -15 to -5.
						x = -(x + w);
					}
					if ((transform & 0x01) != 0) {
						y = -(y + h);
					}
					// The swap comes after the flips, so it exchanges already flipped values.
					if ((transform & 0x04) != 0) {
						int t      = x;
						x          = y;
						y          = t;
						t          = w;
						w          = h;
						h          = t;
					}
					x += off_x;                    // Set relative position on screen
					y += off_y;
					if (mode == 0)                      // Drawing
					{
						Sprite sprite = Init.getSprite(fId, false);
						byte flags = Init.getPartTransform(fId);
						// Anchor 20 is TOP | LEFT. If the part's flags have bit 2 set, the mover's
						// two flip bits are exchanged before being XORed with the part's own
						// flags.
						sprite.drawFrame(g, x, y, 20, flags ^ ((transform & 0x04) | ((transform << (flags >> 2)) & 0x02) | ((transform >> (flags >> 2)) & 0x01)));
					} else if (mode == 1)              // Note: unused, actually
					{
						;

					} else                         // Border detection
					{
						bounds[0] = x < bounds[0] ? x : bounds[0];
						bounds[2] = x + w < bounds[2] ? bounds[2] : x + w;
						bounds[1] = y < bounds[1] ? y : bounds[1];
						bounds[3] = y + h < bounds[3] ? bounds[3] : y + h;
					}
				}
			}
		}
	}

	private void setDirection(int dir) {
		resetSegment(dir);
		progress            = seg_start;
		direction   = dir;
	}

	private void resetSegment(int dir) {
		if (dir == 1) {
			seg_idx = 0;
			seg_start               = 0;
			seg_end             = durations[0];
		} else {
			seg_idx = seg_cnt - 1;
			// Reverse play starts at the end of the last segment.
			seg_start            = totalLength;
			seg_end          = totalLength - durations [seg_cnt - 1];
		}
	}

	/**
	 * Binary search: set_list must be sorted ascending.
	 */
	private static int searchList(short[] set_list, short needle) {
		int lo   = 0;
		int hi   = set_list.length - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >> 1;
			short val = set_list[mid];
			if (val== needle) {
				return mid;
			} else if (needle < val) {
				hi = mid - 1;
			} else if (needle > val) {
				lo = mid + 1;
			}
		}
		return -1;
	}

	private static void fillSlot(short[] slot, short id) {
		slot[0] = id;
		slot[1] = 0;
		slot[2] = 0;
	}
}
