package motif;

import org.apache.commons.math3.distribution.BinomialDistribution;
import org.apache.commons.math3.special.Erf;

/**
 * Tail probabilities and the rank-sum statistic used to score motifs.
 */
public class NumericalRecipes{

    /**
     * Natural log of P(X >= k) for X ~ Binomial(n, p), summed in log space so that deep tails stay
     * finite.
     */
    public static double logBinotail(int k, int n, double p){
        // k <= 0 takes the whole distribution: log 1 = 0.
        if(k <= 0 || n <= 0)
            return 0;
        // Probability 0 when k exceeds n or no trial can succeed.
        if(k > n || p <= 0)
            return Double.NEGATIVE_INFINITY;

        BinomialDistribution bino = new BinomialDistribution(null, n, Math.min(p, 1));
        double[] logTerm = new double[n-k+1];
        double max = Double.NEGATIVE_INFINITY;
        for(int i=0; i< logTerm.length; i++){
            logTerm[i] = bino.logProbability(k+i);
            max = Math.max(max, logTerm[i]);
        }
        // All terms at -infinity would give -inf minus -inf, which is NaN, below.
        if(max == Double.NEGATIVE_INFINITY)
            return max;
        double sum = 0;
        for(int i=0; i< logTerm.length; i++){
            // Subtracting the largest term keeps one summand at 1, so tails near -800 do not
            // underflow to 0.
            sum += Math.exp(logTerm[i] - max);
        }
        // Caps rounding above log 1.
        return Math.min(0, max + Math.log(sum));
    }

    // P(Z > z) for a standard normal Z
    public static double gaussiantail(double z){
        return 0.5 * Erf.erfc(z / Math.sqrt(2));
    }

    /**
     * Mann-Whitney z-score of n1 items with rank sum R1 in a ranked list of N.
     */
    public static double getMannWhitneyRankSumZscore(int n1, int N, int R1){
        double mean = n1 * (N + 1) / 2.0;
        // The cast keeps n1*(N-n1)*(N+1) out of int overflow. n1 = 0 or n1 = N gives variance 0
        // and an infinite or NaN score.
        double var = n1 * (double)(N - n1) * (N + 1) / 12.0;
        return (R1 - mean) / Math.sqrt(var);
    }
}
