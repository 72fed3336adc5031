/*
 * Reads weight matrices with their thresholds, a four-species aligned sequence set and a list of
 * gene indexes, then for each matrix counts conserved matches per gene on both strands and prints
 * a Z score for how enriched the listed genes are. main drives the flow: getMatchedSites turns the
 * matrix consensus into a regular expression, and consensusAndWeightMatrixMatchStat finds hits in
 * the first species, checks the aligned windows of the other species and rescores every hit with
 * the matrix. wmList, alignedSeq and geneIndexList must all be loaded before main's loop runs.
 */
package motif;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
   Program for calculating the Z score and other measures of a weight matrix motif
 */
public class WeightMatrixMatchGivenThAndGeneList {

  private WeightMatrix[] wmList;
  private AlignedSeq alignedSeq;
  private int[] geneIndexList;
  /**
   * Extra positions passed to getAlignedSubseqWithGapsExcept1st around each hit, so the aligned
   * windows of the other species can reach past the hit's own bounds.
   */
  private static int GRACE_SIZE = 10;

  public static void main(String [] args) throws IOException {
    if (args.length < 3) {
      System.err.println("Usage2: java WeightMatrixMatchGivenThAndGeneList weightmatrixFilename gappedAlignedSeqFileName geneList");
      System.exit(1);
    }
    String weightMatrixFileName = args[0];
    String fileName = args[1];
    String geneListFileName = args[2];

    WeightMatrixMatchGivenThAndGeneList tmpf = new WeightMatrixMatchGivenThAndGeneList();
    tmpf.wmList = WeightMatrix.readProbWeightMatrixGivenThreshold(weightMatrixFileName);
    // The 4 is the species count given to readAlignedSeq; consensusAndWeightMatrixMatchStat sizes
    // matchedSeq from getNumOfSpecies.
    tmpf.readAlignedSeqFromFile(fileName, 4);
    // The values are later used directly as indexes into the per-gene count arrays, so each must
    // lie between 0 and the gene count minus one; a duplicate index is counted twice.
    tmpf.readGeneIndexList(geneListFileName);

    for (int i=0; i<tmpf.wmList.length; i++) {
      WeightMatrix wm = tmpf.wmList[i];
      double th = wm.threshold;
      String consen = wm.getConsensus();
      String revConsen = wm.reverseComplement().getConsensus();

      System.out.println(">" + wm.name + "\t" + th + "\t" + consen + "\t" + revConsen);
      // countSMdir[g] holds the number of conserved matches found in gene g on the direct strand.
      int[] countSMdir = getMatchedSites(wm, th, tmpf.alignedSeq);
      // get match sites of the reverse complement
      int[] countSMrev = getMatchedSites(wm.reverseComplement(), th, tmpf.alignedSeq);

      int countDirGeneN = 0;
      int countRevGeneN = 0;

      for (int g=0; g<tmpf.geneIndexList.length; g++) {
	countDirGeneN += countSMdir[tmpf.geneIndexList[g]];
	countRevGeneN += countSMrev[tmpf.geneIndexList[g]];
      }

      int countD = 0;
      for (int j=0; j<countSMdir.length; j++) {
	countD += countSMdir[j];
      }
      int countR = 0;
      for (int j=0; j<countSMrev.length; j++) {
	countR += countSMrev[j];
      }

      // The count arrays are sized by getNumOfGenes, so this is the number of genes in the
      // alignment.
      int totalGene = countSMdir.length;
      int geneN = tmpf.geneIndexList.length;

      double zd = getZscore(countDirGeneN, countD, geneN, totalGene);
      double zr = getZscore(countRevGeneN, countR, geneN, totalGene);

      double zrd;
      int countTotal, countGeneN;
      // A palindromic consensus makes the reverse-strand scan find the same sites, so adding both
      // strands would count each site twice; only the direct counts are used.
      if (consen.equalsIgnoreCase(revConsen)) { // the consen equal itself's reverse complement
	zrd = zd;
      	countGeneN = countDirGeneN;
	countTotal = countD;
      }
      else { // treat them as two unrelated motifs
	countTotal = countD + countR;
	countGeneN = countDirGeneN + countRevGeneN;
	zrd = getZscore(countGeneN, countTotal, geneN, totalGene);
      }
      System.out.println(countDirGeneN + "\t" + geneN + "\t" +
			 countD + "\t" + totalGene + "\t" + zd);
      System.out.println(countRevGeneN + "\t" + geneN + "\t" + 
			 countR + "\t" + totalGene + "\t" + zr);
      System.out.println(countGeneN + "\t" + geneN + "\t" + 
			 countTotal + "\t" + totalGene + "\t" + zrd);
      System.out.println("\n//\n");
    }
    System.exit(0);
  }

