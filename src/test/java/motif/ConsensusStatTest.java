package motif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** NumericalRecipes and the consensus programs that rest on it and on the IUB tables. */
public class ConsensusStatTest {

    @Test
    public void numericalRecipesTailsAndRankSum() {
        // P(X >= 2) for Binomial(3, 0.5) = 3/8 + 1/8
        assertEquals(Math.log(0.5), NumericalRecipes.logBinotail(2, 3, 0.5), 1e-12);
        // k = 0 covers the whole distribution, so the log is 0.
        assertEquals(0, NumericalRecipes.logBinotail(0, 5, 0.3), 0);
        assertEquals(0, NumericalRecipes.logBinotail(3, 0, 0.3), 0);
        // p = 0 makes every k >= 1 impossible.
        assertEquals(Double.NEGATIVE_INFINITY, NumericalRecipes.logBinotail(1, 4, 0), 0);
        // ln C(1000,900) + 900 ln 0.3 + 100 ln 0.7 plus the log of the summed tail
        assertEquals(-797.281, NumericalRecipes.logBinotail(900, 1000, 0.3), 1e-3);

        assertEquals(0.5, NumericalRecipes.gaussiantail(0), 1e-12);
        // 1.96 is the normal 97.5% quantile.
        assertEquals(0.025, NumericalRecipes.gaussiantail(1.96), 1e-4);

        // n1 = 2 of N = 5 with rank sum 3: mean 6, variance 2*3*6/12 = 3
        assertEquals(-Math.sqrt(3), NumericalRecipes.getMannWhitneyRankSumZscore(2, 5, 3), 1e-12);
    }

