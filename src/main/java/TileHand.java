/*
 * Keeps one column's tiles as counts per suit and rank, draws them, and holds the static rules
 * that classify, compare, split and choose plays. Tiles arrive through addTile or moveTile;
 * moveTile maps tile ids 0..53 to a suit and rank, and animates each tile from a three-slot row to
 * node.getCenter before counting it. drawTiles lays the counted tiles out from rank 17 down to
 * rank 3, and the same order numbers the cursor and flag positions used by toggleFlag and
 * flaggedTiles. encodeHand packs a play's shape into an int that isBetter compares. choosePlay
 * splits a hand with scoreHand and then picks a group through pickFromGroups, searchSafePlay or
 * searchCandidates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileHand {
    /**
     * TILE_W is also a vertical offset: drawTile and drawCursorImage add it to y, and every clip
     * rectangle adds the same amount, so clip and image stay aligned.
     */
    public static final int TILE_W = 20;
    public static final int TILE_H = 25;
    public static final int CELL_HEIGHT = 15;

    /**
     * Indexed [suit][rankIndex[rank] - 1], giving 15 image columns per suit; tileImages[3][14] is
     * also drawn as the face-down image for stacks and markers.
     */
    public static Image[][] tileImages = new Image[4][15];
    public static Image mouseImage;
    /**
     * A position in draw order (rank 17 down to 3, then suits 0..3 within a rank), not a rank or
     * suit.
     */
    public int cursor;
    /**
     * counts[suit][rankIndex[rank]]; rankIndex sends ranks 3..17 to columns 1..15, so column 0 is
     * never written.
     */
    public byte[][] counts;
    /**
     * Flags use the same draw-order positions as cursor, and a flagged tile is drawn 3 pixels
     * higher. A flag belongs to a position rather than to a tile, so adding or removing tiles
     * shifts which tile it marks.
     */
    public boolean[] flags;
    public CardGameCanvas canvas;
    /**
     * Supplies layout through getPackedBounds, chooseAlignment, positionFor and getCenter;
     * drawTiles writes node.alignment when a slide finishes.
     */
    public Column node;
    /**
     * Horizontal distance between neighbouring tiles in drawTiles and drawTileColumn; it is
     * static, so every instance uses the same spacing.
     */
    public static int tileStep;
    public boolean animating = false;
    /**
     * animPos is the x of the first tile in the face-up row, animTarget the x where the slide
     * ends, and animStep is +4 or -4.
     */
    public int animPos;
    public int animTarget;
    public int animStep;
    public int targetAlignment;

    /**
     * animX and animY hold the moving tile's position during moveTile, which walks it along the
     * straight line from (fromX, fromY) to (toX, toY).
     */
    public static int animX, animY;
    public static int fromX, fromY, toX, toY;
    /**
     * Middle slot of the three-slot row read by drawNeighbors, drawMarkers and drawHand; tile
     * faces there are drawn 30 pixels above baseY.
     */
    public static int centerX, baseY;
    public static int slotSpacing;
    /**
     * Index into the tile-id array that drawHand draws at the moving position.
     */
    public static int selectedIndex;
    public static int tileOffset;
    /**
     * Pixels moved per frame along the dominant axis in stepX and stepY.
     */
    private static final int ANIM_STEP = 6;

    /**
     * counts is 4x16 to match copyOf and every static helper. mouseImage is static, so each
     * construction reloads the image that all instances share.
     */
    public TileHand(CardGameCanvas canvas, Column node) {
        counts = new byte[4][16];
        flags = new boolean[108 * 54 / 2];
        this.canvas = canvas;
        this.node = node;
        mouseImage = canvas.loadImage("/gmaeBackImage/mouse.png");
    }

    /**
     * rank is a game rank 3..17. Ranks 0..2 map to -1 in rankIndex and ranks above 17 fall outside
     * it; both throw ArrayIndexOutOfBoundsException.
     */
    public void addTile(int suit, int rank) {
        counts[suit][rankIndex[rank]]++;
    }

    /**
     * The count is not checked, so callers may remove only tiles that are present; otherwise the
     * byte count would go negative.
     */
    public void removeTile(int suit, int rank) {
        counts[suit][rankIndex[rank]]--;
    }

    /**
     * Flags are cleared together with counts because flag positions describe the layout that is
     * being emptied.
     */
    public void reset() {
        clearFlags();
        for (int i = 0; i < counts.length; i++)
            for (int j = 0; j < counts[i].length; j++)
                counts[i][j] = 0;
    }

    public int countTile(int suit, int rank) {
        return counts[suit][rankIndex[rank]];
    }

    /**
     * Adds the four suits, so the result ignores suit and covers every tile of that rank.
     */
    public int countRank(int rank) {
        return counts[0][rankIndex[rank]] + counts[1][rankIndex[rank]] + counts[2][rankIndex[rank]] + counts[3][rankIndex[rank]];
    }

    /**
     * Ranks 3..17 cover every column that rankIndex writes, so this equals the sum of all counts.
     */
    public int totalTiles() {
        int total = 0;
        for (int i = 3; i <= 17; i++)
            total += countRank(i);
        return total;
    }

    /**
     * With showFaces false it draws a vertical face-down stack; otherwise it draws a horizontal
     * face-up row that slides between node alignments. With showFlags set it also tracks where to
     * place the cursor image.
     */
    public void drawTiles(Graphics g, boolean showFaces, boolean lastBottomTileFirst, boolean showFlags, int x, int y, int areaW, int areaH) {
        if (totalTiles() == 0) return;

        if (!showFaces) {
            int total = totalTiles();
            // The stack is centred horizontally in the area, one tile wide.
            int stackX = x + (areaW - TILE_W) / 2;
            int packed = node.getPackedBounds();
            // Low 16 bits give the starting y and the high bits give the step per tile; for
            // example, 0x00060050 starts at y 80 and moves down 6 per tile. The >> keeps the sign,
            // so a negative step stacks upward.
            int stackY = packed & 0xFFFF;
            int stepY = packed >> 16;
            for (int i = 0; i < total; i++) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4), used for every drawImage in
                // this class.
                g.drawImage(tileImages[3][14], stackX, stackY - CELL_HEIGHT, 20);
                stackY += stepY;
            }
        } else {
            // The hand slides 4 pixels per frame from node.alignment's position to the target.
            // alignment is set only once the slide reaches the target.
            if (animating) {
                // The frame that lands on the target still draws there; alignment is committed
                // only on the next call, after animPos already equals animTarget.
                if (animPos == animTarget) {
                    animating = false;
                    node.alignment = targetAlignment;
                } else {
                    animPos += animStep;
                    // A product of zero or more means animPos has reached or passed the target, so
                    // it snaps back. For example, position 18 with target 20 and step 4 moves to
                    // 22, giving (2)(4) >= 0, so the position becomes 20.
                    if ((animPos - animTarget) * animStep >= 0)
                        animPos = animTarget;
                }
            } else {
                // Each frame without a slide asks the node for an alignment; a new one starts a
                // slide from the current alignment's position.
                targetAlignment = node.chooseAlignment();
                if (targetAlignment != node.alignment) {
                    animTarget = node.positionFor(targetAlignment);
                    int pos = node.alignment;
                    animPos = node.positionFor(pos);
                    animStep = animTarget >= animPos ? 4 : -4;
                    animating = true;
                } else animPos = node.positionFor(node.alignment);
            }

            int index = 0;
            // Every tile is placed relative to animPos, so the whole row moves with the slide.
            int xPos = animPos;
            int drawY = y + (areaH - TILE_H) / 2;
            int cursorXPos = 0;
            // Walks ranks high to low and suits 0..3; flaggedTiles walks the same order, so index
            // means the same tile in both.
            for (int r = 17; r >= 3; r--) {
                int rankIdx = rankIndex[r];
                for (int s = 0; s <= 3; s++) {
                    int count = countTile(s, r);
                    for (int i = 0; i < count; i++) {
                        // Tiles entirely outside [x, x + areaW) are skipped, but they still
                        // advance xPos and index.
                        if (xPos < x + areaW && xPos + TILE_W > x) {
                            // The clip keeps only the part inside the area. For example, with x 10
                            // and areaW 100, a tile at xPos 0 keeps 20 + 0 - 10 = 10 pixels, and
                            // one at xPos 100 keeps 10 + 100 - 100 = 10.
                            g.setClip(xPos >= x ? xPos : x, (flags[index] ? drawY - 3 : drawY) + TILE_W,
                                    xPos >= x ? (xPos + TILE_W >= x + areaW ? x + areaW - xPos : TILE_W) : TILE_W + xPos - x, TILE_H);
                            // rankIdx - 1 turns the counts column into the image column that
                            // drawTile expects.
                            drawTile(g, xPos, flags[index] ? drawY - 3 : drawY, s, rankIdx - 1);
                            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                        }
                        // cursorXPos stays 0 when no position matches the cursor or showFlags is
                        // false.
                        if (showFlags && index == cursor)
                            cursorXPos = xPos;
                        xPos += tileStep;
                        index++;
                    }
                }
            }

            // The cursor image is clipped to a 15x18 box inside the area, 16 pixels below the row
            // top plus the TILE_W offset.
            if (cursorXPos < x + areaW && cursorXPos + 15 > x) {
                g.setClip(cursorXPos >= x ? cursorXPos : x, drawY + 16 + TILE_W,
                        cursorXPos >= x ? (cursorXPos + 15 >= x + areaW ? x + areaW - cursorXPos : 15) : 15 + cursorXPos - x, 18);
                drawCursorImage(g, cursorXPos - 1, drawY + 16);
                g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            }
        }
    }

    public void drawTile(Graphics g, int x, int y, int suit, int rank) {
        // rank here is an image column (rankIndex - 1), not a game rank.
        g.drawImage(tileImages[suit][rank], x, y + TILE_W, 20);
    }

    public void drawCursorImage(Graphics g, int x, int y) {
        g.drawImage(mouseImage, x, y + TILE_W, 20);
    }

    /**
     * Wraps to 0 after the last tile. With zero tiles the % divides by zero and throws
     * ArithmeticException, so the hand must hold tiles.
     */
    public void nextCursor() {
        cursor++;
        cursor %= totalTiles();
        if (cursor < 0) cursor += totalTiles();
    }

    public void prevCursor() {
        // Java's % keeps the sign, so cursor 0 with 5 tiles becomes -1, stays -1 after the %, and
        // then becomes 4.
        cursor--;
        cursor %= totalTiles();
        if (cursor < 0) cursor += totalTiles();
    }

    public void toggleFlag() {
        // cursor must lie inside flags; clampCursor keeps it below totalTiles after tiles leave.
        flags[cursor] = !flags[cursor];
    }

    /**
     * Returns the flagged tiles in the same [suit][rankIndex] layout as counts, so the result can
     * go straight to encodeHand or isBetter.
     */
    public byte[][] flaggedTiles() {
        byte[][] result = new byte[4][16];
        int index = 0;
        for (int r = 17; r >= 3; r--) {
            int rankIdx = rankIndex[r];
            for (int s = 0; s <= 3; s++) {
                int count = countTile(s, r);
                for (int i = 0; i < count; i++) {
                    if (flags[index])
                        result[s][rankIdx]++;
                    index++;
                }
            }
        }
        return result;
    }

    /**
     * Only lowers the cursor, to the last tile or to 0 for an empty hand; a negative cursor is
     * left unchanged.
     */
    public void clampCursor() {
        int total = totalTiles();
        if (cursor >= total) {
            if (total == 0)
                cursor = 0;
            else
                cursor = total - 1;
        }
    }

    public void clearFlags() {
        for (int i = 0; i < flags.length; i++)
            flags[i] = false;
    }
    public static void clearCounts(byte[][] tiles) {
        for (int i = 0; i < tiles.length; i++)
            for (int j = 0; j < tiles[i].length; j++)
                tiles[i][j] = 0;
    }
    /**
     * Always copies a 4x16 block, so original must be at least that size.
     */
    public static byte[][] copyOf(byte[][] original) {
        byte[][] copy = new byte[4][16];
        for (int i = 0; i < copy.length; i++)
            for (int j = 0; j < copy[i].length; j++)
                copy[i][j] = original[i][j];
        return copy;
    }

    /**
     * tiles holds at least three ids. Ids 52 and 53 draw the images for ranks 16 and 17; any other
     * id uses suit id % 4 and image column id / 4. For example, id 9 gives suit 1 and column 2,
     * which is rank 3.
     */
    public void drawNeighbors(Graphics g, int[] tiles) {
        for (int i = -1; i <= 1; i++) {
            int suit, rank;
            if (tiles[i + 1] == 53) {
                suit = 0;
                rank = rankIndex[17];
            } else if (tiles[i + 1] == 52) {
                suit = 0;
                rank = rankIndex[16];
            } else {
                suit = tiles[i + 1] % 4;
                rank = tiles[i + 1] / 4 + 1;
            }
            rank--;
            // i = -1, 0 and 1 give the left, centre and right slots.
            drawTile(g, centerX + i * slotSpacing, baseY - 30, suit, rank);
        }
    }

    public void drawMarker(Graphics g) {
        // Draws a face-down tile at the centre slot and another at the moving position.
        g.drawImage(tileImages[3][14], centerX, baseY, 20);
        g.drawImage(tileImages[3][14], animX, animY, 20);
    }

    public void drawMarkers(Graphics g) {
        g.drawImage(tileImages[3][14], centerX, baseY, 20);
        g.drawImage(tileImages[3][14], centerX + slotSpacing, baseY, 20);
        g.drawImage(tileImages[3][14], centerX - slotSpacing, baseY, 20);
    }

    public static int stepX() {
        // Moves animX 6 pixels toward toX and returns the matching y on the line. From (100, 200)
        // to (40, 80), animX 94 gives (18800 - 8000 - 7520 + 8000) / 60 = 188. Once animX reaches
        // or passes toX it snaps there and returns toY.
        int direction = animX >= toX ? -ANIM_STEP : ANIM_STEP;
        animX += direction;
        // The divisor fromX - toX is never zero here, because moveTile calls stepX only when the x
        // distance exceeds the y distance.
        if ((animX - toX) * direction >= 0) {
            animX = toX;
            return toY;
        } else
            return (fromY * animX - fromY * toX - animX * toY + fromX * toY) / (fromX - toX);
    }

    public static int stepY() {
        // Mirror of stepX: it steps y and interpolates x, and is used when the y distance is at
        // least as large.
        int direction = animY >= toY ? -ANIM_STEP : ANIM_STEP;
        animY += direction;
        if ((animY - toY) * direction >= 0) {
            animY = toY;
            return toX;
        } else
            return (fromX * animY - fromX * toY - animY * toX + fromY * toX) / (fromY - toY);
    }

    /**
     * Draws the moving tile at (animX, animY - 30) and the tiles after it at their slots; tiles
     * before selectedIndex are not drawn.
     */
    public void drawHand(Graphics g, int[] tiles) {
        int suit, rank;
        if (tiles[selectedIndex] == 53) {
            suit = 0;
            rank = rankIndex[17];
        } else if (tiles[selectedIndex] == 52) {
            suit = 0;
            rank = rankIndex[16];
        } else {
            suit = tiles[selectedIndex] % 4;
            rank = tiles[selectedIndex] / 4 + 1;
        }
        rank--;
        drawTile(g, animX, animY - 30, suit, rank);
        for (int i = selectedIndex + 1; i < tiles.length; i++) {
            if (tiles[i] == 53) {
                suit = 0;
                rank = rankIndex[17];
            } else if (tiles[i] == 52) {
                suit = 0;
                rank = rankIndex[16];
            } else {
                suit = tiles[i] % 4;
                rank = tiles[i] / 4 + 1;
            }
            rank--;
            // Slot i sits at (i - 1) * slotSpacing, so id 0 is left of centre, matching
            // drawNeighbors.
            drawTile(g, centerX + (i - 1) * slotSpacing, baseY - 30, suit, rank);
        }
    }

    /**
     * Blocks the calling thread until every id in tiles has travelled to the node's centre and
     * been counted. Tiles move one at a time in array order.
     */
    public void moveTile(int[] tiles) {
        int center[] = new int[2];
        node.getCenter(center);
        toX = center[0];
        toY = center[1];
        Image screen = null;
        Graphics sg = null;
        try {
            // An offscreen image the size of the canvas holds a snapshot of the board, redrawn
            // before each tile and after the previous one was counted.
            screen = Image.createImage(canvas.screenWidth, canvas.screenHeight);
            sg = screen.getGraphics();
        } catch (Exception ignored) {
        }
        for (int i = 0; i < tiles.length; i++) {
            canvas.drawGameBoard(sg);
            // Each tile starts from its slot in the three-slot row, spaced 35 pixels apart.
            fromX = centerX + (i - 1) * 35;
            fromY = baseY;
            animX = fromX;
            animY = fromY;
            selectedIndex = i;
            // Stepping along the longer axis keeps the divisor in stepX or stepY non-zero. When
            // start and end coincide, the y branch runs, and its loop exits at once because animY
            // already equals toY.
            if (Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
                while (toX != animX) {
                    animY = stepX();
                    // Each frame copies the snapshot to the front buffer and draws the hand over
                    // it; serviceRepaints then blocks until the MIDP paint has been processed.
                    canvas.frontGraphics.drawImage(screen, 0, 0, 20);
                    drawHand(canvas.frontGraphics, tiles);
                    canvas.repaint();
                    canvas.serviceRepaints();
                    try {
                        // A 1 ms sleep per frame, so the pace comes mostly from the 6-pixel steps
                        // and the repaint time.
                        Thread.sleep(1);
                    } catch (Exception ignored) {
                    }
                }
            } else {
                while (toY != animY) {
                    animX = stepY();
                    canvas.frontGraphics.drawImage(screen, 0, 0, 20);
                    drawHand(canvas.frontGraphics, tiles);
                    canvas.repaint();
                    canvas.serviceRepaints();
                    try {
                        Thread.sleep(1);
                    } catch (Exception ignored) {
                    }
                }
            }
            // The tile is counted only after it arrives, so it is not part of the snapshot drawn
            // while it moves. Ids below 52 get their rank from faceIndex.
            if (tiles[i] == 53)
                addTile(0, 17);
            else if (tiles[i] == 52)
                addTile(0, 16);
            else
                addTile(tiles[i] % 4, faceIndex[tiles[i] / 4 + 1]);
        }
        screen = null;
        sg = null;
    }

    /**
     * Maps id / 4 + 1 to a game rank: 1 goes to 14, 2 goes to 15, and 3..13 keep their value.
     * Entry 0 is -1.
     */
    public static final int[] faceIndex = {-1, 14, 15, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 16, 17};
    /**
     * Maps game rank to counts column: 3..13 keep their number, 14 goes to 1, 15 to 2, 16 to 14
     * and 17 to 15, while ranks 0..2 give -1. Columns therefore hold ranks in the order 14, 15,
     * 3..13, 16, 17, which is also the image order.
     */
    public static final int[] rankIndex = {-1, -1, -1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 1, 2, 14, 15};

    public static void incCount(byte[][] tiles, int suit, int rank) {
        tiles[suit][rankIndex[rank]]++;
    }

    /**
     * Play codes hold the length in bits 24-31, the variant in bits 16-23, the key rank in bits
     * 8-15 and the kind in bits 0-7. The >> keeps the sign, which leaves lengths below 128
     * unchanged.
     */
    public static int lengthOf(int id) {
        return (id & 0xff000000) >> 0x18;
    }

    /**
     * Kind 0x10 marks bombs; no other kind value sets that bit.
     */
    public static boolean isBombCode(int id) {
        return (id & 0x10) != 0;
    }

    public static boolean isBomb(byte[][] tiles) {
        return isBombCode(encodeHand(tiles));
    }

    /**
     * For example, 0x2010504 has key rank 5.
     */
    public static int keyRankOf(int id) {
        return (id & 0xff00) >> 8;
    }

    /**
     * Static counterparts of countTile, countRank and totalTiles that work on any counts array in
     * the same layout.
     */
    public static int countTileIn(byte[][] tiles, int suit, int rank) {
        return tiles[suit][rankIndex[rank]];
    }

    public static int countRankIn(byte[][] tiles, int rank) {
        return tiles[0][rankIndex[rank]] + tiles[1][rankIndex[rank]] + tiles[2][rankIndex[rank]] + tiles[3][rankIndex[rank]];
    }

    public static int totalTilesOf(byte[][] tiles) {
        int total = 0;
        for (int i = 3; i <= 17; i++)
            total += countRankIn(tiles, i);
        return total;
    }

    /**
     * With facesUp false the row is right-aligned so that the last tile ends at x + areaW. For
     * example, with x 0, areaW 200, 5 tiles and tileStep 15, the first tile starts at 200 - 60 -
     * 20 = 120. The row sits 10 pixels lower than drawTiles' row.
     */
    public void drawTileColumn(Graphics g, byte[][] tiles, int x, int y, int areaW, int areaH, boolean facesUp) {
        int total = totalTilesOf(tiles);
        int column = facesUp ? x : x + areaW - (total - 1) * tileStep - TILE_W;
        int drawY = y + (areaH - TILE_H) / 2;
        for (int r = 17; r >= 3; r--) {
            int rankIdx = rankIndex[r];
            for (int s = 0; s <= 3; s++) {
                int count = countTileIn(tiles, s, r);
                for (int i = 0; i < count; i++) {
                    if (column < x + areaW && column + TILE_W > x) {
                        g.setClip(column >= x ? column : x, drawY + TILE_W + 10,
                                column >= x ? (column + TILE_W >= x + areaW ? x + areaW - column : TILE_W) : TILE_W + column - x, TILE_H);
                        drawTile(g, column, drawY + 10, s, rankIdx - 1);
                        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                    }
                    column += tileStep;
                }
            }
        }
    }

    /**
     * Returns 0 when the counts form no play. Kinds are 1 for singles, 2 for pairs, 4 for triples
     * (variant 0 plain, 0x10000 one single per triple, 0x100000 one pair per triple), 8 for a four
     * with extras, and 0x10 for bombs. Suit is ignored, and the checks run in a fixed order where
     * the first match wins.
     */
    public static int encodeHand(byte[][] tiles) {
        // The pair of ranks 16 and 17 with nothing else is checked first so no later rule can
        // claim it. 67174160 is 0x400FF10: flag bit 0x10 set, length 4, key rank 255.
        if (totalTilesOf(tiles) == 2 && countRankIn(tiles, 16) == 1 && countRankIn(tiles, 17) == 1) {
            return 67174160;
        }

        int total = totalTilesOf(tiles);
        // Checked after the two-tile test, so an empty hand also reaches here and returns 0.
        if (total == 0) return 0;

        // Four tiles of one rank form a bomb of length 4: four 9s give 0x4000910.
        if (total == 4)
            for (int i = 3; i <= 17; i++)
                if (countRankIn(tiles, i) == 4) return 0x4000010 | i << 8;

        // Six tiles containing a four: kind 8, length 1, variant 0x10000; the other two tiles are
        // not checked.
        if (total == 6)
            for (int i = 3; i <= 17; i++)
                if (countRankIn(tiles, i) == 4) return 0x1010008 | i << 8;

        // Eight tiles made of a four plus pairs: kind 8, variant 0x100000. Two fours also pass,
        // and covered keeps the higher one.
        if (total == 8) {
            boolean has4 = false, allPairs = true;
            int covered = 0;
            for (int i = 3; i <= 17; i++) {
                int n = countRankIn(tiles, i);
                if (n == 4) {
                    has4 = true;
                    covered = i;
                } else if (n > 0 && n != 2) {
                    allPairs = false;
                }
            }
            if (has4 && allPairs)
                return 0x1100008 | covered << 8;
        }

        // Triples with one extra tile each; seqLen is the number of triples, and the extra tiles
        // are not inspected.
        if (total % 4 == 0) {
            int seqLen = total / 4;
            if (seqLen == 1) {
                // Searches from 17 down for exactly three; four tiles of one rank already returned
                // as a bomb.
                for (int i = 17; i >= 3; i--)
                    if (countRankIn(tiles, i) == 3)
                        return 4 | seqLen << 24 | 0x10000 | i << 8;
            } else {
                // Runs end at rank 14 at most and are searched from the highest end down. Tiles
                // 5,5,5,6,6,6,9,10 give seqLen 2, and i = 6 succeeds.
                for (int i = 14; i >= 3 + seqLen - 1; i--) {
                    boolean ok = true;
                    for (int k = 0; k < seqLen; k++) {
                        if (countRankIn(tiles, i - k) < 3) {
                            ok = false;
                            break;
                        }
                    }
                    // + binds tighter than <<, so the key is the run's lowest rank; the example
                    // gives 0x2010504.
                    if (ok) return 4 | seqLen << 24 | 0x10000 | i - seqLen + 1 << 8;
                }
            }
        }

        // Triples with one pair each; seqLen is the number of triples.
        if (total % 5 == 0) {
            int seqLen = total / 5;
            if (seqLen == 1) {
                int trip = 0;
                for (int i = 17; i >= 3; i--)
                    if (countRankIn(tiles, i) == 3) {
                        trip = i;
                        break;
                    }
                if (trip > 0) {
                    boolean ok = true;
                    for (int i = 17; i >= 3; i--) {
                        int n = countRankIn(tiles, i);
                        // Every other rank must hold an even count, so a count of 4 passes as two
                        // pairs. Tiles 8,8,8,4,4 give 0x1100804.
                        if (i != trip && n % 2 != 0) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) return 4 | seqLen << 24 | 0x100000 | trip - seqLen + 1 << 8;
                }
            } else {
                for (int i = 14; i >= 3 + seqLen - 1; i--) {
                    boolean ok = true;
                    for (int k = 0; k < seqLen; k++) {
                        if (countRankIn(tiles, i - k) < 3) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) {
                        for (int j = 17; j >= 3; j--) {
                            int n = countRankIn(tiles, j);
                            // The three tiles each run rank gives to its triple are removed before
                            // the even-count test.
                            if (j <= i && j >= i - seqLen + 1) n -= 3;
                            if (n % 2 != 0) {
                                ok = false;
                                break;
                            }
                        }
                    }
                    if (ok) return 4 | seqLen << 24 | 0x100000 | i - seqLen + 1 << 8;
                }
            }
        }

        // Plain triples: one rank with three tiles, or a run of two or more ranks of exactly
        // three.
        if (total % 3 == 0) {
            int seqLen = total / 3;
            if (seqLen == 1) {
                for (int i = 3; i <= 17; i++)
                    if (countRankIn(tiles, i) == 3)
                        return 4 | seqLen << 24 | 0 | i << 8;
            } else {
                // The defaults make the span test fail when no rank 3..14 holds three: the range
                // loop is empty, and second - first is -13.
                int first = 15, second = 2;
                for (int i = 3; i <= 14; i++)
                    if (countRankIn(tiles, i) == 3) {
                        first = i;
                        break;
                    }
                for (int i = 14; i >= 3; i--)
                    if (countRankIn(tiles, i) == 3) {
                        second = i;
                        break;
                    }
                boolean ok = true;
                // Each rank from first to second must hold exactly 3. Runs stop at 14, like the
                // others; any rank outside the range that holds 3 breaks the span test.
                for (int i = first; i <= second; i++)
                    if (countRankIn(tiles, i) != 3) {
                        ok = false;
                        break;
                    }
                if (ok && second - first == seqLen - 1)
                    return 4 | seqLen << 24 | 0 | first << 8;
            }
        }

        // A single pair, or three or more consecutive pairs up to rank 14; two pairs form no play
        // here.
        if (total % 2 == 0) {
            int seqLen = total / 2;
            if (seqLen == 1) {
                for (int i = 3; i <= 17; i++)
                    if (countRankIn(tiles, i) == 2)
                        return 2 | seqLen << 24 | 0 | i << 8;
            } else if (seqLen >= 3) {
                int first = 15, second = 2;
                for (int i = 3; i <= 14; i++)
                    if (countRankIn(tiles, i) == 2) {
                        first = i;
                        break;
                    }
                for (int i = 14; i >= 3; i--)
                    if (countRankIn(tiles, i) == 2) {
                        second = i;
                        break;
                    }
                boolean ok = true;
                for (int i = first; i <= second; i++)
                    if (countRankIn(tiles, i) != 2) {
                        ok = false;
                        break;
                    }
                if (ok && second - first == seqLen - 1)
                    return 2 | seqLen << 24 | 0 | first << 8;
            }
        }

        // One tile, or five or more consecutive single ranks within 3..14; tiles 3,4,5,6,7 give
        // 0x5000301.
        int seqLen = total;
        if (seqLen == 1) {
            for (int i = 3; i <= 17; i++)
                if (countRankIn(tiles, i) == 1)
                    return 1 | seqLen << 24 | 0 | i << 8;
        } else if (seqLen >= 5) {
            int first = 15, second = 2;
            for (int i = 3; i <= 14; i++)
                if (countRankIn(tiles, i) == 1) {
                    first = i;
                    break;
                }
            for (int i = 14; i >= 3; i--)
                if (countRankIn(tiles, i) == 1) {
                    second = i;
                    break;
                }
            boolean ok = true;
            for (int i = first; i <= second; i++)
                if (countRankIn(tiles, i) != 1) {
                    ok = false;
                    break;
                }
            if (ok && second - first == seqLen - 1)
                return 1 | seqLen << 24 | 0 | first << 8;
        }
        // Any other shape is 0, which isComplete treats as not a play.
        return 0;
    }

    public static boolean isComplete(byte[][] tiles) {
        return encodeHand(tiles) != 0;
    }

    /**
     * An empty table accepts any hand, valid or not; canPlay adds the validity test.
     */
    public static boolean beatsTable(ChunkQueue queue, byte[][] tiles) {
        ChunkNode chunk = queue.findLastData();
        if (chunk == null) return true;
        return isBetter(chunk.data, tiles);
    }

    public static boolean canPlay(ChunkQueue queue, byte[][] tiles) {
        return isComplete(tiles) && beatsTable(queue, tiles);
    }

    /**
     * Returns true when second can be played over first. A null first means nothing is on the
     * table, so any hand goes. The same kind, length and variant compare on key rank. Otherwise
     * the only win is a bomb against a hand that is not one.
     */
    public static boolean isBetter(byte[][] first, byte[][] second) {
        if (first == null) return true;
        int firstCode = encodeHand(first);
        int secondCode = encodeHand(second);
        // Each field is masked in place without shifting; values compare correctly because both
        // codes use the same positions.
        int aType = firstCode & 0xff, bType = secondCode & 0xff;
        int aLen = firstCode & 0xff000000, bLen = secondCode & 0xff000000;
        int aVar = firstCode & 0xff0000, bVar = secondCode & 0xff0000;
        int aRank = firstCode & 0xff00, bRank = secondCode & 0xff00;
        // The two-tile 16+17 code shares kind, length and variant with a four, so its key 255
        // beats every four: 0x400FF10 against four 9s (0x4000910) gives 0x0900 < 0xFF00.
        if (aType == bType && aLen == bLen && aVar == bVar)
            return aRank < bRank;
        // Two bombs of different shape never beat each other, and an invalid code (0)
        // never wins by this rule.
        return !isBombCode(firstCode) && isBombCode(secondCode);
    }

    /**
     * Returns the least number of groups (single ranks, runs, fours, or the 16+17 pair) that the
     * tiles split into, always starting a group at the lowest remaining rank. buffer[depth] onward
     * receive the chosen groups, so their starting ranks never decrease. branch is not read.
     */
    public static int scoreHand(byte[][] tiles, byte[][][] buffer, int depth, int branch) {
        if (totalTilesOf(tiles) == 0) return 0;
        // The depth-12 cutoff returns 100, so any split needing that many levels loses to every
        // shorter one.
        if (depth == 12) return 100;

        int bestCount = 0, bestSpan = 0, bestPenalty = 0, bestScore = Integer.MAX_VALUE;

        int minRank = 0, minCount = 0;
        // removeTiles followed by addToRank restores each rank's total but moves tiles into suit
        // 0; this does no harm because only rank totals are read.
        byte[][] tmp = copyOf(tiles);
        for (int i = 3; i <= 17; i++) {
            if ((minCount = countRankIn(tiles, i)) > 0) {
                minRank = i;
                break;
            }
        }
        // The 16+17 pair is the only shape that spans two ranks without passing through 14, so it
        // is taken whole here.
        if (minRank == 16 && minCount == 1 && countRankIn(tiles, 17) == 1) {
            clearCounts(buffer[depth]);
            setRankCount(buffer[depth], 16, 1);
            setRankCount(buffer[depth], 17, 1);
            return 1;
        }

        // Tries groups of each size from the full count down to one. For example, three tiles of
        // the lowest rank try a triple, then a pair, then a single, each alone and as runs.
        for (int len = minCount; len >= 1; len--) {
            if (len < 4) {
                removeTiles(tmp, minRank, len);
                int s = scoreHand(tmp, buffer, depth + 1, 0);
                addToRank(tmp, minRank, len);

                // bestScore + bestPenalty lets a plain group replace a four-tile option on a tie,
                // since fours are stored with penalty 1.
                if (s < bestScore + bestPenalty) {
                    bestScore = s;
                    bestPenalty = 0;
                    bestCount = len;
                    bestSpan = 1;
                }

                // shortest run allowed for groups of this size
                int minSpan = 0;
                switch (len) {
                    case 1:
                        minSpan = 5;
                        break;
                    case 2:
                        minSpan = 3;
                        break;
                    case 3:
                        minSpan = 2;
                        break;
                    default:
                        break;
                }
                boolean ok = true;
                // A run always starts at minRank and grows one rank at a time up to 14, stopping
                // at the first rank with fewer than len tiles. For example, pairs at 3, 4 and 5
                // with one tile at 6 try the run 3..5 and then stop.
                for (int last = minSpan + minRank - 1; last <= 14; last++) {
                    for (int k = minRank; k <= last; k++) {
                        if (countRankIn(tiles, k) < len) {
                            ok = false;
                            break;
                        }
                    }
                    if (!ok) break;
                    for (int k = minRank; k <= last; k++) {
                        removeTiles(tmp, k, len);
                    }
                    // Each run is scored with its tiles removed from tmp and then put back before
                    // the next one.
                    int ss = scoreHand(tmp, buffer, depth + 1, 0);
                    for (int k = minRank; k <= last; k++) {
                        addToRank(tmp, k, len);
                    }
                    if (ss < bestScore + bestPenalty) {
                        bestScore = ss;
                        bestPenalty = 0;
                        bestCount = len;
                        bestSpan = last - minRank + 1;
                    }
                }
            } else {
                // A four is reached only on the first pass (len equals minCount), while bestScore
                // is still Integer.MAX_VALUE, so it is always stored. Its penalty is set only
                // alongside a real score, so bestScore + bestPenalty cannot overflow.
                removeTiles(tmp, minRank, len);
                int s = scoreHand(tmp, buffer, depth + 1, 0);
                addToRank(tmp, minRank, len);

                if (s - 1 < bestScore - bestPenalty) {
                    bestScore = s;
                    bestPenalty = 1;
                    bestCount = len;
                    bestSpan = 1;
                }
            }
        }
        // Each buffer row holds rank counts in suit 0 only, as setRankCount writes them.
        clearCounts(buffer[depth]);
        // The chosen group is written as bestCount tiles at each of bestSpan ranks starting at
        // minRank.
        for (int i = minRank; i < minRank + bestSpan; i++) {
            setRankCount(buffer[depth], i, bestCount);
            removeTiles(tmp, i, bestCount);
        }
        // The rows past depth still hold the last branch tried, so the chosen one is searched again.
        scoreHand(tmp, buffer, depth + 1, 0);
        // Adds one for the group chosen at this depth.
        return bestScore + 1;
    }

    /**
     * Scores of 15 or more come only from the depth-12 cutoff; they become 9, so callers read
     * buffer rows 0..8.
     */
    public static int scoreHandAt(byte[][] tiles, byte[][][] buffer, int depth) {
        int s = scoreHand(tiles, buffer, depth, 0);
        return s < 15 ? s : 9;
    }

    /**
     * Removes one tile at a time from the lowest-numbered suit that holds the rank, and stops
     * silently when none is left.
     */
    public static void removeTiles(byte[][] tiles, int rank, int count) {
        for (int n = 0; n < count; n++)
            for (int s = 0; s <= 3; s++)
                if (countTileIn(tiles, s, rank) > 0) {
                    tiles[s][rankIndex[rank]]--;
                    break;
                }
    }

    public static void addToRank(byte[][] tiles, int rank, int count) {
        tiles[0][rankIndex[rank]] += count;
    }

    /**
     * Overwrites the suit-0 entry only, after a byte cast; other suits keep their counts.
     */
    public static void setRankCount(byte[][] tiles, int rank, int count) {
        tiles[0][rankIndex[rank]] = (byte)count;
    }

    public byte[][] copyCounts() {
        return copyOf(counts);
    }

    /**
     * Adds source into target cell by cell; it is used to attach extra groups to a triple group.
     */
    public static void addCounts(byte[][] target, byte[][] source) {
        for (int i = 0; i < target.length; i++)
            for (int j = 0; j < target[i].length; j++)
                target[i][j] += source[i][j];
    }

    /**
     * Picks this column's next play as rank counts, or null to pass. A hand that can finish in one
     * play is played whole. The choice of search depends on whether the next player who still
     * holds cards is this column's partner.
     */
    public static byte[][] choosePlay(ChunkQueue queue, Column node) {
        TileHand hand = node.renderer;
        byte[][] picked = hand.copyCounts();
        byte[][] best;
        // best is the table play, or null when nothing with data is on the queue.
        if (queue.findLastData() != null)
            best = queue.findLastData().data;
        else
            best = null;
        Column partner = node.partner;
        // Skips columns whose hands are empty; the search needs at least one non-empty column in
        // the chain.
        Column nextNonEmpty = node.next;
        while (nextNonEmpty.isEmpty()) nextNonEmpty = nextNonEmpty.next;
        // A hand that can go out in one legal play is played whole.
        if (canPlay(queue, hand.copyCounts()))
            return hand.copyCounts();
        if (nextNonEmpty == partner) {
            if (canPlay(queue, partner.renderer.copyCounts())) {
                // Passes when the partner made the table play and its whole hand is both complete
                // and able to beat the table.
                if (queue.findLastData() != null && queue.findLastData().owner == partner && isComplete(partner.renderer.copyCounts())) {
                    return null;
                }
            }
            return searchGroups(best, picked, queue, node);
        }
        // If the next live player's whole hand can beat the table, searchSafePlay is used. It
        // only plays groups the next hand can't top.
        if (isBetter(best, nextNonEmpty.renderer.copyCounts())) {
            return searchSafePlay(best, picked, queue, node);
        }
        // When the next live column made the table play and can finish, the safe search is also
        // used.
        if (queue.findLastData() != null && queue.findLastData().owner == nextNonEmpty && isComplete(nextNonEmpty.renderer.copyCounts())) {
            return searchSafePlay(best, picked, queue, node);
        }
        return searchGroups(best, picked, queue, node);
    }

    /**
     * Uses a fresh 15-row buffer; n is the number of groups scoreHand wrote.
     */
    private static byte[][] searchGroups(byte[][] best, byte[][] hand, ChunkQueue queue, Column node) {
        byte[][][] buffer = new byte[15][4][16];
        return pickFromGroups(best, hand, buffer, scoreHandAt(hand, buffer, 0), queue, node);
    }

    /**
     * Returns a buffer row itself, possibly after other rows were added into it, so the buffer
     * must not be reused after the call.
     */
    private static byte[][] pickFromGroups(byte[][] best, byte[][] hand, byte[][][] buffer, int n, ChunkQueue queue, Column node) {
        Column nextColumn = node.next;
        Column partner = node.partner;
        // When leading, the lowest non-bomb group is played. A triple group takes one single group
        // per triple, otherwise one pair group per triple, otherwise goes alone. For example,
        // groups [single 3, single 4, triple 7] give 3,7,7,7.
        if (best == null) {
            for (int i = 0; i < n; i++) {
                int code = encodeHand(buffer[i]);
                int len = lengthOf(code);
                int kind = code & 0xff;
                if (!isBombCode(code)) {
                    if (kind == 4) {
                        int have = 0;
                        for (int j = 0; j < n; j++)
                            if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 1)
                                have++;
                        if (have >= len) {
                            int x = 0;
                            for (int j = 0; j < n && x < len; j++)
                                if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 1) {
                                    addCounts(buffer[i], buffer[j]);
                                    x++;
                                }
                            return buffer[i];
                        }
                        int have0 = 0;
                        for (int j = 0; j < n; j++)
                            if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 2)
                                have0++;
                        if (have0 >= len) {
                            int x = 0;
                            for (int j = 0; j < n && x < len; j++)
                                if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 2) {
                                    addCounts(buffer[i], buffer[j]);
                                    x++;
                                }
                            return buffer[i];
                        }
                    }
                    return buffer[i];
                }
            }
            // Every group is a bomb, so the lowest is played.
            return buffer[0];
        }
        int code = encodeHand(best);
        int len = lengthOf(code);
        int kind = code & 0xff;
        int top = keyRankOf(code);
        // findLastData() is non-null on this path because best came from it. Against the partner's
        // play, bombs and high ranks are not topped.
        if (queue.findLastData().owner == partner) {
            if (kind == 0x10) return null;
            if (top >= 14 || top >= 13 && len >= 2) return null;
        }
        for (int i = 0; i < n; i++) {
            int code0 = encodeHand(buffer[i]);
            int len0 = lengthOf(code0);
            int kind0 = code0 & 0xff;
            int top0 = keyRankOf(code0);
            // Matching checks length and kind but not variant: a plain triple group has the same
            // kind 4 and length as a triple with extras on the table, and the variant then decides
            // what to attach. When too few extras exist, the next group is tried.
            if (len0 == len && kind == kind0 && top < top0) {
                if (kind == 4) {
                    int variant = code & 0xff0000;
                    if (variant == 0x10000) {
                        int have = 0;
                        for (int j = 0; j < n; j++)
                            if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 1)
                                have++;
                        if (have >= len) {
                            int x = 0;
                            for (int j = 0; j < n && x < len; j++)
                                if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 1) {
                                    addCounts(buffer[i], buffer[j]);
                                    x++;
                                }
                            return buffer[i];
                        }
                    } else if (variant == 0x100000) {
                        int have0 = 0;
                        for (int j = 0; j < n; j++)
                            if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 2)
                                have0++;
                        if (have0 >= len) {
                            int x = 0;
                            for (int j = 0; j < n && x < len; j++)
                                if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 2) {
                                    addCounts(buffer[i], buffer[j]);
                                    x++;
                                }
                            return buffer[i];
                        }
                    } else
                        return buffer[i];
                } else if (kind == 8) {
                    int variant = code & 0xff0000;
                    if (variant == 0x10000) {
                        int have = 0;
                        for (int j = 0; j < n; j++)
                            if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 1)
                                have++;
                        if (have >= len * 2) {
                            int x = 0;
                            for (int j = 0; j < n && x < len * 2; j++)
                                if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 1) {
                                    addCounts(buffer[i], buffer[j]);
                                    x++;
                                }
                            return buffer[i];
                        }
                    } else if (variant == 0x100000) {
                        int have0 = 0;
                        for (int j = 0; j < n; j++)
                            if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 2)
                                have0++;
                        if (have0 >= len * 2) {
                            int x = 0;
                            for (int j = 0; j < n && x < len * 2; j++)
                                if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 2) {
                                    addCounts(buffer[i], buffer[j]);
                                    x++;
                                }
                            return buffer[i];
                        }
                    } else
                        return buffer[i];
                } else
                    return buffer[i];
            }
        }
        if (queue.findLastData().owner != partner) {
            // With three or fewer groups left, a bomb or split play from searchCandidates is
            // tried.
            if (n <= 3) {
                return searchCandidates(best, buffer, hand, nextColumn.renderer.copyCounts(), n);
            }
        }
        // Passes when nothing matches and no candidate search applies.
        return null;
    }

    /**
     * Works like searchGroups and pickFromGroups, but builds attachments on copies and keeps only
     * plays that the next column's whole hand, taken as one play, cannot beat.
     */
    private static byte[][] searchSafePlay(byte[][] best, byte[][] hand, ChunkQueue queue, Column node) {
        Column nextColumn = node.next;
        Column partner = node.partner;
        byte[][][] buffer = new byte[15][4][16];
        int n = scoreHandAt(hand, buffer, 0);
        if (best == null) {
            for (int i = 0; i < n; i++) {
                int code = encodeHand(buffer[i]);
                int len = lengthOf(code);
                int kind = code & 0xff;
                if (!isBombCode(code)) {
                    if (kind == 4) {
                        int have = 0;
                        for (int j = 0; j < n; j++)
                            if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 1)
                                have++;
                        if (have >= len) {
                            int x = 0;
                            byte[][] copy = copyOf(buffer[i]);
                            for (int j = 0; j < n && x < len; j++)
                                if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 1) {
                                    addCounts(copy, buffer[j]);
                                    x++;
                                }
                            // isBetter judges the next hand as a single play, so a play only
                            // counts as safe against that hand played all at once.
                            if (!isBetter(copy, nextColumn.renderer.copyCounts()))
                                return copy;
                        }
                        int have0 = 0;
                        for (int j = 0; j < n; j++)
                            if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 2)
                                have0++;
                        if (have0 >= len) {
                            int x = 0;
                            byte[][] copy = copyOf(buffer[i]);
                            for (int j = 0; j < n && x < len; j++)
                                if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 2) {
                                    addCounts(copy, buffer[j]);
                                    x++;
                                }
                            if (!isBetter(copy, nextColumn.renderer.copyCounts()))
                                return copy;
                        }
                    } else {
                        if (!isBetter(buffer[i], nextColumn.renderer.copyCounts()))
                            return buffer[i];
                    }
                }
            }
            // When nothing is safe, it falls back to a single tile of the lowest non-bomb
            // single group. If there is none, it takes one tile of the first non-bomb group's
            // key rank.
            for (int i = 0; i < n; i++) {
                int code = encodeHand(buffer[i]);
                int kind = code & 0xff;
                if (kind == 1 && lengthOf(code) == 1) {
                    byte[][] c = new byte[4][16];
                    setRankCount(c, keyRankOf(code), 1);
                    return c;
                }
            }
            for (int i = 0; i < n; i++) {
                int code = encodeHand(buffer[i]);
                int kind = code & 0xff;
                if (kind != 0x10) {
                    byte[][] c = new byte[4][16];
                    setRankCount(c, keyRankOf(code), 1);
                    return c;
                }
            }
            // Reached only when every group is a bomb.
            return buffer[0];
        }
        int code = encodeHand(best);
        int len = lengthOf(code);
        int kind = code & 0xff;
        int top = keyRankOf(code);
        for (int i = 0; i < n; i++) {
            int code0 = encodeHand(buffer[i]);
            int len0 = lengthOf(code0);
            int kind0 = code0 & 0xff;
            int top0 = keyRankOf(code0);
            // Same matching rule as pickFromGroups: kind and length must match, the key must be
            // higher, and the variant picks the attachments.
            if (len0 == len && kind == kind0 && top < top0) {
                if (kind == 4) {
                    int variant = code & 0xff0000;
                    if (variant == 0x10000) {
                        int have = 0;
                        for (int j = 0; j < n; j++)
                            if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 1)
                                have++;
                        if (have >= len) {
                            int x = 0;
                            byte[][] copy = copyOf(buffer[i]);
                            for (int j = 0; j < n && x < len; j++)
                                if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 1) {
                                    addCounts(copy, buffer[j]);
                                    x++;
                                }
                            if (!isBetter(copy, nextColumn.renderer.copyCounts()))
                                return copy;
                        }
                    } else if (variant == 0x100000) {
                        int have0 = 0;
                        for (int j = 0; j < n; j++)
                            if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 2)
                                have0++;
                        if (have0 >= len) {
                            int x = 0;
                            byte[][] copy = copyOf(buffer[i]);
                            for (int j = 0; j < n && x < len; j++)
                                if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 2) {
                                    addCounts(copy, buffer[j]);
                                    x++;
                                }
                            if (!isBetter(copy, nextColumn.renderer.copyCounts()))
                                return copy;
                        }
                    } else {
                        if (!isBetter(buffer[i], nextColumn.renderer.copyCounts()))
                            return buffer[i];
                    }
                } else if (kind == 8) {
                    int variant = code & 0xff0000;
                    if (variant == 0x10000) {
                        int have = 0;
                        for (int j = 0; j < n; j++)
                            if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 1)
                                have++;
                        if (have >= len * 2) {
                            int x = 0;
                            byte[][] copy = copyOf(buffer[i]);
                            for (int j = 0; j < n && x < len * 2; j++)
                                if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 1) {
                                    addCounts(copy, buffer[j]);
                                    x++;
                                }
                            if (!isBetter(copy, nextColumn.renderer.copyCounts()))
                                return copy;
                        }
                    } else if (variant == 0x100000) {
                        int have0 = 0;
                        for (int j = 0; j < n; j++)
                            if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 2)
                                have0++;
                        if (have0 >= len * 2) {
                            int x = 0;
                            byte[][] copy = copyOf(buffer[i]);
                            for (int j = 0; j < n && x < len * 2; j++)
                                if (lengthOf(encodeHand(buffer[j])) == 1 && (encodeHand(buffer[j]) & 0xff) == 2) {
                                    addCounts(copy, buffer[j]);
                                    x++;
                                }
                            if (!isBetter(copy, nextColumn.renderer.copyCounts()))
                                return copy;
                        }
                    } else {
                        if (!isBetter(buffer[i], nextColumn.renderer.copyCounts()))
                            return buffer[i];
                    }
                } else {
                    if (!isBetter(buffer[i], nextColumn.renderer.copyCounts()))
                        return buffer[i];
                }
            }
        }
        // When no group is safe, candidates are always searched, whoever owns the table play.
        return searchCandidates(best, buffer, hand, nextColumn.renderer.copyCounts(), n);
    }

    /**
     * First tries the buffer groups in order for one that beats the table and that the next hand
     * cannot top. Then it scans ranks from 3 for bombs: all tiles of a rank holding four or more,
     * and the 16+17 pair when it reaches rank 16. Returns null when none qualifies.
     */
    private static byte[][] searchCandidates(byte[][] best, byte[][][] buffer, byte[][] hand, byte[][] next, int n) {
        for (int i = 0; i < n; i++) {
            byte[][] c = buffer[i];
            if (isBetter(best, c) && !isBetter(c, next))
                return c;
        }

        for (int i = 3; i <= 17; i++)
            if (countRankIn(hand, i) >= 4) {
                byte[][] c = new byte[4][16];
                setRankCount(c, i, countRankIn(hand, i));
                if (isBetter(best, c) && !isBetter(c, next))
                    return c;
            } else if (i == 16) {
                if (countRankIn(hand, 17) > 0 && countRankIn(hand, 16) > 0) {
                    byte[][] c = new byte[4][16];
                    setRankCount(c, 16, 1);
                    setRankCount(c, 17, 1);
                    if (isBetter(best, c) && !isBetter(c, next))
                        return c;
                }
            }
        return null;
    }

    public static boolean isTrickOver(ChunkQueue queue) {
        if (queue.findLastData() == null) return false;
        // True when the entry returned by findLastData belongs to the current column while the
        // queue's tail belongs to another column.
        return queue.findLastData().owner == queue.current && queue.tail.owner != queue.current;
    }

    /**
     * True as soon as any column's isEmpty returns true; an empty array gives false.
     */
    public static boolean anyEmpty(Column[] nodes) {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].isEmpty()) return true;
        }
        return false;
    }
}
