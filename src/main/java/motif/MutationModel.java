/*
 * Derives per-base conservation probabilities from a base-to-base mutation matrix. It gives the
 * mean and variance of a summed log-likelihood, treating each position as conserved with that
 * probability. The overloads without a MutationMatrix read tables filled by computeLogProbStat,
 * which the constructor does not call, so it must run first. The other overloads combine this
 * model's probability with a MutationMatrix's per-position logs.
 */
package motif;

public class MutationModel {

	private double[][] mutationProb;

	public double[] conservProb;

	private double[] meanLogProb;

	private double[] varLogProb;

	public MutationModel(double[][] mutationProb) {
		this.mutationProb = mutationProb;
		computeConservProb();
	}

	/**
	 * Row i's probability is its diagonal over the row sum; an extra final entry holds their mean
	 * and serves codes outside 0 to 3, at index 4 for a four-row matrix.
	 */
	public void computeConservProb() {
		conservProb = new double[mutationProb.length + 1];
		double conservProbSum = 0;
		for (int i = 0; i < mutationProb.length; i++) {
			double sumTemp = 0;
			for (int j = 0; j < mutationProb[i].length; j++) {
				sumTemp += mutationProb[i][j];
			}
			conservProb[i] = mutationProb[i][i] / sumTemp;
			conservProbSum += conservProb[i];
		}
		conservProb[mutationProb.length] = conservProbSum / mutationProb.length;
	}

	public void computeLogProbStat() {
		meanLogProb = new double[conservProb.length];
		varLogProb = new double[conservProb.length];
		for (int i = 0; i < conservProb.length; i++) {
			double logConserv = Math.log(conservProb[i]);
			double logMutation = Math.log(1 - conservProb[i]);
			// One position's log-probability is log p with chance p and log(1-p) otherwise; p =
			// 0.5 gives a mean of about -0.693 and a variance of 0.
			meanLogProb[i] = conservProb[i] * logConserv + (1 - conservProb[i]) * logMutation;
			varLogProb[i] = conservProb[i] * logConserv * logConserv + (1 - conservProb[i]) * logMutation * logMutation
					- meanLogProb[i] * meanLogProb[i];
		}
	}

	public double getMeanSumLogProb(char[] seq, MutationMatrix mMatrix, double[] pValue) {
		double meanLogProbSum = 0;
		for (int i = 0; i < seq.length; i++) {
			// Codes 4 and above use the averaged entry.
			final char c = seq[i] < 4 ? seq[i] : 4;
			final double probTmp = conservProb[c];
			meanLogProbSum += (probTmp * mMatrix.logConservProb[i] + (1 - probTmp) * mMatrix.logMutationProb[i])
					* pValue[i];
		}
		return meanLogProbSum;
	}

	public double getVarSumLogProb(char[] seq, MutationMatrix mMatrix, double[] pValue) {
		double varLogProbSum = 0;
		for (int i = 0; i < seq.length; i++) {
			final char c = seq[i] < 4 ? seq[i] : 4;
			final double probTmp = conservProb[c];
			double conservLogProb = mMatrix.logConservProb[i];
			double mutationLogProb = mMatrix.logMutationProb[i];
			double meanLogProb = probTmp * conservLogProb + (1 - probTmp) * mutationLogProb;

			// Weights scale each term, so each variance term is scaled by the weight's square.
			varLogProbSum += (probTmp * conservLogProb * conservLogProb + (1 - probTmp) * mutationLogProb
					* mutationLogProb - meanLogProb * meanLogProb)
					* pValue[i] * pValue[i];
		}
		return varLogProbSum;
	}

	public double getMeanSumLogProb(char[] seq, double[] pValue) {
		double meanLogProbSum = 0;
		for (int i = 0; i < seq.length; i++) {
			// char is unsigned, so the first test always holds; codes from 4 upward use the
			// averaged entry at index 4.
			if (seq[i] >= 0 && seq[i] < 4) {
				meanLogProbSum += meanLogProb[seq[i]] * pValue[i];
			} else {
				meanLogProbSum += meanLogProb[4] * pValue[i];
			}
		}
		return meanLogProbSum;
	}

	public double getVarSumLogProb(char[] seq, double[] pValue) {
		double varLogProbSum = 0;
		for (int i = 0; i < seq.length; i++) {
			if (seq[i] >= 0 && seq[i] < 4) {
				varLogProbSum += varLogProb[seq[i]] * pValue[i] * pValue[i];
			} else {
				varLogProbSum += varLogProb[4] * pValue[i] * pValue[i];
			}

		}
		return varLogProbSum;
	}

	public double getMeanSumLogProb(char[] seq) {
		double meanLogProbSum = 0;
		for (int i = 0; i < seq.length; i++) {
			if (seq[i] >= 0 && seq[i] < 4) {
				meanLogProbSum += meanLogProb[seq[i]];
			} else {
				meanLogProbSum += meanLogProb[4];
			}
		}
		return meanLogProbSum;
	}

	public double getVarSumLogProb(char[] seq) {
		double varLogProbSum = 0;
		for (int i = 0; i < seq.length; i++) {
			if (seq[i] >= 0 && seq[i] < 4) {
				varLogProbSum += varLogProb[seq[i]];
			} else {
				varLogProbSum += varLogProb[4];
			}

		}
		return varLogProbSum;
	}

}