    @Test
    public void consensusConservationStatCountsConservedMatches() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // One output line is expected per consensus, in file order.
        String cons = r.file("cons.txt", "TGACTCA", "CACGTG", "TGASTCA");
        String aln = r.file("aln.txt",
                ">gene1", "AATGACTCAGGCACGTGTT", "AATGACTCAGGCACGTGTT", "AATGACTCAGGCACGTGTT", "AATGACTCAGGCACGTGTT",
                ">gene2", "CCTGACTCACC", "CCTGACTCACC", "CCTGAGTCACC", "CCTGACTCACC",
                ">gene3", "TTCACGTGTT", "TTCACGTGTT", "TTCACCTGTT", "TTCACGTGTT",
                ">gene4", "GGCACGTGAA", "GGCACGTGAA", "GGCACGTG-A", "GGCACGTGAA");
        r.run("ConsensusConservationStat", cons, aln, r.path("out"));
        String[] lines = r.read("out").split("\n");
        assertEquals(3, lines.length);
        // TGACTCA: gene1 conserved, gene2 mutated in species 2; CACGTG: genes 1 and 4 of 1, 3, 4;
        // TGASTCA also takes gene2's TGAGTCA
        double p = check(lines[0], "TGACTCA", 1, 2);
        // The last field is the log of the binomial tail: at least 1 conserved of 2 matched.
        assertEquals(Math.log(1 - (1 - p) * (1 - p)), lastField(lines[0]), 1e-9);
        p = check(lines[1], "CACGTG", 2, 3);
        // At least 2 of 3: three ways for exactly two, plus all three.
        assertEquals(Math.log(3 * p * p * (1 - p) + p * p * p), lastField(lines[1]), 1e-9);
        p = check(lines[2], "TGASTCA", 2, 2);
        // 2 of 2 needs both conserved.
        assertEquals(2 * Math.log(p), lastField(lines[2]), 1e-9);
        assertEquals(0, r.status);
    }

    @Test
    public void consensusConservationStatDrawsEachDegenerateCodeAnew() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String a = "AAAAAAAAAAAAAAAAAAAA", g = "GGGGGGGGGGGGGGGGGGGG";
        // One gene with A in the first species and G in the three others.
        r.run("ConsensusConservationStat", r.file("cons.txt", "S"), r.file("aln.txt", ">gene1", a, g, g, g), r.path("out"));
        // S matches no A; a sampled A stands for M, R or W at random, and only R (A/G) holds in
        // the G species, so about a third of the samples are conserved
        String[] f = r.read("out").trim().split("\t");
        assertEquals("S\t0\t0", f[0] + "\t" + f[1] + "\t" + f[2]);
        double p = Double.parseDouble(f[3]);
        // The window is wide because the codes are sampled at random.
        assertTrue(String.valueOf(p), p > 0.3 && p < 0.37);
    }

    // checks consensus, conserved and matched counts, and returns the neutral probability
    private static double check(String line, String consensus, int conserved, int matched) {
        String[] f = line.split("\t");
        assertEquals(consensus, f[0]);
        assertEquals(conserved, Integer.parseInt(f[1]));
        assertEquals(matched, Integer.parseInt(f[2]));
        double p = Double.parseDouble(f[3]);
        assertTrue(p > 0 && p < 1);
        return p;
    }

    private static double lastField(String line) {
        String[] f = line.split("\t");
        return Double.parseDouble(f[f.length - 1]);
    }

    // three sites: ACGTAC in all species, ACGTA[G/C] (S), TCGTAC
    private static final String[] SITES = {"ACGTAC ACGTAC ACGTAC ACGTAC", "ACGTAG ACGTAG ACGTAC ACGTAG",
        "TCGTAC TCGTAC TCGTAC TCGTAC"};

    @Test
    public void consensusExtendSortByPvalueRanksDegeneratePrefixes() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String aligned = r.file("aligned.txt", SITES);
        String bg = r.file("bg.txt", "ACGTTT", "TCGAAA", "GGGGGG");
        // with at most 2 informative codes the leaves are AC (2 sites), TC (1) and W=A/T then C (3);
        // background plus the sites' first species fit AC 3, TC 2, WC 5 times
        String head = "#mini_motif_stat\t3\t6\t0.5\t0.5\n#mini_count_num\t1\tmax_info_code_num\t2\n";
        String ranked = "AC\t2\t3\t" + (2 / 3.0) + "\t" + z(3, 2 / 3.0) + "\n"
                + "WC\t3\t5\t0.6\t" + z(5, 0.6) + "\n"
                + "TC\t1\t2\t0.5\t0.0\n";
        String out = r.run("ConsensusExtendSortByPvalue", aligned, bg, "1", "2", "0.5");
        assertEquals(head, out.substring(0, head.length()));
        String[] rows = out.substring(head.length()).split("\n");
        // The ranked block is expected twice in a row.
        String[] expected = (ranked + ranked).split("\n");
        assertEquals(expected.length, rows.length);
        for (int i = 0; i < rows.length; i++) {
            String[] a = rows[i].split("\t"), e = expected[i].split("\t");
            // The first four fields are compared as text, the z-score numerically.
            for (int j = 0; j < 4; j++) assertEquals(e[j], a[j]);
            assertEquals(Double.parseDouble(e[4]), Double.parseDouble(a[4]), 1e-12);
        }
    }

    // z-score of a ratio over n fitted sequences against a background rate of 0.5
    private static double z(int n, double ratio) {
        // n 5 and ratio 0.6 give sqrt(5)*0.2, about 0.447. A ratio of 0.5 gives exactly 0.
        return Math.sqrt(n) * (ratio - 0.5) / 0.5;
    }

    @Test
    public void consensusExtendForRankSumStatScoresRankSums() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // Each line holds a rank, the total of 5, and a site in four species.
        String ranked = r.file("ranked.txt", "1 5 " + SITES[0], "2 5 " + SITES[1], "4 5 " + SITES[2]);
        String[] out = r.run("ConsensusExtendForRankSumStat", ranked, "1", "2").split("\n");
        assertEquals("#mini_count_num\t1\tmax_info_code_num\t2", out[0]);
        // TC: one site of rank 4 among 5, mean 3, variance 1*4*6/12 = 2
        assertRow(out[1], "TC\t1\t5\t4", (4 - 3) / Math.sqrt(2));
        // WC: ranks 1+2+4 = 7, mean 9, variance 3*2*6/12 = 3; AC: 1+2 = 3, mean 6, variance 3
        assertRow(out[2], "WC\t3\t5\t7", (7 - 9) / Math.sqrt(3));
        assertRow(out[3], "AC\t2\t5\t3", (3 - 6) / Math.sqrt(3));
        assertEquals(4, out.length);
    }

    private static void assertRow(String row, String fields, double z) {
        // Splitting at the last tab leaves the z-score to a tolerant numeric comparison.
        int cut = row.lastIndexOf('\t');
        assertEquals(fields, row.substring(0, cut));
        assertEquals(z, Double.parseDouble(row.substring(cut + 1)), 1e-12);
    }

    @Test
    public void consensusMainPrintsBothExpressions() throws Exception {
        // gaps are code 5, printed as M, and may stand between the bases of the extended form
        assertEquals("TGA[CG]TCA\nTM*GM*AM*[CG]M*TM*CM*A\n", new ProgramRunner().run("Consensus"));
    }
}
