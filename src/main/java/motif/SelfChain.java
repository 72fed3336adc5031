/*
 * Finds pairs of similar regions within and between FASTA sequences, read as one line after each
 * header, by using a list of short seed words as anchors. The two-argument constructor reads the
 * sequences and seeds, and the output file is opened. init then converts bases to numeric codes
 * and builds an index from each seed's base-4 value. locateKmers records every forward or
 * reverse-complement occurrence of every seed. extendKmers pairs the occurrences of each seed and
 * grows each pair outward, allowing a few mismatches. Each pair that reaches BLOCK_WIDTH is
 * written as a tab-separated line through the shared static OUT writer.
 */
package motif;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Chains near-matching blocks between sequences, starting from the positions of a seed list
 */
public class SelfChain{
    /**
     * One byte array per FASTA record, holding characters until init turns them into codes 0-3 for
     * A, C, G, T and 4 for anything else.
     */
    private byte[][] inputSeq;
    private byte[][] seedList;
    /**
     * Maps a seed's base-4 value to its index in seedList; when two seeds are identical, the later
     * index replaces the earlier one.
     */
    private TIntIntHashMap seedIndexMap;
    /**
     * Parallel lists indexed by seed: entry t of the row, column and strand lists describes the
     * same occurrence, with strand 1 for a forward hit and 0 for a reverse-complement hit.
     */
    private TIntArrayList[] seedLocationRow;
    private TIntArrayList[] seedLocationCol;
    private TIntArrayList[] seedLocationStrand;
    /**
     * A pair is reported only if it can be extended to this many bases, which means BLOCK_WIDTH -
     * SEED_SIZE = 10 bases must be found around the 8-base seed.
     */
    private static int BLOCK_WIDTH = 18;
    private static int SEED_SIZE = 8;
    private static int MAX_MISMATCH = 2;
    /**
     * Shared by every extension call, so initPrintWriter must run before extendKmers or the first
     * println fails on null.
     */
    private static PrintWriter OUT;

