/*
 * Scores two ConsensusBasic motifs against each other through ConsensusUtil, either globally over
 * their alignment ranges or locally within a window. Each instance method picks the narrower motif
 * as the query, stores the result in score, and writes the matched ranges back into both objects.
 * print must therefore come after a compare to show that run. The static wrappers use a temporary
 * instance, so they still change the passed objects' matched ranges.
 */
package motif;

import java.io.IOException;

public class ConsensusCompare {
	private ConsensusBasic consensusA;
	private ConsensusBasic consensusB;
	public double score;
	
	public ConsensusCompare(String consensusA, String consensusB){
		this.consensusA = new ConsensusBasic(consensusA);
		this.consensusB = new ConsensusBasic(consensusB);
	}
	
	public ConsensusCompare(ConsensusBasic consensusA, ConsensusBasic consensusB){
		this.consensusA = consensusA;
		this.consensusB = consensusB;
	}
	
	
	/**
	 * Used for testing the package
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		String consensusA = args[0];
		String consensusB = args[1];
		ConsensusCompare compare = new ConsensusCompare(consensusA, consensusB);
		// 8 is the minimum information per position. initUsedPos also resets each motif's align
		// range. Every compare overwrites score and the matched ranges, hence a print after each
		// one.
		int alignPos = 8;
		compare.consensusA.initAlignPos(alignPos);
		compare.consensusA.initUsedPos(alignPos);
		compare.consensusB.initUsedPos(alignPos);
		
		compare.globalCompareWithSelectedPos();
		compare.print();
		compare.globalCompare();
		compare.print();
		
		
		compare.localCompare(6, 1.0);
		compare.print();
		
		compare.localCompare(7, 1.0);
		compare.print();

		// Weight matrix comparison
		WeightMatrix wmA = new ConsensusBasic(consensusA).toWeightMatrix();
		WeightMatrix wmB = new ConsensusBasic(consensusB).toWeightMatrix();
		wmA.setAlignPos(alignPos);
		wmB.setAlignPos(alignPos);
		System.out.println(wmA.compare(wmB));
	}
	
	/**
	 * @param consensusA
	 * @param consensusB
	 * @return the global comparison score
	 */
	public static double globalCompare(ConsensusBasic consensusA, ConsensusBasic consensusB){
		ConsensusCompare compare = new ConsensusCompare(consensusA, consensusB);
		return compare.globalCompare();
	}

	/**
	 * @param consensusA
	 * @param consensusB
	 * @param windowSize
	 * @param maxPercentageOfMismatch
	 * @return the local comparison score
	 */
	public static double localCompare(ConsensusBasic consensusA, ConsensusBasic consensusB, 
						int windowSize, double maxPercentageOfMismatch){
		ConsensusCompare compare = new ConsensusCompare(consensusA, consensusB);
		return compare.localCompare(windowSize, maxPercentageOfMismatch);
	}
	
	
	/**
	 * Prints each consensus with its matched range upper-cased, then the latest score, separated
	 * by tabs.
	 */
	public void print(){
		String consensusAFormatted = this.consensusA.getMaskedMatchingSubstr();
		String consensusBFormatted = this.consensusB.getMaskedMatchingSubstr();
		System.out.println(consensusAFormatted + "\t" +
					 consensusBFormatted + "\t" +
					 this.score);
	}
	
	/**
	 * The shorter ConsensusBasic is often assumed as queryConsensus/motif, while the 
	 * longer one is as dbConsensus/target.
	 * @param queryConsensus
	 * @param dbConsensus
	 * @param windowSize
	 * @param maxPercentageOfMismatch
	 * @return the local comparison score
	 */
	public static double localCompareInOrder(ConsensusBasic queryConsensus,
			ConsensusBasic dbConsensus, int windowSize,
			double maxPercentageOfMismatch) {
		// localCompareWM fills four slots: query left and right, then database left and right.
		int[] matchedIndexInLongMatrix = new int[4];
		double score = ConsensusUtil.localCompareWM(queryConsensus.prob, 
				dbConsensus.prob, windowSize, maxPercentageOfMismatch, matchedIndexInLongMatrix);
		queryConsensus.matchedAlignPosLeft = matchedIndexInLongMatrix[0];
		queryConsensus.matchedAlignPosRight = matchedIndexInLongMatrix[1];
		dbConsensus.matchedAlignPosLeft = matchedIndexInLongMatrix[2];
		dbConsensus.matchedAlignPosRight = matchedIndexInLongMatrix[3];
		return score;
	}

