/*
 * Represents one player's seat: it holds that player's tiles through a TileHand, records a play or
 * pass into the shared ChunkQueue, and lays out and draws the hand. tryMove asks TileHand for a
 * play and checks it with beatsTable. applyMove then animates the play, doubles the stake on a
 * bomb and appends the play to the queue. Layout runs from chooseAlignment into positionFor, and
 * getPackedBounds feeds getCenter.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Column {

    public int frame;
    public String label;
    public int x, y, width, height;
    public CardGameCanvas game;
    public int computer;
    public TileHand renderer;
    public int position;
    public Column partner = null;
    /**
     * Next seat in turn order; ChunkQueue.flush walks these links.
     */
    public Column next = null;
    public int rank;
    /**
     * Only -1 and 1 override chooseAlignment; any other value leaves the choice to the hand size
     * and cursor.
     */
    public byte forcedAlignment;
    public int alignment;
    public int waitTicks;
    public int sourceX, sourceY, sourceWidth, sourceHeight;

    public Column(String label, int computer, CardGameCanvas game, int position) {
        this.label  = label;
        this.computer = computer;
        this.renderer = new TileHand(game, this);
        this.game     = game;
        this.position = position;
    }

    public void setBounds(int bx, int by, int bw, int bh) {
        this.x = bx; this.y = by; this.width = bw; this.height = bh;
    }

    public void setSource(int sx, int sy, int sw, int sh) {
        this.sourceX = sx; this.sourceY = sy; this.sourceWidth = sw; this.sourceHeight = sh;
    }

    /**
     * With no discard chosen, or one beatsTable rejects, the column passes with a null entry.
     */
    public void tryMove(ChunkQueue queue) {
        byte[][] discard;
        if ((discard = TileHand.choosePlay(queue, this)) == null) {
            pass(queue);
            return;
        }
        if (TileHand.beatsTable(queue, discard)) {
            applyMove(queue, discard);
        } else {
            pass(queue);
        }
    }

    public void pass(ChunkQueue queue) {
        queue.add(this, null);
        game.animatePass(this);
    }

    public boolean isComputer() {
        return this.computer == 1;
    }

    public boolean isEmpty() {
        return renderer.totalTiles() == 0;
    }

    /**
     * For each rank from 17 down to 3, sums the four suit counts at rankIndex[i] and clears them.
     * It then puts one into each suit the hand holds, in suit order, until the sum runs out.
     * Example: a total of 2, with the hand holding that rank in suits 1 and 3, gives 1 in rows 1
     * and 3; any count beyond the held suits is dropped.
     */
    public void normalize(byte[][] discard) {
        for (int i = 17; i >= 3; i--) {
            int idx = TileHand.rankIndex[i];
            int total = discard[0][idx] + discard[1][idx] + discard[2][idx] + discard[3][idx];
            discard[0][idx] = 0;
            discard[1][idx] = 0;
            discard[2][idx] = 0;
            discard[3][idx] = 0;
            for (int s = 0; s < 4; s++) {
                if (total > 0 && renderer.countTile(s, i) > 0) {
                    total--;
                    discard[s][idx] = (byte)(discard[s][idx] + 1);
                }
            }
        }
    }

    public void applyMove(ChunkQueue queue, byte[][] discard) {
        if (isComputer()) {
            normalize(discard);
            game.animatePlay(this, discard);
        } else {
            game.animateMarkedPlay(this, renderer.flags, TileHand.totalTilesOf(discard));
        }
        // The bomb check reads the discard after normalize, so it sees the moved tiles.
        if (TileHand.isBomb(discard)) {
            game.doubleStake();
        }
        // Marked flags are cleared and the cursor clamped once the play has left the hand.
        renderer.clearFlags();
        renderer.clampCursor();
        queue.add(this, discard);
        // Roughly one play in ten triggers character animation 2.
        if (new Random().nextInt() % 10 == 0) {
            game.animateCharacter(this, 2);
        }
    }

    /**
     * A forced alignment of -1 or 1 wins. Otherwise it returns 0 when all tiles fit: 20 +
     * (n-1)*tileStep <= width. If they do not fit, the cursor picks the end to align to.
     */
    public int chooseAlignment() {
        if (this.forcedAlignment == -1) return -1;
        if (this.forcedAlignment == 1) return 1;
        int needed = 20 + (renderer.totalTiles() - 1) * TileHand.tileStep;
        if (needed <= width) return 0;
        // Example: 20 tiles that do not fit give -1 for cursor 0 to 7, 0 for cursor 8 to 12, and 1
        // from 13 up.
        if (renderer.cursor < 8) return -1;
        if (renderer.cursor <= renderer.totalTiles() - 8) return 0;
        return 1;
    }

    /**
     * Returns the hand's left x: -1 starts at x, 0 centres the needed width, going left of x when
     * it overflows, and 1 shifts left by the overflow so the hand ends at x + width.
     */
    public int positionFor(int dir) {
        int needed = 20 + (renderer.totalTiles() - 1) * TileHand.tileStep;
        switch (dir) {
            case -1: return x;
            case  0: return x + (width - needed) / 2;
            case  1: return x - (needed - width);
        }
        return x;
    }

    // Low 16 bits: the y below the label (as a short); high bits: the scroll mode.
    public int getPackedBounds() {
        // Mode 3 applies outside state 7 when a 3-pixel stack of all tiles fits below the label;
        // example: height 100 with 18 tiles needs 20 + 17*3 = 71, exactly height - 29.
        int scrollMode = 2;
        if (game.state != 7 && (20 + ((renderer.totalTiles() - 1) * 3)) <= (height - 29)) {
            scrollMode = 3;
        }
        return (scrollMode << 16) | (short) (this.y + 29);
    }

    public void drawBorder(Graphics g) {
        boolean human = !isComputer();
        renderer.drawTiles(g, human, human, human, x, y, width, height);
    }

    public void drawCards(Graphics g, byte[][] rows) {
        renderer.drawTileColumn(g, rows, sourceX, sourceY, sourceWidth, sourceHeight, this == game.columns[0]);
    }

    public void paint(Graphics g) {
        drawLabel(g, null);
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        frame++;
        if (frame == 3000) frame = 0;
    }

    public void drawLabel(Graphics g, String label) {
        int cx, cy;
        // Columns 0 and 1 have fixed label spots; every other column shares the third.
        if (this == game.columns[0]) {
            cx = 20; cy = 32;
        } else if (this == game.columns[1]) {
            cx = 66; cy = 70;
        } else {
            cx = 68; cy = 12;
        }
        g.setColor(0, 0, 0);
        if (label != null) {
            g.drawString(label, cx + 10, cy + 3, 20);
            return;
        }
        int w, h;
        if ((frame / 10) % 5 == 4) {
            w = 16; h = 16;
        } else {
            w = 11; h = 16;
        }
    }

    public void getCenter(int[] out) {
        int tileCount = renderer.totalTiles();
        if (isComputer()) {
            out[0] = x + (width - 20) / 2;
            // Computer seats centre a 20-pixel width and move 2 pixels lower per tile, below the y
            // kept in the packed value's low 16 bits.
            out[1] = (getPackedBounds() & 0xffff) + tileCount * 2;
        } else {
            out[0] = x + width / 2;
            out[1] = y + (height - 25) / 2;
        }
    }
}
