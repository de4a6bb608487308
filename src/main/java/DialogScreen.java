/*
 * Draws the game's dialog and transition layer: tiled fade animations over the whole screen or
 * inside a box, framed message boxes, a line-by-line text reveal, progress bars, digit sprites and
 * dialog lines with coloured spans. The constructor loads every sprite by name through the
 * AnimationLoader, and all drawing shares one Image array. A caller picks a fade with play,
 * showBox or fadeIn, then calls update and drawFrame each frame and polls isFinished to learn when
 * the fade is done. The text reveal needs startText before drawText, and reset to stop it. The
 * static line helpers share two static flags, so a highlighted span can carry over from one line
 * to the next.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.core.sprite.ActionListener;
import game.engine.core.sprite.Animation;
import game.engine.core.sprite.AnimationLoader;
import game.engine.core.sprite.Frame;
import game.engine.core.app.AppContext;
import game.engine.core.app.CountdownTimer;
import game.engine.core.util.ByteUtil;

public final class DialogScreen {
	private int textX;
	private int textY;
	private Image[] images;
	private Frame skipSprite;
	private Frame[] progressSprites;
	/**
	 * Only row 0 is filled. drawDialogBox draws slots 0–3 at the top-left, top-right, bottom-left
	 * and bottom-right corners, and tiles slots 4–7 along the top, bottom, left and right edges.
	 */
	private Frame[][] frameSprites;
	private Animation arrowSprite;
	private Animation arrowUpSprite;
	private Animation arrowDownSprite;
	/**
	 * The index used is the current mode. showBox uses 0, fadeIn uses 2, play uses whatever index
	 * it is given, and drawOverlay always tiles slot 3.
	 */
	private Animation[] fadeSprites;
	private Animation cloudSprite;
	/**
	 * Indexes fadeSprites for update, isFinished and drawFrame, so it must stay within 0–3.
	 */
	private int mode;
	/**
	 * When this or fadingIn is set, drawFrame blacks out everything outside the box rectangle and
	 * tiles the fade only inside it.
	 */
	private boolean boxed;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private boolean fadingIn;
	public boolean active;
	private int lineLeft;
	private int lineTop;
	private String[] lines;
	/**
	 * Number of reveal steps that make up one line, computed by startText.
	 */
	private int charsPerTick;
	private int charStep;
	private int lineSpacing;
	/**
	 * Counts up by charStep each time the timer expires. On the line being revealed, characters
	 * with an index below this value are drawn white.
	 */
	private int tickCounter;
	/**
	 * Lines with an index below this value are drawn in full. The line at this index is partly
	 * revealed, and later lines are not drawn.
	 */
	private int visibleLines = 0;
	private CountdownTimer typeTimer;
	/**
	 * Shared by drawPairedLines and drawSegment. When true, a marked span is still open, so the
	 * next line starts in the highlight colour.
	 */
	private static boolean toggleColor = false;
	/**
	 * Once set, drawSegment only closes an open span and does not flip toggleColor again, until
	 * drawPairedLines clears this flag.
	 */
	private static boolean toggleLocked = false;

	public DialogScreen(Image[] images, AnimationLoader loader) {
		this.images = images;
		// For single-frame sprites only the current frame is kept. The arrows, fades and cloud
		// keep the whole Animation so they can be advanced.
		this.skipSprite = loader.loadAnimation("跳过").getSequence().getCurrentFrame();
		this.arrowSprite = loader.loadAnimation("箭头");
		this.arrowUpSprite = loader.loadAnimation("箭头上");
		this.arrowDownSprite = loader.loadAnimation("箭头下");
		this.progressSprites = new Frame[2];
		this.progressSprites[0] = loader.loadAnimation("进度条暗").getSequence().getCurrentFrame();
		this.progressSprites[1] = loader.loadAnimation("进度条亮").getSequence().getCurrentFrame();
		this.frameSprites = new Frame[2][8];
		this.frameSprites[0][0] = loader.loadAnimation("对话框左上").getSequence().getCurrentFrame();
		this.frameSprites[0][1] = loader.loadAnimation("对话框右上").getSequence().getCurrentFrame();
		this.frameSprites[0][2] = loader.loadAnimation("对话框左下").getSequence().getCurrentFrame();
		this.frameSprites[0][3] = loader.loadAnimation("对话框右下").getSequence().getCurrentFrame();
		this.frameSprites[0][4] = loader.loadAnimation("对话框上").getSequence().getCurrentFrame();
		this.frameSprites[0][5] = loader.loadAnimation("对话框下").getSequence().getCurrentFrame();
		this.frameSprites[0][6] = loader.loadAnimation("对话框左").getSequence().getCurrentFrame();
		this.frameSprites[0][7] = loader.loadAnimation("对话框右").getSequence().getCurrentFrame();
		this.fadeSprites = new Animation[4];
		this.fadeSprites[0] = loader.loadAnimation("淡出1");
		this.fadeSprites[1] = loader.loadAnimation("淡出2");
		this.fadeSprites[2] = loader.loadAnimation("淡入");
		this.fadeSprites[3] = loader.loadAnimation("半黑");
		this.cloudSprite = loader.loadAnimation("云");
		// Only the plain arrow is started, and update advances only it and the current fade. The
		// up and down arrows therefore show the frame they loaded with.
		this.arrowSprite.start();
	}

	/**
	 * Clearing boxed and fadingIn makes drawFrame tile the chosen fade over the whole area. The
	 * loop count of 1 and the rewind to frame 0 let isFinished report the end of a single pass.
	 */
	public final void play(int index, ActionListener listener) {
		this.mode = index;
		this.fadingIn = false;
		this.boxed = false;
		this.fadeSprites[index].setListener(listener);
		this.fadeSprites[index].setLoopCount(1);
		this.fadeSprites[index].setFrame(0);
		this.fadeSprites[index].start();
	}

	/**
	 * No listener is set here, so sprite 0 keeps any listener from an earlier play(0, …) call.
	 * fadingIn is left unchanged.
	 */
	public final void showBox(int boxX, int boxY, int boxWidth, int boxHeight) {
		this.mode = 0;
		this.boxed = true;
		this.boxX = boxX;
		this.boxY = boxY;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
		this.fadeSprites[0].setLoopCount(1);
		this.fadeSprites[0].setFrame(0);
		this.fadeSprites[0].start();
	}

	/**
	 * boxed is left unchanged. Either flag is enough to select the boxed drawing path.
	 */
	public final void fadeIn(int boxX, int boxY, int boxWidth, int boxHeight) {
		this.mode = 2;
		this.fadingIn = true;
		this.boxX = boxX;
		this.boxY = boxY;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
		this.fadeSprites[2].setLoopCount(1);
		this.fadeSprites[2].setFrame(0);
		this.fadeSprites[2].start();
	}

	/**
	 * Wraps the text to maxWidth using the shared font and starts the timer whose expiries pace
	 * the reveal in drawText. Call this before drawText.
	 */
	public final void startText(int lineLeft, int lineTop, int charStep, int lineSpacing, int maxWidth, String text,
			long timeLimit) {
		this.lineLeft = lineLeft;
		this.lineTop = lineTop;
		this.charStep = charStep;
		this.lineSpacing = lineSpacing;
		this.lines = ByteUtil.wrapText(text, maxWidth, Share.defaultFont);
		// This is the number of character cells that fit in maxWidth, plus one. Each cell is a
		// glyph width plus 1 pixel, matching the spacing used in drawText. With maxWidth 120 and a
		// glyph width of 11: 120 / 12 + 1 = 11.
		this.charsPerTick = maxWidth / (Share.defaultFont.stringWidth("字") + 1) + 1;
		this.typeTimer = new CountdownTimer(timeLimit);
		this.typeTimer.start();
		this.typeTimer.resume();
		this.active = true;
	}

	/**
	 * Clears all text state, so drawText draws nothing until the next startText. The fade mode and
	 * sprites are left as they are.
	 */
	public final void reset() {
		this.active = false;
		this.lineLeft = 0;
		this.lineTop = 0;
		this.charStep = 0;
		this.lineSpacing = 0;
		this.lines = null;
		this.charsPerTick = 0;
		this.typeTimer = null;
		this.tickCounter = 0;
		this.visibleLines = 0;
	}

	/**
	 * Detaches the listeners that play attached, so finished fades no longer call back.
	 */
	public final void releaseSprites() {
		for (int i = 0; i < this.fadeSprites.length; i++) {
			this.fadeSprites[i].setListener(null);
		}
	}

	public final int getMode() {
		return this.mode;
	}

	/**
	 * Reports the end of whichever fade the current mode selects.
	 */
	public final boolean isFinished() {
		return this.fadeSprites[this.mode].isFinished();
	}

	public final void setPosition(int textX, int textY) {
		this.textX = textX;
		this.textY = textY;
	}

	public final void update() {
		this.arrowSprite.update();
		this.fadeSprites[this.mode].update();
	}

	public final void drawCloud(Graphics graphics, int x, int y, int extraW, int extraH, int width, int height) {
		this.cloudSprite.draw(graphics, this.images, x, y, 0, 0, width, height, null);
	}

	/**
	 * The x and y arguments are not read. Outside box mode the fade is tiled from the origin.
	 */
	public final void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		if (!this.boxed && !this.fadingIn) {
			this.drawTiled(graphics, this.mode, 0, 0, width, height);
		} else {
			graphics.setColor(0);
			graphics.setClip(0, 0, width, height);
			// Four black bands (above, left of, right of and below the box) cover the area around
			// it. The fade is then tiled inside the box.
			graphics.fillRect(0, 0, width, this.boxY);
			graphics.fillRect(0, this.boxY, this.boxX, this.boxHeight);
			graphics.fillRect(this.boxX + this.boxWidth, this.boxY, width - this.boxX - this.boxWidth, this.boxHeight);
			graphics.fillRect(0, this.boxY + this.boxHeight, width, height - this.boxY - this.boxHeight);
			this.drawTiled(graphics, this.mode, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		}
	}

	/**
	 * The reveal advances only when this method runs, because it checks and re-arms the timer
	 * while drawing.
	 */
	public final void drawText(Graphics graphics) {
		if (this.active) {
			if (this.lines != null) {
				AppContext context = AppContext.getInstance();
				graphics.setClip(0, 0, context.width, context.height);
				graphics.setColor(0);
				graphics.fillRect(0, 0, context.width, context.height);
				Font font = Share.defaultFont;
				graphics.setFont(font);
				int charWidth = font.stringWidth("字");
				int lineHeight = font.getHeight();
				// Example with charStep 2 and charsPerTick 11: after six expiries tickCounter
				// reaches 12, so it resets to 0 and one more line becomes fully visible.
				// visibleLines stops at lines.length.
				if (this.typeTimer.getRemaining() == 0L) {
					this.typeTimer.start();
					this.typeTimer.resume();
					this.tickCounter += this.charStep;
					if (this.tickCounter >= this.charsPerTick) {
						this.tickCounter = 0;
						this.visibleLines = this.visibleLines < this.lines.length ? this.visibleLines + 1
								: this.lines.length;
					}
				}

				for (int lineIndex = 0; lineIndex < this.lines.length; lineIndex++) {
					char[] chars = this.lines[lineIndex].toCharArray();
					graphics.setColor(16777215);
					// Anchor 72 is BOTTOM|RIGHT. The label is drawn on every pass of the loop, so
					// it still appears when the loop returns early.
					graphics.drawString("跳过", context.width - 5, context.height - 8, 72);
					// Lines after the one being revealed are not drawn at all.
					if (lineIndex > this.visibleLines) {
						return;
					}

					for (int charIndex = 0; charIndex < chars.length; charIndex++) {
						int x = charIndex * (charWidth + 1);
						int y = lineIndex * (lineHeight + this.lineSpacing);
						// Unrevealed characters are drawn in black on the black background, so
						// they stay hidden but keep their positions.
						if (lineIndex < this.visibleLines) {
							graphics.setColor(16777215);
						} else if (charIndex < this.tickCounter) {
							graphics.setColor(16777215);
						} else {
							graphics.setColor(0);
						}

						graphics.drawChar(chars[charIndex], this.lineLeft + x, this.lineTop + y, 0);
					}
				}
			}
		}
	}

	public final void drawOverlay(Graphics graphics, int x, int y, int width, int height) {
		this.drawTiled(graphics, 3, x, y, width, height);
	}

	/**
	 * Tiles the current frame of one fade sprite across the rectangle. A zero-sized frame draws
	 * nothing, which also avoids dividing by zero.
	 */
	private void drawTiled(Graphics graphics, int index, int x, int y, int width, int height) {
		Frame frame = this.fadeSprites[index].getSequence().getCurrentFrame();
		if (frame.width != 0 && frame.height != 0) {
			// The tile count is rounded up, so a partial tile fills the remainder. With a width of
			// 100 and tiles 32 wide: 3 + 1 = 4 tiles. Each draw also receives the target
			// rectangle.
			int xCount = width / frame.width + (width % frame.width == 0 ? 0 : 1);
			int yCount = height / frame.height + (height % frame.height == 0 ? 0 : 1);

			for (int row = 0; row < yCount; row++) {
				for (int col = 0; col < xCount; col++) {
					frame.draw(graphics, this.images, x + col * frame.width, y + row * frame.height, x, y, width,
							height, null, null);
				}
			}

		}
	}

	/**
	 * Fills the box with the given colour, then draws the tiled edges and then the corners from
	 * frameSprites row 0. The index argument is not read.
	 */
	public final void drawDialogBox(Graphics graphics, int x, int y, int width, int height, int color, int index) {
		graphics.setColor(color);
		graphics.setClip(x, y, width, height);
		graphics.fillRect(x, y, width, height);
		int mask = 0;
		int right = x + width;
		int bottom = y + height;
		Graphics clip = graphics;
		DialogScreen self = this;
		int clipX = x;
		int clipY = y;
		int clipW = width;
		int clipH = height;

		Frame edge;
		int count;
		int i;
		// Edge counts are rounded up like in drawTiled. Every piece receives the box rectangle as
		// its region.
		edge = self.frameSprites[mask][4];
		count = clipW / edge.width + (clipW % edge.width == 0 ? 0 : 1);

		for (i = 0; i < count; i++) {
			edge.draw(clip, self.images, clipX + i * edge.width, clipY, clipX, clipY, clipW, clipH, null, null);
		}

		edge = self.frameSprites[mask][5];
		count = clipW / edge.width + (clipW % edge.width == 0 ? 0 : 1);

		for (i = 0; i < count; i++) {
			edge.draw(clip, self.images, clipX + i * edge.width, bottom, clipX, clipY, clipW, clipH, null, null);
		}

		edge = self.frameSprites[mask][6];
		count = clipH / edge.height + (clipH % edge.height == 0 ? 0 : 1);

		for (i = 0; i < count; i++) {
			// The left edge is placed one pixel left of the box. The right edge and the right
			// corners are placed at x + width, and the bottom pieces at y + height.
			edge.draw(clip, self.images, clipX - 1, clipY + i * edge.height, clipX, clipY, clipW, clipH, null, null);
		}

		edge = self.frameSprites[mask][7];
		count = clipH / edge.height + (clipH % edge.height == 0 ? 0 : 1);

		for (i = 0; i < count; i++) {
			edge.draw(clip, self.images, right, clipY + i * edge.height, clipX, clipY, clipW, clipH, null, null);
		}

		// The corners are drawn after the edges, so they sit on top of the edge ends.
		self.frameSprites[mask][0].draw(clip, self.images, clipX, clipY, clipX, clipY, clipW, clipH, null, null);
		self.frameSprites[mask][1].draw(clip, self.images, right, clipY, clipX, clipY, clipW, clipH, null, null);
		self.frameSprites[mask][2].draw(clip, self.images, clipX, bottom, clipX, clipY, clipW, clipH, null, null);
		self.frameSprites[mask][3].draw(clip, self.images, right, bottom, clipX, clipY, clipW, clipH, null, null);
	}

	/**
	 * Paints a black background, then draws the dark and bright bar frames at the same anchor
	 * point.
	 */
	public final void drawProgressBar(Graphics graphics, int current, int max, int width, int height) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		// Example: width 200, current 30 and max 120 give 200 * 30 / 120 = 50. The bright frame
		// gets the region 0–50, and the dark frame's region starts at 50.
		int progressWidth = width * current / max;
		this.progressSprites[0].draw(graphics, this.images, width / 2, height - 5, progressWidth, 0, width, height,
				null, null);
		this.progressSprites[1].draw(graphics, this.images, width / 2, height - 5, 0, 0, progressWidth, height, null,
				null);
	}

	/**
	 * The sprite's offset is added to the position to give its region, and its own size is used as
	 * the region size.
	 */
	public final void drawSkip(Graphics graphics, int x, int y) {
		this.skipSprite.draw(graphics, this.images, x, y, x + this.skipSprite.offsetX, y + this.skipSprite.offsetY,
				this.skipSprite.width, this.skipSprite.height, null, null);
	}

	/**
	 * Unlike the up and down arrows, this draws through the Animation, so the started arrow
	 * animates.
	 */
	public final void drawArrow(Graphics graphics, int x, int y) {
		Frame frame = this.arrowSprite.getSequence().getCurrentFrame();
		this.arrowSprite.draw(graphics, this.images, x, y, x + frame.offsetX, y + frame.offsetY, frame.width,
				frame.height, null);
	}

	public final void drawArrowUp(Graphics graphics, int x, int y) {
		Frame frame = this.arrowUpSprite.getSequence().getCurrentFrame();
		frame.draw(graphics, this.images, x, y, x + frame.offsetX, y + frame.offsetY, frame.width,
				frame.height, null, null);
	}

	public final void drawArrowDown(Graphics graphics, int x, int y) {
		Frame frame = this.arrowDownSprite.getSequence().getCurrentFrame();
		frame.draw(graphics, this.images, x, y, x + frame.offsetX, y + frame.offsetY, frame.width,
				frame.height, null, null);
	}

	public final void drawLabel(Graphics graphics, String text) {
		this.drawCenteredText(graphics, text, this.textX, this.textY, Share.defaultFont, 3);
	}

	/**
	 * The box is the text size plus twice each margin, centred on (x, y). Example: text width 40
	 * with a horizontal margin of 4 gives boxWidth 48, so boxX is 100 - 24 = 76 when x is 100. The
	 * anchor argument is not read.
	 */
	public final void drawCenteredText(Graphics graphics, String text, int x, int y, Font font, int anchor) {
		int boxWidth = font.stringWidth(text) + (Share.systemBoxMaxHMargin << 1);
		int boxHeight = font.getHeight() + (Share.systemBoxMaxVMargin << 1);
		int boxX = x - (boxWidth >> 1);
		int boxY = y - (boxHeight >> 1);
		this.drawDialogBox(graphics, boxX, boxY, boxWidth, boxHeight, Share.systemBoxBgColor, 0);
		graphics.setClip(boxX, boxY, boxWidth, boxHeight);
		graphics.setColor(16776960);
		graphics.setFont(font);
		graphics.setColor(0);
		// Anchor 20 is TOP|LEFT, so the text starts inside the margins.
		graphics.drawString(text, boxX + Share.systemBoxMaxHMargin, boxY + Share.systemBoxMaxVMargin, 20);
	}

	/**
	 * Draws the decimal digits of value with sprites from digits, without leading zeros, and
	 * returns the x just past the last digit drawn.
	 */
	public static int drawNumber(Graphics graphics, Image[] images, int value, int x, int y, int digitWidth,
			int digitHeight, Animation[] digits, int anchor) {
		int divisor = 1;
		boolean nonZeroFound = false;
		int digitCount = ByteUtil.digitCount(value);
		// The anchor bits match the Graphics constants. RIGHT (8) shifts left by the full width
		// and HCENTER (1) by half of it. BOTTOM (32) and VCENTER (2) do the same vertically.
		// Example: 3 digits, each 8 wide, with RIGHT at x 100 start at 76.
		int drawX = x
				- ((anchor & 8) != 0 ? digitCount * digitWidth : (anchor & 1) != 0 ? digitCount * digitWidth >> 1 : 0);
		int drawY = y - ((anchor & 32) != 0 ? digitHeight : (anchor & 2) != 0 ? digitHeight >> 1 : 0);

		for (int i = 0; i < digitCount; i++) {
			divisor *= 10;
		}

		// Example with value 305 and a digit count of 3, so divisor is 1000: at 1000 the digit is
		// 0 and is skipped. Then 3, then 0 (drawn because a non-zero digit was already found),
		// then 5. The power == 1 test makes a value of 0 still draw one "0".
		for (int power = divisor; power > 0; power /= 10) {
			int digit = value % (power * 10) / power;
			if (digit > 0 || nonZeroFound || power == 1) {
				nonZeroFound = true;
				Frame digitFrame = digits[digit].getSequence().getCurrentFrame();
				digitFrame.draw(graphics, images, drawX, drawY, drawX + digitFrame.offsetX, drawY + digitFrame.offsetY,
						digitFrame.width, digitFrame.height, null, null);
				drawX += digitWidth;
			}
		}

		return drawX;
	}

	public static void drawColoredString(Graphics graphics, int color, String text, int x, int y, int anchor) {
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	public static void drawPairedLines(Graphics graphics, int defaultColor, String[] lines, int startIndex, int count,
			int x, int y, int spacing, Font font) {
		graphics.setFont(font);
		int defaultGraphicsColor = graphics.getColor();
		int printed = 0;
		startIndex = Math.max(startIndex, 0);
		int endIndex = Math.min(startIndex + count, lines.length);

		for (int index = startIndex; index < endIndex; index++) {
			String[] segments;
			if (index == 0) {
				segments = ByteUtil.split(lines[index], "：");
				toggleColor = false;
				toggleLocked = false;
				if (segments.length > 1) {
					int nameWidth = font.stringWidth(segments[0] + "：");
					graphics.setColor(14155724);
					AppContext.drawText(graphics, 468970, segments[0] + "：", x + 1, y + printed * spacing, 20);
					graphics.setColor(defaultGraphicsColor);
					// drawSegment returns false when the text has no marker and no span is open.
					// The text is then drawn plainly.
					if (!drawSegment(graphics, 3150851, 468970, Share.dialogMapNameMarker, x + 1,
							y + printed * spacing, font, segments[1], nameWidth)) {
						AppContext.drawText(graphics, 3150851, segments[1], x + 1 + nameWidth,
								y + printed * spacing, 20);
					}
				} else {
					graphics.setColor(defaultGraphicsColor);
					if (!drawSegment(graphics, 3150851, 468970, Share.dialogMapNameMarker, x + 1, y + printed * spacing,
							font, lines[index], 0)) {
						AppContext.drawText(graphics, 3150851, lines[index], x + 1, y + printed * spacing, 20);
					}
				}
			} else {
				// For later lines, the toggle state is reset when the first line, not the current
				// one, splits into an even number of parts.
				segments = ByteUtil.split(lines[0], Share.dialogMapNameMarker);
				if (segments.length % 2 == 0) {
					toggleColor = false;
					toggleLocked = false;
				}

				graphics.setColor(defaultGraphicsColor);
				if (!drawSegment(graphics, 3150851, 468970, Share.dialogMapNameMarker, x + 1, y + printed * spacing,
						font, lines[index], 0)) {
					AppContext.drawText(graphics, 3150851, lines[index], x + 1, y + printed * spacing, 20);
				}
			}

			if (index == lines.length - 1) {
				toggleLocked = false;
				toggleColor = false;
			}

			++printed;
		}

	}

	// Text after a <color> tag is drawn in that color until a </> tag.
	public static void drawTaggedLines(Graphics graphics, int defaultColor, String[] lines, int startIndex, int count,
			int x, int y, int spacing, Font font) {
		graphics.setFont(font);
		// The colour in effect on entry is what a closing tag restores. A colour set by a tag
		// carries over into later lines of the same call.
		int currentColor = graphics.getColor();
		int normalColor = currentColor;
		int printed = 0;
		String pending = "";
		startIndex = Math.max(startIndex, 0);
		int endIndex = Math.min(startIndex + count, lines.length);

		for (int index = startIndex; index < endIndex; index++) {
			int offset = 0;

			String segment = pending + lines[index];
			// Each piece of text before a tag is drawn, and offset grows by its width so the next
			// piece lines up after it.
			while (segment.indexOf("<") != -1) {
				graphics.setColor(currentColor);
				String beforeTag = segment.substring(0, segment.indexOf("<"));
				AppContext.drawText(graphics, defaultColor, segment.substring(0, segment.indexOf("<")),
						x + 1 + offset, y + printed * spacing, 20);
				offset += font.stringWidth(beforeTag);
				segment = segment.substring(segment.indexOf("<"));
				int closeIndex = segment.indexOf(">");
				// A "<" with no ">" ends tag parsing. The rest of the line, including the "<", is
				// drawn as plain text.
				if (closeIndex == -1) {
					break;
				}

				String tag = segment.substring(1, closeIndex);
				if (tag.equals("/")) {
					currentColor = normalColor;
				} else {
					// The tag text is read as a decimal integer, so "<255>" sets colour 255. A
					// non-numeric tag throws NumberFormatException.
					currentColor = Integer.parseInt(tag);
				}

				int nextStart = segment.indexOf(">") + 1;
				if (nextStart < segment.length()) {
					segment = segment.substring(nextStart);
				} else {
					segment = "";
				}
			}

			graphics.setColor(currentColor);
			AppContext.drawText(graphics, defaultColor, segment, x + 1 + offset, y + printed * spacing, 20);
			pending = "";
			++printed;
		}

	}

	/**
	 * Splits text on the delimiter and draws the parts side by side in alternating colours. It
	 * returns true when it has drawn the text, and false when the caller should draw it.
	 */
	private static boolean drawSegment(Graphics graphics, int colorA, int colorB, String delimiter, int x, int y,
			Font font, String text, int offset) {
		boolean toggled = false;
		String[] parts = ByteUtil.split(text, delimiter);
		// If a span is already open from an earlier line, the first part starts in the highlight
		// colour.
		int segmentColor = toggleColor ? 468970 : colorA;
		int defaultColor = graphics.getColor();
		if (parts.length > 1) {
			graphics.setColor(defaultColor);

			for (int i = 0; i < parts.length; i++) {
				if (i % 2 == 0) {
					graphics.setColor(toggleColor ? 14155724 : defaultColor);
					AppContext.drawText(graphics, segmentColor, parts[i], x + offset, y, 20);
					segmentColor = segmentColor == 468970 ? colorA : 468970;
				} else {
					graphics.setColor(toggleColor ? defaultColor : 14155724);
					AppContext.drawText(graphics, segmentColor, parts[i], x + offset, y, 20);
					segmentColor = segmentColor == colorA ? 468970 : colorA;
				}

				offset += font.stringWidth(parts[i]);
			}

			graphics.setColor(defaultColor);
			// An even number of parts means an odd number of markers, so a span is left open.
			// Example: "a#b" gives 2 parts, which flips toggleColor to true, and the next line
			// then starts highlighted.
			if (!toggleLocked) {
				if (parts.length % 2 == 0) {
					if (toggleColor) {
						toggleColor = false;
					} else {
						toggleColor = true;
					}
				}

				toggleLocked = true;
			} else if (toggleColor && parts.length % 2 == 0) {
				toggleColor = false;
			}

			toggled = true;
		} else if (toggleColor) {
			graphics.setColor(14155724);
			AppContext.drawText(graphics, 468970, parts[0], x + offset, y, 20);
			toggled = true;
		}

		return toggled;
	}

	// Does nothing.
	public final void refresh() {

	}

	// Does nothing.
	public final void paint(Graphics graphics) {

	}
}