  /**
   * Takes countAll/totalGene as the expected matches per gene and returns (observed -
   * geneN*p)/sqrt(geneN*p). Example: countAll 200 and totalGene 1000 give p 0.2; geneN 50 expects
   * 10; 16 observed gives 6/sqrt(10), about 1.90. Returns 0 when totalGene is 0 or the expected
   * count is not positive.
   */
  public static double getZscore(int countGeneN, int countAll, int geneN, int totalGene) {
    double p = (totalGene > 0) ? (countAll / (double)(totalGene)) : 0.0;
    double zscore = (geneN * p > 0) ? ((countGeneN - geneN * p) / Math.sqrt(geneN * p)) : 0.0;
    return zscore;
  }

  public static int[] getMatchedSites(WeightMatrix wm, double th, AlignedSeq seq) {
    char[] consen = wm.getConsensus().toCharArray();
    double[] scores = new double[wm.weight.length];
    for (int i=0; i<scores.length; i++) {
      scores[i] = wm.weight[i].getScore();
    }
    // The loop sets the columns at the first consen.length-6 positions of indexSorted to N,
    // keeping six letters; a 10-column matrix has 4 masked. Six or fewer columns leave the
    // consensus unmasked.
    int[] indexSorted = GeneUtil.indexSort(scores);
    for (int i=0; i<consen.length-6; i++) { // only high scores are conserved
      consen[indexSorted[i]] = 'N';
    }
    Pattern p = Pattern.compile(Consensus.IUBcodeToRegexpExt(new String(consen)));
    int[] countSM = consensusAndWeightMatrixMatchStat(p, wm, th, seq);
    return countSM;
  }

  /**
   * Element 0 is true when the first sequence scores at least th. Element 1 is true only if, in
   * addition, every other sequence also scores at least th. Scoring uses the entropy-weighted log
   * ratio.
   */
  public static boolean[] 
    testWeightMatrixMatchWeightedByNegEntropy(WeightMatrix wm, String[] seq, double th) { 
    boolean[] predMatch = new boolean[2];
    // the first element indicates whether the match is valid
    // the second element indicates whether the match is conserved
    predMatch[0] = false;
    predMatch[1] = false;
    if (wm.getLogRatioWeightedByNegEntropy(seq[0].toCharArray(), true) >= th) {
      predMatch[0] = true;
      predMatch[1] = true;
      for (int i=1; i<seq.length; i++) {
	if (wm.getLogRatioWeightedByNegEntropy(seq[i].toCharArray(), true) < th) {
	  predMatch[1] = false;
	  break;
	}
      }
    }
    return predMatch;
  }

  public static boolean[] testWeightMatrixMatch(WeightMatrix wm, String[] seq, double th) { 
    boolean[] predMatch = new boolean[2];
    // the first element indicates whether the match is valid
    // the second element indicates whether the match is conserved
    predMatch[0] = false;
    predMatch[1] = false;
    if (wm.getLogRatio(seq[0].toCharArray(), true) >= th) {
      predMatch[0] = true;
      predMatch[1] = true;
      for (int i=1; i<seq.length; i++) {
	if (wm.getLogRatio(seq[i].toCharArray(), true) < th) {
	  predMatch[1] = false;
	  break;
	}
      }
    }
    return predMatch;
  }

  /**
   * For each gene, finds non-overlapping regex hits in the first species and takes the aligned
   * windows of the other species. A hit counts as conserved only if the regex also hits in every
   * window and all species then pass the weighted matrix test. matchedSeq is reused between hits,
   * so seqN must have at most specN-1 entries.
   */
  public static int[] consensusAndWeightMatrixMatchStat(Pattern pat, WeightMatrix wm, double th, AlignedSeq aseq) {
    int graceSize = GRACE_SIZE; 
    int motifN = 0, nMotifN = 0;
    int gappedMotifN = 0;
    int specN = aseq.getNumOfSpecies();
    int geneN = aseq.getNumOfGenes();
    String[] matchedSeq = new String[specN];
    int[] countSM = new int[geneN];
    for (int o=0; o<geneN; o++) { // loop over genes
      countSM[o] = 0;
      Matcher m = pat.matcher(aseq.alignedSeq[0][o]);
      while (m.find()) { // for every matched motif
	int start = m.start();
	int end = m.end();
	matchedSeq[0] = m.group();
	String[] seqN = aseq.getAlignedSubseqWithGapsExcept1st(o, start, end, graceSize);
	boolean consMotif = true; // assume there is a match for each species
	for (int p=0; p<seqN.length; p++) {
	  Matcher m2 = pat.matcher(seqN[p]);
	  // Only the first regex hit in each window is kept and scored.
	  if (m2.find()) {
	    matchedSeq[p+1] = m2.group();
	  }
	  else { // the motif is lost in seqN[p]
	    consMotif = false;
	    break;
	  }
	}
	motifN ++; // false negative for the alignment pattern (complimentary)
	if (consMotif) {
	  gappedMotifN++;
	  for (int k=0; k<matchedSeq.length; k++) {
	    matchedSeq[k] = GeneUtil.eraseNonNumBases(matchedSeq[k]);
	  }
	  // Non-numeric bases were erased just above, so the matrix scores only base codes.
	  boolean[] predMatch = testWeightMatrixMatchWeightedByNegEntropy(wm, matchedSeq, th);
	  if (predMatch[1] == true) {
	    nMotifN++;
	    countSM[o]++;
	  }
	}
      }
    }
    // The fraction of first-species hits that the regex also finds in every species, or 0 when
    // there are no hits.
    double gappedN = (motifN > 0) ? (gappedMotifN / (double)motifN) : 0;
    System.out.println("# Motif Search: matched num " + motifN + "\t consConsrvN " + gappedMotifN + 
		       "\t conserved num " + nMotifN + "\t" + gappedN);
    return countSM;
  }