    /**
     * The steps must run in this order: init needs seedList, locateKmers needs the numeric codes
     * and the empty lists from init, and extendKmers needs the filled lists.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: java SelfChain seq.fa seedList outFile");
            System.exit(1);
        }
        String fastaFileName = args[0];
        String seedFileName = args[1];
        SelfChain selfchain = new SelfChain(fastaFileName, seedFileName);
        selfchain.initPrintWriter(args[2]);
        /* read sequence */
        Runtime.getRuntime().gc();
        System.err.println("done -- reading sequence");
        System.err.println(selfchain.inputSeq.length + "\t"
                           + selfchain.seedList.length);
        /* initialize */
        selfchain.init();
        /* locate seed positions */
        selfchain.locateKmers();
        System.err.println("done -- hash kmer positions");
        /* extend one at a time */
        selfchain.extendKmers();
        /* flush final data */
        OUT.flush();
        /* check memory */
        Runtime runtime = Runtime.getRuntime();
        System.err.println(runtime.freeMemory() + "\t"
                           + runtime.totalMemory() + "\t"
                           + runtime.maxMemory());
    }

    /**
     * Leaves every field null, so init cannot run until both readSeq and readSeedList have been
     * called.
     */
    public SelfChain() {}

    /**
     * Reads only the sequences; seedList stays null, and init would fail on it.
     */
    public SelfChain(String file) throws IOException {
        readSeq(file);
    }

    public SelfChain(String fastaFileName, String seedFileName) throws IOException {
        readSeq(fastaFileName);
        readSeedList(seedFileName);
    }

    /**
     * Encodes both inputs in place, so it must be called exactly once, before locateKmers.
     */
    public void init() {
        /* sequence */
        convertBaseToNum(inputSeq);
        /* seed list */
        convertBaseToNum(seedList);
        seedIndexMap = new TIntIntHashMap(seedList.length);
        for (int i = 0; i < seedList.length; i++) {
            seedIndexMap.put(baseArrayToInt(seedList[i]), i);
        }
        /* seed-location map */
        seedLocationRow = new TIntArrayList[seedList.length];
        seedLocationCol = new TIntArrayList[seedList.length];
        seedLocationStrand = new TIntArrayList[seedList.length];
        for (int i = 0; i < seedList.length; i++) {
            seedLocationRow[i] = new TIntArrayList(100);
            seedLocationCol[i] = new TIntArrayList(100);
            seedLocationStrand[i] = new TIntArrayList(100);
        }
    }

    /**
     * Handles each seed separately; occurrences of different seeds are never paired.
     */
    public void extendKmers() {
    	for (int i = 0; i < seedList.length; i++) {
            extendKmersForOneSeed(seedLocationRow[i], seedLocationCol[i], seedLocationStrand[i]);
        }
    }

    /**
     * Compares every pair i < j of one seed's occurrences, so the work grows with the square of
     * that seed's hit count.
     */
    public void extendKmersForOneSeed(TIntArrayList row, TIntArrayList col,
                                      TIntArrayList strand) {
        for (int i = 0; i < row.size(); i++) {
            int row1 = row.get(i);
            int col1 = col.get(i);
            int strand1 = strand.get(i);
            for (int j = i + 1; j < row.size(); j++) {
                int row2 = row.get(j);
                int col2 = col.get(j);
                int strand2 = strand.get(j);
                // locateKmers appends hits row by row and column by column, so col2 >= col1
                // whenever rows are equal; this test skips hits in one row that lie closer than a
                // block width.
                if (row1 == row2 && col2 - col1 < BLOCK_WIDTH) {
                    continue;
                } else {
                    if (strand1 == strand2) {
                        /* forward strand */
                        getChainForOneSeed(row1, col1, row2, col2);
                    } else {
                        /* reverse strand */
                        getChainForOneSeedInReverseStrand(row1, col1, row2, col2);
                    }
                }
            }
        }
    }

    /**
     * Handles two hits on opposite strands: row1 is read forward while row2 is read backward and
     * complemented, so the two sides grow in opposite directions along row2.
     */
    public void getChainForOneSeedInReverseStrand(int row1, int col1, int row2, int col2) {
        if (row1 == row2 && col2 - col1 < BLOCK_WIDTH) {
            return;
        }
        TIntArrayList leftSide = new TIntArrayList(BLOCK_WIDTH);
        TIntArrayList rightSide = new TIntArrayList(BLOCK_WIDTH);
        int numMis = 0;
        /* left side */
        leftSide.add(0);
        // leftSide[t] counts the mismatches in the first t bases before the row1 seed, compared
        // with the t bases after the row2 seed.
        for (int i = col1 - 1, j = col2 + SEED_SIZE;
             i >= 0 && j < inputSeq[row2].length;
             i--, j++) {
            // An undefined code in row1 is a mismatch; an undefined code 4 in row2 gives 3 - 4 =
            // -1, which never equals a base, so it is a mismatch as well.
            if (((inputSeq[row1][i] > 3) ||
                 (inputSeq[row1][i] != 3 - inputSeq[row2][j]))) {
                numMis++;
                if (numMis > MAX_MISMATCH) {
                    /* backtrack */
                    i++;
                    j--;
                    numMis--;
                    break;
                }
            }
            // A count is stored only after the limit check, so both lists hold non-decreasing
            // values that never exceed MAX_MISMATCH.
            leftSide.add(numMis);
        }
        /* right side */
        numMis = 0;
        rightSide.add(0);
        // rightSide[t] counts mismatches going right after the row1 seed and left before the row2
        // seed.
        for (int i = col1 + SEED_SIZE, j = col2 - 1;
             i < inputSeq[row1].length && j >= 0;
             i++, j--) {
            if ((inputSeq[row1][i] > 3) ||
                (inputSeq[row1][i] != 3 - inputSeq[row2][j])) {
                numMis++;
                if (numMis > MAX_MISMATCH) {
                    /* backtrack */
                    i--;
                    j++;
                    numMis--;
                    break;
                }
            }
            rightSide.add(numMis);
        }
        /* find extension */
        int leftI = 0, rightI = 0, k = 0;
        boolean match = false;
        // Tries the longest left extension first and pairs it with the right length 10 - i, so the
        // total is BLOCK_WIDTH; a negative j means the left side alone supplies the extra 10
        // bases.
        for (int i = leftSide.size() - 1; i >= 0; i--) {
            int j = BLOCK_WIDTH - SEED_SIZE - i;
            // As i falls, j rises, so once j passes the right side's length no smaller i can fit
            // either.
            if (j >= rightSide.size()) {
                /* trim */
            	break;
            }
            if (j < 0 || leftSide.get(i) + rightSide.get(j) <= MAX_MISMATCH) {
                match = true;
                leftI = i;
                rightI = j;
                break;
            }
        }
        if (!match) {
        	return;
        }
        /* first extension */
        k = leftI;
        // Keeps k as the left length and scans right lengths longer than rightI, from the longest
        // down, taking the first i whose pairing with left length 10 - i stays within
        // MAX_MISMATCH.
        for (int i = rightSide.size() - 1; i > rightI; i--) {
            int j = BLOCK_WIDTH - SEED_SIZE - i;
            if (j >= leftSide.size()) {
                break; /* trim */
            }
            if (j < 0 || leftSide.get(j) + rightSide.get(i) <= MAX_MISMATCH) {
                rightI = i;
                break;
            }
        }
        /* print result */
        int row1st = row1;
        int col1st = col1 - k;
        int row2nd = row2;
        // Along row2 the right side extends toward lower columns. For example, with col2=500 and
        // rightI=7, the row2 block starts at 493 and runs through col2 + SEED_SIZE + k - 1.
        int col2nd = col2 - rightI;
        int size = k + SEED_SIZE + rightI;
        String strand = "-";
        OUT.println(row1st + "\t" + col1st + "\t"
                    + row2nd + "\t" + col2nd + "\t"
                    + size + "\t" + strand);
    }

    /**
     * Handles a same-strand pair by walking both rows together in the same direction.
     */
    public void getChainForOneSeed(int row1, int col1, int row2, int col2) {
        if (row1 == row2 && col2 - col1 < BLOCK_WIDTH) {
            return;
        }
        TIntArrayList leftSide = new TIntArrayList(BLOCK_WIDTH);
        TIntArrayList rightSide = new TIntArrayList(BLOCK_WIDTH);
        int numMis = 0;
        /* left side */
        leftSide.add(0);
        // Walks left from both seed starts at once and stops at either row's start or on the third
        // mismatch.
        for (int i = col1 - 1, j = col2 - 1;
             i >= 0 && j >= 0;
             i--, j--) {
            if (((inputSeq[row1][i] > 3) ||
                 (inputSeq[row1][i] != inputSeq[row2][j]))) {
                numMis++;
                if (numMis > MAX_MISMATCH) {
                    /* backtrack */
                    i++;
                    j++;
                    numMis--;
                    break;
                }
            }
            leftSide.add(numMis);
        }
        /* right side */
        numMis = 0;
        rightSide.add(0);
        for (int i = col1 + SEED_SIZE, j = col2 + SEED_SIZE;
             i < inputSeq[row1].length && j < inputSeq[row2].length;
             i++, j++) {
            if ((inputSeq[row1][i] > 3) ||
                (inputSeq[row1][i] != inputSeq[row2][j])) {
                numMis++;
                if (numMis > MAX_MISMATCH) {
                    /* backtrack */
                    i--;
                    j--;
                    numMis--;
                    break;
                }
            }
            rightSide.add(numMis);
        }
        /* find extension */
        int leftI = 0, rightI = 0, k = 0;
        boolean match = false;
        for (int i = leftSide.size() - 1; i >= 0; i--) {
            int j = BLOCK_WIDTH - SEED_SIZE - i;
            if (j >= rightSide.size()) {
            	break; /* trim */
            }
            if (j < 0 || leftSide.get(i) + rightSide.get(j) <= MAX_MISMATCH) {
                match = true;
                leftI = i;
                rightI = j;
                break;
            }
        }
        if (!match) {
        	return;
        }
        /* first extension */
        k = leftI;
        for (int i = rightSide.size() - 1; i > rightI; i--) {
            int j = BLOCK_WIDTH - SEED_SIZE - i;
            if (j >= leftSide.size()) {
                break; /* trim */
            }
            if (j < 0 || leftSide.get(j) + rightSide.get(i) <= MAX_MISMATCH) {
                rightI = i;
                break;
            }
        }
        /* print result */
        int row1st = row1;
        // Both blocks start k bases before their seed, because the left walk moves through both
        // rows in step.
        int col1st = col1 - k;
        int row2nd = row2;
        int col2nd = col2 - k;
        // For example, with col1=100, col2=500, a leftSide of size 5 and a rightSide of size 12:
        // the first scan picks k=4 and rightI=6, and the second scan accepts i=11 because j=-1.
        // The line printed is row1, 96, row2, 496, size 23, "+".
        int size = k + SEED_SIZE + rightI;
        String strand = "+";
        OUT.println(row1st + "\t" + col1st + "\t"
                    + row2nd + "\t" + col2nd + "\t"
                    + size + "\t" + strand);
    }

    /* action: locate kmers column by column and add positions to each kmer list.
     * pre-condition: all the elements in each array are initialized.
     */
    public void locateKmers() {
        // One buffer serves every position; it is refilled at the next column, so the in-place
        // reverse complement below does not carry over.
        byte[] kmer = new byte[SEED_SIZE];
        for(int row = 0; row < inputSeq.length; row++) { // for each row
            int limit = inputSeq[row].length - SEED_SIZE;
            for(int col = 0; col <= limit; col++) { // for each kmer
                /* construct k-mer */
                boolean allNucl = true;
                for (int i = 0; i < SEED_SIZE; i++) {
                    kmer[i] = inputSeq[row][col + i];
                    // A window holding any non-ACGT code, including lowercase letters, is skipped,
                    // because baseArrayToInt assumes 2-bit values.
                    if (kmer[i] > 3) { // undefined or others
                        allNucl = false;
                        break;
                    }
                }
                if (!allNucl) {
                    continue;
                }
                /* forward strand */
                int index = baseArrayToInt(kmer);
                // A forward hit is recorded with strand 1, and the reverse-complement lookup is
                // skipped; a window matching seeds on both strands is therefore recorded only as
                // forward.
                if (seedIndexMap.containsKey(index)) {
                	int seed = seedIndexMap.get(index);
                    seedLocationRow[seed].add(row);
                    seedLocationCol[seed].add(col);
                    seedLocationStrand[seed].add(1);
                    continue;
                } else {
                    /* reverse-complement strand */
                    for (int i = 0; i < kmer.length / 2; i++) {
                        byte temp = kmer[i];
                        kmer[i] = kmer[kmer.length - 1 - i];
                        kmer[kmer.length - 1 - i] = temp;
                    }
                    for (int i = 0; i < kmer.length; i++) {
                        kmer[i] = (byte)(3 - kmer[i]);
                    }
                    index = baseArrayToInt(kmer);
                    if (seedIndexMap.containsKey(index)) {
                    	int seed = seedIndexMap.get(index);
                        seedLocationRow[seed].add(row);
                        seedLocationCol[seed].add(col);
                        seedLocationStrand[seed].add(0);
                        continue;
                    }
                }
            }
        }
        // Releases spare capacity once no more hits will be added.
        for (int i = 0; i < seedLocationRow.length; i++) {
            seedLocationRow[i].trimToSize();
            seedLocationCol[i].trimToSize();
        }
    }

    /**
     * Reads the array as a base-4 number with the last element least significant; for example,
     * A,C,G,T (0,1,2,3) gives 0*64 + 1*16 + 2*4 + 3 = 27, and 8 bases give values from 0 to 65535.
     */
    public static int baseArrayToInt(byte[] array) {
        /* assume all elements with 2-bit encoding */
        int res = 0;
        int j = 0;
        for (int i = array.length - 1; i >= 0; i--, j++) {
            res += array[i] * (int) Math.pow(4, j);
        }
        return res;
    }

    public static void convertBaseToNum(byte[][] seq) {
        for (int i = 0; i < seq.length; i++) {
            for (int j = 0; j < seq[i].length; j++) {
                seq[i][j] = convertBaseToNumCaseSensitive(seq[i][j]);
            }
        }
    }

    /**
     * Only uppercase letters map to 0-3, so lowercase bases become 4 and count as undefined
     * everywhere.
     */
    public static byte convertBaseToNumCaseSensitive(byte ch) {
        int value;
        switch (ch) {
        case 'A':
            value = 0;
            break;
        case 'C':
            value = 1;
            break;
        case 'G':
            value = 2;
            break;
        case 'T':
            value = 3;
            break;
        default :
            value = 4;
        }
        return (byte)value;
    }

    /**
     * Reverses the 0-3 encoding; any other code becomes 'x'.
     */
    public static String convertNumToBase(byte[] num) {
        char[] res = new char[num.length];
        for (int i = 0; i < num.length; i++) {
            int temp;
            switch (num[i]) {
            case 0:
                temp = 'A';
                break;
            case 1:
                temp = 'C';
                break;
            case 2:
                temp = 'G';
                break;
            case 3:
                temp = 'T';
                break;
            default :
                temp = 'x';
            }
            res[i] = (char)temp;
        }
        return new String(res);
    }

    /**
     * Keeps only the single line that follows each line starting with '>'; further lines of a
     * multi-line record are ignored.
     */
    public void readSeq(String file) throws IOException {
        /* read and parse input sequence */
        String[] input = GeneUtil.readFileToStringArray(file);
        Vector vector = new Vector();
        for (int i = 0; i < input.length; i++) {
            if (input[i].startsWith(">")) {
                // Advancing i here consumes the sequence line, so the loop's own increment moves
                // past it.
                i++;
                vector.addElement(input[i]);
            }
        }
        input = (String[])vector.toArray(new String[vector.size()]);
        /* initialize input sequence */
        inputSeq = new byte[input.length][];
        for (int i = 0; i < input.length; i++) {
            inputSeq[i] = new byte[input[i].length()];
            char[] temp = input[i].toCharArray();
            for (int j = 0; j < temp.length; j++) {
                inputSeq[i][j] = (byte)temp[j];
            }
            // Clears each string once it has been copied, so the text and byte forms of every
            // record are not held together.
            input[i] = null;
        }
    }

    /**
     * Each line of the file becomes one seed, taken as characters and encoded later by init.
     */
    public void readSeedList(String file) throws IOException {
    	/* read and parse seed list */
        String[] input = GeneUtil.readFileToStringArray(file);
        /* initialize seed list */
        seedList = new byte[input.length][];
        for (int i = 0; i < input.length; i++) {
            seedList[i] = new byte[input[i].length()];
            char[] temp = input[i].toCharArray();
            for (int j = 0; j < temp.length; j++) {
                seedList[i][j] = (byte)temp[j];
            }
            input[i] = null;
        }
    }

    /**
     * Output is buffered and appears in the file only when OUT is flushed, as main does at the
     * end.
     */
    public static void initPrintWriter(String file) throws IOException {
        OUT = new PrintWriter(new BufferedWriter(new FileWriter(file)));
    }

}
