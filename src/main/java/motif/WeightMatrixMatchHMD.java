/*
 * For each weight matrix, scans the human sequence of each aligned record. A position is kept when
 * its log2 score reaches the threshold and the best score near that position in mouse or in dog
 * also reaches it. Kept sites go to the output file, one tab-separated block per matrix.
 * initPrintWriter must open OUT before any write, and main flushes and closes it at the end.
 */
package motif;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
   Count number of matches in human-mouse and human-dog comparison
 */
public class WeightMatrixMatchHMD {

  private WeightMatrix[] wmList;
  private AlignedMammalSequence[] alignedSeq;
  private PrintWriter OUT;
  /**
   * Scores are divided by this to express them in log2 units, the units the thresholds are
   * compared in.
   */
  private static double LOG2 = Math.log(2.0);

  public static void main(String [] args) throws IOException {
    if (args.length < 3) {
      System.err.println("Usage: java WeightMatrixMatchHMD weightmatrixFilename alignedSeqFileName outFile");
      System.exit(1);
    }
    String weightMatrixFileName = args[0];
    String fileName = args[1];
    String outFileName = args[2];

    WeightMatrixMatchHMD tmpf = new WeightMatrixMatchHMD();
    tmpf.readAlignedSeqFromFile(fileName);
    tmpf.wmList = WeightMatrix.readProbWeightMatrixGivenThreshold(weightMatrixFileName);
    
    tmpf.initPrintWriter(outFileName);
    tmpf.OUT.println("#Number of aligned sequences read: " + tmpf.alignedSeq.length);
    tmpf.OUT.println("#Numbef of motif read: " + tmpf.wmList.length);
    tmpf.OUT.println("#Filename " + fileName);

    for (int i=0; i<tmpf.wmList.length; i++) {
      WeightMatrix wm = tmpf.wmList[i];
      tmpf.OUT.println(">" + wm.name + "\t" + wm.threshold);
      String[] output = tmpf.weightMatrixMatchHMD(wm, wm.threshold);
      for (int k=0; k<output.length; k++) 
	tmpf.OUT.print(output[k] + "\t");
      tmpf.OUT.println("\n");
    }
    tmpf.OUT.flush();
    tmpf.OUT.close();
    System.exit(0);
  }

  public String[] weightMatrixMatchHMD(WeightMatrix wm, double th) {
    int gracePos = 5;
    int elemN = wm.getNumCol();

    int specN = alignedSeq.length;
    
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(1);

    ArrayList outList = new ArrayList();

    double[] logLR = new double[3];
    for (int o=0; o<specN; o++) { // loop over sequences
      String seqStr = alignedSeq[o].human;
      int seqLen = seqStr.length();
      for (int j=0; j<=seqLen - elemN; j++) {
	// Unlike the other scans, this accepts character codes 0 to 4 as a start.
	if (seqStr.charAt(j)<=4 && seqStr.charAt(j)>=0) {

	  logLR[0] = wm.getLogRatioWithGap(seqStr, j, true) / LOG2;

	  // check if it's a putative predicted motif (log2 LR)
	  if (logLR[0] < th) {
	    continue;
	  }
	  // look for the best-scoring predicted motif near this position in mouse
	  // and in dog
	  int startf = (j - gracePos >= 0) ? (j - gracePos) : 0;
	  int endf = (j + gracePos <= seqLen - elemN) ? (j + gracePos) : (seqLen - elemN);

	  // this species does not have any aligning sequences, i.e. too far apart
	  logLR[1] = -88.0;
	  if (alignedSeq[o].mouse != null) {
	    for (int k=startf; k<=endf; k++) {
	      double logLRk = wm.getLogRatioWithGap(alignedSeq[o].mouse, k, true) / LOG2;
	      if (logLRk > logLR[1])
		logLR[1] = logLRk;
	    }
	  }
	  logLR[2] = -88.0;
	  if (alignedSeq[o].dog != null) {
	    for (int k=startf; k<=endf; k++) {
	      double logLRk = wm.getLogRatioWithGap(alignedSeq[o].dog, k, true) / LOG2;
	      if (logLRk > logLR[2])
		logLR[2] = logLRk;
	    }
	  }
	  
	  // keep the site if it passes the threshold in mouse or in dog
	  if (logLR[1] < th && logLR[2] < th)
	    continue;
	  
	  // Each record is the sequence index, human position and three scores with at most one
	  // decimal.
	  outList.add(new String(o + "," + j + "," + 
				 nf.format(logLR[0]) + "," + nf.format(logLR[1]) + "," + nf.format(logLR[2])));
	}
      }
    }
    String[] output = (String[]) outList.toArray(new String[outList.size()]);
    return output;
  }

  public void readAlignedSeqFromFile(String fileName) throws IOException {
    alignedSeq = AlignedMammalSequence.readAlignedSequence(fileName);
  }

  public void initPrintWriter(String fileName) throws IOException {
    OUT = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
  }

}
