package motif;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class WeightMatrixMatchTmp {
	/**
	 * Search all gene's upstream sequence using one weight matrix,
	 * Only consider forward strand
	 */
	private WeightMatrix[] wmList;		// List of weight matrices
	private AlignedSeq alignedSeq;	
	private static double ZSCORE_THRESHOLD = 3.54;	// zscore cutoff
	private static double PROB_THRESHOLD = 0.0002;	// top 5 sites in fixed site kmer along with singlets
	
	
	public static void main(String[] args) throws IOException {
		
		if (args.length < 2) {
			System.err.println("Usage2: java WeightMatrixMatchTmp weightmatrixFilename gappedAlignedSeqFileName");
			System.exit(1);
		}
		String weightMatrixFileName = args[0];
		String alignedSeqFileName = args[1];
		
		int LEVEL = 4;		// Just 4 species
		WeightMatrixMatchTmp matchTmp = new WeightMatrixMatchTmp();
		matchTmp.wmList = WeightMatrix.readWeightMatrix(weightMatrixFileName);	// weight matrices
		matchTmp.readAlignedSeqFromFile(alignedSeqFileName, LEVEL);		// read in species alignment sequence
		
		//Print out main results
		double [] threshold = new double[matchTmp.wmList.length];
		for (int i=0; i < matchTmp.wmList.length; i++) {
			threshold[i] = matchTmp.determineThreshold(matchTmp.wmList[i]);		
			// Matrices longer than 7 columns get their threshold from sampling, and here it is
			// raised to at least 6.
			if (matchTmp.wmList[i].getNumCol() > 7) {		// a minimum threshold for longer motif
				threshold[i] = Math.max(threshold[i], 6);
			}
			System.out.println(">"+matchTmp.wmList[i].name+"\t"+ threshold[i]);
			
			int[] result = weightMatrixMatchStat(matchTmp.wmList[i], matchTmp.alignedSeq, threshold[i]);		
			double p = computeNeutralConservationProb(matchTmp.wmList[i], matchTmp.alignedSeq, threshold[i]);
			
			double logPValue = NumericalRecipes.logBinotail(result[0], result[1], p);
			
			double rate = 0.0;
			if (result[1] > 0) rate = (double)result[0]/result[1];
			
			System.out.println(result[0]+"\t"+result[1]+"\t"+rate+"\t"+p+"\t"+logPValue);
			System.out.println("//\n\n");
		}
		System.exit(0);
	}
	

	//count number of observed sites and conserved sites, 
	public static int[] weightMatrixMatchStat(WeightMatrix wm, AlignedSeq alignedSeq, double threshold) {
		
		// Only the forward-strand matrix is scored below; the reverse complement computed here is
		// never kept.
		wm.reverseComplement();		// result unused: only the forward strand is searched
		int flankLen = 2;
		
		int seqLength = wm.getNumCol();
		int matchedNumGenes = 0;
		int conservedNumGenes = 0;
		
		NumberFormat NF = NumberFormat.getInstance();
		NF.setMaximumFractionDigits(3);
		
		int numGenes = alignedSeq.getNumOfGenes();	
		ArrayList alist = new ArrayList();
		
		double[] logRatio = new double[4];
		
		for (int i=0; i < numGenes; i++) {
			String forwSeq = alignedSeq.alignedSeq[0][i];
			int len = forwSeq.length();
			for (int j=0; j <= len - seqLength; j++) {	
				// Window starts whose reference character code is outside 0..3 are skipped, so
				// only positions holding one of the four nucleotide codes are tested.
				if (forwSeq.charAt(j) >= 4 || forwSeq.charAt(j) < 0)  continue;
				
				String[] alignedWindowSeq = alignedSeq.getAlignedSubsequence(i, j, seqLength, flankLen);
				
				boolean isComplete = true;
				for (int k=0; k< alignedWindowSeq.length; k++) {
					// A window counts only if every level returns exactly seqLength characters; a
					// shorter string means a gap, and that start is dropped from both counts.
					if (alignedWindowSeq[k].length() != seqLength) {
						isComplete = false;  break;
					}
				}
				if (!isComplete) continue;	//contains one level window sequence with gap
				
				boolean isMatchWmForward = false;
				boolean isConserved = true;
				boolean isForwardMatch = true;
				
				logRatio[0] =  wm.getLogRatio(alignedWindowSeq[0].toCharArray(), true);
				
				// Conservation is checked only for windows where the reference level already
				// scores at or above the threshold, so conservedNumGenes never exceeds
				// matchedNumGenes.
				if (logRatio[0] >= threshold) {		
					matchedNumGenes++;
					isMatchWmForward = true;
					isConserved = true;
					isForwardMatch = true;		
					
					// Every other level must also reach the threshold; the first one below it ends
					// the check and marks the window unconserved.
					for (int k=1; k < alignedWindowSeq.length; k++) {
						logRatio[k] =  wm.getLogRatio(alignedWindowSeq[k].toCharArray(), true);
						if (logRatio[k] < threshold) {
							isConserved = false;
							break;
						}
					}
					
					if (isConserved)
						conservedNumGenes++;
					
				}

			}
			
		}

		double fraction = 0.;
		if (matchedNumGenes > 0)    fraction = (double)conservedNumGenes/ (double)matchedNumGenes;
		
		System.out.println("# Motif Search: matched num "+matchedNumGenes+"\t conserved num "+conservedNumGenes+"\t"+fraction);	
		
		// Slot 0 holds the conserved count and slot 1 the matched count, the order main passes to
		// logBinotail as successes and trials.
		int[] countArray = new int[2];
		countArray[0] = conservedNumGenes;
		countArray[1] = matchedNumGenes;
		return countArray;
	}


	// compute neutral conservation probability, by permute the columns of aligned subsequence and compute conservation probability
	public static double computeNeutralConservationProb(WeightMatrix wm, AlignedSeq alignedSeq, double threshold) {
		
		int wmSize = wm.getNumCol();
		int flankLen = 10;
		int numGenes = alignedSeq.getNumOfGenes();	
		int conservedNum = 0;
		int totalNum = 0;
		int permuteNum = 1000*10;		
		
		// build the consensus sequence from weight matrix	
		char[] consensusSeq = new char[wmSize];
		for (int i=0; i < wmSize; i++) {
			int maxIndex = GeneUtil.getIndexMax(wm.weight[i].num);
			consensusSeq[i] = (char)maxIndex;
		}
		double consensusScore = wm.getLogRatio(consensusSeq, true);
		
		//if consensus does not pass threshold
		if (consensusScore < threshold)  
			return 0.0;
		
		
		// The fixed seed 88 makes the neutral rate repeatable across runs for the same input.
		Random rand = new Random(88);
		for (int i=0; i < permuteNum; i++) {
			int indexGene = rand.nextInt(numGenes);
			int seqLen = alignedSeq.getAlignedSeqLength(0, indexGene);
			
			int limit = seqLen - wmSize;
			// When the sequence is no longer than the matrix, limit is forced to 1 so nextInt gets
			// a positive bound; position is then always 0.
			if (limit <= 0) limit = 1;
			int position = rand.nextInt(limit);
			
			String[] alignedWindowSeq = alignedSeq.getAlignedSubsequence(indexGene, position, wmSize, flankLen);
			
			// only the first 4 aligned sequences are used
			boolean isComplete = true;
			// Only levels 0..3 are checked and scored; fewer than 4 returned sequences would throw.
			for (int k=0; k < 4; k++) {
				if (alignedWindowSeq[k].length() < wmSize) {
					isComplete = false;  break;
				}
			}
			if (!isComplete) continue;	
			
			char[] obseq = alignedWindowSeq[0].toCharArray();
			boolean isConserved = true;
			for (int k=1; k < 4; k++) {			
				//try permute the orthologous sequence, convert the similar nuc to consensus nuc, dissimilar nuc to ref nuc.
				char[] perseq = alignedWindowSeq[k].toCharArray();
				for (int j=0; j < wmSize; j++) {
					// Positions where the other level agrees with the reference are replaced by
					// the consensus base, and positions holding the consensus base take the
					// reference base; all other positions are left unchanged.
					if (perseq[j] == obseq[j]) { //identical, convert to the consensus nucl
						perseq[j] = consensusSeq[j];
					}
					else if (perseq[j] == consensusSeq[j]) {		//dissimilar to reference nucl, convert to reference nucl
						perseq[j] = obseq[j];
					} 
				}
				
				double logRatio = wm.getLogRatio(perseq, true);
				
				if (logRatio < threshold) {
					isConserved = false;
					break;
				}
			}
			// Only complete windows reach this point, so totalNum can fall below permuteNum and
			// the rate is conserved/complete.
			totalNum++;
			
			if (isConserved)  conservedNum++;
		}
		
		System.out.println("#Neutral conservation rate: "+totalNum+"\t" +conservedNum+"\t threhold: "+threshold);
		double pro = 0;
		if (totalNum > 0)  pro = (double)conservedNum/totalNum;
		
		return pro;
	}
	
	/**
	 *  Determine minimum threshold score for a weight matrix match:
	 *  by enumeration for short matrices, by sampling otherwise
	 */	
	public double determineThreshold(WeightMatrix wm) {
		
		double thresholdScore = 0.;	
		// Enumerating all 4^m k-mers is kept to m <= 7 (at most 16384 sites); longer matrices are
		// sampled instead.
		if (wm.getNumCol() <= 7) {
			thresholdScore = determineThresholdByNumerate(wm);
		}
		else {
			thresholdScore = determineThresholdBySample(wm);
		}
		return thresholdScore;
	}
	
	// search by enumerating all possible site and score them using weight matrix
	public double determineThresholdByNumerate(WeightMatrix wm) {
		int m = wm.getNumCol();
		char [][] site = GeneUtil.generateKmerArray(m);
		double[] scoreArray = new double[site.length];
		for (int i=0; i < site.length; i++)
			scoreArray[i] = wm.getLogRatio(site[i], true);		
		
		// With count 1 the threshold is the single best k-mer score, so only sites scoring at that
		// maximum match.
		int count = 1;		//top site is the threshold
			
		Arrays.sort(scoreArray);
		// Subtracting Double.MIN_VALUE keeps the top score itself a match under the ">=" test used
		// by callers.
		double threshold = scoreArray[scoreArray.length - count] - Double.MIN_VALUE;	// match >= this score
		return threshold;
	}
	
	// search by sampling some possible site and score them using weight matrix
	public double determineThresholdBySample(WeightMatrix wm) {		
		int m = wm.getNumCol();
		int numGenes = alignedSeq.getNumOfGenes();
		int count = 5;		//top 5 sites are thresholds
		
		// With count 5 and PROB_THRESHOLD 0.0002 this is ceil(5/0.0002) = 25000 samples, so the
		// fifth-highest score marks roughly the top 0.02% of sampled sites.
		int sampleSize = (int)Math.ceil(count/PROB_THRESHOLD);
		double[] scoreArray = new double[sampleSize];
		Random ran = new Random(88);
		
		for (int i=0; i < sampleSize; i++) {
			int indexGene = ran.nextInt(numGenes);
			int seqLen = alignedSeq.getAlignedSeqLength(0, indexGene);
			int limit = seqLen - m;
			if (limit <= 0) limit = 1;
			int pos = ran.nextInt(limit);
			
			// get corresponding alignment for sampling
			char[] siteSample = (alignedSeq.getUngappedSubSeqFromGappedSeq(0, indexGene, pos, m)).toCharArray();
			// A skipped sample leaves its slot at 0.0, which still takes part in the sort; it can
			// reach the threshold only if fewer than five real scores exceed zero.
			if (siteSample.length != m) continue;
			
			scoreArray[i] = wm.getLogRatio(siteSample, true);	
		}
		Arrays.sort(scoreArray);
		// scoreArray[length - 5] is the fifth-highest score; with 25000 samples that is index
		// 24995.
		double threshold = scoreArray[scoreArray.length - count] - Double.MIN_VALUE;	// match >= this score
		return threshold;
	}
	

	public void readAlignedSeqFromFile(String alignedSeqFileName, int level) throws IOException{
		alignedSeq = new AlignedSeq();
		alignedSeq.readAlignedSeq(alignedSeqFileName, level);
		// Thresholds and matching read alignedSeq, so this must run before determineThreshold or
		// the stat methods.
		alignedSeq.extractAlignedSeqWithoutGap();
	}	

	
	
}
