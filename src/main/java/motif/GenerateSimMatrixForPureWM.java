/*
 * Builds similarity lists in one of three ways: for weight matrices read in the original file
 * format, for consensus strings turned into matrices, or between two matrix files. Every method
 * follows the same steps. It parses the arguments, loads the matrices and sets their alignment,
 * then compares pairs with WeightMatrix.compare. Each pair scoring strictly above the threshold is
 * written as index, name, index, name and score, separated by tabs. main runs the all-pairs
 * comparison over one file.
 */
package motif;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Make similarity matrix.
 */

public class GenerateSimMatrixForPureWM {
	
	
	/**
	 * Exits explicitly once the comparison has returned, after the writer has been closed.
	 */
	public static void main(String[] args) throws IOException{
		compareAmongMatrix(args);
		System.exit(0);
	}
	
	public static void compareAmongMatrix(String[] args) throws IOException{
		if(args.length<3){
			System.err.println("Usage: java GenerateSimMatrixForPureWM weightmatrix_file threshold outFile");
			System.exit(1);
		}
		WeightMatrix[] matrices=WeightMatrix.readProbWeightMatrix(args[0]);
		double threshold=Double.valueOf(args[1]);
		String outFile=args[2];
		
		
		PrintWriter writer=new PrintWriter(new FileWriter(outFile));
		
		// setAlignPos(8) is applied to all matrices before any pair is compared, so both sides of
		// every comparison carry the same setting.
		for(int i=0;i<matrices.length;i++){
			matrices[i].setAlignPos(8);
		}
		
		// j starts at i+1, which gives n(n-1)/2 comparisons; 100 matrices give 4950.
		for(int i=0;i<matrices.length;i++){
			for(int j=i+1;j<matrices.length;j++){
				double value=matrices[i].compare(matrices[j]);
				if(value>threshold){
					writer.println(i+"\t"+matrices[i].name+"\t"+j+"\t"+matrices[j].name+"\t"+value);
				}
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
		// Each consensus string is turned into its own weight matrix, and the output prints that
		// matrix's name.
		for(int i=0;i<consensusList.length;i++){
			matrices[i]=consensusList[i].toWeightMatrix();
		}
		PrintWriter writer=new PrintWriter(new FileWriter(outFile));
		
		
		// Consensus-derived matrices are aligned over their whole length, not the fixed value of 8
		// used for matrices read from files.
		for(int i=0;i<matrices.length;i++){
			matrices[i].setAlignPosWithWholeLength();
		}
		
		// For example, start 0 and num 50 on 120 entries makes rows 0 to 49 outer rows, each
		// compared with every later entry.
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
		
		for(int i=0;i<matrices.length;i++){
			matrices[i].setAlignPos(8);
		}
		
		// If num is 0 or startIndex is past the end, nothing is compared, but FileWriter has
		// already created or truncated the output file, which is left empty.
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
		
		// Comparisons run in one direction only, A against B, so matrixA[i].compare(matrixB[j]) is
		// never mirrored as B against A.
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