  public static Pattern getGenericPattern(int elemN) {
    char[] stemp = new char[elemN];
    for (int k=0; k<stemp.length; k++) {
      stemp[k]='N';
    }
    Pattern pat = Pattern.compile(Consensus.IUBcodeToRegexpExt(new String(stemp)));
    return pat;
  }
  
  /**
   * Slides a window of elemN over the first species and fetches the aligned windows, which must
   * all be exactly elemN long. The forward matrix is tried first, and the reverse complement only
   * if the forward score fails. countSM[o] counts sites where every species passes. logLR has four
   * slots, so at most four species fit.
   */
  public static int[] weightMatrixMatchStat(WeightMatrix wm, AlignedSeq aseq, double th) {
    WeightMatrix wmC = wm.reverseComplement();
    int gracePos = 15;
    int elemN = wm.getNumCol();
    
    int motifN = 0, nMotifN = 0;
    int geneN = aseq.getNumOfGenes();
    double[] logLR = new double[4];
    int[] countSM = new int[geneN];
    for (int o=0; o<geneN; o++) { // loop over genes
      countSM[o] = 0;
      String seqStr = aseq.alignedSeq[0][o]; // the first species
      int seqLen = seqStr.length();
      for (int j=0; j<=seqLen - elemN; j++) {
	// Bases are stored as character codes 0 to 3, and only such starts are scored.
	if (seqStr.charAt(j)<4 && seqStr.charAt(j)>=0) {
	  String[] seqN = aseq.getAlignedSubsequence(o, j, elemN, gracePos);
	  boolean validMotif = true;
	  for (int k=0; k<seqN.length; k++) {
	    if (seqN[k].length() != elemN) { 
	      // the motif has to occur in all genomes 
	      validMotif = false;
	      break;
	    }
	  }
	  if (validMotif) {
	    boolean putativeMotif = false;
	    boolean consMotif = true; // assume there is a match for each species

	    logLR[0] = wm.getLogRatio(seqN[0].toCharArray(), true);
	    if (logLR[0] >= th) {
	      putativeMotif = true;
	      motifN++; // false negative for the alignment pattern (complimentary)
	      consMotif = true;
	      boolean direct = true;
	      for (int p=1; p<seqN.length; p++) {
		logLR[p] = wm.getLogRatio(seqN[p].toCharArray(), true);
		if (logLR[p] < th) {
		  consMotif = false;
		  break;
		}
	      }
	      if (consMotif)
		nMotifN++;
	    }
	    else {
	      logLR[0] = wmC.getLogRatio(seqN[0].toCharArray(), true);
	      if (logLR[0] >= th) {
		putativeMotif = true;
		motifN++;
		consMotif = true;
		boolean direct = false;	
		for (int p=1; p<seqN.length; p++) {
		  logLR[p] = wmC.getLogRatio(seqN[p].toCharArray(), true);
		  if (logLR[p] < th) {
		    consMotif = false;
		    break;
		  }	
		}
		if (consMotif)
		  nMotifN++;
	      }
	    }
	    if (putativeMotif && consMotif)
	      countSM[o]++;
	  }	
	}
      }
    }
    double gappedN = (motifN > 0) ? (nMotifN / (double)motifN) : 0;
    System.out.println("# Motif Search: matched num " + motifN  + "\t conserved num " + nMotifN +
		       "\t" + gappedN);
    return countSM;
  }

  public void readAlignedSeqFromFile(String fileName, int specN) throws IOException {
    alignedSeq = new AlignedSeq();
    alignedSeq.readAlignedSeq(fileName, specN);
    alignedSeq.extractAlignedSeqWithoutGap();
  }

  public void readGeneIndexList(String fileName) throws IOException {
    String[] strArr = GeneUtil.readFileToStringArray(fileName);
    geneIndexList = new int[strArr.length];
    for (int i=0; i<strArr.length; i++) {
      // A line that is not an integer, including a blank one, throws NumberFormatException.
      geneIndexList[i] = Integer.valueOf(strArr[i]).intValue();
    }
  }


}
