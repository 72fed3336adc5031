package motif;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class WeightMatrixMatchTmpCompleteOut {
	/**
	 * Search all gene's upstream sequence using one weight matrix,
	 * on the forward strand and the reverse complement
	 */
	private WeightMatrix[] wmList;		// List of weight matrices
	private AlignedSeq alignedSeq;	
	private static double ZSCORE_THRESHOLD = 3.54;	// zscore cutoff
	private static double PROB_THRESHOLD = 0.0002;	// top 5 sites in fixed site kmer along with singlets
	
	
	public static void main(String[] args) throws IOException {
		
		if (args.length < 2) {
			System.err.println("Usage2: java WeightMatrixMatchTmpCompleteOut weightmatrixFilename gappedAlignedSeqFileName");
			System.exit(1);
		}
		String weightMatrixFileName = args[0];
		String alignedSeqFileName = args[1];
		
		int LEVEL = 4;		// Just 4 species
		WeightMatrixMatchTmpCompleteOut matchTmp = new WeightMatrixMatchTmpCompleteOut();
		matchTmp.wmList = WeightMatrix.readWeightMatrix(weightMatrixFileName);	// weight matrices
		matchTmp.readAlignedSeqFromFile(alignedSeqFileName, LEVEL);		// read in species alignment sequence
		
		//Print out each weight matrix's threshold
		double [] threshold = new double[matchTmp.wmList.length];
		for (int i=0; i < matchTmp.wmList.length; i++) {
			threshold[i] = matchTmp.determineThreshold(matchTmp.wmList[i]);	
			if (matchTmp.wmList[i].getNumCol() > 7) {	// a minimum threshold for long motif
				// For matrices longer than 7 columns the sampled threshold is raised to at least
				// 6.
				threshold[i] = Math.max(threshold[i], 6);
			}
			System.out.println(">"+matchTmp.wmList[i].name+"\t"+ threshold[i]);
			String[] siteList = weightMatrixMatchStat(matchTmp.wmList[i], matchTmp.alignedSeq, threshold[i]);
			for (int k=0; k < siteList.length; k++) System.out.print(siteList[k] + " ");
			System.out.println();
			System.out.println("//\n\n");
		}
		System.exit(0);
	}
	

	//list every matched site with its strand, conservation and scores
	public static String[] weightMatrixMatchStat(WeightMatrix wm, AlignedSeq alignedSeq, double threshold) {
		
		// Each window is scored with the forward matrix first and with this reverse complement
		// only when the forward score misses the threshold.
		WeightMatrix wmReverse = wm.reverseComplement();
		
		int flankLen = 5;
			
		int seqLength = wm.getNumCol();
		int distNum = 0;
		int conservedNum = 0;
		
		NumberFormat NF = NumberFormat.getInstance();
		NF.setMaximumFractionDigits(3);
	
		
		int numGenes = alignedSeq.getNumOfGenes();	
		ArrayList alist = new ArrayList();
		// Four slots are filled, so more than four returned levels would overflow this array
		// during the conservation check.
		double[] logRatio = new double[4];
		
		for (int i=0; i < numGenes; i++) {
			String forwSeq = alignedSeq.alignedSeq[0][i];
			int len = forwSeq.length();
			for (int j=0; j <= len - seqLength; j++) {	
				// Window starts whose reference character code is outside 0..3 are skipped.
				if (forwSeq.charAt(j) >= 4 || forwSeq.charAt(j) < 0)  continue;
				
				String[] alignedWindowSeq = alignedSeq.getAlignedSubsequence(i, j, seqLength, flankLen);
				
				boolean isComplete = true;
				// A window is used only if every returned level has exactly seqLength characters;
				// gapped windows are dropped.
				for (int k=0; k< alignedWindowSeq.length; k++) {
					if (alignedWindowSeq[k].length() != seqLength) {
						isComplete = false;  break;
					}
				}
				if (!isComplete) continue;	//contains one level window sequence with gap
				
				boolean isMatchWm = false;
				boolean isConserved = true;
				boolean isForward = true;
				
				logRatio[0] =  wm.getLogRatio(alignedWindowSeq[0].toCharArray(), true);
				
				if (logRatio[0] >= threshold) {		
					distNum++;
					isMatchWm = true;
					isConserved = true;
					isForward = true;		
					
					for (int k=1; k < alignedWindowSeq.length; k++) {
						logRatio[k] =  wm.getLogRatio(alignedWindowSeq[k].toCharArray(), true);
						if (logRatio[k] < threshold)
							isConserved = false;
					}
					
					if (isConserved)
						conservedNum++;
					
				}
				else {	//try the reverse complement 
					// logRatio[0] is overwritten with the reverse score, so a reverse match
					// reports only reverse-strand scores.
					logRatio[0] =  wmReverse.getLogRatio(alignedWindowSeq[0].toCharArray(), true);
					if (logRatio[0] >= threshold) {		
						distNum++;
						isMatchWm = true;
						isConserved = true;
						isForward = false;
						
						for (int k=1; k < alignedWindowSeq.length; k++) {
							logRatio[k] =  wmReverse.getLogRatio(alignedWindowSeq[k].toCharArray(), true);
							if (logRatio[k] < threshold)
								isConserved = false;
						}
						
						if (isConserved)
							conservedNum++;
						
					}
				}
				
				// isConserved starts true, but only matched windows are reported below, so the
				// flag is meaningful only when isMatchWm is set.
				int isConservedInt = isConserved? 1 : 0;
				int isForwardInt = isForward? 1 : 0;
				
				if (isMatchWm) { 		// return only matched sequence
					// Each row is gene index, window start, strand (1 forward, 0 reverse),
					// conserved flag, then four scores.
					alist.add(new String(""+i+","+j+","+isForwardInt+","+isConservedInt+","+NF.format(logRatio[0])+","+NF.format(logRatio[1])+","+NF.format(logRatio[2])+","+NF.format(logRatio[3])));
				}

			}
			
		}

		return (String[])alist.toArray(new String[alist.size()]);
	}


	// compute neutral conservation probability, by permute the columns of aligned subsequence and compute conservation probability
	public static double computeNeutralConservationProb(WeightMatrix wm, AlignedSeq alignedSeq, double threshold) {
		
		int wmSize = wm.getNumCol();
		int flankLen = 10;
		// numGenes must be positive, since Random.nextInt below throws on a zero bound.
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
		
		
		Random rand = new Random(88);
		for (int i=0; i < permuteNum; i++) {
			int indexGene = rand.nextInt(numGenes);
			int seqLen = alignedSeq.getAlignedSeqLength(0, indexGene);
			
			int limit = seqLen - wmSize;
			// A nonpositive limit is replaced by 1 so nextInt gets a valid bound, fixing position
			// at 0.
			if (limit <= 0) limit = 1;
			int position = rand.nextInt(limit);
			
			String[] alignedWindowSeq = alignedSeq.getAlignedSubsequence(indexGene, position, wmSize, flankLen);
			
			// only the first 4 aligned sequences are used
			boolean isComplete = true;
			// Only the first four levels are checked for completeness and scored.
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
					// Agreement with the reference becomes the consensus base, and a consensus
					// base in a disagreeing position becomes the reference base.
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
			// Incomplete windows are skipped before this, so the rate's denominator counts
			// complete windows only.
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
		// Matrices of up to 7 columns are enumerated over all 4^m k-mers; longer ones are sampled.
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
		
		int count = 1;		//top site is the threshold
			
		Arrays.sort(scoreArray);
		// Subtracting Double.MIN_VALUE keeps the top score matching under ">=".
		double threshold = scoreArray[scoreArray.length - count] - Double.MIN_VALUE;	// match >= this score
		return threshold;
	}
	
	// search by sampling some possible site and score them using weight matrix
	public double determineThresholdBySample(WeightMatrix wm) {		
		int m = wm.getNumCol();
		int numGenes = alignedSeq.getNumOfGenes();
		int count = 5;		//top 5 sites are thresholds
		
		// ceil(5/0.0002) = 25000 samples; the fifth-highest sets the threshold.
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
			// Skipped samples stay 0.0 in scoreArray and are still sorted in.
			if (siteSample.length != m) continue;
			
			scoreArray[i] = wm.getLogRatio(siteSample, true);	
		}
		Arrays.sort(scoreArray);
		double threshold = scoreArray[scoreArray.length - count] - Double.MIN_VALUE;	// match >= this score
		return threshold;
	}
	

	public void readAlignedSeqFromFile(String alignedSeqFileName, int level) throws IOException{
		alignedSeq = new AlignedSeq();
		alignedSeq.readAlignedSeq(alignedSeqFileName, level);
		// This must run before threshold computation, which reads alignedSeq.
		alignedSeq.extractAlignedSeqWithoutGap();
	}	

	
	
}
