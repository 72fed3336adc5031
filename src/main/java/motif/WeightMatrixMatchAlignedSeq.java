/*
 * Scans the human row of each mammalian alignment block for weight-matrix hits and reports which
 * other species also have a hit nearby. Species sets map to bit masks over specList, and
 * setBranchLength loads a total branch length for each mask into shared static tables, so it must
 * run before any matching that calls getBranchLength. main then reads the blocks and matrices and
 * opens the output writer. For each matrix it calls weightMatrixMatchMammals with that matrix's
 * own threshold and writes the result strings on one tab-separated line under a header. Blocks and
 * hits whose species set falls short of minTotalBranchLength are dropped.
 */
package motif;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * WeightMatrixMatchAlignedSeq
 * Used to detect motifs (represented as weight matrices) in aligned mammalian sequences.
 *
 * Only matches with score above certain log-ratio will be output
 *
 * This file reads the aligned sequence from 10 mammalian species and look for motif matches.
 *
 * A match is only reported when the total branch length of the species sharing it reaches the given minimum.
 */


public class WeightMatrixMatchAlignedSeq {
    private WeightMatrix[] wmList;
    /**
     * One entry per alignment block; the array index is the block number written at the start of
     * each result string.
     */
    private AlignedMammalSequence[] alignedSeq;
    private PrintWriter OUT;

    private static double LOG2 = Math.log(2);
    private static String specList[] = new String[] {"human", "mouse", "rat", "rabbit", "cow", "dog","armadillo","elephant","tenrec","monodelphis"};
    /**
     * Indexed by species bit mask, giving 2^10 = 1024 slots for the ten species; any set not
     * listed in the branch file keeps length 0.
     */
    private static double[] branchLengthList;
    /**
     * Maps a species name to its bit position, which is its index in specList.
     */
    private static HashMap specToIndex;

    /**
     * Minimum total branch length that a block's aligned species must reach, and then the species
     * sharing a hit; main sets it from the fifth command-line argument.
     */
    private double minTotalBranchLength;


    public static void setBranchLength(String filename) throws IOException
    {
        // The name map is built only once, but the length table is reallocated on every call, so
        // lengths loaded earlier are discarded.
        if(specToIndex==null) {
            specToIndex = new HashMap();
            for(int i=0; i<specList.length; i++) {
                specToIndex.put(specList[i] , new Integer(i));
            }
        }

        branchLengthList = new double[ (int)Math.pow(2, specList.length)];

        String[] lines = GeneUtil.readFileToStringArray(filename);
        for(int i=0; i<lines.length; i++) {
            // Each line needs at least three whitespace-separated fields: the second is a
            // comma-separated species list and the third is its branch length; the first field is
            // not read.
            String[] buf = lines[i].split("\\s+");
            String[] specName = buf[1].split(",");
            branchLengthList[getBranchIndex(specName)] = Double.valueOf(buf[2]).doubleValue();
        }
    }

    //each species set is indexed by a bit mask over specList
    public static int getBranchIndex(String[] specName) {
        // Sums 2^position for each name, e.g. {"human","rat"} gives 2^0 + 2^2 = 5. Every name must
        // appear in specList.
        int index = 0;
        for(int i=0; i<specName.length; i++) {
            index += (int)Math.pow(2, ( (Integer)specToIndex.get(specName[i]) ).intValue());
        }
        return index;
    }

    public static double getBranchLength(String[] specName) {
        return branchLengthList[getBranchIndex(specName)];
    }

    //main function
    public static void main(String args[]) throws IOException {
        if(args.length < 5) {

            System.err.println("Usage: java WeightMatrixMatchAlignedSeq weightmatrixFilename alignedSeqFileName outFile specBranchFile minTotalBranchLen");
            System.exit(1);
        }

        String wmFileName = args[0];
        String alignedSeqFileName = args[1];
        String outFileName = args[2];
        String specBranchFile = args[3];
        double minTotalBranchLen = Double.valueOf(args[4]).doubleValue();

        WeightMatrixMatchAlignedSeq w = new WeightMatrixMatchAlignedSeq();

        // Must come before matching, since getBranchLength reads the tables filled here.
        setBranchLength(specBranchFile);
        w.minTotalBranchLength = minTotalBranchLen;

        //read alignedSequence
        w.readAlignedSeqFromFile(alignedSeqFileName);
        // Each matrix is read together with its own threshold, which is passed unchanged to the
        // matcher below.
        w.wmList = WeightMatrix.readProbWeightMatrixGivenThreshold( wmFileName);
        w.initPrintWriter(outFileName);

        w.OUT.println("#Number of aligned sequences read: " + w.alignedSeq.length);
        w.OUT.println("#Numbef of motif read: " + w.wmList.length);
        w.OUT.println("#Filename " + alignedSeqFileName);


        //go through each motif for processing
        for(int i=0; i<w.wmList.length; i++) {
            WeightMatrix wm = w.wmList[i];
            w.OUT.println(">" +wm.name + "\t" + wm.threshold);

            String[] resList = w.weightMatrixMatchMammals(wm, wm.threshold);

            //write result to a file.
            for(int j=0; j<resList.length; j++) {
                w.OUT.print(resList[j] + "\t");
            }

            // Printing a newline with println ends the result line and leaves a blank line after
            // it.
            w.OUT.println("\n");
        }
        w.OUT.flush();
        w.OUT.close();

        System.exit(0);
    } //main