	public double localCompare(int windowSize, double maxPercentageOfMismatch) {
		ConsensusBasic shortConsensus;
		ConsensusBasic longConsensus;
		// For example, widths 6 and 8 make A the query; equal widths make B the query.
		if (this.consensusA.width < this.consensusB.width) {
			shortConsensus = this.consensusA;
			longConsensus = this.consensusB;
			this.score = localCompareInOrder(shortConsensus, longConsensus,
					windowSize, maxPercentageOfMismatch);
		} else {
			shortConsensus = this.consensusB;
			longConsensus = this.consensusA;
			this.score = localCompareInOrder(shortConsensus, longConsensus,
					windowSize, maxPercentageOfMismatch);
		}
		return this.score;
	}

	public static double globalCompareInOrder(ConsensusBasic shortConsensus,
			ConsensusBasic longConsensus) {
		int[] shiftOfShortWRTlong = new int[1];
		// shortConsensus is query and longConsensus is motif
		double score = 
			ConsensusUtil.basicCompareWithoutExtension(shortConsensus.prob, 
					shortConsensus.alignPosLeft, shortConsensus.alignPosRight, 
					longConsensus.prob, longConsensus.alignPosLeft, longConsensus.alignPosRight, 
					shiftOfShortWRTlong);
		// The query's matched range is its own align range. The long motif's range is that same
		// range shifted, whatever its own align range is; for example, 0..5 with shift 3 gives
		// 3..8.
		shortConsensus.matchedAlignPosLeft = shortConsensus.alignPosLeft;
		shortConsensus.matchedAlignPosRight = shortConsensus.alignPosRight;
		longConsensus.matchedAlignPosLeft = shortConsensus.alignPosLeft + shiftOfShortWRTlong[0];
		longConsensus.matchedAlignPosRight = shortConsensus.alignPosRight + shiftOfShortWRTlong[0];
		return score;
	}
	
	public static double globalCompareWithSelectedPos(ConsensusBasic shortConsensus, 
			ConsensusBasic longConsensus){
		int[] shiftOfShortWRTlong = new int[1];
		// shortConsensus is query and longConsensus is motif
		double score = 
			ConsensusUtil.basicCompareWithoutExtension(
					shortConsensus.prob, shortConsensus.usedPos, longConsensus.prob, 
					longConsensus.alignPosLeft, longConsensus.alignPosRight, 
					shiftOfShortWRTlong);
		shortConsensus.matchedAlignPosLeft = shortConsensus.alignPosLeft;
		shortConsensus.matchedAlignPosRight = shortConsensus.alignPosRight;
		longConsensus.matchedAlignPosLeft = shortConsensus.matchedAlignPosLeft + shiftOfShortWRTlong[0];
		longConsensus.matchedAlignPosRight = shortConsensus.matchedAlignPosRight + shiftOfShortWRTlong[0];
		return score;
	}	
	
	
	public double globalCompare(){
		ConsensusBasic shortConsensus;
		ConsensusBasic longConsensus;
		// Narrowness is measured by the align span (right minus left), not by width. For example,
		// A at 2..9 (span 7) against B at 0..5 (span 5) makes B the query, and equal spans also
		// pick B.
		if(this.consensusA.alignPosRight-this.consensusA.alignPosLeft < 
		   this.consensusB.alignPosRight-this.consensusB.alignPosLeft){
			shortConsensus = this.consensusA;
			longConsensus  = this.consensusB;
			this.score = globalCompareInOrder(shortConsensus, longConsensus);
		}
		else{
			shortConsensus = this.consensusB;
			longConsensus  = this.consensusA;
			this.score = globalCompareInOrder(shortConsensus, longConsensus);
		}
		return this.score;
	}
	
	public double globalCompareWithSelectedPos(){
		ConsensusBasic shortConsensus;
		ConsensusBasic longConsensus;
		// Uses the same selection as globalCompare, so ties also make B the query.
		if(this.consensusA.alignPosRight-this.consensusA.alignPosLeft < 
		   this.consensusB.alignPosRight-this.consensusB.alignPosLeft){
			shortConsensus = this.consensusA;
			longConsensus  = this.consensusB;
			this.score = globalCompareWithSelectedPos(shortConsensus, longConsensus);
		}
		else{
			shortConsensus = this.consensusB;
			longConsensus  = this.consensusA;
			this.score = globalCompareWithSelectedPos(shortConsensus, longConsensus);
		}
		return this.score;		
	}
	

	
}
