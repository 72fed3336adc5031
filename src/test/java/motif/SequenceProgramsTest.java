/*
 * Runs command-line programs of package motif, each in its own JVM through ProgramRunner, on small
 * files written to a fresh temporary folder, and compares what they print or write with exact
 * expected text. Each test makes its own ProgramRunner, so no folder, file or exit status is
 * shared between tests. The programs are started from target/classes and target/lib, so those must
 * be built before the tests run. The constants give one 18-base sequence, its reverse complement
 * and two 28-digit rows for the sequences built from them.
 */
package motif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The clustering, chaining, extraction, lookup and alignment programs, each on small inputs. */
public class SequenceProgramsTest {
    private static final String X = "GATCCAGTCGATTGCAAC"; // shared 18-mer, seed AGTCGATT at 5
    /**
     * Reverse complement of X, so any chain that pairs with a sequence holding it is expected on
     * the - strand.
     */
    private static final String X_RC = "GTTGCAATCGACTGGATC";
    /**
     * One digit per base of the 28-base sequences built as five flanking bases, X, then five more.
     */
    private static final String CONSERVED = "9999999999999999999999999999";
    private static final String NOT_CONSERVED = "0000000000000000000000000000";

    @Test
    public void hierarchicalClusteringMergesByGroupAverage() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // 1-2 merge first; 3 then sits at (0.2 + 0.3) / 2 = 0.25 from {1,2}; 3-4 is too far
        String sim = r.file("sim.txt", "1 2 0.1", "2 3 0.2", "1 3 0.3", "4 5 0.1", "3 4 0.9");
        // The arguments are the distance threshold 0.5 and the default distance 1.0; 3-4 at 0.9 is
        // above the threshold, so 4 and 5 form their own cluster.
        assertEquals(">cluster0\t3\n1\n2\n3\n\n>cluster1\t2\n4\n5\n\n",
                r.run("HierarchicalClustering", sim, "0.5", "1.0"));
    }

    @Test
    public void hierarchicalClusteringPrintsUsageWithoutArguments() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // Without arguments nothing reaches stdout; the usage line goes to stderr only.
        assertEquals("", r.run("HierarchicalClustering"));
        assertTrue(r.err.contains("usage:java HierarchicalClustering sim_matrix distance_th default_dist"));
    }

    @Test
    public void selfChainFindsForwardAndReverseBlocks() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String fa = r.file("sc.fa", ">a", "CCCCC" + X + "CCCCC", ">b", "GGGGG" + X + "GGGGG",
                ">c", "TTTTT" + X_RC + "TTTTT");
        String seeds = r.file("seeds", "AGTCGATT");
        // The sequences are numbered 0, 1, 2 in file order; c holds X_RC, so both pairs with c are
        // expected as - while a-b is +.
        r.run("SelfChain", fa, seeds, r.path("out"));
        // 5 matching bases then 2 allowed mismatches on each side: 7 + 8 + 7 = 22 from column 3
        assertEquals("0\t3\t1\t3\t22\t+\n0\t3\t2\t3\t22\t-\n1\t3\t2\t3\t22\t-\n", r.read("out"));
    }

    @Test
    public void selfChainHumanProfileWeighsConservation() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String fa = r.file("hp.fa", ">a", "CCCCC" + X + "CCCCC", CONSERVED, ">b", "GGGGG" + X + "GGGGG",
                CONSERVED, ">c", "TTTTT" + X_RC + "TTTTT", NOT_CONSERVED);
        String seeds = r.file("seeds", "AGTCGATT");
        // The fifth field is still the 18-base length; the last field is the weighted score,
        // printed as a double.
        r.run("SelfChainHumanProfile", fa, seeds, r.path("out"), "10", "8");
        // a-b: 18 conserved matches score 18; pairs with c weigh 0.5 a base, 9 < 10
        assertEquals("0\t5\t1\t5\t18\t+\t18.0\n", r.read("out"));
    }

    @Test
    public void selfChainNeighborSeedPairsOneMismatchSeeds() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String anchor = "CCCCC" + X + "CCCCC";
        // Base 12 of X is the last base of the seed at 5, so b holds AGTCGATA, the second seed,
        // one mismatch from AGTCGATT.
        String neighbour = "GGGGG" + X.substring(0, 12) + "A" + X.substring(13) + "GGGGG";
        String seeds = r.file("seeds", "AGTCGATT", "AGTCGATA");
        r.run("SelfChainHumanProfileNeighborSeed", r.file("ns.fa", ">a", anchor, CONSERVED, ">b", neighbour, CONSERVED),
                seeds, r.path("out"), "10", "8", "1", "1");
        // seed 7 - 1 plus 5 on each side
        assertEquals("0\t5\t1\t5\t18\t+\t16.0\n", r.read("out"));
        // the same chain when the neighbour's hit comes first
        r.run("SelfChainHumanProfileNeighborSeed", r.file("sn.fa", ">b", neighbour, CONSERVED, ">a", anchor, CONSERVED),
                seeds, r.path("out"), "10", "8", "1", "1");
        // Swapping the records must not change the chain or its score of 16.
        assertEquals("0\t5\t1\t5\t18\t+\t16.0\n", r.read("out"));
    }

    @Test
    public void extractGenomeSequenceTakesTwentyBasesAroundEachPosition() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // The two lines join into one 40-base sequence: y,10 takes bases 6..25, across the line
        // break, and w,25 takes 21..40.
        String fa = r.file("chr.fa", ">chr", "AAAAACCCCCGGGGGTTTTT", "ACGTACGTACGTACGTACGT");
        String pos = r.file("pos.fa", ">g1", "x,5 y,10", ">g2", "z,21 w,25 v,26");
        r.run("ExtractGenomeSequence", fa, pos, r.path("out"));
        // a window starts 4 bases before the position; w,25 ends on the last base, v,26 would run
        // past it and is skipped
        assertEquals(">g1\nx,5\tAAAAACCCCCGGGGGTTTTT\ny,10\tCCCCCGGGGGTTTTTACGTA\n\n\n"
                + ">g2\nz,21\tTTTTACGTACGTACGTACGT\nw,25\tACGTACGTACGTACGTACGT\n\n\n", r.read("out"));
    }

    @Test
    public void extractGenomeSequenceGivenSgCutsInclusiveSegments() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String fa = r.file("chr.fa", ">chr", "AAAAACCCCC", "GGGGGTTTTT");
        // Segments are 1-based and inclusive on the joined 20-base sequence: 4..7 gives AACC and
        // 9..12 gives CCGG.
        String sg = r.file("pos.sg", "s1 chr1 4 7 +", "s2 chr1 9 12 -", "s3 chr1 18 25 +");
        r.run("ExtractGenomeSequenceGivenSg", fa, sg, r.path("out"));
        // the last segment is cut at the end of the sequence
        assertEquals("s1 chr1 4 7 +\tAACC\ns2 chr1 9 12 -\tCCGG\ns3 chr1 18 25 +\tTTT\n", r.read("out"));
    }

    @Test
    public void makeLookupTableGroupsPositionsBy12mer() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // 12-mers at 0 and 1 are all A (key 0), at 2 AAAAAAAAAAAC (key 1); the N blocks 3..14
        String fa = r.file("chr.fa", ">chr", "AAAAAAAAAAAAAC", "NAAAAAAAAAAAA");
        r.run("MakeLookupTable", fa, r.path("body"), r.path("info"));
        byte[] body = Files.readAllBytes(Paths.get(r.path("body")));
        // The body holds four-byte big-endian positions grouped by key: 0, 1 and 15 for key 0,
        // where 15 is the all-A 12-mer after the N, then 2 for key 1.
        assertEquals("[0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 15, 0, 0, 0, 2]", java.util.Arrays.toString(body));
        try (BufferedReader in = new BufferedReader(new FileReader(r.path("info")))) {
            // Each info line gives a key and its number of positions, and key 2 is listed with 0.
            assertEquals("0\t3", in.readLine());
            assertEquals("1\t1", in.readLine());
            assertEquals("2\t0", in.readLine());
        }
        Files.delete(Paths.get(r.path("info")));
        assertEquals(0, r.status);
    }

    @Test
    public void motifADECountsEvery12merWindow() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String fa = r.file("s.fa", ">s1", "ACGTACGTACGTA", ">s2", "CGTACGTACGTAGG");
        // The 13-base s1 gives two windows and the 14-base s2 three; CGTACGTACGTA is in both,
        // hence 2, and lines come in alphabetical order.
        assertEquals("ACGTACGTACGT\t1\nCGTACGTACGTA\t2\nGTACGTACGTAG\t1\nTACGTACGTAGG\t1\n",
                r.run("MotifADE", fa));
    }

    @Test
    public void motifPasteUppercasesConservedMatches() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String cons = r.file("cons.txt", "TGACTCA");
        String aln = r.file("aln.txt", ">gene1", "AATGACTCAGG", "AATGACTCAGG", "AATGA-CTCAG", "AATGACTCAGG",
                ">gene2", "TGACTCAAAA", "TGACTCAAAA", "TGACTCAAAA", "TGAGTCAAAA");
        r.run("MotifPaste", cons, aln, r.path("out"));
        // Gene1's third row still matches across its gap, and the uppercase span includes the gap;
        // gene2's fourth row reads TGAGTCA, so no gene2 copy is conserved and all its rows are
        // lowercased.
        assertEquals(">gene1\naaTGACTCAgg\naaTGACTCAgg\naaTGA-CTCag\naaTGACTCAgg\n\n"
                + ">gene2\ntgactcaaaa\ntgactcaaaa\ntgactcaaaa\ntgagtcaaaa\n\n", r.read("out"));
        assertEquals(0, r.status);
    }

    @Test
    public void psswMatchAlignedSeqKeepsMatchesOverTheBranchLength() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // the second header follows the first matrix's last row with no blank line
        String pssw = r.file("m.pssw", ">gata 8", "-1 -1 2 -1", "2 -1 -1 -1", "-1 -1 -1 2", "2 -1 -1 -1",
                ">cccc 8", "-1 2 -1 -1", "-1 2 -1 -1", "-1 2 -1 -1", "-1 2 -1 -1", "");
        String aln = r.file("aln.txt", ">block1", "CCGATACC hg18.chr1", "CCGATACC mm8.chr4", "CCGTTACC canFam2.chr5",
                ">block2", "TTTGATATT hg18.chr2", "TTTGA-TAT canFam2.chr7");
        String branch = r.file("branch.txt", "s1 human,mouse,dog 0.5", "s2 human,mouse 0.2", "s3 human,dog 0.3");
        // Arguments are the matrices, alignment, output path, branch table and the 0.25
        // branch-length cutoff; cccc matches nowhere, so its record is empty.
        r.run("PsswMatchAlignedSeq", pssw, aln, r.path("out"), branch, "0.25");
        // block1's match holds in human and mouse only (0.2 < 0.25); block2's in human and dog (0.3)
        assertEquals("#Number of aligned sequences read: 2\n#Numbef of motif read: 2\n#Filename " + aln + "\n"
                + ">gata\t8.0\n1,3,8,DO8\t\n\n>cccc\t8.0\n\n\n", r.read("out"));
    }

    @Test
    public void weightMatrixCheckMatchedSiteCountsMultiLineRecords() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String fa = r.file("s.fa", ">r1", "ACGT", "ACGT", ">r2", "GG", ">r3", "TT", "TT", "TT");
        r.run("WeightMatrixCheckMatchedSite", fa, r.path("wm"), r.path("pos"), r.path("out"));
        // Only the record count reaches stderr, and records r1 and r3 span several lines; wm, pos
        // and out are paths the test never writes.
        assertEquals("3", r.err.trim());
    }

    @Test
    public void alignedMammalSequencePrintsHumanRows() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // Only the hg18 rows are printed, whatever their place in the block; the mm8 and canFam2
        // rows are dropped.
        String aln = r.file("aln.txt", ">block1", "GGTATACCGGCC hg18.chr1", "GGTATACCGGCC mm8.chr4",
                ">block2", "ACGT-A canFam2.chr5", "AC-TNA hg18.chr3");
        // rows are kept as numeric codes: A=0 C=1 G=2 T=3 N=4 gap=5
        assertEquals("\2\2\3\0\3\0\1\1\2\2\1\1\n\0\1\5\3\4\0\n", r.run("AlignedMammalSequence", aln));
        assertTrue(r.err.contains("Alignment read\t2"));
    }

    @Test
    public void fixedDataMainsPrintTheirResults() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // the best 8-base window of species 1 against TCCGGGTT
        assertEquals("TCCGGGTT\nTCCGGAAG\n", r.run("AlignedSeq"));
        // Each of these mains runs on built-in data with no arguments, so its output is compared
        // in full.
        assertEquals("3\t-1.0\n0\t0.1\n2\t0.2\n1\t0.3\n", r.run("GeneUtil"));
        assertEquals("0\n", r.run("SimpleMotifTree"));
        assertEquals("1\n", r.run("MotifTree"));
        assertEquals("0\t1\n1\t2\n2\t3\n3\t4\n4\t5\n5\t6\n6\t7\n7\t8\n8\t9\n9\t10\n\n"
                + "0\t1\n1\t3\n2\t4\n3\t6\n4\t7\n5\t8\n6\t9\n7\t10\n", r.run("Test"));
        // The expected text has no trailing newline, so one more printed line would fail the
        // match.
        assertEquals("Hello world", r.run("Test2"));
    }
}
