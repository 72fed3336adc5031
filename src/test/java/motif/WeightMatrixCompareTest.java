package motif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** OnePositionWM, ConsensusUtil and the programs that compare matrices and consensus strings. */
public class WeightMatrixCompareTest {

    static String reverseComplement(String s) {
        // Swapping to lowercase keeps an already complemented base from being swapped back by a
        // later replace. toUpperCase then restores the case. A lowercase input letter is only
        // uppercased, never complemented.
        return new StringBuilder(s).reverse().toString().replace('A', 't').replace('T', 'a')
                .replace('C', 'g').replace('G', 'c').toUpperCase();
    }

    // matrix lines for each name/consensus pair: 0.85 for the consensus base, 0.05 for the others,
    // multiplied by scale; label puts the base in front of each row; each matrix ends with //
    static String[] matrices(boolean label, int scale, String... nameAndConsensus) {
        List<String> lines = new ArrayList<>();
        // Arguments come in name/consensus pairs, and an odd count throws at m + 1.
        for (int m = 0; m < nameAndConsensus.length; m += 2) {
            lines.add(">" + nameAndConsensus[m]);
            for (char c : nameAndConsensus[m + 1].toCharArray()) {
                StringBuilder row = new StringBuilder(label ? c + " " : "");
                for (int b = 0; b < 4; b++) {
                    // A letter outside ACGT gets 0.05 in all four columns.
                    double v = ("ACGT".charAt(b) == c ? 0.85 : 0.05) * scale;
                    // Scales above 1 print whole counts, e.g. 85 and 5 for a scale of 100. A scale
                    // of 1 prints the double as is, e.g. 0.85. No space follows the fourth value.
                    row.append(scale == 1 ? String.valueOf(v) : String.valueOf(Math.round(v))).append(b < 3 ? " " : "");
                }
                lines.add(row.toString());
            }
            lines.add("//");
        }
        // Each matrix takes its length plus two lines, so a 6-column matrix spans 8 lines.
        return lines.toArray(new String[0]);
    }

    @Test
    public void columnAndConsensusRules() {
        // a zero count still gets a pseudo-count: (0 + 0.25) / (12 + 1) over the null 0.25
        OnePositionWM col = new OnePositionWM(new int[]{10, 0, 2, 0});
        assertEquals(Math.log(1 / 13.0), col.getLogRatio((char) 1, true), 1e-12);
        assertEquals(0, col.getLogRatio((char) 5, true), 0); // a gap scores as null
        assertEquals('A', col.baseIUB);

        OnePositionWM comp = col.getComplement();
        // The complement reverses the four counts, so A swaps with T and C swaps with G.
        assertArrayEquals(new int[]{0, 2, 0, 10}, comp.num);
        assertEquals(col.prob[0], comp.prob[3], 0);
        assertEquals(col.prob[2], comp.prob[1], 0);
        assertEquals('T', comp.baseIUB);
        assertEquals(10, col.num[0]); // the original is untouched

        // Lowercase n is read like N.
        double[][] p = ConsensusUtil.convertIUBcodeToProb("ARn");
        assertArrayEquals(new double[]{1, 0, 0, 0}, p[0], 0);
        // R splits its weight evenly between A and G.
        assertArrayEquals(new double[]{0.5, 0, 0.5, 0}, p[1], 0);
        assertArrayEquals(new double[]{0.25, 0.25, 0.25, 0.25}, p[2], 0);
        // N carries no information and is never among the most informative columns
        assertArrayEquals(new boolean[]{true, true, false}, ConsensusUtil.getPositionsWithHighInfoScore(p, 3));

        // ACGT against ACCT: one column of four shares no base, so a window allowing no mismatch
        // is skipped; allowing a quarter, 3 of the 4 ones coincide: (3/16 - 1/16) / (3/16) = 2/3
        int[] matched = new int[4];
        double[][] q = ConsensusUtil.convertIUBcodeToProb("ACGT"), d = ConsensusUtil.convertIUBcodeToProb("ACCT");
        // -1.1 lies below any correlation in [-1, 1] and marks a window that was not scored.
        assertEquals(-1.1, ConsensusUtil.localCompareWM(q, d, 4, 0, matched), 0);
        assertEquals(2 / 3.0, ConsensusUtil.localCompareWM(q, d, 4, 0.25, matched), 1e-12);
        assertArrayEquals(new int[]{0, 3, 0, 3}, matched);

        // ACG slides along the core of TTACGTT and fits at column 2; a core shorter than ACG fits
        // nowhere
        int[] shift = new int[1];
        double[][] shortP = ConsensusUtil.convertIUBcodeToProb("ACG");
        double[][] longP = ConsensusUtil.convertIUBcodeToProb("TTACGTT");
        // Column bounds are inclusive: 0 to 2 covers all of ACG, and 0 to 6 covers all of TTACGTT.
        assertEquals(1, ConsensusUtil.basicCompareWithoutExtension(shortP, 0, 2, longP, 0, 6, shift), 1e-12);
        assertEquals(2, shift[0]);
        // Here the core is columns 3 to 4, two columns against three.
        assertEquals(-1.1, ConsensusUtil.basicCompareWithoutExtension(shortP, 0, 2, longP, 3, 4, shift), 0);
    }

