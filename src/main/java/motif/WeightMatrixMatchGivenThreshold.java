/*
 * For each weight matrix read with its threshold, counts sites in the four-species alignment
 * through WeightMatrixMatchTmp.weightMatrixMatchStat. It also gets a neutral conservation
 * probability and prints the counts, their ratio, that probability and a log binomial tail value.
 * Each matrix's block ends with "//".
 */
package motif;

import java.io.IOException;

/**
   For calculating the conservation statistic (the ratio of conserved sites over matched sites)
 */
public class WeightMatrixMatchGivenThreshold {

  private WeightMatrix[] wmList;
  private AlignedSeq alignedSeq;

  public static void main(String [] args) throws IOException {
    if (args.length < 2) {
      System.err.println("Usage2: java WeightMatrixMatchGivenThreshold weightmatrixFilename gappedAlignedSeqFileName");
      System.exit(1);
    }
    String weightMatrixFileName = args[0];
    String fileName = args[1];

    WeightMatrixMatchGivenThreshold tmpf = new WeightMatrixMatchGivenThreshold();
    tmpf.wmList = WeightMatrix.readProbWeightMatrixGivenThreshold(weightMatrixFileName);
    tmpf.readAlignedSeqFromFile(fileName, 4);

    System.out.println("#Number of genes read: " + tmpf.alignedSeq.getNumOfGenes());
    System.out.println("#Numbef of motif read: " + tmpf.wmList.length);

    for (int i=0; i<tmpf.wmList.length; i++) {
      WeightMatrix wm = tmpf.wmList[i];
      double th = wm.threshold;
      System.out.println(">" + wm.name + "\t" + wm.threshold + "\t" + th);

      int[] motifStat = WeightMatrixMatchTmp.weightMatrixMatchStat(wm, tmpf.alignedSeq, th);
      double dist = WeightMatrixMatch.computeNeutralConservationProb(wm, tmpf.alignedSeq, th);
      double pval = NumericalRecipes.logBinotail(motifStat[0], motifStat[1], dist);
      // Ratio of motifStat[0] over motifStat[1]; 30 over 120 gives 0.25, and 0 when motifStat[1]
      // is 0.
      double cons_rate = (motifStat[1] > 0) ? (motifStat[0] / (double) (motifStat[1])) : (0.0);
      System.out.println(motifStat[0] + "\t" + motifStat[1] + "\t" + cons_rate + "\t" + dist + "\t" + pval);
      System.out.println("\n//\n");
    }
    System.exit(0);
  }

  public void readAlignedSeqFromFile(String fileName, int specN) throws IOException {
    alignedSeq = new AlignedSeq();
    alignedSeq.readAlignedSeq(fileName, specN);
    alignedSeq.extractAlignedSeqWithoutGap();
  }


}
