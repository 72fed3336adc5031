/*
 * Holds a consensus string, its per-position probability matrix (columns A, C, G, T) and inclusive
 * position ranges used when motifs are compared. Both constructors first set the range to the
 * whole matrix, then narrow it to the first and last used positions. Comparison code later fills
 * the matched range, which getMaskedMatchingSubstr reads.
 */
package motif;

public class ConsensusBasic {
	/**
	 * Consensus is in IUB code.
	**/
	public String consensus;
	public int    width;
	public String name;
	public double[][] prob;
	public int alignPosLeft; 
	public int alignPosRight; 
	// Matched align position in the query (database) consensus
	public int matchedAlignPosLeft; 
	public int matchedAlignPosRight; 
	// Boolean array for specifying which position is used
	public boolean[] usedPos; 
	
	public ConsensusBasic(String consensus, double[][] weightMatrix){
		this.consensus = consensus;
		this.prob = weightMatrix;
		this.width = this.consensus.length();
		// initUsedPos must come after this call: if it finds no used position, the full range set
		// here stays in place.
		initAlignPos();
		initUsedPos();
	}
	
	public ConsensusBasic(String consensus){
		this.consensus = consensus;
		this.prob = ConsensusUtil.convertIUBcodeToProb(this.consensus);
		this.width = this.consensus.length();
		initAlignPos();
		initUsedPos();
	}

	public void initAlignPos(int minInfoPerPos){
		int[] leftAndRight = ConsensusUtil.getLeftAndRightAlignPosition(this.prob, minInfoPerPos);
		this.alignPosLeft = leftAndRight[0];
		this.alignPosRight = leftAndRight[1]; 		
	}
	
	public void initAlignPos(){
		this.alignPosLeft = 0;
		this.alignPosRight = this.prob.length-1;
	}
	
	public void initUsedPos(int minInfoPerPos){
		this.usedPos = ConsensusUtil.getPositionsWithHighInfoScore(this.prob, minInfoPerPos);
		for(int i=0; i<usedPos.length; i++){
			if(usedPos[i] == true){
				this.alignPosLeft = i;
				break;
			}
		}
		for(int i=(usedPos.length-1); i>=0; i--){
			if(usedPos[i] == true){
				this.alignPosRight = i;
				break;
			}
		}
	}
	
	public void initUsedPos(){
		// The consensus width itself is passed as the minimum information threshold.
		initUsedPos(this.width);
	}
	
	
	public ConsensusBasic getReverseComplementedConsensus(){
		String reverseComplementConsensus = 
			GeneUtil.getReverseComplementDnaSeq(this.consensus);
		double[][] reverseComplementProb = 
			new double[prob.length][4];
		// Row j moves to row length-1-j with the A/T and C/G columns swapped; for width 3, row 0
		// becomes row 2. The new object's ranges are initialized afresh, not taken from this
		// object.
		for(int j=this.prob.length-1; j>=0; j--){
			int i = this.prob.length-1-j;
			reverseComplementProb[i][0/*'A'*/] = prob[j][3/*'T'*/];
			reverseComplementProb[i][1/*'C'*/] = prob[j][2/*'G'*/];
			reverseComplementProb[i][2/*'G'*/] = prob[j][1/*'C'*/];
			reverseComplementProb[i][3/*'T'*/] = prob[j][0/*'A'*/];
		}
		return new ConsensusBasic(
				reverseComplementConsensus, reverseComplementProb);
	}
	
	
	
	public String getRevCompConsensus(){
		return GeneUtil.getReverseComplementDnaSeq(this.consensus);
	}
	
	public String getMaskedMatchingSubstr(){
		StringBuffer buf = new StringBuffer(this.consensus.toLowerCase());
		// Clamps the matched range and upper-cases it inclusively. For example, TGACTCA matched at
		// 2..4 gives tgACTca.
		int left = this.matchedAlignPosLeft >= 0 ? this.matchedAlignPosLeft : 0;		
		int right = this.matchedAlignPosRight < this.consensus.length() ?
					this.matchedAlignPosRight+1 : this.consensus.length();
		buf.replace(left, right, buf.substring(left, right).toUpperCase());
		return buf.toString();
	}
	
	public WeightMatrix toWeightMatrix(){
		return new WeightMatrix(this.consensus, this.prob);
	}	
	
}
