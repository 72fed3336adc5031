/*
 * Reads a FASTA file into one byte array, converts its bases to numeric codes, then for each
 * weight matrix writes every position whose log2 score reaches that matrix's threshold to the
 * output file. readFastaSeq and then convertDNAseqToNum must run before weightMatrixMatchedPos,
 * which reads codes and writes to OUT, opened by initPrintWriter.
 */
package motif;

import gnu.trove.TByteArrayList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;

/**
   look for binding motifs in the given fasta format sequence 
   using the frequency matrix
 */
public class WeightMatrixMatchSingleSpec {

  private WeightMatrix[] wmList;
  private AlignedSeq alignedSeq;
  private byte[] sequence;
  private PrintWriter OUT;
  private static double LOG2 = Math.log(2.0);

  public static void main(String [] args) throws IOException {
    if (args.length < 3) {
      System.err.println("Usage: java WeightMatrixMatchSingleSpec weightmatrixFilename fastaSeqFileName.Fa outFile");
      System.exit(1);
    }
    String weightMatrixFileName = args[0];
    String fileName = args[1];
    String outFileName = args[2];

    WeightMatrixMatchSingleSpec tmpf = new WeightMatrixMatchSingleSpec();
    tmpf.readFastaSeq(fileName);
    tmpf.convertDNAseqToNum();
    tmpf.wmList = WeightMatrix.readProbWeightMatrixGivenThreshold(weightMatrixFileName);
    
    tmpf.initPrintWriter(outFileName);
    System.err.println("#Numbef of WeightMatrix read: " + tmpf.wmList.length);
    System.err.println("#Filename " + fileName);

    for (int i=0; i<tmpf.wmList.length; i++) {
      WeightMatrix wm = tmpf.wmList[i];
      double th = wm.threshold;
      tmpf.OUT.println(">" + wm.name + "\t" + th);
      tmpf.weightMatrixMatchedPos(wm, tmpf.sequence, th);
      tmpf.OUT.println("\n");
    }

    tmpf.OUT.flush();
    tmpf.OUT.close();
    System.exit(0);
  }

  public void readFastaSeq(String fileName) throws IOException {
    File file = new File(fileName);
    if (!file.exists()) {
      System.err.println("Could not open " + fileName);
      System.exit(1);
    }
    // large initial capacity for the whole sequence
    TByteArrayList tmp = new TByteArrayList(300000000);
    FileReader fr = new FileReader(file);
    BufferedReader br = new BufferedReader(fr);
    String line;
    // skip the fasta header line
    br.readLine();
    while ((line = br.readLine()) != null) {
      // readLine drops line terminators, so the lines are joined into one continuous sequence.
      tmp.add(line.getBytes());
    }
    br.close();
    sequence = tmp.toNativeArray();
  }

  public void weightMatrixMatchedPos(WeightMatrix wm, byte[] seq, double th) {
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(1);

    int elemN = wm.getNumCol();
    int seqLen = seq.length;
    for (int j=0; j<=seqLen - elemN; j++) {
      // Only the first and last bases of the window are tested for a code below 4 before scoring.
      if (seq[j]<4 && seq[j+elemN-1]<4) {
	
	double logLR = wm.getLogRatio(seq, j, true) / LOG2;
	
	if (logLR >= th) {
	  // Hits are written as position,score pairs separated by tabs, all on the current matrix's
	  // line.
	  OUT.print(j + "," + nf.format(logLR) + "\t");
	}
      }
    }
  }

  public void convertDNAseqToNum() {
    for (int i=0; i<sequence.length; i++) {
      // Conversion is in place, so sequence holds codes afterwards instead of letters.
      sequence[i] = GeneUtil.dnaBaseToNumByte((char)sequence[i]);
    }
  }

  public void initPrintWriter(String fileName) throws IOException {
    OUT = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
  }

}