    //find the wmatrix matches in alignedSeq. Only return matches with score above "threshold".
    public String[] weightMatrixMatchMammals(WeightMatrix wm,  double threshold) {
        // Other species are searched up to five positions either side of the human hit, so a hit
        // shifted by a few columns in their rows still counts.
        int flankLen = 5;
        int matrixSize = wm.getNumCol();
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);

        ArrayList resList = new ArrayList();

        double[] score = new double[3]; //score[0] holds the human score
        ArrayList specName = new ArrayList(10);
        ArrayList resStr = new ArrayList(10);

        for (int i = 0; i < alignedSeq.length; i++) {
            // The whole block is skipped when all of its aligned species together fall short of
            // the minimum branch length.
            if(getBranchLength( alignedSeq[i].getAlignedSpec() ) < this.minTotalBranchLength)
                continue;
            
            String seq = alignedSeq[i].human;
            int length = seq.length();

            for (int j = 0; j <= length - matrixSize; j++) {
                // Characters are compared as numbers: only positions whose code lies in 0..4 are
                // scored.
                if (seq.charAt(j) <= 4 && seq.charAt(j) >= 0) {

                    // The human score at j, in log base 2, must reach the threshold before any
                    // other species is examined.
                    score[0] = wm.getLogRatioWithGapLog2(seq, j, true);
                    if(score[0] < threshold)
                        continue;

                    // The window is clamped to [0, length-matrixSize] of the human row; e.g. j=2,
                    // length=100, matrixSize=10 gives seqStart=0 and seqEnd=7.
                    int seqStart = ( j-flankLen < 0? 0 : j-flankLen);
                    int seqEnd = (j+flankLen > length-matrixSize ? length-matrixSize : j+flankLen);

                    // Both lists are reused for every hit and are cleared here; human is always
                    // the first member of the species set.
                    specName.clear();
                    specName.add("human");
                    resStr.clear();
                    resStr.add( nf.format(score[0]) );

                    //go through each aligned species individually to find the maximum log-ratio within current window.
                    //if the score is above the threhold, then the alignment will be printed.
                    double tmpScore = 0;

                    // Each present species contributes its best score over the window. If that
                    // score reaches the threshold, the species is added with a one-letter tag: R
                    // rat, M mouse, B rabbit, C cow, D dog, A armadillo, E elephant, T tenrec, O
                    // monodelphis.
                    if(alignedSeq[i].rat!=null) {// rat
                        tmpScore=wm.getMaxLogRatioWithGapLog2(alignedSeq[i].rat, seqStart, seqEnd, true);
                        if(tmpScore >= threshold) {
                            specName.add("rat");
                            resStr.add("R" + nf.format(tmpScore));
                        }
                    }

                   if(alignedSeq[i].mouse!=null) {// mouse
                        tmpScore=wm.getMaxLogRatioWithGapLog2(alignedSeq[i].mouse, seqStart, seqEnd, true);
                        if(tmpScore >= threshold) {
                            specName.add("mouse");
                            resStr.add("M" + nf.format(tmpScore));
                        }
                   }

                    if(alignedSeq[i].rabbit!=null) {// rabbit
                        tmpScore=wm.getMaxLogRatioWithGapLog2(alignedSeq[i].rabbit, seqStart, seqEnd, true);
                        if(tmpScore >= threshold) {
                            specName.add("rabbit");
                            resStr.add("B" + nf.format(tmpScore));
                        }
                    }

                    if(alignedSeq[i].cow!=null) {// cow
                        tmpScore=wm.getMaxLogRatioWithGapLog2(alignedSeq[i].cow, seqStart, seqEnd, true);
                        if(tmpScore >= threshold) {
                            specName.add("cow");
                            resStr.add("C" + nf.format(tmpScore));
                        }
                    }

                    if(alignedSeq[i].dog!=null) {// dog
                        tmpScore=wm.getMaxLogRatioWithGapLog2(alignedSeq[i].dog, seqStart, seqEnd, true);
                        if(tmpScore >= threshold) {
                            specName.add("dog");
                            resStr.add("D" + nf.format(tmpScore));
                        }
                    }

                    if(alignedSeq[i].armadillo!=null) {// armadillo
                        tmpScore=wm.getMaxLogRatioWithGapLog2(alignedSeq[i].armadillo, seqStart, seqEnd, true);
                        if(tmpScore >= threshold) {
                            specName.add("armadillo");
                            resStr.add("A" + nf.format(tmpScore));
                        }
                    }

                    if(alignedSeq[i].elephant!=null) {// elephant
                        tmpScore=wm.getMaxLogRatioWithGapLog2(alignedSeq[i].elephant, seqStart, seqEnd, true);
                        if(tmpScore >= threshold) {
                            specName.add("elephant");
                            resStr.add("E" + nf.format(tmpScore));
                        }
                    }

                    if(alignedSeq[i].tenrec!=null) {// tenrec
                        tmpScore=wm.getMaxLogRatioWithGapLog2(alignedSeq[i].tenrec, seqStart, seqEnd, true);
                        if(tmpScore >= threshold) {
                            specName.add("tenrec");
                            resStr.add("T" + nf.format(tmpScore));
                        }
                    }

                    if(alignedSeq[i].monodelphis!=null) {// monodelphis
                        tmpScore=wm.getMaxLogRatioWithGapLog2(alignedSeq[i].monodelphis, seqStart, seqEnd, true);
                        if(tmpScore >= threshold) {
                            specName.add("monodelphis");
                            resStr.add("O" + nf.format(tmpScore));
                        }
                    }


                    // A hit is kept only when the species sharing it reach the minimum total
                    // branch length; e.g. human plus mouse looks up mask 3.
                    if(getBranchLength( (String[])specName.toArray(new String[specName.size()]) ) < this.minTotalBranchLength)
                        continue;

                    // Each result has the form block,position,humanScore followed by each tagged
                    // species score, e.g. 12,40,8.3,M7.9,D9.1.
                    StringBuffer tmp = new StringBuffer(100);
                    tmp.append(i + "," + j);
                    for(int k=0; k<resStr.size(); k++) {
                        tmp.append(",");
                        tmp.append((String)resStr.get(k));
                    }
                    resList.add(tmp.toString());

                }
            }
        }

