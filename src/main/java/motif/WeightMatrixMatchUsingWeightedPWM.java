/*
 * Scans multi-species aligned sequences for sites that match position weight matrices, and reports
 * how often a site found in the first species is conserved in every other species. main reads the
 * matrices and a four-species alignment, then runs the entropy-weighted scan once per matrix. Each
 * scan method walks the first species of every gene, finds candidate sites there, and tests the
 * aligned blocks of the other species with the same matrix or pattern. Each scan prints a summary
 * line and returns a per-gene count of sites that pass in all species. The alignment must be
 * loaded through readAlignedSeqFromFile before a scan can use the alignedSeq field.
 */
package motif;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one run's matrices and alignment; all statistics methods are static and take these as
 * arguments, so the instance only carries state for main.
 */
public class WeightMatrixMatchUsingWeightedPWM {

  /**
   * Filled by main from the matrix file; each entry carries its own name and threshold.
   */
  private WeightMatrix[] wmList;
  /**
   * Replaced on every call to readAlignedSeqFromFile.
   */
  private AlignedSeq alignedSeq;

  // grace size to be added to the ends when extracting contiguous gapless seq
  private static int GRACE_SIZE = 10;


  /**
   * Takes the weight-matrix file and the gapped alignment file; with fewer than two arguments it
   * prints usage and exits with status 1.
   */
  public static void main(String[] args) throws IOException {

    if (args.length < 2) {
      System.err.println("Usage2: java WeightMatrixMatchUsingWeightedPWM weightmatrixFilename gappedAlignedSeqFileName");
      System.exit(1);
    }

    String weightMatrixFilename = args[0];
    String alignedSeqFilename   = args[1];

    WeightMatrixMatchUsingWeightedPWM pwm = new WeightMatrixMatchUsingWeightedPWM();

    pwm.wmList = WeightMatrix.readProbWeightMatrixGivenThreshold(weightMatrixFilename);

    // Four species are assumed, which also matches the four-slot score buffer in the scan methods.
    pwm.readAlignedSeqFromFile(alignedSeqFilename, 4);

    for (int i = 0; i < pwm.wmList.length; i++) {
        WeightMatrix matrix = pwm.wmList[i];
        double threshold = matrix.threshold;
        String consensus      = matrix.getConsensus();
        String revcomConsensus = matrix.reverseComplement().getConsensus();
        // Header line per matrix is tab-separated: name, threshold, forward consensus and
        // reverse-complement consensus; the scan's site list and summary follow, then a separator.
        System.out.println(">" + matrix.name + "\t" + threshold + "\t" + consensus + "\t" + revcomConsensus);
        weightMatrixWeightedByEntropyMatchStat(matrix, threshold, pwm.alignedSeq);
        System.out.println("\n//\n");
    }

    System.exit(0);

}


  /**
   * Compares an observed count Nx with the count expected from the background conservation rate h
   * = Nh/Nall over N trials; for Nx=14, Nh=20, N=50, Nall=100, h=0.2, expected 10, and z =
   * 4/sqrt(10) ≈ 1.26. Returns 0 when Nall is 0 or N*h is not positive, which avoids a division by
   * zero.
   */
  public static double getZscore(int Nx, int Nh, int N, int Nall) {
    double h = (Nall > 0) ? (double) Nh / Nall : 0.0d;
    return  ( N * h > 0.0d) ? ( (double) Nx - N * h ) / Math.sqrt(N * h) : 0.0d;
  }



  /**
   * Builds a degenerate consensus pattern from the matrix and hands it to the pattern-plus-matrix
   * scan.
   */
  public static int[] getMatchedSites(WeightMatrix matrix, double threshold, AlignedSeq alignedSeq) {
      // get consensus
      char[] consTemp = matrix.getConsensus().toCharArray();
      // get order
      double[] score = new double[matrix.weight.length];
      for (int i = 0; i < score.length; i++) {
          score[i] = matrix.weight[i].getScore();
      }
      // Positions are ranked by GeneUtil.indexSort over the per-column scores; only that ordering
      // decides which columns are masked below.
      int[] order = GeneUtil.indexSort(score);
      int minLetterNum = 6; // takes top 6 letters
      // Masks the first (length - 6) positions in the sorted order with N, leaving six specific
      // letters; a 10-column consensus gets order[0..3] set to N, and a consensus of six or fewer
      // letters is left unchanged.
      for (int i = 0; i < consTemp.length - minLetterNum; i++) {
            consTemp[order[i]] = 'N';
          }
      Pattern p = Pattern.compile(Consensus.IUBcodeToRegexpExt(new String(consTemp)));
      System.out.println(new String(consTemp) + "\t" + p.pattern());
      return consensusAndWeightMatrixMatchStat(p, matrix, threshold, alignedSeq);
  }



