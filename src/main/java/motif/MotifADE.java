/*
 * Reads FASTA-style sequences, converts bases to small numeric codes, counts every fixed-length
 * window in a SimpleMotifTree, and prints each leaf's prefix (turned back into letters) with its
 * count. main sets the order: readSeq through the constructor, then convertSeqToInt, optionally
 * readMotifList and convertMotifListToInt, then realizeMotifTree. The static converters map A, C,
 * G and T to 0-3, the two-base codes K, M, R, S, W and Y to 4-9, and everything else to 10, and
 * they also convert back. The other static helpers work on letters, either merging aligned bases
 * into one two-base code or listing which codes cover a given code.
 */
package motif;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class MotifADE {

    /**
     * Holds letters after readSeq and numeric codes after convertSeqToInt, which converts in
     * place; the window methods expect the numeric form.
     */
    private char[][] inputSeq; // input genome as characters.
    /**
     * Parallel to motifCountList, so motif i's count is motifCountList[i].
     */
    private String[] motifList; // input motif list based on IUB code
    private int[] motifCountList; // motif list count

    public static void main(String[] args) throws IOException {
        // The sequence file is required; a second argument may name a motif list of lines with a
        // motif and a count.
        if (args.length < 1) {
            System.err.println("Usage: java MotifADE seq.fa");
            System.exit(1);
        }
        String inputSeqFileName = args[0];
        MotifADE md = new MotifADE(inputSeqFileName);        
        // Conversion must come before tree building, because addSequenceToExistingTree tests for
        // codes above 3 to skip non-ACGT bases.
        md.convertSeqToInt();
        if (args.length > 1) {
            String inputMotifFileName = args[1];
            md.readMotifList(inputMotifFileName);
            md.convertMotifListToInt();
            System.err.println(md.motifList.length);
        }
        md.realizeMotifTree();
        System.exit(0);
    }

    public MotifADE() { }

    public MotifADE(String fileName) throws IOException {
    	readSeq(fileName);
    }

    /**
     * Adds each motif with its count from readMotifList, so motifList and motifCountList must line
     * up by index.
     */
    public void addMotifListToTree(SimpleMotifTree smt) {
        for (int i = 0; i < motifList.length; i++) {
            smt.addUniqueSeqWithCount(motifList[i].toCharArray(), motifCountList[i]);
        }
    }

    /**
     * Slides a window of the given length over each sequence, one start per position: a 14-base
     * sequence with length 12 gives starts 0, 1 and 2. A sequence shorter than length gives no
     * windows, and the same buffer is refilled for every window.
     */
    public void addSequenceToTree(SimpleMotifTree smt, int length) {
        int nums = inputSeq.length;
        char[] temp = new char[length];
        for (int i = 0; i < nums; i++) {
            int lo = inputSeq[i].length - length;
            for (int j = 0; j <= lo; j++) {
                int k = 0;
                for (k = 0; k < length; k++) {
                    temp[k] = inputSeq[i][j + k];
                }
                // k always reaches length here, so every window is added, including windows with
                // non-ACGT codes.
                if (k >= length) smt.addUniqueSeq(temp);
            }
        }
    }

    /**
     * Uses the same windows as addSequenceToTree, but drops any window holding a code above 3
     * (anything that was not A, C, G or T before conversion); keepIt is passed unchanged to
     * addExtendedSeq.
     */
    public void addSequenceToExistingTree(SimpleMotifTree smt, int length, int keepIt) {
        int nums = inputSeq.length;
        char[] temp = new char[length];
        for (int i = 0; i < nums; i++) {
            int lo = inputSeq[i].length - length;
            for (int j = 0; j <= lo; j++) {
                int k = 0;
                for (k = 0; k < length; k++) {
                    temp[k] = inputSeq[i][j + k];
                    if (temp[k] > 3) break; // skip the non-ACGT
                }
                // k stops short of length only when the inner loop broke on a non-ACGT code.
                if (k >= length) smt.addExtendedSeq(temp, keepIt);
            }
        }
    }

    /**
     * With a minimum count of 1 every 12-mer is kept; each leaf's prefix is printed as letters
     * with its count, tab-separated, one per line.
     */
    public void realizeMotifTree() {
        SimpleMotifTree smt = new SimpleMotifTree(); SimpleMotifTree.setMinCountNum(1);
        addSequenceToTree(smt, 12);
        System.err.println("done -- 15mer");

        int length = 20;
        for (int i = 20; i <= 17; i++) {
            length = i;

            // Each pass extends the tree and then trims children and shallow leaves before
            // rebuilding the index map.
            addSequenceToExistingTree(smt, length, length - 1);
            smt.trimChildren();
            smt.trimShallowLeaf(length);
            smt.updateIndexMapWholeTree();
        }

        SimpleMotifTree[] bottomNodes = smt.getBottomNodes();
        String[] bottomNodesString = new String[bottomNodes.length];
        int[] bottomNodesCount = new int[bottomNodes.length];
        for (int i = 0; i < bottomNodes.length; i++) {
            bottomNodesString[i] = convertNumToIUBcode(bottomNodes[i].getPrefix());
            bottomNodesCount[i] = bottomNodes[i].getCount();
        }

        for (int i = 0; i < bottomNodesString.length; i++) {
            System.out.println(bottomNodesString[i] + "\t" + bottomNodesCount[i]);
        }

    }


    public void convertMotifListToInt() {
        for (int i = 0; i < motifList.length; i++) {
            motifList[i] = convertIUBcodeToNum(motifList[i]);
        }
    }

    public void convertSeqToInt() {
        for (int i = 0; i < inputSeq.length; i++) {
            for (int j = 0; j < inputSeq[i].length; j++) {
                inputSeq[i][j] = convertIUBcodeToNum(inputSeq[i][j]);
            }
        }
    }

    /**
     * Converts one char at a time, so the length is kept; unknown letters become char value 10
     * inside the String.
     */
    public static String convertIUBcodeToNum(String code) {
        char[] codeChar = new char[code.length()];
        for (int i = 0; i < codeChar.length; i++) {
            codeChar[i] = convertIUBcodeToNum(code.charAt(i));
        }
        return new String(codeChar);
    }

    public static char[] convertIUBcodeToNum(char[] code) {
        char[] numChar = new char[code.length];
        for (int i = 0; i < numChar.length; i++) {
            numChar[i] = convertIUBcodeToNum(code[i]);
        }
        return numChar;
    }
    /**
     * Only uppercase letters are recognised for the two-base codes, so lowercase k, N and n all
     * give 10.
     */
    public static char convertIUBcodeToNum(char base) {
        if (base == 'A') return (char) 0;
        if (base == 'C') return (char) 1;
        if (base == 'G') return (char) 2;
        if (base == 'T') return (char) 3;
        if (base == 'a') return (char) 0;
        if (base == 'c') return (char) 1;
        if (base == 'g') return (char) 2;
        if (base == 't') return (char) 3;
        if (base == 'K') return (char) 4;
        if (base == 'M') return (char) 5;
        if (base == 'R') return (char) 6;
        if (base == 'S') return (char) 7;
        if (base == 'W') return (char) 8;
        if (base == 'Y') return (char) 9;
        return (char) 10;
    }

    public static String convertNumToIUBcode(String num) {
        return convertNumToIUBcode(num.toCharArray());
    }

    public static String convertNumToIUBcode(char[] num) {
        char[] code = new char[num.length];
        for (int i = 0; i < code.length; i++) {
            code[i] = convertNumToIUBcode(num[i]);
        }
        return new String(code);
    }

    /**
     * Reverses the map above, except that 10 becomes lowercase 'n', so 'a' comes back as 'A' and
     * 'N' as 'n'; values above 10 are returned unchanged.
     */
    public static char convertNumToIUBcode(char num) {
        if (num == (char) 0) return 'A';
        if (num == (char) 1) return 'C';
        if (num == (char) 2) return 'G';
        if (num == (char) 3) return 'T';
        if (num == (char) 4) return 'K';
        if (num == (char) 5) return 'M';
        if (num == (char) 6) return 'R';
        if (num == (char) 7) return 'S';
        if (num == (char) 8) return 'W';
        if (num == (char) 9) return 'Y';
        if (num == (char) 10) return 'n';
        return num;
    }

    /**
     * Works on letters, not numeric codes. Distinct bases are collected as hash-map keys: one
     * distinct base is returned as is, two are combined by getIUBcode, and none or three or more
     * give 'N'. For {'A','G','A'} the keys are A and G, giving 'R'.
     */
    public static char getIUBcodeForAlignedBase(char[] base) {
        TIntIntHashMap temp = new TIntIntHashMap(4);
        for (int i = 0; i < base.length; i++) {
            temp.put(base[i], 1);
        }
        int[] keys = temp.keys();
        int tempLength = keys.length;
        if (tempLength == 1) return (char) keys[0];
        else if (tempLength == 2) {
            return getIUBcode((char) keys[0], (char) keys[1]);
        }
        else return 'N';
    }

    /**
     * Both orders of each pair are listed, so argument order does not matter; identical bases,
     * lowercase letters or any other pair give 'N'.
     */
    public static char getIUBcode(char base1, char base2) {
        if ((base1 == 'A') && (base2 == 'C')) return 'M';
        else if ((base1 == 'C') && (base2 == 'A')) return 'M';
        else if ((base1 == 'A') && (base2 == 'G')) return 'R';
        else if ((base1 == 'G') && (base2 == 'A')) return 'R';
        else if ((base1 == 'A') && (base2 == 'T')) return 'W';
        else if ((base1 == 'T') && (base2 == 'A')) return 'W';
        else if ((base1 == 'G') && (base2 == 'C')) return 'S';
        else if ((base1 == 'C') && (base2 == 'G')) return 'S';
        else if ((base1 == 'C') && (base2 == 'T')) return 'Y';
        else if ((base1 == 'T') && (base2 == 'C')) return 'Y';
        else if ((base1 == 'G') && (base2 == 'T')) return 'K';
        else if ((base1 == 'T') && (base2 == 'G')) return 'K';
        else return 'N';
    }

    /**
     * Lists the code itself plus every code whose base set contains it, always ending in 'N': 'A'
     * gives A, M, R, W, N. A two-base code is covered only by itself and 'N', and any other input
     * gives just 'N'.
     */
    public static char[] getSubsumingIUBcode(char iubcode) {
        if (iubcode == 'A') return new char[] {'A', 'M', 'R', 'W', 'N'};
        else if (iubcode == 'C') return new char[] {'C', 'M', 'S', 'Y', 'N'};
        else if (iubcode == 'G') return new char[] {'G', 'R', 'S', 'K', 'N'};
        else if (iubcode == 'T') return new char[] {'T', 'W', 'Y', 'K', 'N'};
        else if (iubcode == 'R') return new char[] {'R', 'N'};
        else if (iubcode == 'W') return new char[] {'W', 'N'};
        else if (iubcode == 'S') return new char[] {'S', 'N'};
        else if (iubcode == 'Y') return new char[] {'Y', 'N'};
        else if (iubcode == 'K') return new char[] {'K', 'N'};
        else if (iubcode == 'M') return new char[] {'M', 'N'};
        else return new char[] {'N'};

    }

    /**
     * Splits each line on whitespace and keeps the first token as the motif and the second as its
     * count; lines with fewer than two tokens are skipped, and a non-numeric count throws
     * NumberFormatException.
     */
    public void readMotifList(String fileName) throws IOException {
        String[] temp = GeneUtil.readFileToStringArray(fileName);
        ArrayList tempStrList = new ArrayList();
        TIntArrayList tempIntList = new TIntArrayList();
        String[] tempSplit;
        for (int i = 0; i < temp.length; i++) {
            tempSplit = temp[i].split("\\s+");
            if (tempSplit.length >= 2) {
                tempStrList.add(tempSplit[0]);
                tempIntList.add(Integer.valueOf(tempSplit[1]).intValue());
            }
        }
        motifList = (String[]) tempStrList.toArray(new String[tempStrList.size()]);
        motifCountList = tempIntList.toNativeArray();
    }

    /**
     * Takes only the single line right after each '>' header as that record's sequence; lines that
     * do not follow a header are ignored.
     */
    public void readSeq(String fileName) throws IOException {
        String[] input = GeneUtil.readFileToStringArray(fileName);
        Vector seqVector = new Vector();

        for (int i = 0; i < input.length; i++) {
            if (input[i].startsWith(">")) {
                i++;
                seqVector.addElement(input[i]);
            }
        }
        String[] inputSeqString = (String[]) seqVector.toArray(new String[seqVector.size()]);

        inputSeq = new char[inputSeqString.length][];
        for (int i = 0; i < inputSeqString.length; i++) {
            inputSeq[i] = inputSeqString[i].toCharArray();
        }
    }

}
