package motif;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** SpellMotif and the mismatch trees that walk its suffix tree through NodeWithMismatch. */
public class SpellMotifTest {
    private static final String MOTIF = "GATTACAGGCTTACG"; // 203301022133012 in digits
    private static final String MOTIF_DIGITS = "203301022133012";

    // 5 exact copies and 15 copies with one mismatch each, at positions 0..14
    private static String writeNearCopies(ProgramRunner r) throws Exception {
        // Each base maps to a different one, so each variant differs from MOTIF in exactly one
        // place.
        String next = "CGTA"; // A->C, C->G, G->T, T->A
        String[] lines = new String[40];
        for (int i = 0; i < 20; i++) {
            String s = MOTIF;
            if (i >= 5) {
                // Copy i (i >= 5) changes position i-5, so each of the 15 positions is changed
                // once.
                int p = i - 5;
                s = MOTIF.substring(0, p) + next.charAt("ACGT".indexOf(MOTIF.charAt(p))) + MOTIF.substring(p + 1);
            }
            // Two lines per record: header, then sequence.
            lines[2 * i] = ">r" + i;
            lines[2 * i + 1] = s;
        }
        return r.file("seq.fa", lines);
    }

    @Test
    public void spellMotifCountsExactAndOneMismatchCopies() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String fa = writeNearCopies(r);
        r.run("SpellMotif", fa, r.path("out"));
        // 5 exact + 15 one-mismatch copies; every other 15-mer is within one mismatch of at most 6
        assertEquals(MOTIF_DIGITS + "\t20\n", r.read("out"));
    }

    @Test
    public void spellMotifGivenHumanProfileKeepsConservedWindows() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // r1 GTAC holds 2 unconserved bases (> 1); lowercase bases of r3 end their windows
        String fa = r.file("seq.fa", ">r1", "ACGTAC", "111100", ">r2", "ACGTTT", "111111", ">r3", "acGTAC", "111111");
        assertEquals("ACGT\t2\nCGTA\t1\nCGTT\t1\nGTTT\t1\nGTAC\t1\n",
                r.run("SpellMotifGivenHumanProfile", fa, r.path("out"), "4", "1", "1", "2", "2"));
        // from base G (2), with one mismatch and bases seen at each depth: GCGT (ACGT twice), GGTT
        // (CGTT, GTTT), GTAT and GTTC (GTTT, GTAC)
        assertEquals("2123\t2\n2233\t2\n2303\t2\n2331\t2\n", r.read("out"));
    }

    private static SuffixMotifTree spellTree(String fa) throws Exception {
        SpellMotif speller = new SpellMotif(fa);
        // Order matters: bytes first, then start sites, then the tree.
        speller.convertSeqToByte();
        speller.checkMotifStartSite();
        return speller.realizeMotifTree();
    }

    @Test
    public void mismatchSuffixMotifTreeWritesCountsAndStopsAtLeaves() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String fa = writeNearCopies(r);
        // These settings are static and stay in force for later tests in this JVM.
        MismatchSuffixMotifTree.setMaxMismatchNum(1);
        MismatchSuffixMotifTree.setMinCountNum(15);

        MismatchSuffixMotifTree tree = new MismatchSuffixMotifTree();
        // Each run starts from a freshly spelled tree.
        tree.initRoot(spellTree(fa));
        MismatchSuffixMotifTree.setMaxDepth(15);
        MismatchSuffixMotifTree.initPrintWriter(r.path("out15"));
        tree.expandMotif();
        // Output is read only after flushing, or the file may still be empty.
        tree.flushOut();
        assertEquals(MOTIF_DIGITS + "\t20\n", r.read("out15"));

        // the leaves sit at depth 15, so a depth of 20 is never reached and nothing is written
        tree = new MismatchSuffixMotifTree();
        tree.initRoot(spellTree(fa));
        MismatchSuffixMotifTree.setMaxDepth(20);
        MismatchSuffixMotifTree.initPrintWriter(r.path("out20"));
        // (byte) 2 is G in the coding A=0 .. T=3.
        tree.expandMotif((byte) 2);
        tree.flushOut();
        assertEquals("", r.read("out20"));
    }
}