    /**
     * status[0] is true when the first sequence scores at or above the threshold; status[1] is
     * true only when the first and every later sequence do so. If the first fails, both stay false
     * and the others are not scored; scoring stops at the first later sequence below the
     * threshold.
     */
    public static boolean[] testWeightMatrixMatchWeightedByNegEntropy(WeightMatrix weightMatrix, String[] subseq, double threshold) {
    boolean isMatched1st    = false;
    boolean isAllConserved = false;
    boolean[] status       = new boolean[2];
    if (weightMatrix.getLogRatioWeightedByNegEntropy(subseq[0].toCharArray(), true) >= threshold) {
      isMatched1st = true;
      isAllConserved = true;
      for (int i = 1; i < subseq.length; i++) {
        if (weightMatrix.getLogRatioWeightedByNegEntropy(subseq[i].toCharArray(), true) < threshold) {
          isAllConserved = false;
          break;
        }

      }
    }
    status[0] = isMatched1st;
    status[1] = isAllConserved;
    return status;
  }

  /**
   * Same two-flag result as the entropy-weighted test, but scored with the plain log ratio.
   */
  public static boolean[] testWeightMatrixMatch(WeightMatrix weightMatrix, String[] subseq, double threshold) {
    boolean isMatched1st    = false;
    boolean isAllConserved = false;
    boolean[] status       = new boolean[2];
    if (weightMatrix.getLogRatio(subseq[0].toCharArray(), true) >= threshold) {
      isMatched1st = true;
      isAllConserved = true;
      for (int i = 1; i < subseq.length; i++) {
        if (weightMatrix.getLogRatio(subseq[i].toCharArray(), true) < threshold) {
          isAllConserved = false;
          break;
        }

      }
    }
    status[0] = isMatched1st;
    status[1] = isAllConserved;
    return status;
  }


  /**
   * Prints one "gene,pos,strand,conserved" entry per first-species hit, then a summary of hits
   * (Nall), fully conserved hits (Nh) and their ratio.
   */
  public static int[] weightMatrixWeightedByEntropyMatchStat(WeightMatrix weightMatrix1st, double threshold, AlignedSeq alignedSeq) {

    // try gracefully and if the returned blocks are short, assume no sufficient COD found.
    int GRACE = GRACE_SIZE;

    WeightMatrix weightMatrix2nd  = weightMatrix1st.reverseComplement();
    int widthWeightMatrix             = weightMatrix1st.getNumCol();
    int Nall = 0, Nh = 0;
    int numberOfGenes    = alignedSeq.getNumOfGenes();
    // One score slot per species, so the alignment may hold at most four species.
    double[] weightMatch  = new double[4];

    int[] numberMatched = new int[numberOfGenes];


    for (int gene = 0; gene < numberOfGenes; gene++) {
        numberMatched[gene] = 0;
        String allignSeq = alignedSeq.alignedSeq[0][gene]; // firstSpecie
        int len = allignSeq.length();
        // ---------------------------------------------------------------------- //
        // extracts contiguous gapless blocks at every position of the first species
        // ---------------------------------------------------------------------- //
        for (int posLeft = 0; posLeft <= len - widthWeightMatrix; posLeft++) {
            // Bases are compared as small character codes, so only positions whose first-species
            // code is 0 to 3 start a candidate site.
            if (allignSeq.charAt(posLeft) >= 4 || allignSeq.charAt(posLeft) < 0) {
                    continue; // uninterested Region!
            }

            boolean isFullLength = true;
            // get contiguous aligned, but gap-removed seqs across all species
            String[] subalignSeq = alignedSeq.getAlignedSubsequence(gene, posLeft, widthWeightMatrix, GRACE);
            for (int species = 0; species < subalignSeq.length; species++) {
              // If any species' gap-free block differs from the matrix width, the position is
              // dropped and adds to neither Nall nor Nh.
              if (subalignSeq[species].length() != widthWeightMatrix) {
                isFullLength = false;
                break;
              }
            }

            if (isFullLength) {
              boolean isAllConserved = false;
              boolean isMatched1st   = false;
              boolean isForward = true;
              // first to check the first species
              weightMatch[0] = weightMatrix1st.getLogRatioWeightedByNegEntropy(subalignSeq[0].toCharArray(), true);
              if (weightMatch[0] >= threshold) {
                  ++Nall;
                  isMatched1st = true;
                  isAllConserved = true;
                  for (int i = 1; i < subalignSeq.length; i++) {
                    weightMatch[i] = weightMatrix1st.getLogRatioWeightedByNegEntropy(subalignSeq[i].toCharArray(), true);
                    if (weightMatch[i] < threshold) {
                      isAllConserved = false;
                      break;
                    }
                  }
                  if (isAllConserved) ++Nh;
              } else {
                  // The reverse-complement matrix is tried only after the forward one fails, so
                  // each position is counted at most once in Nall, and the forward strand wins
                  // when both would pass.
                  weightMatch[0] = weightMatrix2nd.getLogRatioWeightedByNegEntropy(subalignSeq[0].toCharArray(), true);
                  if (weightMatch[0] >= threshold) {
                      ++Nall;
                      isMatched1st = true;
                      isAllConserved = true;
                      // false marks a reverse-complement match; this becomes posOrNegFlag in the
                      // output.
                      isForward = false;
                      for (int i = 1; i < subalignSeq.length; i++) {
                        weightMatch[i] = weightMatrix2nd.getLogRatioWeightedByNegEntropy(subalignSeq[i].toCharArray(), true);
                        if (weightMatch[i] < threshold) {
                           isAllConserved = false;
                           break;
                        }
                      }
                      if (isAllConserved) ++Nh;
                  }
              }
              // consFlag is 1 only when every species passes on the same strand that matched the
              // first species.
              int consFlag = (isAllConserved) ? 1 : 0;
              int posOrNegFlag = (isForward) ? 1 : 0;
              if (isMatched1st && isAllConserved) {
                ++numberMatched[gene];
              }
              if (isMatched1st) // only print motifs matched in the first species
                System.out.print(gene + "," + posLeft + ","  + posOrNegFlag + "," + consFlag + "\t");
            }
        }
    }
    System.out.println();
    // Example: 8 first-species hits of which 2 are conserved give ph = 0.25; with no hits ph is 0
    // instead of NaN.
    double ph    = (Nall > 0) ? (double) Nh / Nall : 0.0d;
    System.out.println("# Motif Search: matched num " + Nall + "\t conserved num " + Nh + "\t" + ph);
    return numberMatched;
  }

