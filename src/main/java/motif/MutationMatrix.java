/*
 * Turns per-position counts of conserved versus total observations into smoothed conservation
 * probabilities and their logs. It scores an aligned pair of sequences by summing, at each
 * position, the log for a match or for a mismatch.
 */
package motif;

public class MutationMatrix {

	public int[] conservNum;

	public int[] totalNum;

	public double[] conservProb;

	public double[] logConservProb;

	public double[] logMutationProb;

	private double bgConservProb = .75;

	public MutationMatrix(int[] conservNum, int[] totalNum) {
		this.conservNum = conservNum;
		this.totalNum = totalNum;
		computeProb();
	}

	/**
	 * Only the position order of both count arrays is reversed; the new matrix recomputes its
	 * probabilities.
	 */
	public MutationMatrix reverseComplement() {
		int[] conservNumRev = new int[conservNum.length];
		for (int i = 0; i < conservNumRev.length; i++) {
			conservNumRev[conservNumRev.length - 1 - i] = conservNum[i];
		}

		int[] totalNumRev = new int[totalNum.length];
		for (int i = 0; i < totalNumRev.length; i++) {
			totalNumRev[totalNumRev.length - 1 - i] = totalNum[i];
		}

		return new MutationMatrix(conservNumRev, totalNumRev);
	}

	/**
	 * Adds 0.75 to the conserved count and 1 to the total, so 0 of 0 gives 0.75 and 10 of 10 gives
	 * about 0.977; with conserved at most total, neither log is infinite.
	 */
	public void computeProb() {
		int n = conservNum.length;
		conservProb = new double[n];
		logConservProb = new double[n];
		logMutationProb = new double[n];
		for (int i = 0; i < n; i++) {
			conservProb[i] = (conservNum[i] + bgConservProb) / (totalNum[i] + 1);
			logConservProb[i] = Math.log(conservProb[i]);
			logMutationProb[i] = Math.log(1 - conservProb[i]);
		}
	}

	/**
	 * seq2 and the matrix must be at least as long as seq1; the weighted overload scales each
	 * position's term by its weight.
	 */
	public double getLogLikelihood(char[] seq1, char[] seq2) {
		double sum = 0;
		for (int i = 0; i < seq1.length; i++) {
			if (seq1[i] == seq2[i]) {
				sum += logConservProb[i];
			} else {
				sum += logMutationProb[i];
			}
		}
		return sum;
	}

	public double getLogLikelihood(char[] seq1, char[] seq2, double[] weightVec) {
		double sum = 0;
		for (int i = 0; i < seq1.length; i++) {
			if (seq1[i] == seq2[i]) {
				sum += logConservProb[i] * weightVec[i];
			} else {
				sum += logMutationProb[i] * weightVec[i];
			}
		}
		return sum;
	}

	public void print() {
		for (int i = 0; i < conservProb.length; i++) {
			System.out.println(conservNum[i] + "\t" + totalNum[i] + "\t" + conservProb[i]);
		}
	}

	public void print(int index) {
		System.out.print(conservNum[index] + "\t" + totalNum[index] + "\t" + conservProb[index] + "\t");
	}

}
