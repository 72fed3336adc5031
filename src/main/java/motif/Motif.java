/*
 * Models a DNA motif as a list of sites in a four-sequence alignment, scored by a weight matrix
 * over sequence 0 and by three mutation matrices for the sequence pairs 0–1, 1–2 and 0–3. Sites
 * are loaded from a position file or collected by scanning sequence 0. Their sequences are
 * extracted from the aligned strings and counted into the matrices. getMotifStatForSearch then
 * derives the per-column weights and both score thresholds, and reComputeMatchedSite needs those
 * thresholds to rescan the alignment. merge, changeSite and refineSites shift, widen or trim every
 * site together, and each of them leaves the site sequences to be re-extracted afterwards.
 */
package motif;

import gnu.trove.TIntArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Motif{
	
  public String name;
  /**
   * Raw list of MotifSite objects; merge assumes it is grouped in ascending gene-index order.
   */
  public List motifSiteList;
  public WeightMatrix wMatrix;
  /**
   * Site length in columns; changeSite is the only method here that changes it after construction,
   * and it changes it together with every site.
   */
  public int width;

  /**
   * Built by updateMutationMatrix: muAB compares sequence 0 with 1, muBC sequence 1 with 2, muAD
   * sequence 0 with 3.
   */
  public MutationMatrix muAB;
  public MutationMatrix muBC;
  public MutationMatrix muAD;

  /**
   * Set by getWeightMatrixLikelihoodStat and compared with >= when scanning.
   */
  public double wMatrixThresholdScore;
  /**
   * Set by getMutationLikelihoodStat and compared with a strict > in isConservedOverThreshold and
   * the sampling methods.
   */
  public double mutationThresholdScore;
  public double neutralConservProb;

  /**
   * Per-column weights normalised to sum to 1 by setPositionWeight; every weighted mutation
   * likelihood uses them.
   */
  public double[] positionWeight;
  
  /**
   * Leaves wMatrix null; reverseComplement fills it in.
   */
  public Motif(){
	this.motifSiteList = new ArrayList();
  }
  
  public Motif(String name, int width){
    this.name = name;
    this.motifSiteList = new ArrayList();
    this.width = width;
	this.wMatrix = new WeightMatrix(this.width);
  }

  /**
   * Needs the mutation matrices and positionWeight to exist, so it must follow
   * updateMutationMatrix and setPositionWeight. Column weights are reversed, e.g. [0.5, 0.3, 0.2]
   * becomes [0.2, 0.3, 0.5].
   */
  public Motif reverseComplement(){
	 Motif rc = new Motif();
	 rc.name = this.name;
	 rc.width = this.width;
	 rc.wMatrixThresholdScore = wMatrixThresholdScore;
	 rc.mutationThresholdScore = mutationThresholdScore;
	 rc.neutralConservProb = neutralConservProb;

	 rc.wMatrix = wMatrix.reverseComplement();
	 rc.muAB = muAB.reverseComplement();
	 rc.muBC = muBC.reverseComplement();
	 rc.muAD = muAD.reverseComplement();

    int i;
	 // Assigns the same list object, so the copy and this motif see each other's site changes.
	 rc.motifSiteList = this.motifSiteList;
	 
	 rc.positionWeight = new double[positionWeight.length];
	 for (i = 0; i < positionWeight.length; i++){
		rc.positionWeight[positionWeight.length - 1 - i] = positionWeight[i];
	 }
	 
	 return rc;
  }

  public void addSite(MotifSite site) {
    motifSiteList.add(site);
  }

  public void addSite(int gi, int[] pos, boolean dir) {
    motifSiteList.add(new MotifSite(gi, pos, dir));
  }

  public void addSite(int gi, int pos, boolean dir) {
    motifSiteList.add(new MotifSite(gi, pos, dir));
  }

  public void addSite(int gi, int pos, boolean dir, boolean isFirstSeqConserved){
	 motifSiteList.add(new MotifSite(gi, pos, dir, isFirstSeqConserved));
  }

  public void updateMutationMatrix(){
    this.muAB = computeMutationMatrix(0, 1);
    this.muBC = computeMutationMatrix(1, 2);
    this.muAD = computeMutationMatrix(0, 3);
  }
  
  /**
   * The order matters: setPositionWeight reads muAB, and the mutation statistic reads
   * positionWeight.
   */
  public void getMotifStatForSearch(){
	 updateMutationMatrix();
	 setPositionWeight();
	 getMutationLikelihoodStat();
	 getWeightMatrixLikelihoodStat();	 
  }

  /**
   * Rebuilds the site list from scratch by testing each window of sequence 0 that starts on a base
   * code (0–3). The window takes width ungapped bases from gapped column j and is dropped when
   * fewer remain. The forward matrix is tried first, and the reverse complement only if that
   * fails, so a window yields at most one site. Sites are stored at gapped column j.
   */
  public void reComputeMatchedSite(AlignedSeq align){
	 Motif rcmotif = this.reverseComplement();
	 int matchedNum = 0;
	 int conservedNum = 0;
	 motifSiteList.clear();
	 int numOfGenes = align.getNumOfGenes();
	 char[] buffer;
	 for (int gi = 0; gi < numOfGenes; gi++){
		String s = align.alignedSeq[0][gi];
		int ls = s.length();
		for (int j = 0; j <= ls - this.width; j++){
		  char c = s.charAt(j);
		  // Only the codes 0 to 3 count as bases; gap or unknown codes cannot start a window.
		  if ((c < 4) && (c >= 0)){
			 buffer = align.getUngappedSubSeqFromGappedSeq(0, gi, j, this.width).toCharArray();			 
			 if (buffer.length != this.width) continue;
			 if (getWeightMatrixLogLikelihood(buffer) >= this.wMatrixThresholdScore){
				matchedNum++;
				if (isConservedOverThreshold(align, gi, j, this.width)){
				  conservedNum++;
				  addSite(gi, j, true, true);
				}
				else{
				  addSite(gi, j, true, false);
				}
			 }
			 else if (rcmotif.getWeightMatrixLogLikelihood(buffer) >= this.wMatrixThresholdScore){
				matchedNum++;
				if (rcmotif.isConservedOverThreshold(align, gi, j, this.width)){
				  conservedNum++;
				  addSite(gi, j, false, true);
				}
				else{
				  addSite(gi, j, false, false);
				}
			 }
		  }
		}
	 }
	 System.out.println("# Motif Search: matched num " + matchedNum + "\t conserved num " + conservedNum);
  }

  /**
   * Forward strand only, and the site list is left untouched. A gene index is appended once per
   * matching window, so a gene with two hits appears twice, e.g. [3, 3, 7].
   */
  public int[] motifMatchStat(AlignedSeq align){
	 TIntArrayList matchedGenes = new TIntArrayList();
	 int matchedNum = 0;
	 int conservedNum = 0;
	 int numOfGenes = align.getNumOfGenes();
	 char[] buffer;
	 for (int gi = 0; gi < numOfGenes; gi++){
		String s = align.alignedSeq[0][gi];
		int ls = s.length();
		for (int j = 0; j <= ls - this.width; j++){
		  char c = s.charAt(j);
		  if ((c < 4) && (c >= 0)){
			 buffer = align.getUngappedSubSeqFromGappedSeq(0, gi, j, this.width).toCharArray();			 
			 if (buffer.length != this.width) continue;
			 if (this.getWeightMatrixLogLikelihood(buffer) >= this.wMatrixThresholdScore){
				matchedGenes.add(gi);
				matchedNum++;
				if (this.isConservedOverThreshold(align, gi, j, this.width)){
				  conservedNum++;
				}
			 }
		  }
		}
	 }
	 System.out.println("# Motif Search: matched num " + matchedNum + "\t conserved num " + conservedNum);
	 return matchedGenes.toNativeArray();
  }
  
  /**
   * Prints, for each site, model 1's mean log probability of sequence 0 next to the unweighted
   * muAB likelihood; vec only sets the loop length.
   */
  public void test(MutationModel muModel1, MutationModel muModel2, MutationModel muModel3){
    double[] vec = new double[this.motifSiteList.size()];
	 for (int i = 0; i < vec.length; i++){
		MotifSite site = (MotifSite)this.motifSiteList.get(i);
		double v1 = muModel1.getMeanSumLogProb(site.getSiteSeq(0));
		double v2 = this.muAB.getLogLikelihood(site.getSiteSeq(0), site.getSiteSeq(1));
		System.out.println(v1 + "\t" + v2);
	 }
  }	
  
  /**
   * All four aligned pieces must be at least width long, otherwise the window counts as not
   * conserved whatever its score.
   */
  public boolean isConservedOverThreshold(AlignedSeq align, int gi, int pos, int width){
	 int overlap = 10;
	 String[] aseq = align.getAlignedSubsequence(gi, pos, width, overlap);
	if ((aseq[0].length() >= width) && (aseq[1].length() >= width) && (aseq[2].length() >= width) && (aseq[3].length() >= width)) {
		 if (getMutationLikelihood(aseq[0].toCharArray(), aseq[1].toCharArray(), aseq[2].toCharArray(), aseq[3].toCharArray()) > this.mutationThresholdScore){
			return true;			
		 }
		 else{
			return false;
		 }
	}
	else{
	  return false;
	}
  }

  /**
   * Estimates how often randomly placed windows in the given genes pass the mutation threshold.
   * The requested n draws are split evenly across genes and rounded up, e.g. n=1000 over 3 genes
   * gives 334 each, or 1002 draws. Only windows with all four pieces at full width enter the
   * denominator, and the method returns 0 when none do. The Random is unseeded, so results differ
   * between runs.
   */
  public double computeNeutralConservProb(AlignedSeq align, int n, int[] genes){
	 int overlap = 10;
	 Random random = new Random();
	 int j;
	 int count = 0;
	 int count2 = 0;
	 double l;
	 int gi;
	 int pos;
	 
	 int sn = genes.length;
	 n = (int)Math.ceil(n/(double)sn);
	 if (n < 1) n = 1;
	
	 
	 int len;
	 String[] aseq;
	 for (int k = 0; k < sn; k++){
		for (j = 0; j < n; j++){
		  gi = genes[k];
		  len = align.getAlignedSeqLength(0, gi) - width;		  
		  // When a sequence is no longer than the motif, the window is forced to start at 0,
		  // because nextInt needs a positive bound.
		  if (len <= 0) len = 1;
		  pos = random.nextInt(len);
		  aseq = align.getAlignedSubsequence(gi, pos, width, overlap);
		  if ((aseq[0].length() >= width) && (aseq[1].length() >= width) && (aseq[2].length() >= width) && (aseq[3].length() >= width)) {
			 count2++;
			 l = getMutationLikelihood(aseq[0].toCharArray(), aseq[1].toCharArray(), aseq[2].toCharArray(), aseq[3].toCharArray());
			 if (l > this.mutationThresholdScore){
				count++;
			 }
		  }
		}
	 }
	
	 if (count2 > 0){
		return (double)count / count2;
	 }
	 else{
		return 0;
	 }	 
  }

  /**
   * Same estimate, but n is split across the motif sites. Each draw uses either that site's gene
   * or a uniformly random gene, at a random start. With an empty site list, no draw runs and the
   * result is 0.
   */
  public double computeNeutralConservProb(AlignedSeq align, int n, boolean sampleWithMotifSite){
	 int overlap = 10;
	 Random random = new Random();
	 int j;
	 int count = 0;
	 int count2 = 0;
	 double l;
	 int gi;
	 int pos;
	 
	 int sn = align.getNumOfGenes();
	 int gn = motifSiteList.size();
	 n = (int)Math.ceil(n/(double)gn);
	 if (n < 1) n = 1;
	
	 int len;
	 String[] aseq;
	 for (int k = 0; k < gn; k++){
		for (j = 0; j < n; j++){
	      if (sampleWithMotifSite){
			  gi = ((MotifSite)motifSiteList.get(k)).geneIndex;
			}
	      else{
			 gi = random.nextInt(sn);
		  }
		  len = align.getAlignedSeqLength(0, gi) - width;		  
		  if (len <= 0) len = 1;
		  pos = random.nextInt(len);
		  aseq = align.getAlignedSubsequence(gi, pos, width, overlap);
		  if ((aseq[0].length() >= width) && (aseq[1].length() >= width) && (aseq[2].length() >= width) && (aseq[3].length() >= width)) {
			 count2++;
			 l = getMutationLikelihood(aseq[0].toCharArray(), aseq[1].toCharArray(), aseq[2].toCharArray(), aseq[3].toCharArray());
			 if (l > this.mutationThresholdScore){
				count++;
			 }
		  }
		}
	 }
	
	 if (count2 > 0){
		return (double)count / count2;
	 }
	 else{
		return 0;
	 }	 
  }

  /**
   * Treats each site's summed log probability as Gaussian. The three models add their means and
   * their variances (held in std), and the upper-tail probability beyond mutationThresholdScore is
   * averaged over sites and stored. Models 1 and 3 score sequence 0 and model 2 scores sequence 1,
   * the first sequence of each pair.
   */
  public double computeNeutralConservProb(MutationModel muModel1, MutationModel muModel2, MutationModel muModel3){
	 double[] vec = new double[this.motifSiteList.size()];
	 for (int i = 0; i < vec.length; i++){
		MotifSite site = (MotifSite)this.motifSiteList.get(i);
		double v1 = muModel1.getMeanSumLogProb(site.getSiteSeq(0), muAB, positionWeight);
		double v2 = muModel2.getMeanSumLogProb(site.getSiteSeq(1), muBC, positionWeight);
		double v3 = muModel3.getMeanSumLogProb(site.getSiteSeq(0), muAD, positionWeight);

		double d1 = muModel1.getVarSumLogProb(site.getSiteSeq(0), muAB, positionWeight);
		double d2 = muModel2.getVarSumLogProb(site.getSiteSeq(1), muBC, positionWeight);
		double d3 = muModel3.getVarSumLogProb(site.getSiteSeq(0), muAD, positionWeight);
		
		double mean = v1 + v2 + v3;
		double std = d1 + d2 +  d3;
		vec[i] = NumericalRecipes.gaussiantail((this.mutationThresholdScore - mean)/Math.sqrt(std));
	 }
	 this.neutralConservProb = GeneUtil.mean(vec);
	 return this.neutralConservProb;	 
  }	
  
  /**
   * Starts from the weight matrix's column weights and zeroes columns whose muAB conservation is
   * below 0.8. Only columns outside the final seven entries of GeneUtil.indexSort's order can be
   * zeroed, so with width 10 just three columns are examined. The rest are then rescaled to sum to
   * 1.
   */
  public void setPositionWeight(){
	 this.positionWeight = this.wMatrix.getPositionWeight();
	 int[] si = GeneUtil.indexSort(muAB.conservProb);
	 for (int i = 0; i < si.length - 7; i++){
	   if (muAB.conservProb[si[i]] < 0.8){
		  positionWeight[si[i]] = 0;
		}
	 }
	 double sumr = GeneUtil.sum(positionWeight);
	 for (int i = 0; i < positionWeight.length; i++){
		positionWeight[i] = positionWeight[i]/sumr;
	 }
	 System.out.println("# Position Weight used :");
	 String con = this.getConsensus();
	 for (int i = 0; i < positionWeight.length; i++){
		System.out.println("# " + con.charAt(i) + "\t" + muAB.conservProb[i] + "\t" + positionWeight[i]);
	 }	 
  }
  
  /**
   * Sums the weighted log-likelihoods of the three pairs A–B, B–C and A–D; the argument order must
   * match the sequence roles used to build the matrices.
   */
  public double getMutationLikelihood(char[] A, char[] B, char[] C, char[] D){
	 return muAB.getLogLikelihood(A, B, this.positionWeight) + muBC.getLogLikelihood(B, C, this.positionWeight) + muAD.getLogLikelihood(A, D, this.positionWeight);
  }

  /**
   * Sets the threshold to mean minus half a standard deviation, less 0.01, so sites scoring
   * exactly at that point still pass the strict > test. E.g. m=-2, d=1 gives -2.51. The printed
   * count is how many training sites reach it.
   */
  public void getMutationLikelihoodStat(){
	 double[] vec = new double[this.motifSiteList.size()];
	 for (int i = 0; i < vec.length; i++){
		MotifSite site = (MotifSite)this.motifSiteList.get(i);
		vec[i] = this.muAB.getLogLikelihood(site.getSiteSeq(0), site.getSiteSeq(1), this.positionWeight) +
		  this.muBC.getLogLikelihood(site.getSiteSeq(1), site.getSiteSeq(2), this.positionWeight) +
		  this.muAD.getLogLikelihood(site.getSiteSeq(0), site.getSiteSeq(3), this.positionWeight);
	 }
	 double m = GeneUtil.mean(vec);
	 double d = GeneUtil.std(vec);
	 double k = m - 0.5 * d;
	 k = k - 0.01;
	 this.mutationThresholdScore = k;
	 int c = 0;
	 for (int i = 0; i < vec.length; i++){
		if (vec[i] >= k) c++;
	 }
	 System.out.println("# Mutation stat " + m + "\t" + d + "\t" + k + "\t" + c + "\t" + vec.length);
  }
  
  public double getWeightMatrixLogLikelihood(char[] seq){
	 return this.wMatrix.getLogLikelihood(seq, true);
  }	

  /**
   * Threshold is one standard deviation below the mean site score, e.g. m=8, d=2 gives 6.
   */
  public void getWeightMatrixLikelihoodStat(){
	 double[] vec = new double[this.motifSiteList.size()];
	 for (int i = 0; i < vec.length; i++){
		vec[i] = this.wMatrix.getLogLikelihood(((MotifSite)this.motifSiteList.get(i)).getSiteSeq(0), true);
	 }
	 double m = GeneUtil.mean(vec);
	 double d = GeneUtil.std(vec);
	 double k = m - d;
	 this.wMatrixThresholdScore = k;
	 int c = 0;
	 for (int i = 0; i < vec.length; i++){
		if (vec[i] >= k) c++;
	 }
	 System.out.println("# WeightMatrix stat " + m + "\t" + d + "\t" + k + "\t" + c + "\t" + vec.length);
  }
  
  /**
   * Permanently resets and flattens wMatrix before scoring, so later scores use the changed
   * matrix. Only prints the lowest score among sites within one standard deviation of the mean,
   * less 0.0001, and stores no threshold.
   */
  public void getWeightMatrixLogRatioStatWeightedByNegEntropy(){
	 this.wMatrix.resetProbWithNullPriorProb();
	 this.wMatrix.flatWeightMatrix(0.2);
	 double[] vec = new double[this.motifSiteList.size()];
	 for (int i = 0; i < vec.length; i++){
		vec[i] = this.wMatrix.getLogRatioWeightedByNegEntropy(((MotifSite)this.motifSiteList.get(i)).getSiteSeq(0), true);
	 }
	 double m = GeneUtil.mean(vec);
	 double d = GeneUtil.std(vec);
	 double k = m - d;
	 int c = 0;
	 double dm = GeneUtil.max(vec);
	 // dm starts at the maximum and falls to the smallest qualifying score.
	 for (int i = 0; i < vec.length; i++){
		if (vec[i] >= k) {
		  c++;
		  if (vec[i] < dm){
			 dm = vec[i];
		  }
		}
	 }
	 System.out.println("# WeightMatrix stat " + m + "\t" + d + "\t" + (dm - 0.0001) + "\t" + c + "\t" + vec.length);
  }
  	 
  /**
   * For each column, counts sites where sequence a holds a base, and among those the sites where
   * sequence b has the same code. E.g. with codes [0,1,2] against [0,1,3] and three sites alike,
   * the counts are total [3,3,3] and conserved [3,3,0].
   */
  public MutationMatrix computeMutationMatrix(int a, int b){
	 int[] conservN = new int[this.width];
	 int[] totalN = new int[this.width];
	 for (int j = 0; j < this.width; j++){
		  conservN[j] = 0;
		  totalN[j] = 0;
	 }
	 for (int i = 0; i < motifSiteList.size(); i++){
		char[] seqA = ((MotifSite)motifSiteList.get(i)).getSiteSeq(a);
		char[] seqB = ((MotifSite)motifSiteList.get(i)).getSiteSeq(b);
		for (int j = 0; j < seqA.length; j++){
		  if ((seqA[j] < 0) || (seqA[j] >= 4)) continue;
		  totalN[j]++;
		  if (seqA[j] == seqB[j]) conservN[j]++;
		}
	 }
	 return new MutationMatrix(conservN, totalN);
  }

  public void setUngappedPosition(String[][] alignedSeq){
	 for (int i = 0; i < motifSiteList.size(); i++){
		((MotifSite)motifSiteList.get(i)).setUngappedPosition(alignedSeq);
	 }
  }
  
  public void extractSiteSeq(String[][] alignedSeq){
	 for (int i = 0; i < motifSiteList.size(); i++){
		((MotifSite)motifSiteList.get(i)).extractSiteSeq(alignedSeq, this.width);
	 }
  }

  /**
   * Reads blocks of a header line ">name width" followed by one line of whitespace-separated
   * entries "gene,strand,pos1..posn", with one position per aligned sequence. A strand of "0"
   * means reverse; anything else means forward.
   */
  public static Motif[] readMotifFromPosFile(String peakFile, int n) throws IOException{
	 String[] line = GeneUtil.readFileToStringArray(peakFile);
	 List motifList = new ArrayList();
	 Motif newmotif;
	 String[] buffer;
	 String[] buffer1;
	 int pos;
	 boolean posStrand;
	 int width;
	 int gi;
	 StringBuffer sb;
	 int[] position = new int[n];
	 for (int k = 0; k < line.length; k++){
		  if (line[k].startsWith(">")){
			 buffer = line[k].split("\\s+");
			 sb = new StringBuffer(buffer[0]);
			 sb.deleteCharAt(0);
			 width = Integer.valueOf(buffer[1]);
			 newmotif = new Motif (sb.toString(), width);
			 k++;
			 buffer = line[k].split("\\s+");
			 for (int j = 0; j < buffer.length; j++){
				buffer1 = buffer[j].split(",");  // seq index, strand, positions
				gi = Integer.valueOf(buffer1[0]).intValue();
				posStrand = true;
				if (buffer1[1].equalsIgnoreCase("0")) posStrand = false;
				for (int kk = 0; kk < position.length; kk++){
				  pos = Integer.valueOf(buffer1[2+kk]).intValue();
				  position[kk] = pos;
				}
				newmotif.addSite(gi, position, posStrand);
			 }
			 motifList.add(newmotif);
		  }
	 }
	 Motif[] motifArray = new Motif[motifList.size()];
	 motifArray = (Motif[])motifList.toArray(motifArray);
	 return motifArray;
  }	

  /**
   * Same format without the strand field; every site is read as forward.
   */
  public static Motif[] readMotifFromPosFileWithDefaultNormalDir(String peakFile, int n) throws IOException{
	 String[] line = GeneUtil.readFileToStringArray(peakFile);
	 List motifList = new ArrayList();
	 Motif newmotif;
	 String[] buffer;
	 String[] buffer1;
	 int pos;
	 boolean posStrand;
	 int width;
	 int gi;
	 StringBuffer sb;
	 int[] position = new int[n];
	 for (int k = 0; k < line.length; k++){
		  if (line[k].startsWith(">")){
			 buffer = line[k].split("\\s+");
			 sb = new StringBuffer(buffer[0]);
			 sb.deleteCharAt(0);
			 width = Integer.valueOf(buffer[1]);
			 newmotif = new Motif (sb.toString(), width);
			 k++;
			 buffer = line[k].split("\\s+");
			 for (int j = 0; j < buffer.length; j++){
				buffer1 = buffer[j].split(",");  // seq index, positions
				gi = Integer.valueOf(buffer1[0]).intValue();
				posStrand = true;
				for (int kk = 0; kk < position.length; kk++){
				  pos = Integer.valueOf(buffer1[1+kk]).intValue();
				  position[kk] = pos;
				}
				newmotif.addSite(gi, position, posStrand);
			 }
			 motifList.add(newmotif);
		  }
	 }
	 Motif[] motifArray = new Motif[motifList.size()];
	 motifArray = (Motif[])motifList.toArray(motifArray);
	 return motifArray;
  }	

  public void setAlignPos(){
	 wMatrix.setAlignPos();
  }

  public void setAlignPos(int len){
	 wMatrix.setAlignPos(len);
  }

  /**
   * Rebuilds the matrix from the current sites before setting its alignment reference with length
   * 6.
   */
  public void initCompare(){
	 updateWeightMatrix();
	 int len = 6;
	 setAlignPos(len);
  }

  /**
   * Recreates the matrix if the width has changed, then counts the base codes of sequence 0 column
   * by column; non-base codes are skipped.
   */
  public void updateWeightMatrix(){
	 if (this.wMatrix.weight.length != this.width){
		this.wMatrix = new WeightMatrix(this.width);
	 }
	 int ni = 4;
	 int[][] col = new int[this.width][ni];

	 int i, j, k;
	 for (i = 0; i < this.width; i++){
		for (j = 0; j < ni; j++){
		  col[i][j] = 0;
		}
	 }
	
	 char[] seq;		
	 for (i = 0; i < motifSiteList.size(); i++){
		seq = ((MotifSite)motifSiteList.get(i)).getSiteSeq(0);
		for (k = 0; k < seq.length; k++){
		  if ((seq[k] < 0) || (seq[k] >= 4))continue;
		  col[k][seq[k]]++;
		}
	 }
	
	 for (i = 0; i < this.width; i++){
		wMatrix.setCol(i, col[i]);
	 }
  }

  /**
   * Same counting, restricted to the sites whose list indexes are given.
   */
  public void updateWeightMatrix(TIntArrayList indexList){
	 if (this.wMatrix.weight.length != this.width){
		this.wMatrix = new WeightMatrix(this.width);
	 }
	 int ni = 4;
	 int[][] col = new int[this.width][ni];

	 int i, j, k;
	 for (i = 0; i < this.width; i++){
		for (j = 0; j < ni; j++){
		  col[i][j] = 0;
		}
	 }
	
	 char[] seq;		
	 for (i = 0; i < indexList.size(); i++){
		seq = ((MotifSite)motifSiteList.get(indexList.get(i))).getSiteSeq(0);
		for (k = 0; k < seq.length; k++){
		  if ((seq[k] < 0) || (seq[k] >= 4))continue;
		  col[k][seq[k]]++;
		}
	 }
	
	 for (i = 0; i < this.width; i++){
		wMatrix.setCol(i, col[i]);
	 }
  }

  /**
   * Only acts when there are at least 300 sites. It keeps the 300 indexes at the end of
   * GeneUtil.indexSort's order of scores, then runs ten rounds of rebuilding the matrix from that
   * subset and rescoring every site. Finally it replaces the site list with that subset in the
   * original list order.
   */
  public void iterRefineWeightMatrix(){
	 this.updateWeightMatrix();

	 int maxNum = 300;
	 if (maxNum > this.motifSiteList.size()) return;
	 
	 TIntArrayList cladeToExam = new TIntArrayList();
	 double[] vec = new double[this.motifSiteList.size()];
	 for (int i = 0; i < vec.length; i++){
		vec[i] = this.wMatrix.getLogLikelihood(((MotifSite)this.motifSiteList.get(i)).getSiteSeq(0), true);
	 }
	 int[] index = GeneUtil.indexSort(vec);
	 cladeToExam.clear();
	 for (int li = index.length - 1; (li >= index.length - maxNum) && (li >= 0); li--){
		cladeToExam.add(index[li]);
	 }

	 int cycle = 10;
	 while (cycle-- > 0){
		updateWeightMatrix(cladeToExam);
		for (int i = 0; i < vec.length; i++){
		  vec[i] = this.wMatrix.getLogLikelihood(((MotifSite)this.motifSiteList.get(i)).getSiteSeq(0), true);
		}
		index = GeneUtil.indexSort(vec);
		cladeToExam.clear();
		for (int li = index.length - 1; (li >= index.length - maxNum) && (li >= 0); li--){
		  cladeToExam.add(index[li]);
		}
	 }

	 // Sorting the indexes restores the original list order, which keeps the list grouped by gene.
	 cladeToExam.sort();
	 List newlist = new ArrayList();
	 for (int k = 0; k < cladeToExam.size(); k++){
		newlist.add(this.motifSiteList.get(cladeToExam.get(k)));
	 }
	 this.motifSiteList = newlist;
  }
  
  public double compare(Motif m){
	 return this.wMatrix.compare(m.wMatrix);
  }
  
  /**
   * Sites must be adjusted while this.width still holds the old width, so the width is updated
   * last. Site sequences are not re-extracted here.
   */
  public void changeSite(int c, boolean strand, int newwidth){
	 for (int i = 0; i < this.motifSiteList.size(); i++){
		((MotifSite)this.motifSiteList.get(i)).changeSite(c, strand, this.width, newwidth);
	 }
	 this.width = newwidth;
  }

  public void changeSiteAndUpdateSiteSeq(int c, boolean strand, int newwidth, String[][] alignedSeq){
	 this.changeSite(c, strand, newwidth);
	 this.extractSiteSeq(alignedSeq);
  }
  
  public void merge(Motif m, int shift, boolean sameDir){
	 this.merge(m, shift, sameDir, true);
  }

  /**
   * Mutates m: its sites are moved by -shift and resized to this width before they are inserted. A
   * site with the same gene, start and strand as an existing site is skipped. Any other site goes
   * after the existing sites of its gene and before the first larger gene index, e.g. gene 3 into
   * genes [1,2,2,5] lands before the 5. The cursor nn carries over between sites.
   */
  public void merge(Motif m, int shift, boolean sameDir, boolean useShiftedWidth){
	 int sw = m.width;
	 m.changeSite(-shift, sameDir, this.width);

	 MotifSite[] mms = m.getMotifSiteArray();
	 
	 int nn = 0;
	 for (int k = 0; k < mms.length; k++){
		int gi = mms[k].geneIndex;
		int pos = mms[k].getStartPosition(0);
		boolean dir = mms[k].dir;
		// step back to the first site of this gene, then insert keeping the list ordered by gene index
		while ((nn >= 0) && (nn < this.motifSiteList.size()) && (((MotifSite)motifSiteList.get(nn)).geneIndex == gi)){
		  nn--;
		}
		if (nn < 0) nn = 0;
		while (true){
		  if (nn < this.motifSiteList.size()){
			 if ((((MotifSite)motifSiteList.get(nn)).geneIndex == gi) && (((MotifSite)motifSiteList.get(nn)).getStartPosition(0) == pos) && (((MotifSite)motifSiteList.get(nn)).dir == dir)){
				break;
			 }
			 else if ( ((MotifSite)motifSiteList.get(nn)).geneIndex > gi ){
				this.motifSiteList.add(nn, mms[k]);
				break;
			 }
		    nn++;
		  }
		  else{
			 this.motifSiteList.add(mms[k]);
			 break;
		  }
		}
	 }

	 // sw is m's width before changeSite resized it, used to widen this motif to cover both.
	 if (useShiftedWidth) shiftAndExtendMotif(shift, sw);
  }

  /**
   * Each width change leaves the site sequences stale, so they are re-extracted after every
   * refineSites call and before the matrices are rebuilt.
   */
  public void updateAfterMerge(String[][] alignedSeq, double baseErr){
	 extractSiteSeq(alignedSeq);
	 updateWeightMatrix();
	 refineSites(baseErr);
	 extractSiteSeq(alignedSeq);
	 
	 iterRefineWeightMatrix();
	 refineSites(baseErr);
	 extractSiteSeq(alignedSeq);
	 
	 initCompare();
	 
  }
  
  /**
   * c>0 keeps the start and widens to cover m's sites, e.g. width 8, sw 6, c=4 gives 10. c<=0
   * moves the start left by -c, e.g. c=-3 gives start -3 and width max(11, 6)=11.
   */
  public void shiftAndExtendMotif(int c, int sw){
	 int startChange;
	 int newWidth;
	 if (c > 0){
		startChange = 0;
		newWidth = Math.max(this.width, sw + c);
	 }
	 else{
		startChange = c;
		newWidth = Math.max(this.width - c, sw);
	 }
	 this.changeSite(startChange, true, newWidth);
  }

  /**
   * Trims weak end columns but never below 6, e.g. width 12, trim 2 left and 5 right gives 5,
   * raised to 6.
   */
  public void refineSites(double baseErr){
	 int leftShrink = this.wMatrix.getNumStartPosToErase(baseErr);
	 int rightShrink = this.wMatrix.getNumEndPosToErase(baseErr);
	 int neww = this.width - leftShrink - rightShrink;
	 int widthCutOff = 6;
	 if (neww < widthCutOff) neww = widthCutOff;
	 this.changeSite(leftShrink, true, neww);
  }
  
  public void refineSites(){
	 this.refineSites(0.10);
  }
  
  public String getConsensus(){
	 return wMatrix.getConsensus();
  }

  public MotifSite[] getMotifSiteArray(){
	 MotifSite[] msite = new MotifSite[motifSiteList.size()];
	 msite = (MotifSite[])motifSiteList.toArray(msite);
	 return msite;
  }

  public int getAlignRef(){
	 return this.wMatrix.getAlignRef();
  }

  public boolean getAlignDir(){
	 return this.wMatrix.getAlignDir();
  }
  
  public void printWeightMatrix(){
     wMatrix.print();
  }
  
  public void printSite(){
	System.out.println("Sites for motif: " + this.name + "  with width: " + this.width);
	for (int i = 0; i < motifSiteList.size(); i++){
	  ((MotifSite)motifSiteList.get(i)).print();
	}
  }		

  public void printSiteLocation(){
	 System.out.println(">motif_site " + this.name + "\t" + this.width + "\t" + this.getConsensus());
	for (int i = 0; i < motifSiteList.size(); i++){
	  ((MotifSite)motifSiteList.get(i)).printLocation();
	}
	System.out.println();
  }

  public void printSiteLocationInAlignment(){
	 System.out.println(">motif_site " + this.name + "\t" + this.width + "\t" + this.getConsensus());
	for (int i = 0; i < motifSiteList.size(); i++){
	  ((MotifSite)motifSiteList.get(i)).printLocationInAlignment();
	}
	System.out.println();
  }
  
  /**
   * Prints one row per column, with the consensus letter followed by the three matrices' entries
   * for that column.
   */
  public void printMutationMatrix(){
	 String con = this.getConsensus();
	 for (int i = 0; i < this.width; i++){
		System.out.print(con.charAt(i) + "\t");
		muAB.print(i);
		muBC.print(i);
		muAD.print(i);
		System.out.println();
	 }
  }  
}