    @Test
    public void generateSimMatrixForConsensusScoresTwinsAndReverseComplements() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // TGACTCA appears twice, at 0 and 3, so the pair of its two copies is reported too.
        String list = r.file("cons.txt", "TGACTCA", "TGAGTCA", "CACGTG", "TGACTCA", "GGGAAATTT");
        // Each pair is listed once, lower index first. A row count of 10, beyond the five strings,
        // is accepted.
        r.run("GenerateSimMatrixForConsensus", list, "0.9", "0", "10", r.path("out"));
        // TGAGTCA is the reverse complement of TGACTCA; the others stay under 0.9
        assertEquals("0\tTGACTCA\t1\tTGAGTCA\t1.0\n0\tTGACTCA\t3\tTGACTCA\t1.0\n1\tTGAGTCA\t3\tTGACTCA\t1.0\n",
                r.read("out"));
        // start index 1, one row: only pairs of consensus 1
        r.run("GenerateSimMatrixForConsensus", list, "0.9", "1", "1", r.path("out"));
        assertEquals("1\tTGAGTCA\t3\tTGACTCA\t1.0\n", r.read("out"));
        assertEquals(0, r.status);
    }

    @Test
    public void generateSimMatrixForWMScoresConsensusMatrices() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String list = r.file("cons.txt", "TGACTCA", "TGAGTCA", "CACGTG", "TGACTCA", "GGGAAATTT");
        r.run("GenerateSimMatrixForWM", list, "0.9", "0", "10", r.path("out"));
        // Only the pairs and their scores are pinned, since matrix output may carry more fields
        // after the score.
        String[] lines = r.read("out").split("\n");
        assertEquals(3, lines.length);
        assertPair(lines[0], "0\tTGACTCA\t1\tTGAGTCA");
        assertPair(lines[1], "0\tTGACTCA\t3\tTGACTCA");
        assertPair(lines[2], "1\tTGAGTCA\t3\tTGACTCA");
        assertEquals(0, r.status);
    }

    // the pair's fields, then a score of 1 and any further fields
    private static void assertPair(String line, String pair) {
        assertTrue(line, line.startsWith(pair + "\t"));
        // The score is the first field after the pair. The tolerance allows for computed doubles.
        String[] rest = line.substring(pair.length() + 1).split("\t");
        assertEquals(1.0, Double.parseDouble(rest[0]), 1e-9);
    }

    @Test
    public void generateSimMatrixForPureWMFindsTheReverseComplement() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // The reverse complement of m3 CCCCAAAA is TTTTGGGG, which is not in the file, so m3 pairs
        // with nothing.
        String f3 = r.file("m.f3", matrices(true, 1, "m1", "ACGGATTC", "m1rc", reverseComplement("ACGGATTC"),
                "m3", "CCCCAAAA"));
        r.run("GenerateSimMatrixForPureWM", f3, "0.9", r.path("out"));
        String[] lines = r.read("out").split("\n");
        assertEquals(1, lines.length);
        assertPair(lines[0], "0\tm1\t1\tm1rc");
    }

    @Test
    public void generateSimMatrixForNewFormatWMReportsTheDirection() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String wm = r.file("m.wm", matrices(false, 1, "m1", "ACGGATTC", "m1rc", reverseComplement("ACGGATTC"),
                "m3", "CCCCAAAA"));
        r.run("GenerateSimMatrixForNewFormatWM", wm, "0.9", r.path("out"));
        String[] lines = r.read("out").split("\n");
        assertEquals(1, lines.length);
        // 0: matched through the reverse complement, at offset 0
        assertPair(lines[0], "0\tm1\t1\tm1rc");
        assertTrue(lines[0].endsWith("\t0\t0"));
    }

    @Test
    public void generateSimMatrixForNewFormatWMGivenIntervalSlidesAWindow() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String l1 = "ACGGATTCAGTCATG";
        String wm = r.file("m.wm", matrices(false, 1, "l1", l1, "l1rc", reverseComplement(l1), "l1part",
                l1.substring(1, 13), "l3", "TTTTGGGGCCCCA"));
        r.run("GenerateSimMatrixForNewFormatWMGivenInterval", wm, "0.1", "0", "4", r.path("out0"));
        String out0 = r.read("out0");
        assertPair(out0.split("\n")[0], "0\tl1\t1\tl1rc");
        assertTrue(out0.split("\n")[0].endsWith("\t0\t0\tfalse"));
        // rows 1 and 2 give the same lines when the run starts at row 1
        r.run("GenerateSimMatrixForNewFormatWMGivenInterval", wm, "0.1", "1", "3", r.path("out1"));
        String out1 = r.read("out1");
        // endsWith holds only if lines come out in row order and a row's lines do not depend on
        // the start row.
        assertTrue(out1, out1.startsWith("1\tl1rc\t2\tl1part\t") && out0.endsWith(out1));
    }

    @Test
    public void compareWeightMatrixFindsEachQuerysTwin() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String query = r.file("q.f3", matrices(true, 1, "q1", "ACGGATTC", "q3", reverseComplement("CCCCAAAA")));
        // no separator: each header follows the last row of the matrix before it
        String target = r.file("t.f1", String.join("\n", matrices(true, 100, "t3", "CCCCAAAA", "t1", "ACGGATTC",
                "tx", "GGGGTTTT")).replace("//\n", ""));
        String[] lines = r.run("CompareWeightMatrix", query, target).split("\n");
        // There is one line per query, because tx matches neither query in either direction.
        assertEquals(2, lines.length);
        // counts 85/5/5/5 with a pseudo-count of 1 give 85.25/101 for the main base
        assertTwin(lines[0], ">q1\tACGGATTC\tt1\tACGGATTC", "true");
        // q3 is given as TTTTGGGG and found through the reverse complement of t3, hence direction
        // false.
        assertTwin(lines[1], ">q3\tTTTTGGGG\tt3\tCCCCAAAA", "false");
    }

    private static void assertTwin(String line, String names, String dir) {
        assertTrue(line, line.startsWith(names + "\t"));
        String[] f = line.split("\t");
        // Field 4 is the score and field 5 is 0 for these twins. Field 6 is true for a forward
        // match and false for one through the reverse complement.
        assertEquals(1.0, Double.parseDouble(f[4]), 1e-9);
        assertEquals(0.0, Double.parseDouble(f[5]), 0);
        assertEquals(dir, f[6]);
    }

    @Test
    public void weightMatrixCompareConsensusFindsEachMatrixsConsensus() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String query = r.file("q.f1", matrices(true, 100, "t3", "CCCCAAAA", "t1", "ACGGATTC"));
        String cons = r.file("cons.txt", "GGGGTTTT", "ACGGATTC", "TTTTGGGG");
        String[] lines = r.run("WeightMatrixCompareConsensus", query, cons).split("\n");
        assertEquals(2, lines.length);
        // CCCCAAAA matches only TTTTGGGG, its reverse complement. GGGGTTTT is neither its copy nor
        // its complement.
        assertTwin(lines[0], ">t3\tCCCCAAAA\tTTTTGGGG\tTTTTGGGG", "false");
        assertTwin(lines[1], ">t1\tACGGATTC\tACGGATTC\tACGGATTC", "true");
    }

    @Test
    public void consensusCompareMasksTheMatchedPart() throws Exception {
        String[] lines = new ProgramRunner().run("ConsensusCompare", "ACGTACGTAC", "TTACGTACGTAA").split("\n");
        // the 8 selected columns of each are compared in place: TTACGTAC against ACGTACGT share no
        // base, so the correlation of the one-hot cells is (0 - 1/16) / (3/16) = -1/3
        assertEquals("ACGTACGTac\tTTACGTACgtaa\t" + (-1 / 3.0), lines[0]);
        assertEquals("ACGTACGTac\tTTACGTACgtaa\t" + (-1 / 3.0), lines[1]);
        // local windows of 6 and 7 find ACGTAC(G) at column 2 of the longer one
        assertEquals("ACGTACgtac\tttACGTACgtaa\t1.0", lines[2]);
        assertEquals("ACGTACGtac\tttACGTACGtaa\t1.0", lines[3]);
        // lines[4] is counted, but its content is not checked.
        assertEquals(5, lines.length);
    }

    @Test
    public void weightMatrixMainComparesTwoRandomMatrices() throws Exception {
        String[] lines = new ProgramRunner().run("WeightMatrix", "x").split("\n");
        // Two 8-row matrices with a blank line between them, two consensus lines and the score
        // line: 8 + 1 + 8 + 3 = 20.
        assertEquals(20, lines.length);
        assertEquals("", lines[8]);
        for (int i = 0; i < 8; i++) {
            // each row is printed under its IUB letter, which the consensus line repeats
            assertEquals(lines[i].charAt(0), lines[17].charAt(i));
            assertEquals(lines[9 + i].charAt(0), lines[18].charAt(i));
            // Each row is the letter and four values, tab-separated.
            assertEquals(5, lines[i].split("\t").length);
        }
        String[] score = lines[19].split(" ");
        double s = Double.parseDouble(score[0]);
        // The upper bound leaves room for rounding just above 1.
        assertTrue(s >= -1 && s <= 1.0000001);
    }
}