        return (String[]) resList.toArray(new String[resList.size()]);

    } //weightMatrixMatch for mammaian








    //find the wmatrix matches in alignedSeq. Only return matches with score above "threshold".
    public String[] weightMatrixMatchHMD( WeightMatrix wm,  double threshold) {
        // Covers only human, mouse and dog. Unlike weightMatrixMatchMammals, it applies no
        // branch-length filter and always writes both the mouse and dog scores.
        int flankLen = 5;
        int matrixSize = wm.getNumCol();
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);

        ArrayList outTmp = new ArrayList();

        double[] score = new double[3]; //here we only print three species: human, mouse and dog

        for (int i = 0; i < alignedSeq.length; i++) {
            String seq = alignedSeq[i].human;
            int length = seq.length();

            for (int j = 0; j <= length - matrixSize; j++) {
                if (seq.charAt(j) <= 4 && seq.charAt(j) >= 0) {

                    // The score from getLogRatioWithGap is divided by LOG2 to express it in base
                    // 2, the same units as the threshold check.
                    score[0] = wm.getLogRatioWithGap(seq, j, true)/LOG2;
                    if(score[0] < threshold)
                        continue;

                    int seqStart = ( j-flankLen < 0? 0 : j-flankLen);
                    int seqEnd = (j+flankLen > length-matrixSize ? length-matrixSize : j+flankLen);

                    //go through each aligned species individually to find the maximum log-ratio within current window.
                    //if the score is above the threhold, then the alignment will be printed.

                    score[1] = -88;
                    // score[1] starts at -88, so a missing mouse row leaves a value below any
                    // threshold above -88. Otherwise it takes the maximum over every window start.
                    if(alignedSeq[i].mouse!=null) {// mouse
                        for(int k =seqStart; k<=seqEnd; k++) {
                            double tmp = wm.getLogRatioWithGap(alignedSeq[i].mouse, k, true)/LOG2;
                            if(tmp > score[1])
                                score[1] = tmp;
                        }
                    }

                    score[2] = -88;
                    if(alignedSeq[i].dog!=null) {// dog
                        for(int k =seqStart; k<=seqEnd; k++) {
                            double tmp = wm.getLogRatioWithGap(alignedSeq[i].dog, k, true)/LOG2;
                            if(tmp > score[2])
                                score[2] = tmp;
                        }
                    }

                    // The hit is reported when mouse or dog reaches the threshold; both scores are
                    // written either way.
                    if(!(score[1] < threshold) || !(score[2] < threshold)) {
                    outTmp.add(new String( i + "," + j + "," +
                                nf.format(score[0]) + ","
                                + nf.format(score[1]) + ","
                                + nf.format(score[2])));
                    }
                }
            }
        }

        return (String[]) outTmp.toArray(new String[outTmp.size()]);
    } //weightMatrixMatchHMD



    /**
     * Replaces any blocks read earlier; the order of this array defines the block numbers in the
     * results.
     */
    public void readAlignedSeqFromFile(String filename) throws IOException {
        this.alignedSeq = AlignedMammalSequence.readAlignedSequence(filename);
    }



    /**
     * Must be called before OUT is used. FileWriter overwrites an existing file, and output is
     * buffered until flush or close.
     */
    public void initPrintWriter(String outFile) throws IOException {
        OUT = new PrintWriter (new BufferedWriter (new FileWriter (outFile)));
    }

}