  /**
   * Uses the regex as a fast filter and the entropy-weighted matrix as the final test, forward
   * strand only. Nall counts pattern hits in the first species; consNh counts hits that the
   * pattern also finds in every other species; Nh counts those that also pass the matrix threshold
   * in all species.
   */
  public static int[] consensusAndWeightMatrixMatchStat(Pattern pattern, WeightMatrix weightMatrix1st, double threshold, AlignedSeq alignedSeq) {

    // try gracefully and if the returned blocks are short, assume no sufficient COD found.
    int GRACE = GRACE_SIZE;

    int Nall = 0, Nh = 0, consNh = 0;
    int numberOfGenes    = alignedSeq.getNumOfGenes();
    // Slot 0 holds the first-species hit and slots 1 and up hold the other species, so the helper
    // below must return at most numOfSpecies - 1 blocks.
    String[]    subseq  = new String[alignedSeq.getNumOfSpecies()];

    int[] numberMatched = new int[numberOfGenes];


    for (int gene = 0; gene < numberOfGenes; gene++) {
        numberMatched[gene] = 0;
        // ---------------------------------------------------------------------- //
        // find pattern matches in the first species and check the aligned
        // subsequences of the other species
        // ---------------------------------------------------------------------- //
        Matcher matcher = pattern.matcher(alignedSeq.alignedSeq[0][gene]);
        // Matcher.find resumes after the previous match, so overlapping pattern hits within one
        // gene are not reported.
        while (matcher.find()) {
            int begin = matcher.start();
            int end = matcher.end(); // exclusive!
            subseq[0] = matcher.group();

            String[] subalignSeq = alignedSeq.getAlignedSubseqWithGapsExcept1st(gene, begin, end, GRACE);

            boolean isAllConserved = true;

            // A species whose block contains no pattern match ends the check; subseq is only read
            // when every species matched, so slots left over from an earlier hit are never scored.
            for (int i = 0; i < subalignSeq.length; i++) {
                    Matcher m = pattern.matcher(subalignSeq[i]);
                    if (! m.find()) {
                          isAllConserved = false;
                          break;
                        }
                   subseq[i+1] = m.group();
            }

            ++Nall; // the first one

            if (isAllConserved) {
                ++consNh;
                // Now, check all sites by weight matrix!
                for (int i = 0; i < subseq.length; i++) {
                    // Characters that are not numeric bases are stripped before scoring, so the
                    // matrix sees only base codes.
                    subseq[i] = GeneUtil.eraseNonNumBases(subseq[i]);
                }
                if (testWeightMatrixMatchWeightedByNegEntropy(weightMatrix1st, subseq, threshold)[1]) {
                  ++Nh;
                  ++numberMatched[gene];
                }
           }
        }
    }
    // The ratio printed here is consNh / Nall, the pattern-level conservation rate, not the
    // matrix-confirmed Nh / Nall.
    double ph    = (Nall > 0) ? (double) consNh / Nall : 0.0d;
    System.out.println("# Motif Search: matched num " + Nall + "\t consConsrvN " + consNh + "\t conserved num " + Nh + "\t" + ph);
    return numberMatched;
  }


