/*
 * Runs each search and merge program through ProgramRunner on small files written for the test,
 * then compares the printed text or the output file with expected lines. Matrix files come from
 * WeightMatrixCompareTest.matrices, either as whole counts (scale 100) or as probabilities with a
 * threshold appended to each header. The gene alignments give one header and four species rows per
 * gene. The search tests share ALIGNMENT, so where ACGGAT is planted fixes the expected sites. The
 * merge tests share GENES, whose two planted 8-mers give the expected count of 6 in every column.
 */
package motif;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The programs that search aligned sequences with weight matrices, and the motif merge. */
public class WeightMatrixSearchTest {
    // ACGGAT planted in genes 0-2; species 3 of gene 2 holds ACGCAT; gene 3 has no site
    private static final String[] ALIGNMENT = {
        ">gene1", "CCCCCCCCCCACGGATCCCCCCCCCC", "CCCCCCCCCCACGGATCCCCCCCCCC", "CCCCCCCCCCACGGATCCCCCCCCCC",
        "CCCCCCCCCCACGGATCCCCCCCCCC",
        ">gene2", "TTTTTTTTACGGATTTTTTTTT", "TTTTTTTTACGGATTTTTTTTT", "TTTTTTTTACGGATTTTTTTTT", "TTTTTTTTACGGATTTTTTTTT",
        ">gene3", "CCCCCCACGGATCCCCCC", "CCCCCCACGGATCCCCCC", "CCCCCCACGGATCCCCCC", "CCCCCCACGCATCCCCCC",
        ">gene4", "AAAAAAAAAAAAAAAAAAAA", "AAAAAAAAAAAAAAAAAAAA", "AAAAAAAAAAAAAAAAAAAA", "AAAAAAAAAAAAAAAAAAAA"};

    // counts 85 for the consensus base and 5 for the others
    private static String[] countMatrices() {
        // With a scale of 100 the rows are written as rounded whole counts, 85 and 5, rather than
        // as probabilities.
        return WeightMatrixCompareTest.matrices(true, 100, "acggat", "ACGGAT", "gggttt", "GGGTTT");
    }

    // probabilities 0.85 / 0.05 with the given threshold in each header
    private static String[] probMatrices(String threshold) {
        String[] lines = WeightMatrixCompareTest.matrices(true, 1, "acggat", "ACGGAT", "gggttt", "GGGTTT");
        // Each matrix is a header, six labelled rows and a // line, so the two headers sit at
        // indices 0 and 8; the threshold is appended to both after a space.
        lines[0] += " " + threshold;
        lines[8] += " " + threshold;
        return lines;
    }

    // log of P(X >= 2) for X ~ Binomial(3, p)
    private static double twoOfThree(double p) {
        // The exactly-two term carries a factor of 3 for the choice of the one gene left out;
        // adding p cubed covers the case of all three.
        return Math.log(3 * p * p * (1 - p) + p * p * p);
    }

    // the summary line 3 lines under a matrix's header: conserved, matched, rate, p, log tail
    private static void assertSummary(String out, String header, int conserved, int matched) {
        String[] lines = out.split("\n");
        // indexOf needs the whole line to match, so the header passed in must carry the threshold
        // text exactly as the program prints it.
        int i = Arrays.asList(lines).indexOf(header);
        String[] f = lines[i + 3].split("\t");
        assertEquals(conserved + "", f[0]);
        assertEquals(matched + "", f[1]);
        // Field 2 is not checked; p is read back from field 3 and used to recompute the tail, so
        // only field 4's consistency with it is tested.
        double p = Double.parseDouble(f[3]);
        // With no matched gene the tail is expected to be ln 1 = 0; the only other case used here
        // is 2 conserved of 3 matched, hence P(X >= 2) with n = 3.
        double expected = matched == 3 ? twoOfThree(p) : 0;
        assertEquals(expected, Double.parseDouble(f[4]), 1e-9);
    }

    // 6 columns of ln((85 + 0.25) / (100 + 1) / 0.25)
    private static final String COUNT_THRESHOLD = String.valueOf(6 * Math.log(85.25 / 101 / 0.25));

