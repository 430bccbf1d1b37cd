/*
 * Checks the card rules directly, without pressing keys. hand() builds rank-count tables and
 * seat() builds seats on the running game. table() links three seats as confirmLandlord does. The
 * tests then check pattern codes from encodeHand, comparisons and playability, grouping by
 * scoreHandAt, the computer's choices, movement of the trick queue, discard normalization, and the
 * saved-int store. code() builds the expected pattern ints, so each assertion reads as kind,
 * length and rank.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the play rests on: TileHand's patterns and choices, ChunkQueue, Column, the saves. */
public class CardRulesTest {

    /** Rank counts of a hand, each card of a rank in the next suit (ranks 3..13, 14 ace, 15 two, 16 and 17 jokers). */
    static byte[][] hand(int... ranks) {
        byte[][] tiles = new byte[4][16];
        // countRankIn returns how many of the rank are already held, and that count becomes the
        // suit. So hand(9, 9) puts one nine in suit 0 and one in suit 1.
        for (int rank : ranks) TileHand.incCount(tiles, TileHand.countRankIn(tiles, rank), rank);
        return tiles;
    }

    static Column seat(int... ranks) {
        // The seat is created on the game from Phone.game(), which starts the emulator on first
        // use. Its cards fill suits by count through the renderer, the same way hand() does.
        Column seat = new Column("", 1, Phone.game(), 0);
        for (int rank : ranks) seat.renderer.addTile(seat.renderer.countRank(rank), rank);
        return seat;
    }

    /** Links the seats clockwise; the two after the landlord are partners, as confirmLandlord does. */
    static void table(Column landlord, Column second, Column third) {
        landlord.next = second;
        second.next = third;
        third.next = landlord;
        second.partner = third;
        third.partner = second;
    }

    static int code(int kind, int length, int rank) {
        // Shift binds tighter than or, so kind takes the low byte, rank starts at bit 8 and length
        // at bit 24. For example, code(2, 3, 3) is 0x03000302, a run of three pairs from 3.
        return kind | length << 24 | rank << 8;
    }

    @Test
    public void encodeHandNamesEachPatternAndRejectsTheRest() {
        assertEquals(code(1, 1, 9), TileHand.encodeHand(hand(9)));
        assertEquals(code(2, 1, 9), TileHand.encodeHand(hand(9, 9)));
        assertEquals(code(1, 5, 3), TileHand.encodeHand(hand(7, 3, 5, 4, 6)));
        assertEquals(code(2, 3, 3), TileHand.encodeHand(hand(3, 3, 4, 4, 5, 5)));
        assertEquals(code(4, 1, 9), TileHand.encodeHand(hand(9, 9, 9)));
        // Bit 0x10000 marks an attached single card and bit 0x100000 an attached pair. The
        // four-of-a-kind cases below use the same bits.
        assertEquals(code(4, 1, 9) | 0x10000, TileHand.encodeHand(hand(9, 9, 9, 3)));
        assertEquals(code(4, 1, 9) | 0x100000, TileHand.encodeHand(hand(9, 9, 9, 3, 3)));
        assertEquals(code(4, 2, 3), TileHand.encodeHand(hand(3, 3, 3, 4, 4, 4)));
        assertEquals(code(8, 1, 5) | 0x10000, TileHand.encodeHand(hand(5, 5, 5, 5, 3, 8)));
        assertEquals(code(8, 1, 5) | 0x100000, TileHand.encodeHand(hand(5, 5, 5, 5, 3, 3, 8, 8)));
        assertEquals(code(0x10, 4, 9), TileHand.encodeHand(hand(9, 9, 9, 9)));
        // 67174160 is 0x0400FF10: the four-card kind 0x10, length 4, and rank field 255.
        assertEquals(67174160, TileHand.encodeHand(hand(16, 17)));
        assertEquals(0, TileHand.encodeHand(hand(3, 4)));
        assertEquals(0, TileHand.encodeHand(hand(3, 3, 4, 4)));
        // A five-card run that reaches 15, the two, is rejected.
        assertEquals(0, TileHand.encodeHand(hand(11, 12, 13, 14, 15)));
        // Four of a kind with three single kickers matches no pattern.
        assertEquals(0, TileHand.encodeHand(hand(5, 5, 5, 5, 3, 3, 3, 8)));
    }

    @Test
    public void isBetterComparesTheSameShapeByRankAndLetsOnlyBombsCrossShapes() {
        // A null standing play means any hand is better.
        assertTrue(TileHand.isBetter(null, hand(3)));
        assertTrue(TileHand.isBetter(hand(5, 5), hand(6, 6)));
        assertFalse(TileHand.isBetter(hand(6, 6), hand(5, 5)));
        assertFalse(TileHand.isBetter(hand(6, 6), hand(6, 6)));
        // A four of a kind beats a straight, but the reverse fails, and a straight does not beat a
        // longer one.
        assertTrue(TileHand.isBetter(hand(10, 11, 12, 13, 14), hand(4, 4, 4, 4)));
        assertFalse(TileHand.isBetter(hand(4, 4, 4, 4), hand(10, 11, 12, 13, 14)));
        assertFalse(TileHand.isBetter(hand(5), hand(9, 9)));
        assertFalse(TileHand.isBetter(hand(3, 4, 5, 6, 7), hand(4, 5, 6, 7, 8, 9)));

        ChunkQueue queue = new ChunkQueue();
        // With nothing on the table, an invalid shape cannot be led but a single can.
        assertFalse(TileHand.canPlay(queue, hand(3, 4)));
        assertTrue(TileHand.canPlay(queue, hand(3)));
        queue.add(seat(), hand(9));
        assertFalse(TileHand.canPlay(queue, hand(8)));
        assertTrue(TileHand.canPlay(queue, hand(15)));
    }

