package motif;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * WeightMatrixMatch
 * Scores each weight matrix against aligned sequences and reports how many matches in the first sequence
 * are conserved in all orthologs, together with the conservation rate expected by chance.
 *
 * The threshold of a motif is the log-ratio that only a fraction PROB_THRESHOLD of patterns reach,
 * found either by enumerating all k-mers or by sampling positions of the sequences.
 */

public class WeightMatrixMatch {
    private WeightMatrix[] wmList;
    private AlignedSeq alignedSeq;

    private static double ZSCORE_THRESHOLD = 3.54;
    private static double PROB_THRESHOLD = 0.0002;

    //main function
    public static void main(String args[]) throws IOException {
        if(args.length < 2) {
            System.err.println("Usage2: java WeightMatrixMatch weightmatrixFilename gappedAlignedSeqFileName");
            System.exit(1);
        }

        String wmFileName = args[0];
        String alignedSeqFileName = args[1];


        WeightMatrixMatch w = new WeightMatrixMatch();

        //read input file
        w.wmList = WeightMatrix.readWeightMatrix(wmFileName);
        w.readAlignedSeqFromFile(alignedSeqFileName, 4);

        double[] thresholdList = new double[w.wmList.length];

        //go through each motif for processing
        for(int i=0; i<w.wmList.length; i++) {
            thresholdList[i] = w.determineThreshold(w.wmList[i]);
            System.out.println(">" +w.wmList[i].name + "\t" + thresholdList[i]);
            int[] matchNum = weightMatrixMatchStat(w.wmList[i], w.alignedSeq, thresholdList[i]);
            double neutralProb = computeNeutralConservationProb(w.wmList[i], w.alignedSeq, thresholdList[i]);

            // Tail score of seeing matchNum[0] conserved out of matchNum[1] matches when each is
            // conserved with the neutral probability.
            double logPValue = NumericalRecipes.logBinotail(matchNum[0], matchNum[1], neutralProb);

            double conservedProb = (matchNum[1] > 0 ? matchNum[0]/(double)(matchNum[1]) : 0);

            System.out.println(matchNum[0] + "\t" + matchNum[1] + "\t" + conservedProb + "\t" + neutralProb + "\t" + logPValue);

            System.out.println("//\n\n");
        }


        System.exit(0);
    }


    //match the weight matrix with the aligned sequence and determing the number of motifs matched and the conservation status
    public static int[] weightMatrixMatchStat( WeightMatrix wm, AlignedSeq alignedSeq, double threshold) {
        WeightMatrix rwm = wm.reverseComplement();
        int flankLen = 15;
        int matrixSize = wm.getNumCol();
        int matchedMotifNum = 0;
        int conservedMotifNum = 0;

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(3);

        int geneNum = alignedSeq.getNumOfGenes();

        ArrayList outTmp = new ArrayList();

        double[] score = new double[4];
        for(int i=0; i<geneNum; i++) {
            String seq = alignedSeq.alignedSeq[0][i];
            int length = seq.length();

            for(int j=0; j<=length-matrixSize; j++) {
                // Bases are held as codes 0-3, so gaps and other symbols are skipped as motif
                // starts.
                if(seq.charAt(j) < 4 && seq.charAt(j) >= 0) {
                    //here we still do not check whether there is gap in the flanking sequence
                    String[] subSeq = alignedSeq.getAlignedSubsequence(i, j, matrixSize, flankLen);

                    boolean fullMatching = true;
                    boolean forward = true;


                    for(int k=0; k<subSeq.length; k++) {
                        // Any sequence whose subsequence is not exactly matrix length makes the
                        // site count as unmatched.
                        if(subSeq[k].length() != matrixSize) {
                            fullMatching=false;
                            break;
                        }
                    }

                    if(fullMatching) {
                        score[0] = wm.getLogRatio(subSeq[0].toCharArray(), true);
                        if(score[0] >= threshold) {

                            matchedMotifNum++;
                            forward = true;
                            boolean isconserved = true;
                            // A site is conserved only if every ortholog reaches the threshold on
                            // the same strand as the first sequence.
                            for(int k=1; k<subSeq.length; k++) {
                                score[k] = wm.getLogRatio(subSeq[k].toCharArray(), true);
                                if(score[k] < threshold) {
                                    isconserved = false;
                                    break;
                                }
                            }
                            if(isconserved)
                                conservedMotifNum++;
                        } else {
                            // The reverse strand is tried only when the forward strand misses, so
                            // a site is counted once at most.
                            score[0] = rwm.getLogRatio(subSeq[0].toCharArray(), true);
                            if(score[0] >= threshold) {
                                matchedMotifNum++;
                                forward = false;
                                boolean isconserved = true;
                                for(int k=1; k<subSeq.length; k++) {
                                    score[k] = rwm.getLogRatio(subSeq[k].toCharArray(), true);
                                    if(score[k] < threshold) {
                                        isconserved = false;
                                        break;
                                    }
                                }
                                if(isconserved)
                                    conservedMotifNum++;
                            }
                        }
                    }

                }
            }
        }

        // With no matches the rate is 0 rather than a division by zero.
        double prob = matchedMotifNum > 0 ? conservedMotifNum / (double) matchedMotifNum : 0;

        System.out.println("# Motif Search: matched num " + matchedMotifNum + "\t conserved num " + conservedMotifNum + "\t" + prob );

        int res[] = new int[2];
        res[0] = conservedMotifNum; res[1] = matchedMotifNum;

        return res;
    }


