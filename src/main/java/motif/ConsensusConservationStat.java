package motif;

import gnu.trove.TIntArrayList;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsensusConservationStat {
	private AlignedSeq alignedSeq;
	
	private static int GRACE_SIZE = 10; 
	
	// A fixed seed makes the generated IUB codes reproducible; one generator serves all calls.
	private static Random randGenerator = new Random(66L);
	
	/**
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		if(args.length < 3){
			System.err.println("Usage: java ConsensusConservationStat " +
					"consensusListFilename gappedAlignedSeqFileName outFile (graceSize/10)");
			System.exit(1);
		}
		String consensusListFilename = args[0];
		String gappedAlignedSeqFileName = args[1];
		String outFile = args[2];
		PrintWriter out = new PrintWriter(new FileWriter(outFile));
		ConsensusConservationStat stat = new ConsensusConservationStat();
		if(args.length >= 4){
			GRACE_SIZE = Integer.valueOf(args[3]);
		}
		stat.readAlignedSeqFromFile(gappedAlignedSeqFileName, 4);
		int[] ratioArr = new int[2];
		String[] consensusList = GeneUtil.readFileToStringArray(
				consensusListFilename);
		for(int i=0; i<consensusList.length; i++){
			String consensus = consensusList[i];
			String regexp = Consensus.IUBcodeToRegexpExt(consensus);
			Pattern pat = Pattern.compile(regexp);
			int[] geneWMatchIndices = 
				ConsensusConservationStat.consensusMatchStat(pat, stat.alignedSeq, ratioArr);
			double randomProb = 
				ConsensusConservationStat.computeNeutralConservationProb(consensus, stat.alignedSeq, geneWMatchIndices);
			double logPval = 
			 NumericalRecipes.logBinotail(ratioArr[0], ratioArr[1], randomProb);
			out.println(consensus + "\t" + ratioArr[0] + "\t" + ratioArr[1] + "\t" + 
					randomProb + "\t" + logPval);
		}
		out.close();
		System.exit(0);
	}
	
	// Return gene indices matching the pattern
	public static int[] consensusMatchStat(Pattern pat, 
			AlignedSeq alignedSeq, int[] resArr){
		TIntArrayList geneIndexList = new TIntArrayList();
		int graceDist = ConsensusConservationStat.GRACE_SIZE;
		int totalCount = 0;
		int conservedCount = 0;
		int geneSize = alignedSeq.getNumOfGenes();
		for(int i=0; i<geneSize; i++){
			boolean isMatchFound = false;
			Matcher mat = pat.matcher(alignedSeq.alignedSeq[0/*ALIGNED_SEQ_INDEX*/][i]);
			while(mat.find()){
				// <geneIndex, start, end>, 0-based
				String[] alignedSubseq = alignedSeq.getAlignedSubseqWithGapsExcept1st(
						i, mat.start(), mat.end(), graceDist);
				boolean isAllConserved = true; 
				for(int j=0; j<alignedSubseq.length; j++){
					Matcher aMat = pat.matcher(alignedSubseq[j]);
					if(!aMat.find()){
						isAllConserved = false;
						break;
					}
				}
				totalCount++;
				if(isAllConserved){
					conservedCount++;
				}
				isMatchFound = true;
			}
			if(isMatchFound){
				geneIndexList.add(i);
			}
		}
		// To return values
		resArr[0] = conservedCount;
		resArr[1] = totalCount;
		return geneIndexList.toNativeArray();
	}
	
	public static Pattern getGenericPattern(int motifWidth){
		char[] iubCode = new char[motifWidth];
		for(int i=0; i<iubCode.length; i++){
			iubCode[i] = 'N';
		}
		return Pattern.compile(Consensus.IUBcodeToRegexpExt(new String(iubCode)));
	}
	
	
	/* Based on the source consensus sequence, Generate an IUB code sequence that 
	 * matches the destination sequence. 
	 * The probability of a random matching sequence in the destination genome
	 * with the same length as the source sequence is computed based on it. 
	*/
	public static Pattern generateCompatiblePattern(String srcConsensusSeq, String destSeq){
		if(srcConsensusSeq.length() != destSeq.length()){
			return null;
		}
		char[] destIUBcode = new char[srcConsensusSeq.length()];
		for(int i=0; i<destIUBcode.length; i++){
			char destBase = destSeq.charAt(i);
			if(destBase=='A' || destBase=='C' ||
			   destBase=='G' || destBase=='T' ||
			   destBase=='a' || destBase=='c' ||
			   destBase=='g' || destBase=='t'){
				destIUBcode[i] = GeneUtil.numCharToDNAbase(srcConsensusSeq.charAt(i));
			}
			else if(destBase=='N' || destBase=='n'){
				destIUBcode[i] = 'N';
			}
			else{
				// Degenerate code: pick one of the mapped codes at random
				char[] degArr = Consensus.getIUBDoubleDegCodeMap(srcConsensusSeq.charAt(i));
				destIUBcode[i] = degArr[randGenerator.nextInt(degArr.length)];
			} 
		}
		return Pattern.compile(Consensus.IUBcodeToRegexpExt(new String(destIUBcode)));
	}	
	
	/**
	 * Strategy: randomly fetch sequences from the aligned genome sequences 
	 * and count how often a compatible pattern is conserved in all
	 * aligned counterparts.
	 * @param consensusStr
	 * @param alignedSeq
	 * @param matchedGeneIndexArr to accelerate, we can use matchedGeneIndexArr 
	 * to randomly fetch sequences from it.
	 */
	public static double computeNeutralConservationProb(String consensusStr, 
						AlignedSeq alignedSeq, int[] matchedGeneIndexArr){
		int consensusWidth = consensusStr.length();
		Pattern genericPattern = getGenericPattern(consensusWidth);
		int graceDist = ConsensusConservationStat.GRACE_SIZE;
		int geneSize = alignedSeq.getNumOfGenes();
		int totalCount = 0;
		int neutralCount = 0;
		int samplingCount = 10000;
		int randSeed = 88;
		Random rand = new Random(randSeed);
		int matchedGeneSize = matchedGeneIndexArr.length;
		for(int i=0; i<samplingCount; i++){
			int geneIndex = -1;
			if(matchedGeneSize < 1){
				// No matched genes: randomly fetch any gene
				geneIndex = rand.nextInt(geneSize);
			}
			else{
				geneIndex = matchedGeneIndexArr[rand.nextInt(matchedGeneSize)];
			}
			String wgappedSeq = alignedSeq.alignedSeq[0/*ALIGNED_SEQ_INDEX*/][geneIndex];
			int randMatchSearchStartPos = wgappedSeq.length()-consensusWidth;
			if(randMatchSearchStartPos<=0){
				randMatchSearchStartPos = 1;
			} 
			int randStartPos = rand.nextInt(randMatchSearchStartPos);
			Matcher mat = genericPattern.matcher(wgappedSeq);
			if(mat.find(randStartPos)){
				String neutralStr = GeneUtil.eraseNonNumBases(
				mat.group());
				Pattern compatiblePat = 
					generateCompatiblePattern(neutralStr, consensusStr);
				if(compatiblePat != null){
					String[] alignedSubseq = alignedSeq.getAlignedSubseqWithGapsExcept1st(
							geneIndex, mat.start(), mat.end(), graceDist);
					boolean isAllConserved = true; 
					for(int j=0; j<alignedSubseq.length; j++){
						Matcher aMat = compatiblePat.matcher(alignedSubseq[j]);
						if(!aMat.find()){
							isAllConserved = false;
							break;
						}
					}
					totalCount++;
					if(isAllConserved){
						neutralCount++;
					}
				}
			}
		}
		// totalCount>0 -- In case of division by 0.
		return totalCount>0 ? ((double)neutralCount/totalCount) : 0;
	}	
	
	
	public void readAlignedSeqFromFile(String inputSeqFileName,
			final int maxNumOfSpecies) throws IOException {
		alignedSeq = new AlignedSeq();
		alignedSeq.readAlignedSeq(inputSeqFileName, maxNumOfSpecies);		
	}
	
	public static String[] readConsensusString(String fileName) throws IOException{
		return GeneUtil.readFileToStringArray(fileName);
	}

}