    @Test
    public void scoreHandSplitsIntoTheFewestGroupsLowestFirst() {
        // The buffer holds up to 15 groups. scoreHandAt fills it from index 0 and returns the
        // group count.
        byte[][][] groups = new byte[15][4][16];
        assertEquals(2, TileHand.scoreHandAt(hand(3, 4, 5, 6, 7, 9, 9), groups, 0));
        assertEquals(code(1, 5, 3), TileHand.encodeHand(groups[0]));
        assertEquals(code(2, 1, 9), TileHand.encodeHand(groups[1]));
        assertEquals(2, TileHand.scoreHandAt(hand(3, 3, 4, 4, 5, 5, 6), groups, 0));
        assertEquals(code(2, 3, 3), TileHand.encodeHand(groups[0]));
        assertEquals(code(1, 1, 6), TileHand.encodeHand(groups[1]));
        assertEquals(1, TileHand.scoreHandAt(hand(3, 3, 3, 4, 4, 4), groups, 0));
        assertEquals(1, TileHand.scoreHandAt(hand(16, 17), groups, 0));
    }

    @Test
    public void choosePlayFinishesPassesForItsPartnerAndAnswersASingle() {
        Column landlord = seat(4, 6, 7, 11, 12, 12);
        Column second = seat(9, 9);
        Column third = seat(4, 6, 7, 11, 12, 12);
        table(landlord, second, third);
        ChunkQueue queue = new ChunkQueue();
        // The seat holding only a pair leads it and empties its hand.
        assertEquals(code(2, 1, 9), TileHand.encodeHand(TileHand.choosePlay(queue, second)));

        second = seat(3, 13);
        third = seat(9);
        table(landlord, second, third);
        queue.add(third, hand(5));
        // The partner holds the last play, so the seat passes instead of beating it.
        assertNull(TileHand.choosePlay(queue, second));

        second = seat(3, 8, 10, 10);
        third = seat(4, 6, 7, 11, 12, 12);
        table(landlord, second, third);
        queue = new ChunkQueue();
        queue.add(landlord, hand(5));
        // Against the landlord's 5, the lowest single above it is 8, and the pair of 10s stays
        // whole.
        assertEquals(code(1, 1, 8), TileHand.encodeHand(TileHand.choosePlay(queue, second)));
    }

    @Test
    public void queueSkipsEmptySeatsAndClearsWhenPlayComesBack() {
        Column first = seat(3, 4), empty = seat(), third = seat(5);
        table(first, empty, third);
        ChunkQueue queue = new ChunkQueue();
        assertNull(queue.findLastData());
        queue.add(first, hand(9));
        queue.current = first;
        // Flushing skips the empty seat but adds a node for it with null data. findLastData
        // therefore still finds the first seat's play.
        queue.flush();
        assertSame(third, queue.current);
        assertSame(empty, queue.tail.owner);
        assertNull(queue.tail.data);
        assertSame(first, queue.findLastData().owner);
        queue.add(third, null);
        queue.current = first;
        // The trick is over only when the turn returns to the seat that made the last play.
        assertTrue(TileHand.isTrickOver(queue));
        queue.current = third;
        assertFalse(TileHand.isTrickOver(queue));

        // An empty seat that made the last play is not skipped.
        queue = new ChunkQueue();
        queue.add(empty, hand(9));
        queue.current = third;
        // From the third seat the turn wraps to the first seat. The empty seat made the last play,
        // so the next flush lands on it.
        queue.flush();
        assertSame(first, queue.current);
        queue.current = first;
        queue.flush();
        assertSame(empty, queue.current);
    }

    @Test
    public void normalizeGivesEachRankBackAtMostOnePerSuitHeld() {
        Column seat = new Column("", 1, Phone.game(), 0);
        seat.renderer.addTile(0, 9);
        seat.renderer.addTile(2, 9);
        byte[][] discard = new byte[4][16];
        TileHand.setRankCount(discard, 9, 3);
        // The discard asks for three nines but the seat holds suits 0 and 2. Normalizing keeps one
        // nine in each held suit, two in all.
        seat.normalize(discard);
        assertEquals(1, TileHand.countTileIn(discard, 0, 9));
        assertEquals(0, TileHand.countTileIn(discard, 1, 9));
        assertEquals(1, TileHand.countTileIn(discard, 2, 9));
        assertEquals(2, TileHand.totalTilesOf(discard));
    }

    @Test
    public void savedIntReadsBackWholeAndAMissingStoreReadsZero() {
        // The emulator must be running before the record store is used.
        Phone.game();
        CardGameCanvas.saveInt("RulesTestInt", 258);
        assertEquals(258, CardGameCanvas.loadInt("RulesTestInt"));
        CardGameCanvas.deleteRecord("RulesTestInt");
        assertEquals(0, CardGameCanvas.loadInt("RulesTestInt"));
    }
}
