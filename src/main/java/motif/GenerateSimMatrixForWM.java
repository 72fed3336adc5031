/*
 * Scores pairs of weight matrices against each other and writes each pair whose score is strictly
 * above a threshold as a tab-separated line: index, name, index, name, score. Each entry point
 * reads its inputs from the argument array, loads the matrices, sets an align position on every
 * matrix, then compares pairs. Only the consensus-based interval variant runs from main. The
 * interval variants compare rows start_index through start_index+num-1 against every later matrix,
 * so disjoint intervals split the upper triangle across separate runs.
 */
package motif;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class GenerateSimMatrixForWM {
	public static void main(String[] args) throws IOException{
		
		// Arguments are passed straight through, so the command line must follow this method's
		// usage: consensus file, threshold, start index, count, output file.
		compareAmongMatrixGivenIntervalBetweenConsensus(args);
		
		System.exit(0);
	}
	
	/**
	 * Compares every unordered pair once, with j starting after i, so n matrices give n(n-1)/2
	 * comparisons; a pair scoring exactly the threshold is not written.
	 */
	public static void compareAmongMatrix(String[] args) throws IOException {
		if(args.length < 3) {
			System.err.println("Usage: java GenerateSimMatrixForWM weightmatrix_file threshold outFile");
			System.exit(1);
		}
		String infile = args[0];
		WeightMatrix[] matrixs = WeightMatrix.readWeightMatrix(infile);
		double threshold = Double.valueOf(args[1]);
		String outfile = args[2];
		
		
		
		PrintWriter writer = new PrintWriter(new FileWriter(outfile));
		
		for(int i=0; i<matrixs.length; i++) {
			matrixs[i].setAlignPos(8);
		}
		
		for(int i=0; i<matrixs.length; i++){
			for(int j=i+1; j<matrixs.length; j++) {
				double score = matrixs[i].compare(matrixs[j]);
				if(score > threshold) {
					writer.println(i+"\t"+matrixs[i].name+"\t"+j+"\t"+matrixs[j].name+"\t"+score);
				}
			}
		}
		writer.close();
	}
	
	public static void compareAmongMatrixGivenIntervalBetweenConsensus(String [] args) throws IOException {
		if(args.length < 5) {
			System.err.println("Usage: java GenerateSimMatrixForConsensus consensus_file threshold start_index num outFile");
			System.exit(1);
		}
		String infile = args[0];
		ConsensusBasic[] consensusList = GenerateSimMatrixForConsensus.readConsensusList(infile);
		double threshold = Double.valueOf(args[1]);
		int start_index = Integer.valueOf(args[2]);
		int num = Integer.valueOf(args[3]);
		String outfile = args[4];
		
		WeightMatrix[] matrixs = new WeightMatrix[consensusList.length];
		for(int i=0; i<consensusList.length; i++) {
			// Consensus entries become weight matrices at the same indices, so output indices are
			// positions in the consensus file.
			matrixs[i] = consensusList[i].toWeightMatrix();
		}
		
		PrintWriter writer = new PrintWriter(new FileWriter(outfile));
		
		for(int i=0; i<matrixs.length; i++) {
			matrixs[i].setAlignPosWithWholeLength();
		}
		
		// Example: start_index 10 and num 5 cover rows 10 to 14, each paired with every later
		// matrix; the matrixs.length bound stops early when the interval runs past the end.
		for(int i=start_index; i<matrixs.length && i<start_index+num; i++) {
			for(int j=i+1; j<matrixs.length; j++) {
				
				double score = matrixs[i].compare(matrixs[j]);
				if(score > threshold) {
					writer.println(i+"\t"+matrixs[i].name+"\t"+j+"\t"+matrixs[j].name+"\t"+score);
				}
			}
		}
		writer.close();
	}
	
	public static void compareAmongMatrixGivenInterval(String [] args) throws IOException {
		if(args.length < 5) {
			System.err.println("Usage: java GenerateSimMatrixForWM weightmatrix_file threshold start_index num outFile");
			System.exit(1);
		}
		String infile = args[0];
		WeightMatrix[] matrixs = WeightMatrix.readProbWeightMatrix(infile);
		double threshold = Double.valueOf(args[1]);
		int start_index = Integer.valueOf(args[2]);
		int num = Integer.valueOf(args[3]);
		String outfile = args[4];
		
		
		PrintWriter writer = new PrintWriter(new FileWriter(outfile));
		
		for(int i=0; i<matrixs.length; i++) {
			matrixs[i].setAlignPos(8);
		}
		
		for(int i=start_index; i<matrixs.length && i<start_index+num; i++) {
			for(int j=i+1; j<matrixs.length; j++) {
				
				double score = matrixs[i].compare(matrixs[j]);
				if(score > threshold) {
					writer.println(i+"\t"+matrixs[i].name+"\t"+j+"\t"+matrixs[j].name+"\t"+score);
				}
			}
		}
		writer.close();
	}
	
	/**
	 * Compares every matrix of file A with every matrix of file B, with no pairs skipped; each
	 * output index is a position within its own file.
	 */
	public static void compareBetweenMatrix(String[] args) throws IOException{
		if(args.length < 4) {
			System.err.println("Usage: java GenerateSimMatrixForWM weightmatrix_fileA weightmatrix_fileB threshold outFilename");
			System.exit(1);
		}
		String infile_a = args[0];
		String infile_b = args[1];
		WeightMatrix[] matrixs = WeightMatrix.readProbWeightMatrix(infile_a);
		WeightMatrix[] matrixs2 = WeightMatrix.readProbWeightMatrix(infile_b);
		double threshold = Double.valueOf(args[2]);
		String outfile = args[3];
		
		
		
		for(int i=0; i<matrixs.length; i++) {
			matrixs[i].setAlignPos(8);
		}
		for(int i=0; i<matrixs2.length; i++) {
			matrixs2[i].setAlignPos(8);
		}
		
		PrintWriter writer = new PrintWriter(new FileWriter(outfile));
		
		for(int i=0; i<matrixs.length; i++){
			for(int j=0; j<matrixs2.length; j++) {
				double score = matrixs[i].compare(matrixs2[j]);
				if(score > threshold) {
					writer.println(i+"\t"+matrixs[i].name+"\t"+j+"\t"+matrixs2[j].name+"\t"+score);
				}
			}
		}
		writer.close();
		
	}
}