    //computer the conservation probability by chance.
    public static double computeNeutralConservationProb(WeightMatrix wm, AlignedSeq alignedSeq, double threshold) {
        int matrixSize = wm.getNumCol();
        int flankLen = 10;
        int geneNum = alignedSeq.getNumOfGenes();

        int conservedNum = 0;
        int matchedNum = 0;

        //here we use random sample for simply speed as the number is big.//
        int sampleNum = 10000;

        //build the highest-scoring pattern; if even it is below the threshold nothing can match
        char[] maxPatten = new char[matrixSize];
        for(int i=0; i<matrixSize; i++) {
            maxPatten[i] = (char)GeneUtil.getIndexMax(wm.weight[i].num);
        }
        double maxPattenScore = wm.getLogRatio(maxPatten, true);
        // If even the best pattern misses the threshold no site can match, so the neutral rate is
        // returned as 0.
        if(maxPattenScore < threshold) // no point to process any more
            return 0;


        String[] subSeq;

        // A fixed seed makes the neutral rate repeat from run to run.
        Random random = new Random(88);
        for(int i=0; i<sampleNum; i++) {
            int index = random.nextInt(geneNum); //index
            int col = alignedSeq.getAlignedSeqLength(0, index) - matrixSize;
            // Keeps the bound passed to nextInt positive when the sequence is no longer than the
            // matrix; position 0 is then the only draw.
            if(col<=0)
                col = 1;
            int pos = random.nextInt(col);
            subSeq = alignedSeq.getAlignedSubsequence(index, pos, matrixSize, flankLen);
            boolean fullMatching = true;
            // The checks and ortholog loop assume exactly four aligned sequences, matching the 4
            // passed when reading.
            for(int k=0; k<4; k++) {
                if(subSeq[k].length() < matrixSize) {
                    fullMatching=false;
                    break;
                }
            }

            if(fullMatching) {
                char[] buf = subSeq[0].toCharArray();
                boolean isconserved = true;

                for(int ii=1; ii<4; ii++) {
                    char[] nseq = subSeq[ii].toCharArray();

                    // Each ortholog base equal to the first sequence becomes the best base, and
                    // each base equal to the best base becomes the first sequence's base, so the
                    // column keeps its agreement with the first sequence but is scored as if the
                    // first sequence held the best pattern.
                    for(int k=0; k<matrixSize; k++) {
                        if(nseq[k] == buf[k])
                            nseq[k] = maxPatten[k];
                        else if (nseq[k] == maxPatten[k])
                            nseq[k] = buf[k];
                    }

                    if(wm.getLogRatio(nseq, true) < threshold) {
                        isconserved = false;
                        break;
                    }
                }

                // Every full-length window counts as a trial, whether or not the first sequence
                // scores above the threshold.
                matchedNum++;
                if(isconserved) {
                    conservedNum++;
                }
            }
        }
        System.out.println("#Neutral conservation rate: " + matchedNum + "\t" + conservedNum + "\t threhold: " + threshold);
        return matchedNum>0 ? conservedNum/(double)matchedNum : 0;
    }