  /**
   * An all-N consensus of the given length is converted through the same IUB-to-regex mapping used
   * for masked consensuses.
   */
  public static Pattern getGenericPattern(int length) {
      // get consensus
      char[] consTemp = new char[length];
      for (int i = 0; i < consTemp.length; i++) {
            consTemp[i] = 'N';
          }
      Pattern p = Pattern.compile(Consensus.IUBcodeToRegexpExt(new String(consTemp)));
      return p;
  }




  /**
   * Same strand and conservation logic as the entropy-weighted scan, but scored with plain log
   * ratios, with a grace of 15 instead of GRACE_SIZE, and with no per-site output. Note the
   * argument order: alignment before threshold.
   */
  public static int[] weightMatrixMatchStat(WeightMatrix weightMatrix1st, AlignedSeq alignedSeq, double threshold) {

    // try gracefully and if the returned blocks are short, assume no sufficient COD found.
    int GRACE = 15;

    WeightMatrix weightMatrix2nd  = weightMatrix1st.reverseComplement();
    int widthWeightMatrix             = weightMatrix1st.getNumCol();
    int Nall = 0, Nh = 0;
    int numberOfGenes    = alignedSeq.getNumOfGenes();
    double[] weightMatch  = new double[4];

    int[] numberMatched = new int[numberOfGenes];

    for (int gene = 0; gene < numberOfGenes; gene++) {
        numberMatched[gene] = 0;
        String allignSeq = alignedSeq.alignedSeq[0][gene]; // firstSpecie
        int len = allignSeq.length();
        // ---------------------------------------------------------------------- //
        // extracts contiguous gapless blocks at every position of the first species
        // ---------------------------------------------------------------------- //
        for (int posLeft = 0; posLeft <= len - widthWeightMatrix; posLeft++) {
            if (allignSeq.charAt(posLeft) >= 4 || allignSeq.charAt(posLeft) < 0) {
                    continue; // uninterested Region!
            }

            boolean isFullLength = true;
            // get contiguous aligned, but gap-removed seqs across all species
            String[] subalignSeq = alignedSeq.getAlignedSubsequence(gene, posLeft, widthWeightMatrix, GRACE);
            for (int species = 0; species < subalignSeq.length; species++) {
                if (subalignSeq[species].length() != widthWeightMatrix) {
                    isFullLength = false;
                    break;
                }
            }

            if (isFullLength) {
              boolean isAllConserved = false;
              boolean isMatched1st   = false;
              boolean isForward = true;
              // first to check the first species
              weightMatch[0] = weightMatrix1st.getLogRatio(subalignSeq[0].toCharArray(), true);
              if (weightMatch[0] >= threshold) {
                  ++Nall;
                  isMatched1st = true;
                  isAllConserved = true;
                  for (int i = 1; i < subalignSeq.length; i++) {
                    weightMatch[i] = weightMatrix1st.getLogRatio(subalignSeq[i].toCharArray(), true);
                    if (weightMatch[i] < threshold) {
                      isAllConserved = false;
                      break;
                    }
                  }
                  if (isAllConserved) ++Nh;
              } else {
                  weightMatch[0] = weightMatrix2nd.getLogRatio(subalignSeq[0].toCharArray(), true);
                  if (weightMatch[0] >= threshold) {
                      ++Nall;
                      isMatched1st = true;
                      isAllConserved = true;
                      // Only marks the strand here; unlike the entropy-weighted scan, no per-site
                      // line is printed.
                      isForward = false;
                      for (int i = 1; i < subalignSeq.length; i++) {
                        weightMatch[i] = weightMatrix2nd.getLogRatio(subalignSeq[i].toCharArray(), true);
                        if (weightMatch[i] < threshold) {
                           isAllConserved = false;
                           break;
                        }
                      }
                      if (isAllConserved) ++Nh;
                  }
              }
              if (isMatched1st && isAllConserved) {
                ++numberMatched[gene];
              }

            }
        }
    }
    double ph    = (Nall > 0) ? (double) Nh / Nall : 0.0d;
    System.out.println("# Motif Search: matched num " + Nall + "\t conserved num " + Nh + "\t" + ph);
    return numberMatched;
  }


  /**
   * Gap-free sequences are extracted right after reading, because the scans rely on them for their
   * aligned blocks.
   */
  public void readAlignedSeqFromFile(String filename, int numOfSpecies) throws IOException {
    alignedSeq = new AlignedSeq();
    alignedSeq.readAlignedSeq(filename, numOfSpecies);
    alignedSeq.extractAlignedSeqWithoutGap();
  }

} // class
