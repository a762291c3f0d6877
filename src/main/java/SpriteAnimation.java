import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** アニメーションの制御を行うクラス。Spriteを管理するものではなく、ある一連のアニメーションの制御を行うもの。*/
public class SpriteAnimation {
	/** A list of sequences, each encoded as a short array. */
	private short[][] frames;

	private short[] currentFrame;
	/** The index of the current frame in the current sequence. */
	private int frameIndex;
	/** The elapsed duration of the current frame. */
	private int elapsed;
	/** When true, leftover time is dropped each time the frame advances. */
	private boolean looping;
	/** 設定されたループ回数。-1で無限 */
	private int loopCount;

	/** 残りループ回数。0になると最後のフレームで止まる */
	private int remainingLoops;

	/** @param frames The frame data for the sprite. */
	public SpriteAnimation(short[][] frames, boolean loopForever) {
		this.frames = frames;
		int n = frames.length;
		while (--n >= 0) {
			ImageLoader.adjustUsage(frames[n], 1);
		}
		// With loopForever the animation loops without end; otherwise it plays once.
		setSequence(0, loopForever ? -1 : 1, false);
	}

	public SpriteAnimation(short[] frames, boolean loopForever) {
		this(new short[][]{frames}, loopForever);
	}

	public void advance(int duration) {
		// Sequence layout: [0..1] origin, [2..3] size, [4] frame count, then three shorts per
		// frame from index 5: the offset of its part list, then its duration. Durations must be
		// above zero, or this loop never ends.
		short frameTime = currentFrame[6 + (frameIndex) * 3];
		for (elapsed += duration; elapsed >= frameTime; frameTime = currentFrame[6 + (frameIndex) * 3]) {
			elapsed -= frameTime;
			// Dropping the leftover time means one call moves at most one frame in this mode.
			if (looping) {
				elapsed = 0;
			}

			short frameCount = currentFrame[4];
			frameIndex++;
			if (frameIndex >= frameCount) {
				// A remainingLoops of -1 never reaches 0, so the sequence repeats forever; at 0 it
				// holds the last frame.
				if (remainingLoops > 0) {
					--remainingLoops;
				}
				frameIndex = 0;
				if (remainingLoops == 0) {
					frameIndex = frameCount - 1;
				}
			}
		}
	}

	/**
	 * ある座標上にアニメーションを描画する
	 */
	public void draw(Graphics g, int x, int y) {
		short[] currentFrame = this.currentFrame;
		int left = x - currentFrame[0];
		int top = y - currentFrame[1];
		Image imagePart = null;

		int frameTable = currentFrame[5 + (frameIndex) * 3] & 0x7FFF;
		int index = currentFrame[frameTable++] * 5;
		int ptr = frameTable + index;

		int partCount = currentFrame[ptr++];
		while (--partCount >= 0) {
			short method = currentFrame[ptr++];

			if (method == 1) {
				int drawX = currentFrame[ptr++] + left;
				int drawY = currentFrame[ptr++] + top;
				short imageRef = currentFrame[ptr++];
				// The low 11 bits select the image; bits 13 and up hold the flip flags.
				imagePart = (Image) ImageLoader.images.elementAt(imageRef & 0x07FF);
				// check for flipping
				int flip = imageRef >>> 13;
				if (flip != 0) {
					int transform = 0;
					if ((flip & 1) != 0) {
						transform = 2; // TRANS_MIRROR
					}
					if ((flip & 2) != 0) {
						// Both flags together give 3, a 180 degree rotation. Anchor 20 is TOP |
						// LEFT.
						transform |= 1; // TRANS_MIRROR_ROT180
					}
					g.drawRegion(imagePart, 0, 0, imagePart.getWidth(), imagePart.getHeight(), transform, drawX, drawY, 20);
					continue;
				}
				g.drawImage(imagePart, drawX, drawY, 20);
				continue;
			}

			// The color is split over two shorts, high half first.
			g.setColor((currentFrame[ptr++] << 16) | (currentFrame[ptr++] & 0xFFFF));
			if (method == 4) {
				g.drawLine(left + currentFrame[ptr++], top + currentFrame[ptr++], left + currentFrame[ptr++], top + currentFrame[ptr++]);
			} else if (method == 3) {
				g.drawRect(left + currentFrame[ptr++], top + currentFrame[ptr++], currentFrame[ptr++], currentFrame[ptr++]);
			} else if (method == 2) {
				g.fillRect(left + currentFrame[ptr++], top + currentFrame[ptr++], currentFrame[ptr++], currentFrame[ptr++]);
			} else if (method == 5) {
				ImageLoader.fillCircle(g, left + currentFrame[ptr++], top + currentFrame[ptr++], currentFrame[ptr++], currentFrame[ptr++]);
			} else {
				short vertexCount = currentFrame[ptr++];
				ImageLoader.fillPolygon(g, left, top, currentFrame, ptr, vertexCount);
				// Each vertex takes two shorts.
				ptr += vertexCount << 1;
			}
		}
	}

	/**
	 * シーケンスとループを設定
	 */
	public void setSequence(int sequenceIndex, int count, boolean start) {
		currentFrame = frames[sequenceIndex];
		loopCount = count;
		looping = start;
		setFrame(0);
	}

	/** @return The index of the current sequence. */
	public final int getSequenceIndex() {
		int i;
		// Compares by reference, so currentFrame must be one of frames.
		for (i = 0; currentFrame != frames[i]; ++i);
		return i;
	}

	/** @return The number of animation sequences defined for this sprite. */
	public int getSequenceCount() {
		return frames.length;
	}

	/** リセット */
	public void setFrame(int index) {
		frameIndex = index;
		remainingLoops = loopCount;
		elapsed = 0;
	}

	/** @return このフレームのインデックス */
	public final int getFrameIndex() {
		return frameIndex;
	}

	public final boolean isFinished() {
		return remainingLoops == 0;
	}

	/** @return Returns the drawing x-offset. */
	public int getOriginX() {
		return currentFrame[0];
	}

	public int getOriginY() {
		return currentFrame[1];
	}

	public final int getFrameWidth() {
		return currentFrame[2];
	}

	public final int getFrameHeight() {
		return currentFrame[3];
	}

	public final void release() {
		if (frames != null) {
			int n = frames.length;
			while (--n >= 0) {
				ImageLoader.adjustUsage(frames[n], -1);
			}
			ImageLoader.evictUnused();
			frames = null;
		}
	}
}
