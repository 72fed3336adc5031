/*
 * Holds a named score matrix with a threshold, reads a file of such matrices, and scores sequences
 * stored as small character codes. Scoring walks forward from a start and uses one matrix row per
 * accepted code. The max variant repeats that over a range of starts and keeps the best result.
 */
package motif;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;


public class PositionSpecificScoreMatrix {
	public String name;	
	/**
	 * Number of matrix rows, set from pssw.length in the constructor; getMatchScoreWithGap reads
	 * pssw.length directly rather than this field.
	 */
	public int width;
	public double threshold;
	public double pssw[][];  // one row per motif position, indexed by base code; column 4 holds a fixed score
	
	/**
	 * Only checks that an argument is present and then exits; it does no scoring.
	 */
	public static void main(String args[])throws IOException {
		if(args.length < 1){
			System.err.println("Usage: java PositionSpecificScoreMatrix");
			System.exit(1);
		}		
		System.exit(0);
	}

	/**
	 * Keeps the given array itself, so later changes to it show through; width is its row count.
	 */
	public PositionSpecificScoreMatrix(String name, double [][] pssw, double threshold){
		this.name = name;
		this.width = pssw.length;
		this.threshold = threshold;
		this.pssw = pssw;
	}
	
	public int getWidth(){ return width; }
		
	// This will score the subsequence seqPart.charAt(start) and anything beyond it
	public double getMatchScoreWithGap(String seqPart, int start){
		// Codes 0 to 4 each consume the next matrix row in order; any code above 4 is skipped
		// without consuming a row. The loop stops once every row is used, or returns a partial sum
		// at the end of the string: with width 3 and codes 0,9,2,1 the result is
		// pssw[0][0]+pssw[1][2]+pssw[2][1].
		double score = 0;
		int cntMatrixChar = 0;
		for(int i=start;i<seqPart.length();i++){
			if(seqPart.charAt(i) <= 4){
				score += pssw[cntMatrixChar][seqPart.charAt(i)]; 
				cntMatrixChar++;
				if(cntMatrixChar >= pssw.length)
					return score;
			}
		}
		return score;
	}
	 
	public double getMaxMatchScoreWithGap(String alignedSeq, int atgPos, int startPos){
		// -99.0 is returned when no start is tried, for example when atgPos is past the string end
		// or above startPos. Starts run from atgPos to startPos inclusive, capped by the string
		// length.
		double maxScore_m = -99.0;
		double curScore_m;

		for(int i_m=atgPos;i_m<alignedSeq.length() && i_m <= startPos;i_m++){
			curScore_m = this.getMatchScoreWithGap(alignedSeq, i_m);
			if(curScore_m > maxScore_m)
				maxScore_m = curScore_m;
		}
		
		return maxScore_m;
	}


	public static PositionSpecificScoreMatrix[] readPositionSpecificScoreMatrix(String filename)throws IOException{
		String[] inputLine;
		StringBuffer buf;
		String s;
		
		// Expects a header ">name threshold" followed by one row per motif position with at least
		// four whitespace-separated numbers; the name is the first token without its ">". Lines
		// that are neither headers nor consumed as rows are ignored.
		inputLine = GeneUtil.readFileToStringArray(filename);
		List wm = new ArrayList();
		for(int lineIndex=0;lineIndex<inputLine.length;lineIndex++){		
			if(inputLine[lineIndex].startsWith(">")){
				s = inputLine[lineIndex];
				String[] headLine = s.split("\\s+");
				buf = new StringBuffer(headLine[0]);
				buf.deleteCharAt(0);
				double threshold = Double.valueOf(headLine[1]);				
				
				// read the matrix rows until a line with fewer than 4 columns
				double curMatrix[][];
				List matrix = new ArrayList();
				while(true){
					lineIndex++;
					if(lineIndex >= inputLine.length)
						break;
					String[] cols = inputLine[lineIndex].split("\\s+");
					if(cols.length < 4){
						lineIndex--;	// the outer loop reads this line again: it may be the next header
						break;
					}
					
					double[] matrixLine = new double[5];
					// Column 4 gets a fixed -4.0, so code 4 in a sequence scores the same at every
					// position of the motif.
					matrixLine[4] = -4.0;
					for(int i=0;i<4;i++)
						matrixLine[i] = Double.valueOf(cols[i]);
					matrix.add(matrixLine);					
				}
				// A header with no rows after it still yields a matrix, one with zero rows.
				curMatrix = (double[][])matrix.toArray(new double[matrix.size()][]);
				wm.add(new PositionSpecificScoreMatrix(buf.toString(), curMatrix, threshold));
			}
		}
		
		return (PositionSpecificScoreMatrix[])wm.toArray(new PositionSpecificScoreMatrix[wm.size()]);
	}
	
	
}