    //TWO different methods to determing the the threshold: through numerate, or through random sample.
    //calculate the threshold value of each PWM by numerating all possible combinatorial.
    public double determineThreshold(WeightMatrix wm) {
        // Up to 7 columns means at most 4^7 = 16384 k-mers, few enough to score all of them; wider
        // matrices are sampled.
        if(wm.getNumCol() <=7) //enumerate through column
            return determineThresholdByNumerate(wm);
        else
            return determineThresholdBySample(wm);
    }

    //determine the threshold by enumerating all possible patterns of the given PWM.
    //the number of combinatorial is 4^number_of_columnn.
    public double determineThresholdByNumerate(WeightMatrix wm) {
        //here we use the enumerate methods to check all possible k-mers.
        char[][] kmerList = GeneUtil.generateKmerArray(wm.getNumCol());
        double[] threList = new double[kmerList.length];

        for(int i=0; i<kmerList.length; i++) {
            threList[i] = wm.getLogRatio(kmerList[i], true);
        }

        // Rounding up keeps k at least 1, so threList.length-k stays within the array.
        int k=(int)Math.ceil(kmerList.length*PROB_THRESHOLD);

        Arrays.sort(threList);

        // Returns the k-th highest score, so at most k patterns reach the threshold; for 4 columns
        // there are 256 k-mers, k = ceil(256*0.0002) = 1, so the threshold is the single best
        // score minus a tiny amount.
        return threList[threList.length-k] - Double.MIN_VALUE;
    }


    //determing the threshold by sampling a number of positions in the genome and draw empirical distribution.
    public double determineThresholdBySample(WeightMatrix wm) {
        int matrixSize = wm.getNumCol();
        int geneNum = alignedSeq.getNumOfGenes();

        int k = 5;
        // With k = 5 this draws ceil(5/0.0002) = 25000 positions, so that about k samples are
        // expected above the cutoff.
        int sampleNum = (int)Math.ceil(k/PROB_THRESHOLD);
        double[] threList = new double[sampleNum];

        Random random = new Random(88);
        for(int i=0; i<sampleNum; i++) {
            int index = random.nextInt(geneNum); //index
            int col = alignedSeq.getAlignedSeqLength(0, index) - matrixSize;
            if(col<=0)
                col = 1;
            int pos = random.nextInt(col);
            String seq = alignedSeq.getUngappedSubSeqFromGappedSeq(0, index, pos, matrixSize);
            char[] buf = seq.toCharArray();
            // Draws shorter than the matrix leave their slot at 0, which sorts below any real high
            // score unless scores are negative.
            if(buf.length == matrixSize) {
            double score = wm.getLogRatio(buf, true);
                threList[i] = score;
            }

        }
        Arrays.sort(threList);

        // The 5th-highest sampled score is taken, so about a fraction PROB_THRESHOLD of sampled
        // positions reach it.
        return threList[threList.length-k]-Double.MIN_VALUE;
    }


    public void readAlignedSeqFromFile(String filename, int gappedOption) throws IOException {
        this.alignedSeq = new AlignedSeq();

        this.alignedSeq.readAlignedSeq(filename, gappedOption);
        this.alignedSeq.extractAlignedSeqWithoutGap();
    }

}
