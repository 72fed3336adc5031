/*
 * Command-line tools that load probability weight matrices, score pairs of them, and write each
 * pair scoring above a threshold as a tab-separated line. The entry run by main reads the new file
 * format and uses compareReturnAlignInfo, which writes two more values next to the score. Other
 * entry points limit the outer rows to an interval, build matrices from consensus strings, or
 * compare two files against each other with compare. Each one sets the alignment setting of every
 * matrix before the first comparison runs.
 */
package motif;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class GenerateSimMatrixForNewFormatWM {
	
	public static void main(String[] args) throws IOException{
		compareAmongMatrix(args);
		
		System.exit(0);
		
	}
	
	public static void compareAmongMatrix(String[] args) throws IOException{
		if(args.length<3){
			System.err.println("Usage: java GenerateSimMatrixForNewFormatWM weightmatrix_file threshold outFile");
			System.exit(1);
		}
		WeightMatrix[] matrices=WeightMatrix.readProbWeightMatrixNewFormat(args[0]);
		double threshold=Double.valueOf(args[1]);
		String outFile=args[2];
		
		
		PrintWriter writer=new PrintWriter(new FileWriter(outFile));
		
		// The alignment is set on all matrices before the pair loop, because every matrix is used
		// both as i and as j.
		for(int i=0;i<matrices.length;i++){
			matrices[i].setAlignPos(8);
		}
		
		for(int i=0;i<matrices.length;i++){
			for(int j=i+1;j<matrices.length;j++){
				// result[0] is the score that is tested against the threshold; result[1] and
				// result[2] are written truncated to int.
				double[] result=matrices[i].compareReturnAlignInfo(matrices[j]);
				String name_i=matrices[i].name;
				String name_j=matrices[j].name;
				// Pairs at or below the threshold write nothing, so the output lists only the
				// pairs that passed, not a full matrix.
				if(result[0]>threshold)
					writer.println(i+"\t"+name_i+"\t"+j+"\t"+name_j+"\t"+result[0]+"\t"+(int)result[1]+"\t"+(int)result[2]);
			}
		}
		writer.close();
		
	}
	
	
	public static void compareAmongMatrixGivenIntervalBetweenConsensus(String[] args) throws IOException{
		if(args.length<5){
			System.err.println("Usage: java GenerateSimMatrixForConsensus consensus_file threshold start_index num outFile");
			System.exit(1);
		}
		ConsensusBasic[] consensusList=GenerateSimMatrixForConsensus.readConsensusList(args[0]);
		double threshold=Double.valueOf(args[1]);
		int startIndex=Integer.valueOf(args[2]);
		int num=Integer.valueOf(args[3]);
		String outFile=args[4];
		
		WeightMatrix[] matrices=new WeightMatrix[consensusList.length];
		// Each consensus becomes a weight matrix, and the output shows that matrix's name field
		// instead of the consensus string.
		for(int i=0;i<consensusList.length;i++){
			matrices[i]=consensusList[i].toWeightMatrix();
		}
		PrintWriter writer=new PrintWriter(new FileWriter(outFile));
		
		
		// Here the whole length is used for alignment, instead of the fixed setAlignPos(8) used by
		// the file-based methods.
		for(int i=0;i<matrices.length;i++){
			matrices[i].setAlignPosWithWholeLength();
		}
		
		// Only the existing rows from startIndex to startIndex+num-1 act as outer rows, while j
		// still covers all later entries. Splitting the rows across runs therefore puts each pair
		// in exactly one run.
		for(int i=startIndex;i<matrices.length && i<startIndex+num;i++){
			for(int j=i+1;j<matrices.length;j++){
				double value=matrices[i].compare(matrices[j]);
				if(value>threshold){
					writer.println(i+"\t"+matrices[i].name+"\t"+j+"\t"+matrices[j].name+"\t"+value);
				}
			}
		}
		
		writer.close();
		
	}
	
	public static void compareAmongMatrixGivenInterval(String[] args) throws IOException{
		if(args.length<5){
			System.err.println("Usage: java GenerateSimMatrixForWM weightmatrix_file threshold start_index num outFile");
			System.exit(1);
		}
		WeightMatrix[] matrices=WeightMatrix.readProbWeightMatrix(args[0]);
		double threshold=Double.valueOf(args[1]);
		int startIndex=Integer.valueOf(args[2]);
		int num=Integer.valueOf(args[3]);
		String outFile=args[4];
		
		
		PrintWriter writer=new PrintWriter(new FileWriter(outFile));
		
		// The same setAlignPos(8) is applied here as in compareAmongMatrix, but matrices come from
		// readProbWeightMatrix, the other file format.
		for(int i=0;i<matrices.length;i++){
			matrices[i].setAlignPos(8);
		}
		
		for(int i=startIndex;i<matrices.length && i<startIndex+num;i++){
			for(int j=i+1;j<matrices.length;j++){
				double value=matrices[i].compare(matrices[j]);
				if(value>threshold){
					writer.println(i+"\t"+matrices[i].name+"\t"+j+"\t"+matrices[j].name+"\t"+value);
				}
			}
		}
		
		writer.close();
		
	}
	
	public static void compareBetweenMatrix(String[] args) throws IOException{
		if(args.length<4){
			System.err.println("Usage: java GenerateSimMatrixForWM weightmatrix_fileA weightmatrix_fileB threshold outFilename");
			System.exit(1);
		}
		WeightMatrix[] matrixA=WeightMatrix.readProbWeightMatrix(args[0]);
		WeightMatrix[] matrixB=WeightMatrix.readProbWeightMatrix(args[1]);
		double threshold=Double.valueOf(args[2]);
		String outFile=args[3];
		
		double simValue;
		for(int i=0;i<matrixA.length;i++){
			matrixA[i].setAlignPos(8);
		}
		for(int i=0;i<matrixB.length;i++){
			matrixB[i].setAlignPos(8);
		}
		
		PrintWriter writer=new PrintWriter(new FileWriter(outFile));
		
		// Full cross product of the two files, not the upper triangle; 3 matrices in A and 4 in B
		// give 12 comparisons.
		for(int i=0;i<matrixA.length;i++){
			for(int j=0;j<matrixB.length;j++){
				simValue=matrixA[i].compare(matrixB[j]);
				if(simValue>threshold){
					writer.println(i+"\t"+matrixA[i].name+"\t"+j+"\t"+matrixB[j].name+"\t"+simValue);
				}
			}
		}
		
		writer.close();
	}

}
