/*
 * Reads thresholded weight matrices and a four-species alignment, then for each matrix prints the
 * string array from WeightMatrixMatchTmpCompleteOut.weightMatrixMatchStat, space-separated,
 * followed by a "//" separator. readAlignedSeqFromFile must run before the loop because the loop
 * reads alignedSeq.
 */
package motif;

import java.io.IOException;

/**
   For calculating the conservation statistic (the ratio of conserved sites over matched sites)
 */
public class WeightMatrixMatchGivenThresholdCompleteOut {

  private WeightMatrix[] wmList;
  private AlignedSeq alignedSeq;

  public static void main(String [] args) throws IOException {
    if (args.length < 2) {
      System.err.println("Usage2: java WeightMatrixMatchGivenThresholdCompleteOut weightmatrixFilename gappedAlignedSeqFileName");
      System.exit(1);
    }
    String weightMatrixFileName = args[0];
    String fileName = args[1];

    WeightMatrixMatchGivenThresholdCompleteOut tmpf = new WeightMatrixMatchGivenThresholdCompleteOut();
    tmpf.wmList = WeightMatrix.readProbWeightMatrixGivenThreshold(weightMatrixFileName);
    tmpf.readAlignedSeqFromFile(fileName, 4);

    System.out.println("#Number of genes read: " + tmpf.alignedSeq.getNumOfGenes());
    System.out.println("#Numbef of motif read: " + tmpf.wmList.length);

    for (int i=0; i<tmpf.wmList.length; i++) {
      WeightMatrix wm = tmpf.wmList[i];
      double th = wm.threshold;
      System.out.println(">" + wm.name + "\t" + wm.threshold + "\t" + th);

      // The alignment and threshold passed here come from the file and the matrix's own threshold
      // field.
      String[] summaryString = WeightMatrixMatchTmpCompleteOut.weightMatrixMatchStat(wm, tmpf.alignedSeq, th);
      for (int k=0; k<summaryString.length; k++) {
	System.out.print(summaryString[k] + " ");
      }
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