    @Test
    public void weightMatrixMatchCountsConservedSites() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // Genes 0, 1 and 2 hold ACGGAT in every species except species 3 of gene 2, so acggat is
        // matched in 3 genes and conserved in 2; no gene holds GGGTTT or its reverse complement
        // AAACCC.
        String out = r.run("WeightMatrixMatch", r.file("wm.f1", countMatrices()), r.file("aln.f4", ALIGNMENT));
        assertSummary(out, ">acggat\t" + COUNT_THRESHOLD, 2, 3);
        assertSummary(out, ">gggttt\t" + COUNT_THRESHOLD, 0, 0);
    }

    @Test
    public void weightMatrixMatchTmpCountsConservedSites() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // Same inputs and expected summaries as the WeightMatrixMatch test, so the two programs
        // must agree on these counts.
        String out = r.run("WeightMatrixMatchTmp", r.file("wm.f1", countMatrices()), r.file("aln.f4", ALIGNMENT));
        assertSummary(out, ">acggat\t" + COUNT_THRESHOLD, 2, 3);
        assertSummary(out, ">gggttt\t" + COUNT_THRESHOLD, 0, 0);
    }

    @Test
    public void weightMatrixMatchGivenThresholdUsesTheFilesThreshold() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String out = r.run("WeightMatrixMatchGivenThreshold", r.file("wm.f2", probMatrices("7.0")),
                r.file("aln.f4", ALIGNMENT));
        // No threshold argument is passed: the 7.0 that the header is expected to repeat comes
        // from the matrix file.
        assertSummary(out, ">acggat\t7.0\t7.0", 2, 3);
    }

    @Test
    public void weightMatrixMatchTmpCompleteOutListsTheSites() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // Each site reads gene, offset, strand, conserved flag, then one score per species; the
        // offsets 10, 8 and 6 are the lengths of the runs before each site, and gene 2 has a 0
        // flag because species 3 scores only 4.513.
        String out = r.run("WeightMatrixMatchTmpCompleteOut", r.file("wm.f1", countMatrices()),
                r.file("aln.f4", ALIGNMENT));
        // a mismatch costs ln((5 + 0.25) / 101 / 0.25): 5 * 1.21676 - 1.57072 = 4.513
        assertEquals(">acggat\t" + COUNT_THRESHOLD + "\n0,10,1,1,7.301,7.301,7.301,7.301 1,8,1,1,7.301,7.301,7.301,7.301 "
                + "2,6,1,0,7.301,7.301,7.301,4.513 \n//\n\n\n>gggttt\t" + COUNT_THRESHOLD + "\n\n//\n\n\n", out);
    }

    @Test
    public void weightMatrixMatchGivenThresholdCompleteOutListsTheSites() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // gene0's species 1 holds ACGCAT: the species after it are scored all the same
        String out = r.run("WeightMatrixMatchGivenThresholdCompleteOut", r.file("wm.f2", probMatrices("7.0")),
                r.file("aln.f4", ">gene0", "CCCCCCCCCCACGGATCCCCCCCCCC", "CCCCCCCCCCACGCATCCCCCCCCCC",
                        "CCCCCCCCCCACGGATCCCCCCCCCC", "CCCCCCCCCCACGGATCCCCCCCCCC", ">gene1", "TTTTTTTTACGGATTTTTTTTT",
                        "TTTTTTTTACGGATTTTTTTTT", "TTTTTTTTACGGATTTTTTTTT", "TTTTTTTTACGGATTTTTTTTT"));
        // 6 ln(0.85/0.25) = 7.343; with one ln(0.05/0.25) instead 4.509
        assertEquals("#Number of genes read: 2\n#Numbef of motif read: 2\n>acggat\t7.0\t7.0\n"
                + "0,10,1,0,7.343,4.509,7.343,7.343 1,8,1,1,7.343,7.343,7.343,7.343 "
                + "\n//\n\n>gggttt\t7.0\t7.0\n\n//\n\n", out);
    }

    @Test
    public void weightMatrixMatchGivenThAndGeneListCountsListedGenes() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String out = r.run("WeightMatrixMatchGivenThAndGeneList", r.file("wm.f2", probMatrices("7.0")),
                r.file("aln.f4", ALIGNMENT), r.file("genes.txt", "0", "1"));
        String[] lines = out.split("\n");
        // After the threshold the header adds the consensus and its reverse complement.
        assertEquals(">acggat\t7.0\tACGGAT\tATCCGT", lines[0]);
        // both conserved sites lie in listed genes: 2 of 2 against 2 * (2/4) expected, z = 1
        assertEquals("2\t2\t2\t4\t1.0", lines[3]);
        assertEquals("0\t2\t0\t4\t0.0", lines[4]);
        assertEquals("2\t2\t2\t4\t1.0", lines[5]);
    }

    @Test
    public void weightMatrixMatchUsingWeightedPWMListsMatchedOffsets() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String out = r.run("WeightMatrixMatchUsingWeightedPWM", r.file("wm.f2", probMatrices("7.0")),
                r.file("aln.f4", ALIGNMENT));
        String[] lines = out.split("\n");
        assertEquals(">acggat\t7.0\tACGGAT\tATCCGT", lines[0]);
        // Each site is gene, offset, strand and conserved flag, followed by a tab; gene 2's flag
        // is 0 because its species 3 holds ACGCAT.
        assertEquals("0,10,1,1\t1,8,1,1\t2,6,1,0\t", lines[1]);
        // The ratio is conserved over matched, 2 / 3, printed at full double precision.
        assertEquals("# Motif Search: matched num 3\t conserved num 2\t" + (2 / 3.0), lines[2]);
    }

    // log2 scores: 6 log2(0.85/0.25) = 10.59
    private static final String[] LOG2_MATRICES = probMatrices("10");

    @Test
    public void weightMatrixMatchSingleSpecListsMatchedOffsets() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // the lines are joined: the second site starts at 10 + 2
        String fa = r.file("chr.fa", ">chr", "CCACGGATCC", "NNACGGATTACGCATGG");
        r.run("WeightMatrixMatchSingleSpec", r.file("wm.f2", LOG2_MATRICES), fa, r.path("out"));
        // 6 log2(0.85 / 0.25) = 10.593 prints as 10.6 and clears 10; ACGCAT at 19 swaps one column
        // for log2(0.05 / 0.25) = -2.32, falls to 6.51, and is not listed. The threshold 10 is
        // printed as 10.0.
        assertEquals(">acggat\t10.0\n2,10.6\t12,10.6\t\n\n>gggttt\t10.0\n\n\n", r.read("out"));
    }

    /**
     * Each row is a sequence, a space and a species.chromosome tag; block1's third row has a gap
     * inside the site and its fourth holds ACGCAT, while block2's opossum copy starts one column
     * earlier and its mouse row has no site.
     */
    private static final String[] MAMMALS = {
        ">block1", "CCCCCACGGATCCCCC hg18.chr1", "CCCCCACGGATCCCCC mm8.chr4", "CCCCCACG-GATCCCC canFam2.chr5",
        "CCCCCACGCATCCCCC rn4.chr2",
        ">block2", "TTTTTACGGATTTTTT hg18.chr2", "TTTTTTTTTTTTTTTT mm8.chr1", "TTTTACGGATTTTTTT monDom4.chr3"};

    @Test
    public void weightMatrixMatchHMDKeepsSitesSharedWithMouseOrDog() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String aln = r.file("aln.txt", MAMMALS);
        // Block1's site at column 5 is listed with three scores, one each for human, mouse and
        // dog; the gapped ACG-GAT row still scores the full 10.6, and the rat's ACGCAT is not
        // listed.
        r.run("WeightMatrixMatchHMD", r.file("wm.f2", LOG2_MATRICES), aln, r.path("out"));
        // block2's site has no mouse or dog copy
        assertEquals("#Number of aligned sequences read: 2\n#Numbef of motif read: 2\n#Filename " + aln + "\n"
                + ">acggat\t10.0\n0,5,10.6,10.6,10.6\t\n\n>gggttt\t10.0\n\n\n", r.read("out"));
    }

    @Test
    public void weightMatrixMatchAlignedSeqTagsSharingSpecies() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String aln = r.file("aln.txt", MAMMALS);
        String branch = r.file("branch.txt", "s1 human,mouse,dog 0.5", "s2 human,mouse 0.1", "s3 human,dog 0.3",
                "s4 human,monodelphis 0.4", "s5 human,mouse,rat,dog 0.6", "s6 human,mouse,monodelphis 0.7");
        // The arguments are those of the HMD run plus the branch file and a cut-off of 0.15; each
        // branch line is a name, a comma-separated species set and a length.
        r.run("WeightMatrixMatchAlignedSeq", r.file("wm.f2", LOG2_MATRICES), aln, r.path("out"), branch, "0.15");
        // block1: mouse and dog share the site (0.5), rat does not; block2 reaches 0.15 only with
        // the opossum (0.7, 0.1 without), which shares the site (0.4)
        assertEquals("#Number of aligned sequences read: 2\n#Numbef of motif read: 2\n#Filename " + aln + "\n"
                + ">acggat\t10.0\n0,5,10.6,M10.6,D10.6\t1,5,10.6,O10.6\t\n\n>gggttt\t10.0\n\n\n", r.read("out"));
        assertEquals(0, r.status);
    }

    private static final String[] GENES = {"CCGTAACGGATTCCCCTAACAGAGTCATGCAGTCTCGTGT",
        "TGTCGACGGATTCAATTAGATCAGTCATGCAGTAGAAAAC", "TGGCAACGGATTCAGTCGTGGGATGCATGCAGTGTAAAGG",
        "TGGCGACGGATTCCGCGCGCTAAGGCATGCAGTCAACGCG", "GAGCTACGGATTCATCCATTCATGGCATGCAGTTAATACG",
        "CATAAACGGATTCAACCGCATTAGCCATGCAGTAAAATAA"};

    // ACGGATTC at 5 and CATGCAGT at 25 of six genes; m2 holds four of m1's sites
    private static String[] mergeInputs(ProgramRunner r, int m2Strand) throws Exception {
        List<String> aln = new ArrayList<>();
        for (int g = 0; g < GENES.length; g++) {
            aln.add(">gene" + g);
            for (int s = 0; s < 4; s++) aln.add(GENES[g]);
        }
        // In these site strings only the strand field matches ",1,", so the replace changes just
        // that field; 0 puts m2's sites on the other strand.
        String m2 = sites(4, 5).replace(",1,", "," + m2Strand + ",");
        // The position file heads m1, m2 and m3 with a name and a width of 8; m1 and m3 cover all
        // six genes and m2 covers genes 0 to 3. The position file's path is returned first, then
        // the alignment's.
        return new String[]{r.file("motif.pos", ">m1 8", sites(6, 5), ">m2 8", m2, ">m3 8", sites(6, 25)),
            r.file("aln.f4", aln.toArray(new String[0]))};
    }

    private static String sites(int genes, int pos) {
        StringBuilder sb = new StringBuilder();
        // Each site is the gene, strand 1, then the same position once for each of the four
        // species; sites are separated by spaces.
        for (int g = 0; g < genes; g++) sb.append(g).append(",1,").append(pos).append(",").append(pos).append(",")
                .append(pos).append(",").append(pos).append(" ");
        return sb.toString().trim();
    }

    // 6 sites: (6 + 0.25) / 7 per base, 1.33895 bits times ln(3.5714) = 1.70444 a column, 8 columns
    private static final String STAT = "# WeightMatrix stat 13.635";

    private static String rows(String consensus) {
        StringBuilder sb = new StringBuilder();
        for (char c : consensus.toCharArray()) {
            sb.append(c);
            // All six sites agree, so the consensus base gets 6 and the other three bases 0,
            // tab-separated after the base letter.
            for (int b = 0; b < 4; b++) sb.append("\t").append("ACGT".charAt(b) == c ? 6 : 0);
            sb.append("\n");
        }
        return sb.toString();
    }

    @Test
    public void motifMergeJoinsTheTwinMotifs() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String[] in = mergeInputs(r, 1);
        String out = r.run("MotifMerge", in[0], in[1], "0.9");
        // [^\n]* absorbs the rest of each stat line's number, so the split leaves the text before
        // the first matrix, the text between matrices and the text after the last.
        String[] parts = out.split(STAT + "[^\n]*\n");
        // Three motifs are read and two remain once m2 joins m1; each record header is the merged
        // index, the kept name and the consensus.
        assertEquals("#Total number of motifs: 3 Num of merged motifs: 2\n>0\tm1\tACGGATTC\n", parts[0]);
        // m1's counts stay at 6 per column, so m2's four sites add nothing beyond m1's own.
        assertEquals(rows("ACGGATTC") + "//\n\n>1\tm3\tCATGCAGT\n", parts[1]);
        assertEquals(rows("CATGCAGT") + "//\n\n", parts[2]);
    }

    @Test
    public void motifMergeTurnsAReverseTwinsSitesOntoItsOwnStrand() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // m2 reads the same four sites on the other strand: they join m1 forward, as duplicates
        String[] in = mergeInputs(r, 0);
        String[] parts = r.run("MotifMerge", in[0], in[1], "0.9").split(STAT + "[^\n]*\n");
        assertEquals("#Total number of motifs: 3 Num of merged motifs: 2\n>0\tm1\tACGGATTC\n", parts[0]);
        assertEquals(rows("ACGGATTC") + "//\n\n>1\tm3\tCATGCAGT\n", parts[1]);
    }

    @Test
    public void motifMergeMovesASitePastTheGeneEnd() throws Exception {
        ProgramRunner r = new ProgramRunner();
        // 12-wide sites: columns 0-5 hold each base once, 6-11 GATTAC; gene4's site at 5 of 8 has
        // three bases, then padding
        List<String> aln = new ArrayList<>();
        for (int g = 0; g < 5; g++) {
            StringBuilder v = new StringBuilder();
            // (g + c) % 4 shifts the base by one per gene, so across genes 0 to 3 each of columns
            // 0 to 5 holds A, C, G and T once and carries no information.
            for (int c = 0; c < 6; c++) v.append("ACGT".charAt((g + c) % 4));
            aln.add(">gene" + g);
            // Genes 0 to 3 place the 12-wide site at offset 2, after CC; gene4 is only 8 long.
            for (int s = 0; s < 4; s++) aln.add(g < 4 ? "CC" + v + "GATTACCC" : "CCCCCACG");
        }
        // Genes 0 to 3 have the site at 2 and gene4 has it at 5, each in all four species.
        String pos = r.file("motif.pos", ">m1 12", sites(4, 2) + " 4,1,5,5,5,5");
        String out = r.run("MotifMerge", pos, r.file("aln.f4", aln.toArray(new String[0])), "0.9");
        // the six weak columns are cut, which moves gene4's site to 11, past its end: it is all
        // padding and counts nowhere
        String[] parts = out.split("# WeightMatrix stat[^\n]*\n");
        // One motif is read and one written, now 6 wide: only the GATTAC columns remain.
        assertEquals("#Total number of motifs: 1 Num of merged motifs: 1\n>0\tm1\tGATTAC\n", parts[0]);
        assertEquals("G\t0\t0\t4\t0\nA\t4\t0\t0\t0\nT\t0\t0\t0\t4\nT\t0\t0\t0\t4\nA\t4\t0\t0\t0\n"
                + "C\t0\t4\t0\t0\n//\n\n", parts[1]);
    }

    @Test
    public void motifMergeForGenomeWideListsMergedMembers() throws Exception {
        ProgramRunner r = new ProgramRunner();
        String[] in = mergeInputs(r, 1);
        String out = r.run("MotifMergeForGenomeWide", in[0], in[1], "0.9");
        String[] parts = out.split(STAT + "[^\n]*\n");
        assertEquals("#Total number of motifs: 3 Num of merged motifs: 2\n>0\tm1\tACGGATTC\n", parts[0]);
        // After a blank line, each merged block lists the consensus, the member count and each
        // member name; m3 stands alone with a count of 1.
        assertEquals(rows("ACGGATTC") + "\n#merged_motifs\t\tACGGATTC\t2\nm1\nm2\n//\n\n>1\tm3\tCATGCAGT\n", parts[1]);
        assertEquals(rows("CATGCAGT") + "\n#merged_motifs\t\tCATGCAGT\t1\nm3\n//\n\n", parts[2]);
    }
}
