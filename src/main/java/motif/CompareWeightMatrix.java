/*
 * Matches each weight matrix from a query file against every matrix in a target file and prints
 * the best-scoring target for each query; it also builds random single-k-mer matrices. main loads
 * the queries with readProbWeightMatrix and the targets with readWeightMatrix, sets align position
 * 8 on all of them, then calls compare for each pair.
 */
package motif;

import java.io.IOException;
import java.util.Random;

/**
 * Compare the similarity between two sets of weight matrices
 */
public class CompareWeightMatrix {
  
  private WeightMatrix[] wmArray;
  
  public static void main(String[] args) throws IOException{
    if(args.length < 2) {
      System.err.println("Usage: java CompareWeightMatrix queryFile targetFile");
      System.exit(1);
    }
    String mf1 = args[0];
    String mf2 = args[1];
    WeightMatrix[] wmArray1 = WeightMatrix.readProbWeightMatrix(mf1);
    WeightMatrix[] wmArray2 = WeightMatrix.readWeightMatrix(mf2);
    for(int i = 0; i < wmArray1.length; i++) {
      wmArray1[i].setAlignPos(8);
    }
    for(int i = 0; i < wmArray2.length; i++) {
      wmArray2[i].setAlignPos(8);
    }
    
    // maxScore starts at -1, so a target is chosen only when its similarity exceeds -1.
    // bestAlignRef and alignDir are read from wm1 right after the compare that set the new best,
    // before later compares run.
    for(int i = 0; i < wmArray1.length; i++) {
      double maxScore = -1;
      double bestAlignPos = 0;
      boolean alignDir = true;
      WeightMatrix wm1 = wmArray1[i];
      int bestIndex = -1;
      for(int j = 0; j < wmArray2.length; j++) {
        double similarity = wm1.compare(wmArray2[j]);
        if(similarity > maxScore) {
          maxScore = similarity;
          bestAlignPos = wm1.bestAlignRef;
          alignDir = wm1.alignDir;
          bestIndex = j;
        }
      }
      System.out.println(">" + wm1.name+ '\t' + wm1.getConsensus() + '\t' + 
          wmArray2[bestIndex].name + '\t' + wmArray2[bestIndex].getConsensus() + '\t' + 
          maxScore + '\t' + bestAlignPos + '\t' + alignDir);
    }
  }

  
  // Generate random weight matrices, seed set to 88
  public static WeightMatrix[] generateRandomWeightMatrix(int length) {
    // Always makes 810 matrices, each from a k-mer drawn with the fixed seed, so runs repeat. Each
    // row gets 15 in the k-mer base's column and 0 elsewhere, so k-mer codes must lie in 0 to 3.
    char[][] kmerArray1 = GeneUtil.generateKmerArray(length);
    Random random = new Random(88);
    int numKmers = kmerArray1.length;
    int motifNumber = 810;
    WeightMatrix[] wmArray1 = new WeightMatrix[motifNumber];
    for(int i = 0; i < motifNumber; i++) {
      int[][] wm = new int[length][4];
      char[] kmer = kmerArray1[random.nextInt(numKmers)];
      for(int j = 0; j < kmer.length; j++) {
        for(int k = 0; k < 4; k++) {
          wm[j][k] = 0;
        }
        wm[j][kmer[j]] = 15;
      }
      wmArray1[i] = new WeightMatrix(new Integer(i).toString(), wm);   
    }
    return wmArray1;
  }
}
